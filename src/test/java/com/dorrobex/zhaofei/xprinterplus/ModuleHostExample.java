/*
 * Plays the engine's part for XPrinterPlusModule and SunmiPrinterModule under Robolectric: start
 * builds the delegate, an activity, a UZWebView and both modules; step applies one JSON step, from
 * a module call to adding a Bluetooth, USB, serial or network StandInPrinter; finish cleans the
 * modules and reports what each device received. Every callback, result, toast and module log line
 * goes through print into log, which the tests read. idle is the pump that advances the main
 * looper, launches and resolves activities started for a result, and wires newly opened USB
 * connections to their printers, so every step ends with it.
 */
package com.dorrobex.zhaofei.xprinterplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrobex.sunmi.printer.SunmiPrinterModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInPrinter;
import sunmi.ds.DSKernel;
import woyou.aidlservice.jiuiv5.StandInWoyouService;

/**
 * The example host: does the engine's part for a JSON script (-Dscript=examples/x.json) and prints what the script
 * would see. Run with: mvn -q test -Dtest=ModuleHostExample -Dscript=examples/wifi.json
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHostExample {

    /** Everything printed, in order; the tests read it. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** The stand-in printers by the name the script gave them: a port, a MAC address, a USB or serial device name. */
    public final Map<String, StandInPrinter> printers = new LinkedHashMap<>();
    /**
     * Keyed by the part of a call name before the dot, e.g. XPrinterPlusModule.
     */
    public final Map<String, UZModule> modules = new LinkedHashMap<>();
    public Application app;
    public Activity activity;
    public UZWebView webView;
    /**
     * Set only by a printService step; finish prints its record only when it is set.
     */
    public StandInWoyouService printService;

    /**
     * Activities started for a result, newest first, each as {activity, requestCode}; when empty,
     * the base activity is on top.
     */
    private final Deque<Object[]> started = new ArrayDeque<>();
    /**
     * Keyed by device name so later usbPermission and usbDetach steps find the same UsbDevice
     * object.
     */
    private final Map<String, UsbDevice> usbDevices = new LinkedHashMap<>();
    /**
     * Connections already wired to a printer, so attachUsbPrinters serves each once although idle
     * calls it on every pass.
     */
    private final Set<UsbDeviceConnection> attached = new HashSet<>();
    /**
     * Only the process of the latest serial step is kept; finish destroys it.
     */
    private Process socat;
    /**
     * Counts of toasts and XPrinterPlusModule log items already printed, so idle prints each of
     * them once.
     */
    private int toastsShown;
    private int logsShown;

    /**
     * Needs -Dscript: the whole file is read as UTF-8 and must be one JSON array of steps.
     */
    @Test
    public void run() throws Exception {
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(new File(System.getProperty("script")).toPath()),
                StandardCharsets.UTF_8));
        start();
        for (int i = 0; i < steps.length(); i++) {
            step(steps.getJSONObject(i));
        }
        finish();
    }

    /** What the engine does at app start and when a page loads: the delegate, then each module over the web view. */
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Both Bluetooth permissions are granted before any module exists, so Bluetooth calls are
        // not refused for lack of them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        new XPrinterDelegate().onApplicationCreate(app, new AppInfo());
        // setup() takes the activity through create, start and resume, giving a live window and a
        // base for activities started for a result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        modules.put("XPrinterPlusModule", new XPrinterPlusModule(webView));
        modules.put("SunmiPrinterModule", new SunmiPrinterModule(webView));
    }

    /**
     * Only the first matching key, in the order below, is handled; a step with none of them only
     * idles. Each step ends with idle(0) so work already queued runs before the next step.
     */
    public void step(JSONObject step) throws Exception {
        if (step.has("call")) {
            call(step.getString("call"), step.optJSONObject("params"));
        } else if (step.has("wait")) {
            idle(step.getLong("wait"));
        } else if (step.has("click")) {
            click(top(), step.getString("click"));
        } else if (step.has("enter")) {
            JSONObject enter = step.getJSONObject("enter");
            Activity top = top();
            // The id is given by resource name, e.g. ip or port, and resolved in the top
            // activity's package.
            int id = top.getResources().getIdentifier(enter.getString("id"), "id", top.getPackageName());
            ((EditText) top.findViewById(id)).setText(enter.getString("text"));
        } else if (step.has("printer")) {
            JSONObject printer = step.getJSONObject("printer");
            StandInPrinter p = new StandInPrinter(printer.optString("mode", "ESC"));
            // Keyed by the string of what listen returns, the name tests then use, e.g. "19140";
            // mode defaults to ESC.
            printers.put(String.valueOf(p.listen(printer.getInt("port"))), p);
        } else if (step.has("bluetooth")) {
            bluetooth(step.getString("bluetooth"));
        } else if (step.has("usb")) {
            JSONObject usb = step.getJSONObject("usb");
            UsbDevice device = usbDevice(usb.getString("name"));
            usbDevices.put(device.getDeviceName(), device);
            // permission defaults to false, leaving the device for a later usbPermission step.
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, usb.optBoolean("permission", false));
            // The printer exists from now on but is only served once a slot opens the device, in
            // attachUsbPrinters.
            printers.put(device.getDeviceName(), new StandInPrinter("ESC"));
        } else if (step.has("usbPermission")) {
            JSONObject answer = step.getJSONObject("usbPermission");
            UsbDevice device = usbDevices.get(answer.getString("name"));
            boolean granted = answer.optBoolean("granted", true);
            // The shadow records permission only when granted, while the broadcast below goes
            // either way so a pending request gets its answer.
            if (granted) {
                shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
            }
            // Carries the device and the granted flag as extras, limited to the app's own package.
            app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").setPackage(app.getPackageName())
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } else if (step.has("usbDetach")) {
            // Only usbDevices loses the device; its printer stays, so finish still reports what it
            // received.
            UsbDevice device = usbDevices.remove(step.getString("usbDetach"));
            shadowOf(usbManager()).removeUsbDevice(device);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        } else if (step.has("serial")) {
            serial(step.getString("serial"));
        } else if (step.has("printService")) {
            // From here on, binding this intent hands out printService under the given component
            // name.
            Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
            printService = new StandInWoyouService();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("woyou.aidlservice.jiuiv5", StandInWoyouService.class.getName()), printService);
        }
        idle(0);
    }

    /** A script's call, as the engine makes it: jsmethod_name(UZModuleContext), or a *_sync result printed at once. */
    public void call(String name, JSONObject params) throws Exception {
        // name must be Module.method; the method part selects jsmethod_<method>.
        String[] parts = name.split("\\.");
        UZModule module = modules.get(parts[0]);
        // Each callback becomes one line, "method success ret" or "method error ret err".
        UZModuleContext context = new UZModuleContext(params, (ret, err, isLast) ->
                print(parts[1] + (err == null ? " success " + ret : " error " + ret + " " + err)));
        // Found by reflection as the engine finds it; an unknown method throws
        // NoSuchMethodException.
        Object result = module.getClass().getMethod("jsmethod_" + parts[1], UZModuleContext.class).invoke(module, context);
        // A void jsmethod gives null from invoke, so only methods returning a value, the _sync
        // ones, print the arrow line.
        if (result != null) {
            print(parts[1] + " -> " + result);
        }
    }

    /**
     * Runs the main looper for ms milliseconds of real time, so pool threads, broadcasts and handlers get their turn;
     * prints the toasts shown and what XPrinterPlusModule logged meanwhile.
     */
    public void idle(long ms) throws Exception {
        // The loop body runs at least once, so idle(0) still drains the looper and collects toasts
        // and logs.
        long end = System.currentTimeMillis() + ms;
        do {
            if (ms > 0) {
                // Real sleep lets pool threads run, while the looper clock moves 20 ms per pass;
                // idle(300) makes at most about 15 passes.
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms > 0 ? 20 : 0));
            activities();
            // Runs on every pass, so a connection a slot has opened gets its printer within one
            // pass.
            attachUsbPrinters();
            // One line per toast shown since the last pass, each carrying the latest toast's text.
            for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
                print("toast " + ShadowToast.getTextOfLatestToast());
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XPrinterPlusModule");
            for (; logsShown < logs.size(); logsShown++) {
                print("log " + logs.get(logsShown).msg);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** What the engine does when the page goes, then what each stand-in device received. */
    public void finish() throws Exception {
        // getDeclaredMethod with setAccessible calls onClean whatever its access, as the engine
        // does when the page goes.
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        for (UZModule module : modules.values()) {
            onClean.invoke(module);
        }
        // Lets work posted by onClean run before the reports.
        idle(0);
        for (Map.Entry<String, StandInPrinter> e : printers.entrySet()) {
            StandInPrinter p = e.getValue();
            print("printer " + e.getKey() + " (" + p.mode() + "): " + p.received().length + " bytes, self-tests "
                    + p.selfTests() + ", text: " + p.text().replaceAll("\\s+", " ").trim());
            p.close();
        }
        if (printService != null) {
            print("print service: " + printService.record());
        }
        // Printed on every finish, even when no screen call was made.
        print("customer screen: " + DSKernel.newInstance().record());
        if (socat != null) {
            socat.destroy();
        }
    }

    /**
     * Collected for the tests and echoed to stdout for script runs.
     */
    public void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    private Activity top() {
        // The newest started activity, or the base activity when none is started.
        return started.isEmpty() ? activity : (Activity) started.peek()[0];
    }

    /** Runs each activity started for a result, and hands a finished one's result to whoever started it. */
    private void activities() {
        // Repeats until neither case applies, so a result that starts another screen is handled in
        // the same call.
        while (true) {
            Activity top = top();
            // Each started intent is taken from the shadow's queue, so it is launched only once.
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                try {
                    // Needs an explicit intent: the class comes from its component, and an unknown
                    // class becomes IllegalStateException.
                    Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    started.push(new Object[]{Robolectric.buildActivity(type, next.intent).setup().get(), next.requestCode});
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (top != activity && top.isFinishing()) {
                int requestCode = (Integer) started.pop()[1];
                int resultCode = shadowOf(top).getResultCode();
                Intent data = shadowOf(top).getResultIntent();
                // A result for the base activity goes to the web view, where a module's
                // startActivityForResult expects it; otherwise to the activity beneath.
                if (started.isEmpty()) {
                    webView.onActivityResult(requestCode, resultCode, data);
                } else {
                    shadowOf(top()).callOnActivityResult(requestCode, resultCode, data);
                }
            } else {
                return;
            }
        }
    }

    private void click(Activity top, String text) {
        // Searches the whole window depth-first and takes the first match.
        View view = find(top.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalArgumentException("nothing shows \"" + text + "\" on " + top.getClass().getSimpleName());
        }
        // For a list, the matching item is clicked by position, so the list's OnItemClickListener
        // gets that position and id.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (shows(String.valueOf(list.getItemAtPosition(i)), text)) {
                    // getChildAt takes a position relative to the first visible row, e.g. item 5
                    // with first visible 3 is child 2.
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        // Climbs to a clickable ancestor, e.g. from a label to its button or row, and clicks that;
        // with none clickable the topmost view is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private View find(View view, String text) {
        // A list matches through its items' String.valueOf text, not its child views, so rows not
        // laid out are found too.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (shows(String.valueOf(list.getItemAtPosition(i)), text)) {
                    return list;
                }
            }
        } else if (view instanceof TextView && !(view instanceof EditText) && shows(((TextView) view).getText().toString(), text)) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(String shown, String text) {
        // Matches the whole text or one whole line of it: shown "Printer 44:01\n00:11:22:33:44:01"
        // matches "00:11:22:33:44:01" but not "44:01".
        return shown.equals(text) || ("\n" + shown + "\n").contains("\n" + text + "\n");
    }

    /** A paired device of that address (switched on anew); its RFCOMM socket's streams lead to a stand-in printer. */
    private void bluetooth(String mac) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The name uses the last five characters of the address, e.g. 00:11:22:33:44:01 gives
        // Printer 44:01.
        shadowOf(device).setName("Printer " + mac.substring(mac.length() - 5));
        // Adds to the bonded set rather than replacing it, so devices from earlier steps stay
        // listed.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        ShadowBluetoothDevice.reset();
        // Its shadow's streams go to the printer: what the app writes arrives through the sink,
        // and the printer's replies go in through the feeder.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // computeIfAbsent keeps one printer per address, so adding the same address again keeps
        // its received bytes.
        printers.computeIfAbsent(mac, name -> new StandInPrinter("ESC"))
                .serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
    }

    private static UsbDevice usbDevice(String name) {
        // Endpoint 0x01 is OUT and 0x81 IN (bit 0x80 gives the direction); type 2 equals
        // UsbConstants.USB_ENDPOINT_XFER_BULK and class 7 UsbConstants.USB_CLASS_PRINTER.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, 0x0483, 0x5720, 0, 0, 0, "stand-in", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    private UsbManager usbManager() {
        return (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    /** Once a slot opens a USB device, its connection's shadow pipes lead to that device's stand-in printer. */
    private void attachUsbPrinters() {
        // Slots may be null, hence the check; a null connection means nothing to wire yet, and the
        // check repeats each pass.
        for (DeviceConnFactoryManager manager : DeviceConnFactoryManager.getDeviceConnFactoryManagers()) {
            if (manager != null && manager.mPort instanceof DeviceConnFactoryManager.UsbPort) {
                UsbDeviceConnection connection = ((DeviceConnFactoryManager.UsbPort) manager.mPort).connection;
                // add is false for a connection already served, so each is wired once.
                if (connection != null && attached.add(connection)) {
                    // Bytes the printer writes back are fed one at a time into the shadow
                    // connection's incoming data, where the app's reads find them.
                    OutputStream replies = new OutputStream() {
                        @Override
                        public void write(int b) {
                            shadowOf(connection).writeIncomingData(new byte[]{(byte) b});
                        }
                    };
                    // Found by device name, the key the usb step stored; the outgoing stream
                    // carries what the app wrote.
                    printers.get(manager.usbDevice().getDeviceName()).serve(shadowOf(connection).getOutgoingDataStream(), replies);
                }
            }
        }
    }

    /** A pty pair made by socat: one end linked at path for the app, the other served by a stand-in printer. */
    private void serial(String path) throws Exception {
        // The printer's end is /tmp/<name>-printer, e.g. /dev/ttyUSB9 gives /tmp/ttyUSB9-printer.
        File printerEnd = new File("/tmp/" + new File(path).getName() + "-printer");
        // raw and echo=0 pass bytes unaltered and unechoed both ways; socat must be on the PATH
        // and able to create the link at path.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + printerEnd).start();
        // Waits at most 100 × 50 ms = 5 s for both links to appear.
        for (int i = 0; i < 100 && !(new File(path).exists() && printerEnd.exists()); i++) {
            Thread.sleep(50);
        }
        StandInPrinter printer = new StandInPrinter("ESC");
        // The printer reads what the app writes at path from its own end and answers through the
        // same end.
        printer.serve(new FileInputStream(printerEnd), new FileOutputStream(printerEnd));
        printers.put(path, printer);
    }
}
