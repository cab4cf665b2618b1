// Stand-in of the printer SDK's ESC/POS command builder: each call appends the real ESC/POS bytes to getCommand().
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class EscCommand {

    static final Charset GB = Charset.forName("GB18030");

    // The ordinals are the command values.
    public enum FONT { FONTA, FONTB }
    public enum ENABLE { OFF, ON }
    public enum JUSTIFICATION { LEFT, CENTER, RIGHT }
    public enum HRI_POSITION { NO_PRINT, ABOVE, BELOW, ABOVE_AND_BELOW }

    private final Vector<Byte> cmd = new Vector<>();

    private void add(int... b) {
        for (int v : b) cmd.add((byte) v);
    }

    private void add(byte[] b) {
        for (byte v : b) cmd.add(v);
    }

    public Vector<Byte> getCommand() {
        return cmd;
    }

    public void addText(String text) {
        add(text.getBytes(GB));
    }

    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    public void addPrintAndFeedLines(byte n) {
        add(0x1B, 0x64, n);
    }

    public void addSelectPrintModes(FONT font, ENABLE bold, ENABLE underline, ENABLE doubleHeight, ENABLE doubleWidth) {
        add(0x1B, 0x21, font.ordinal() | bold.ordinal() << 3 | doubleHeight.ordinal() << 4
                | doubleWidth.ordinal() << 5 | underline.ordinal() << 7);
    }

    public void addSelectJustification(JUSTIFICATION just) {
        add(0x1B, 0x61, just.ordinal());
    }

    // GS v 0: the bitmap scaled to width, one dot per dark pixel.
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        byte[] bits = bits(bitmap, width);
        int wb = (width + 7) / 8, h = bits.length / wb;
        add(0x1D, 0x76, 0x30, mode, wb, wb >> 8, h, h >> 8);
        add(bits);
    }

    // Rows of the bitmap scaled to width, 8 pixels a byte, high bit first, 1 = dark.
    static byte[] bits(Bitmap bitmap, int width) {
        int h = bitmap.getHeight() * width / bitmap.getWidth(), wb = (width + 7) / 8;
        int[] px = new int[width * h];
        Bitmap.createScaledBitmap(bitmap, width, h, true).getPixels(px, 0, width, 0, 0, width, h);
        byte[] out = new byte[wb * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < width; x++) {
                int c = px[y * width + x];
                if (c >>> 24 > 127 && (c >> 16 & 255) * 30 + (c >> 8 & 255) * 59 + (c & 255) * 11 < 12800) {
                    out[y * wb + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return out;
    }

    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1D, 0x48, position.ordinal());
    }

    public void addSetBarcodeHeight(byte height) {
        add(0x1D, 0x68, height);
    }

    public void addSetBarcodeWidth(byte width) {
        add(0x1D, 0x77, width);
    }

    // Code set C for an even run of digits (one char per digit pair), else code set B.
    public String genCode128(String data) {
        if (data.matches("(\\d\\d)+")) {
            StringBuilder s = new StringBuilder("{C");
            for (int i = 0; i < data.length(); i += 2) {
                s.append((char) Integer.parseInt(data.substring(i, i + 2)));
            }
            return s.toString();
        }
        return "{B" + data.replace("{", "{{");
    }

    public void addCODE128(String data) {
        byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
        add(0x1D, 0x6B, 73, d.length);
        add(d);
    }

    public void addSelectErrorCorrectionLevelForQRCode(byte level) {
        add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, level);
    }

    public void addSelectSizeOfModuleForQRCode(byte size) {
        add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, size);
    }

    // Selects model 2, then stores the data.
    public void addStoreQRCodeData(String data) {
        byte[] d = data.getBytes(GB);
        add(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0);
        add(0x1D, 0x28, 0x6B, d.length + 3, (d.length + 3) >> 8, 0x31, 0x50, 0x30);
        add(d);
    }

    public void addPrintQRCode() {
        add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
    }

    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        add(0x1B, 0x70, foot.ordinal(), t1, t2);
    }

    public void addGeneratePluseAtRealtime(LabelCommand.FOOT foot, byte t) {
        add(0x10, 0x14, 1, foot.ordinal(), t);
    }

    // Feeds to the cutter, then cuts.
    public void addCutPaper() {
        add(0x1D, 0x56, 0x42, 0);
    }

    public void addUserCommand(byte[] command) {
        add(command);
    }
}
