/*
 * Tests the calendar requests end to end through async_call: add, query by title and start time,
 * partial update, delete, and the refused-permission path. Times are in epoch seconds. Every reply
 * is read from the ASYNC_CALL callback that matches the request's cbid.
 */
package com.torbenix.ejoysdk.utils;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventUtilsTest {
    /**
     * Incremented before each request, so callback ids start at 1 and never repeat within a test.
     */
    private int cbid;

    private JSONObject call(String type, String json) throws Exception {
        LuaCall.async_call(type, ++cbid, json, null);
        return new JSONObject(GameHost.await("ASYNC_CALL", cbid, 3000).msg);
    }

    @Test
    public void eventsAreAddedQueriedUpdatedAndDeleted() throws Exception {
        GameHost.startGame();
        // The second event starts 86400 seconds, one day, after the first and has no end time.
        long first = call("CALENDAR_ADD_EVENT", "{\"title\":\"Raid\",\"start_time\":2000000000,\"end_time\":2000003600}")
                .getLong("event_id");
        long second = call("CALENDAR_ADD_EVENT", "{\"title\":\"Raid\",\"start_time\":2000086400}").getLong("event_id");
        // Querying by title alone returns both ids in the order they were added; adding start_time
        // narrows the result to the second.
        assertEquals("[" + first + "," + second + "]",
                call("CALENDAR_QUERY_EVENT_ID", "{\"title\":\"Raid\"}").getJSONArray("event_ids").toString());
        assertEquals("[" + second + "]", call("CALENDAR_QUERY_EVENT_ID",
                "{\"title\":\"Raid\",\"start_time\":2000086400}").getJSONArray("event_ids").toString());

        // An update that gives only a title keeps the other fields, so the end time set at
        // creation is still 2000003600.
        assertTrue(call("CALENDAR_UPDATE_EVENT", "{\"event_id\":" + first + ",\"title\":\"Boss\"}").getBoolean("succ"));
        JSONObject event = call("CALENDAR_QUERY_EVENT", "{\"event_id\":" + first + "}");
        assertEquals("Boss", event.getString("title"));
        assertEquals(2000003600, event.getLong("end_time"));

        assertTrue(call("CALENDAR_DEL_EVENT", "{\"event_id\":" + first + "}").getBoolean("succ"));
        // After deletion, query, delete and update on that id each answer CODE_NOT_FOUND. The
        // request type is the assertion message, so a failure names the request.
        for (String type : new String[]{"CALENDAR_QUERY_EVENT", "CALENDAR_DEL_EVENT", "CALENDAR_UPDATE_EVENT"}) {
            assertEquals(type, CalendarEventUtils.CODE_NOT_FOUND,
                    call(type, "{\"event_id\":" + first + ",\"title\":\"x\"}").getInt("code"));
        }
        assertEquals("[" + second + "]",
                call("CALENDAR_QUERY_EVENT_ID", "{\"title\":\"Raid\"}").getJSONArray("event_ids").toString());
    }

    @Test
    public void refusedPermissionIsAnswered() throws Exception {
        GameCenterActivity game = GameHost.startGame();
        Application app = RuntimeEnvironment.getApplication();
        // With WRITE_CALENDAR denied, the add asks for the permission instead of running. Idling
        // lets that permission request reach the activity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        LuaCall.async_call("CALENDAR_ADD_EVENT", 7, "{\"title\":\"Raid\",\"start_time\":2000000000}", null);
        GameHost.idle();
        PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked.requestedPermissions[0]);
        // The test answers the permission request as denied, passing back the same request code.
        // Only then does callback 7 receive CODE_PERMISSION_DENIED.
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
        JSONObject answer = new JSONObject(GameHost.await("ASYNC_CALL", 7, 2000).msg);
        assertEquals(CalendarEventUtils.CODE_PERMISSION_DENIED, answer.getInt("code"));
    }
}
