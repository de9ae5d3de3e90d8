package com.torbenix.ejoysdk.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.androidcompact.EjoyLocalBroadcastCompat;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * A page of the in-game browser. The page sees a JS object "ejoysdk": getInjection() gives the
 * injection of WEBVIEW_OPEN, getHash() this page's web_hash, postMessage(text) sends text to Lua.
 * It runs the scripts of EjoyWebView's CALL_JS broadcasts and answers CALLBACK_JS broadcasts by
 * calling window.ejoysdkCallback(cb_id, message); a broadcast with a web_hash reaches only that
 * page, one without reaches every page.
 * Lua hears the page under WEBVIEW_EVENT, the cbid telling the event.
 */
public class BrowserWebView extends WebView {

	private static final String TAG = "BrowserWebView";

	public static final String ACTION_CALL_JS = "com.torbenix.ejoysdk.browser.CALL_JS";
	public static final String ACTION_CALLBACK_JS = "com.torbenix.ejoysdk.browser.CALLBACK_JS";

	/** { event: "close", url, close_event_data } */
	public static final int EVENT_CLOSE = 1;
	/** { event: "message", web_hash, url, data } from the page's postMessage */
	public static final int EVENT_MESSAGE = 2;
	/** { event: "error", url, code, msg }: the page did not load (Lua may answer WEBVIEW_ERROR) */
	public static final int EVENT_LOAD_ERROR = 3;
	/** { event: "open_app", url }: the page asked for a URL that is not a web page (WEBVIEW_OPEN_APP) */
	public static final int EVENT_OPEN_APP = 4;

	private final String mHash;
	private String mInjection;
	private BroadcastReceiver mReceiver;

	public BrowserWebView(Context context, String injection) {
		super(context);
		mHash = String.valueOf(hashCode());
		mInjection = TextUtils.isEmpty(injection) ? "{}" : injection;
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		addJavascriptInterface(new JsBridge(), "ejoysdk");
		setWebViewClient(new PageClient());
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				onScriptBroadcast(intent);
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_CALL_JS);
		filter.addAction(ACTION_CALLBACK_JS);
		EjoyLocalBroadcastCompat.registerReceiver(context, mReceiver, filter);
	}

	public String getHash() {
		return mHash;
	}

	public void setInjection(String injection) {
		mInjection = TextUtils.isEmpty(injection) ? "{}" : injection;
	}

	/** Stops listening and destroys the page; twice is once. */
	public void release() {
		if (mReceiver == null) {
			return;
		}
		EjoyLocalBroadcastCompat.unregisterReceiver(getContext(), mReceiver);
		mReceiver = null;
		removeJavascriptInterface("ejoysdk");
		destroy();
	}

	private void onScriptBroadcast(Intent intent) {
		String hash = intent.getStringExtra("webviewHash");
		if (!TextUtils.isEmpty(hash) && !hash.equals(mHash)) {
			return;
		}
		String script;
		if (ACTION_CALL_JS.equals(intent.getAction())) {
			script = intent.getStringExtra("webviewScript");
		} else {
			script = "window.ejoysdkCallback && window.ejoysdkCallback("
				+ JSONObject.quote(intent.getStringExtra("webviewCallbackId")) + ", "
				+ JSONObject.quote(intent.getStringExtra("webviewCallbackMsg")) + ");";
		}
		if (!TextUtils.isEmpty(script)) {
			evaluateJavascript(script, null);
		}
	}

	private void sendPageEvent(int event, String name, JSONObject msg) {
		JsonUtil.putString(msg, "event", name);
		JsonUtil.putString(msg, "web_hash", mHash);
		LuaCall.sendWebViewEvent(event, msg, null);
	}

	public static void sendCloseBrowserEvent(String url, JSONObject closeEventData, byte[] chunk) {
		JSONObject msg = new JSONObject();
		JsonUtil.putString(msg, "event", "close");
		JsonUtil.putString(msg, "url", url);
		JsonUtil.putJSONObject(msg, "close_event_data", closeEventData);
		LuaCall.sendWebViewEvent(EVENT_CLOSE, msg, chunk);
	}

	private class JsBridge {

		@JavascriptInterface
		public String getInjection() {
			return mInjection;
		}

		@JavascriptInterface
		public String getHash() {
			return mHash;
		}

		@JavascriptInterface
		public void postMessage(String data) {
			JSONObject msg = new JSONObject();
			JsonUtil.putString(msg, "data", data);
			sendPageEvent(EVENT_MESSAGE, "message", msg);
		}
	}

	private class PageClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
			switch (scheme) {
				case "http":
				case "https":
				case "file":
				case "data":
				case "about":
				case "javascript":
					return false;
				default:
					LogUtil.d(TAG, "not a web page, asking Lua: " + uri);
					JSONObject msg = new JSONObject();
					JsonUtil.putString(msg, "url", uri.toString());
					sendPageEvent(EVENT_OPEN_APP, "open_app", msg);
					return true;
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (!request.isForMainFrame()) {
				return;
			}
			JSONObject msg = new JSONObject();
			JsonUtil.putString(msg, "url", request.getUrl().toString());
			JsonUtil.putInt(msg, "code", error.getErrorCode());
			JsonUtil.putString(msg, "msg", String.valueOf(error.getDescription()));
			sendPageEvent(EVENT_LOAD_ERROR, "error", msg);
		}
	}
}
