/*
 * Sends Lua permission calls through LuaCall inside a Robolectric game activity and reads their
 * answers. Async calls are answered as ASYNC_CALL messages keyed by callback id, and deny plays
 * the system dialog refusing the last request. The first test follows one permission from denied,
 * through a refused dialog with no rationale, to the never-ask state, and then checks the
 * multi-permission call once a rationale is set. The second test checks that the settings calls
 * start the expected intents.
 */
package com.torbenix.ejoysdk.grant;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GrantManagerTest {
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String CALENDAR = Manifest.permission.READ_CALENDAR;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits up to 2000 ms for the ASYNC_CALL answer with this callback id and parses its message
     * as JSON.
     */
    private static JSONObject answer(int cbid) throws Exception {
        return new JSONObject(GameHost.await("ASYNC_CALL", cbid, 2000).msg);
    }

    /** The system dialog refuses the last request. */
    private static void deny(GameCenterActivity game) {
        // Runs the main looper first, so the request posted by the SDK has reached the activity
        // before it is read.
        GameHost.idle();
        PermissionsRequest r = shadowOf(game).getLastRequestedPermission();
        // Clears the activity's pending-request flag, so that a later permission request in the
        // same test is not treated as overlapping this one.
        ReflectionHelpers.setField(game, "mHasCurrentPermissionsRequest", false);
        // Sends a single DENIED entry, which covers the one permission these tests leave
        // ungranted.
        game.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PERMISSION_DENIED});
    }

    @Test
    public void luaPermissionCallsAnswerGrantedDeniedAndNeverAsk() throws Exception {
        GameCenterActivity game = GameHost.startGame();
        // Only CALENDAR is denied; the test expects AUDIO to be reported as granted.
        shadowOf(app).denyPermissions(CALENDAR);
        LuaCall.async_call("DETECT_PERMISSION", 1, "{\"permission\":\"" + AUDIO + "\"}", null);
        assertEquals("granted", answer(1).getString("state"));
        LuaCall.async_call("DETECT_PERMISSION", 2, "{\"permission\":\"" + CALENDAR + "\"}", null);
        assertEquals("denied", answer(2).getString("state"));

        LuaCall.async_call("CHECK_PERMISSION_V2", 3, "{\"permission\":\"" + CALENDAR + "\"}", null);
        // The denial arrives while no rationale is set, and the answer and the later detect call
        // both report denied_never_ask.
        deny(game);
        JSONObject v2 = answer(3);
        assertFalse(v2.getBoolean("granted"));
        assertEquals("denied_never_ask", v2.getString("state"));
        LuaCall.async_call("DETECT_PERMISSION", 4, "{\"permission\":\"" + CALENDAR + "\"}", null);
        assertEquals("denied_never_ask", answer(4).getString("state"));

        // Once a rationale is set for CALENDAR, the same refusal is reported as plain denied.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALENDAR, true);
        // The older call takes a list of permissions and answers with an overall granted flag plus
        // a per-permission results map.
        LuaCall.async_call("CHECK_PERMISSION", 5,
                "{\"permissions\":[\"" + AUDIO + "\",\"" + CALENDAR + "\"]}", null);
        deny(game);
        JSONObject v1 = answer(5);
        assertFalse(v1.getBoolean("granted"));
        assertEquals("granted", v1.getJSONObject("results").getString(AUDIO));
        assertEquals("denied", v1.getJSONObject("results").getString(CALENDAR));
    }

    @Test
    public void luaOpensSettingsPages() throws Exception {
        GameCenterActivity game = GameHost.startGame();
        // sync_call returns the answer string directly, with no callback id.
        assertEquals("{\"value\":true}", LuaCall.sync_call("OPEN_PERMISSION_SETTING",
                "{\"permission\":\"" + Manifest.permission.POST_NOTIFICATIONS + "\"}", null));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        assertEquals("{\"value\":true}", LuaCall.sync_call("OPEN_PERMISSION_COMMON_SETTING", "{}", null));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        // invoke returns nothing, so the main looper is run before the started intent is
        // inspected.
        LuaCall.invoke("GOTO_APPLICATION_SETTINGS", "{}", null);
        GameHost.idle();
        assertEquals("package:" + app.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());
    }
}
