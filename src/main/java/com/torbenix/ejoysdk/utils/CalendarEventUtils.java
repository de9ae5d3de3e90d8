/*
 * Serves Lua's calendar requests by turning JSON params into CalendarContract inserts, updates,
 * deletes and queries on the device's calendar provider. Each public entry point wraps its job in
 * a Work object and hands it to withPermissions. That method settles the permissions first, by
 * checking them when the context is not an Activity or by asking through GrantManager when it is.
 * Only then does it post the job to TaskPool's file thread. Whatever the job returns, or a
 * CODE_FAILED answer built from any exception it throws, goes back to Lua through
 * LuaCall.onAsyncCallResponse under the caller's cbid; times cross that boundary in seconds and
 * are stored in milliseconds.
 */
package com.torbenix.ejoysdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lua's calendar events, through CalendarContract (times are seconds since the epoch):
 * - CALENDAR_ADD_EVENT {"title", "description", "start_time", "end_time"} adds an event to the
 *   first writable calendar (the primary one first; a local calendar is made when there is
 *   none) and answers {"event_id"}.
 * - CALENDAR_UPDATE_EVENT {"event_id", and the fields to change}, CALENDAR_DEL_EVENT {"event_id"}.
 * - CALENDAR_QUERY_EVENT {"event_id"} answers the event's fields.
 * - CALENDAR_QUERY_EVENT_ID {"title", optional "start_time"} answers {"event_ids": [...]}.
 * Each answers its cbid with {"succ", "code", "msg", ...}. The calendar permissions are asked
 * first through GrantManager; refused, the answer has code CODE_PERMISSION_DENIED.
 */
public class CalendarEventUtils {
	private static final String TAG = "CalendarEventUtils";

	/**
	 * Values of the answer's "code"; a success carries 0, as written by result(true, 0, "").
	 */
	public static final int CODE_PERMISSION_DENIED = 1;
	public static final int CODE_BAD_PARAMS = 2;
	public static final int CODE_NOT_FOUND = 3;
	public static final int CODE_FAILED = 4;

	/**
	 * Queries need only READ; adding, changing and deleting need READ_WRITE, so the Activity path
	 * waits for two permission answers before running them.
	 */
	private static final String[] READ = {Manifest.permission.READ_CALENDAR};
	private static final String[] READ_WRITE = {Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR};
	/** The calendar that is made when the device has no writable one. */
	private static final String LOCAL_CALENDAR = "ejoysdk";
	/**
	 * Column order matters: queryCalendarEvent reads these by index 0 to 5.
	 */
	private static final String[] EVENT_PROJECTION = {CalendarContract.Events._ID,
			CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
			CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND};

	/**
	 * The body of one request, run on the file thread with the app's resolver; it returns the
	 * whole answer, and anything it throws is turned into CODE_FAILED by withPermissions.
	 */
	private interface Work {
		JSONObject run(ContentResolver resolver) throws Exception;
	}

	public static void addCalendarEvent(Context context, int cbid, final JSONObject params) {
		withPermissions(context, cbid, READ_WRITE, new Work() {
			@Override
			public JSONObject run(ContentResolver resolver) {
				// optLong gives 0 both when start_time is absent and when it is not a number, so
				// this one check covers both.
				long start = params.optLong("start_time");
				if (start <= 0) {
					return result(false, CODE_BAD_PARAMS, "start_time missing");
				}
				// Looked up on every add; on a device with no writable calendar the first add also
				// creates the local one.
				long calendarId = findCalendar(resolver);
				ContentValues values = eventValues(params);
				values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
				// An event without end_time gets DTEND equal to its start, a zero-length event;
				// eventValues already put DTSTART, so start_time 90 gives 90000 ms for both.
				if (!params.has("end_time")) {
					values.put(CalendarContract.Events.DTEND, start * 1000L);
				}
				// The provider requires a time zone on an inserted event; the device's default
				// zone is used.
				values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
				Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
				if (uri == null) {
					return result(false, CODE_FAILED, "insert failed");
				}
				JSONObject json = result(true, 0, "");
				// The new row's id is the last path segment of the returned URI; Lua passes it
				// back as event_id to the other calls.
				JsonUtil.putLong(json, "event_id", ContentUris.parseId(uri));
				return json;
			}
		});
	}

