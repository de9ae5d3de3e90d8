package com.torbenix.ejoysdk.broadcast;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Sends Android broadcasts for Lua: {"action": ..., "extras": {key: value}}. Extras keep their
 * JSON kind: text as a String, whole numbers as an int (or a long when they do not fit),
 * other numbers as a double, booleans as a boolean, and objects or arrays as their JSON text.
 */
public class BroadcastManager {
    private static final String TAG = "BroadcastManager";
    private static volatile BroadcastManager instance;

    public static BroadcastManager getInstance() {
        if (instance == null) {
            synchronized (BroadcastManager.class) {
                if (instance == null) {
                    instance = new BroadcastManager();
                }
            }
        }
        return instance;
    }

    /** A missing or empty action sends nothing. */
    public void sendBroadcast(JSONObject params) {
        String action = params.optString("action", "");
        if (TextUtils.isEmpty(action)) {
            LogUtil.w(TAG, "send broadcast failed, action is empty: " + params);
            return;
        }
        Context ctx = EjoySDK.getInstance().getAppCtx();
        if (ctx == null) {
            LogUtil.w(TAG, "context is null");
            return;
        }
        Intent intent = new Intent(action);
        JSONObject extras = params.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = extras.opt(key);
                if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Number) {
                    intent.putExtra(key, ((Number) value).doubleValue());
                } else if (value != null && value != JSONObject.NULL) {
                    intent.putExtra(key, value.toString());
                }
            }
        }
        LogUtil.d(TAG, "send broadcast " + action + " extras:" + extras);
        ctx.sendBroadcast(intent);
    }
}
