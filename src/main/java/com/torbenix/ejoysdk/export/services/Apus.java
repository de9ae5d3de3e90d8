package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin wrapper over the "apm-sdk-lua.apus" module. No argument is checked here; values go to
 * handler.invoke as given.
 */
public class Apus extends Service{
	public Apus(ISDK sdk) {super(sdk);}
	

    /**
     * Reads the login state from slot 0. optBoolean yields false when the slot is missing, so an
     * empty result reads as logged out.
     */
    public static abstract class ApusLoginFuncCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean args);
        public void onFailure() {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optBoolean(0));
            } catch (Exception e) {
                // Exceptions from onResult are only logged, and onFailure is not called for them.
                Log.w("Apus", "ApusLoginFuncCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        /**
         * Reported as not retained even though it is installed as a function, the same as the
         * logout callback.
         */
        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure();
        }
    }
    /**
     * @param func function():boolean && return login state
     */
    public void apusSetLoginFunc(ApusLoginFuncCallback func) {
        handler.invoke("apm-sdk-lua.apus", "set_login_func", func);
    }

    

    /**
     * Mirrors the login callback: slot 0 is the logout state, with false when missing.
     */
    public static abstract class ApusLogoutFuncCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean args);
        public void onFailure() {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optBoolean(0));
            } catch (Exception e) {
                Log.w("Apus", "ApusLogoutFuncCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure();
        }
    }
    /**
     * @param func function():boolean && return logout state
     */
    public void apusSetLogoutFunc(ApusLogoutFuncCallback func) {
        handler.invoke("apm-sdk-lua.apus", "set_logout_func", func);
    }


    /**
     * @param deltaTime number && delta time
     */
    public void apusEngineStatsUpdateDeltaTime(float deltaTime) {
        // The float is forwarded unchanged. Negative or non-finite values are not filtered here.
        handler.invoke("apm-sdk-lua.apus", "engine_stats_update_delta_time", deltaTime);
    }

    /**
     * @param deviceLevel integer && device level
     */
    public void apusSetDeviceLevel(int deviceLevel) {
        handler.invoke("apm-sdk-lua.apus", "set_device_level", deviceLevel);
    }

    /**
     * @param gameVer string && game version
     */
    public void apusSetGameVersion(String gameVer) {
        handler.invoke("apm-sdk-lua.apus", "set_game_version", gameVer);
    }

    /**
     * @param key string && label key
     * @param value string && label value
     */
    public void apusSetStaticLabel(String key, String value) {
        handler.invoke("apm-sdk-lua.apus", "set_static_label", key, value);
    }

    /**
     * @param type string && type name
     * @param values table && extend event k-v
     * @param eventIdentifier string && customize event id
     * @param eventTime string && customize event time
     * @param staticLabels table && static labels
     */
    public void apusEventPost(String type, JSONObject values, String eventIdentifier, String eventTime, JSONObject staticLabels) {
        // All five values go out positionally. eventIdentifier and eventTime stay strings, and
        // staticLabels is passed as a JSONObject.
        handler.invoke("apm-sdk-lua.apus", "event_post", type, values, eventIdentifier, eventTime, staticLabels);
    }

    /**
     * @param qualityLevel integer && quality level
     */
    public void apusSetQualityLevel(int qualityLevel) {
        handler.invoke("apm-sdk-lua.apus", "set_quality_level", qualityLevel);
    }

    /**
     * @param ns string && namespace
     */
    public void apusSetNamespace(String ns) {
        handler.invoke("apm-sdk-lua.apus", "set_namespace", ns);
    }
}
