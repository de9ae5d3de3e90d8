/*
 * Reads and writes configuration entries through the native.modules.ejoysdk_config module. All six
 * typed getters send the same get_config_orig_type request with the key and differ only in the
 * callback they pass. Each callback type converts the first element of the result array with a
 * different org.json accessor before calling onResult. Every setConfig overload sends set_config
 * with the key and value and no callback, so the Java parameter type only decides what object is
 * handed to invoke. Failures reach onFailure with code and message dropped, and exceptions from
 * onResult are logged instead of rethrown.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config extends Service{

    public Config(ISDK v){
        super(v);
    }

    /**
     * 取得关联的配置项，会返回原始数据类型的值
     */
    public void getConfigAsMap(String key, GetConfigAsMapCallback f) {
        // The remote request is identical across getConfigAs*, so asking for the wrong shape does
        // not fail remotely; the mismatch shows only in the callback's conversion, here a null
        // JSONObject when the value is not an object.
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, f);
    }

    /**
     * 取得关联的配置项，会返回原始数据类型的值
     */
    public void getConfigAsString(String key, GetConfigAsStringCallback f) {
        // A non-string value is converted by optString, so a stored 12 arrives as "12" and a
        // stored true as "true".
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, f);
    }


    /**
     * 取得关联的配置项，会返回原始数据类型的值
     */
    public void getConfigAsArray(String key, GetConfigAsArrayCallback f) {
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, f);
    }


    /**
     * 取得关联的配置项，会返回原始数据类型的值
     */
    public void getConfigAsInt(String key, GetConfigAsIntCallback f) {
        // optInt truncates numbers and parses numeric strings, so a stored 3.7 arrives as 3;
        // anything it cannot convert becomes 0, which cannot be told apart from a stored 0.
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, f);
    }


    /**
     * 取得关联的配置项，会返回原始数据类型的值
     */
    public void getConfigAsFloat(String key, GetConfigAsFloatCallback f) {
        // optDouble yields NaN when the value cannot be read as a number; the float cast keeps NaN
        // and rounds other values to float precision, so 0.1 becomes 0.1f.
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, f);
    }


    /**
     * 取得关联的配置项，会返回原始数据类型的值
     */
    public void getConfigAsBool(String key, GetConfigAsBoolCallback f) {
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, f);
    }




    /**
     * 修改关联的配置项
     */
    public void setConfig(String key, boolean v){
        // No callback is passed, so neither success nor failure of the write is reported; in this
        // class, a later getConfigAs* call is the only way to see the stored value.
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, v);
    }
    /**
     * 修改关联的配置项
     */
    public void setConfig(String key, int v){
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, v);
    }
    /**
     * 修改关联的配置项
     */
    public void setConfig(String key, float v){
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, v);
    }
    /**
     * 修改关联的配置项
     */
    public void setConfig(String key, String v){
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, v);
    }
    /**
     * 修改关联的配置项
     */
    public void setConfig(String key, JSONObject v){
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, v);
    }
    /**
     * 修改关联的配置项
     */
    public void setConfig(String key, JSONArray v){
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, v);
    }



    /**
     * optJSONArray(0) returns null when the first element is missing or is not an array, so
     * onResult must accept null.
     */
    public static abstract class GetConfigAsArrayCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray value);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONArray(0));
            }catch (Exception e){
                Log.w("Config", "GetConfigAsArrayCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }

    /**
     * optBoolean accepts a boolean or the strings "true" and "false" in any case; any other value,
     * or none, becomes false.
     */
    public static abstract class GetConfigAsBoolCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean value);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optBoolean(0));
            }catch (Exception e){
                Log.w("Config", "GetConfigAsBoolCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }

    public static abstract class GetConfigAsFloatCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(float value);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult((float)jsonArray.optDouble(0));
            }catch (Exception e){
                Log.w("Config", "GetConfigAsFloatCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }

    public static abstract class GetConfigAsIntCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(int value);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optInt(0));
            }catch (Exception e){
                Log.w("Config", "GetConfigAsIntCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }

    /**
     * isRetained is false here, as in every callback of this class, whereas the friend-event
     * callbacks in FriendHandlers answer true.
     */
    public static abstract class GetConfigAsMapCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject value);

        public void onFailure(){}

        public final boolean isRetained(){ return  false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONObject(0));
            }catch (Exception e){
                Log.w("Config", "GetConfigAsMapCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }

    /**
     * optString(0) never hands null to onResult; a missing element becomes optString's default,
     * and numbers arrive as their text form.
     */
    public static abstract class GetConfigAsStringCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(String value);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optString(0));
            }catch (Exception e){
                Log.w("Config", "GetConfigAsStringCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }

}
