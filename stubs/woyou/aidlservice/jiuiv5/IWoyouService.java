// Stand-in of the terminal print service's interface: the calls the module makes; Stub serves them in-process.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

	void printerInit(ICallback callback) throws RemoteException;

	void printerSelfChecking(ICallback callback) throws RemoteException;

	void setAlignment(int alignment, ICallback callback) throws RemoteException;

	void printText(String text, ICallback callback) throws RemoteException;

	void printOriginalText(String text, ICallback callback) throws RemoteException;

	void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) throws RemoteException;

	void printColumnsText(String[] colsText, int[] colsWidth, int[] colsAlign, ICallback callback)
			throws RemoteException;

	void setFontSize(float fontsize, ICallback callback) throws RemoteException;

	void lineWrap(int n, ICallback callback) throws RemoteException;

	void printBarCode(String data, int symbology, int height, int width, int textposition, ICallback callback)
			throws RemoteException;

	void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

	void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

	void cutPaper(ICallback callback) throws RemoteException;

	abstract class Stub extends Binder implements IWoyouService {

		/** Only a service in this process is supported: the binder is the service itself. */
		public static IWoyouService asInterface(IBinder obj) {
			// A binder from another process gives null here, where an AIDL-generated asInterface
			// wraps such a binder in a proxy that forwards the calls.
			return obj instanceof IWoyouService ? (IWoyouService) obj : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
