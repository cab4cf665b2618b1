package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Connects up to four printers, one per slot. The user picks a slot and a connection type; the
 * Bluetooth, USB and serial lists return the address, WIFI takes an ip and a port. Each slot's
 * state follows the "action_connect_state" broadcasts. Leaving returns the last slot as "id".
 */
public class ConnMoreDevicesActivity extends Activity {

    /** The module's action; its receiver is off while this screen runs. */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private int id = 0;
    private final String[] states = new String[4];
    private UsbManager usbManager;
    private TextView stateView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                    usbConn(device);
                }
                return;
            }
            int slot = intent.getIntExtra("id", -1);
            int text;
            switch (intent.getIntExtra("state", -1)) {
                case 288: text = R.string.state_connecting; break;
                case 1152: text = R.string.state_connected; break;
                case 576: text = R.string.str_conn_fail; break;
                case 144: text = R.string.state_lost; break;
                default: return;
            }
            if (slot >= 0 && slot < 4) {
                states[slot] = getString(text);
                showStates();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conn_more_devices);
        stateView = findViewById(R.id.state);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (int i = 0; i < 4; i++) {
            DeviceConnFactoryManager manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[i];
            states[i] = getString(manager != null && manager.getConnState() ? R.string.state_connected : R.string.state_none);
        }
        showStates();
        IntentFilter filter = new IntentFilter("action_connect_state");
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** One line per slot, the picked slot marked with an arrow. */
    private void showStates() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append(i == id ? "→ " : "").append(getString(R.string.slot_state, i, states[i])).append('\n');
        }
        stateView.setText(text.toString().trim());
    }

    public void onSlot(View view) {
        id = Integer.parseInt((String) view.getTag());
        showStates();
    }

    /** The tag is the request code of the list to start, 0 for WIFI. */
    public void onType(View view) {
        int code = Integer.parseInt((String) view.getTag());
        findViewById(R.id.wifi).setVisibility(code == 0 ? View.VISIBLE : View.GONE);
        if (code != 0) {
            Class<?> list = code == 1 ? BluetoothDeviceList.class : code == 2 ? UsbDeviceList.class : SerialPortList.class;
            startActivityForResult(new Intent(this, list), code);
        }
    }

    public void onWifi(View view) {
        DeviceConnFactoryManager.Build build = new DeviceConnFactoryManager.Build();
        build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI);
        build.setIp(((EditText) findViewById(R.id.ip)).getText().toString());
        build.setPort(Integer.parseInt(((EditText) findViewById(R.id.port)).getText().toString()));
        open(build);
    }

    public void onBack(View view) {
        setResult(RESULT_OK, new Intent().putExtra("id", id));
        finish();
    }

    @Override
    public void onBackPressed() {
        onBack(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        DeviceConnFactoryManager.Build build = new DeviceConnFactoryManager.Build();
        switch (requestCode) {
            case 1:
                build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH);
                build.setMacAddress(data.getStringExtra("address"));
                open(build);
                break;
            case 2:
                UsbDevice device = Utils.getUsbDeviceFromName(this, data.getStringExtra("usb_name"));
                if (usbManager.hasPermission(device)) {
                    usbConn(device);
                } else {
                    // The grant comes back to the receiver, which then connects. The intent is
                    // mutable so the system can add the device and grant extras.
                    PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    usbManager.requestPermission(device, intent);
                }
                break;
            case 6:
                build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.SERIAL_PORT);
                build.setBaudrate(data.getIntExtra("SerialPortBaudrate", 0));
                build.setSerialPort(data.getStringExtra("SerialPortPath"));
                open(build);
                break;
        }
    }

    private void usbConn(UsbDevice device) {
        DeviceConnFactoryManager.Build build = new DeviceConnFactoryManager.Build();
        build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.USB);
        build.setUsbDevice(device);
        open(build);
    }

    /** Builds the picked slot's manager and opens it on the serial pool. */
    private void open(DeviceConnFactoryManager.Build build) {
        final int slot = id;
        build.setContext(getApplicationContext());
        build.setId(slot);
        build.build();
        ThreadPool.getInstantiation().addSerialTask(() -> DeviceConnFactoryManager.getDeviceConnFactoryManagers()[slot].openPort());
    }
}
