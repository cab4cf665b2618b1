// Stand-in of the printer SDK's TSPL label command builder: each call appends the real TSPL command to getCommand().
package com.gprinter.command;

import android.graphics.Bitmap;

import java.util.Vector;

public class LabelCommand {

    // Where the value is not a field, the ordinal is the command value.
    public enum DIRECTION { FORWARD, BACKWARD }
    public enum MIRROR { NORMAL, MIRROR }
    public enum ROTATION {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
        final int value;
        ROTATION(int value) { this.value = value; }
    }
    public enum FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }
    public enum FONTTYPE {
        FONT_1("1"), FONT_2("2"), FONT_3("3"), FONT_4("4"), FONT_5("5"), FONT_6("6"), FONT_7("7"), FONT_8("8"),
        FONT_9("9"), FONT_10("10"), SIMPLIFIED_CHINESE("TSS24.BF2"), TRADITIONAL_CHINESE("TST24.BF2"), KOREAN("K");
        final String value;
        FONTTYPE(String value) { this.value = value; }
    }
    public enum BITMAP_MODE { OVERWRITE }
    public enum EEC { LEVEL_L, LEVEL_M, LEVEL_Q, LEVEL_H }
    public enum READABEL { DISABLE, EANBEL }
    public enum BARCODETYPE {
        CODE128("128");
        final String value;
        BARCODETYPE(String value) { this.value = value; }
    }
    public enum FOOT { F2, F5 }

    private final Vector<Byte> cmd = new Vector<>();

    private void add(byte[] b) {
        for (byte v : b) cmd.add(v);
    }

    private void line(String s) {
        add((s + "\r\n").getBytes(EscCommand.GB));
    }

    public Vector<Byte> getCommand() {
        return cmd;
    }

    public void addSize(int width, int height) {
        line("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        line("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        line("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    public void addReference(int x, int y) {
        line("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        line("SET TEAR " + enable);
    }

    public void addCls() {
        line("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xmul, FONTMUL ymul, String text) {
        line("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + (xmul.ordinal() + 1) + ","
                + (ymul.ordinal() + 1) + ",\"" + text + "\"");
    }

    // The bitmap scaled to width; in TSPL a 1 bit is white.
    public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
        byte[] bits = EscCommand.bits(bitmap, width);
        int wb = (width + 7) / 8;
        add(("BITMAP " + x + "," + y + "," + wb + "," + bits.length / wb + "," + mode.ordinal() + ",").getBytes(EscCommand.GB));
        for (int i = 0; i < bits.length; i++) bits[i] = (byte) ~bits[i];
        add(bits);
        line("");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        line("QRCODE " + x + "," + y + "," + level.name().charAt(6) + "," + cellWidth + ",A," + rotation.value
                + ",\"" + data + "\"");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String data) {
        line("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + "," + readable.ordinal() + ","
                + rotation.value + ",2,2,\"" + data + "\"");
    }

    public void addBar(int x, int y, int width, int height) {
        line("BAR " + x + "," + y + "," + width + "," + height);
    }

    public void addPrint(int n) {
        line("PRINT " + n);
    }

    public void addSound(int level, int interval) {
        line("SOUND " + level + "," + interval);
    }

    public void addCashdrwer(FOOT foot, int t1, int t2) {
        line("CASHDRAWER " + foot.ordinal() + "," + t1 + "," + t2);
    }
}
