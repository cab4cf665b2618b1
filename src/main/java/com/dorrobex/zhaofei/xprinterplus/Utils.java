/*
 * Two static helpers over a Context: a short Toast, and a lookup of an attached USB device by the
 * device-name key UsbDeviceList returns.
 */
package com.dorrobex.zhaofei.xprinterplus;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

public class Utils {

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the attached device with that device name, or null.
     */
    public static UsbDevice getUsbDeviceFromName(Context context, String usbName) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // getDeviceList is keyed by device name, so a device no longer attached gives null rather
        // than an exception.
        return usbManager.getDeviceList().get(usbName);
    }
}
