/*
 * Runs a background pipeline that copies a plugin zip and a manager APK from the app's assets into
 * files/plugin, initializes the plugin host, and then asks a reflectively loaded manager to
 * install and load the plugins in that zip. A process-wide phase in sZipPreloadPhase moves from
 * IDLE to RUNNING and then to SUCCESS or FAILED, and only one caller can win the move into
 * RUNNING. The steps switch between the host-supplied scheduler and the main thread. Each step's
 * failure branch calls failPipeline, which updates the phase, the listener and PluginCallImpl's
 * pending calls together.
 */
package com.torbenix.shadow_plugin_adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbenix.shadow.lib.ReflectUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds only static state and methods; the private constructor means it is never instantiated, so
 * all state is shared across the process.
 */
final class PluginPreloaderImpl {
    /**
     * Each name serves both as the asset file name and as the output file name inside
     * files/plugin.
     */
    private static final String FILE_MANAGER_APK = "shadow_plugin_manager.apk";
    private static final String FILE_PLUGIN_ZIP = "shadow_plugin.zip";
    private static final String OUT_DIR_NAME = "plugin";

    /**
     * These are the values stored in sZipPreloadPhase; ShadowAdapterLog.phaseLabel maps each one
     * to a name for the logs.
     */
    static final int PHASE_FAILED = 3;
    static final int PHASE_IDLE = 0;
    static final int PHASE_RUNNING = 1;
    static final int PHASE_SUCCESS = 2;

    /**
     * Holds the version tag of the build whose assets were last copied; releaseAssetsIfNeeded
     * compares it with currentVersionTag.
     */
    private static final String SP_KEY_VERSION = "asset_released_versionCode";
    private static final String SP_NAME = "shadow_plugin_host";
    /**
     * Read and written from any thread; compareAndSet in ensureRunning makes starting the pipeline
     * exclusive.
     */
    private static final AtomicInteger sZipPreloadPhase = new AtomicInteger(PHASE_IDLE);
    private static volatile PluginAdapter.HostListener sListener;
    private static Handler sMainHandler;
    private static Context sAppContext;
    private static volatile PluginAdapter.HostScheduler sScheduler;
    /**
     * Guarded by LOCK, like sAppContext; an empty value means the files sit at the assets root.
     */
    private static String sAssetDir = "";
    private static final Object LOCK = new Object();

