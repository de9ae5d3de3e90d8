/*
 * Channel adapters are found lazily from manifest meta-data keys under one prefix, created by
 * reflection in sorted key order, and cached in a single map that every routing method reads
 * through adapters(). Each adapter gets a listener that tags its events and async callbacks with
 * its channel name before passing them to SDKCall. Routing methods look up the adapter and call
 * it. Only calls that expect an answer turn a missing channel or a RuntimeException into a failure
 * answer; setPlayerInfo, jsonCast and jsonSyncCall only log. Without a context from init or
 * EjoySDK's app context, every lookup sees no channels.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.SDKCall;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the channel adapters that the app ships (see {@link SDKProxyInterface}), routes Lua's
 * unisdk calls to the named channel and hands the channels' answers to the SDK's Calls
 * ({@link SDKCall}). A call for a channel that the app does not ship is answered the way the
 * channel would answer a failure: an event of the call's type, or the cbid, with succ false and
 * code {@link #CODE_UNKNOWN_CHANNEL}.
 */
public class SDKProxy {
    private static final String TAG = "SDKProxy";
    /**
     * Eager singleton; the adapters field is only set inside the synchronized adapters().
     */
    private static final SDKProxy instance = new SDKProxy();

    /**
     * The channel name is the key's suffix, e.g. "com.torbenix.unisdk.adapter.foo" gives channel
     * "foo".
     */
    static final String META_DATA_PREFIX = "com.torbenix.unisdk.adapter.";

    public static final int CODE_UNKNOWN_CHANNEL = -1;
    /**
     * Used when an adapter throws a RuntimeException; the exception message becomes msg.
     */
    public static final int CODE_CHANNEL_ERROR = -2;

    /** Channel name → adapter, by name; null until the adapters are found. */
    private Map<String, SDKProxyInterface> adapters;

    public static SDKProxy getInstance() {
        return instance;
    }

    /** Initialises every channel with params (null counts as {}); each answers "init". */
    public void init(Activity activity, JSONObject params) {
        // One shared JSONObject is handed to every adapter, so none of them receives null.
        JSONObject p = params != null ? params : new JSONObject();
        // The activity is passed as the context, so the map can be built even before EjoySDK has
        // an app context.
        Map<String, SDKProxyInterface> all = adapters(activity);
        if (all.isEmpty()) {
            LogUtil.w(TAG, "init: the app ships no channel adapter");
        }
        for (Map.Entry<String, SDKProxyInterface> e : all.entrySet()) {
            // Each adapter gets its own try, so one failing channel does not stop the others; its
            // failure becomes an "init" event with code -2.
            try {
                e.getValue().init(activity, p);
            } catch (RuntimeException ex) {
                channelError(e.getKey(), "init", ex);
            }
        }
    }

    public void login(String channel, JSONObject params) {
        // When this is null, adapterOrFail has already logged and sent the failure event, so
        // nothing more is done.
        SDKProxyInterface adapter = adapterOrFail(channel, "login");
        if (adapter != null) {
            try {
                adapter.login(params);
            } catch (RuntimeException ex) {
                channelError(channel, "login", ex);
            }
        }
    }

    public void logout(String channel) {
        SDKProxyInterface adapter = adapterOrFail(channel, "logout");
        if (adapter != null) {
            try {
                adapter.logout();
            } catch (RuntimeException ex) {
                channelError(channel, "logout", ex);
            }
        }
    }

    public void pay(String channel, String orderId, JSONObject params) {
        // Looks the adapter up directly instead of through adapterOrFail so that the failure
        // answer can carry orderId, e.g. {succ: false, code: -1, msg: "unknown channel: x",
        // orderId: ...}.
        SDKProxyInterface adapter = getSDKAdatper(channel);
        if (adapter == null) {
            JSONObject answer = failure(CODE_UNKNOWN_CHANNEL, "unknown channel: " + channel);
            JsonUtil.putString(answer, "orderId", orderId);
            SDKCall.getIntance().onUnisdkEvent(channel, "pay", answer, null);
            return;
        }
        try {
            adapter.pay(orderId, params);
        } catch (RuntimeException ex) {
            channelError(channel, "pay", ex);
        }
    }

