package com.torbenix.shadow.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Calls an action of a plug-in that the app ships (see {@link PluginReadiness} for how a plug-in
 * is found). The plug-in's entry class has a public no-argument constructor and a method
 * {@code call(Context context, String action, Bundle params, AsyncCallback<JSONObject> callback)}
 * that answers through the callback. The callback is answered once, on the main thread.
 */
public final class PluginCall {
    /** The app ships no such plug-in, or it cannot be loaded. */
    public static final int CODE_PLUGIN_NOT_FOUND = 307;
    /** The plug-in has no call entry, or its call threw. */
    public static final int CODE_PLUGIN_CALL_FAILED = 308;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private PluginCall() {
    }

    public static void call(Context context, String pluginName, String action, Bundle params,
            AsyncCallback<JSONObject> callback) {
        final AsyncCallback<JSONObject> once = onMainOnce(pluginName, action, callback);
        Object plugin = PluginReadiness.loadPlugin(context, pluginName);
        if (plugin == null) {
            once.onFail(CODE_PLUGIN_NOT_FOUND, "plugin not found: " + pluginName);
            return;
        }
        try {
            ReflectUtil.invokeInstance(plugin, "call",
                    new Class<?>[]{Context.class, String.class, Bundle.class, AsyncCallback.class},
                    context, action, params != null ? params : new Bundle(), once);
        } catch (Throwable t) {
            Log.w(PluginReadiness.TAG, "plugin " + pluginName + " action " + action + " failed", t);
            once.onFail(CODE_PLUGIN_CALL_FAILED, "plugin call failed: " + ReflectUtil.throwableSummary(t));
        }
    }

    private static AsyncCallback<JSONObject> onMainOnce(final String pluginName, final String action,
            final AsyncCallback<JSONObject> callback) {
        final AtomicBoolean answered = new AtomicBoolean();
        return new AsyncCallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject result) {
                if (claim()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }

            @Override
            public void onFail(final int code, final String msg) {
                if (claim()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(code, msg);
                        }
                    });
                }
            }

            private boolean claim() {
                if (answered.compareAndSet(false, true)) {
                    return true;
                }
                Log.w(PluginReadiness.TAG, "plugin " + pluginName + " action " + action + " answered twice; ignored");
                return false;
            }
        };
    }

    private static void post(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sMainHandler.post(r);
        }
    }
}
