package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices as "name\nMAC". A tap returns the MAC as "address".
 */
public class BluetoothDeviceList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TextView empty = findViewById(R.id.empty);
        empty.setText(adapter == null ? R.string.no_bluetooth : R.string.no_paired);
        final List<String> items = new ArrayList<>();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                items.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = findViewById(R.id.list);
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener((parent, view, position, rowId) -> {
            String item = items.get(position);
            setResult(RESULT_OK, new Intent().putExtra("address", item.substring(item.lastIndexOf('\n') + 1)));
            finish();
        });
    }
}
