/*
 * Forwards lifecycle events to a manager class reached only through reflection, and runs that
 * manager's one-time initialization. The three forwarding methods look up the class by name on
 * every call, return quietly when it is absent, and log instead of rethrowing failures. init
 * checks and sets shared flags under LOCK, so at most one initialization runs and a success is
 * remembered. It then hands runInitReflect to the host scheduler via PluginPreloaderImpl.
 * runInitReflect calls getInstance and init with a proxy of the host callback interface, whose
 * outcome settles the flags and posts the result to the main thread. PluginCallImpl reads
 * isInitSucceeded to gate dispatch.
 */
package com.torbenix.shadow_plugin_adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torbenix.shadow.lib.ReflectUtil;

/**
 * {@link PluginAdapter} 的 {@code EjoyPluginManager} 路径。
 *
 * <p>职责：</p>
 * <ul>
 *   <li><b>生命周期转发</b>：{@code EjoyPluginManager} 的
 *       {@code onApplicationCreate} / {@code onAttachBaseContext} / {@code onActivityResult} 经反射转发。</li>
 *   <li><b>{@code EjoyPluginManager.init} 异步初始化</b>：经宿主调度器执行，结果回调投递到主线程。</li>
 * </ul>
 *
 * <p>{@code EjoyPluginManager} 不在 classpath 时，转发方法均为无操作。</p>
 */
final class PluginHostImpl {

    /**
     * Also used by PluginCallImpl, so both classes check and load the same class name.
     */
    static final String EJOY_PLUGIN_MANAGER = "com.torbenix.shadow.host.EjoyPluginManager";

    /**
     * Host-side callback interface that the manager's init takes as its second parameter; it is
     * different from the lib AsyncCallback used for plugin calls.
     */
    static final String EJOY_HOST_ASYNC_CALLBACK = "com.torbenix.shadow.host.utils.AsyncCallback";

    /**
     * Guards sInitRunning and sInitSucceeded together, so init's check-then-set and the callbacks
     * that clear the flags do not interleave.
     */
    private static final Object LOCK = new Object();

    /**
     * True from the moment init claims it until success, failure or a scheduling error clears it.
     * Any init in that window is rejected with 305.
     */
    private static boolean sInitRunning;

    /**
     * Nothing in this class resets it, so every later init goes straight to onSuccess.
     */
    private static boolean sInitSucceeded;

    private static Handler sMainHandler;

