/*
 * Exercises two helpers under Robolectric on a plain Activity: DialogManager, which keeps the
 * progress dialog and the common dialog it last showed and applies colours to them, and
 * SinglePermissionRequest, a singleton that asks for one permission at a time and reports to a
 * PermissionCallBack. Each permission test clears the static singleInstance first so it starts
 * from a fresh singleton rather than one left by an earlier test. The callBack helper turns every
 * answer into a string, so a whole run is checked with one list comparison.
 */
package com.ixnevio.gamecenter.utl;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.TextView;

import com.torbenix.host.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private TextView view(Dialog d, String name) {
        // Views are found by resource name through ResourceUtils, the same lookup the dialog
        // layout uses, rather than by a generated R field.
        return d.getWindow().findViewById(ResourceUtils.getId(app, name));
    }

    @Test
    public void dialogManagerShowsProgressAndCommonDialog() {
        DialogManager.showProgress(activity, "Loading", true, true);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof IxnevioCommProgressDialog && progress.isShowing());
        // Setting the colour must not disturb the showing dialog; dismiss() then hides the one
        // dialog the manager holds.
        DialogManager.setProgressMessageColor(Color.RED);
        DialogManager.dismiss();
        assertFalse(progress.isShowing());

        List<String> clicks = new ArrayList<>();
        DialogManager.showDialog(activity, "Title", "Message", "Yes", v -> clicks.add("yes"), "No",
                v -> clicks.add("no"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", view(dialog, "ixnevio_dialog_title_textview").getText().toString());
        assertEquals("Message", view(dialog, "ixnevio_dialog_message_textview").getText().toString());
        view(dialog, "ixnevio_dialog_yes_button").performClick();
        view(dialog, "ixnevio_dialog_cancel_button").performClick();
        // Both buttons run their listeners, in the order they were clicked.
        assertEquals(List.of("yes", "no"), clicks);
        // The colour setters return the dialog the manager holds, here the one just shown.
        assertSame(dialog, DialogManager.setDialogTitleTextColor(Color.RED));
        DialogManager.setDialogButtonTextColor(Color.BLUE);
        assertEquals(Color.RED, view(dialog, "ixnevio_dialog_title_textview").getCurrentTextColor());
        assertEquals(Color.BLUE, view(dialog, "ixnevio_dialog_cancel_button").getCurrentTextColor());
        DialogManager.dialogDismiss();
        assertFalse(dialog.isShowing());
        // After dialogDismiss the manager no longer holds a dialog, so a setter has nothing to
        // colour and returns null.
        assertNull(DialogManager.setDialogMessageTextColor(Color.RED));
    }

    @Test
    public void singlePermissionRequestAcceptsOrRejectsAtStepOneOrTwo() throws Exception {
        ReflectionHelpers.setStaticField(SinglePermissionRequest.class, "singleInstance", null);
        List<String> outcomes = new ArrayList<>();
        SinglePermissionRequest request = SinglePermissionRequest.getInstance(activity, callBack(outcomes, ""));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // CAMERA is already granted, so the callback accepts at once with askedNow false and no
        // request is made.
        request.request(1, Manifest.permission.CAMERA);

        request.request(2, Manifest.permission.RECORD_AUDIO);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The answer is fed back through the helper itself, standing in for the Activity passing
        // its result on; a grant gives "accept true".
        request.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});

        String phone = Manifest.permission.READ_PHONE_STATE;
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
        request.request(3, phone);
        // With rationale on, the helper first shows its own dialog; refusing it reports step 1001
        // for request code 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(phone, false);
        request.request(4, phone);
        // With rationale off and the permission denied, the helper offers the settings page
        // instead; refusing that dialog reports step 1002 for request code 4.
        request.onRequestPermissionsResult(4, new String[]{phone}, new int[]{PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(settings).getMessage()).contains("權限"));
        settings.getButton(BUTTON_NEGATIVE).performClick();
        // Idling GameHost lets any callback posted after the click arrive before the list is
        // compared.
        GameHost.idle();
        assertEquals(List.of("accept false", "accept true", "reject 1001 3", "reject 1002 4"), outcomes);
        assertTrue(SinglePermissionRequest.SettingsOpen);
    }

    @Test
    public void singlePermissionRequestFollowsARecreatedActivityAndDropsAFinishedOne() throws Exception {
        ReflectionHelpers.setStaticField(SinglePermissionRequest.class, "singleInstance", null);
        List<String> outcomes = new ArrayList<>();
        SinglePermissionRequest first = SinglePermissionRequest.getInstance(activity, callBack(outcomes, "old "));
        first.request(5, Manifest.permission.RECORD_AUDIO);

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Activity recreated = screen.get();
        // getInstance with the recreated activity and a new callback rebinds the singleton, so the
        // answer to request 5, asked from the old activity, reaches only the new callback.
        SinglePermissionRequest request = SinglePermissionRequest.getInstance(recreated, callBack(outcomes, "new "));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        request.onRequestPermissionsResult(5, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PERMISSION_GRANTED});
        request.request(6, Manifest.permission.CAMERA);
        assertEquals(List.of("new accept true"), outcomes);
        // New requests go through the recreated activity, not the one the singleton was first
        // bound to.
        assertEquals(Manifest.permission.CAMERA, shadowOf(recreated).getLastRequestedPermission().requestedPermissions[0]);

        recreated.finish();
        // Finishing and destroying the bound activity clears the singleton, so no instance keeps a
        // dead activity.
        screen.pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(SinglePermissionRequest.class, "singleInstance"));
    }

    /** Records each answer as prefix + "accept askedNow" or prefix + "reject step requestCode". */
    private static SinglePermissionRequest.PermissionCallBack callBack(List<String> outcomes, String prefix) {
        return new SinglePermissionRequest.PermissionCallBack() {
            public void accept(boolean askedNow) {
                outcomes.add(prefix + "accept " + askedNow);
            }

            public void reject(int step, int requestCode) {
                outcomes.add(prefix + "reject " + step + " " + requestCode);
            }
        };
    }
}
