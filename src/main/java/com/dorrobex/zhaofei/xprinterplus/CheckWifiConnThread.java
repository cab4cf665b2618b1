package com.dorrobex.zhaofei.xprinterplus;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Checks every 3 s that the printer host answers. Sends 161 to the handler for each answer and 162
 * once when it stops answering, then ends.
 */
public class CheckWifiConnThread extends Thread {

    private final String ip;
    private final Handler handler;
    private volatile boolean running = true;

    public CheckWifiConnThread(String ip, Handler handler) {
        super("CheckWifiConnThread");
        this.ip = ip;
        this.handler = handler;
    }

    @Override
    public void run() {
        while (running) {
            boolean reachable;
            try {
                reachable = InetAddress.getByName(ip).isReachable(2000);
            } catch (IOException e) {
                reachable = false;
            }
            if (!running) {
                return;
            }
            handler.obtainMessage(reachable ? 161 : 162).sendToTarget();
            if (!reachable) {
                return;
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void cancel() {
        running = false;
        interrupt();
    }
}
