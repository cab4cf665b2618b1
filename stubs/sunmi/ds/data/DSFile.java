// Stand-in of the customer-screen SDK's received file; the stand-in screen sends none back.
package sunmi.ds.data;

public class DSFile {
}
