package com.torbenix.ejoysdk;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * The floating caption that shows the speech-to-text "text" near the bottom of the game screen,
 * over the game's view. update shows it or changes its text; dismiss removes it. Both run on the
 * UI thread (uiInvoke).
 */
public class AsrTextFloater {
	private static final String TAG = "AsrTextFloater";

	private static TextView caption;

	/** A missing or empty text changes nothing. */
	public static void update(JSONObject params) {
		String text = params.optString("text", "");
		if (TextUtils.isEmpty(text)) {
			LogUtil.w(TAG, "asr text update ignored, text is empty");
			return;
		}
		Activity ctx = EjoySDK.getInstance().getCtx();
		if (ctx == null || ctx.isFinishing()) {
			LogUtil.w(TAG, "asr text update failed, no activity");
			return;
		}
		if (caption == null || caption.getContext() != ctx) {
			dismiss();
			caption = createCaption(ctx);
			ViewGroup decor = (ViewGroup) ctx.getWindow().getDecorView();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			lp.bottomMargin = 120;
			decor.addView(caption, lp);
		}
		caption.setText(text);
	}

	public static void dismiss() {
		if (caption != null) {
			ViewGroup parent = (ViewGroup) caption.getParent();
			if (parent != null) {
				parent.removeView(caption);
			}
			caption = null;
		}
	}

	private static TextView createCaption(Activity ctx) {
		TextView view = new TextView(ctx);
		view.setTextColor(Color.WHITE);
		view.setTextSize(16);
		view.setMaxLines(3);
		view.setEllipsize(TextUtils.TruncateAt.START);
		view.setGravity(Gravity.CENTER);
		view.setPadding(24, 12, 24, 12);
		view.setBackgroundColor(Color.argb(160, 0, 0, 0));
		return view;
	}
}
