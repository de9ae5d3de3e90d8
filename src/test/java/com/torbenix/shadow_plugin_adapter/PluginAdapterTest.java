/*
 * Robolectric tests of how PluginAdapter gates calls on the plugin zip preload and reports its
 * phases. Each test starts the game through GameHost. A helper makes a class named
 * EjoyPluginManager loadable and installs a host scheduler that holds work instead of running it,
 * so the preload stays running until a test runs that work itself. Each callback answer is
 * recorded as text, so one assertEquals checks the codes, the messages and their order together.
 */
package com.torbenix.shadow_plugin_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.torbenix.host.GameHost;
import com.torbenix.shadow.lib.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginAdapterTest {
    private GameCenterActivity game;
    private final List<Runnable> held = new ArrayList<>();
    /**
     * The thread's context class loader from before the test; stop puts it back so that no later
     * test can load the generated manager class.
     */
    private ClassLoader original;

    /** Records every answer of a call as "code msg" ("0" for success). */
    private static final class Answers implements AsyncCallback<JSONObject> {
        /**
         * Answers are kept in arrival order, and the list's toString gives "[a, b]", which is the
         * form the assertions compare.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void onSuccess(JSONObject result) {
            got.add("0");
        }

        @Override
        public void onFail(int code, String msg) {
            got.add(code + " " + msg);
        }
    }

    @Before
    public void start() throws Exception {
        game = GameHost.startGame();
        original = Thread.currentThread().getContextClassLoader();
    }

    @After
    public void stop() {
        Thread.currentThread().setContextClassLoader(original);
    }

    /**
     * Puts an EjoyPluginManager on the class path (so the zip preload gates calls) and a host
     * scheduler that keeps the pipeline's work, so that the preload runs until the test ends it.
     */
    private void managerPresentAndPreloadRunning() {
        // Flag 0 asks ASM to compute no frames or stack sizes, which a class with no methods
        // doesn't need; the result is an empty public class extending Object.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/torbenix/shadow/host/EjoyPluginManager", null,
                "java/lang/Object", null);
        final byte[] bytes = cw.toByteArray();
        // A ClassLoader asks its parent first, so findClass runs only for names the original
        // loader lacks, and it defines only the manager's name; a repeated lookup is answered by
        // the already defined class.
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (!name.equals("com.torbenix.shadow.host.EjoyPluginManager")) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }
        });
        // The pipeline's work is queued in held and never run, so the preload can't finish without
        // the test.
        PluginAdapter.setHostScheduler(held::add);
        // A reported failure first puts the adapter in the failed phase, so the next call is
        // refused at once with 310 rather than queued.
        PluginAdapter.onZipPreloadFinishedFromHost(false, 1, "earlier run");
        assertTrue(PluginAdapter.isZipPreloadFailed());

        Answers failedEarlier = new Answers();
        PluginAdapter.call(game, "some_plugin", "act", failedEarlier);
        assertEquals("[310 plugin zip preload failed earlier]", failedEarlier.got.toString());

        PluginAdapter.ensureZipPreloadRunning(game);
        assertTrue(PluginAdapter.isZipPreloadRunning());
        // Exactly one held task shows the restarted preload handed its work to the scheduler once.
        assertEquals(1, held.size());
    }

    @Test
    public void callsWithoutContextPluginOrActionFail() {
        Answers a = new Answers();
        // Each bad input is answered with 305 naming what is missing; an unknown plugin gets 307.
        // idle runs pending main-thread work before the check, so any answer posted there is
        // counted.
        PluginAdapter.call(null, "androidx_base", "picker", a);
        PluginAdapter.call(game, "", "picker", a);
        PluginAdapter.call(game, "androidx_base", null, new JSONObject(), a);
        PluginAdapter.call(RuntimeEnvironment.getApplication(), "not_shipped", "x", a);
        GameHost.idle();
        assertEquals("[305 call missing context, 305 call missing pluginName, 305 call missing action, "
                + "307 plugin not found: not_shipped]", a.got.toString());
    }

    @Test
    public void queuedCallsWaitForThePreloadAndAFinishedActivityIsRefused() {
        managerPresentAndPreloadRunning();
        Answers waiting = new Answers();
        Answers gone = new Answers();
        Activity finished = Robolectric.buildActivity(GameCenterActivity.class).create().get();
        finished.finish();
        PluginAdapter.call(game, "some_plugin", "act", waiting);
        PluginAdapter.call(finished, "some_plugin", "act", gone);
        // While the preload runs, both calls are queued and neither is answered yet.
        assertEquals(2, PluginCallImpl.pendingZipCallQueueSize());
        assertTrue(waiting.got.isEmpty());

        // The host's success report empties the queue: the live activity's call still fails with
        // 305, and the finished one gets its own 305 message.
        PluginAdapter.onZipPreloadFinishedFromHost(true, 0, "");
        assertTrue(PluginAdapter.isZipPreloadSuccess());
        assertEquals("[305 call before EjoyPluginManager init completed]", waiting.got.toString());
        assertEquals("[305 activity finished while waiting for zip preload]", gone.got.toString());
    }

    @Test
    public void aRetryThatTheHostStartsOnAFailedPipelineKeepsRunning() throws Exception {
        managerPresentAndPreloadRunning();
        final List<String> heard = new ArrayList<>();
        // The listener starts a new preload from inside the result callback, so the test can check
        // that this retry outlives the failure being reported.
        PluginAdapter.setHostListener(new PluginAdapter.HostListener() {
            @Override
            public void onHostPreloadResult(boolean success, int code, String msg) {
                heard.add(success + " " + code);
                PluginAdapter.preload(game, "plugins");
            }

            @Override
            public void onPluginLoadResult(String pluginName, boolean success, int code, String msg) {
            }
        });
        // The held pipeline work runs on another thread, as a real host scheduler might; join
        // waits for it, then idle delivers what it posted to the main thread.
        Thread scheduler = new Thread(held.remove(0));
        scheduler.start();
        scheduler.join();
        GameHost.idle();
        assertEquals("[false 310]", heard.toString());
        // The failure reported before the retry doesn't overwrite it: the phase is running and the
        // retry's own work is held.
        assertTrue(PluginAdapter.isZipPreloadRunning());
        assertEquals(1, held.size());
    }

    @Test
    public void withoutAContextThePreloadFailsTheQueueButKeepsItsPhase() {
        managerPresentAndPreloadRunning();
        Answers waiting = new Answers();
        PluginAdapter.call(game, "some_plugin", "act", waiting);
        // Clearing the context the preloader kept means ensureZipPreloadRunning(null) has none to
        // fall back on.
        ReflectionHelpers.setStaticField(PluginPreloaderImpl.class, "sAppContext", null);

        PluginAdapter.ensureZipPreloadRunning(null);
        // The queued call is failed with the preloader's message, yet the phase stays running.
        assertEquals("[305 context == null]", waiting.got.toString());
        assertTrue(PluginAdapter.isZipPreloadRunning());
    }
    @Test
    public void withoutTheManagerPreloadSucceedsAtOnceAndTellsTheHost() {
        final List<String> heard = new ArrayList<>();
        PluginAdapter.setHostListener(new PluginAdapter.HostListener() {
            @Override
            public void onHostPreloadResult(boolean success, int code, String msg) {
                heard.add(success + " " + code);
            }

            @Override
            public void onPluginLoadResult(String pluginName, boolean success, int code, String msg) {
            }
        });
        // Even after a reported failure, preload without the manager class succeeds and tells the
        // listener "true 0".
        PluginAdapter.onZipPreloadFinishedFromHost(false, 1, "earlier run");
        PluginAdapter.preload(game, "plugins");
        GameHost.idle();
        assertTrue(PluginAdapter.isZipPreloadSuccess());
        assertEquals("[true 0]", heard.toString());
    }
}
