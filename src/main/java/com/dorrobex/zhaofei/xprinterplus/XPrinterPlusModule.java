/*
 * Exposes printer control to a script layer: each public jsmethod_ method reads its arguments from
 * a UZModuleContext and answers through success or error callbacks. Connections live in
 * DeviceConnFactoryManager slots, indexed by the field id or by the "xh" argument. Connect methods
 * build a slot and queue openPort on ThreadPool, and the picker-based connects finish in
 * onActivityResult. Connection progress comes back as broadcasts to receiver, which passes it on
 * to the last stored connect callback, while mHandler handles disconnect, toast and network
 * messages. Print methods check that the slot is connected, then turn a JSON rows array into ESC,
 * TSC or CPCL commands inside a queued task.
 */
package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.gprinter.command.CpclCommand;
import com.gprinter.command.EscCommand;
import com.gprinter.command.FactoryCommand;
import com.gprinter.command.LabelCommand;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One module instance holds a single current slot index, id, that all its methods share. The
 * connect-by-address methods and the multi-device picker overwrite it, and every other method
 * falls back to it when "xh" is absent.
 */
public class XPrinterPlusModule extends UZModule {

    private static final String TAG = XPrinterPlusModule.class.getSimpleName();
    /**
     * Message code that makes mHandler close the current slot's port. It is posted on a USB detach
     * and after a failed network check.
     */
    private static final int CONN_STATE_DISCONN = 0x007;
    /**
     * Request code for ConnMoreDevicesActivity. An OK result under this code carries the slot
     * index that becomes id.
     */
    private static final int CONN_MOST_DEVICES = 0x11;

    /**
     * Query bytes that getPrinterStatus writes when the slot is in ESC mode; the cpcl and tsc
     * arrays below play the same role for their modes. They are sent exactly as stored, and no
     * reply is read back in this class.
     */
    private byte[] esc = {0x10, 0x04, 0x02};
    private byte[] cpcl = {0x1b, 0x68};
    private byte[] tsc = {0x1b, 0x21, 0x3f};
    /**
     * Current slot index. It starts at 0 and is replaced by the "xh" argument of the
     * connect-by-address methods and by the picker's "id" extra. It is the fallback for every "xh"
     * lookup elsewhere.
     */
    private int id = 0;
    /**
     * Broadcast PendingIntent handed to UsbManager.requestPermission. A new one is built for each
     * request, and its answer reaches receiver under the USB permission action.
     */
    private PendingIntent mPermissionIntent;
    /**
     * Prints still to go in a continuous run. Start and stop write it, the delayed step decrements
     * it, and receiver reads it to decide whether to queue the next step.
     */
    private int counts;
    /**
     * Number of continuous-print rounds completed so far, shown in the toast. It is reset to 0 at
     * each start.
     */
    private int printcount = 0;
    /**
     * True while a continuous run is active. It gates the toast in receiver and is cleared there
     * once counts reaches 0.
     */
    private boolean continuityprint = false;
    /**
     * Background check on the current network printer, started by getConnDeviceInfo. Message 162
     * in mHandler cancels it and sets the field to null.
     */
    private CheckWifiConnThread checkWifiConnThread;
    /**
     * Last pool handle taken from ThreadPool.getInstantiation(). Most methods reassign it before
     * queuing work, and onClean stops it if it is set.
     */
    private ThreadPool threadPool;
    /**
     * moduleConnectContext is the callback of the most recent connect call and receives every
     * later connection event, so a new connect takes updates away from the earlier caller.
     * continuityPrintContext receives the remaining count after each continuous-print step.
     */
    private UZModuleContext moduleConnectContext, continuityPrintContext;

