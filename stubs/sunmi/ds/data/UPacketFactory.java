// Stand-in of the customer-screen SDK's packet factory: command JSON and data packets for the screen's layouts.
package sunmi.ds.data;

import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.callback.ISendCallback;

public class UPacketFactory {

	/** {"dataModel":"<model>","data":"<data>"} */
	public static String createJson(DataModel model, String data) {
		try {
			return new JSONObject().put("dataModel", model.name()).put("data", data).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Title and content. */
	public static DataPacket buildShowText(String pkg, String json, ISendCallback callback) {
		return buildPack(pkg, DSData.DataType.DATA, DataModel.TEXT, json, callback);
	}

	/** One line of text. */
	public static DataPacket buildShowSingleText(String pkg, String json, ISendCallback callback) {
		return buildPack(pkg, DSData.DataType.DATA, DataModel.SINGLE_TEXT, json, callback);
	}

	public static DataPacket buildPack(String pkg, DSData.DataType type, DataModel model, String json,
			ISendCallback callback) {
		return new DataPacket(pkg, type, model, json, callback);
	}
}
