package com.torbenix.ejoysdk.browser;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * The window options of a browser page (WEBVIEW_OPEN's "option"):
 * { close_event_data: {...}, toolbar: { show: true, title: "" } }
 * Text that is not a JSON object gives the defaults: no close event data and a toolbar without
 * a title.
 */
public class BrowserOption {

	private static final String TAG = "BrowserOption";

	/** Handed back to Lua in the close event of the page. */
	public JSONObject closeEventData;
	public boolean showToolbar = true;
	public String title = "";

	public BrowserOption(String json) {
		JSONObject option;
		try {
			option = new JSONObject(json);
		} catch (Exception e) {
			LogUtil.w(TAG, "bad option, defaults used: " + json);
			option = new JSONObject();
		}
		closeEventData = option.optJSONObject("close_event_data");
		updateToolbar(option.optJSONObject("toolbar"));
	}

	/** Takes the keys that config has; returns false when there is no config. */
	public boolean updateToolbar(JSONObject config) {
		if (config == null) {
			return false;
		}
		showToolbar = config.optBoolean("show", showToolbar);
		title = config.optString("title", title);
		return true;
	}
}