    /**
     * One receiver handles USB permission answers, USB detach, connection state and printer-state
     * broadcasts. It is registered in the constructor, unregistered while the multi-device picker
     * runs and again in onClean, so events that arrive in those gaps are not seen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                // Answer to a permission request made after a USB pick or by connectUsbByUsbName.
                // A grant connects at once on this thread through usbConn; a refusal fails the
                // stored connect callback with status false.
                case "com.android.example.USB_PERMISSION":
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                usbConn(usbDevice);
                            }
                        } else {
                            Log.e(TAG, "No access to USB");
                            if (moduleConnectContext != null) {
                                JSONObject ret = new JSONObject();
                                JSONObject err = new JSONObject();
                                setJSONObject(ret, "status", false);
                                setJSONObject(err, "msg", "No access to USB");
                                moduleConnectContext.error(ret, err, true);
                            }
                        }
                    }
                    break;
                // A detach matters only when the device equals the one held by slot id. In that
                // case the disconnect is posted to mHandler instead of closing the port here.
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice usb_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    DeviceConnFactoryManager detachedManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
                    if (usb_device != null && detachedManager != null && usb_device.equals(detachedManager.usbDevice())) {
                        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
                    }
                    break;
                // Connection updates from the slot managers carry the slot in "id" and a numeric
                // state; any state other than the four handled below is ignored. Each forwarded
                // result has status true with the state text in message, and it passes false,
                // unlike the one-shot results that pass true, so the callback stays for later
                // updates.
                case "action_connect_state":
                    int state = intent.getIntExtra("state", -1);
                    int deviceId = intent.getIntExtra("id", -1);
                    switch (state) {
                        case 144: /*连接断开*/
                            // A loss is reported only for the current slot; losses on other slots
                            // are dropped.
                            if (id == deviceId) {
                                Log.e(TAG, "connection is lost");
                                if (moduleConnectContext != null) {
                                    JSONObject ret = new JSONObject();
                                    setJSONObject(ret, "status", true);
                                    setJSONObject(ret, "message", "未连接");
                                    moduleConnectContext.success(ret, false);
                                }
                            }
                            break;
                        case 576: /*连接失败*/
                            // Unlike the lost case, the failure toast and report fire for whatever
                            // slot the id extra names.
                            Utils.toast(activity(), activity().getString(R.string.str_conn_fail));
                            if (moduleConnectContext != null) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret, "status", true);
                                setJSONObject(ret, "message", "连接失败");
                                moduleConnectContext.success(ret, false);
                            }
                            break;
                        case 288: /*连接中*/
                            if (moduleConnectContext != null) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret, "status", true);
                                setJSONObject(ret, "message", "连接中");
                                moduleConnectContext.success(ret, false);
                            }
                            break;
                        case 1152: /*已连接*/
                            if (moduleConnectContext != null) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret, "status", true);
                                setJSONObject(ret, "message", "已连接");
                                // The connected report adds getConnDeviceInfo for slot id. For a
                                // network printer that call also restarts the network check
                                // thread.
                                setJSONObject(ret, "data", getConnDeviceInfo());
                                moduleConnectContext.success(ret, false);
                            }
                            break;
                    }
                    break;
                // Each printer-state broadcast moves a continuous run forward. For example, with
                // counts 3 and continuityprint true, printcount becomes 1, the toast shows it, and
                // another step is queued for slot id rather than for the xh that was given to
                // start. With counts 0 the run ends by clearing continuityprint, and a negative
                // count changes nothing.
                case "action_query_printer_state":
                    if (counts >= 0) {
                        if (continuityprint) {
                            printcount += 1;
                            Utils.toast(activity(), activity().getString(R.string.str_continuityprinter) + " " + printcount);
                        }
                        if (counts != 0) {
                            sendContinuityPrint(id);
                        } else {
                            continuityprint = false;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The handler is built with the no-argument constructor, so it binds to the Looper of the
     * thread that constructs the module, and every case below runs on that thread. Messages come
     * from receiver, from CheckWifiConnThread and from the handler itself.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Java picks default only when no case matches, even though it is written first.
                // Any unlisted code, including 0, builds a network connection for slot id to a
                // fixed address and port 9100 and queues openPort. This case does not fetch the
                // pool, so threadPool must already be set.
                default:
                    /*其他消息：按默认地址连接网络打印机*/
                    DeviceConnFactoryManager.Build defaultBuild = new DeviceConnFactoryManager.Build();
                    defaultBuild.setContext(context());
                    defaultBuild.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI);
                    defaultBuild.setIp("192.168.2.227");
                    defaultBuild.setId(id);
                    defaultBuild.setPort(9100);
                    defaultBuild.build();
                    threadPool.addSerialTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;
                case 16: /*提示消息*/
                    // Shows the String carried in obj as a toast. obj must be a String, or the
                    // cast throws ClassCastException.
                    String usbResult = (String) msg.obj;
                    Utils.toast(activity(), usbResult);
                    break;
                case CONN_STATE_DISCONN:
                    DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
                    // Closes slot id only while it is connected, so a second detach or failure
                    // message after the first has no visible effect.
                    if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
                        Utils.toast(activity(), activity().getString(R.string.str_disconnect_success));
                    }
                    break;
                case 162: /*网络连接失败*/
                    // A failed network check stops and drops the check thread, then posts the same
                    // disconnect message that a USB detach uses.
                    Log.e(TAG, "wifi connect fail!");
                    Utils.toast(activity(), activity().getString(R.string.disconnect));
                    checkWifiConnThread.cancel();
                    checkWifiConnThread = null;
                    mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
                    break;
                case 161: /*网络连接成功*/
                    Log.e(TAG, "wifi connect success!");
                    break;
                case 9: /*按消息中的ip和端口连接网络打印机*/
                    // Connects slot id using the "Ip" and "Port" strings from the message bundle.
                    // A missing or non-numeric Port makes Integer.parseInt throw
                    // NumberFormatException on the handler thread.
                    String ip = msg.getData().getString("Ip");
                    String port = msg.getData().getString("Port");
                    DeviceConnFactoryManager.Build build = new DeviceConnFactoryManager.Build();
                    build.setContext(context());
                    build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI);
                    build.setIp(ip);
                    build.setId(id);
                    build.setPort(Integer.parseInt(port));
                    build.build();
                    // Unlike the default case, this case fetches the pool itself before queuing
                    // openPort.
                    threadPool = ThreadPool.getInstantiation();
                    threadPool.addSerialTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * The field initializers run after super(webView) returns, so context() is already usable
     * here. onClean later sets this field to null.
     */
    private UsbManager usbManager = (UsbManager) context().getSystemService(Context.USB_SERVICE);

    /**
     * Registers receiver straight away, so connection and USB events are delivered from
     * construction until onClean.
     */
    public XPrinterPlusModule(UZWebView webView) {
        super(webView);
        initBroadcast();
    }

    /**
     * Builds one filter for every action receiver handles, plus USB attach, and registers it. It
     * is called from the constructor and again when the multi-device picker returns.
     */
    private void initBroadcast() {
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("action_query_printer_state");
        filter.addAction("action_connect_state");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED. The USB
        // permission PendingIntent sets this package with setPackage, which lets that broadcast
        // still reach the non-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context().registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onClean() {
        super.onClean();
        // Teardown runs in this order: stop receiving broadcasts, drop the USB manager, stop the
        // network check, close every slot's port, then stop the pool. The unregister is wrapped
        // because unregisterReceiver throws IllegalArgumentException when the receiver is not
        // registered, which is the case if cleanup happens while the multi-device picker is open.
        try {
            context().unregisterReceiver(receiver);
        } catch (Exception e) {

        }
        if (usbManager != null) {
            usbManager = null;
        }
        if (checkWifiConnThread != null) {
            checkWifiConnThread.cancel();
        }
        // Closes the ports of all slots, not only slot id.
        DeviceConnFactoryManager.closeAllPort();
        if (threadPool != null) {
            threadPool.stopThreadPool();
        }
    }

    /*连接多种类型的打印机*/
    public void jsmethod_connectDevices(UZModuleContext moduleContext) {
        // The callback is stored first so that the picker result and later connection events reach
        // this caller.
        moduleConnectContext = moduleContext;
        // The receiver stays unregistered while the picker activity runs. It is registered again
        // in onActivityResult for CONN_MOST_DEVICES, whatever the result.
        context().unregisterReceiver(receiver);
        // The picker's result arrives in onActivityResult under CONN_MOST_DEVICES, and an OK
        // result must carry an "id" extra.
        startActivityForResult(new Intent(context(), ConnMoreDevicesActivity.class), CONN_MOST_DEVICES);
    }

    /*连接蓝牙打印机*/
    public void jsmethod_connectBle(UZModuleContext moduleContext) {
        moduleConnectContext = moduleContext;
        // The Bluetooth, USB and serial pickers use request codes 1, 2 and 6. onActivityResult
        // matches on these same literals, so the two places must stay in step.
        startActivityForResult(new Intent(context(), BluetoothDeviceList.class), 1);
    }

    /*连接usb打印机*/
    public void jsmethod_connectUsb(UZModuleContext moduleContext) {
        moduleConnectContext = moduleContext;
        startActivityForResult(new Intent(context(), UsbDeviceList.class), 2);
    }

    /*连接串口打印机*/
    public void jsmethod_connectSerialPort(UZModuleContext moduleContext) {
        moduleConnectContext = moduleContext;
        startActivityForResult(new Intent(context(), SerialPortList.class), 6);
    }

    /*断开连接*/
    public void jsmethod_disConnect(UZModuleContext moduleContext) {

        // xh selects the slot, falling back to id, and must be a valid index into the manager
        // array. Only a connected slot is closed; otherwise the call fails with the connect-first
        // message.
        int currentId = moduleContext.optInt("xh", id);
        DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId];
        if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].closePort(currentId);
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            moduleContext.success(ret, true);
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "请先连接打印机");
            moduleContext.error(ret, err, true);
        }

    }

    /*打印测试页*/
    public void jsmethod_printTest(final UZModuleContext moduleContext) {

        // Unlike the other print methods, the connection check here runs inside the queued task
        // rather than before queuing.
        final int currentId = moduleContext.optInt("xh", id);

        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", "请先连接打印机");
                    moduleContext.error(ret, err, true);
                    return;
                }
                // Only TSC and ESC slots get a self-test. A CPCL slot, or any other mode, falls to
                // the error branch.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.TSC) {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendByteDataImmediately(FactoryCommand.printSelfTest(FactoryCommand.printerMode.TSC));
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    moduleContext.success(ret, true);
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendByteDataImmediately(FactoryCommand.printSelfTest(FactoryCommand.printerMode.ESC));
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    moduleContext.success(ret, true);
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", "请选择正确的打印机指令");
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }

    /*获取打印机状态*/
    public void jsmethod_getPrinterStatus(final UZModuleContext moduleContext) {

        final int currentId = moduleContext.optInt("xh", id);

        // Checked on the calling thread before queuing; the mode is read again inside the task.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "请先连接打印机");
            moduleContext.error(ret, err, true);
            return;
        }
        ThreadPool.getInstantiation().addSerialTask(new Runnable() {
            @Override
            public void run() {
                // Writes the query bytes for the slot's current mode and then reports success. The
                // printer's reply is not read or returned here, and a mode outside the three
                // listed still reports success without writing anything.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendByteDataImmediately(esc);
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.TSC) {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendByteDataImmediately(tsc);
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.CPCL) {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendByteDataImmediately(cpcl);
                }
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                moduleContext.success(ret, true);
            }
        });
    }

    /*获取连接状态*/
    public ModuleResult jsmethod_getConnectState_sync(UZModuleContext moduleContext) {
        // Always returns four entries, one for each slot 0 to 3, prefilled with false so that
        // empty slots still appear. For example, with only slot 1 connected the result is
        // [false,true,false,false]. The result is returned at once as a ModuleResult rather than
        // through a callback.
        JSONArray states = new JSONArray();
        for (int i = 0; i < 4; i++) {
            try {
                states.put(i, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < 4; i++) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[i] != null) {
                boolean statue = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[i].getConnState();
                try {
                    states.put(i, statue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "state", states);
        return new ModuleResult(ret);
    }

    /*设置打印机指令*/
    public void jsmethod_setPrinterCommandType(final UZModuleContext moduleContext) {

        final int currentId = moduleContext.optInt("xh", id);

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "请先连接打印机");
            moduleContext.error(ret, err, true);
            return;
        }
        // commandType 0 switches to CPCL, 1 to TSC and 2 to ESC, and 0 is the default. Asking for
        // the mode the slot is already in fails early, and any other value leaves bytes null and
        // fails below.
        int commandType = moduleContext.optInt("commandType", 0);
        byte[] bytes = null;
        if (commandType == 0) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.CPCL) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "msg", "打印机已处于面单模式，无需切换！");
                moduleContext.error(ret, err, true);
                return;
            } else {
                bytes = FactoryCommand.changPrinterMode(FactoryCommand.printerMode.CPCL);
            }
        } else if (commandType == 1) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.TSC) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "msg", "打印机已处于票据模式，无需切换！");
                moduleContext.error(ret, err, true);
                return;
            } else {
                bytes = FactoryCommand.changPrinterMode(FactoryCommand.printerMode.TSC);
            }
        } else if (commandType == 2) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "msg", "打印机已处于标签模式，无需切换！");
                moduleContext.error(ret, err, true);
                return;
            } else {
                bytes = FactoryCommand.changPrinterMode(FactoryCommand.printerMode.ESC);
            }
        }
        if (bytes == null) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "commandType设置错误");
            moduleContext.error(ret, err, true);
            return;
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final byte[] finalBytes = bytes;
        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                // The port is closed right after the mode-change bytes are written, so the slot
                // must be connected again before printing in the new mode. Success is reported
                // without checking the result of the write.
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendByteDataImmediately(finalBytes);
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].closePort(currentId);
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                moduleContext.success(ret, true);
            }
        });
    }

    /*打印票据与标签 ESC*/
    public void jsmethod_printReceipt(final UZModuleContext moduleContext) {

        final int currentId = moduleContext.optInt("xh", id);

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "请先连接打印机");
            moduleContext.error(ret, err, true);
            return;
        }
        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                // Rows are applied in array order to one EscCommand, and the commands are emitted
                // in that same order.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                    JSONArray rows = moduleContext.optJSONArray("rows");
                    if (rows == null) {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret, "status", false);
                        setJSONObject(err, "msg", "打印内容不能为空");
                        moduleContext.error(ret, err, true);
                        return;
                    }
                    EscCommand escCmd = new EscCommand();
                    for (int i = 0; i < rows.length(); i++) {
                        // Each entry must be a JSON object; otherwise optJSONObject returns null
                        // and reading lineType throws. A row with an unknown lineType adds
                        // nothing.
                        JSONObject item = rows.optJSONObject(i);
                        String lineType = item.optString("lineType");
                        if ("lines".equals(lineType)) {
                            // Values are narrowed with a byte cast, which keeps only the low 8
                            // bits: 3 stays 3, while 300 becomes 44.
                            byte data = (byte) item.optInt("data", 0);
                            escCmd.addPrintAndFeedLines(data);
                        } else if ("style".equals(lineType)) {
                            // data is a list of up to five ints for font, bold, underline, double
                            // height and double width, and any nonzero value turns that item on.
                            // For example, [1,0,1] gives FONTB with underline only. Missing
                            // entries count as 0, extra entries are ignored, and a missing array
                            // resets everything to FONTA with every style off.
                            JSONArray data = item.optJSONArray("data");
                            EscCommand.FONT font = EscCommand.FONT.FONTA;
                            EscCommand.ENABLE bold = EscCommand.ENABLE.OFF;
                            EscCommand.ENABLE underLine = EscCommand.ENABLE.OFF;
                            EscCommand.ENABLE doubleHeight = EscCommand.ENABLE.OFF;
                            EscCommand.ENABLE doubleWidth = EscCommand.ENABLE.OFF;
                            if (data != null) {
                                int value0 = 0, value1 = 0, value2 = 0, value3 = 0, value4 = 0;
                                for (int j = 0; j < data.length(); j++) {
                                    if (j == 0) {
                                        value0 = data.optInt(j, 0);
                                    } else if (j == 1) {
                                        value1 = data.optInt(j, 0);
                                    } else if (j == 2) {
                                        value2 = data.optInt(j, 0);
                                    } else if (j == 3) {
                                        value3 = data.optInt(j, 0);
                                    } else if (j == 4) {
                                        value4 = data.optInt(j, 0);
                                    }
                                }
                                font = value0 == 0 ? EscCommand.FONT.FONTA : EscCommand.FONT.FONTB;
                                bold = value1 == 0 ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON;
                                underLine = value2 == 0 ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON;
                                doubleHeight = value3 == 0 ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON;
                                doubleWidth = value4 == 0 ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON;
                            }
                            escCmd.addSelectPrintModes(font, bold, underLine, doubleHeight, doubleWidth);
                        } else if ("align".equals(lineType)) {
                            String data = item.optString("data", "center");
                            // Any unrecognized value keeps CENTER, which is also the default.
                            EscCommand.JUSTIFICATION just = EscCommand.JUSTIFICATION.CENTER;
                            if ("left".equals(data)) {
                                just = EscCommand.JUSTIFICATION.LEFT;
                            } else if ("right".equals(data)) {
                                just = EscCommand.JUSTIFICATION.RIGHT;
                            } else if ("center".equals(data)) {
                                just = EscCommand.JUSTIFICATION.CENTER;
                            }
                            escCmd.addSelectJustification(just);
                        } else if ("text".equals(lineType)) {
                            String data = item.optString("data", "");
                            escCmd.addText(data);
                        } else if ("lineFeed".equals(lineType)) {
                            escCmd.addPrintAndLineFeed();
                        } else if ("image".equals(lineType)) {
                            String data = item.optString("data");
                            // The path goes through makeRealPath before UZUtility.getLocalImage.
                            // If no bitmap loads, the row is skipped without an error; otherwise
                            // the image is sent at its own pixel width.
                            data = makeRealPath(data);
                            Bitmap image = UZUtility.getLocalImage(data);
                            if (image != null) {
                                escCmd.addRastBitImage(image, image.getWidth(), 0);
                            }
                        } else if ("barcodePosition".equals(lineType)) {
                            String data = item.optString("data", "below");
                            // Sets where the human-readable barcode text is printed; any unknown
                            // value keeps BELOW.
                            EscCommand.HRI_POSITION HRIPosition = EscCommand.HRI_POSITION.BELOW;
                            if ("above".equals(data)) {
                                HRIPosition = EscCommand.HRI_POSITION.ABOVE;
                            } else if ("aboveAndBelow".equals(data)) {
                                HRIPosition = EscCommand.HRI_POSITION.ABOVE_AND_BELOW;
                            } else if ("noPrint".equals(data)) {
                                HRIPosition = EscCommand.HRI_POSITION.NO_PRINT;
                            } else if ("below".equals(data)) {
                                HRIPosition = EscCommand.HRI_POSITION.BELOW;
                            }
                            escCmd.addSelectPrintingPositionForHRICharacters(HRIPosition);
                        } else if ("barcodeHeight".equals(lineType)) {
                            // Height defaults to 60, and the width in the next branch defaults to
                            // 1. Both go through the same byte cast as the lines row.
                            byte data = (byte) item.optInt("data", 60);
                            escCmd.addSetBarcodeHeight(data);
                        } else if ("barcodeWidth".equals(lineType)) {
                            byte data = (byte) item.optInt("data", 1);
                            escCmd.addSetBarcodeWidth(data);
                        } else if ("code128".equals(lineType)) {
                            String data = item.optString("data", "");
                            // The text passes through genCode128 before it is added; an empty
                            // string is the default.
                            escCmd.addCODE128(escCmd.genCode128(data));
                        } else if ("levelForQRCode".equals(lineType)) {
                            // The error-correction level defaults to 49 and the module size in the
                            // next branch to 3. Like every other row, each is emitted at its
                            // position in the array.
                            byte data = (byte) item.optInt("data", 49);
                            escCmd.addSelectErrorCorrectionLevelForQRCode(data);
                        } else if ("moduleForQRCode".equals(lineType)) {
                            byte data = (byte) item.optInt("data", 3);
                            escCmd.addSelectSizeOfModuleForQRCode(data);
                        } else if ("qrcode".equals(lineType)) {
                            String data = item.optString("data", "");
                            // Stores the QR data and then prints it, as two consecutive commands.
                            escCmd.addStoreQRCodeData(data);
                            escCmd.addPrintQRCode();
                        } else if ("openBox".equals(lineType)) {
                            // openBox puts a drawer pulse with fixed arguments into the stream.
                            // ImmediatelyOpenBox uses the real-time variant with its own fixed
                            // arguments.
                            escCmd.addGeneratePlus(LabelCommand.FOOT.F5, (byte) 0xff, (byte) 0xff);
                        } else if ("ImmediatelyOpenBox".equals(lineType)) {
                            escCmd.addGeneratePluseAtRealtime(LabelCommand.FOOT.F2, (byte) 8);
                        } else if ("cutPaper".equals(lineType)) {
                            escCmd.addCutPaper();
                        }
                    }
                    // A fixed user command is appended after all rows and before the bytes are
                    // collected, so every receipt ends with it.
                    byte[] arr = {0x1D, 0x72, 0x01};
                    escCmd.addUserCommand(arr);
                    Vector<Byte> datas = escCmd.getCommand();
                    // The boolean from sendDataImmediately picks the callback: false reports the
                    // abnormal-disconnect error, true reports success.
                    boolean result = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendDataImmediately(datas);
                    if (result) {
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret, "status", true);
                        moduleContext.success(ret, true);
                    } else {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret, "status", false);
                        setJSONObject(err, "msg", "打印机异常断开");
                        moduleContext.error(ret, err, true);
                    }
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", "请选择正确的打印机指令");
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }

    /*打印票据与标签 TSC*/
    public void jsmethod_printLabel(final UZModuleContext moduleContext) {

        final int currentId = moduleContext.optInt("xh", id);

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "请先连接打印机");
            moduleContext.error(ret, err, true);
            return;
        }
        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                // Only a TSC slot takes labels. openBox is read with a default of true, and when
                // it is true a drawer command is added after the print and sound commands.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.TSC) {
                    JSONArray rows = moduleContext.optJSONArray("rows");
                    boolean openBox = moduleContext.optBoolean("openBox", true);
                    if (rows == null) {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret, "status", false);
                        setJSONObject(err, "msg", "打印内容不能为空");
                        moduleContext.error(ret, err, true);
                        return;
                    }
                    LabelCommand tsc = new LabelCommand();
                    for (int i = 0; i < rows.length(); i++) {
                        // The row rules are the same as for receipts: each entry must be an
                        // object, and unknown lineType values are skipped.
                        JSONObject item = rows.optJSONObject(i);
                        String lineType = item.optString("lineType");
                        if ("size".equals(lineType)) {
                            // Size defaults to 80 by 72 when width or height is missing; the units
                            // are whatever LabelCommand.addSize takes.
                            int width = item.optInt("width", 80);
                            int height = item.optInt("height", 72);
                            tsc.addSize(width, height);
                        } else if ("gap".equals(lineType)) {
                            int data = item.optInt("data", 0);
                            tsc.addGap(data);
                        } else if ("direction".equals(lineType)) {
                            // Only the exact strings "forward" and "mirror" change anything; any
                            // other value keeps BACKWARD and NORMAL.
                            String direction = item.optString("direction", "backward");
                            String mirror = item.optString("mirror", "normal");

                            LabelCommand.DIRECTION direction1 = LabelCommand.DIRECTION.BACKWARD;

                            if ("forward".equals(direction)) {
                                direction1 = LabelCommand.DIRECTION.FORWARD;
                            }
                            LabelCommand.MIRROR mirror1 = LabelCommand.MIRROR.NORMAL;
                            if ("mirror".equals(mirror)) {
                                mirror1 = LabelCommand.MIRROR.MIRROR;
                            }
                            tsc.addDirection(direction1, mirror1);
                        } else if ("reference".equals(lineType)) {
                            int x = item.optInt("x", 0);
                            int y = item.optInt("y", 0);
                            tsc.addReference(x, y);
                        } else if ("tear".equals(lineType)) {
                            boolean data = item.optBoolean("data", true);
                            if (data) {
                                tsc.addTear(EscCommand.ENABLE.ON);
                            } else {
                                tsc.addTear(EscCommand.ENABLE.OFF);
                            }
                        } else if ("cls".equals(lineType)) {
                            tsc.addCls();
                        } else if ("text".equals(lineType)) {
                            int x = item.optInt("x", 20);
                            int y = item.optInt("y", 20);
                            // Rotation accepts 90, 180 and 270, and any other number, such as 45,
                            // becomes ROTATION_0. The same mapping is repeated for the qrcode and
                            // code128 rows.
                            int rotation = item.optInt("rotation", 0);
                            LabelCommand.ROTATION rotation1 = LabelCommand.ROTATION.ROTATION_0;
                            if (rotation == 180) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_180;
                            } else if (rotation == 270) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_270;
                            } else if (rotation == 90) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_90;
                            }
                            // xscal and yscal accept 1 to 10, and values outside that range, such
                            // as 0 or 11, fall back to MUL_1. Example: xscal 2 with yscal 3 gives
                            // MUL_2 by MUL_3.
                            int Xmul = item.optInt("xscal", 1);
                            int Ymul = item.optInt("yscal", 1);
                            LabelCommand.FONTMUL Xmul1 = LabelCommand.FONTMUL.MUL_1;
                            LabelCommand.FONTMUL Ymul1 = LabelCommand.FONTMUL.MUL_1;
                            if (Xmul == 2) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_2;
                            } else if (Xmul == 3) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_3;
                            } else if (Xmul == 4) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_4;
                            } else if (Xmul == 5) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_5;
                            } else if (Xmul == 6) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_6;
                            } else if (Xmul == 7) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_7;
                            } else if (Xmul == 8) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_8;
                            } else if (Xmul == 9) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_9;
                            } else if (Xmul == 10) {
                                Xmul1 = LabelCommand.FONTMUL.MUL_10;
                            }

                            if (Ymul == 2) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_2;
                            } else if (Ymul == 3) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_3;
                            } else if (Ymul == 4) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_4;
                            } else if (Ymul == 5) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_5;
                            } else if (Ymul == 6) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_6;
                            } else if (Ymul == 7) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_7;
                            } else if (Ymul == 8) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_8;
                            } else if (Ymul == 9) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_9;
                            } else if (Ymul == 10) {
                                Ymul1 = LabelCommand.FONTMUL.MUL_10;
                            }
                            String data = item.optString("data");
                            // textFont 1 to 10 picks FONT_1 to FONT_10, and 12 and 13 pick the
                            // traditional Chinese and Korean types. 11, or any unlisted number,
                            // keeps SIMPLIFIED_CHINESE.
                            int font = item.optInt("textFont", 11);
                            LabelCommand.FONTTYPE fonttype = LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE;
                            if (font == 1) {
                                fonttype = LabelCommand.FONTTYPE.FONT_1;
                            } else if (font == 2) {
                                fonttype = LabelCommand.FONTTYPE.FONT_2;
                            } else if (font == 3) {
                                fonttype = LabelCommand.FONTTYPE.FONT_3;
                            } else if (font == 4) {
                                fonttype = LabelCommand.FONTTYPE.FONT_4;
                            } else if (font == 5) {
                                fonttype = LabelCommand.FONTTYPE.FONT_5;
                            } else if (font == 6) {
                                fonttype = LabelCommand.FONTTYPE.FONT_6;
                            } else if (font == 7) {
                                fonttype = LabelCommand.FONTTYPE.FONT_7;
                            } else if (font == 8) {
                                fonttype = LabelCommand.FONTTYPE.FONT_8;
                            } else if (font == 9) {
                                fonttype = LabelCommand.FONTTYPE.FONT_9;
                            } else if (font == 10) {
                                fonttype = LabelCommand.FONTTYPE.FONT_10;
                            } else if (font == 11) {
                                fonttype = LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE;
                            } else if (font == 12) {
                                fonttype = LabelCommand.FONTTYPE.TRADITIONAL_CHINESE;
                            } else if (font == 13) {
                                fonttype = LabelCommand.FONTTYPE.KOREAN;
                            }
                            tsc.addText(x, y, fonttype, rotation1, Xmul1, Ymul1, data);
                        } else if ("image".equals(lineType)) {
                            // Image rows default to position (20, 50) and use the bitmap's own
                            // width in OVERWRITE mode. A path that loads no bitmap is skipped.
                            int x = item.optInt("x", 20);
                            int y = item.optInt("y", 50);
                            String data = item.optString("data");
                            data = makeRealPath(data);
                            Bitmap image = UZUtility.getLocalImage(data);
                            if (image != null) {
                                tsc.addBitmap(x, y, LabelCommand.BITMAP_MODE.OVERWRITE, image.getWidth(), image);
                            }
                        } else if ("qrcode".equals(lineType)) {
                            int x = item.optInt("x", 250);
                            int y = item.optInt("y", 80);
                            // level takes L, M, Q or H as uppercase strings, and lowercase or any
                            // other value keeps LEVEL_L. The cell width is read from the key
                            // "cellwith", with a default of 5.
                            String ecc_level = item.optString("level", "L");
                            LabelCommand.EEC ecc = LabelCommand.EEC.LEVEL_L;
                            if ("M".equals(ecc_level)) {
                                ecc = LabelCommand.EEC.LEVEL_M;
                            } else if ("H".equals(ecc_level)) {
                                ecc = LabelCommand.EEC.LEVEL_H;
                            } else if ("Q".equals(ecc_level)) {
                                ecc = LabelCommand.EEC.LEVEL_Q;
                            }
                            int cell_width = item.optInt("cellwith", 5);
                            int rotation = item.optInt("rotation", 0);
                            LabelCommand.ROTATION rotation1 = LabelCommand.ROTATION.ROTATION_0;
                            if (rotation == 180) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_180;
                            } else if (rotation == 270) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_270;
                            } else if (rotation == 90) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_90;
                            }
                            String data = item.optString("data");
                            tsc.addQRCode(x, y, ecc, cell_width, rotation1, data);
                        } else if ("code128".equals(lineType)) {
                            int x = item.optInt("x", 20);
                            int y = item.optInt("y", 250);
                            int height = item.optInt("height", 100);
                            // readable true, the default, selects EANBEL and false selects
                            // DISABLE. The initial value set below is always overwritten by the
                            // if.
                            boolean readable = item.optBoolean("readable", true);
                            LabelCommand.READABEL readableDesc = LabelCommand.READABEL.EANBEL;
                            if (readable) {
                                readableDesc = LabelCommand.READABEL.EANBEL;
                            } else {
                                readableDesc = LabelCommand.READABEL.DISABLE;
                            }
                            int rotation = item.optInt("rotation", 0);
                            LabelCommand.ROTATION rotation1 = LabelCommand.ROTATION.ROTATION_0;
                            if (rotation == 180) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_180;
                            } else if (rotation == 270) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_270;
                            } else if (rotation == 90) {
                                rotation1 = LabelCommand.ROTATION.ROTATION_90;
                            }
                            String data = item.optString("data");
                            tsc.add1DBarcode(x, y, LabelCommand.BARCODETYPE.CODE128, height, readableDesc, rotation1, data);
                        } else if ("bar".equals(lineType)) {
                            // Every bar value defaults to 0, so a row without width and height
                            // adds a zero-size bar.
                            int x = item.optInt("x", 0);
                            int y = item.optInt("y", 0);
                            int width = item.optInt("width", 0);
                            int height = item.optInt("height", 0);
                            tsc.addBar(x, y, width, height);
                        }
                    }
                    // Every label ends, after all rows, with a print of one copy and a sound
                    // command.
                    tsc.addPrint(1);
                    tsc.addSound(2, 100);
                    if (openBox) {
                        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);
                    }
                    Vector<Byte> datas = tsc.getCommand();
                    boolean result = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendDataImmediately(datas);
                    if (result) {
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret, "status", true);
                        moduleContext.success(ret, true);
                    } else {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret, "status", false);
                        setJSONObject(err, "msg", "打印机异常断开");
                        moduleContext.error(ret, err, true);
                    }
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", "请选择正确的打印机指令");
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }

    /*打印标签与面单 CPCL*/
    public void jsmethod_printCpcl(final UZModuleContext moduleContext) {
        final int currentId = moduleContext.optInt("xh", id);
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "请先连接打印机");
            moduleContext.error(ret, err, true);
            return;
        }
        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                // Only a CPCL slot is accepted. Rows are emitted in array order, and addPrint is
                // appended at the end.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getCurrentPrinterCommand() == PrinterCommand.CPCL) {
                    JSONArray rows = moduleContext.optJSONArray("rows");
                    if (rows == null) {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret, "status", false);
                        setJSONObject(err, "msg", "打印内容不能为空");
                        moduleContext.error(ret, err, true);
                        return;
                    }
                    CpclCommand cpcl = new CpclCommand();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.optJSONObject(i);
                        String lineType = item.optString("lineType");
                        if ("initPrinter".equals(lineType)) {
                            // initPrinter defaults to a height of 1130 and a qty of 1.
                            int height = item.optInt("height", 1130);
                            int qty = item.optInt("qty", 1);
                            cpcl.addInitializePrinter(height, qty);
                        } else if ("align".equals(lineType)) {
                            String data = item.optString("data", "center");
                            CpclCommand.ALIGNMENT Param = CpclCommand.ALIGNMENT.CENTER;
                            if ("left".equals(data)) {
                                Param = CpclCommand.ALIGNMENT.LEFT;
                            } else if ("right".equals(data)) {
                                Param = CpclCommand.ALIGNMENT.RIGHT;
                            } else if ("center".equals(data)) {
                                Param = CpclCommand.ALIGNMENT.CENTER;
                            }
                            cpcl.addJustification(Param);
                        } else if ("setmag".equals(lineType)) {
                            int w = item.optInt("w", 1);
                            int h = item.optInt("h", 1);
                            cpcl.addSetmag(w, h);
                        } else if ("text".equals(lineType)) {
                            int x = item.optInt("x", 0);
                            int y = item.optInt("y", 30);
                            // textFont picks one of the listed CpclCommand.TEXT_FONT values.
                            // Unlisted numbers, such as 9 or 12, keep FONT_4, which is also the
                            // default.
                            int textFont = item.optInt("textFont", 4);
                            String data = item.optString("data", "");
                            CpclCommand.TEXT_FONT text_font = CpclCommand.TEXT_FONT.FONT_4;
                            if (textFont == 0) {
                                text_font = CpclCommand.TEXT_FONT.FONT_0;
                            } else if (textFont == 1) {
                                text_font = CpclCommand.TEXT_FONT.FONT_1;
                            } else if (textFont == 2) {
                                text_font = CpclCommand.TEXT_FONT.FONT_2;
                            } else if (textFont == 3) {
                                text_font = CpclCommand.TEXT_FONT.FONT_3;
                            } else if (textFont == 4) {
                                text_font = CpclCommand.TEXT_FONT.FONT_4;
                            } else if (textFont == 5) {
                                text_font = CpclCommand.TEXT_FONT.FONT_5;
                            } else if (textFont == 6) {
                                text_font = CpclCommand.TEXT_FONT.FONT_6;
                            } else if (textFont == 7) {
                                text_font = CpclCommand.TEXT_FONT.FONT_7;
                            } else if (textFont == 8) {
                                text_font = CpclCommand.TEXT_FONT.FONT_8;
                            } else if (textFont == 10) {
                                text_font = CpclCommand.TEXT_FONT.FONT_10;
                            } else if (textFont == 11) {
                                text_font = CpclCommand.TEXT_FONT.FONT_11;
                            } else if (textFont == 13) {
                                text_font = CpclCommand.TEXT_FONT.FONT_13;
                            } else if (textFont == 20) {
                                text_font = CpclCommand.TEXT_FONT.FONT_20;
                            } else if (textFont == 24) {
                                text_font = CpclCommand.TEXT_FONT.FONT_24;
                            } else if (textFont == 41) {
                                text_font = CpclCommand.TEXT_FONT.FONT_41;
                            } else if (textFont == 42) {
                                text_font = CpclCommand.TEXT_FONT.FONT_42;
                            } else if (textFont == 43) {
                                text_font = CpclCommand.TEXT_FONT.FONT_43;
                            } else if (textFont == 44) {
                                text_font = CpclCommand.TEXT_FONT.FONT_44;
                            } else if (textFont == 45) {
                                text_font = CpclCommand.TEXT_FONT.FONT_45;
                            } else if (textFont == 46) {
                                text_font = CpclCommand.TEXT_FONT.FONT_46;
                            } else if (textFont == 47) {
                                text_font = CpclCommand.TEXT_FONT.FONT_47;
                            } else if (textFont == 48) {
                                text_font = CpclCommand.TEXT_FONT.FONT_48;
                            } else if (textFont == 49) {
                                text_font = CpclCommand.TEXT_FONT.FONT_49;
                            } else if (textFont == 55) {
                                text_font = CpclCommand.TEXT_FONT.FONT_55;
                            }
                            cpcl.addText(text_font, x, y, data);
                        } else if ("image".equals(lineType)) {
                            int x = item.optInt("x", 20);
                            int y = item.optInt("y", 50);
                            // A width of 0, the default, means the bitmap's own width is used; for
                            // example, a 384-pixel-wide image with no width given is sent at 384.
                            int width = item.optInt("width", 0);
                            String data = item.optString("data");
                            data = makeRealPath(data);
                            Bitmap image = UZUtility.getLocalImage(data);
                            if (image != null) {
                                if (width == 0) {
                                    width = image.getWidth();
                                }
                                cpcl.addEGraphics(x, y, width, image);
                            }
                        } else if ("barcodeText".equals(lineType)) {
                            // Sets how text is printed with later barcodes, with a default font of
                            // 1 and offset of 2.
                            int font = item.optInt("font", 1);
                            int offset = item.optInt("offset", 2);
                            cpcl.addBarcodeText(font, offset);
                        } else if ("code128".equals(lineType)) {
                            int x = item.optInt("x", 0);
                            int y = item.optInt("y", 0);
                            int height = item.optInt("height", 100);
                            String data = item.optString("data");
                            // Adds a Code 128 barcode through the BARCODE command at (x, y), with
                            // a default height of 100.
                            CpclCommand.CPCLBARCODETYPE code = CpclCommand.CPCLBARCODETYPE.CODE128;
                            cpcl.addBarcode(CpclCommand.COMMAND.BARCODE, code, height, x, y, data);
                        } else if ("qrcode".equals(lineType)) {
                            int x = item.optInt("x", 0);
                            int y = item.optInt("y", 0);
                            String data = item.optString("data");
                            cpcl.addBQrcode(x, y, data);
                        }
                    }
                    cpcl.addPrint();
                    Vector<Byte> datas = cpcl.getCommand();
                    boolean result = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].sendDataImmediately(datas);
                    if (result) {
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret, "status", true);
                        moduleContext.success(ret, true);
                    } else {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret, "status", false);
                        setJSONObject(err, "msg", "打印机异常断开");
                        moduleContext.error(ret, err, true);
                    }
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", "请选择正确的打印机指令");
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }


    /*连续打印*/
    public void jsmethod_continuityPrintStart(UZModuleContext moduleContext) {

        final int currentId = moduleContext.optInt("xh", id);

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "请先连接打印机");
            moduleContext.error(ret, err, true);
            return;
        }
        // The callback is stored before counts is validated, so even a rejected start replaces the
        // callback of a run already in progress.
        continuityPrintContext = moduleContext;
        // counts must be positive, so 0, a missing value or a negative number fails. A rejected
        // value still replaces counts, so a run in progress sees 0 or a negative count at its next
        // broadcast.
        counts = moduleContext.optInt("counts", 0);
        if (counts <= 0) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "连续打印的数目counts为空");
            moduleContext.error(ret, err, true);
            return;
        }
        printcount = 0;

        continuityprint = true; // 用于控制 连打的状态
        // Queues the first step for the xh slot; receiver queues the later steps for slot id.
        sendContinuityPrint(currentId);
    }

    /**
     * Runs one step of a continuous run. On a pool task it checks the slot, then creates a
     * single-thread scheduler that, after 1000 ms, decrements counts under the module lock and
     * reports the new value. This method writes nothing to the printer, and the next step waits
     * for an action_query_printer_state broadcast.
     */
    private void sendContinuityPrint(final int currentId) {
        ThreadPool.getInstantiation().addSerialTask(new Runnable() {
            @Override
            public void run() {
                // A missing or disconnected slot ends the run with no callback, and counts is left
                // untouched.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
                    return;
                }

                ThreadFactoryBuilder timerTaskName = new ThreadFactoryBuilder("MainActivity_sendContinuity_Timer");
                ScheduledThreadPoolExecutor mScheduledExecutorService = new ScheduledThreadPoolExecutor(1, timerTaskName);
                // schedule receives a Runnable built by timerTaskName.newThread. The executor only
                // calls its run method, so that thread object itself is never started.
                mScheduledExecutorService.schedule(timerTaskName.newThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (XPrinterPlusModule.this) {
                            // Locks on the module so that this decrement and the reset in
                            // continuityPrintStop cannot interleave.
                            counts -= 1;
                        }
                        if (continuityPrintContext != null) {
                            JSONObject ret = new JSONObject();
                            setJSONObject(ret, "status", true);
                            // Example: start with counts 2. The first step reports 1 and the next
                            // broadcast queues another step, which reports 0; the broadcast after
                            // that clears continuityprint.
                            setJSONObject(ret, "counts", counts);
                            continuityPrintContext.success(ret, false);
                        }
                    }
                }), 1000, TimeUnit.MILLISECONDS);
                // Shut down once the step is queued: the step still runs, then the worker ends.
                mScheduledExecutorService.shutdown();
            }
        });
    }

    /*停止连打*/
    public void jsmethod_continuityPrintStop(final UZModuleContext moduleContext) {

        final int currentId = moduleContext.optInt("xh", id);

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[currentId].getConnState()) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "请先连接打印机");
            moduleContext.error(ret, err, true);
            return;
        }

        // Setting counts to 0 under the module lock keeps the next broadcast from queuing another
        // step. A step that is already scheduled still runs and takes counts to -1, and the
        // receiver's counts >= 0 test then ignores it.
        synchronized (this) {
            if (counts != 0) {
                counts = 0;
            }
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }


    /**
     * Puts one value into ret and skips a null or empty name. A JSONException from put is printed
     * and swallowed, so the caller continues with whatever fields were set.
     */
    private void setJSONObject(JSONObject ret, String name, Object value) {
        if (!TextUtils.isEmpty(name)) {
            try {
                ret.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results do nothing but get the receiver back from the device picker.
        if (resultCode == Activity.RESULT_OK) {
            // The request code decides how the picked device is connected. The Bluetooth, USB and
            // serial branches first free the port of slot id with closeport; the multi-device
            // picker only returns a slot index, whose state is then checked.
            switch (requestCode) {
                case 1: /*蓝牙*/
                    // The MAC address comes from the picker's "address" extra. The new Bluetooth
                    // slot replaces slot id, openPort is queued, and progress is reported later by
                    // broadcast.
                    closeport();
                    /*获取蓝牙mac地址*/
                    String macAddress = data.getStringExtra("address");
                    /*初始化话DeviceConnFactoryManager*/
                    DeviceConnFactoryManager.Build build = new DeviceConnFactoryManager.Build();
                    build.setId(id);
                    build.setContext(context());
                    /*设置连接方式*/
                    build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH);
                    /*设置连接的蓝牙mac地址*/
                    build.setMacAddress(macAddress);
                    build.build();
                    /*打开端口*/
                    threadPool = ThreadPool.getInstantiation();
                    threadPool.addSerialTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;
                case 2: /*USB*/
                    closeport();
                    /*获取USB设备名*/
                    String usbName = data.getStringExtra("usb_name");
                    // The picker returns only a device name, which is looked up again through
                    // Utils.getUsbDeviceFromName.
                    UsbDevice mUsbDevice = Utils.getUsbDeviceFromName(activity(), usbName);
                    // The picked device can be gone by now.
                    if (mUsbDevice == null) {
                        if (moduleConnectContext != null) {
                            JSONObject ret = new JSONObject();
                            JSONObject err = new JSONObject();
                            setJSONObject(ret, "status", false);
                            setJSONObject(err, "msg", "usb device is not found");
                            moduleConnectContext.error(ret, err, true);
                        }
                        break;
                    }
                    // If permission is already held, the connection opens on this thread;
                    // otherwise a permission request is made and receiver finishes the connect
                    // when the answer arrives. On API 31 (S) and later the PendingIntent is
                    // created with FLAG_MUTABLE so the system can add the device and grant extras.
                    if (usbManager.hasPermission(mUsbDevice)) {
                        /*有权限就直接连接*/
                        usbConn(mUsbDevice);
                    } else {
                        /*没有就取申请*/
                        mPermissionIntent = PendingIntent.getBroadcast(activity(), 0, new Intent("com.android.example.USB_PERMISSION").setPackage(context().getPackageName()),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                        usbManager.requestPermission(mUsbDevice, mPermissionIntent);
                    }
                    break;
                case 6: /*串口*/
                    closeport();
                    // A baud rate of 0 or an empty path returns without any callback, after the
                    // old port has already been closed.
                    int serialPortBaudrate = data.getIntExtra("SerialPortBaudrate", 0);
                    String serialPortPath = data.getStringExtra("SerialPortPath");
                    if (serialPortBaudrate == 0 || TextUtils.isEmpty(serialPortPath)) {
                        return;
                    }
                    DeviceConnFactoryManager.Build build2 = new DeviceConnFactoryManager.Build();
                    build2.setContext(context());
                    /*设置连接方式*/
                    build2.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.SERIAL_PORT);
                    /*设置id*/
                    build2.setId(id);
                    /*设置串口波特率*/
                    build2.setBaudrate(serialPortBaudrate);
                    /*设置串口设备路径*/
                    build2.setSerialPort(serialPortPath);
                    build2.build();
                    threadPool = ThreadPool.getInstantiation();
                    threadPool.addSerialTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;
                case CONN_MOST_DEVICES:
                    //重新注册广播
                    initBroadcast();
                    // The picker reports the slot it used in "id", and that becomes the module's
                    // current slot. A connected slot gives a connected report with device info,
                    // kept open for later updates; otherwise the callback fails with the
                    // not-connected message.
                    id = data.getIntExtra("id", -1);
                    if (!(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        if (moduleConnectContext != null) {
                            JSONObject ret = new JSONObject();
                            setJSONObject(ret, "status", true);
                            setJSONObject(ret, "message", "已连接");
                            setJSONObject(ret, "data", getConnDeviceInfo());
                            moduleConnectContext.success(ret, false);
                        }

                    } else {
                        if (moduleConnectContext != null) {
                            JSONObject ret = new JSONObject();
                            JSONObject err = new JSONObject();
                            setJSONObject(ret, "status", false);
                            setJSONObject(err, "msg", "连接状态：未连接");
                            moduleConnectContext.error(ret, err, true);
                        }
                    }
                    break;
            }

        } else if (requestCode == CONN_MOST_DEVICES) {
            initBroadcast();
        }
    }

    /**
     * Frees the port of slot id but keeps its manager: it cancels the reader if there is one,
     * closes the port and sets mPort to null. A slot with no manager or no port is left alone.
     */
    private void closeport() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader != null) {
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader.cancel();
            }
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null;
        }
    }

    /**
     * Builds a USB manager for slot id from the given device and opens it at once on the calling
     * thread, whereas the other connect paths queue openPort on the pool. It is called from
     * receiver after a grant, and directly when permission is already held.
     */
    private void usbConn(UsbDevice usb_device) {
        /*构建DeviceConnFactoryManager 创建一个usb连接工厂实例*/
        DeviceConnFactoryManager.Build build = new DeviceConnFactoryManager.Build();
        /*设置id*/
        build.setId(id);
        /*设置连接方式*/
        build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.USB);
        /*设置打印机USB的UsbDevice*/
        build.setUsbDevice(usb_device);
        /*设置上下文*/
        build.setContext(context());
        /*创建DeviceConnFactoryManager实例*/
        build.build();
        /*打开端口连接*/
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
    }

    /**
     * Describes the connected device of slot id according to its connection method: USB device
     * name, network ip and port, Bluetooth MAC, or serial path and baud rate. A missing or
     * disconnected slot gives an empty object. The method is matched by its toString text, so a
     * constant with any other name also gives an empty object.
     */
    private JSONObject getConnDeviceInfo() {
        JSONObject obj = new JSONObject();
        DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
        if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
            if ("USB".equals(deviceConnFactoryManager.getConnMethod().toString())) {
                setJSONObject(obj, "type", "USB");
                setJSONObject(obj, "deviceName", deviceConnFactoryManager.usbDevice().getDeviceName());
            } else if ("WIFI".equals(deviceConnFactoryManager.getConnMethod().toString())) {
                setJSONObject(obj, "type", "WIFI");
                setJSONObject(obj, "ip", deviceConnFactoryManager.getIp());
                setJSONObject(obj, "port", deviceConnFactoryManager.getPort());
                // Cancels the previous check thread and starts a new one that reports through
                // mHandler. Message 162 cancels it and posts a disconnect.
                if (checkWifiConnThread != null) {
                    checkWifiConnThread.cancel();
                }
                checkWifiConnThread = new CheckWifiConnThread(deviceConnFactoryManager.getIp(), mHandler);
                checkWifiConnThread.start();
            } else if ("BLUETOOTH".equals(deviceConnFactoryManager.getConnMethod().toString())) {
                setJSONObject(obj, "type", "BLUETOOTH");
                setJSONObject(obj, "macAddress", deviceConnFactoryManager.getMacAddress());
            } else if ("SERIAL_PORT".equals(deviceConnFactoryManager.getConnMethod().toString())) {
                // The reported type drops the underscore: SERIAL_PORT becomes SERIALPORT.
                setJSONObject(obj, "type", "SERIALPORT");
                setJSONObject(obj, "path", deviceConnFactoryManager.getSerialPortPath());
                setJSONObject(obj, "baudrate", deviceConnFactoryManager.getBaudrate());
            }
        }
        return obj;
    }


    /*使用mac地址连蓝牙*/
    public void jsmethod_connectBleByMacAddress(UZModuleContext moduleContext) {
        moduleConnectContext = moduleContext;
        // Address-based connects set the current slot from "xh", defaulting to 0 rather than to
        // the previous id, so later calls without xh use this slot.
        id = moduleContext.optInt("xh", 0);
        String macAddress = moduleContext.optString("macAddress");
        // An empty or missing MAC fails before any port is closed.
        if (TextUtils.isEmpty(macAddress)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "macAddress is null");
            moduleContext.error(ret, err, true);
            return;
        }
        // closeport runs after id has been updated, so it frees the port of the target slot, not
        // the port of the previously current one.
        closeport();
        /*初始化话DeviceConnFactoryManager*/
        DeviceConnFactoryManager.Build build = new DeviceConnFactoryManager.Build();
        build.setContext(context());
        build.setId(id);
        /*设置连接方式*/
        build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH);
        /*设置连接的蓝牙mac地址*/
        build.setMacAddress(macAddress);
        build.build();
        /*打开端口*/
        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
            }
        });
    }

    /*使用usb设备名连USB*/
    public void jsmethod_connectUsbByUsbName(UZModuleContext moduleContext) {
        moduleConnectContext = moduleContext;
        id = moduleContext.optInt("xh", 0);
        String usbName = moduleContext.optString("usbName");
        if (TextUtils.isEmpty(usbName)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "usbName is null");
            moduleContext.error(ret, err, true);
            return;
        }
        closeport();
        /*获取USB设备名*/
        UsbDevice mUsbDevice = Utils.getUsbDeviceFromName(activity(), usbName);
        // Unlike the picker path, a device that cannot be found fails through this caller's own
        // callback, which is also the stored connect callback.
        if (mUsbDevice == null) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "usb device is not found");
            moduleContext.error(ret, err, true);
            return;
        }
        if (usbManager.hasPermission(mUsbDevice)) {
            /*有权限就直接连接*/
            usbConn(mUsbDevice);
        } else {
            /*没有就取申请*/
            mPermissionIntent = PendingIntent.getBroadcast(activity(), 0, new Intent("com.android.example.USB_PERMISSION").setPackage(context().getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Same permission flow as the USB picker result: the answer reaches receiver, which
            // either connects or fails the stored callback.
            usbManager.requestPermission(mUsbDevice, mPermissionIntent);
        }
    }

    /*使用ip和port连网络打印机*/
    public void jsmethod_connectWifiByIpAndPort(UZModuleContext moduleContext) {
        moduleConnectContext = moduleContext;
        id = moduleContext.optInt("xh", 0);
        String ip = moduleContext.optString("ip");
        int port = moduleContext.optInt("port", -1);
        // port defaults to -1, so a missing port fails this check. Any value of 0 or more passes,
        // and no upper bound is checked here.
        if (TextUtils.isEmpty(ip) || port < 0) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "ip or port is null");
            moduleContext.error(ret, err, true);
            return;
        }
        closeport();
        DeviceConnFactoryManager.Build build = new DeviceConnFactoryManager.Build();
        build.setContext(context());
        /*设置连接方式*/
        build.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI);
        /*设置连接的IP*/
        build.setIp(ip);
        build.setId(id);
        /*设置连接的端口号*/
        build.setPort(port);
        build.build();
        // openPort runs on the pool, and its outcome arrives later as action_connect_state
        // broadcasts. A connected report then starts the network check thread through
        // getConnDeviceInfo.
        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
            }
        });
    }
}
