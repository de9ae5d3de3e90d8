/*
 * Decides, for each plugin call, between dispatching now, failing now, or queuing until the zip
 * preload reaches a terminal state. call validates its arguments, packs params into a Bundle, and
 * then checks these cases in order: a non-Activity context, plugin readiness, whether the manager
 * class is present, zip FAILED, and zip SUCCESS. Any call that falls through is added to a shared
 * static queue, and the preloader is asked to make sure it is running. onDispatchPendingCall
 * drains that queue, either failing every entry or dispatching entries in insertion order.
 * Dispatch prefers EjoyPluginManager.luaCall through reflection, with the AsyncCallback wrapped in
 * a dynamic proxy, and falls back to PluginCall.call.
 */
package com.torbenix.shadow_plugin_adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbenix.shadow.lib.AsyncCallback;
import com.torbenix.shadow.lib.PluginCall;
import com.torbenix.shadow.lib.PluginReadiness;
import com.torbenix.shadow.lib.ReflectUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * {@link PluginAdapter#call} 的路由判定（直接 dispatch / 等 zip 入队 / luaCall 或 plugin_lib.PluginCall）。
 * 队列由 {@link #onDispatchPendingCall(boolean, int, String)} 在 zip 终态时 flush。
 */
final class PluginCallImpl {

    /**
     * Reuses PluginHostImpl's class name, so the classpath check here and the reflective calls
     * both look up the same class.
     */
    private static final String EJOY_PLUGIN_MANAGER = PluginHostImpl.EJOY_PLUGIN_MANAGER;

    /**
     * Interface that luaCall takes as its last parameter; it is loaded by name and implemented
     * with a Proxy.
     */
    private static final String EJOY_ENTER_CALLBACK = "com.torbenix.shadow.lib.EjoyEnterCallback";

    /**
     * Thread-safe FIFO queue; call adds to it and onDispatchPendingCall drains it. Entries keep
     * their Activity reference until they are polled.
     */
    private static final ConcurrentLinkedQueue<PendingCall> sPendingWhileZipLoading =
            new ConcurrentLinkedQueue<>();

    /**
     * One deferred call. params is already the wire Bundle built by paramsToWireBundle, so
     * dequeuing does not serialize again.
     */
    private static final class PendingCall {
        final Activity activity;
        final String pluginName;
        final String action;
        final Bundle params;
        final AsyncCallback<JSONObject> callback;

        PendingCall(
                Activity activity,
                String pluginName,
                String action,
                Bundle params,
                AsyncCallback<JSONObject> callback) {
            this.activity = activity;
            this.pluginName = pluginName;
            this.action = action;
            this.params = params;
            this.callback = callback;
        }
    }

    private PluginCallImpl() {
    }

    /**
     * 统一启动入口：插件已就绪直接 dispatch；否则<b>zip 未 SUCCESS 一律排队</b>并在终态时 flush；已 FAILED 直接 onFail。
     */
    static void call(
            Context context,
            String pluginName,
            String action,
            JSONObject params,
            AsyncCallback<JSONObject> callback) {
        // A null callback is only logged, because every other outcome, success or failure, is
        // reported through the callback.
        if (callback == null) {
            ShadowAdapterLog.w("call", "ignored callback=null");
            return;
        }
        // Each argument validation failure uses code 305 and happens before any routing or
        // queuing.
        if (context == null) {
            callback.onFail(305, "call missing context");
            return;
        }
        if (TextUtils.isEmpty(pluginName)) {
            callback.onFail(305, "call missing pluginName");
            return;
        }
        if (TextUtils.isEmpty(action)) {
            callback.onFail(305, "call missing action");
            return;
        }

        // Built before routing so every branch, including the queue, carries the same Bundle.
        Bundle wireBundleIntern = paramsToWireBundle(params);
        // Non-Activity contexts skip the readiness, manager and zip checks, because luaCall is
        // only called with an Activity.
        if (!(context instanceof Activity)) {
            ShadowAdapterLog.i("call", "non-Activity context → plugin_lib.PluginCall plugin=" + pluginName
                            + " action=" + action);
            PluginCall.call(context, pluginName, action, wireBundleIntern, callback);
            return;
        }
        Activity activity = (Activity) context;

        // 插件已就绪（PluginReadiness）→ 直接 dispatch，不等 zip preload
        if (PluginReadiness.isPluginReady(pluginName)) {
            ShadowAdapterLog.i("call", "dispatch immediate (plugin ready) plugin=" + pluginName + " action=" + action
                    + " zipPhase=" + ShadowAdapterLog.phaseLabel(PluginPreloaderImpl.currentPhase()));
            // This path does not wait for the zip, but dispatchCall2Plugin may still reject it
            // with 305 if the zip is SUCCESS and init has not succeeded.
            dispatchCall2Plugin(activity, pluginName, action, wireBundleIntern, callback);
            return;
        }

        // With no manager class there is no preload gate. Dispatch then ends in PluginCall,
        // because tryLuaCallViaEjoyPluginManager returns false.
        if (!isEjoyPluginManagerOnClasspath()) {
            ShadowAdapterLog.i("call", "EjoyPluginManager absent → direct plugin_lib plugin=" + pluginName
                    + " action=" + action);
            dispatchCall2Plugin(activity, pluginName, action, wireBundleIntern, callback);
            return;
        }

        // Once the preload is FAILED, new calls fail at once with 310 instead of joining the
        // queue.
        if (PluginPreloaderImpl.isFailed()) {
            ShadowAdapterLog.w("call", "onFail zip preload already FAILED plugin=" + pluginName + " action="
                            + action);
            callback.onFail(
                    310,
                    "plugin zip preload failed earlier");
            return;
        }

        // zip 已 SUCCESS → 直接 dispatch
        if (PluginPreloaderImpl.isSuccess()) {
            ShadowAdapterLog.i("call", "dispatch immediate (zip SUCCESS) plugin=" + pluginName + " action=" + action);
            // Can still end in 305 if the manager's init has not completed; see the guard in
            // dispatchCall2Plugin.
            dispatchCall2Plugin(activity, pluginName, action, wireBundleIntern, callback);
            return;
        }

        // zip 未 SUCCESS：入队，zip 终态时按入队顺序 flush
        sPendingWhileZipLoading.add(new PendingCall(activity, pluginName, action, wireBundleIntern, callback));
        ShadowAdapterLog.i("call", "ENQUEUE wait zip preload plugin=" + pluginName + " action=" + action
                + " queueSize=" + sPendingWhileZipLoading.size()
                + " zipPhase=" + ShadowAdapterLog.phaseLabel(PluginPreloaderImpl.currentPhase()));
        // Passes the application context when one exists, and the Activity otherwise.
        PluginPreloaderImpl.ensureRunning(
                activity.getApplicationContext() != null ? activity.getApplicationContext() : context);
    }

    /** 按当前链路条件决定立即走 luaCall / plugin_lib.PluginCall 并执行。 */
    private static void dispatchCall2Plugin(
            Activity activity,
            String pluginName,
            String action,
            Bundle wireBundleIntern,
            AsyncCallback<JSONObject> callback) {
        // Blocks only when the zip is SUCCESS and init is not done. While the zip is still
        // loading, as in the plugin-ready branch, init is not checked. Without the manager class
        // the condition is false.
        if (isEjoyPluginManagerOnClasspath()
                && PluginPreloaderImpl.isSuccess()
                && !PluginHostImpl.isInitSucceeded()) {
            ShadowAdapterLog.w("call", "block dispatch init not done plugin=" + pluginName + " action=" + action);
            callback.onFail(305, "call before EjoyPluginManager init completed");
            return;
        }
        // A true result means the lua path has taken over the callback, including its own 309
        // failures. PluginCall is reached only when either reflected class cannot be loaded.
        if (tryLuaCallViaEjoyPluginManager(activity, pluginName, action, wireBundleIntern, callback)) {
            return;
        }
        ShadowAdapterLog.i("call", "plugin_lib.PluginCall plugin=" + pluginName + " action=" + action);
        PluginCall.call(activity, pluginName, action, wireBundleIntern, callback);
    }

    private static boolean isEjoyPluginManagerOnClasspath() {
        return ReflectUtil.isClassAvailable(EJOY_PLUGIN_MANAGER);
    }

    private static Object newEjoyEnterCallbackProxy(
            Class<?> callbackInterface,
            AsyncCallback<JSONObject> outerCallback) {
        // Maps the manager's callback interface onto AsyncCallback. Only onPluginAsyncResult
        // reaches outerCallback; loading-view and enter-complete notifications are dropped.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String mn = method.getName();
                if ("onPluginAsyncResult".equals(mn)) {
                    if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
                        outerCallback.onSuccess((JSONObject) args[0]);
                    } else {
                        outerCallback.onFail(
                                306,
                                "onPluginAsyncResult missing JSONObject");
                    }
                    return null;
                }
                if ("onShowLoadingView".equals(mn)
                        || "onCloseLoadingView".equals(mn)
                        || "onEnterComplete".equals(mn)) {
                    return null;
                }
                // Object methods are answered by proxy identity, because the handler has no target
                // object to delegate to.
                if ("equals".equals(mn) && args != null && args.length == 1) {
                    return proxy == args[0];
                }
                if ("hashCode".equals(mn)) {
                    return System.identityHashCode(proxy);
                }
                if ("toString".equals(mn)) {
                    return "EjoyEnterCallbackProxy";
                }
                // Any other interface method gets whatever ReflectUtil supplies as the default for
                // its return type.
                return ReflectUtil.proxyMethodDefaultValue(method.getReturnType());
            }
        };
        // A null return makes tryLuaCallViaEjoyPluginManager fail the call with 309.
        try {
            return Proxy.newProxyInstance(
                    callbackInterface.getClassLoader(),
                    new Class<?>[]{callbackInterface},
                    handler);
        } catch (Throwable t) {
            ShadowAdapterLog.e("call", "EjoyEnterCallback proxy failed", t);
            return null;
        }
    }

    /** 由 zip 终态触发：SUCCESS 时按入队顺序 dispatch；FAILED 时逐条 onFail。 */
    static void onDispatchPendingCall(boolean success, int failCode, String failMsg) {
        // The size is read only for the log. The loops poll until the queue is empty, so calls
        // added during the drain are handled too.
        int n = sPendingWhileZipLoading.size();
        if (!success) {
            ShadowAdapterLog.w("call", "FLUSH queue on zip FAIL pending=" + n + " code=" + failCode + " msg=" + failMsg);
            PendingCall item;
            // Uses failCode, or 310 when it is 0, and a default message when failMsg is null. For
            // example, (false, 0, null) gives onFail(310, "plugin zip preload failed") for each
            // entry.
            while ((item = sPendingWhileZipLoading.poll()) != null) {
                item.callback.onFail(
                        failCode != 0 ? failCode : 310,
                        failMsg != null ? failMsg : "plugin zip preload failed");
            }
            return;
        }
        ShadowAdapterLog.i("call", "FLUSH queue on zip SUCCESS pending=" + n + " → dispatch in order");
        PendingCall item;
        // Each entry goes back through dispatchCall2Plugin. If the preloader already reports
        // SUCCESS and init has not succeeded, the entries fail with 305 instead of reaching the
        // plugin.
        while ((item = sPendingWhileZipLoading.poll()) != null) {
            tryDispatchPendingCall(item);
        }
    }

    /**
     * Returns a Bundle with one key, pluginActionParamsJson. Null or empty params become "{}";
     * otherwise the value is params.toString().
     */
    private static Bundle paramsToWireBundle(JSONObject params) {
        Bundle extra = new Bundle();
        String wireParamsJson = "{}";
        if (params != null && params.length() != 0) {
            wireParamsJson = params.toString();
        }
        extra.putString("pluginActionParamsJson", wireParamsJson);
        return extra;
    }

    /**
     * size on ConcurrentLinkedQueue traverses the queue and can be out of date under concurrent
     * use.
     */
    static int pendingZipCallQueueSize() {
        return sPendingWhileZipLoading.size();
    }

    private static void tryDispatchPendingCall(PendingCall pendingCall) {
        Activity activity = pendingCall.activity;
        // An Activity that finished while waiting gets a 305 failure instead of a dispatch.
        if (activity == null || activity.isFinishing()) {
            ShadowAdapterLog.w("call", "DEQUEUE skip activity finished plugin=" + pendingCall.pluginName
                            + " action=" + pendingCall.action);
            pendingCall.callback.onFail(
                    305,
                    "activity finished while waiting for zip preload");
            return;
        }
        ShadowAdapterLog.i("call", "DEQUEUE execute plugin=" + pendingCall.pluginName
                        + " action=" + pendingCall.action + " remaining≈"
                        + sPendingWhileZipLoading.size());
        dispatchCall2Plugin(
                activity,
                pendingCall.pluginName,
                pendingCall.action,
                pendingCall.params,
                pendingCall.callback);
    }

    private static boolean tryLuaCallViaEjoyPluginManager(
            Activity activity,
            String pluginName,
            String action,
            Bundle wireBundleIntern,
            AsyncCallback<JSONObject> callback) {
        Class<?> ejoyPluginManagerClass = ReflectUtil.loadClassOrNull(EJOY_PLUGIN_MANAGER);
        // Returning false here sends dispatchCall2Plugin to PluginCall.
        if (ejoyPluginManagerClass == null) {
            return false;
        }
        Class<?> callbackIface = ReflectUtil.loadClassOrNull(EJOY_ENTER_CALLBACK);
        if (callbackIface == null) {
            ShadowAdapterLog.w("call", EJOY_ENTER_CALLBACK + " missing → plugin_lib fallback");
            return false;
        }
        Object enterCallback = newEjoyEnterCallbackProxy(callbackIface, callback);
        if (enterCallback == null) {
            callback.onFail(309, "cannot build EjoyEnterCallback proxy");
            return true;
        }
        // Any throwable from getInstance or luaCall is reported as 309 with a summary. The method
        // still returns true, so the PluginCall fallback is not tried.
        try {
            Object manager = ReflectUtil.invokeStatic(ejoyPluginManagerClass, "getInstance", new Class<?>[0]);
            ShadowAdapterLog.i("call", "EjoyPluginManager.luaCall plugin=" + pluginName + " action=" + action);
            ReflectUtil.invokeInstance(
                    manager,
                    "luaCall",
                    new Class<?>[]{Activity.class, String.class, String.class, Bundle.class, callbackIface},
                    activity,
                    pluginName,
                    action,
                    wireBundleIntern,
                    enterCallback);
        } catch (Throwable t) {
            ShadowAdapterLog.e("call", "luaCall invoke failed plugin=" + pluginName, t);
            callback.onFail(
                    309,
                    "luaCall failed: " + ReflectUtil.throwableSummary(t));
        }
        return true;
    }
}
