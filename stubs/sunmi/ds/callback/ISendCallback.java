// Stand-in of the customer-screen SDK's callback for one send (a file, data or a command).
package sunmi.ds.callback;

public interface ISendCallback {

	void onSendSuccess(long taskId);

	void onSendFail(int code, String msg);

	void onSendProcess(long total, long sent);
}
