package com.torbenix.ejoysdk;

import android.content.Context;

import com.torbenix.ejoysdk.lua.export.LuaSDK;

import org.json.JSONObject;

/**
 * A receiver of the SDK's callbacks: SDKCall holds one of each kind, initialises it and hands it
 * the channel SDKs' answers and the Lua adapter's output.
 */
public abstract class Call {

    abstract void init(Context context);

    abstract void onUnisdkAsyncCallback(String channelName, String type, String cbid, JSONObject params, byte[] chunk);

    abstract void onAsyncCallback(String channelName, String type, String cbid, JSONObject params, byte[] chunk);

    abstract void onUnisdkEvent(String channelName, String type, JSONObject params, byte[] chunk);

    abstract void onEvent(String channelName, String type, JSONObject params, byte[] chunk);

    /**
     * Base handling of a Lua adapter message: the answer to a call of the Java export API goes to
     * the callback that waits for it.
     */
    void onLuaAdapterOutput(String message) {
        LuaSDK.getInstance().onAdapterOutput(message);
    }
}
