/*
 * Keeps at most one floating browser window over the game activity, in static fields that show
 * sets and close clears. Each request goes through operate, which runs show, move or close on the
 * UI thread by way of BrowserOpener.runOnUi and hands back a result. The async entry then stores
 * the cbid of a successful show, so the drag and click listeners can report to it through
 * sendEvent. Because show begins with close, which clears that cbid, a new show drops the old
 * floater and its listener before the new cbid is stored.
 */
package com.torbenix.ejoysdk.browser.floater;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.browser.BrowserOpener;
import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.floater.interfaces.drag.DragListener;
import com.torbenix.ejoysdk.floater.view.DragableWindowView;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * A floating page over the game (FLOATER): a small window holding a browser page, which the
 * player can drag (DragableWindowView's rules) and tap. params.type:
 *   show  { url, injection, x, y, width, height, draggable, drag_padding: {left, top, right, bottom} }
 *   move  { x, y }
 *   close {}
 * Each answers { code: 0, x, y } or { code: -1, msg }. The async call answers its cbid; after an
 * async show, the same cbid also hears the floater's steps: { event: "drag_start" | "drop" |
 * "cancel" | "click", x, y } (drop gives the window's new top-left).
 */
public class FloatBrowserOpener {

	private static final String TAG = "FloatBrowserOpener";
	private static final int DEFAULT_SIZE = 200;
	/**
	 * Marks that no async show is listening; sendEvent drops events while sEventCbid holds it.
	 */
	private static final int NO_CBID = Integer.MIN_VALUE;

	/**
	 * sWindow and sWebView are set together by show and cleared together by close; a null sWindow
	 * means no floater is shown.
	 */
	private static DragableWindowView sWindow;
	private static BrowserWebView sWebView;
	private static WindowManager sWindowManager;
	private static int sEventCbid = NO_CBID;

	public static void operate(int cbid, JSONObject params, byte[] chunk) {
		JSONObject ret = operate(params, chunk);
		// The cbid is stored only after operate returns, because show's inner close resets it; a
		// failed show leaves no listener.
		if ("show".equals(params.optString("type")) && ret.optInt("code", -1) == 0) {
			sEventCbid = cbid;
		}
		LuaCall.onAsyncCallResponse(cbid, ret, null);
	}

	public static JSONObject operate(final JSONObject params, byte[] chunk) {
		JSONObject ret = BrowserOpener.runOnUi(new Callable<JSONObject>() {
			@Override
			public JSONObject call() {
				String type = params == null ? "" : params.optString("type");
				switch (type) {
					case "show":
						return show(params);
					case "move":
						return move(params);
					case "close":
						return close();
					default:
						return result(-1, "unknown type: " + type);
				}
			}
		}, null);
		// When runOnUi hands back null, the caller still gets a code -1 answer rather than null.
		return ret != null ? ret : result(-1, "floater did not answer");
	}

	private static JSONObject show(JSONObject params) {
		Activity ctx = EjoySDK.getInstance().getCtx();
		String url = params.optString("url");
		if (ctx == null || TextUtils.isEmpty(url)) {
			return result(-1, ctx == null ? "no activity" : "url is empty");
		}
		// Any earlier floater is removed and released first; the -1 answer close gives when there
		// is none is ignored.
		close();
		// Width and height default to 200 pixels; NOT_FOCUSABLE keeps key input with the game, and
		// NOT_TOUCH_MODAL lets touches outside the window reach the game beneath.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
			params.optInt("width", DEFAULT_SIZE), params.optInt("height", DEFAULT_SIZE),
			WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			PixelFormat.TRANSLUCENT);
		// With left-top gravity, x and y are the window's top-left offsets, the same values
		// position reports.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = params.optInt("x");
		lp.y = params.optInt("y");
		// The panel window type is tied to the activity's window through this token; an addView
		// failure is caught below.
		lp.token = ctx.getWindow().getDecorView().getWindowToken();

		JSONObject injection = params.optJSONObject("injection");
		BrowserWebView webView = new BrowserWebView(ctx, injection == null ? null : injection.toString());
		// The page sits in a frame that fills the window; the window makes the frame clickable, so
		// the frame takes the touches that the page leaves and the window sees the whole gesture.
		FrameLayout frame = new FrameLayout(ctx);
		frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		DragableWindowView window = new DragableWindowView(ctx);
		window.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		// Dragging is set only when the key is present; otherwise DragableWindowView keeps its own
		// setting.
		if (params.has("draggable")) {
			window.setDragable(params.optBoolean("draggable"), true);
		}
		window.setDragPaddingParams(params.optJSONObject("drag_padding"));
		window.setDragListener(new FloatDragListener());
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click reports the window's top-left, not where the finger touched.
				sendEvent("click", windowLp().x, windowLp().y);
			}
		});
		try {
			ctx.getWindowManager().addView(window, lp);
		} catch (RuntimeException e) {
			// The new page is released, and the statics stay cleared by the close above, so no
			// floater remains.
			LogUtil.w(TAG, "show failed: " + e);
			webView.release();
			return result(-1, "show failed: " + e.getMessage());
		}
		// The page loads only once its window is added, and the statics are set only on success.
		webView.loadUrl(url);
		sWindowManager = ctx.getWindowManager();
		sWindow = window;
		sWebView = webView;
		return position(lp);
	}

	private static JSONObject move(JSONObject params) {
		if (sWindow == null) {
			return result(-1, "no floater");
		}
		WindowManager.LayoutParams lp = windowLp();
		// A missing x or y keeps the current one: {x: 50} on a window at (10, 20) moves it to (50,
		// 20).
		moveTo(params.optInt("x", lp.x), params.optInt("y", lp.y));
		// moveTo writes into the params object that windowLp returns, the one lp refers to, so the
		// answer holds the new position.
		return position(lp);
	}

	private static JSONObject close() {
		if (sWindow == null) {
			return result(-1, "no floater");
		}
		// The view is removed before the page is released; clearing sEventCbid keeps later events
		// from reaching the old cbid.
		sWindowManager.removeView(sWindow);
		sWebView.release();
		sWindow = null;
		sWebView = null;
		sEventCbid = NO_CBID;
		return result(0, "");
	}

	private static WindowManager.LayoutParams windowLp() {
		return (WindowManager.LayoutParams) sWindow.getLayoutParams();
	}

	private static void moveTo(int x, int y) {
		WindowManager.LayoutParams lp = windowLp();
		lp.x = x;
		lp.y = y;
		sWindowManager.updateViewLayout(sWindow, lp);
	}

	private static JSONObject position(WindowManager.LayoutParams lp) {
		JSONObject ret = result(0, "");
		JsonUtil.putInt(ret, "x", lp.x);
		JsonUtil.putInt(ret, "y", lp.y);
		return ret;
	}

	private static JSONObject result(int code, String msg) {
		JSONObject ret = new JSONObject();
		JsonUtil.putInt(ret, "code", code);
		// An empty msg is left out, so a success is just {code: 0} until x and y are added.
		if (!TextUtils.isEmpty(msg)) {
			JsonUtil.putString(ret, "msg", msg);
		}
		return ret;
	}

	private static void sendEvent(String event, float x, float y) {
		if (sEventCbid == NO_CBID) {
			return;
		}
		// Events carry code 0, with x and y cut to whole pixels, so 120.7 becomes 120.
		JSONObject msg = result(0, "");
		JsonUtil.putString(msg, "event", event);
		JsonUtil.putInt(msg, "x", (int) x);
		JsonUtil.putInt(msg, "y", (int) y);
		LuaCall.onAsyncCallResponse(sEventCbid, msg, null);
	}

	private static class FloatDragListener implements DragListener {

		@Override
		public void onStart(float x, float y) {
			sendEvent("drag_start", x, y);
		}

		@Override
		public void onMoving(float x, float y) {
			// While moving, the window follows the reported top-left without telling Lua; only
			// start, drop, cancel and clicks are sent.
			moveTo((int) x, (int) y);
		}

		@Override
		public void onDrop(float x, float y) {
			moveTo((int) x, (int) y);
			sendEvent("drop", x, y);
		}

		@Override
		public void onCancel(float x, float y) {
			sendEvent("cancel", x, y);
		}
	}
}
