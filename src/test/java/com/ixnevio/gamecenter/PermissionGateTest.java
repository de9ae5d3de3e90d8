/*
 * Drives IxnevioPermissionActivity under Robolectric through its first-run notice, its
 * one-at-a-time requests for the GATE permissions, the rationale, exit and settings dialogs, and
 * recreation partway through. The helpers stand in for the user and the system: dialog() and
 * click() let GameHost finish pending work around each dialog, answer() plays the system's reply
 * to the gate's latest request, and assertOpensGame() checks the hand-off to GameCenterActivity.
 * The "showFirstDialog" preference decides whether the gate shows its notice on setup or asks at
 * once, so most tests set it before starting the gate.
 */
package com.ixnevio.gamecenter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.ixnevio.notification.SharePreferenceUtl;
import com.torbenix.host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {
    /**
     * The order the gate is expected to ask in; the tests compare the first permission of each
     * request against this array, index by index.
     */
    private static final String[] GATE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lets GameHost finish its pending work first, then returns the newest AlertDialog;
     * ShadowAlertDialog gives null when no dialog has been shown in the test.
     */
    private static AlertDialog dialog() {
        GameHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text "null", so the startsWith and
        // contains checks fail as assertions rather than with a NullPointerException.
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        GameHost.idle();
    }

    /** Plays the system's permission dialog for the last request (and ends it as the system
     *  does); returns what was asked. */
    private String answer(Activity gate, boolean grant) {
        PermissionsRequest r = shadowOf(gate).getLastRequestedPermission();
        if (grant) {
            shadowOf(app).grantPermissions(r.requestedPermissions);
        }
        // The Activity's flag for a request in progress is reset by hand because only the test
        // plays the system's dialog; the gate's next request relies on it being false.
        ReflectionHelpers.setField(gate, "mHasCurrentPermissionsRequest", false);
        gate.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[]{grant ? PERMISSION_GRANTED : PERMISSION_DENIED});
        GameHost.idle();
        // Only the first permission is returned, so the caller can check that each request asks
        // for the one permission expected at that point.
        return r.requestedPermissions[0];
    }

    private static void assertOpensGame(Activity gate) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(GameCenterActivity.class.getName(), next.getComponent().getClassName());
        // The gate must both start the game and finish itself, so Back from the game does not
        // return to it.
        assertTrue(gate.isFinishing());
    }

    private IxnevioPermissionActivity startGate() {
        // setup() runs create, start and resume, so on return the gate has either shown its notice
        // or made its first request.
        return Robolectric.buildActivity(IxnevioPermissionActivity.class).setup().get();
    }

    @Test
    public void firstRunShowsNoticeAsksEachPermissionThenOpensGame() {
        IxnevioPermissionActivity gate = startGate();
        AlertDialog notice = dialog();
        // With the preference unset the gate opens with the notice, and nothing is asked until its
        // positive button is pressed.
        assertTrue(message(notice).startsWith("For a better gaming experience"));
        click(notice, BUTTON_POSITIVE);
        for (String p : GATE) {
            assertEquals(p, answer(gate, true));
        }
        assertOpensGame(gate);
        // After the flow the preference reads true, which is what makes a later start skip the
        // notice.
        assertTrue(SharePreferenceUtl.showFirstDialog(app, "showFirstDialog"));
    }

    @Test
    public void secondStartWithAllGrantedGoesStraightToGame() {
        shadowOf(app).grantPermissions(GATE);
        SharePreferenceUtl.putValue(app, "showFirstDialog", true);
        IxnevioPermissionActivity gate = startGate();
        // null proves no dialog of any kind appeared before the game was opened.
        assertNull(dialog());
        assertOpensGame(gate);
    }

    @Test
    public void denialWithRationaleAsksAgainAndRefusingEndsInExitDialog() {
        SharePreferenceUtl.putValue(app, "showFirstDialog", true);
        IxnevioPermissionActivity gate = startGate();
        // The rationale flag is set after setup but before the denial, so only the gate's check
        // after the denial sees it and answers with the explanation dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(GATE[0], true);
        PermissionsRequest first = shadowOf(gate).getLastRequestedPermission();
        answer(gate, false);
        AlertDialog tips = dialog();
        assertTrue(message(tips).contains("device number"));
        click(tips, BUTTON_POSITIVE);
        PermissionsRequest again = shadowOf(gate).getLastRequestedPermission();
        // A different request object proves the gate asked again rather than leaving the first
        // request in place.
        assertNotSame(first, again);
        assertEquals(GATE[0], again.requestedPermissions[0]);
        answer(gate, false);
        // The second denial again leaves a dialog; refusing it with the negative button leads to
        // the exit dialog.
        click(dialog(), BUTTON_NEGATIVE);
        assertTrue(message(dialog()).startsWith("These are the basic permissions"));
    }

    @Test
    public void denialNeverAskOffersSettingsPage() {
        SharePreferenceUtl.putValue(app, "showFirstDialog", true);
        IxnevioPermissionActivity refusing = startGate();
        answer(refusing, false);
        click(dialog(), BUTTON_NEGATIVE);
        assertTrue(message(dialog()).startsWith("These are the basic permissions"));

        // A second gate started after the first was refused: this time a denial without rationale
        // offers the settings page.
        IxnevioPermissionActivity gate = startGate();
        answer(gate, false);
        AlertDialog settings = dialog();
        assertTrue(message(settings).contains("please open the following permissions"));
        click(settings, BUTTON_POSITIVE);
        Intent page = shadowOf(gate).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        shadowOf(app).grantPermissions(GATE);
        // RESULT_CANCELED is what comes back, yet the game opens, so the gate re-checks the grants
        // on return instead of reading the result code.
        shadowOf(gate).receiveResult(page, Activity.RESULT_CANCELED, null);
        GameHost.idle();
        assertOpensGame(gate);
    }

    @Test
    public void aCancelledRequestOffersTheSettingsPage() {
        SharePreferenceUtl.putValue(app, "showFirstDialog", true);
        IxnevioPermissionActivity gate = startGate();
        PermissionsRequest asked = shadowOf(gate).getLastRequestedPermission();
        // Empty arrays are the reply to a request the system cancelled; the gate treats it like a
        // denial it cannot ask again and offers settings.
        gate.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertTrue(message(dialog()).contains("please open the following permissions"));
    }

    @Test
    public void recreatedDuringTheFirstRunNoticeShowsItAgain() {
        // Static fields can carry a value over from an earlier test in the same sandbox, so this
        // one is cleared for the first-run path.
        ReflectionHelpers.setStaticField(IxnevioPermissionActivity.class, "currentRequestPermission", null);
        ActivityController<IxnevioPermissionActivity> controller =
                Robolectric.buildActivity(IxnevioPermissionActivity.class).setup();
        AlertDialog notice = dialog();
        // recreate() destroys the instance showing the notice; the new one must show its own
        // notice instead of losing it.
        controller.recreate();
        AlertDialog again = dialog();
        assertNotSame(notice, again);
        click(again, BUTTON_POSITIVE);
        // controller.get() now returns the recreated instance, the one whose request must be
        // answered.
        assertEquals(GATE[0], answer(controller.get(), true));
    }

    @Test
    public void restartWhileInSettingsResumesPendingRequest() {
        SharePreferenceUtl.putValue(app, "showFirstDialog", true);
        ActivityController<IxnevioPermissionActivity> controller =
                Robolectric.buildActivity(IxnevioPermissionActivity.class).setup();
        answer(controller.get(), false);
        click(dialog(), BUTTON_POSITIVE);
        // Only the first permission is granted while the settings page is open.
        shadowOf(app).grantPermissions(GATE[0]);
        controller.recreate();
        IxnevioPermissionActivity gate = controller.get();
        // The recreated gate skips the granted first permission and resumes with the second.
        assertEquals(GATE[1], shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        for (int i = 1; i < GATE.length; i++) {
            assertEquals(GATE[i], answer(gate, true));
        }
        assertOpensGame(gate);
    }

    @Test
    public void permissionOutsideGateListGetsEmptyRationale() {
        SharePreferenceUtl.putValue(app, "showFirstDialog", true);
        IxnevioPermissionActivity gate = startGate();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        gate.requestNeedPermission(10001, Manifest.permission.CAMERA);
        // CAMERA is not in the gate's list, so the rationale dialog has no text for it and its
        // message is empty.
        assertEquals("", message(dialog()));
    }
}
