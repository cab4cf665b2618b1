// Stand-in of the customer-screen SDK's layouts: what the screen shows for a packet or command.
package sunmi.ds.data;

public enum DataModel {
	SHOW_IMG_WELCOME, QRCODE, TEXT, SINGLE_TEXT, IMAGES, SHOW_IMG_LIST, SHOW_IMGS_LIST, VIDEO, SHOW_VIDEO_LIST
}
