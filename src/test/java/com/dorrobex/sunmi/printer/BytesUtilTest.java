/*
 * Checks BytesUtil's raster builders by their bytes: a QR code must carry a GS v 0 header, one bit
 * per dot, and decode back to its input through ZXing; each of twelve line types must be a
 * distinct 384-dot-wide raster.
 */
package com.dorrobex.sunmi.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BytesUtilTest {

	@Test
	public void qrCodeIsARasterThatDecodesToTheData() throws Exception {
		byte[] r = BytesUtil.getZXingQRCode("https://example.com/r/1?n=合计", 240);
		// Width is given in bytes per row, little-endian: 240 dots / 8 = 30, then height 240 as
		// low byte 240 and high byte 0.
		assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 30, 0, (byte) 240, 0}, Arrays.copyOf(r, 8));
		assertEquals(8 + 30 * 240, r.length);
		int[] px = new int[240 * 240];
		for (int i = 0; i < px.length; i++) {
			// Pixel i is bit 7-(i%8) of body byte i/8: a set bit becomes opaque black, a clear bit
			// white (-1 is 0xFFFFFFFF).
			px[i] = (r[8 + i / 8] << (i % 8) & 0x80) != 0 ? 0xFF000000 : -1;
		}
		assertEquals("https://example.com/r/1?n=合计", new QRCodeReader()
				.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, px)))).getText());
	}

	@Test
	public void everyLineTypeIsA384DotRasterOfItsOwn() {
		Set<String> patterns = new HashSet<>();
		for (int t = 0; t <= 11; t++) {
			byte[] r = BytesUtil.initLine1(384, t);
			assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 48, 0}, Arrays.copyOf(r, 6));
			// 384 dots / 8 = 48 bytes per row, so the body must be 48 times the positive height
			// byte.
			assertTrue(r[6] > 0 && r[7] == 0 && r.length == 8 + 48 * r[6]);
			patterns.add(Arrays.toString(r));
		}
		assertEquals(12, patterns.size());
		byte[] solid = BytesUtil.initLine1(384, 0), dashed = BytesUtil.initLine1(384, 5);
		// Type 0 sets every dot, so each body byte is -1 (0xFF).
		for (int i = 8; i < solid.length; i++) {
			assertEquals(-1, solid[i]);
		}
		// 12 black, 6 white, 12 black...
		assertArrayEquals(new byte[]{-1, (byte) 0xF0, 0x3F}, Arrays.copyOfRange(dashed, 8, 11));
	}
}
