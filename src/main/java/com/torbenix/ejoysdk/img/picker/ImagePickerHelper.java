/*
 * Forwards an image-pick request to the "picker" entry of the "androidx_base" plugin through
 * PluginAdapter, then relays the asynchronous outcome to LuaCall.onAsyncCallResponse under the
 * caller's callback id. A success reply always carries succ true, code 0 and an empty msg, plus
 * the plugin's "images" array as "data" when present. A failure reply carries succ false with the
 * plugin's code and message. isSupport accepts only the action "picker", so callers can check it
 * before calling pick.
 */
package com.torbenix.ejoysdk.img.picker;

import android.app.Activity;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.shadow.lib.AsyncCallback;
import com.torbenix.shadow_plugin_adapter.PluginAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePickerHelper {
    private static final String TAG = "ImagePickerHelper";

    public static boolean isSupport(String action) {
        // The comparison is written on the literal, so a null action gives false and does not
        // throw.
        final boolean isSupport = "picker".equals(action);
        LogUtil.d(TAG, "isSupport action:" + action + ", isSupport:" + isSupport);
        return isSupport;
    }

    public static void pick (final Activity activity, final JSONObject args, final int cbid) {
        LogUtil.d(TAG, "pick received:" + args);

//      调用 shadow 层函数, 由 shadow 层按请求类型 "picker" 进行路由.
        PluginAdapter.call(activity, "androidx_base", "picker", args, new AsyncCallback<JSONObject>(){

            @Override
            public void onFail (int code, String msg) {
                LogUtil.e(TAG, "onPickerFailed, code:" + code + ", msg:" + msg);
                onPickerFail(cbid, code, msg);
            }

            @Override
            public void onSuccess (JSONObject data) {
                LogUtil.d(TAG, "onPickerSuccess cbid=" + cbid + " response=" + data);
                callbackSucc(cbid, data);
            }
        });
    }

    static void onPickerFail (int cbid, int code, String msg) {
        callbackFail(cbid, code, msg);
    }

    /**
     * 封装通用的失败返回，错误码和错误消息由参数指定
     */
    private static void callbackFail (int cbid, int code, String msg) {
        JSONObject response = new JSONObject();
        try {
            // If a put throws, the partly filled response is still logged and sent below, so the
            // caller always gets a reply.
            response.put("succ", false);
            response.put("code", code);
            response.put("msg", msg);
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON error" + e.getMessage());
        }
        LogUtil.d(TAG, "callbackFail cbid=" + cbid + " response=" + response.toString());
        LuaCall.onAsyncCallResponse(cbid, response, null);
    }

    private static void callbackSucc (int cbid, JSONObject result) {
        JSONObject response = new JSONObject();
        JsonUtil.putObject(response, "succ", true);
        JsonUtil.putInt(response, "code", 0);
        JsonUtil.putString(response, "msg", "");

        // A null result, or one without "images", gives a reply with no "data" key rather than an
        // empty array.
        if (result != null && result.has("images")) {
            JsonUtil.putObject(response, "data", result.optJSONArray("images"));
        }
        LogUtil.d(TAG, "callbackSucc cbid=" + cbid + " response=" + response.toString());
        LuaCall.onAsyncCallResponse(cbid, response, null);
    }
}
