package com.dorrobex.zhaofei.xprinterplus;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the tests share: a host started and finished around each test, and short ways to drive and read it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {

    static final Charset GB = Charset.forName("GB18030");
    final ModuleHostExample host = new ModuleHostExample();

    @Before
    public void start() {
        host.start();
    }

    @After
    public void finish() throws Exception {
        host.finish();
    }

    /** Host steps as a lenient JSON array, e.g. [{printer:{port:19100}},{click:'9600'}]. */
    void run(String steps) throws Exception {
        JSONArray a = new JSONArray(steps);
        for (int i = 0; i < a.length(); i++) {
            host.step(a.getJSONObject(i));
        }
    }

    void call(String method, String params) throws Exception {
        host.call("XPrinterPlusModule." + method, new JSONObject(params));
    }

    /** Connects slot xh to the stand-in printer on that port and waits for 已连接. */
    void wifi(int xh, int port) throws Exception {
        String done = "\"message\":\"已连接\",\"data\":{\"type\":\"WIFI\",\"ip\":\"127.0.0.1\",\"port\":" + port + "}}";
        long n = count(done);
        call("connectWifiByIpAndPort", "{xh:" + xh + ",ip:'127.0.0.1',port:" + port + "}");
        await(done, n + 1);
    }

    void state(String slots) throws Exception {
        call("getConnectState_sync", "{}");
        String last = null;
        for (String line : new ArrayList<>(host.log)) {
            last = line.startsWith("getConnectState_sync") ? line : last;
        }
        assertEquals("getConnectState_sync -> {\"status\":true,\"state\":" + slots + "}", last);
    }

    long count(String s) {
        return new ArrayList<>(host.log).stream().filter(l -> l.contains(s)).count();
    }

    /** Runs the main looper until ok holds (at most ~8 s), then asserts it. */
    void until(String what, BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            host.idle(20);
        }
        assertTrue(what, ok.getAsBoolean());
    }

    /** Waits for n log lines containing s and checks that there are exactly n. */
    void await(String s, long n) throws Exception {
        until(s, () -> count(s) >= n);
        assertEquals(s, n, count(s));
    }

    /** What a stand-in device received, one char a byte. */
    String bytes(String printer) {
        return raw(host.printers.get(printer).received());
    }

    void received(String printer, String regex) throws Exception {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        until(printer + " received " + regex, () -> p.matcher(bytes(printer)).find());
    }

    void printed(String printer, String text) throws Exception {
        until(printer + " printed " + text, () -> bytes(printer).contains(gb(text)));
    }

    static String raw(byte[] b) {
        return new String(b, ISO_8859_1);
    }

    static String gb(String s) {
        return raw(s.getBytes(GB));
    }

    static String hex(String h) {
        h = h.replace(" ", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return raw(b);
    }

    static String q(String s) {
        return Pattern.quote(s);
    }
}
