// Stand-in of the print service's result callback interface: the service reports each call's result here.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {

	void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException;

	abstract class Stub extends Binder implements ICallback {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
