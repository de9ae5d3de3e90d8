package com.torbenix.unisdk;

import android.app.Activity;

import java.util.List;

import org.json.JSONObject;

/**
 * A channel adapter: the app's bridge to one channel SDK (a sign-in and payment service). The app
 * ships an adapter by naming its class in a manifest meta-data entry
 * {@code com.torbenix.unisdk.adapter.<channel name>}; the class has a public no-argument
 * constructor. {@link SDKProxy} routes Lua's calls for that channel here, and the adapter answers
 * through the {@link Listener} that the proxy sets before any other call.
 */
public interface SDKProxyInterface {

    /** Where an adapter hands its answers. */
    interface Listener {
        /**
         * An answer or a notice of the channel; type is one of "init", "login", "logout", "pay",
         * "exit" and "event".
         */
        void onEvent(String type, JSONObject params, byte[] chunk);

        /** The answer to {@link #jsonAsyncCall} under its cbid. */
        void onAsyncCallback(String type, String cbid, JSONObject params, byte[] chunk);
    }

    void setListener(Listener listener);

    String getSDKVersionName();

    /** What the channel can do, e.g. "login", "pay". */
    List<String> getAbilities();

    /** Answered with an "init" event. */
    void init(Activity activity, JSONObject params);

    /** Answered with a "login" event. */
    void login(JSONObject params);

    /** Answered with a "logout" event. */
    void logout();

    /** Answered with a "pay" event. */
    void pay(String orderId, JSONObject params);

    void setPlayerInfo(String type, JSONObject params);

    /** Answered with an "exit" event. */
    void exit();

    /** A call that takes no answer. */
    void jsonCast(String type, String json, byte[] chunk);

    /** A call answered at once: JSON text, or null. */
    String jsonSyncCall(String type, String json, byte[] chunk);

    /** A call answered later through {@link Listener#onAsyncCallback} with the same cbid. */
    void jsonAsyncCall(String type, String cbid, String json, byte[] chunk);
}
