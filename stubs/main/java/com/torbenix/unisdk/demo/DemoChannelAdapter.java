/*
 * Stand-in for a channel SDK (a sign-in and payment service of a store or publisher), which is
 * not part of this build. It is the adapter of the channel "demo" and keeps its state in memory;
 * every answer follows from what it is asked:
 *   init                      "init" {succ}
 *   login {"account": A}      "login" {succ, uid (from A), account, token}; no account: code 2
 *   logout                    "logout" {succ, uid}; not logged in: code 3
 *   pay(orderId, {"product_id"})  "pay" {succ false, code 4 "not paid"}: this stand-in takes no
 *                             money, so nothing is ever paid; not logged in: code 3
 *   setPlayerInfo(type, p)    kept under type
 *   exit                      "exit" {succ}: no exit dialog of its own, the game may quit
 *   cast "set_language" {"language": L}   kept, then an "event" {event: "language_changed", language}
 *   sync "get_user"           {succ, uid, account, language}; not logged in: code 3
 *   async "get_player_info"   {succ, player_info: {type: params}}
 * Other cast/sync/async types answer code 5 (sync and async) or are logged (cast). Before init
 * every call answers code 1.
 */
package com.torbenix.unisdk.demo;

import android.app.Activity;
import android.util.Log;

import com.torbenix.unisdk.SDKProxyInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoChannelAdapter implements SDKProxyInterface {
    private static final String TAG = "DemoChannel";

    private Listener listener;
    private boolean inited;
    private String account;
    private String uid;
    private String language = "";
    private final JSONObject playerInfo = new JSONObject();

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getSDKVersionName() {
        return "1.0.0";
    }

    @Override
    public List<String> getAbilities() {
        return Arrays.asList("login", "pay", "exit", "player_info");
    }

    @Override
    public void init(Activity activity, JSONObject params) {
        inited = true;
        listener.onEvent("init", answer(0, ""), null);
    }

    @Override
    public void login(JSONObject params) {
        if (!inited) {
            listener.onEvent("login", answer(1, "not initialised"), null);
            return;
        }
        String acc = params != null ? params.optString("account") : "";
        if (acc.isEmpty()) {
            listener.onEvent("login", answer(2, "missing account"), null);
            return;
        }
        account = acc;
        uid = UUID.nameUUIDFromBytes(("demo:" + acc).getBytes(StandardCharsets.UTF_8)).toString();
        JSONObject result = answer(0, "");
        put(result, "uid", uid);
        put(result, "account", account);
        put(result, "token", UUID.randomUUID().toString());
        listener.onEvent("login", result, null);
    }

    @Override
    public void logout() {
        if (uid == null) {
            listener.onEvent("logout", answer(inited ? 3 : 1, inited ? "not logged in" : "not initialised"), null);
            return;
        }
        JSONObject result = answer(0, "");
        put(result, "uid", uid);
        uid = null;
        account = null;
        listener.onEvent("logout", result, null);
    }

    @Override
    public void pay(String orderId, JSONObject params) {
        JSONObject result = uid == null
                ? answer(inited ? 3 : 1, inited ? "not logged in" : "not initialised")
                : answer(4, "not paid");
        put(result, "orderId", orderId);
        put(result, "product_id", params != null ? params.optString("product_id") : "");
        listener.onEvent("pay", result, null);
    }

    @Override
    public void setPlayerInfo(String type, JSONObject params) {
        put(playerInfo, type, params);
    }

    @Override
    public void exit() {
        uid = null;
        account = null;
        listener.onEvent("exit", answer(inited ? 0 : 1, inited ? "" : "not initialised"), null);
    }

    @Override
    public void jsonCast(String type, String json, byte[] chunk) {
        if (!"set_language".equals(type) || !inited) {
            Log.w(TAG, "cast " + type + " ignored");
            return;
        }
        language = parse(json).optString("language");
        JSONObject event = answer(0, "");
        put(event, "event", "language_changed");
        put(event, "language", language);
        listener.onEvent("event", event, null);
    }

    @Override
    public String jsonSyncCall(String type, String json, byte[] chunk) {
        if (!inited) {
            return answer(1, "not initialised").toString();
        }
        if (!"get_user".equals(type)) {
            return answer(5, "unknown call " + type).toString();
        }
        if (uid == null) {
            return answer(3, "not logged in").toString();
        }
        JSONObject result = answer(0, "");
        put(result, "uid", uid);
        put(result, "account", account);
        put(result, "language", language);
        return result.toString();
    }

    @Override
    public void jsonAsyncCall(String type, String cbid, String json, byte[] chunk) {
        JSONObject result;
        if (!inited) {
            result = answer(1, "not initialised");
        } else if (!"get_player_info".equals(type)) {
            result = answer(5, "unknown call " + type);
        } else {
            result = answer(0, "");
            try {
                put(result, "player_info", new JSONObject(playerInfo.toString()));
            } catch (JSONException e) {
                result = answer(5, e.getMessage());
            }
        }
        listener.onAsyncCallback(type, cbid, result, null);
    }

    private static JSONObject answer(int code, String msg) {
        JSONObject result = new JSONObject();
        put(result, "succ", code == 0);
        put(result, "code", code);
        put(result, "msg", msg);
        return result;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "put " + key + ": " + e.getMessage());
        }
    }
}
