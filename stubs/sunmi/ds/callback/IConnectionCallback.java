// Stand-in of the customer-screen SDK's connection callback.
package sunmi.ds.callback;

public interface IConnectionCallback {

	enum ConnState {
		AIDL_CONN, VICE_SERVICE_CONN, VICE_APP_CONN, DIS_CONN
	}

	void onDisConnect();

	void onConnected(ConnState state);
}
