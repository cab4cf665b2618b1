package com.dorrobex.zhaofei.xprinterplus;

/**
 * Command language of a connected printer. DeviceConnFactoryManager detects it in this order.
 */
public enum PrinterCommand {
    ESC, TSC, CPCL
}
