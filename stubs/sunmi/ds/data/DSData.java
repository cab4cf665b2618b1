// Stand-in of the customer-screen SDK's data item; the stand-in screen sends none back, so only its type enum is used.
package sunmi.ds.data;

public class DSData {

	public enum DataType {
		DATA, CMD
	}
}
