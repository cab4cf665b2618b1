/*
 * Checks the module's Wi-Fi connection life cycle against printers on local ports: argument
 * checks, the "connecting" then "connected" callbacks, the four-slot connection state,
 * disconnecting, cleanup on finish, and failed and lost connections. Later state changes of a
 * connection keep arriving as connectWifiByIpAndPort callbacks, which await and the log index
 * checks rely on. Two smaller tests cover the application delegate's context and the reachability
 * check thread.
 */
package com.dorrobex.zhaofei.xprinterplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class WifiConnectionTest extends HostCase {

    /**
     * Common start of every connect callback; the messages that follow mean connecting, connected,
     * not connected and connection failed.
     */
    private static final String HEARS = "connectWifiByIpAndPort success {\"status\":true,\"message\":";

    @Test
    public void connectsReportsTheSlotsAndDisconnects() throws Exception {
        run("[{printer:{port:19100}}]");
        call("connectWifiByIpAndPort", "{ip:'',port:19100}");
        call("connectWifiByIpAndPort", "{ip:'127.0.0.1'}");
        // Both an empty ip and a missing port fail with the same message, hence the count 2.
        await("connectWifiByIpAndPort error {\"status\":false} {\"msg\":\"ip or port is null\"}", 2);
        wifi(1, 19100);
        // "connecting" must be logged before "connected", which carries the type, ip and port of
        // slot 1.
        int connecting = host.log.indexOf(HEARS + "\"连接中\"}");
        assertTrue(connecting >= 0 && connecting < host.log.indexOf(HEARS
                + "\"已连接\",\"data\":{\"type\":\"WIFI\",\"ip\":\"127.0.0.1\",\"port\":19100}}"));
        state("[false,true,false,false]");
        call("disConnect", "{}");
        await("disConnect success {\"status\":true}", 1);
        await(HEARS + "\"未连接\"}", 1);
        state("[false,false,false,false]");
        // None of the nine calls may run without a connection.
        String[] jobs = ("disConnect getPrinterStatus printTest setPrinterCommandType printReceipt printLabel printCpcl"
                + " continuityPrintStart continuityPrintStop").split(" ");
        for (String job : jobs) {
            // The parameters give rows, counts and commandType, yet each call still fails with
            // "please connect the printer first", so the connection check runs before any other
            // check.
            call(job, "{rows:[],counts:1,commandType:1}");
        }
        for (String job : jobs) {
            await(job + " error {\"status\":false} {\"msg\":\"请先连接打印机\"}", 1);
        }
    }

    @Test
    public void onCleanClosesEverySlotAndStopsThePool() throws Exception {
        run("[{printer:{port:19101}},{printer:{port:19102}}]");
        wifi(0, 19101);
        wifi(2, 19102);
        state("[true,false,true,false]");
        ThreadPool pool = ThreadPool.getInstantiation();
        host.finish();
        state("[false,false,false,false]");
        // getInstantiation hands out a new pool after finish, so the old one was dropped.
        assertNotSame(pool, ThreadPool.getInstantiation());
    }

    @Test
    public void reportsFailedAndLostConnections() throws Exception {
        // Nothing listens on 19103, so slot 3 reports "connection failed" both by callback and by
        // toast.
        call("connectWifiByIpAndPort", "{xh:3,ip:'127.0.0.1',port:19103}");
        await(HEARS + "\"连接失败\"}", 1);
        await("toast 连接失败", 1);
        run("[{printer:{port:19104}}]");
        wifi(3, 19104);
        // Closing from the printer's side is noticed by the module, which reports "not connected"
        // and clears slot 3.
        host.printers.get("19104").close();
        await(HEARS + "\"未连接\"}", 1);
        state("[false,false,false,false]");
    }

    @Test
    public void delegateKeepsTheApplicationContext() {
        new XPrinterDelegate().onApplicationCreate(host.activity, new AppInfo());
        // Given the activity, the delegate keeps the application context, not the activity itself.
        assertSame(host.app, XPrinterDelegate.getContext());
    }

    @Test
    public void wifiCheckReportsAnAnsweringHost() throws Exception {
        List<Integer> seen = new CopyOnWriteArrayList<>();
        CheckWifiConnThread check = new CheckWifiConnThread("127.0.0.1", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.what);
            }
        });
        // The handler runs on the main looper and collects every message code the check posts.
        check.start();
        until("a check result", () -> !seen.isEmpty());
        check.cancel();
        // The first code posted for an answering host must be 161.
        assertEquals(161, (int) seen.get(0));
    }
}
