// Stand-in of the customer-screen SDK's data packet: where it goes, its type, layout and JSON, and who hears the result.
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

public class DataPacket {

	public final String pkg;
	public final DSData.DataType type;
	public final DataModel model;
	public final String json;
	public final ISendCallback callback;

	public DataPacket(String pkg, DSData.DataType type, DataModel model, String json, ISendCallback callback) {
		this.pkg = pkg;
		this.type = type;
		this.model = model;
		this.json = json;
		this.callback = callback;
	}
}
