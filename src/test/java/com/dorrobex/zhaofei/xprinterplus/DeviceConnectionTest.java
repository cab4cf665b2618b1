/*
 * Connects XPrinterPlusModule to Bluetooth, USB, serial and network devices through HostCase's
 * host steps, checks the success reply for each, then prints a receipt and waits until that device
 * has received the text's GB18030 bytes. Devices are reached both by direct calls with an address
 * or name and by clicking through the module's pick screens.
 */
package com.dorrobex.zhaofei.xprinterplus;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DeviceConnectionTest extends HostCase {

    /**
     * Common start of every connected reply; each test appends the type-specific fields and
     * closing braces.
     */
    private static final String CONNECTED = " success {\"status\":true,\"message\":\"已连接\",\"data\":{\"type\":";

    @Test
    public void connectsBluetoothByAddressAndFromTheList() throws Exception {
        String mac = "00:11:22:33:44:01", bt = CONNECTED + "\"BLUETOOTH\",\"macAddress\":\"" + mac + "\"}}";
        run("[{bluetooth:'" + mac + "'}]");
        call("connectBleByMacAddress", "{macAddress:''}");
        await("connectBleByMacAddress error {\"status\":false} {\"msg\":\"macAddress is null\"}", 1);
        call("connectBleByMacAddress", "{xh:1,macAddress:'" + mac + "'}");
        await("connectBleByMacAddress" + bt, 1);
        call("printReceipt", "{rows:[{lineType:'text',data:'蓝牙一'}]}");
        printed(mac, "蓝牙一");
        // Adding the same address again reuses the existing printer, so the list path prints to
        // the device that already holds the first receipt.
        run("[{bluetooth:'" + mac + "'},{call:'XPrinterPlusModule.connectBle'},{click:'" + mac + "'}]");
        await("connectBle" + bt, 1);
        call("printReceipt", "{rows:[{lineType:'text',data:'蓝牙二'}]}");
        printed(mac, "蓝牙二");
    }

    @Test
    public void connectsUsbWithOrAfterPermissionAndClosesOnDetach() throws Exception {
        String a = "/dev/bus/usb/001/011", b = "/dev/bus/usb/001/012", usb = CONNECTED + "\"USB\",\"deviceName\":\"";
        // Device a is attached with permission and b without, so connecting b waits for a
        // usbPermission step.
        run("[{usb:{name:'" + a + "',permission:true}},{usb:{name:'" + b + "'}}]");
        call("connectUsbByUsbName", "{usbName:''}");
        await("connectUsbByUsbName error {\"status\":false} {\"msg\":\"usbName is null\"}", 1);
        call("connectUsbByUsbName", "{usbName:'/dev/bus/usb/001/099'}");
        await("connectUsbByUsbName error {\"status\":false} {\"msg\":\"usb device is not found\"}", 1);
        call("connectUsbByUsbName", "{xh:1,usbName:'" + a + "'}");
        // The reply's JSON writes each / as \/, so the expected name is escaped the same way.
        await("connectUsbByUsbName" + usb + a.replace("/", "\\/") + "\"}}", 1);
        call("printReceipt", "{rows:[{lineType:'text',data:'USB一'}]}");
        printed(a, "USB一");
        // Detaching a sends the detach broadcast; the module answers on the same callback with 未连接
        // and shows a toast.
        run("[{usbDetach:'" + a + "'}]");
        await("connectUsbByUsbName success {\"status\":true,\"message\":\"未连接\"}", 1);
        await("toast 断开连接成功", 1);
        String done = "connectUsbByUsbName" + usb + b.replace("/", "\\/") + "\"}}";
        call("connectUsbByUsbName", "{xh:1,usbName:'" + b + "'}");
        // A denied answer ends the pending call with an error; the retry below is granted and
        // succeeds.
        run("[{usbPermission:{name:'" + b + "',granted:false}}]");
        await("connectUsbByUsbName error {\"status\":false} {\"msg\":\"No access to USB\"}", 1);
        call("connectUsbByUsbName", "{xh:1,usbName:'" + b + "'}");
        run("[{usbPermission:{name:'" + b + "',granted:true}}]");
        await(done, 1);
        run("[{call:'XPrinterPlusModule.connectUsb'},{click:'" + b + "'}]");
        // Dropping ByUsbName gives a string the earlier connectUsbByUsbName lines do not contain,
        // so the count of 1 is only the list path's reply.
        await(done.replace("ByUsbName", ""), 1);
        call("printReceipt", "{rows:[{lineType:'text',data:'USB二'}]}");
        printed(b, "USB二");
    }

    @Test
    public void connectsASerialPortFromTheList() throws Exception {
        // Picks the port, then 9600 as the baud rate; the reply repeats both.
        run("[{serial:'/dev/ttyUSB9'},{call:'XPrinterPlusModule.connectSerialPort'},{click:'/dev/ttyUSB9'},{click:'9600'}]");
        await("connectSerialPort" + CONNECTED + "\"SERIALPORT\",\"path\":\"\\/dev\\/ttyUSB9\",\"baudrate\":9600}}", 1);
        call("printReceipt", "{rows:[{lineType:'text',data:'串口'}]}");
        printed("/dev/ttyUSB9", "串口");
    }

    @Test
    public void connectsTwoSlotsFromTheDevicesScreen() throws Exception {
        String mac = "66:77:88:99:AA:01";
        // Slot 0 gets the network printer by typing ip and port, slot 1 the Bluetooth device; the
        // screen replies only once 返回 is clicked.
        run("[{printer:{port:19140}},{bluetooth:'" + mac + "'},{call:'XPrinterPlusModule.connectDevices'},{click:'打印机0'},"
                + "{click:WIFI},{enter:{id:ip,text:'127.0.0.1'}},{enter:{id:port,text:'19140'}},{click:'网络连接'},"
                + "{click:'打印机1'},{click:'蓝牙'},{click:'" + mac + "'}]");
        DeviceConnFactoryManager[] slots = DeviceConnFactoryManager.getDeviceConnFactoryManagers();
        // Polls the slots directly because no reply line is logged until the screen is left.
        until("both slots connected", () -> slots[0].getConnState() && slots[1].getConnState());
        run("[{click:'返回'}]");
        await("connectDevices" + CONNECTED + "\"BLUETOOTH\",\"macAddress\":\"" + mac + "\"}}", 1);
        // One boolean per slot: slots 0 and 1 connected, 2 and 3 not.
        state("[true,true,false,false]");
        call("printReceipt", "{xh:0,rows:[{lineType:'text',data:'网络'}]}");
        call("printReceipt", "{xh:1,rows:[{lineType:'text',data:'蓝牙'}]}");
        printed("19140", "网络");
        printed(mac, "蓝牙");
        // Each receipt reached only its own slot's device: neither text appears in the other's
        // bytes.
        assertFalse(bytes("19140").contains(gb("蓝牙")) || bytes(mac).contains(gb("网络")));
    }
}