	public static void deleteCalendarEvent(Context context, int cbid, final JSONObject params) {
		withPermissions(context, cbid, READ_WRITE, new Work() {
			@Override
			public JSONObject run(ContentResolver resolver) {
				// Only presence is checked; a non-numeric event_id becomes id 0 in eventUri and is
				// answered as CODE_NOT_FOUND when no row matches.
				if (!params.has("event_id")) {
					return result(false, CODE_BAD_PARAMS, "event_id missing");
				}
				int rows = resolver.delete(eventUri(params), null, null);
				return rows > 0 ? result(true, 0, "") : result(false, CODE_NOT_FOUND, "no such event");
			}
		});
	}

	public static void updateCalendarEvent(Context context, int cbid, final JSONObject params) {
		withPermissions(context, cbid, READ_WRITE, new Work() {
			@Override
			public JSONObject run(ContentResolver resolver) {
				// Built before the check so that size() tells whether any of title, description,
				// start_time or end_time was given; an update carrying only event_id is refused.
				ContentValues values = eventValues(params);
				if (!params.has("event_id") || values.size() == 0) {
					return result(false, CODE_BAD_PARAMS, "event_id or fields missing");
				}
				// Only the given fields change; the others keep their stored values.
				int rows = resolver.update(eventUri(params), values, null, null);
				return rows > 0 ? result(true, 0, "") : result(false, CODE_NOT_FOUND, "no such event");
			}
		});
	}

