// Stand-in of the customer-screen SDK's kernel: a screen in this process that records, one line per item, what it would show.
package sunmi.ds;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.callback.ISendFilesCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DataPacket;

public class DSKernel {

	private static final DSKernel KERNEL = new DSKernel();

	private final List<String> record = new ArrayList<>();
	private IConnectionCallback connection;
	private long lastId;

	public static DSKernel newInstance() {
		return KERNEL;
	}

	public static String getDSDPackageName() {
		return "sunmi.ds.display";
	}

	/** Lines "#<id> <item>", e.g. "#1 file: /a.png msg: hi", "#2 CMD for #1: {...}", "#3 DATA TEXT: {...}". */
	public synchronized List<String> record() {
		return new ArrayList<>(record);
	}

	/** Callbacks are called on the caller's thread before the call returns. */
	public synchronized void init(Context context, IConnectionCallback callback) {
		connection = callback;
		checkConnection();
	}

	/** This screen sends nothing back. */
	public void addReceiveCallback(IReceiveCallback callback) {
	}

	/**
	 * Reports VICE_APP_CONN every time once init has set a callback, with no screen behind it,
	 * where the SDK reports the state of its actual link to the customer screen.
	 */
	public synchronized void checkConnection() {
		if (connection != null) {
			connection.onConnected(IConnectionCallback.ConnState.VICE_APP_CONN);
		}
	}

	public void sendFile(String pkg, String path, ISendCallback callback) {
		sendFile(pkg, null, path, callback);
	}

	/**
	 * The callback hears success or failure at once and never gets onSendProcess, where the SDK
	 * moves the file to the screen and reports its progress while it does.
	 */
	public synchronized void sendFile(String pkg, String msg, String path, ISendCallback callback) {
		String fail = refusal(List.of(path));
		if (fail != null) {
			callback.onSendFail(-1, fail);
		} else {
			callback.onSendSuccess(show("file: " + path + about(msg)));
		}
	}

	public synchronized void sendFiles(String pkg, String msg, List<String> paths, ISendFilesCallback callback) {
		String fail = refusal(paths);
		if (fail != null) {
			callback.onSendFaile(-1, fail);
		} else {
			callback.onAllSendSuccess(show("files: " + paths + about(msg)));
		}
	}

	public void sendData(DataPacket packet) {
		send(packet.type + " " + packet.model + ": " + packet.json, packet.callback);
	}

	public void sendCMD(String pkg, String json, long fileId, ISendCallback callback) {
		send(DSData.DataType.CMD + " for #" + fileId + ": " + json, callback);
	}

	private synchronized void send(String line, ISendCallback callback) {
		String fail = refusal(List.of());
		long id = fail == null ? show(line) : 0;
		if (callback == null) {
			return;
		}
		if (fail != null) {
			callback.onSendFail(-1, fail);
		} else {
			callback.onSendSuccess(id);
		}
	}

	private String refusal(List<String> paths) {
		if (connection == null) {
			return "not connected to the screen";
		}
		for (String path : paths) {
			if (!new File(path).isFile()) {
				return "file not found: " + path;
			}
		}
		return null;
	}

	private long show(String line) {
		record.add("#" + ++lastId + " " + line);
		return lastId;
	}

	private static String about(String msg) {
		return msg == null || msg.isEmpty() ? "" : " msg: " + msg;
	}
}
