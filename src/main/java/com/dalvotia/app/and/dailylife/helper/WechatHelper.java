package com.dalvotia.app.and.dailylife.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.ShareDialogActivity;
import com.dalvotia.app.and.dailylife.service.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatHelper {

	/**
	 * Target Scene: WeChat Timeline
	 */
	public static final int SCENE_TIMELINE = 0;

	/**
	 * Target Scene: WeChat Session
	 */
	public static final int SCENE_SESSION = 1;

	private static final int THUMB_SIZE = 150;

	/**
	 * Don't hold an instance
	 */
	private WechatHelper() {
	}

	public interface OnSelectShareTo {
		public void shareTo(int targetScene);
	}

	public static void selectShareTo(View parent, final OnSelectShareTo listener) {
		if (G.wechatAPI.isWXAppInstalled()) {
			ShareDialogActivity
					.showDialog(parent, new ShareDialogActivity.IOnSelectTargetListener() {
						@Override
						public void onSelect(int targetScene) {
							if (listener != null) {
								listener.shareTo(targetScene);
							}
						}
					});
		} else
			G.showToastText("您还未安装微信客户端");
	}

	/**
	 * Share image to Wechat.
	 * 
	 * @param targetScene
	 * @param bmp
	 *            (recycled by this method)
	 */
	public static void shareImage(int targetScene, Bitmap bmp) {
		shareImage(0, "", targetScene, bmp);
	}

	/**
	 * Share image to Wechat.
	 * 
	 * @param module
	 * @param dataId
	 * @param targetScene
	 * @param bmp
	 *            (recycled by this method)
	 */
	public static void shareImage(int module, String dataId, int targetScene,
			Bitmap bmp) {
		try {
			WXImageObject imgObj = new WXImageObject(bmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
					THUMB_SIZE, true);
			bmp.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.message = msg;
			req.scene = targetScene == SCENE_TIMELINE ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;
			req.transaction = WechatHelper.buildTransaction("img", targetScene,
					module, dataId);
			G.wechatAPI.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a finished share to the server.
	 * @param module
	 * @param dataId
	 * @param style
	 */
	public static void afterShare(int module, String dataId, int style) {
		JSONTask task = JSONTask.getTaskWithSession(null);
		
		task.getParams().put("style", String.valueOf(style));
		task.getParams().put("module", String.valueOf(module));
		task.getParams().put("data", dataId);

		task.execute("svr/share/afterShare");
	}

	/**
	 * Share image to Wechat.
	 * 
	 * @param targetScene
	 * @param path
	 */
	public static void shareImageByPath(int targetScene, String path) {
		shareImageByPath(0, "", targetScene, path);
	}

	/**
	 * Share image to Wechat.
	 * 
	 * @param module
	 * @param dataId
	 * @param targetScene
	 * @param path
	 */
	public static void shareImageByPath(int module, String dataId,
			int targetScene, String path) {
		shareImage(module, dataId, targetScene,
				BitmapFactory.decodeFile(path));
	}

	/**
	 * Share image to Wechat.
	 * 
	 * @param targetScene
	 * @param remote
	 */
	public static void shareImageByUrl(int targetScene, String remote) {
		shareImageByUrl(0, "", targetScene, remote);
	}

	/**
	 * Share image to wechat.
	 * 
	 * @param module
	 * @param dataId
	 * @param targetScene
	 * @param imageUrl
	 */
	public static void shareImageByUrl(final int module, final String dataId,
			final int targetScene, final String imageUrl) {
		new Thread() {
			public void run() {
				try (InputStream in = new URL(imageUrl).openStream()) {
					Bitmap bmp = BitmapFactory
							.decodeStream(in);
					WechatHelper.shareImage(module, dataId, targetScene, bmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Share a web page to Wechat.
	 * 
	 * @param targetScene
	 * @param title
	 * @param description
	 * @param thumbUrl
	 * @param url
	 */
	public static void shareUrl(int targetScene, String title,
			String description, String thumbUrl, String url) {
		shareUrl(0, "", targetScene, title, description, thumbUrl, url);
	}

	/**
	 * Share a web page to Wechat.
	 * 
	 * @param module
	 * @param dataId
	 * @param targetScene
	 * @param title
	 * @param description
	 * @param thumbUrl
	 * @param url
	 */
	public static void shareUrl(final int module, final String dataId,
			final int targetScene, final String title,
			final String description, final String thumbUrl, final String url) {
		new Thread() {
			public void run() {
				try (InputStream in = new URL(thumbUrl).openStream()) {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = description;

					Bitmap bmp = BitmapFactory.decodeStream(in);
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					bmp.recycle();
					msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.message = msg;
					req.scene = targetScene == SCENE_TIMELINE ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;
					req.transaction = WechatHelper.buildTransaction("webpage", targetScene, module, dataId);
					G.wechatAPI.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static final String buildTransaction(String type, int targetScene,
			int module, String dataId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type == null ? "" : type);
		json.put("time", System.currentTimeMillis());
		json.put("scene", targetScene);
		json.put("module", module);
		json.put("data", dataId);
		return json.toString();
	}
}
