/*
 * Bridges web-view calls to two device services: a bound printer service (IWoyouService) for
 * receipt printing, and DSKernel for sending text, images, video and bill data to a secondary
 * display. Printer methods need jsmethod_startService first, because woyouService is filled in
 * later by connService and isCheckPublic rejects every printer call while it is null. Printer work
 * runs on ThreadPoolManager tasks, and the methods answer the caller through its UZModuleContext
 * with a "status" flag plus an error object carrying "msg" and sometimes "code". Display methods
 * turn caller paths into files with getRealPath and send them with DSKernel. MyISendCallback and
 * MyISendFilesCallback then report the outcome and, on success, send a follow-up command telling
 * the display how to show what arrived.
 */
package com.dorrobex.sunmi.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.callback.ISendFilesCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import sunmi.ds.data.DataModel;
import sunmi.ds.data.DataPacket;
import sunmi.ds.data.UPacketFactory;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinterModule extends UZModule {

	/**
	 * Static, so it is shared by every instance of the module; callback reports each printer
	 * result here, and only when the field is non-null.
	 */
	private static UZModuleContext modulePrintContext;
	/**
	 * Proxy for the bound printer service; it is null until onServiceConnected runs, and every
	 * printer jsmethod checks it through isCheckPublic before queuing work.
	 */
	private IWoyouService woyouService;

	public SunmiPrinterModule(UZWebView webView) {
		super(webView);
	}

	@Override
	protected void onClean() {
		super.onClean();
		try {
			context().unbindService(connService);
		} catch (Exception e) {
		}
	}

	/**
	 * 服务各接口回调方法
	 */
	private ICallback callback = new ICallback.Stub() {

		// Receives the outcome of each service call that was passed this callback, so one
		// printData run can produce many results; success sends status true, and failure sends
		// status false with the service's own code and msg.
		@Override
		public void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException {
			if (isSuccess) {
				try {
					JSONObject result = new JSONObject();
					result.put("status", isSuccess);
					if (null != modulePrintContext) {
						modulePrintContext.success(result, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					JSONObject result = new JSONObject();
					JSONObject result1 = new JSONObject();
					result.put("status", false);
					result1.put("code", code);
					result1.put("msg", msg);
					if (null != modulePrintContext) {
						modulePrintContext.error(result, result1, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * woyouService is set when the binding connects and cleared when the connection is lost or
	 * stopService unbinds it.
	 */
	private ServiceConnection connService = new ServiceConnection() {
		/**
		 * 服务断开后的回调方法
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			woyouService = null;
		}

		/**
		 * 服务连接成功后的回调方法
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Runs later on the main thread, after bindService, so this is the point from which
			// printer calls stop being rejected by isCheckPublic.
			woyouService = IWoyouService.Stub.asInterface(service);
		}
	};

	/**
	 * 检查服务是否启用
	 */
	public boolean isCheckPublic(UZModuleContext moduleContext) {
		// Sends the "service not started" error to the caller itself and returns false, so each
		// printer method only needs to return when this fails.
		if (null == woyouService) {
			JSONObject result = new JSONObject();
			JSONObject result1 = new JSONObject();
			try {
				result.put("status", false);
				result1.put("msg", "打印机服务未启动");
				moduleContext.error(result, result1, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * 启动服务
	 */
	public void jsmethod_startService(final UZModuleContext moduleContext) {
		// A second start while already bound is answered with status false rather than binding
		// again.
		if (null != woyouService) {
			JSONObject result = new JSONObject();
			JSONObject result1 = new JSONObject();
			try {
				result.put("status", false);
				result1.put("msg", "打印机服务已启动");
				moduleContext.error(result, result1, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		} else {
			Intent intent = new Intent();
			intent.setPackage("woyou.aidlservice.jiuiv5");
			intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
			// startService keeps the service running independently of the binding, and
			// BIND_AUTO_CREATE creates it if needed for the bind.
			context().startService(intent);
			context().bindService(intent, connService, Context.BIND_AUTO_CREATE);

			try {
				JSONObject result = new JSONObject();
				result.put("status", true);
				// Status true only means the bind was requested; the connection is asynchronous,
				// so a printer call made straight after this can still be rejected until
				// onServiceConnected has run.
				moduleContext.success(result, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止服务
	 */
	public void jsmethod_stopService(final UZModuleContext moduleContext) {
		if (!isCheckPublic(moduleContext)) {
			return;
		}
		// onServiceDisconnected is not called after a deliberate unbind, so woyouService has to be
		// cleared here by hand for later checks to see the service as stopped.
		context().unbindService(connService);
		woyouService = null;
		try {
			JSONObject result = new JSONObject();
			result.put("status", true);
			moduleContext.success(result, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化打印机
	 */
	public void jsmethod_printerInit(final UZModuleContext moduleContext) {
		if (!isCheckPublic(moduleContext)) {
			return;
		}
		// The binder calls run on a pool thread so the calling thread is not blocked while the
		// printer service works.
		ThreadPoolManager.getInstance().executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					woyouService.printerInit(callback);
					try {
						JSONObject result = new JSONObject();
						result.put("status", true);
						// Success is sent as soon as the printerInit call returns; the printer's
						// own result for the call comes separately through callback to
						// modulePrintContext.
						moduleContext.success(result, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (RemoteException e) {
					e.printStackTrace();

					JSONObject result = new JSONObject();
					JSONObject result1 = new JSONObject();
					try {
						result.put("status", false);
						result1.put("msg", e.getMessage());
						moduleContext.error(result, result1, false);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * 打印机自检打印
	 */
	public void jsmethod_printerSelfChecking(final UZModuleContext moduleContext) {
		if (!isCheckPublic(moduleContext)) {
			return;
		}
		ThreadPoolManager.getInstance().executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					// Alignment is set before the self-check print, and both calls pass callback,
					// so modulePrintContext can see a result for each.
					woyouService.setAlignment(1, callback);
					woyouService.printerSelfChecking(callback);
					try {
						JSONObject result = new JSONObject();
						result.put("status", true);
						moduleContext.success(result, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					JSONObject result = new JSONObject();
					JSONObject result1 = new JSONObject();
					try {
						result.put("status", false);
						result1.put("msg", e.getMessage());
						moduleContext.error(result, result1, false);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * 按照类型打印数据
	 */
	public void jsmethod_printData(final UZModuleContext moduleContext) {
		if (!isCheckPublic(moduleContext)) {
			return;
		}
		final JSONArray dataArr = moduleContext.optJSONArray("data");
		// A missing or empty "data" array is rejected before any task is queued, so nothing is
		// sent to the printer.
		if (null == dataArr || dataArr.length() == 0) {
			try {
				JSONObject result = new JSONObject();
				JSONObject result1 = new JSONObject();
				result.put("status", false);
				result1.put("msg", "打印小票数据不能为空");
				moduleContext.error(result, result1, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		ThreadPoolManager.getInstance().executeTask(new Runnable() {
			@Override
			public void run() {
				// Rows are sent to the service one call at a time, in array order. Rows that are not
				// objects, with an empty or missing rowtype, or a rowtype not listed here, are
				// skipped without any report. The closing success is sent only if no call failed.
				boolean failed = false;
				for (int i = 0; i < dataArr.length(); i++) {
					try {
						JSONObject rowObj = dataArr.optJSONObject(i);
						if (null == rowObj) {
							continue;
						}
						String rowType = rowObj.optString("rowtype");
						if (TextUtils.isEmpty(rowType)) {
							continue;
						}
						if ("printText".equals(rowType)) {
							String text = rowObj.optString("text");
							woyouService.printText(text, callback);
						} else if ("printOriginalText".equals(rowType)) {
							String text = rowObj.optString("text");
							woyouService.printOriginalText(text, callback);
						} else if ("printTextWithFont".equals(rowType)) {
							String text = rowObj.optString("text");
							String typeface = rowObj.optString("typeface");
							// The size is read as an int with a default of 12 and then widened to
							// float, so a fractional value is cut down: 24.5 becomes 24.0.
							float fontsize = rowObj.optInt("fontsize", 12);
							woyouService.printTextWithFont(text, typeface, fontsize, callback);
						} else if ("printColumnsText".equals(rowType)) {
							JSONArray colsTextArr = rowObj.optJSONArray("colsTextArr");
							JSONArray colsWidthArr = rowObj.optJSONArray("colsWidthArr");
							JSONArray colsAlign = rowObj.optJSONArray("colsAlign");
							// A row missing one of the three arrays is skipped like an unknown row.
							if (null == colsTextArr || null == colsWidthArr || null == colsAlign) {
								continue;
							}
							// The three arrays are converted separately and their lengths are not
							// compared here; a non-numeric width or alignment entry becomes 0
							// through optInt.
							String[] colstext = new String[colsTextArr.length()];
							for (int j = 0; j < colsTextArr.length(); j++) {
								colstext[j] = colsTextArr.optString(j);
							}
							int[] colsWidth = new int[colsWidthArr.length()];
							for (int j = 0; j < colsWidthArr.length(); j++) {
								colsWidth[j] = colsWidthArr.optInt(j);
							}
							int[] colsAlignInt = new int[colsAlign.length()];
							for (int j = 0; j < colsAlign.length(); j++) {
								colsAlignInt[j] = colsAlign.optInt(j);
							}
							woyouService.printColumnsText(colstext, colsWidth, colsAlignInt, callback);
						} else if ("setFontSize".equals(rowType)) {
							float fontsize = rowObj.optInt("fontsize", 12);
							woyouService.setFontSize(fontsize, callback);
						} else if ("lineWrap".equals(rowType)) {
							int n = rowObj.optInt("n", 0);
							woyouService.lineWrap(n, callback);
						} else if ("setAlignment".equals(rowType)) {
							int alignment = rowObj.optInt("alignment", 0);
							// Values outside 0 to 2 fall back to 0: for example 5 and -1 both
							// become 0.
							if (alignment < 0 || alignment > 2) {
								alignment = 0;
							}
							woyouService.setAlignment(alignment, callback);
						} else if ("printBarCode".equals(rowType)) {
							String data = rowObj.optString("data");
							int symbology = rowObj.optInt("symbology", 8);
							int width = rowObj.optInt("width", 2);
							int height = rowObj.optInt("height", 160);
							int textposition = rowObj.optInt("textposition", 2);
							// The defaults are symbology 8, width 2, height 160 and text position
							// 2; note that the service takes height before width, the reverse of
							// the order they are read in.
							woyouService.printBarCode(data, symbology, height, width, textposition, callback);
						} else if ("printQRCode".equals(rowType)) {
							String data = rowObj.optString("data");
							int moduleSize = rowObj.optInt("size", 240);
							// The QR code is turned into bytes here with BytesUtil at the given
							// size (default 240) and sent as raw data, rather than through a
							// service QR call.
							byte[] bb = BytesUtil.getZXingQRCode(data, moduleSize);
							woyouService.sendRAWData(bb, callback);
						} else if ("printBitmap".equals(rowType)) {
							//打印本地图片
							String image = rowObj.optString("image");
							Bitmap bitmap = null;
							String realPath = makeRealPath(image);
							if (image.startsWith("widget://")) {
								try {
									// Any failure to open or decode the asset leaves bitmap null,
									// and the row is then skipped without an error.
									AssetFileDescriptor descriptor = context().getAssets()
											.openFd(realPath.replace("file:///android_asset/", ""));
									bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
									descriptor.close();
								} catch (Exception e) {
								}
							} else {
								bitmap = BitmapFactory.decodeFile(realPath);
							}

							if (null != bitmap) {
								woyouService.printBitmap(bitmap, callback);
							}
						} else if ("printTypeHorizontalLine".equals(rowType)) {
							int lineType = rowObj.optInt("type", 0);
							// Types outside 0 to 11 fall back to 0; for example 12 becomes 0.
							if (lineType < 0 || lineType > 11) {
								lineType = 0;
							}
							// The line bytes come from BytesUtil.initLine1 with the fixed value
							// 384 and the line type, and are sent as raw data.
							byte[] byteCmd = BytesUtil.initLine1(384, lineType);
							woyouService.sendRAWData(byteCmd, callback);
						} else if ("cutPaper".equals(rowType)) {
							woyouService.cutPaper(callback);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						failed = true;
						JSONObject result = new JSONObject();
						JSONObject result1 = new JSONObject();
						try {
							result.put("status", false);
							result1.put("msg", e.getMessage());
							moduleContext.error(result, result1, false);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
				if (failed) {
					return;
				}
				try {
					JSONObject result = new JSONObject();
					result.put("status", true);
					moduleContext.success(result, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 走纸指定的行数
	 */
	public void jsmethod_lineWrap(final UZModuleContext moduleContext) {
		if (!isCheckPublic(moduleContext)) {
			return;
		}
		// The number of lines defaults to 3 when "line" is absent.
		final int line = moduleContext.optInt("line", 3);
		ThreadPoolManager.getInstance().executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					woyouService.lineWrap(line, callback);
					try {
						JSONObject result = new JSONObject();
						result.put("status", true);
						moduleContext.success(result, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (RemoteException e) {
					e.printStackTrace();

					JSONObject result = new JSONObject();
					JSONObject result1 = new JSONObject();
					try {
						result.put("status", false);
						result1.put("msg", e.getMessage());
						moduleContext.error(result, result1, false);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Context that receives display connection events; each jsmethod_DSKernelListener call
	 * replaces the previous one.
	 */
	private UZModuleContext DSKernelListener;

	/**
	 * Gives the caller no immediate reply; it only registers the context that mConnCallback
	 * answers, and attaches mReceiveCallback, which ignores all incoming traffic.
	 */
	public void jsmethod_DSKernelListener(UZModuleContext moduleContext) {
		DSKernelListener = moduleContext;
		DSKernel dsKernel = DSKernel.newInstance();
		dsKernel.init(context(), mConnCallback);
		dsKernel.addReceiveCallback(mReceiveCallback);
	}

	public void jsmethod_checkConnection(UZModuleContext moduleContext) {
		DSKernel.newInstance().checkConnection();
		try {
			JSONObject result = new JSONObject();
			// Status true only reports that checkConnection was called; it carries no connection
			// state.
			result.put("status", true);
			moduleContext.success(result, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private IConnectionCallback mConnCallback = new IConnectionCallback() {
		@Override
		public void onDisConnect() {
			// 与屏幕服务连接断开时调用
			try {
				JSONObject result = new JSONObject();
				// Events are told apart by the "evenType" key, "DisConnect" here and "Connected"
				// below, and are sent only after jsmethod_DSKernelListener has stored a context.
				result.put("evenType", "DisConnect");
				if (null != DSKernelListener) {
					DSKernelListener.success(result, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onConnected(IConnectionCallback.ConnState connState) {
			// 与屏幕服务连接成功后调用
			try {
				JSONObject result = new JSONObject();
				result.put("evenType", "Connected");
				// The ConnState value is put into the JSON object as it is, without conversion.
				result.put("ConnState", connState);
				if (null != DSKernelListener) {
					DSKernelListener.success(result, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * SDK 的接收回调
	 */
	private IReceiveCallback mReceiveCallback = new IReceiveCallback() {

		// All four receive hooks are empty, so data, files and commands coming from the display
		// are dropped.
		@Override
		public void onReceiveData(DSData dsData) {

		}

		@Override
		public void onReceiveFile(DSFile dsFile) {

		}

		@Override
		public void onReceiveFiles(DSFiles dsFiles) {

		}

		@Override
		public void onReceiveCMD(DSData dsData) {

		}

	};

	/**
	 * 向副屏发送一个或多个文件
	 */
	public void jsmethod_sendDSKernelFile(UZModuleContext moduleContext) {
		// The caller's "message" value is passed on as the sn argument of the DSKernel send calls.
		String sn = moduleContext.optString("message");
		JSONArray pathArr = moduleContext.optJSONArray("data");
		if (null != pathArr && pathArr.length() > 0) {
			List<String> nameList = new ArrayList<>();
			for (int i = 0; i < pathArr.length(); i++) {
				String path = pathArr.optString(i);
				File file = getRealPath(makeRealPath("cache://"), path);
				if (file != null) {
					String absolutePath = file.getPath();
					nameList.add(absolutePath);
				}
			}
			if (nameList.size() == 0) {
				JSONObject result = new JSONObject();
				JSONObject result1 = new JSONObject();
				try {
					result.put("status", false);
					result1.put("code", -1);
					result1.put("msg", "file is not find");
					moduleContext.error(result, result1, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			DSKernel dsKernel = DSKernel.newInstance();
			// This command is sent only after the display confirms the upload, using the id
			// returned by the send.
			String cmd = UPacketFactory.createJson(DataModel.SHOW_IMG_WELCOME, "def");
			// One file goes through sendFile, with or without sn depending on whether it is empty;
			// two or more go through sendFiles, which always gets sn, even when it is empty.
			if (nameList.size() == 1) {
				if (TextUtils.isEmpty(sn)) {
					dsKernel.sendFile(DSKernel.getDSDPackageName(), nameList.get(0),
							new MyISendCallback(moduleContext, cmd));
				} else {
					dsKernel.sendFile(DSKernel.getDSDPackageName(), sn, nameList.get(0),
							new MyISendCallback(moduleContext, cmd));
				}
			} else {
				dsKernel.sendFiles(DSKernel.getDSDPackageName(), sn, nameList,
						new MyISendFilesCallback(moduleContext, cmd));
			}
		} else {
			// A missing or empty "data" array gets code -1.
			JSONObject result = new JSONObject();
			JSONObject result1 = new JSONObject();
			try {
				result.put("status", false);
				result1.put("code", -1);
				result1.put("msg", "data is not null");
				moduleContext.error(result, result1, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 向副屏发送文字，有二维码图片时连同图片一起发送
	 */
	public void jsmethod_sendDSKernelText(UZModuleContext moduleContext) {
		String title = moduleContext.optString("title");
		String content = moduleContext.optString("content");
		String QRCodeImage = moduleContext.optString("QRCodeImage");
		JSONObject dataObj = new JSONObject();
		try {
			// Missing values become "", so the JSON sent always has both "title" and "content"
			// keys.
			if (!TextUtils.isEmpty(title)) {
				dataObj.put("title", title);
			} else {
				dataObj.put("title", "");
			}
			if (!TextUtils.isEmpty(content)) {
				dataObj.put("content", content);
			} else {
				dataObj.put("content", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A non-empty QRCodeImage path yields a File even when nothing exists there, so only an
		// empty path or a failed asset copy takes the text-only branch.
		File file = getRealPath(makeRealPath("cache://"), QRCodeImage);
		if (null == file) {
			DataPacket dataPacket = null;
			// Both fields set selects the two-line layout; otherwise the single-text packet is
			// used: title "Total" with an empty content goes to buildShowSingleText.
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
				dataPacket = UPacketFactory.buildShowText(DSKernel.getDSDPackageName(), dataObj.toString(),
						new MyISendCallback(moduleContext));
			} else {
				dataPacket = UPacketFactory.buildShowSingleText(DSKernel.getDSDPackageName(), dataObj.toString(),
						new MyISendCallback(moduleContext));
			}
			DSKernel.newInstance().sendData(dataPacket);
		} else {
			String qrcmd = UPacketFactory.createJson(DataModel.QRCODE, "");
			// The text JSON is passed in the sn position of sendFile, next to the QR image; the
			// QRCODE command follows once the upload succeeds.
			DSKernel.newInstance().sendFile(DSKernel.getDSDPackageName(), dataObj.toString(), file.getPath(),
					new MyISendCallback(moduleContext, qrcmd));
		}
	}

	/**
	 * 发送余额账单清单    发送消息后异步返回参数
	 */
	public void jsmethod_sendBalanceList(UZModuleContext moduleContext) {
		JSONObject dataJson = moduleContext.optJSONObject("data");
		if(null == dataJson) {
			JSONObject result = new JSONObject();
			JSONObject result1 = new JSONObject();
			try {
				result.put("status", false);
				result1.put("msg", "data is not find");
				moduleContext.error(result, result1, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		// The caller's "data" object is sent unchanged as a TEXT data packet, and the result comes
		// back through MyISendCallback.
		DataPacket dataPacket = UPacketFactory.buildPack(DSKernel.getDSDPackageName(), DSData.DataType.DATA,
				DataModel.TEXT, dataJson.toString(), new MyISendCallback(moduleContext));
		DSKernel.newInstance().sendData(dataPacket);
	}

	/**
	 * 发送余额图片和账单清单          发送消息后异步返回参数
	 */
	public void jsmethod_sendPicAndBalanceList(UZModuleContext moduleContext) {
		JSONArray pathArr = moduleContext.optJSONArray("pics");
		if (null != pathArr && pathArr.length() > 0) {
			List<String> nameList = new ArrayList<>();
			for (int i = 0; i < pathArr.length(); i++) {
				String path = pathArr.optString(i);
				File file = getRealPath(makeRealPath("cache://"), path);
				if (file != null) {
					String absolutePath = file.getPath();
					nameList.add(absolutePath);
				}
			}
			if (nameList.size() == 0) {
				JSONObject result = new JSONObject();
				JSONObject result1 = new JSONObject();
				try {
					result.put("status", false);
					result1.put("msg", "pics is not find");
					moduleContext.error(result, result1, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			JSONObject dataJson = moduleContext.optJSONObject("data");
			DSKernel dsKernel = DSKernel.newInstance();
			if (null == dataJson) {
				// With no bill data every picture goes through sendFiles, even a single one,
				// followed by the IMAGES command.
				String cmd = UPacketFactory.createJson(DataModel.IMAGES, "");
				dsKernel.sendFiles(DSKernel.getDSDPackageName(), "", nameList,
						new MyISendFilesCallback(moduleContext, cmd));
			} else {
				// With bill data, one picture uses sendFile and the SHOW_IMG_LIST command, and
				// several use sendFiles and the SHOW_IMGS_LIST command carrying the same data.
				if (nameList.size() == 1) {
					String cmd = UPacketFactory.createJson(DataModel.SHOW_IMG_LIST, dataJson.toString());
					//显示图片+账单清单
					dsKernel.sendFile(DSKernel.getDSDPackageName(), nameList.get(0), new MyISendCallback(moduleContext, cmd));
				} else {
					String cmd = UPacketFactory.createJson(DataModel.SHOW_IMGS_LIST, dataJson.toString());
					//显示多图+账单清单
					dsKernel.sendFiles(DSKernel.getDSDPackageName(), "", nameList,
							new MyISendFilesCallback(moduleContext, cmd));
				}
			}
		} else {
			JSONObject result = new JSONObject();
			JSONObject result1 = new JSONObject();
			try {
				result.put("status", false);
				result1.put("msg", "pics is not null");
				moduleContext.error(result, result1, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送Mp4+余额                 发送消息后异步返回参数
	 */
	public void jsmethod_sendMp4AndBalanceList(UZModuleContext moduleContext) {
		String path = moduleContext.optString("mp4");
		// Null only for an empty "mp4" value or a failed asset copy; a path that does not exist
		// still passes this check.
		File mp4File = getRealPath(makeRealPath("cache://"), path);
		if (null == mp4File) {
			JSONObject result = new JSONObject();
			JSONObject result1 = new JSONObject();
			try {
				result.put("status", false);
				result1.put("msg", "mp4 is not find");
				moduleContext.error(result, result1, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		JSONObject dataJson = moduleContext.optJSONObject("data");
		DSKernel dsKernel = DSKernel.newInstance();
		// Without bill data the VIDEO command is sent after upload; with it, SHOW_VIDEO_LIST
		// carries the data; in both cases the same file is sent the same way.
		if (null == dataJson) {
			String cmd = UPacketFactory.createJson(DataModel.VIDEO, "");
			dsKernel.sendFile(DSKernel.getDSDPackageName(), mp4File.getPath(), new MyISendCallback(moduleContext, cmd));
		} else {
			String cmd = UPacketFactory.createJson(DataModel.SHOW_VIDEO_LIST, dataJson.toString());
			//显示视频+账单清单
			dsKernel.sendFile(DSKernel.getDSDPackageName(), mp4File.getPath(), new MyISendCallback(moduleContext, cmd));
		}
	}

	/**
	 * One instance per send: the one-argument constructor leaves json null, so only the caller is
	 * answered; with json set, a successful send is first followed by that command.
	 */
	class MyISendCallback implements ISendCallback {

		private UZModuleContext moduleContext;
		private String json;

		public MyISendCallback(UZModuleContext moduleContext) {
			this.moduleContext = moduleContext;
		}

		public MyISendCallback(UZModuleContext moduleContext, String json) {
			this.moduleContext = moduleContext;
			this.json = json;
		}

		@Override
		public void onSendFail(int code, String msg) {
			JSONObject result = new JSONObject();
			JSONObject result1 = new JSONObject();
			try {
				result.put("status", false);
				result1.put("code", code);
				result1.put("msg", msg);
				if (null != moduleContext) {
					moduleContext.error(result, result1, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSendProcess(long l, long l1) {
		}

		@Override
		public void onSendSuccess(long id) {
			DSKernel dsKernel = DSKernel.newInstance();
			if (!TextUtils.isEmpty(json)) {
				// The command refers to the id of the data just received, so the display applies
				// it to that upload.
				dsKernel.sendCMD(DSKernel.getDSDPackageName(), json, id,null);
			}
			try {
				JSONObject result = new JSONObject();
				result.put("status", true);
				if (null != moduleContext) {
					moduleContext.success(result, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Answers a multi-file send only once: per-file success, failure and progress are ignored, and
	 * the caller hears only onAllSendSuccess or onSendFaile.
	 */
	class MyISendFilesCallback implements ISendFilesCallback {

		private UZModuleContext moduleContext;
		private String json;

		public MyISendFilesCallback(UZModuleContext moduleContext) {
			this.moduleContext = moduleContext;
		}

		public MyISendFilesCallback(UZModuleContext moduleContext, String json) {
			this.moduleContext = moduleContext;
			this.json = json;
		}

		@Override
		public void onSendFileFaile(String s, int i, String s1) {

		}

		@Override
		public void onSendSuccess(String s, long l) {

		}

		@Override
		public void onSendProcess(String s, long l, long l1) {

		}

		@Override
		public void onAllSendSuccess(long id) {
			DSKernel dsKernel = DSKernel.newInstance();
			if (!TextUtils.isEmpty(json)) {
				// As in MyISendCallback, the follow-up command is tied to the id of the completed
				// upload, and is sent before the caller is told about success.
				dsKernel.sendCMD(DSKernel.getDSDPackageName(), json, id, null);
			}
			try {
				JSONObject result = new JSONObject();
				result.put("status", true);
				if (null != moduleContext) {
					moduleContext.success(result, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSendFaile(int code, String msg) {
			JSONObject result = new JSONObject();
			JSONObject result1 = new JSONObject();
			try {
				result.put("status", false);
				result1.put("code", code);
				result1.put("msg", msg);
				if (null != moduleContext) {
					moduleContext.error(result, result1, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * path is the folder that asset copies go to, and source is the caller's path. Returns null
	 * for an empty source or a failed copy; in the other branches a File is returned without
	 * checking that it exists.
	 */
	public File getRealPath(String path, final String source) {
		if (TextUtils.isEmpty(source))
			return null;
		String newSource = UZUtility.makeRealPath(source, getWidgetInfo());
		File file = null;
		if (newSource.contains("android_asset")) {
			// 资源文件先复制到指定目录再使用
			int before = newSource.lastIndexOf('/');
			int end = newSource.length();
			// The copy is named by the lowercased last path segment:
			// ".../android_asset/widget/res/QR.PNG" becomes "qr.png" in the cache folder.
			String name = newSource.substring(before + 1, end).toLowerCase();
			file = new File(path, name);
			// An existing file with that name is reused without copying again.
			if (!file.exists()) {
				try {
					InputStream inputStream = UZUtility.guessInputStream(newSource);
					if (inputStream != null) {
						copy(inputStream, file);
					}
				} catch (Exception e) {
					return null;
				}
			}
		} else if (newSource.contains("file://")) {
			file = new File(substringAfter(newSource, "file://"));
		} else {
			file = new File(newSource);
		}
		return file;
	}

	private void copy(InputStream ins, File outFile) throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);

			if (!outFile.exists()) {
				outFile.createNewFile();
			}


			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			byte[] bytes = new byte[1024];
			int length;
			while ((length = ins.read(bytes)) != -1) {
				fos.write(bytes, 0, length);
			}
		} finally {
			// The nested finally blocks close the output stream even if closing the input throws.
			try {
				if (ins != null) {
					ins.close();
				}
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		}
	}


	public static String substringAfter(String str, String separator) {
		// A null or empty str is returned as it is, a null separator gives "", and a separator
		// that is not found also gives "".
		if (isEmpty(str)) {
			return str;
		} else if (separator == null) {
			return "";
		} else {
			int pos = str.indexOf(separator);
			return pos == -1 ? "" : str.substring(pos + separator.length());
		}
	}

	public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

}
