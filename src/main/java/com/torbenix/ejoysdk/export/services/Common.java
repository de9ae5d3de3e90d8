/*
 * Exposes system-info, webview, config, package-info, time and album calls as Java methods. Each
 * method forwards a module name, a function name and its arguments to the inherited handler. The
 * getters that return a value use handler.syncInvoke with the expected result class. The rest use
 * handler.invoke, which returns nothing here; where a result is wanted, callback objects go last
 * in the argument list. Every nested callback extends SdkCallback<JSONArray> and converts the
 * first element of the result array with an org.json opt* accessor before calling the subclass's
 * onResult. onFail drops its code and message and calls onFailure.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common extends Service {

    public Common(ISDK v){
        super(v);
    }


    /**
     * Open url
     */
    public void openBrowser(String url) {
        // No callback is passed and invoke returns nothing, so the caller learns neither success
        // nor failure of opening the url.
        handler.invoke("ejoysdk", "Sysinfo.open_url",url);
    }

    /**
     * return cutout info
     */
    public JSONObject cutout(){
        // Returns the value directly, while cutoutAsync reports through CutoutAsyncCallback;
        // JSONObject.class tells syncInvoke which type to return.
        return handler.syncInvoke("ejoysdk","Sysinfo.cutout",JSONObject.class);
    }

    /**
     * Only the first array element is used: optJSONObject(0) yields null when the array is empty
     * or that element is not an object, so onResult must accept null.
     */
    public static abstract class CutoutAsyncCallback extends SdkCallback<JSONArray> {

        public abstract void onResult(JSONObject o);
        public void onFailure(){}
        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            // Any exception thrown by the subclass's onResult is caught and logged at warning
            // level, so it never propagates to whoever called onSuccess; every callback in this
            // class does the same.
            try {
                onResult(jsonArray.optJSONObject(0));
            }catch (Exception e){
                Log.w("Common", "CutoutAsyncCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        /**
         * The error code and message are dropped, so subclasses only learn that the call failed,
         * not why.
         */
        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }

    /**
     * return async, need provide a callback to handle result
     */
    public void cutoutAsync(CutoutAsyncCallback g){
        handler.invoke("ejoysdk","Sysinfo.cutout_async",g);
    }


    /**
     * 打开一个webview窗口
     *          url: 窗口的url.
     *          js_params: 传给前端的参数.
     *          win_params: 窗口的初始化参数.
     */
    public void openWebview(String url, JSONObject js_params, JSONObject win_params, JsCallback f, CloseCallback g) {
        // js_params and win_params are passed through unchanged, and f and g travel in the same
        // WebView.open request, so one call hands over both the JS callback and the close
        // callback.
        handler.invoke("ejoysdk", "WebView.open", url, js_params, win_params,f, g);
    }


    /**
     * Close webview window
     */
    public void closeWebview() {
        handler.invoke("ejoysdk", "WebView.close");
    }


    /**
     * The only callback in this class whose isRetained answers true; results are otherwise
     * unpacked the same way, the first array element as a JSONObject or null.
     */
    public static abstract class JsCallback extends SdkCallback<JSONArray> {

        public abstract void onResult(JSONObject o);

        public void onFailure(){}

        public final boolean isRetained(){ return true; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONObject(0));
            }catch (Exception e){
                Log.w("Common", "JsCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }


    /**
     * Passed as the last argument of openWebview; unpacking and failure handling match JsCallback,
     * but isRetained is false.
     */
    public static abstract class CloseCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject result);

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONObject(0));
            }catch (Exception e){
                Log.w("Common", "CloseCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public void onFailure(){}

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }

        @Override
        public final boolean isRetained(){ return false; }
    }


    /**
     * 异步查询游戏UI是否不可见
     */
    public void asyncIsGameUiInvisible(AsyncIsGameUiInvisibleCallback s) {
        handler.invoke("ejoysdk", "async_is_game_ui_invisible", s);
    }

    /**
     * optBoolean(0) gives true only for a boolean true or the string "true" in any case; a missing
     * element gives false, so an absent value and a real false look the same to onResult.
     */
    public static abstract class AsyncIsGameUiInvisibleCallback extends SdkCallback<JSONArray> {

        public abstract void onResult(boolean b);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optBoolean(0));
            }catch (Exception e){
                Log.w("Common", "AsyncIsGameUiInvisibleCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }


    /**
     * 取得关联的配置项，会返回 string 类型数据
     */
    public void getConfig(String key, GetConfigCallback f) {
        // Addresses the config module rather than ejoysdk and calls get_config, whereas Config's
        // getConfigAs* methods call get_config_orig_type on the same module.
        handler.invoke("native.modules.ejoysdk_config", "get_config", key, f);
    }


    /**
     * optString(0) never passes null to onResult: a number such as 5 arrives as "5", and a missing
     * element becomes optString's default.
     */
    public static abstract class GetConfigCallback extends SdkCallback<JSONArray> {

        public abstract void onResult(String s);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optString(0));
            }catch (Exception e){
                Log.w("Common", "GetConfigCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }
    /**
     * 获取当前应用的包的配置数据
     */
    public JSONObject getPkgInfo() {
        // Synchronous counterpart of asyncGetPkgInfo; both address the ejoysdk module, under
        // get_pkg_info and async_get_pkg_info.
        return handler.syncInvoke("ejoysdk", "get_pkg_info", JSONObject.class);
    }

    /**
     * async get pkg info
     */
    public void asyncGetPkgInfo(AsyncGetPkgInfoCallback f) {
        handler.invoke("ejoysdk", "async_get_pkg_info", f);
    }


    public static abstract class AsyncGetPkgInfoCallback extends SdkCallback<JSONArray> {

        public abstract void onResult(JSONObject o);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONObject(0));
            }catch (Exception e){
                Log.w("Common", "AsyncGetPkgInfoCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }


    /**
     * return ms
     */
    public long getTimeMs(){
        // syncInvoke returns a Long that is unboxed into the long return type, so a null result
        // throws NullPointerException here; the same holds for getTime, and for canOpenUrl and
        // supportSaveToAlbum with Boolean.
        return handler.syncInvoke("ejoysdk","time_ms",Long.class);
    }

    /**
     * return seconds
     */
    public long getTime(){
        // Same unboxing as getTimeMs; the two differ only in the remote function name, time versus
        // time_ms.
        return handler.syncInvoke("ejoysdk","time",Long.class);
    }


    /**
     * 检查是否支持打开指定url
     */
    public boolean canOpenUrl(String url) {
        // The url goes after the result class, so the arguments meant for the remote function
        // follow the type token.
        return handler.syncInvoke("ejoysdk", "Sysinfo.can_open_url", Boolean.class, url);
    }

    /**
     * 异步检查是否支持打开指定url
     */
    public void asyncCanOpenUrl(String url, AsyncCanOpenUrlCallback f) {
        handler.invoke("ejoysdk", "Sysinfo.async_can_open_url", url, f);
    }


    public static abstract class AsyncCanOpenUrlCallback extends SdkCallback<JSONArray> {

        public abstract void onResult(boolean b);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optBoolean(0));
            }catch (Exception e){
                Log.w("Common", "AsyncCanOpenUrlCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }

    /**
     * 是否支持保存到相册
     */
    public boolean supportSaveToAlbum(){
        return handler.syncInvoke("ejoysdk", "support_save_to_album", Boolean.class);
    }

    public void saveToAlbum(String file,boolean is_image,SaveToAlbumAsyncCallback f)  {
        // is_image is autoboxed to Boolean for invoke, and the result comes back through f as the
        // first element of the array.
        handler.invoke("ejoysdk", "save_to_album", file, is_image, f);
    }

    public static abstract class SaveToAlbumAsyncCallback extends SdkCallback<JSONArray> {

        public abstract void onResult(JSONObject o);

        public void onFailure(){}

        public final boolean isRetained(){ return false; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONObject(0));
            }catch (Exception e){
                Log.w("Common", "SaveToAlbumAsyncCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int i, String s) {
            onFailure();
        }
    }


}
