package com.dorrobex.sunmi.printer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

/**
 * Builds ESC/POS raster images (GS v 0) for the printer's raw data channel.
 */
public class BytesUtil {

	/**
	 * Line styles for initLine1: {vertical runs, horizontal runs} in dots, alternating black and
	 * white and starting with black. The vertical runs give the height; the horizontal ones repeat.
	 */
	private static final int[][][] LINES = {
			{{2}, {1}},                // 0 solid thin
			{{4}, {1}},                // 1 solid
			{{8}, {1}},                // 2 solid thick
			{{2, 3, 2}, {1}},          // 3 double
			{{4, 2, 2}, {1}},          // 4 thick over thin
			{{2}, {12, 6}},            // 5 dashed
			{{4}, {12, 6}},            // 6 dashed thick
			{{2}, {24, 8}},            // 7 long dashes
			{{2}, {2, 4}},             // 8 dotted
			{{4}, {4, 4}},             // 9 dotted thick
			{{2}, {12, 4, 2, 4}},      // 10 dash and dot
			{{2, 3, 2}, {12, 6}},      // 11 double dashed
	};

	private interface Dots {
		boolean black(int x, int y);
	}

	/** QR code of data, size x size dots (larger when the code needs more), as a raster image. */
	public static byte[] getZXingQRCode(String data, int size) {
		try {
			BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size,
					Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
			return raster(m.getWidth(), m.getHeight(), m::get);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Horizontal line of width dots in style type (0..11) as a raster image. */
	public static byte[] initLine1(int width, int type) {
		int[][] style = LINES[type];
		int height = 0;
		for (int run : style[0]) {
			height += run;
		}
		return raster(width, height, (x, y) -> black(style[0], y) && black(style[1], x));
	}

	private static boolean black(int[] runs, int p) {
		int period = 0;
		for (int run : runs) {
			period += run;
		}
		p %= period;
		for (int i = 0; ; i++) {
			if (p < runs[i]) {
				return i % 2 == 0;
			}
			p -= runs[i];
		}
	}

	/** GS v 0 0 xL xH yL yH, then rows of (w + 7) / 8 bytes, high bit first, 1 = black. */
	private static byte[] raster(int w, int h, Dots dots) {
		int bw = (w + 7) / 8;
		byte[] out = new byte[8 + bw * h];
		out[0] = 0x1D;
		out[1] = 'v';
		out[2] = '0';
		out[4] = (byte) bw;
		out[5] = (byte) (bw >> 8);
		out[6] = (byte) h;
		out[7] = (byte) (h >> 8);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (dots.black(x, y)) {
					out[8 + y * bw + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return out;
	}
}