    /** Nothing answers this call, so an unknown channel is only logged. */
    public void setPlayerInfo(String channel, String type, JSONObject params) {
        SDKProxyInterface adapter = getSDKAdatper(channel);
        if (adapter == null) {
            LogUtil.w(TAG, "setPlayerInfo: unknown channel " + channel);
            return;
        }
        try {
            adapter.setPlayerInfo(type, params);
        } catch (RuntimeException ex) {
            // Only logged: no event is sent for this call.
            LogUtil.e(TAG, "setPlayerInfo on " + channel + " failed: " + ex);
        }
    }

    public void exit(String channel) {
        SDKProxyInterface adapter = adapterOrFail(channel, "exit");
        if (adapter != null) {
            try {
                adapter.exit();
            } catch (RuntimeException ex) {
                channelError(channel, "exit", ex);
            }
        }
    }

    /** The adapter of that channel, or null when the app does not ship it. */
    public SDKProxyInterface getSDKAdatper(String name) {
        // A null name returns at once without building the map; any other name may trigger
        // discovery using EjoySDK's app context.
        return name == null ? null : adapters(null).get(name);
    }

    /** The channels that can do ability, by name. */
    public ArrayList<String> getSDKByAbility(String ability) {
        ArrayList<String> names = new ArrayList<>();
        // Names come in the map's order, which follows the sorted meta-data keys; an adapter whose
        // abilities are null counts as having none.
        for (Map.Entry<String, SDKProxyInterface> e : adapters(null).entrySet()) {
            List<String> abilities = e.getValue().getAbilities();
            if (abilities != null && abilities.contains(ability)) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /** {channel: {"version": ..., "abilities": [...]}} for every channel the app ships. */
    public JSONObject getSDKInfos() {
        JSONObject infos = new JSONObject();
        for (Map.Entry<String, SDKProxyInterface> e : adapters(null).entrySet()) {
            JSONObject info = new JSONObject();
            JsonUtil.putString(info, "version", e.getValue().getSDKVersionName());
            List<String> abilities = e.getValue().getAbilities();
            // Null abilities are listed as an empty array so every entry has the same shape.
            JsonUtil.putObject(info, "abilities",
                    new JSONArray(abilities != null ? abilities : Collections.<String>emptyList()));
            JsonUtil.putJSONObject(infos, e.getKey(), info);
        }
        return infos;
    }

    public void jsonAsyncCall(String channel, String type, int cbid, String json, byte[] chunk) {
        SDKProxyInterface adapter = getSDKAdatper(channel);
        if (adapter == null) {
            // The int cbid is passed on as a String, so the waiting async call is answered with
            // code -1 under the same id.
            SDKCall.getIntance().onUnisdkAsyncCallback(channel, type, String.valueOf(cbid),
                    failure(CODE_UNKNOWN_CHANNEL, "unknown channel: " + channel), null);
            return;
        }
        try {
            adapter.jsonAsyncCall(type, String.valueOf(cbid), json, chunk);
        } catch (RuntimeException ex) {
            LogUtil.e(TAG, "jsonAsyncCall " + type + " on " + channel + " failed: " + ex);
            // Answers the same cbid with code -2; String.valueOf turns a null exception message
            // into "null".
            SDKCall.getIntance().onUnisdkAsyncCallback(channel, type, String.valueOf(cbid),
                    failure(CODE_CHANNEL_ERROR, String.valueOf(ex.getMessage())), null);
        }
    }

    /** Nothing answers a cast, so an unknown channel is only logged. */
    public void jsonCast(String channel, String type, String json, byte[] chunk) {
        SDKProxyInterface adapter = getSDKAdatper(channel);
        if (adapter == null) {
            LogUtil.w(TAG, "jsonCast " + type + ": unknown channel " + channel);
            return;
        }
        try {
            adapter.jsonCast(type, json, chunk);
        } catch (RuntimeException ex) {
            LogUtil.e(TAG, "jsonCast " + type + " on " + channel + " failed: " + ex);
        }
    }

    /** The channel's answer, or null for an unknown channel or a failing call. */
    public String jsonSyncCall(String channel, String type, String json, byte[] chunk) {
        // Null covers an unknown channel, a thrown exception and an adapter that itself returns
        // null, which callers cannot tell apart.
        SDKProxyInterface adapter = getSDKAdatper(channel);
        if (adapter == null) {
            LogUtil.w(TAG, "jsonSyncCall " + type + ": unknown channel " + channel);
            return null;
        }
        try {
            return adapter.jsonSyncCall(type, json, chunk);
        } catch (RuntimeException ex) {
            LogUtil.e(TAG, "jsonSyncCall " + type + " on " + channel + " failed: " + ex);
            return null;
        }
    }

    /**
     * On a miss it logs and emits an event of the call's own type with code -1; the null result
     * tells callers to skip the adapter call.
     */
    private SDKProxyInterface adapterOrFail(String channel, String type) {
        SDKProxyInterface adapter = getSDKAdatper(channel);
        if (adapter == null) {
            LogUtil.w(TAG, type + ": unknown channel " + channel);
            SDKCall.getIntance().onUnisdkEvent(channel, type,
                    failure(CODE_UNKNOWN_CHANNEL, "unknown channel: " + channel), null);
        }
        return adapter;
    }

    private void channelError(String channel, String type, RuntimeException ex) {
        LogUtil.e(TAG, type + " on " + channel + " failed: " + ex);
        SDKCall.getIntance().onUnisdkEvent(channel, type,
                failure(CODE_CHANNEL_ERROR, String.valueOf(ex.getMessage())), null);
    }

    /**
     * The same succ/code/msg shape as ResultInfo.toJson, so Lua reads channel failures like other
     * SDK outcomes.
     */
    private static JSONObject failure(int code, String msg) {
        JSONObject answer = new JSONObject();
        JsonUtil.putObject(answer, "succ", false);
        JsonUtil.putInt(answer, "code", code);
        JsonUtil.putString(answer, "msg", msg);
        return answer;
    }

    /**
     * The adapters named in the manifest, created once; before the SDK has a context (and
     * without one given) there are none yet.
     */
    private synchronized Map<String, SDKProxyInterface> adapters(Context given) {
        // Once built, the map is returned as it stands, even when empty, so channels are
        // discovered only once per process.
        if (adapters != null) {
            return adapters;
        }
        Context ctx = given != null ? given : EjoySDK.getInstance().getAppCtx();
        if (ctx == null) {
            // This empty map is not cached, so a later call that has a context still tries
            // discovery.
            return Collections.emptyMap();
        }
        Map<String, SDKProxyInterface> found = new LinkedHashMap<>();
        Bundle metaData = null;
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The map then stays empty and is still cached below, so discovery is not retried.
            LogUtil.e(TAG, "cannot read the manifest: " + e.getMessage());
        }
        if (metaData != null) {
            // TreeSet sorts the keys, giving a fixed channel order for init and for the listings,
            // whatever order the Bundle keeps.
            for (String key : new TreeSet<>(metaData.keySet())) {
                if (!key.startsWith(META_DATA_PREFIX)) {
                    continue;
                }
                // Final so the listener below can capture it; each adapter's answers are tagged
                // with its own channel.
                final String channel = key.substring(META_DATA_PREFIX.length());
                String className = metaData.getString(key);
                try {
                    // Needs a no-argument constructor this code can reach; an inaccessible or
                    // missing one raises a ReflectiveOperationException, which is caught below.
                    SDKProxyInterface adapter = (SDKProxyInterface) Class.forName(className)
                            .getDeclaredConstructor().newInstance();
                    // The listener is set before the adapter enters the map, and it replaces null
                    // params with {} before passing answers to SDKCall.
                    adapter.setListener(new SDKProxyInterface.Listener() {
                        @Override
                        public void onEvent(String type, JSONObject params, byte[] chunk) {
                            SDKCall.getIntance().onUnisdkEvent(channel, type,
                                    params != null ? params : new JSONObject(), chunk);
                        }

                        @Override
                        public void onAsyncCallback(String type, String cbid, JSONObject params, byte[] chunk) {
                            SDKCall.getIntance().onUnisdkAsyncCallback(channel, type, cbid,
                                    params != null ? params : new JSONObject(), chunk);
                        }
                    });
                    found.put(channel, adapter);
                    LogUtil.i(TAG, "channel " + channel + ": " + className);
                } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                    LogUtil.e(TAG, "channel " + channel + " adapter " + className + " cannot be created: " + e);
                }
            }
        }
        // Assigned only after the loop, inside the synchronized method, so no caller sees a partly
        // filled map.
        adapters = found;
        return adapters;
    }
}
