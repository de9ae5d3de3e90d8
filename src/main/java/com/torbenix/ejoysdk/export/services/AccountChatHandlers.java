/*
 * Defines callback types for pushes from account chat and bundles them into AccChatListener, a
 * HashMap from event key to callback object. Each callback decodes a positional JSONArray in
 * onSuccess and reports isRetained true, unlike the one-shot request callbacks in AccountChat.
 * AccChatListener's constructor registers four callbacks that forward to its abstract methods, so
 * a subclass only implements those five methods. The finished map is passed either to accChatInit
 * or to InitParamsBuilder.enableChat, which stores it under "acc_chat".
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountChatHandlers extends Service{
	public AccountChatHandlers(ISDK sdk) {super(sdk);}
	

    /**
     * Decodes like the account chat request callbacks: [true, map] goes to onResult, and anything
     * else goes to onFailure with index 1 as the code and index 2 as the message.
     */
    public static abstract class OnLogin extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean isSuccess, JSONObject map);
        public void onFailure(boolean isSuccess, int errorCode, String message) {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean is_success = result.optBoolean(0);
                JSONObject map = result.optJSONObject(1);
                if (is_success) {
                    onResult(is_success, map);
                    return;
                }
            } catch (Exception e) {
                Log.w("AccountChatHandlers", "OnLogin#onSuccess exception found, msg: " + e.getMessage());
            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final boolean isRetained() { return true; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure(false, 0, null);
        }
    }
    /**
     * Has no success flag: index 0 is the account id and index 1 the session id, each falling back
     * to optString's default when missing. A malformed reply therefore still reaches onResult.
     */
    public static abstract class InfoOffline extends SdkCallback<JSONArray> {
        public abstract void onResult(String accountId, String sessionId);
        public void onFailure() {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optString(0), result.optString(1));
            } catch (Exception e) {
                Log.w("AccountChatHandlers", "InfoOffline#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final boolean isRetained() { return true; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure();
        }
    }
    /**
     * Passes index 0 as an array, or null when it is not one. InfoSystemMsg below decodes the same
     * way.
     */
    public static abstract class InfoPersonalMsg extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray plist);
        public void onFailure() {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optJSONArray(0));
            } catch (Exception e) {
                Log.w("AccountChatHandlers", "InfoPersonalMsg#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final boolean isRetained() { return true; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure();
        }
    }
    public static abstract class InfoSystemMsg extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray slist);
        public void onFailure() {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optJSONArray(0));
            } catch (Exception e) {
                Log.w("AccountChatHandlers", "InfoSystemMsg#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final boolean isRetained() { return true; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure();
        }
    }
    
    /**
     * Subclasses must implement all five abstract methods. onFailLogin receives only OnLogin
     * failures, because the other three anonymous callbacks keep the empty default onFailure.
     */
    public static abstract class AccChatListener extends HashMap<String,Object> {
        abstract public void onLogin(boolean isSuccess, JSONObject map);
        abstract public void onFailLogin(boolean isSuccess, int errorCode, String message);
        abstract public void infoOffline(String accountId, String sessionId);
        abstract public void infoPersonalMsg(JSONArray list);
        abstract public void infoSystemMsg(JSONArray list);

        public AccChatListener() {
            // Each key is fixed here. Because this is a plain HashMap, putting another value under
            // the same key after construction replaces that callback.
            this.put("on_login", new OnLogin() {
                @Override
                public void onResult(boolean isSuccess, JSONObject map) {
                    // Runs only with isSuccess true, since OnLogin sends false replies to
                    // onFailure.
                    onLogin(isSuccess, map);
                }

                @Override
                public void onFailure(boolean isSuccess, int errorCode, String message) {
                    onFailLogin(isSuccess, errorCode, message);
                }
            });
            this.put("info_personal_msg", new InfoPersonalMsg() {
                @Override
                public void onResult(JSONArray plist) {
                    infoPersonalMsg(plist);
                }
            });
            this.put("info_offline", new InfoOffline() {
                @Override
                public void onResult(String accountId, String sessionId) {
                    infoOffline(accountId, sessionId);
                }
            });
            this.put("info_system_msg", new InfoSystemMsg() {
                @Override
                public void onResult(JSONArray slist) {
                    infoSystemMsg(slist);
                }
            });
        }
    }
    /**
     * Passes the listener map itself as the single argument to acc_chat_init in native.core.init.
     */
    public void accChatInit(AccChatListener cb) {
        handler.invoke("native.core.init", "acc_chat_init", cb);
    }


}
