package com.torbenix.ejoysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A modal dialog for Lua: {"title", "content", "buttons": [label, ...]} with up to three buttons
 * (the first is the positive one, then negative, then neutral). A press closes the dialog and
 * answers the cbid with {"value": index of the button}. Missing or empty buttons give one "OK".
 * One modal at a time: a new one, or MODAL_CLOSE, closes the one that shows without answering
 * it.
 */
public class EjoyModal {
	private static final String TAG = "EjoyModal";
	private static final int MAX_BUTTONS = 3;

	private static AlertDialog showing;

	/** Runs on the UI thread (async_call posts it there). */
	public static void open(final int cbid, JSONObject params, byte[] chunk) {
		Activity ctx = EjoySDK.getInstance().getCtx();
		if (ctx == null || ctx.isFinishing()) {
			LogUtil.w(TAG, "modal open failed, no activity");
			return;
		}
		dismissShowing();

		JSONArray buttons = params.optJSONArray("buttons");
		if (buttons == null || buttons.length() == 0) {
			buttons = new JSONArray().put("OK");
		} else if (buttons.length() > MAX_BUTTONS) {
			LogUtil.w(TAG, "modal takes " + MAX_BUTTONS + " buttons, the rest are dropped: " + buttons);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setTitle(params.optString("title", ""))
				.setMessage(params.optString("content", ""))
				.setCancelable(false);
		for (int i = 0; i < buttons.length() && i < MAX_BUTTONS; i++) {
			final int index = i;
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (showing == dialog) {
						showing = null;
					}
					JSONObject response = new JSONObject();
					JsonUtil.putInt(response, "value", index);
					LuaCall.onAsyncCallResponse(cbid, response, null);
				}
			};
			String label = buttons.optString(i, "");
			if (i == 0) {
				builder.setPositiveButton(label, listener);
			} else if (i == 1) {
				builder.setNegativeButton(label, listener);
			} else {
				builder.setNeutralButton(label, listener);
			}
		}
		showing = builder.create();
		showing.show();
	}

	/** Closes the modal that shows, if any; its cbid gets no answer. */
	public static void close() {
		Activity ctx = EjoySDK.getInstance().getCtx();
		if (ctx == null) {
			return;
		}
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissShowing();
			}
		});
	}

	private static void dismissShowing() {
		if (showing != null) {
			AlertDialog dialog = showing;
			showing = null;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
