package com.torbenix.ejoysdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Holds the SDK's Calls (LuaCall, the bridge to Lua), initialises them and hands each of them the
 * channel SDKs' callbacks and the Lua adapter's output.
 */
public class SDKCall {
    private static final SDKCall instance = new SDKCall();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private LuaCall luaCall;

    public static SDKCall getIntance() {
        return instance;
    }

    /**
     * Creates and initialises LuaCall once; a second init keeps the first.
     */
    public synchronized void init(Context context) {
        if (luaCall == null) {
            luaCall = new LuaCall();
            luaCall.init(context);
            calls.add(luaCall);
        }
    }

    public LuaCall getLuaCall() {
        return luaCall;
    }

    public void onLuaAdapterOutput(String message) {
        for (Call call : calls) {
            call.onLuaAdapterOutput(message);
        }
    }

    public void onUnisdkEvent(String channelName, String type, JSONObject params, byte[] chunk) {
        for (Call call : calls) {
            call.onUnisdkEvent(channelName, type, params, chunk);
        }
    }

    public void onUnisdkAsyncCallback(String channelName, String type, String cbid, JSONObject params, byte[] chunk) {
        for (Call call : calls) {
            call.onUnisdkAsyncCallback(channelName, type, cbid, params, chunk);
        }
    }
}
