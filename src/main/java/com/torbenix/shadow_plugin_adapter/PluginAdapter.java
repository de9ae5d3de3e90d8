package com.torbenix.shadow_plugin_adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.torbenix.shadow.lib.AsyncCallback;

import org.json.JSONObject;

/**
 * <b>插件加载适配入口</b>：封装 {@code EjoyPluginManager} 与 {@link com.torbenix.shadow.lib.PluginCall}，供宿主 App 集成。
 *
 * <p>{@code EjoyPluginManager} 不在 classpath 时，{@link #onApplicationCreate} / {@link #onActivityResult} /
 * {@link #onAttachBaseContext} 为无操作。</p>
 */
public final class PluginAdapter {

    public static final String LOG_TAG = "ShadowPluginAdapter";

    /**
     * Static facade only; every method forwards to PluginHostImpl, PluginPreloaderImpl or
     * PluginCallImpl.
     */
    private PluginAdapter() {
    }

    /**
     * 转发到 {@code EjoyPluginManager.onApplicationCreate(Application)}。
     */
    public static void onApplicationCreate(Application application) {
        PluginHostImpl.onApplicationCreate(application);
    }

    /**
     * 转发到 {@code EjoyPluginManager.onAttachBaseContext(Context)}。
     */
    public static void onAttachBaseContext(Context base) {
        PluginHostImpl.onAttachBaseContext(base);
    }

    /**
     * 在宿主 {@code Activity.onActivityResult} 中调用，转发给 {@code EjoyPluginManager} 实例。
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A null activity is ignored, as is the call when EjoyPluginManager is absent. Bridge
        // errors are logged, never thrown.
        PluginHostImpl.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * 设置宿主监听：zip preload 结果与插件加载结果。
     */
    public static void setHostListener(PluginAdapter.HostListener listener) {
        PluginPreloaderImpl.setHostListener(listener);
    }

    /**
     * 设置宿主调度器，适配层通过它排队执行后台任务（如 {@code EjoyPluginManager.init}）。
     */
    public static void setHostScheduler(PluginAdapter.HostScheduler scheduler) {
        PluginPreloaderImpl.setHostScheduler(scheduler);
    }

    /**
     * 触发插件 zip 预加载。
     */
    public static void preload(Context context, String assetDir) {
        PluginPreloaderImpl.preload(context, assetDir);
    }

    /**
     * 确保 zip 预加载已启动。
     */
    public static void ensureZipPreloadRunning(Context context) {
        PluginPreloaderImpl.ensureRunning(context);
    }

    /**
     * 宿主自行完成 zip 预加载后上报结果。
     *
     * @param success 是否成功
     * @param failCode 失败时的错误码
     * @param failMsg 失败原因
     */
    public static void onZipPreloadFinishedFromHost(boolean success, int failCode, String failMsg) {
        PluginPreloaderImpl.onZipPreloadFinishedFromHost(success, failCode, failMsg);
    }

    /**
     * 判断 zip 预加载是否已成功
     */
    public static boolean isZipPreloadSuccess() {
        return PluginPreloaderImpl.isSuccess();
    }

    /**
     * 判断 zip 预加载是否正在进行
     */
    public static boolean isZipPreloadRunning() {
        return PluginPreloaderImpl.isRunning();
    }

    /**
     * 判断 zip 预加载是否处于空闲状态
     */
    public static boolean isZipPreloadIdle() {
        return PluginPreloaderImpl.isIdle();
    }

    /**
     * 判断 zip 预加载是否已失败
     */
    public static boolean isZipPreloadFailed() {
        return PluginPreloaderImpl.isFailed();
    }

    /**
     * 统一启动入口。
     *
     * <h3>流程</h3>
     * <ol>
     *   <li>非 Activity 的 context → 直接 {@code plugin_lib.PluginCall}</li>
     *   <li>插件已就绪（{@link com.torbenix.shadow.lib.PluginReadiness}）→ 直接 dispatch</li>
     *   <li>{@code EjoyPluginManager} 不在 classpath → 直接 dispatch，不入队</li>
     *   <li>zip 已 FAILED → 直接 onFail</li>
     *   <li>zip 已 SUCCESS → 直接 dispatch（luaCall 或 plugin_lib.PluginCall）</li>
     *   <li>其他情况 → 入队并确保 zip 预加载已启动，zip 终态时按入队顺序 flush</li>
     * </ol>
     */
    public static void call(Context context, String pluginName, String call, AsyncCallback<JSONObject> callback) {
        // A null params is sent as the JSON text "{}" under pluginActionParamsJson, so the plugin
        // always receives that key.
        PluginCallImpl.call(context, pluginName, call, null, callback);
    }

    /**
     * 与 {@link #call(Context, String, String, AsyncCallback)} 相同，但将 {@code params} 序列化为 JSON，
     * 以 {@code pluginActionParamsJson} 为键放入传给插件的 Bundle。
     */
    public static void call(
            Context context,
            String pluginName,
            String call,
            JSONObject params,
            AsyncCallback<JSONObject> callback) {
        PluginCallImpl.call(context, pluginName, call, params, callback);
    }

    /** 宿主调度器。 */
    public interface HostScheduler {
        /**
         * When init cannot be scheduled here, it clears its running flag and reports 305
         * "HostScheduler not set" on the main thread.
         */
        void schedule(Runnable task);
    }

    /** 宿主侧结果监听。 */
    public interface HostListener {
        /**
         * 宿主 zip 预加载结果。
         */
        void onHostPreloadResult(boolean success, int code, String msg);

        /**
         * 插件加载结果。
         */
        void onPluginLoadResult(String pluginName, boolean success, int code, String msg);
    }

    /**
     * Used by PluginHostImpl.init. Results of the scheduled init arrive on the main thread.
     * Null-context, missing-class and already-running failures arrive synchronously on the
     * caller's thread.
     */
    interface HostInitCallback {
        void onSuccess();

        void onFail(int code, String msg);
    }
}
