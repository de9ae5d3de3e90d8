package com.torbenix.ejoysdk;

import android.app.Activity;

import com.torbenix.ejoysdk.loading.LoadingOpener;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * Lua's loading screen. params is the LoadingOption ("modal", "title", "cancel_button_title");
 * with a title the loading has a cancel button, which answers the cbid with {"value":-1}. Only
 * one loading shows at a time: LoadingOpener ignores a second one.
 */
public class EjoyLoading {
	private static final String TAG = "EjoyLoading";

	/** The invoke form: no cbid, so a cancel is not answered. */
	public static void show(JSONObject params) {
		show(params, -1);
	}

	public static void show(JSONObject params, int cbid) {
		Activity ctx = EjoySDK.getInstance().getCtx();
		if (ctx == null) {
			LogUtil.w(TAG, "context is null");
			return;
		}
		try {
			LoadingOpener.show(ctx, params == null ? "{}" : params.toString(), cbid);
		} catch (Exception e) {
			LogUtil.e(TAG, "loading show failed: " + e.getMessage());
		}
	}

	/** Closes the loading that shows, if any, without answering its cbid. */
	public static void dismiss() {
		LoadingOpener.dismiss();
	}
}
