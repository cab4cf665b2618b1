package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the serial device files under /dev and the baud rates. Once both are picked, in either
 * order, returns "SerialPortPath" and "SerialPortBaudrate".
 */
public class SerialPortList extends Activity {

    private String path;
    private int baudrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_port_list);
        final List<String> paths = new ArrayList<>();
        // listFiles gives null when /dev cannot be read.
        File[] files = new File("/dev").listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith("ttyS") || name.startsWith("ttyUSB") || name.startsWith("ttyACM")) {
                    paths.add(file.getPath());
                }
            }
        }
        ListView ports = findViewById(R.id.ports);
        ports.setEmptyView(findViewById(R.id.empty));
        ports.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        ports.setOnItemClickListener((parent, view, position, rowId) -> {
            path = paths.get(position);
            done();
        });
        final String[] rates = getResources().getStringArray(R.array.baudrates);
        ListView baudrates = findViewById(R.id.baudrates);
        baudrates.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rates));
        baudrates.setOnItemClickListener((parent, view, position, rowId) -> {
            baudrate = Integer.parseInt(rates[position]);
            done();
        });
    }

    private void done() {
        if (path != null && baudrate != 0) {
            setResult(RESULT_OK, new Intent().putExtra("SerialPortPath", path).putExtra("SerialPortBaudrate", baudrate));
            finish();
        }
    }
}
