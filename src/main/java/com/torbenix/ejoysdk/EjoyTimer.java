package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.UIHandler;

import org.json.JSONObject;

/**
 * One-shot timers for Lua: answers the cbid once, with {}, after "interval" seconds (a float, so
 * 0.25 is a quarter second). A missing, negative or non-numeric interval fires at once.
 */
public class EjoyTimer {
	private static final String TAG = "EjoyTimer";

	public static void once(final int cbid, JSONObject params, byte[] chunk) {
		double interval = params.optDouble("interval", 0);
		long delayMs = 0;
		if (Double.isNaN(interval) || interval < 0) {
			LogUtil.w(TAG, "timer interval is not valid, fires at once: " + params);
		} else {
			delayMs = Math.round(interval * 1000);
		}
		UIHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LuaCall.onAsyncCallResponse(cbid, new JSONObject(), null);
			}
		}, delayMs);
	}
}
