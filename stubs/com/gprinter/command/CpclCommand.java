// Stand-in of the printer SDK's CPCL command builder: each call appends the real CPCL line to getCommand().
package com.gprinter.command;

import android.graphics.Bitmap;

import java.util.Vector;

public class CpclCommand {

    public enum ALIGNMENT { LEFT, CENTER, RIGHT }
    public enum COMMAND { BARCODE, VBARCODE }
    public enum CPCLBARCODETYPE {
        CODE128("128");
        final String value;
        CPCLBARCODETYPE(String value) { this.value = value; }
    }
    // Font number and size; FONT_41..FONT_49 are font 4 in sizes 1..9.
    public enum TEXT_FONT {
        FONT_0(0, 0), FONT_1(1, 0), FONT_2(2, 0), FONT_3(3, 0), FONT_4(4, 0), FONT_5(5, 0), FONT_6(6, 0),
        FONT_7(7, 0), FONT_8(8, 0), FONT_10(10, 0), FONT_11(11, 0), FONT_13(13, 0), FONT_20(20, 0), FONT_24(24, 0),
        FONT_41(4, 1), FONT_42(4, 2), FONT_43(4, 3), FONT_44(4, 4), FONT_45(4, 5), FONT_46(4, 6), FONT_47(4, 7),
        FONT_48(4, 8), FONT_49(4, 9), FONT_55(55, 0);
        final int font, size;
        TEXT_FONT(int font, int size) { this.font = font; this.size = size; }
    }

    private final Vector<Byte> cmd = new Vector<>();

    private void line(String s) {
        for (byte v : (s + "\r\n").getBytes(EscCommand.GB)) cmd.add(v);
    }

    public Vector<Byte> getCommand() {
        return cmd;
    }

    public void addInitializePrinter(int height, int qty) {
        line("! 0 200 200 " + height + " " + qty);
    }

    public void addJustification(ALIGNMENT align) {
        line(align.name());
    }

    public void addSetmag(int w, int h) {
        line("SETMAG " + w + " " + h);
    }

    public void addText(TEXT_FONT font, int x, int y, String text) {
        line("TEXT " + font.font + " " + font.size + " " + x + " " + y + " " + text);
    }

    // The bitmap scaled to width, as hex; in CPCL a 1 bit is black.
    public void addEGraphics(int x, int y, int width, Bitmap bitmap) {
        byte[] bits = EscCommand.bits(bitmap, width);
        int wb = (width + 7) / 8;
        StringBuilder s = new StringBuilder("EG " + wb + " " + bits.length / wb + " " + x + " " + y + " ");
        for (byte b : bits) s.append(String.format("%02X", b));
        line(s.toString());
    }

    public void addBarcodeText(int font, int offset) {
        line("BARCODE-TEXT " + font + " 0 " + offset);
    }

    public void addBarcode(COMMAND command, CPCLBARCODETYPE type, int height, int x, int y, String data) {
        line(command + " " + type.value + " 1 1 " + height + " " + x + " " + y + " " + data);
    }

    public void addBQrcode(int x, int y, String data) {
        line("B QR " + x + " " + y + " M 2 U 6");
        line("MA," + data);
        line("ENDQR");
    }

    public void addPrint() {
        line("PRINT");
    }
}
