// Stand-in of the customer-screen SDK's callback for a send of several files.
package sunmi.ds.callback;

public interface ISendFilesCallback {

	void onAllSendSuccess(long taskId);

	void onSendSuccess(String path, long taskId);

	void onSendFaile(int code, String msg);

	void onSendFileFaile(String path, int code, String msg);

	void onSendProcess(String path, long total, long sent);
}
