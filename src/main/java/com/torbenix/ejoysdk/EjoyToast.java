package com.torbenix.ejoysdk;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * Shows Lua's "text" as a toast; "long": true keeps it up longer.
 */
public class EjoyToast {
	private static final String TAG = "EjoyToast";

	/**
	 * Runs on the UI thread (uiInvoke). A missing or empty text shows nothing.
	 */
	public static void open(JSONObject params, byte[] chunk) {
		String text = params.optString("text", "");
		if (TextUtils.isEmpty(text)) {
			LogUtil.w(TAG, "toast open failed, text is empty");
			return;
		}
		Activity ctx = EjoySDK.getInstance().getCtx();
		if (ctx == null) {
			LogUtil.w(TAG, "context is null");
			return;
		}
		int duration = params.optBoolean("long", false) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Toast.makeText(ctx, text, duration).show();
	}
}
