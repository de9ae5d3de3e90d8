/*
 * Connects script-side requests to the in-app browser. callJS and callbackJS pack a script or
 * callback message, plus an optional web_hash, into local broadcast intents. Open, close, load and
 * operator calls pass JSON fields on to BrowserOpener, and removeCache forwards a URL to
 * WebViewCacheMgr. capture first asks for write-storage permission. Then, off the main thread, it
 * grabs the browser bitmap, saves it under the external Pictures directory, registers it with the
 * gallery and reports through LuaCall.onAsyncCallResponse.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbenix.ejoysdk.androidcompact.EjoyLocalBroadcastCompat;
import com.torbenix.ejoysdk.browser.BrowserOpener;
import com.torbenix.ejoysdk.browser.BrowserOption;
import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.browser.cache.WebViewCacheMgr;
import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.PhotoUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;

import org.json.JSONObject;

public class EjoyWebView {

	private static final String TAG = "EjoyWebView";

	private static final int WEBVIEW_CAPTURE_SUCC = 1;
	private static final int WEBVIEW_CAPTURE_FAIL = -99;
	private static final int WEBVIEW_CAPTURE_SAVE_FAIL = -98;
	private static final int WEBVIEW_CAPTURE_PERMISSION_DENY = -97;

	/**
	 *
	 * @param params
	 *
	 * { script: script, ext: { web_hash: hash } }
	 * 通过本地广播让网页执行脚本
	 */
	public static void callJS(JSONObject params){
		if(params == null){
			LogUtil.w(TAG, "callbackJS failed, params is null!");
			return;
		}

		Activity ctx = EjoySDK.getInstance().getCtx();
		if (null == ctx) {
			LogUtil.w(TAG, "context is null");
			return;
		}

		// optString gives an empty string for a missing key and a missing ext leaves the hash
		// null; both are sent as empty extras, so the broadcast still goes out.
		String script = params.optString("script");
		JSONObject extJo = params.optJSONObject("ext");
		String webViewHash = null;
		if(extJo != null) {
			webViewHash = extJo.optString("web_hash");
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra("webviewHash", TextUtils.isEmpty(webViewHash) ? "" : webViewHash);
		broadcastIntent.putExtra("webviewScript", TextUtils.isEmpty(script) ? "" : script);
		broadcastIntent.setAction("com.torbenix.ejoysdk.browser.CALL_JS");
		EjoyLocalBroadcastCompat.sendBroadcast(ctx,broadcastIntent);
	}

	/**
	 *
	 * @param params
	 *
	 * { cb_id: cb_id, message: message, ext: { web_hash: hash } }
	 * 通过本地广播回调网页中的 JS
	 */
	public static void callbackJS(JSONObject params){
		if(params == null){
			LogUtil.w(TAG, "callbackJS failed, params is null!");
			return;
		}

		Activity ctx = EjoySDK.getInstance().getCtx();
		if (null == ctx) {
			LogUtil.w(TAG, "context is null");
			return;
		}

		// Unlike callJS, a missing cb_id ends here with no broadcast, while message and web_hash
		// may still be absent.
		String callbackId = params.optString("cb_id");
		if(TextUtils.isEmpty(callbackId)){
			LogUtil.w(TAG, "callbackJS failed, callback id is empty!");
			return;
		}

		String callbackMsg = params.optString("message");
		JSONObject extJo = params.optJSONObject("ext");
		String webViewHash = null;
		if(extJo != null){
			webViewHash = extJo.optString("web_hash");
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra("webviewHash", TextUtils.isEmpty(webViewHash) ? "" : webViewHash);
		broadcastIntent.putExtra("webviewCallbackMsg",TextUtils.isEmpty(callbackMsg) ? "" : callbackMsg);
		broadcastIntent.putExtra("webviewCallbackId",callbackId);
		broadcastIntent.setAction("com.torbenix.ejoysdk.browser.CALLBACK_JS");
		EjoyLocalBroadcastCompat.sendBroadcast(ctx,broadcastIntent);
	}

	/**
	 * The permission result only sets the hasPermission flag: grant, deny and deny-never-ask all
	 * continue to asyncCapture, where a reply to the callback index is built.
	 */
	public static void capture(final int cbStoreIndex, final JSONObject options, final byte[] attach) {
		Activity ctx = EjoySDK.getInstance().getCtx();
		GrantCallback grantCallback = new GrantCallback() {

			@Override
			public void onGranted(String permission) {

				asyncCapture(cbStoreIndex, options, attach, true);
			}

			@Override
			public void onDeny(String permission) {
				asyncCapture(cbStoreIndex, options, attach, false);
			}

			@Override
			public void onDenyNeverAsk(String permission) {
				asyncCapture(cbStoreIndex, options, attach, false);
			}
		};
		GrantManager.requestPermissions(ctx, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, grantCallback);
	}

	/**
	 * @param params
	 * 关闭浏览器页面
	 */
	public static void close(JSONObject params, byte[] attach){
		try{
			BrowserOpener.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private static void asyncCapture(final int cbId, final JSONObject params, final byte[] attach,
			final boolean hasPermission) {
		// Saving the image is file I/O, so on the main thread the work moves to TaskPool's file
		// task; other threads run it inline.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			TaskPool.postFileTask(new Runnable() {
				@Override
				public void run() {
					doRealCapture(cbId, params, attach, hasPermission);
				}
			});
		} else {
			// 在非主线程情况下，执行同步操作
			doRealCapture(cbId, params, attach, hasPermission);
		}
	}



	/**
	 * The Handler.Callback is called directly, not posted to a Handler, so the reply is sent on
	 * the thread running this method. arg1 holds the status and obj a String: the file path on
	 * success, otherwise a message. The reply has code 0 or -1 and a body with img_uri, or with
	 * err_code and err_msg; a denied permission gives code -1 with err_code -97.
	 */
	private static void doRealCapture(final int cbId, final JSONObject params, final byte[] attach,
			final boolean hasPermission) {
		final Message message = Message.obtain();
		int err = WEBVIEW_CAPTURE_FAIL;
		final Handler.Callback handlerCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				if (msg.obj instanceof String) {
					String info = (String) msg.obj;
					int code = msg.arg1;
					boolean success = code == WEBVIEW_CAPTURE_SUCC;
					JSONObject ret = new JSONObject();
					try {
						JSONObject data = new JSONObject();
						if (success) {
							data.put("img_uri", info);
						} else {
							data.put("err_code", code);
							data.put("err_msg", info);
						}
						ret.put("code", success ? 0 : -1);
						ret.put("body", data);
					} catch (Exception e) {
					}
					LuaCall.onAsyncCallResponse(cbId, ret, null);
				}

				return true;
			}
		};

		if (hasPermission) {
			Bitmap capture = BrowserOpener.capture();
			if (capture != null) {
				Activity ctx = EjoySDK.getInstance().getCtx();
				// If the Pictures path is present but not a directory it is deleted, then the
				// directories are created and saveSuccess follows mkdirs.
				File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
				boolean saveSuccess = file.isDirectory() && file.exists();
				if (!saveSuccess) {
					file.delete();
					saveSuccess = file.mkdirs();
				}

				if (saveSuccess) {
					String name = String.format("%s.png", String.valueOf(System.currentTimeMillis()));
					String savePath = PhotoUtil.saveImageToPath(ctx, capture, file.getAbsolutePath(), name);
					String newUri = null;
					if (!TextUtils.isEmpty(savePath)) {
						newUri = PhotoUtil.saveFileToDefaultGallery(ctx, new File(savePath), false);
					}

					if (null != newUri && newUri.length() > 0) {
						err = WEBVIEW_CAPTURE_SUCC;
						message.arg1 = err;
						message.obj = "file://" + file.getAbsolutePath() + File.separator + name;
						handlerCallback.handleMessage(message);
						return;
					}
				}

				// Reached both when the directory could not be prepared and when saving or gallery
				// registration failed.
				err = WEBVIEW_CAPTURE_SAVE_FAIL;
				message.obj = "截屏失败, 保存图片失败";

			} else {
				err = WEBVIEW_CAPTURE_FAIL;
				message.obj = "截屏失败";
			}
		} else {
			err = WEBVIEW_CAPTURE_PERMISSION_DENY;
			message.obj = "截屏失败, 没有相册权限";
		}
		message.arg1 = err;
		handlerCallback.handleMessage(message);
	}

	/**
	 * operator
	 * @param params
	 * 显示、隐藏、预加载浏览器页面等操作
	 */
	public static void invokeOperator(JSONObject params){
		// A missing type gives an empty string, which falls to the default case and does nothing.
		if (params == null) {
			return;
		}
		String type = params.optString("type");
		JSONObject data = params.optJSONObject("data");
		switch (type) {
			case "show":
				BrowserOpener.show(EjoySDK.getInstance().getCtx(), data);
				break;
			case "hide":
				BrowserOpener.hide(data);
				break;
			case "remove_hide_cache":
				BrowserOpener.removeHideCache(data);
				break;
			case "prepare":
				BrowserOpener.prepare(EjoySDK.getInstance().getCtx(), data);
				break;
			default:
				break;
		}
	}


	/**
	 * Appends status=success or status=error according to can_open_url, which defaults to false;
	 * if building the URI throws, the unmodified URL is loaded instead. An empty coverUrl returns
	 * without loading, and a null params ends in the outer catch.
	 */
	public static void loadCoverUrl(JSONObject params, byte[] attach) {
		String coverUrl;
		Boolean canOpenUrl;
		try {
			coverUrl = params.optString("coverUrl");
			canOpenUrl = params.optBoolean("can_open_url",false);
			if (TextUtils.isEmpty(coverUrl)) {
				return;
			}
			try {
				Uri.Builder uriBuilder = Uri.parse(coverUrl).buildUpon();
				String status = canOpenUrl ? "success" : "error";
				uriBuilder.appendQueryParameter("status", status);
				String finalUrl = uriBuilder.build().toString();
				LogUtil.d(TAG, "Loading placeholder page: " + finalUrl);
				BrowserOpener.loadUrl(finalUrl);
			} catch (Exception e) {
				LogUtil.e(TAG, "Error building placeholder URL");
				BrowserOpener.loadUrl(coverUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param params
	 * 加载错误页面
	 */

	public static void loadErrorUrl(JSONObject params, byte[] attach) {
		String errorUrl;
		try {
			// A missing errorUrl gives an empty string, which is still passed to loadUrl.
			errorUrl = params.optString("errorUrl");
			BrowserOpener.loadUrl(errorUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * @param params
	 *
	 * { url: url, injection: injection, option: option }
	 * 打开一个浏览器页面
	 */
	public static void open(JSONObject params, byte[] attach){
		// The fields start empty so the failure path can use whatever was read before the
		// exception; if option was never read, BrowserOption is built from an empty string.
		String url = "";
		String extPoint = "";
		String rawOption = "";
		try{
			// getString and getJSONObject throw when a key is missing or has the wrong type, which
			// sends control to the close-event path instead of opening.
			url = params.getString("url");
			extPoint = params.getJSONObject("injection").toString();
			rawOption = params.getJSONObject("option").toString();
			BrowserOpener.open(EjoySDK.getInstance().getCtx(),url,extPoint,rawOption);
		}catch (Exception e){
			LogUtil.w(TAG, "open webview failed, now send webview close event:" + e.getMessage());
			BrowserWebView.sendCloseBrowserEvent(url, new BrowserOption(rawOption).closeEventData, null);
		}
	}

	/**
	 * @param params
	 * 相关操作
	 */
	public static JSONObject operator(JSONObject params){
		// Returns {"value": result} when a known type's BrowserOpener call gives a non-null
		// Boolean, and null otherwise, including for an unknown or missing type.
		if (params == null) {
			return null;
		}

		Boolean val = null;
		String type = params.optString("type");
		JSONObject data = params.optJSONObject("data");
		switch (type) {
			case "update_toolbar":
				val = BrowserOpener.updateToolbarConfig(data);
				break;
			case "go_back":
				val = BrowserOpener.goBack();
				break;
			case "go_forward":
				val = BrowserOpener.goForward();
				break;
			case "reload":
				val = BrowserOpener.reloadPage();
				break;
			default:
				break;
		}
		if (val != null) {
			return toResultJson(val);
		}

		return null;
	}

	public static void removeCache(JSONObject params, byte[] attach) {
		if (params == null) {
			return;
		}
		// An absent or empty url leaves the cache untouched.
		String url = params.optString("url", "");
		if (!TextUtils.isEmpty(url)) {
			WebViewCacheMgr.instance().eliminateCache(url);
		}
	}

	/**
	 *
	 * 浏览器页面是否被打开
	 */
	public static JSONObject isOpened(JSONObject params, byte[] attach){
		// If BrowserOpener.isOpened throws, the error is printed and an object without the
		// isOpened key is returned.
		JSONObject result = new JSONObject();
		try{
			result.put("isOpened", BrowserOpener.isOpened());
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	private static JSONObject toResultJson(Object ret) {
		JSONObject json = new JSONObject();
		try {
			json.put("value", ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

}
