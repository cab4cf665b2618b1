/*
 * An activity started for a result: onCreate reads the device names once, shows them in the
 * layout's ListView with a fallback empty view, and a tap finishes with RESULT_OK.
 */
package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached USB devices by device name. A tap returns the name as "usb_name".
 */
public class UsbDeviceList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Copied once, so a tapped position still maps to the same name; devices attached or
        // removed later do not show until the activity is recreated.
        final List<String> names = new ArrayList<>(usbManager.getDeviceList().keySet());
        TextView empty = findViewById(R.id.empty);
        empty.setText(R.string.no_usb);
        ListView list = findViewById(R.id.list);
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, rowId) -> {
            // position indexes names directly because the adapter was built over this same list.
            setResult(RESULT_OK, new Intent().putExtra("usb_name", names.get(position)));
            finish();
        });
    }
}