    /**
     * Double-checked creation on the class monitor, separate from LOCK; init calls it before
     * anything posts to sMainHandler.
     */
    private static void ensureMainHandler() {
        if (sMainHandler == null) {
            synchronized (PluginHostImpl.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
    }

    private PluginHostImpl() {
    }

    /**
     * 在宿主调度器上异步执行 {@code EjoyPluginManager.init(ctx, cb)}。
     * 已成功时直接回调 onSuccess；正在进行时拒绝；未设置调度器时回调 onFail。
     */
    static void init(Context app, final PluginAdapter.HostInitCallback callback) {
        // The null-context, missing-class and already-running rejections call back synchronously
        // on the caller's thread. The other outcomes are posted to the main thread.
        if (app == null) {
            if (callback != null) {
                callback.onFail(305, "init context == null");
            }
            return;
        }
        ensureMainHandler();
        Context appCtx = app.getApplicationContext() != null ? app.getApplicationContext() : app;
        if (!ReflectUtil.isClassAvailable(EJOY_PLUGIN_MANAGER)) {
            if (callback != null) {
                callback.onFail(305, "EjoyPluginManager not on classpath");
            }
            return;
        }
        synchronized (LOCK) {
            // A repeat init after success still gets onSuccess, posted to the main thread, and the
            // manager's init is not run again.
            if (sInitSucceeded) {
                if (callback != null) {
                    ShadowAdapterLog.i("host", "init skip already succeeded → callback onSuccess");
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
                return;
            }
            if (sInitRunning) {
                if (callback != null) {
                    ShadowAdapterLog.w("host", "init reject already running");
                    callback.onFail(305, "init already running");
                }
                return;
            }
            // Claimed under the lock, so a concurrent caller sees it before either one schedules
            // work.
            sInitRunning = true;
        }

        ShadowAdapterLog.i("host", "init schedule runInitReflect on HostScheduler");
        // A false return, logged as no scheduler set, must clear the flag; otherwise every later
        // init would be rejected as already running.
        if (!PluginPreloaderImpl.scheduleWithHostScheduler(new Runnable() {
            @Override
            public void run() {
                runInitReflect(appCtx, callback);
            }
        })) {
            ShadowAdapterLog.w("host", "init schedule failed HostScheduler not set");
            synchronized (LOCK) {
                sInitRunning = false;
            }
            if (callback != null) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(305, "HostScheduler not set");
                    }
                });
            }
        }
    }

    /**
     * Read under LOCK so callers see the value written by the init success callback on another
     * thread.
     */
    static boolean isInitSucceeded() {
        synchronized (LOCK) {
            return sInitSucceeded;
        }
    }

    /**
     * Calls onActivityResult on the singleton from getInstance. The forwarding methods below call
     * static methods on the class instead.
     */
    static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null) {
            return;
        }
        Class<?> ejoyPluginManagerClass = ReflectUtil.loadClassOrNull(EJOY_PLUGIN_MANAGER);
        if (ejoyPluginManagerClass == null) {
            return;
        }
        try {
            Object ejoyPluginMgrObj =
                    ReflectUtil.invokeStatic(ejoyPluginManagerClass, "getInstance", new Class<?>[0]);
            ReflectUtil.invokeInstance(
                    ejoyPluginMgrObj,
                    "onActivityResult",
                    new Class<?>[]{Activity.class, int.class, int.class, Intent.class},
                    activity,
                    requestCode,
                    resultCode,
                    data);
        } catch (Throwable t) {
            // Any throwable, including from getInstance, is logged at warn level and not rethrown
            // to the host.
            ShadowAdapterLog.w("host", "onActivityResult bridge failed", t);
        }
    }

    /**
     * 转发到 {@code EjoyPluginManager.onApplicationCreate(Application)}。
     */
    static void onApplicationCreate(Application application) {
        if (application == null) {
            return;
        }
        Class<?> ejoyPluginManagerClass = ReflectUtil.loadClassOrNull(EJOY_PLUGIN_MANAGER);
        if (ejoyPluginManagerClass == null) {
            ShadowAdapterLog.i("host", "onApplicationCreate skip (EjoyPluginManager not on classpath)");
            return;
        }
        try {
            ShadowAdapterLog.i("host", "onApplicationCreate → EjoyPluginManager");
            // Invoked as a static method taking an Application.
            ReflectUtil.invokeStatic(ejoyPluginManagerClass, "onApplicationCreate", new Class<?>[]{Application.class}, application);
        } catch (Throwable t) {
            ShadowAdapterLog.w("host", "onApplicationCreate bridge failed", t);
        }
    }

    /**
     * 转发到 {@code EjoyPluginManager.onAttachBaseContext(Context)}。
     */
    static void onAttachBaseContext(Context base) {
        if (base == null) {
            return;
        }
        Class<?> ejoyPluginManagerClass = ReflectUtil.loadClassOrNull(EJOY_PLUGIN_MANAGER);
        if (ejoyPluginManagerClass == null) {
            return;
        }
        try {
            ReflectUtil.invokeStatic(ejoyPluginManagerClass, "onAttachBaseContext", new Class<?>[]{Context.class}, base);
        } catch (Throwable t) {
            ShadowAdapterLog.w("host", "onAttachBaseContext bridge failed", t);
        }
    }


    /**
     * Runs on the host scheduler's thread and only starts the manager's asynchronous init. The
     * flags are settled later by the proxy's onSuccess or onFail, or in the catch below if
     * reflection throws.
     */
    private static void runInitReflect(Context ctx, final PluginAdapter.HostInitCallback callback) {
        ShadowAdapterLog.i("host", "runInitReflect begin → EjoyPluginManager.init");
        try {
            Class<?> ejoyPluginManagerClass = ReflectUtil.loadClassOrNull(EJOY_PLUGIN_MANAGER);
            Class<?> asyncCbClass = ReflectUtil.loadClassOrNull(EJOY_HOST_ASYNC_CALLBACK);
            // A missing class is turned into an exception so the catch handles it like any other
            // failure, with code 310.
            if (ejoyPluginManagerClass == null || asyncCbClass == null) {
                throw new IllegalStateException("manager or async callback class missing");
            }
            Object mgr = ReflectUtil.invokeStatic(ejoyPluginManagerClass, "getInstance", new Class<?>[0]);
            Runnable onSuccess =
                    new Runnable() {
                        @Override
                        public void run() {
                            // Sets succeeded and clears running in one locked step, so readers
                            // never see a mixed pair.
                            synchronized (LOCK) {
                                sInitSucceeded = true;
                                sInitRunning = false;
                            }
                            ShadowAdapterLog.i("host", "EjoyPluginManager.init onSuccess (DynamicPluginManager ready)");
                            if (callback != null) {
                                sMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess();
                                    }
                                });
                            }
                        }
                    };
            ReflectUtil.AsyncFailListener onFail =
                    new ReflectUtil.AsyncFailListener() {
                        @Override
                        public void onFail(final int code, final String message) {
                            synchronized (LOCK) {
                                // Failure only clears the running flag, so a later init can try
                                // again.
                                sInitRunning = false;
                            }
                            ShadowAdapterLog.w("host", "EjoyPluginManager.init onFail code=" + code + " msg=" + message);
                            if (callback != null) {
                                sMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFail(code, message);
                                    }
                                });
                            }
                        }
                    };
            // ReflectUtil builds a proxy of the host interface that routes its results to
            // onSuccess and onFail.
            Object asyncCb = ReflectUtil.newAsyncCallbackProxy(asyncCbClass, onSuccess, onFail);
            ReflectUtil.invokeInstance(mgr, "init", new Class<?>[]{Context.class, asyncCbClass}, ctx, asyncCb);
            // Reaching here means init was invoked, not that it has finished.
            ShadowAdapterLog.i("host", "EjoyPluginManager.init() invoked (async callback pending)");
        } catch (Throwable t) {
            ShadowAdapterLog.e("host", "runInitReflect exception", t);
            synchronized (LOCK) {
                sInitRunning = false;
            }
            // Computed before posting, so the Runnable captures only a String.
            final String errMsg = ReflectUtil.throwableSummary(t);
            if (callback != null) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(310, errMsg);
                    }
                });
            }
        }
    }
}