    /**
     * Stores the application context when there is one, else the given context; a null argument is
     * ignored, so an earlier binding stays in place.
     */
    private static void bindAppContext(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            sAppContext = app;
        }
    }

    private static void copyAsset(AssetManager am, String assetDir, String name, File outFile) throws IOException {
        // With assetDir "plugins", the zip is read from "plugins/shadow_plugin.zip"; with an empty
        // assetDir it is read from "shadow_plugin.zip".
        String assetPath = TextUtils.isEmpty(assetDir) ? name : assetDir + "/" + name;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = am.open(assetPath);
            out = new FileOutputStream(outFile);
            byte[] buf = new byte[16 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            ShadowAdapterLog.i("preload", "released file " + name + " -> " + outFile.getAbsolutePath() + " (" + outFile.length() + "B)");
        } finally {
            ReflectUtil.closeQuietly(in);
            ReflectUtil.closeQuietly(out);
        }
    }

    static int currentPhase() {
        return sZipPreloadPhase.get();
    }

    /**
     * Builds the tag from versionCode and versionName, e.g. code 12 and name "1.4" give "12_1.4",
     * and a null name gives "12_".
     */
    private static String currentVersionTag(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String vn = pi.versionName != null ? pi.versionName : "";
            return pi.versionCode + "_" + vn;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Goes through onZipPreloadFinishedFromHost so that the phase check and the pending-call
     * dispatch run on the main thread, just as for a finish reported by the host.
     */
    private static void dispatchCallResult(boolean succ, int code, String msg) {
        onZipPreloadFinishedFromHost(succ, code, msg);
    }

    /**
     * Creates the main-looper handler once, lazily, under the class lock.
     */
    private static void ensureMainHandler() {
        if (sMainHandler == null) {
            synchronized (PluginPreloaderImpl.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
    }

    /**
     * Starts the pipeline when the phase is IDLE or FAILED, does nothing when it is RUNNING or
     * SUCCESS, and hands the first step to the host scheduler. A null context still works if an
     * earlier call bound one.
     */
    static void ensureRunning(Context context) {
        bindAppContext(context);
        Context ctx;
        synchronized (LOCK) {
            ctx = sAppContext;
        }
        // Reached only when no context has ever been bound; the phase is left unchanged, and
        // pending calls are failed directly on the calling thread.
        if (ctx == null) {
            ShadowAdapterLog.w("preload", "ensureRunning app=null → fail");
            notifyPreloadResult(false, 305, "context == null");
            PluginCallImpl.onDispatchPendingCall(false, 305, "context == null");
            return;
        }
        int phase = sZipPreloadPhase.get();
        if (phase == PHASE_SUCCESS || phase == PHASE_RUNNING) {
            ShadowAdapterLog.i("preload", "ensureRunning skip phase=" + ShadowAdapterLog.phaseLabel(phase) + " pendingCalls=" + PluginCallImpl.pendingZipCallQueueSize());
            return;
        }
        // Two compareAndSet attempts let exactly one caller move IDLE or FAILED to RUNNING; a
        // concurrent caller that loses both returns here.
        if (!sZipPreloadPhase.compareAndSet(PHASE_IDLE, PHASE_RUNNING)
                && !sZipPreloadPhase.compareAndSet(PHASE_FAILED, PHASE_RUNNING)) {
            ShadowAdapterLog.i("preload", "ensureRunning CAS miss phase=" + ShadowAdapterLog.phaseLabel(sZipPreloadPhase.get()));
            return;
        }
        ShadowAdapterLog.i("preload", "ensureRunning start → RUNNING pendingCalls=" + PluginCallImpl.pendingZipCallQueueSize());
        // This is checked after the phase is already RUNNING, so failPipeline moves it to FAILED
        // and a later call can retry.
        if (sScheduler == null) {
            ShadowAdapterLog.w("preload", "ensureRunning HostScheduler not set → pipeline FAIL");
            failPipeline(305, "HostScheduler not set");
            return;
        }
        // Without the manager class there is nothing to install, so the phase goes straight to
        // SUCCESS and waiting calls are released as successes.
        if (ReflectUtil.loadClassOrNull("com.torbenix.shadow.host.EjoyPluginManager") == null) {
            ShadowAdapterLog.i("preload", "EjoyPluginManager absent → phase=SUCCESS no-op");
            sZipPreloadPhase.set(PHASE_SUCCESS);
            notifyPreloadResult(true, 0, "");
            dispatchCallResult(true, 0, "");
            return;
        }
        // Asset copying does file I/O, so it runs on the host scheduler rather than on the
        // caller's thread.
        sScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                ShadowAdapterLog.i("preload", "scheduler: step begin releaseAssets");
                pipelineStepReleaseAssets();
            }
        });
    }

    /**
     * Sets FAILED before the listener and pending calls hear about it; a null msg reaches both as
     * an empty string.
     */
    private static void failPipeline(int code, String msg) {
        ShadowAdapterLog.w("preload", "pipeline FAIL code=" + code + " msg=" + msg + " pendingCalls=" + PluginCallImpl.pendingZipCallQueueSize());
        sZipPreloadPhase.set(PHASE_FAILED);
        notifyPreloadResult(false, code, msg != null ? msg : "");
        dispatchCallResult(false, code, msg != null ? msg : "");
    }

    /**
     * Delivers a per-plugin load result to the current listener on the main thread; the phase is
     * not touched, and the result is dropped when no listener is set.
     */
    static void firePluginLoadResultOnMain(final String pluginName, final boolean succ, final int code, String msg) {
        ShadowAdapterLog.i("preload", "pluginLoadResult name=" + pluginName + " succ=" + succ + " code=" + code + " msg=" + (msg != null ? msg : ""));
        ensureMainHandler();
        // The listener is captured once, so a later setHostListener does not change who receives
        // this result.
        final PluginAdapter.HostListener l = sListener;
        if (l == null) {
            ShadowAdapterLog.i("preload", "onPluginLoadResult skip (HostListener null) name=" + pluginName);
            return;
        }
        final String safeMsg = msg != null ? msg : "";
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    l.onPluginLoadResult(pluginName, succ, code, safeMsg);
                } catch (Throwable t) {
                    ShadowAdapterLog.w("preload", "HostListener.onPluginLoadResult threw", t);
                }
            }
        };
        // When already on the main thread, it runs inline, so the listener is called before this
        // method returns.
        if (Looper.myLooper() == sMainHandler.getLooper()) {
            r.run();
        } else {
            sMainHandler.post(r);
        }
    }

    static boolean isFailed() {
        return sZipPreloadPhase.get() == PHASE_FAILED;
    }

    static boolean isIdle() {
        return sZipPreloadPhase.get() == PHASE_IDLE;
    }

    static boolean isRunning() {
        return sZipPreloadPhase.get() == PHASE_RUNNING;
    }

    static boolean isSuccess() {
        return sZipPreloadPhase.get() == PHASE_SUCCESS;
    }

    /**
     * Always posts, even from the main thread, so the listener runs after the current main-thread
     * task. With no listener the result is dropped, not queued.
     */
    private static void notifyPreloadResult(final boolean succ, final int code, final String msg) {
        ensureMainHandler();
        final PluginAdapter.HostListener l = sListener;
        if (l == null) {
            ShadowAdapterLog.i("preload", "onHostPreloadResult skip (HostListener null) succ=" + succ + " code=" + code);
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    l.onHostPreloadResult(succ, code, msg != null ? msg : "");
                } catch (Throwable t) {
                    ShadowAdapterLog.w("preload", "HostListener.onHostPreloadResult threw", t);
                }
            }
        });
    }

    /**
     * The phase is written on the main thread before pending calls are dispatched, so dispatched
     * calls see the final phase. It is written only if it is still the one seen here: a pipeline
     * started in between (say by the host listener, on the posted failure) keeps its RUNNING.
     */
    static void onZipPreloadFinishedFromHost(final boolean success, final int code, final String msg) {
        ensureMainHandler();
        final String safeMsg = msg != null ? msg : "";
        final int seen = sZipPreloadPhase.get();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                sZipPreloadPhase.compareAndSet(seen, success ? PHASE_SUCCESS : PHASE_FAILED);
                ShadowAdapterLog.i("preload", "zipPreloadFinishedFromHost mainThread succ=" + success + " code=" + code + " msg=" + safeMsg
                        + " phase=" + ShadowAdapterLog.phaseLabel(sZipPreloadPhase.get())
                        + " pendingCalls(before dispatch)=" + PluginCallImpl.pendingZipCallQueueSize());
                PluginCallImpl.onDispatchPendingCall(success, code, safeMsg);
            }
        };
        if (Looper.myLooper() == sMainHandler.getLooper()) {
            r.run();
        } else {
            sMainHandler.post(r);
        }
    }

    /**
     * Gets the manager singleton by reflection and starts its asynchronous batch install with an
     * AsyncCallback proxy built from two plain callbacks. Success only notifies the listener: the
     * phase stays RUNNING and pending calls stay queued until onZipPreloadFinishedFromHost runs. A
     * missing class or any reflection error ends in failPipeline with code 310.
     */
    private static void pipelineStepPreloadInstallAll(final Context app) {
        ShadowAdapterLog.i("preload", "step preloadInstallLoadAllPluginsInZip begin (enter Manager zip batch)");
        try {
            Class<?> managerCls = ReflectUtil.loadClassOrNull("com.torbenix.shadow.host.EjoyPluginManager");
            Class<?> asyncCls = ReflectUtil.loadClassOrNull("com.torbenix.shadow.host.utils.AsyncCallback");
            if (managerCls == null || asyncCls == null) {
                throw new IllegalStateException("manager or async callback class missing");
            }
            Object manager = ReflectUtil.invokeStatic(managerCls, "getInstance", new Class<?>[0]);
            final Runnable onAllInstalled = new Runnable() {
                @Override
                public void run() {
                    ShadowAdapterLog.i("preload", "preloadInstallLoadAllPluginsInZip Manager callback onSuccess (await zip messenger)");
                    notifyPreloadResult(true, 0, "");
                }
            };
            final ReflectUtil.AsyncFailListener onFail = new ReflectUtil.AsyncFailListener() {
                @Override
                public void onFail(int code, String msg) {
                    ShadowAdapterLog.w("preload", "preloadInstallLoadAllPluginsInZip Manager callback onFail code=" + code + " msg=" + msg);
                    failPipeline(code, TextUtils.isEmpty(msg) ? "preloadInstall(all plugins) failed" : msg);
                }
            };
            Object callback = ReflectUtil.newAsyncCallbackProxy(asyncCls, onAllInstalled, onFail);
            ReflectUtil.invokeInstance(manager, "preloadInstallLoadAllPluginsInZip", new Class<?>[]{Context.class, asyncCls}, app, callback);
            ShadowAdapterLog.i("preload", "preloadInstallLoadAllPluginsInZip enter() invoked (async)");
        } catch (Throwable t) {
            ShadowAdapterLog.e("preload", "preloadInstallLoadAllPluginsInZip reflect exception", t);
            failPipeline(310, "preloadInstallLoadAllPluginsInZip reflect: " + ReflectUtil.throwableSummary(t));
        }
    }

    /**
     * Runs on the host scheduler; a copy error fails the pipeline with code 310 and stops before
     * host init.
     */
    private static void pipelineStepReleaseAssets() {
        ShadowAdapterLog.i("preload", "step releaseAssets begin");
        Context app;
        synchronized (LOCK) {
            app = sAppContext;
        }
        if (app == null) {
            failPipeline(305, "context == null");
            return;
        }
        try {
            releaseAssetsIfNeeded(app);
            ShadowAdapterLog.i("preload", "step releaseAssets done → waitInitThenInstallAll");
        } catch (Throwable t) {
            ShadowAdapterLog.e("preload", "step releaseAssets failed", t);
            failPipeline(310, ReflectUtil.throwableSummary(t));
            return;
        }
        // Reached only after the copy either succeeded or was skipped as up to date.
        waitInitThenInstallAllPlugins(app);
    }

    /**
     * Stores the asset directory (null becomes the assets root) before starting. The release step
     * reads sAssetDir only when it runs, so a call made while a run is queued can still change the
     * directory it copies from.
     */
    static void preload(Context context, String assetDir) {
        String dir;
        synchronized (LOCK) {
            sAssetDir = assetDir != null ? assetDir : "";
            dir = sAssetDir;
        }
        ShadowAdapterLog.i("preload", "preload() assetDir=\"" + dir + "\" context=" + (context != null));
        bindAppContext(context);
        ensureRunning(context != null ? (context.getApplicationContext() != null ? context.getApplicationContext() : context) : null);
    }

    /**
     * Creates files/plugin if needed, then copies both files unless the saved tag shows they are
     * current. A failed mkdirs throws before anything is copied.
     */
    private static void releaseAssetsIfNeeded(Context app) throws IOException {
        File outDir = new File(app.getFilesDir(), OUT_DIR_NAME);
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw new IOException("cannot mkdir " + outDir.getAbsolutePath());
        }
        File outZip = new File(outDir, FILE_PLUGIN_ZIP);
        File outApk = new File(outDir, FILE_MANAGER_APK);
        String curVer = currentVersionTag(app);
        SharedPreferences sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String savedVer = sp.getString(SP_KEY_VERSION, "");
        // The copy is skipped only when the current tag is non-empty and matches the saved one,
        // and both files exist with nonzero size. For example, a saved "12_1.4" against a current
        // "13_1.5" copies both files again.
        boolean upToDate = !TextUtils.isEmpty(curVer) && curVer.equals(savedVer)
                && outZip.exists() && outZip.length() > 0L
                && outApk.exists() && outApk.length() > 0L;
        if (upToDate) {
            ShadowAdapterLog.i("preload", "releaseAssets skip copy (upToDate version=" + curVer + ") zip=" + outZip.length() + "B apk=" + outApk.length() + "B");
            return;
        }
        String assetDir;
        synchronized (LOCK) {
            assetDir = sAssetDir;
        }
        ShadowAdapterLog.i("preload", "releaseAssets copy from assets dir=\"" + assetDir + "\" → zip + shadow_plugin_manager.apk curVer=" + curVer + " savedVer=" + savedVer);
        AssetManager am = app.getAssets();
        copyAsset(am, assetDir, FILE_PLUGIN_ZIP, outZip);
        copyAsset(am, assetDir, FILE_MANAGER_APK, outApk);
        // The tag is written only after both copies succeed, so a copy that fails partway is
        // repeated on the next run; apply writes it asynchronously.
        sp.edit().putString(SP_KEY_VERSION, curVer).apply();
    }

    /**
     * Returns false without running anything when no scheduler is set or runnable is null; true
     * only means the runnable was handed to the scheduler.
     */
    static boolean scheduleWithHostScheduler(Runnable runnable) {
        PluginAdapter.HostScheduler s = sScheduler;
        if (s == null || runnable == null) {
            return false;
        }
        s.schedule(runnable);
        return true;
    }

    static void setHostListener(PluginAdapter.HostListener listener) {
        sListener = listener;
    }

    static void setHostScheduler(PluginAdapter.HostScheduler scheduler) {
        sScheduler = scheduler;
    }

    /**
     * If the host reports init already succeeded, the install starts on the current scheduler
     * thread. Otherwise the host is initialized first, and its success schedules the install on
     * the host scheduler while its failure ends the pipeline.
     */
    private static void waitInitThenInstallAllPlugins(final Context app) {
        if (PluginHostImpl.isInitSucceeded()) {
            ShadowAdapterLog.i("preload", "step init skip (already succeeded) → preloadInstallLoadAllPluginsInZip");
            pipelineStepPreloadInstallAll(app);
            return;
        }
        ShadowAdapterLog.i("preload", "step init begin (EjoyPluginManager.init via HostScheduler)");
        PluginHostImpl.init(app, new PluginAdapter.HostInitCallback() {
            @Override
            public void onFail(int code, String msg) {
                ShadowAdapterLog.w("preload", "step init fail code=" + code + " msg=" + msg);
                failPipeline(code, TextUtils.isEmpty(msg) ? "EjoyPluginManager.init failed" : msg);
            }

            @Override
            public void onSuccess() {
                ShadowAdapterLog.i("preload", "step init success → schedule preloadInstallLoadAllPluginsInZip");
                sScheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        pipelineStepPreloadInstallAll(app);
                    }
                });
            }
        });
    }

    private PluginPreloaderImpl() {
    }
}
