/*
 * Drives SunmiPrinterModule through ModuleHostExample and compares the lines its callbacks log,
 * plus what the print service or customer screen recorded, with expected text. setUp registers a
 * print service before each test so startService has something to bind; tests that print call
 * startService first. log() and screen() consume the log, so each assertion sees only the lines
 * since the previous read, and screen() also rebases screen record numbers so each test counts
 * from #1.
 */
package com.dorrobex.sunmi.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dorrobex.zhaofei.xprinterplus.ModuleHostExample;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sunmi.ds.DSKernel;

/** Jobs of SunmiPrinterModule run as the engine calls them; expected text uses ' for ". */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterModuleTest {

	private final ModuleHostExample host = new ModuleHostExample();
	/**
	 * Index into host.log where the next log() read starts; log() moves it past what it returns.
	 */
	private int logFrom;

	@Before
	public void setUp() throws Exception {
		host.start();
		// After this step, binding the print-service intent yields host.printService, whose record
		// the tests read.
		host.step(new JSONObject("{printService: true}"));
	}

	@After
	public void tearDown() throws Exception {
		host.finish();
	}

	private void call(String method, String... params) throws Exception {
		// With no params the method is called once with null params; otherwise once per JSON
		// string, in order, so one call can test several inputs.
		for (String p : params.length == 0 ? new String[]{null} : params) {
			host.call("SunmiPrinterModule." + method, p == null ? null : new JSONObject(p));
		}
	}

	private String log() {
		// A copy of the new lines is taken before logFrom moves, since the host may still append
		// to its synchronized list.
		List<String> lines = new ArrayList<>(host.log.subList(logFrom, host.log.size()));
		logFrom = host.log.size();
		return String.join("\n", lines).replace('"', '\'');
	}

	private void startService() throws Exception {
		call("startService");
		// Runs the looper for 300 ms of real time so the bind completes before the test goes on;
		// the startService reply is then dropped.
		host.idle(300);
		log();
	}

	/** Calls method with each params on a connected screen: the replies, then the new screen lines numbered from #1. */
	private String screen(String method, String... params) throws Exception {
		// Registers the listener so the screen reports connected; its reply lines are discarded
		// before the method under test runs.
		call("DSKernelListener");
		log();
		// Screen record size before the calls; older lines are skipped and numbers are rebased
		// from here.
		int from = DSKernel.newInstance().record().size();
		call(method, params);
		List<String> shown = DSKernel.newInstance().record();
		StringBuilder out = new StringBuilder(log());
		for (String line : shown.subList(from, shown.size())) {
			// Subtracts from from each #n, e.g. with from = 4 "#6 CMD for #5" becomes "#2 CMD for
			// #1", so the first new line reads #1 whatever earlier calls recorded.
			out.append('\n').append(Pattern.compile("#(\\d+)").matcher(line)
					.replaceAll(m -> "#" + (Integer.parseInt(m.group(1)) - from)).replace('"', '\''));
		}
		return out.toString();
	}

	@Test
	public void serviceAndPrinterCalls() throws Exception {
		// Called before startService, so the first line is the not-started error.
		call("printerInit");
		call("startService");
		host.idle(300);
		// A second startService while bound gives an error, not a second bind.
		call("startService");
		call("printerInit");
		call("printerSelfChecking");
		// "{}" has no line field, yet the record shows lineWrap: 3 for it, so 3 is the count used
		// when line is absent.
		call("lineWrap", "{line: 2}", "{}");
		host.idle(500);
		// The second stopService and the lineWrap after it both fail with the not-started message,
		// and neither adds to the service record.
		call("stopService");
		call("stopService");
		call("lineWrap");
		call("startService");
		host.idle(300);
		call("printerInit");
		host.idle(300);
		assertEquals("""
				printerInit error {'status':false} {'msg':'打印机服务未启动'}
				startService success {'status':true}
				startService error {'status':false} {'msg':'打印机服务已启动'}
				printerInit success {'status':true}
				printerSelfChecking success {'status':true}
				lineWrap success {'status':true}
				lineWrap success {'status':true}
				stopService success {'status':true}
				stopService error {'status':false} {'msg':'打印机服务未启动'}
				lineWrap error {'status':false} {'msg':'打印机服务未启动'}
				startService success {'status':true}
				printerInit success {'status':true}""", log());
		// Only successful calls appear; the record spans both service starts because setUp created
		// printService once.
		assertEquals("[init, align: 1, selfCheck, lineWrap: 2, lineWrap: 3, init]", host.printService.record().toString());
	}

	@Test
	public void printDataSendsEveryRowInOrder() throws Exception {
		startService();
		// Three batches: an empty data array is rejected; the second covers every row type, where
		// alignment 5 is recorded as align: 0 and line type 99 falls back to type 0; the third
		// begins with a non-object entry and a printColumnsText without widths, yet succeeds with
		// only its cut recorded.
		call("printData", "{data: []}", "{data: ["
				+ "{rowtype: 'setAlignment', alignment: 2}, {rowtype: 'setAlignment', alignment: 5},"
				+ "{rowtype: 'setFontSize', fontsize: 28}, {rowtype: 'printText', text: '欢迎'},"
				+ "{rowtype: 'printOriginalText', text: 'Hi'}, {rowtype: 'printTextWithFont', text: '合计', typeface: 'serif', fontsize: 32},"
				+ "{rowtype: 'printColumnsText', colsTextArr: ['可乐', '2'], colsWidthArr: [3, 1], colsAlign: [0, 2]},"
				+ "{rowtype: 'lineWrap', n: 1},"
				+ "{rowtype: 'printBarCode', data: '123', symbology: 8, width: 2, height: 100, textposition: 1},"
				+ "{rowtype: 'printQRCode', data: 'https://example.com/r/1', size: 240},"
				+ "{rowtype: 'printBitmap', image: 'examples/logo.png'},"
				+ "{rowtype: 'printTypeHorizontalLine', type: 2}, {rowtype: 'printTypeHorizontalLine', type: 99},"
				+ "{rowtype: 'cutPaper'}]}", "{data: ['x', {rowtype: 'printColumnsText', colsTextArr: ['a']}, {rowtype: 'cutPaper'}]}");
		// Waits 1.5 s of real time before the record is read.
		host.idle(1500);
		assertEquals("printData error {'status':false} {'msg':'打印小票数据不能为空'}\n"
				+ "printData success {'status':true}\nprintData success {'status':true}", log());
		// QR: 30 bytes x 240 rows + 8; lines 48 bytes x height (type 2: 8 dots; 99 falls back to type 0: 2 dots) + 8
		assertEquals("[align: 2, align: 0, size: 28.0, text: 欢迎, originalText: Hi, font: 32.0 serif text: 合计, "
				+ "columns: [可乐, 2] widths [3, 1] align [0, 2], lineWrap: 1, barcode: 123 8 100 2 1, raw: 7208 bytes, "
				+ "bitmap: 48x24, raw: 392 bytes, raw: 104 bytes, cut, cut]", host.printService.record().toString());
	}

	@Test
	public void onCleanUnbindsTheService() throws Exception {
		startService();
		// Baseline count, so the assertion checks that finish adds exactly one unbind regardless
		// of earlier ones.
		int unbound = shadowOf(host.app).getUnboundServiceConnections().size();
		host.finish();
		assertEquals(unbound + 1, shadowOf(host.app).getUnboundServiceConnections().size());
		log();
		// After onClean the module answers as though startService was never called.
		call("printerInit");
		assertEquals("printerInit error {'status':false} {'msg':'打印机服务未启动'}", log());
	}

	@Test
	public void listenerHearsConnectedAndCheckConnection() throws Exception {
		call("DSKernelListener");
		call("checkConnection");
		String connected = "DSKernelListener success {'evenType':'Connected','ConnState':'VICE_APP_CONN'}";
		// The listener line appears twice before checkConnection's own reply, and the exact count
		// is asserted.
		assertEquals(connected + "\n" + connected + "\ncheckConnection success {'status':true}", log());
	}

	@Test
	public void sendDSKernelFile() throws Exception {
		// Missing data and an empty path give different errors; each sent file is followed by a
		// CMD naming its record number, a message shows on the file line when given, and two paths
		// go as one files line.
		assertEquals("""
				sendDSKernelFile error {'status':false} {'code':-1,'msg':'data is not null'}
				sendDSKernelFile error {'status':false} {'code':-1,'msg':'file is not find'}
				sendDSKernelFile success {'status':true}
				sendDSKernelFile success {'status':true}
				sendDSKernelFile success {'status':true}
				#1 file: examples/logo.png
				#2 CMD for #1: {'dataModel':'SHOW_IMG_WELCOME','data':'def'}
				#3 file: examples/logo.png msg: hi
				#4 CMD for #3: {'dataModel':'SHOW_IMG_WELCOME','data':'def'}
				#5 files: [examples/logo.png, examples/clip.mp4]
				#6 CMD for #5: {'dataModel':'SHOW_IMG_WELCOME','data':'def'}""",
				screen("sendDSKernelFile", "{}", "{data: ['']}", "{data: ['examples/logo.png']}",
						"{data: ['examples/logo.png'], message: 'hi'}", "{data: ['examples/logo.png', 'examples/clip.mp4']}"));
	}

	@Test
	public void sendDSKernelText() throws Exception {
		// Without QRCodeImage the text goes as DATA, SINGLE_TEXT when content is absent (sent as
		// '') and TEXT when present; with an image, title and content travel as the file's
		// message, followed by a QRCODE command.
		assertEquals("""
				sendDSKernelText success {'status':true}
				sendDSKernelText success {'status':true}
				sendDSKernelText success {'status':true}
				#1 DATA SINGLE_TEXT: {'title':'欢迎','content':''}
				#2 DATA TEXT: {'title':'合计','content':'12.00'}
				#3 file: examples/logo.png msg: {'title':'扫码','content':'12.00'}
				#4 CMD for #3: {'dataModel':'QRCODE','data':''}""",
				screen("sendDSKernelText", "{title: '欢迎'}", "{title: '合计', content: '12.00'}",
						"{title: '扫码', content: '12.00', QRCodeImage: 'examples/logo.png'}"));
	}

	@Test
	public void sendBalanceList() throws Exception {
		// A missing data object is an error; given data goes as one TEXT record unchanged.
		assertEquals("""
				sendBalanceList error {'status':false} {'msg':'data is not find'}
				sendBalanceList success {'status':true}
				#1 DATA TEXT: {'total':'12.00'}""", screen("sendBalanceList", "{}", "{data: {total: '12.00'}}"));
	}

	@Test
	public void sendPicAndBalanceList() throws Exception {
		// The dataModel follows the input: one pic without data gives IMAGES, one with data
		// SHOW_IMG_LIST, two with data SHOW_IMGS_LIST, with data sent as an escaped JSON string.
		assertEquals("""
				sendPicAndBalanceList error {'status':false} {'msg':'pics is not null'}
				sendPicAndBalanceList error {'status':false} {'msg':'pics is not find'}
				sendPicAndBalanceList success {'status':true}
				sendPicAndBalanceList success {'status':true}
				sendPicAndBalanceList success {'status':true}
				#1 files: [examples/logo.png]
				#2 CMD for #1: {'dataModel':'IMAGES','data':''}
				#3 file: examples/logo.png
				#4 CMD for #3: {'dataModel':'SHOW_IMG_LIST','data':'{\\'total\\':1}'}
				#5 files: [examples/logo.png, examples/logo.png]
				#6 CMD for #5: {'dataModel':'SHOW_IMGS_LIST','data':'{\\'total\\':1}'}""",
				screen("sendPicAndBalanceList", "{}", "{pics: ['']}", "{pics: ['examples/logo.png']}",
						"{pics: ['examples/logo.png'], data: {total: 1}}",
						"{pics: ['examples/logo.png', 'examples/logo.png'], data: {total: 1}}"));
	}

	@Test
	public void sendMp4AndBalanceList() throws Exception {
		// Without data the video goes under VIDEO; with data under SHOW_VIDEO_LIST.
		assertEquals("""
				sendMp4AndBalanceList error {'status':false} {'msg':'mp4 is not find'}
				sendMp4AndBalanceList success {'status':true}
				sendMp4AndBalanceList success {'status':true}
				#1 file: examples/clip.mp4
				#2 CMD for #1: {'dataModel':'VIDEO','data':''}
				#3 file: examples/clip.mp4
				#4 CMD for #3: {'dataModel':'SHOW_VIDEO_LIST','data':'{\\'total\\':1}'}""",
				screen("sendMp4AndBalanceList", "{}", "{mp4: 'examples/clip.mp4'}", "{mp4: 'examples/clip.mp4', data: {total: 1}}"));
	}
}
