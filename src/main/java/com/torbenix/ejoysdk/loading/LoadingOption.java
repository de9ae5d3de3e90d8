/*
 * Holds the loading options parsed from a JSON string, with modal set to true and the title and
 * cancel button text empty by default. Missing keys, and input that does not parse, keep these
 * defaults. toJSONObject writes the same three keys the constructor reads.
 */
package com.torbenix.ejoysdk.loading;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingOption {
    public boolean modal = true;    // 是否是模态视图
    public String title = "";       // 标题
    public String cancelButtonTitle = "";   // 取消按钮显示的字符串
    public LoadingOption(String jsonStr) {
        JSONObject jo = null;
        try {
            jo = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning early keeps all three defaults, so an unparsable string behaves like an
            // empty object.
            return;
        }
        modal = jo.optBoolean("modal", modal);
        title = jo.optString("title", title);
        cancelButtonTitle = jo.optString("cancel_button_title", cancelButtonTitle);
    }

    public JSONObject toJSONObject () {
        JSONObject jo = new JSONObject();
        try {
            jo.put("modal", modal);
            jo.put("title", title);
            jo.put("cancel_button_title", cancelButtonTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

    @Override
    public String toString() {
        // The output uses the constructor's keys, so passing it back to the constructor gives
        // equal field values.
        return toJSONObject().toString();
    }
}
