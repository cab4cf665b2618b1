// Stand-in of the terminal's print service: records one line per call saying what it would print, and reports success.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInWoyouService extends IWoyouService.Stub {

	private final List<String> record = new ArrayList<>();

	public synchronized List<String> record() {
		return new ArrayList<>(record);
	}

	private void print(String line, ICallback callback) throws RemoteException {
		synchronized (this) {
			record.add(line);
		}
		if (callback != null) {
			// Every call reports success with code 0 and an empty message, with no printer behind
			// it, where the real service reports the printer's actual result for the call.
			callback.onRunResult(true, 0, "");
		}
	}

	@Override
	public void printerInit(ICallback callback) throws RemoteException {
		print("init", callback);
	}

	@Override
	public void printerSelfChecking(ICallback callback) throws RemoteException {
		print("selfCheck", callback);
	}

	@Override
	public void setAlignment(int alignment, ICallback callback) throws RemoteException {
		print("align: " + alignment, callback);
	}

	@Override
	public void printText(String text, ICallback callback) throws RemoteException {
		print("text: " + text, callback);
	}

	@Override
	public void printOriginalText(String text, ICallback callback) throws RemoteException {
		print("originalText: " + text, callback);
	}

	@Override
	public void printTextWithFont(String text, String typeface, float fontsize, ICallback callback)
			throws RemoteException {
		print("font: " + fontsize + " " + typeface + " text: " + text, callback);
	}

	@Override
	public void printColumnsText(String[] colsText, int[] colsWidth, int[] colsAlign, ICallback callback)
			throws RemoteException {
		print("columns: " + Arrays.toString(colsText) + " widths " + Arrays.toString(colsWidth) + " align "
				+ Arrays.toString(colsAlign), callback);
	}

	@Override
	public void setFontSize(float fontsize, ICallback callback) throws RemoteException {
		print("size: " + fontsize, callback);
	}

	@Override
	public void lineWrap(int n, ICallback callback) throws RemoteException {
		print("lineWrap: " + n, callback);
	}

	@Override
	public void printBarCode(String data, int symbology, int height, int width, int textposition,
			ICallback callback) throws RemoteException {
		print("barcode: " + data + " " + symbology + " " + height + " " + width + " " + textposition, callback);
	}

	@Override
	public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
		print("raw: " + data.length + " bytes", callback);
	}

	@Override
	public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
		print("bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight(), callback);
	}

	@Override
	public void cutPaper(ICallback callback) throws RemoteException {
		print("cut", callback);
	}
}