	public static void queryCalendarEvent(Context context, int cbid, final JSONObject params) {
		withPermissions(context, cbid, READ, new Work() {
			@Override
			public JSONObject run(ContentResolver resolver) {
				if (!params.has("event_id")) {
					return result(false, CODE_BAD_PARAMS, "event_id missing");
				}
				// DELETED = 0 skips rows the provider has only marked as deleted and still keeps
				// until they are synced.
				try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
						CalendarContract.Events._ID + " = ? AND " + CalendarContract.Events.DELETED + " = 0",
						new String[]{String.valueOf(params.optLong("event_id"))}, null)) {
					if (c == null || !c.moveToFirst()) {
						return result(false, CODE_NOT_FOUND, "no such event");
					}
					JSONObject json = result(true, 0, "");
					JsonUtil.putLong(json, "event_id", c.getLong(0));
					JsonUtil.putLong(json, "calendar_id", c.getLong(1));
					JsonUtil.putString(json, "title", c.getString(2));
					JsonUtil.putString(json, "description", c.getString(3));
					// DTSTART and DTEND are stored in milliseconds; integer division gives whole
					// seconds again, so 90500 becomes 90.
					JsonUtil.putLong(json, "start_time", c.getLong(4) / 1000L);
					JsonUtil.putLong(json, "end_time", c.getLong(5) / 1000L);
					return json;
				}
			}
		});
	}

	public static void queryCalendarEventId(Context context, int cbid, final JSONObject params) {
		withPermissions(context, cbid, READ, new Work() {
			@Override
			public JSONObject run(ContentResolver resolver) {
				// optString gives "" for a missing title, which isEmpty rejects.
				String title = params.optString("title");
				if (TextUtils.isEmpty(title)) {
					return result(false, CODE_BAD_PARAMS, "title missing");
				}
				String selection = CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DELETED + " = 0";
				String[] args = {title};
				// With start_time the match is exact to the millisecond of DTSTART, so start_time
				// 90 only finds events stored at 90000.
				if (params.has("start_time")) {
					selection += " AND " + CalendarContract.Events.DTSTART + " = ?";
					args = new String[]{title, String.valueOf(params.optLong("start_time") * 1000L)};
				}
				JSONArray ids = new JSONArray();
				try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI,
						new String[]{CalendarContract.Events._ID}, selection, args, CalendarContract.Events._ID)) {
					while (c != null && c.moveToNext()) {
						ids.put(c.getLong(0));
					}
				}
				// No match is still a success, answered with an empty event_ids array.
				JSONObject json = result(true, 0, "");
				JsonUtil.putObject(json, "event_ids", ids);
				return json;
			}
		});
	}

	/**
	 * Asks for the permissions, then runs work on the file thread and answers cbid with what it
	 * returns; a refusal or a failure answers with its code.
	 */
	private static void withPermissions(final Context context, final int cbid, final String[] permissions,
			final Work work) {
		// The job shared by both permission paths; an exception's message may be null, and
		// String.valueOf then sends the text "null".
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				JSONObject json;
				try {
					json = work.run(context.getContentResolver());
				} catch (Exception e) {
					LogUtil.w(TAG, "calendar failed: " + e);
					json = result(false, CODE_FAILED, String.valueOf(e.getMessage()));
				}
				LuaCall.onAsyncCallResponse(cbid, json, null);
			}
		};
		// A non-Activity context cannot show a permission dialog, so the permissions are only
		// checked; a null context also lands here and is answered as denied, with the first
		// permission's name as msg.
		if (!(context instanceof Activity)) {
			for (String p : permissions) {
				if (context == null || !GrantManager.isGranted(context, p)) {
					LuaCall.onAsyncCallResponse(cbid, result(false, CODE_PERMISSION_DENIED, p), null);
					return;
				}
			}
			TaskPool.postFileTask(task);
			return;
		}
		// With an Activity the permissions are requested and each one reports back through the
		// callback below.
		GrantManager.requestPermissions((Activity) context, permissions, new GrantCallback() {
			// Per-request state: how many permissions have reported, and the first refusal, kept
			// as "permission state".
			private int answered;
			private String refused;

			@Override
			public void onGranted(String permission) {
				done(null, permission);
			}

			@Override
			public void onDeny(String permission) {
				done(GrantManager.STATE_DENIED, permission);
			}

			@Override
			public void onDenyNeverAsk(String permission) {
				done(GrantManager.STATE_DENIED_NEVER_ASK, permission);
			}

			private void done(String state, String permission) {
				// Only the first refusal is kept; later ones still count toward answered.
				if (state != null && refused == null) {
					refused = permission + " " + state;
				}
				// The answer waits until as many callbacks as asked permissions have come in, two
				// for READ_WRITE, and then runs the job only if none was refused.
				if (++answered < permissions.length) {
					return;
				}
				if (refused == null) {
					TaskPool.postFileTask(task);
				} else {
					LuaCall.onAsyncCallResponse(cbid, result(false, CODE_PERMISSION_DENIED, refused), null);
				}
			}
		});
	}

	/** The first writable, visible calendar, the primary one first; made when there is none. */
	private static long findCalendar(ContentResolver resolver) {
		// Visible calendars whose access level is at least contributor can take new events;
		// IS_PRIMARY DESC puts the primary calendar first and _ID breaks ties.
		try (Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI,
				new String[]{CalendarContract.Calendars._ID},
				CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
				new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
				CalendarContract.Calendars.IS_PRIMARY + " DESC, " + CalendarContract.Calendars._ID)) {
			if (c != null && c.moveToFirst()) {
				return c.getLong(0);
			}
		}
		// The provider only lets sync adapters insert calendars, so the URI carries
		// CALLER_IS_SYNCADAPTER with the local account's name and type.
		Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_CALENDAR)
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
				.build();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_CALENDAR);
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		values.put(CalendarContract.Calendars.NAME, LOCAL_CALENDAR);
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, LOCAL_CALENDAR);
		values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
		// Owner access lets the new calendar pass the contributor filter above, so later adds find
		// it instead of making another.
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, LOCAL_CALENDAR);
		values.put(CalendarContract.Calendars.VISIBLE, 1);
		values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
		values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		// An exception from the insert or from parsing its URI reaches the catch in
		// withPermissions and ends as CODE_FAILED.
		return ContentUris.parseId(resolver.insert(uri, values));
	}

	/** The fields of params that an event has: title, description, start and end time. */
	private static ContentValues eventValues(JSONObject params) {
		// Only keys present in params are put, which lets update change a subset; seconds become
		// milliseconds, so a start_time of 90 is stored as 90000.
		ContentValues values = new ContentValues();
		if (params.has("title")) {
			values.put(CalendarContract.Events.TITLE, params.optString("title"));
		}
		if (params.has("description")) {
			values.put(CalendarContract.Events.DESCRIPTION, params.optString("description"));
		}
		if (params.has("start_time")) {
			values.put(CalendarContract.Events.DTSTART, params.optLong("start_time") * 1000L);
		}
		if (params.has("end_time")) {
			values.put(CalendarContract.Events.DTEND, params.optLong("end_time") * 1000L);
		}
		return values;
	}

	private static Uri eventUri(JSONObject params) {
		// optLong gives 0 when event_id is missing or not a number.
		return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, params.optLong("event_id"));
	}

	private static JSONObject result(boolean succ, int code, String msg) {
		// The common answer shape {"succ", "code", "msg"}, to which callers may add fields.
		JSONObject json = new JSONObject();
		JsonUtil.putObject(json, "succ", succ);
		JsonUtil.putInt(json, "code", code);
		JsonUtil.putString(json, "msg", msg);
		return json;
	}
}
