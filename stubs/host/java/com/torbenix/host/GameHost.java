/*
 * Stand-in for the device: starts the app under Robolectric (the Android host) as a user who
 * allows everything would, and waits for the SDK's answers to Lua. Used by the start and by the
 * tests.
 */
package com.torbenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.ixnevio.gamecenter.IxnevioPermissionActivity;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public final class GameHost {
    /** Answers taken from LuaCall.tick() that no await has claimed yet. */
    private static final List<EjoySDK.LuaCallbackAction> pending = new ArrayList<>();
    public static ActivityController<GameCenterActivity> game;

    private GameHost() {
    }

    /**
     * Grants every permission that the manifest asks for, starts the launcher gate, confirms its
     * notice, and starts the game activity that the gate opens.
     */
    public static GameCenterActivity startGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CalendarProviderStandIn.install();
        PickerDevice.reset();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        MediaDevice.install();
        ScreenSensorDevice.install();
        IxnevioPermissionActivity gate = Robolectric.buildActivity(IxnevioPermissionActivity.class).setup().get();
        idle();
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        if (notice instanceof AlertDialog && notice.isShowing()) {
            ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        Intent next = shadowOf(gate).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("the gate did not open the game");
        }
        game = Robolectric.buildActivity(GameCenterActivity.class, next).setup();
        drain();
        return game.get();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread and returns every answer that Lua would take now. */
    public static List<EjoySDK.LuaCallbackAction> drain() {
        idle();
        List<EjoySDK.LuaCallbackAction> out = new ArrayList<>(pending);
        pending.clear();
        for (EjoySDK.LuaCallbackAction a = LuaCall.tick(); a != null; a = LuaCall.tick()) {
            out.add(a);
        }
        return out;
    }

    /**
     * Waits up to timeoutMs for the answer of the given type and cbid, running the main thread
     * meanwhile; other answers stay for later. Returns null when none came.
     */
    public static EjoySDK.LuaCallbackAction await(String type, int cbid, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            for (EjoySDK.LuaCallbackAction a = LuaCall.tick(); a != null; a = LuaCall.tick()) {
                pending.add(a);
            }
            for (Iterator<EjoySDK.LuaCallbackAction> it = pending.iterator(); it.hasNext(); ) {
                EjoySDK.LuaCallbackAction a = it.next();
                if (a.cb_type.equals(type) && a.cbid == cbid) {
                    it.remove();
                    return a;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
