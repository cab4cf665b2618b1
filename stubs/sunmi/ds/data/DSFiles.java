// Stand-in of the customer-screen SDK's received batch of files; the stand-in screen sends none back.
package sunmi.ds.data;

public class DSFiles {
}
