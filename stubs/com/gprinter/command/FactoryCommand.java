// Stand-in of the printer SDK's factory commands. The bytes are this stand-in's own: 1F 1B 1F, a function
// (0x11 switch command language, 0x12 print the self-test page), then the mode number (ESC 0, TSC 1, CPCL 2).
package com.gprinter.command;

public class FactoryCommand {

    public enum printerMode { ESC, TSC, CPCL }

    public static byte[] printSelfTest(printerMode mode) {
        return new byte[]{0x1F, 0x1B, 0x1F, 0x12, (byte) mode.ordinal()};
    }

    public static byte[] changPrinterMode(printerMode mode) {
        return new byte[]{0x1F, 0x1B, 0x1F, 0x11, (byte) mode.ordinal()};
    }
}
