/*
 * Drives the local-notification bridge under Robolectric. Each test starts the game host and sends
 * requests through LuaCall the way Lua would. It then inspects the shadow alarm and notification
 * managers, or the callbacks it waits for from GameHost. Adding a notification only registers an
 * alarm; the notification appears only after fireNext fires that alarm and idles the host. So any
 * check on shown notifications has to come after fireNext.
 */
package com.torbenix.ejoysdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
    /**
     * Shadows of the real system services, taken on each test-class instance; JUnit builds a new
     * instance for every test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager shown =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Passive mode is a setting on the SDK singleton, so a test that turns it on would otherwise
     * leave it on for the next test.
     */
    @After
    public void leavePassiveMode() {
        EjoySDK.getInstance().setPassiveMode(false);
    }

    /**
     * Runs a request synchronously and parses the string it returns; the third argument is always
     * null here.
     */
    private static JSONObject sync(String type, String json) throws Exception {
        return new JSONObject(LuaCall.sync_call(type, json, null));
    }

    /**
     * Builds an ADD_LOCAL_NOTIFICATION body due inSeconds from now, with time in epoch seconds.
     * For example, add(1, 60, "first") at a clock of 1000 s gives time 1060, and a negative
     * inSeconds gives a time already past. The title is spliced in as is, so it must hold no
     * double quote or backslash.
     */
    private static String add(int id, long inSeconds, String title) {
        long time = System.currentTimeMillis() / 1000 + inSeconds;
        return "{\"id\":" + id + ",\"time\":" + time + ",\"title\":\"" + title + "\",\"message\":\"m\",\"extra\":{\"k\":1}}";
    }

    /** The alarm of the earliest notification goes off. */
    private void fireNext() {
        // peekNextScheduledAlarm returns the earliest alarm, so with ids 1 and 2 due at +60 s and
        // +120 s the first call fires id 1. Idling then lets the host run the work that the alarm
        // posts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        GameHost.idle();
    }

    @Test
    public void scheduledNotificationsAppearWhenDueAndAreTakenAway() throws Exception {
        GameHost.startGame();
        assertTrue(sync("ADD_LOCAL_NOTIFICATION", add(1, 60, "first")).getBoolean("succ"));
        assertTrue(sync("ADD_LOCAL_NOTIFICATION", add(2, 120, "second")).getBoolean("succ"));
        // One alarm per pending notification.
        assertEquals(2, alarms.getScheduledAlarms().size());
        fireNext();
        // Scheduled notifications are posted under TAG_LOCAL, with the request id as the
        // notification id.
        Notification n = shown.getNotification(LocalNotificationManager.TAG_LOCAL, 1);
        assertEquals("first", n.extras.getString(Notification.EXTRA_TITLE));

        // Cancelling removes the shown notification. REMOVE_LOCAL_NOTIFICATION goes through
        // invoke, which gives no reply, so the host is idled before the remaining alarm for id 2
        // is checked.
        assertTrue(sync("CANCEL_NOTIFICATION", "{\"id\":1}").getBoolean("succ"));
        assertEquals(0, shown.size());
        LuaCall.invoke("REMOVE_LOCAL_NOTIFICATION", "{}", null);
        GameHost.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Once removed, id 2 is unknown, so cancelling it answers CODE_NOT_FOUND rather than succ.
        assertEquals(LocalNotificationManager.CODE_NOT_FOUND, sync("CANCEL_NOTIFICATION", "{\"id\":2}").getInt("code"));
    }

    @Test
    public void tappedNotificationIsReportedOnceAfterLuaInit() throws Exception {
        GameHost.startGame();
        sync("ADD_LOCAL_NOTIFICATION", add(3, 60, "tap me"));
        fireNext();
        // The tap target is read from the notification's PendingIntent and must open
        // GameCenterActivity. Passing it to newIntent simulates the user tapping the notification.
        Intent tap = shadowOf(shown.getNotification(LocalNotificationManager.TAG_LOCAL, 3).contentIntent).getSavedIntent();
        assertEquals(GameCenterActivity.class.getName(), tap.getComponent().getClassName());
        GameHost.game.newIntent(tap);
        // Before LOCAL_NOTIFICATION_INIT the tap yields no LUA_EVENT; the event only comes once
        // init is called.
        assertTrue(GameHost.drain().stream().noneMatch(a -> a.cb_type.equals(LocalNotificationManager.LUA_EVENT)));
        LuaCall.invoke("LOCAL_NOTIFICATION_INIT", "{}", null);
        // The event arrives with callback id 0 and carries the title and the extra object from the
        // add request.
        EjoySDK.LuaCallbackAction open = GameHost.await(LocalNotificationManager.LUA_EVENT, 0, 1000);
        JSONObject msg = new JSONObject(open.msg);
        assertEquals("tap me", msg.getString("title"));
        assertEquals(1, msg.getJSONObject("extra").getInt("k"));
        // A second tap with the same intent, followed by another init, brings no event within 200
        // ms, so the tap is reported only once.
        GameHost.game.newIntent(tap);
        LuaCall.invoke("LOCAL_NOTIFICATION_INIT", "{}", null);
        assertNull(GameHost.await(LocalNotificationManager.LUA_EVENT, 0, 200));
    }

    @Test
    public void progressNotificationUpdatesAndPassiveModeRunsItInForeground() throws Exception {
        GameHost.startGame();
        // Progress notifications are posted without a tag, so they are looked up by id alone.
        sync("ADD_LOCAL_PROGRESS_NOTIFICATION", "{\"id\":10,\"title\":\"Download\",\"progress\":5}");
        assertEquals(5, shown.getNotification(10).extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(sync("UPDATE_LOCAL_PROGRESS_NOTIFICATION", "{\"id\":10,\"progress\":50}").getBoolean("succ"));
        assertEquals(50, shown.getNotification(10).extras.getInt(Notification.EXTRA_PROGRESS));

        // Setting the presenter info switches the SDK into passive mode. From then on an update
        // also starts LocalNotificationService, and the notification that is built takes the
        // presenter's title instead of "Download".
        sync("SETUP_PASSIVE_MODE_PROGRESS_NOTI_PRESENTER_INFO", "{\"title\":\"Passive\"}");
        assertTrue(EjoySDK.getInstance().isPassiveMode());
        sync("UPDATE_LOCAL_PROGRESS_NOTIFICATION", "{\"id\":10,\"progress\":60}");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocalNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals("Passive", LocalNotificationManager.buildProgressNotification(10).extras.getString(Notification.EXTRA_TITLE));
        // Stopping the foreground service stops the same component that was started and removes
        // notification 10.
        LuaCall.invoke("STOP_FOREGROUND_SERVICE", "{}", null);
        GameHost.idle();
        assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertNull(shown.getNotification(10));
    }

    @Test
    public void badRequestsAreRefusedAndRefusedPermissionShowsNothing() throws Exception {
        GameHost.startGame();
        // add(5, -10, ...) was due ten seconds ago and gets CODE_TIME_PASSED. A body holding only
        // a time gets CODE_BAD_PARAMS, and updating an unknown id gets CODE_NOT_FOUND. None of
        // these refused requests leaves an alarm behind.
        assertEquals(LocalNotificationManager.CODE_TIME_PASSED, sync("ADD_LOCAL_NOTIFICATION", add(5, -10, "late")).getInt("code"));
        assertEquals(LocalNotificationManager.CODE_BAD_PARAMS, sync("ADD_LOCAL_NOTIFICATION", "{\"time\":9999999999}").getInt("code"));
        assertEquals(LocalNotificationManager.CODE_NOT_FOUND, sync("UPDATE_LOCAL_PROGRESS_NOTIFICATION", "{\"id\":99}").getInt("code"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With POST_NOTIFICATIONS denied, the add still succeeds and schedules its alarm, but
        // firing it posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(sync("ADD_LOCAL_NOTIFICATION", add(6, 60, "quiet")).getBoolean("succ"));
        fireNext();
        assertEquals(0, shown.size());
    }
}
