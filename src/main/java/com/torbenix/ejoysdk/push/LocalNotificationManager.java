/*
 * Schedules, shows and removes the game's local notifications, and reports a tapped one to Lua.
 * addLocalNotification sets an AlarmManager broadcast for LocalNotificationReceiver and keeps the
 * entry's JSON in SharedPreferences under its id; onDue drops that entry and posts the
 * notification tagged TAG_LOCAL, with a tap intent that carries the JSON. Progress notifications
 * keep their builder in a process-wide map by id, so updates change the same notification; in
 * passive mode the first post of an id goes to LocalNotificationService, which reads it back
 * through buildProgressNotification. cancel is shared by both removal calls and clears the alarm,
 * stored entry, shown notifications, progress state and foreground service of one id. onOpenIntent
 * and onLuaInitFinish share pendingOpens and luaReadyFor under one lock, so each tap payload
 * reaches Lua once.
 */
package com.torbenix.ejoysdk.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.ResultInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lua's local notifications:
 * - ADD_LOCAL_NOTIFICATION {"id", "time" (seconds since the epoch), "title", "message", "extra"}
 *   sets an alarm; LocalNotificationReceiver shows the notification when it is due, whether the
 *   game runs or not. Tapping it opens the game, and Lua hears LOCAL_NOTIFICATION_EVENT
 *   {"event":"open", "id", "title", "message", "extra"} once it said LOCAL_NOTIFICATION_INIT.
 * - CANCEL_NOTIFICATION {"id"} and REMOVE_LOCAL_NOTIFICATION {"id"} (no id: every local one)
 *   take it away, due or not.
 * - ADD_LOCAL_PROGRESS_NOTIFICATION {"id", "title", "message", "progress", "max",
 *   "indeterminate"} shows a progress notification, UPDATE_LOCAL_PROGRESS_NOTIFICATION changes it.
 * - SETUP_PASSIVE_MODE_PROGRESS_NOTI_PRESENTER_INFO {"title", "message"} turns passive mode on:
 *   progress notifications are then shown by LocalNotificationService in the foreground (so the
 *   process keeps working while the game is stopped) with the presenter's title and message;
 *   STOP_FOREGROUND_SERVICE ends that service.
 * Sync answers: {"succ", "code", "msg"} (and "id").
 */
public class LocalNotificationManager {
	private static final String TAG = "LocalNotification";

	public static final String LUA_EVENT = "LOCAL_NOTIFICATION_EVENT";
	/**
	 * Codes put into the sync answer by ResultInfo.fail; a success answer has none of them.
	 */
	public static final int CODE_BAD_PARAMS = 1;
	public static final int CODE_TIME_PASSED = 2;
	public static final int CODE_NOT_FOUND = 3;
	public static final int CODE_NO_CONTEXT = 4;

	static final String ACTION_SHOW = "com.torbenix.ejoysdk.push.SHOW_LOCAL_NOTIFICATION";
	static final String EXTRA_NOTIFICATION = "ejoysdk_local_notification";
	static final String EXTRA_ID = "ejoysdk_notification_id";
	/** On the intent that a tapped notification opens the game with. */
	static final String EXTRA_OPEN = "ejoysdk_local_notification_open";
	/** Shown local notifications carry this tag; progress notifications carry none. */
	static final String TAG_LOCAL = "ejoysdk_local";
	private static final String CHANNEL_LOCAL = "ejoysdk_local_notification";
	private static final String CHANNEL_PROGRESS = "ejoysdk_progress_notification";
	/** The scheduled notifications by id, and the game activity's class name. */
	private static final String PREFS_NAME = "ejoysdk_local_notification";
	private static final String PREF_OPEN_ACTIVITY = "open_activity";

	/**
	 * max is kept so an update without "max" keeps the last one; a new Progress starts at 100.
	 */
	private static class Progress {
		NotificationCompat.Builder builder;
		int max = 100;
	}

	/**
	 * Lives only in this process: after a restart an update finds no entry and answers
	 * CODE_NOT_FOUND.
	 */
	private static final Map<Integer, Progress> progressNotifications = new ConcurrentHashMap<>();
	private static volatile JSONObject passivePresenter;
	/**
	 * Id of the progress notification handed to LocalNotificationService, or -1 when none is.
	 */
	private static volatile int foregroundId = -1;
	/**
	 * Set on the first request, so the permission is asked at most once per process.
	 */
	private static boolean askedPostPermission;
	/** The game activity whose Lua said LOCAL_NOTIFICATION_INIT; a new activity has a new Lua. */
	private static WeakReference<Activity> luaReadyFor = new WeakReference<>(null);
	/**
	 * Its monitor also guards luaReadyFor, so a payload cannot slip between the readiness check
	 * and the queue flush.
	 */
	private static final List<String> pendingOpens = new ArrayList<>();

	/*
	 * scheduled notifications
	 */

	public static Object addLocalNotification(Context context, JSONObject params) {
		// optInt gives 0 for a missing id, so presence is checked first; an explicit id 0 is
		// accepted.
		if (!params.has("id")) {
			return ResultInfo.fail(CODE_BAD_PARAMS, "id missing").toJson();
		}
		int id = params.optInt("id");
		// Seconds become milliseconds; a missing or non-numeric time gives 0 and fails the check
		// below, as does 100, which becomes 100000 ms.
		long timeMs = params.optLong("time") * 1000L;
		if (timeMs <= System.currentTimeMillis()) {
			return ResultInfo.fail(CODE_TIME_PASSED, "time is missing or in the past").toJson();
		}
		Context app = context.getApplicationContext();
		JSONObject entry = new JSONObject();
		JsonUtil.putInt(entry, "id", id);
		JsonUtil.putString(entry, "title", params.optString("title"));
		JsonUtil.putString(entry, "message", params.optString("message"));
		JsonUtil.putJSONObject(entry, "extra", params.optJSONObject("extra"));
		JsonUtil.putLong(entry, "time", timeMs / 1000L);

		Intent intent = showIntent(app).putExtra(EXTRA_NOTIFICATION, entry.toString());
		// The request code is the id, and FLAG_UPDATE_CURRENT replaces the extras, so adding an id
		// again reschedules one alarm with the new content.
		PendingIntent operation = PendingIntent.getBroadcast(app, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// From Android 12 exact alarms need the user's grant; without it an inexact while-idle
		// alarm is set and may fire late.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, operation);
		} else {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, operation);
		}
		// This entry lets removeLocalNotification find scheduled ids and lets cancel count the id
		// as found.
		prefs(app).edit().putString(String.valueOf(id), entry.toString()).apply();
		LogUtil.d(TAG, "scheduled " + entry);
		// Only an Activity context leads to a request; the alarm is already set whatever the
		// answer.
		askPostPermission(context);
		return result(ResultInfo.ok(), id);
	}

	/** Called by LocalNotificationReceiver when a scheduled notification is due. */
	static void onDue(Context context, String json) {
		JSONObject entry;
		try {
			entry = new JSONObject(json);
		} catch (JSONException | NullPointerException e) {
			LogUtil.w(TAG, "bad notification " + json);
			return;
		}
		int id = entry.optInt("id");
		// Removed before the permission check, so a due notification that cannot be shown is still
		// forgotten.
		prefs(context).edit().remove(String.valueOf(id)).apply();
		if (!canPost(context)) {
			LogUtil.w(TAG, "notifications are off, not shown: " + id);
			return;
		}
		// The raw entry JSON rides on the tap intent so onOpenIntent can report id, title, message
		// and extra to Lua.
		Intent open = openIntent(context).putExtra(EXTRA_OPEN, json);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		ensureChannel(context, CHANNEL_LOCAL, NotificationManager.IMPORTANCE_DEFAULT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_LOCAL)
				.setSmallIcon(smallIcon(context))
				.setContentTitle(entry.optString("title"))
				.setContentText(entry.optString("message"))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(entry.optString("message")))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// The tag lets removeLocalNotification's sweep find shown local notifications after their
		// stored entry is gone.
		NotificationManagerCompat.from(context).notify(TAG_LOCAL, id, builder.build());
		LogUtil.d(TAG, "shown " + id);
	}

	public static Object cancelNotification(Context context, JSONObject params) {
		if (!params.has("id")) {
			return ResultInfo.fail(CODE_BAD_PARAMS, "id missing").toJson();
		}
		int id = params.optInt("id");
		if (!cancel(context.getApplicationContext(), id)) {
			return result(ResultInfo.fail(CODE_NOT_FOUND, "no notification with this id"), id);
		}
		return result(ResultInfo.ok(), id);
	}

	/** Removes the notification of params "id", or without an id every local notification. */
	public static void removeLocalNotification(Context context, JSONObject params) {
		Context app = context.getApplicationContext();
		if (params.has("id")) {
			cancel(app, params.optInt("id"));
			return;
		}
		// Every key except the activity name is an id written by addLocalNotification; parseInt
		// would throw on any other key.
		for (String key : prefs(app).getAll().keySet()) {
			if (!PREF_OPEN_ACTIVITY.equals(key)) {
				cancel(app, Integer.parseInt(key));
			}
		}
		// Catches notifications already shown, whose stored entry onDue removed.
		for (StatusBarNotification shown : notificationManager(app).getActiveNotifications()) {
			if (TAG_LOCAL.equals(shown.getTag())) {
				cancel(app, shown.getId());
			}
		}
	}

	/** Takes away the alarm, the shown notification and the progress notification of id. */
	private static boolean cancel(Context app, int id) {
		boolean found = false;
		// FLAG_NO_CREATE looks up the alarm's intent without making one; intent matching ignores
		// extras, so showIntent matches it.
		PendingIntent operation = PendingIntent.getBroadcast(app, id, showIntent(app),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (operation != null) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
			// Cancelling the PendingIntent itself makes the next lookup return null, so a second
			// cancel reports not found.
			operation.cancel();
			found = true;
		}
		found |= prefs(app).contains(String.valueOf(id));
		prefs(app).edit().remove(String.valueOf(id)).apply();
		for (StatusBarNotification shown : notificationManager(app).getActiveNotifications()) {
			// Any shown notification with this id counts, tagged local or untagged progress.
			found |= shown.getId() == id;
		}
		found |= progressNotifications.remove(id) != null;
		// Local notifications carry TAG_LOCAL and progress ones no tag, so both forms are
		// cancelled.
		NotificationManagerCompat.from(app).cancel(TAG_LOCAL, id);
		NotificationManagerCompat.from(app).cancel(id);
		if (foregroundId == id) {
			app.stopService(new Intent(app, LocalNotificationService.class));
			foregroundId = -1;
		}
		LogUtil.d(TAG, "cancel " + id + " found=" + found);
		return found;
	}

	/*
	 * progress notifications and passive mode
	 */

	public static Object addOrUpdateProgressBarNotification(Context context, JSONObject params) {
		if (!params.has("id")) {
			return ResultInfo.fail(CODE_BAD_PARAMS, "id missing").toJson();
		}
		int id = params.optInt("id");
		Context app = context.getApplicationContext();
		// The builder is made once per id; a later add with the same id reuses it and only changes
		// content.
		Progress progress = progressNotifications.get(id);
		if (progress == null) {
			ensureChannel(app, CHANNEL_PROGRESS, NotificationManager.IMPORTANCE_LOW);
			progress = new Progress();
			progress.builder = new NotificationCompat.Builder(app, CHANNEL_PROGRESS)
					.setSmallIcon(smallIcon(app))
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(app, id, openIntent(app),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			progressNotifications.put(id, progress);
		}
		askPostPermission(context);
		return post(app, id, progress, params);
	}

	public static Object postUpdateProgressBarNotification(JSONObject params) {
		Context app = EjoySDK.getInstance().getAppCtx();
		if (app == null) {
			return ResultInfo.fail(CODE_NO_CONTEXT, "sdk not started").toJson();
		}
		if (!params.has("id")) {
			return ResultInfo.fail(CODE_BAD_PARAMS, "id missing").toJson();
		}
		int id = params.optInt("id");
		Progress progress = progressNotifications.get(id);
		if (progress == null) {
			return result(ResultInfo.fail(CODE_NOT_FOUND, "no progress notification with this id"), id);
		}
		return post(app, id, progress, params);
	}

	private static Object post(Context app, int id, Progress progress, JSONObject params) {
		NotificationCompat.Builder builder = progress.builder;
		// In passive mode the presenter's title and message override those of params; a key
		// missing from the presenter falls back to params.
		JSONObject presenter = EjoySDK.getInstance().isPassiveMode() ? passivePresenter : null;
		if (presenter != null && presenter.has("title")) {
			builder.setContentTitle(presenter.optString("title"));
		} else if (params.has("title")) {
			builder.setContentTitle(params.optString("title"));
		}
		if (presenter != null && presenter.has("message")) {
			builder.setContentText(presenter.optString("message"));
		} else if (params.has("message")) {
			builder.setContentText(params.optString("message"));
		}
		// For example, max 200 on the first call keeps 200 for later calls without "max"; a
		// missing progress is 0.
		progress.max = params.optInt("max", progress.max);
		builder.setProgress(progress.max, params.optInt("progress"), params.optBoolean("indeterminate", false));
		// Only the first passive post of an id starts the service; later posts fall through to
		// notify with the same id, which updates the foreground notification.
		if (presenter != null && foregroundId != id) {
			try {
				// Set before starting so the service's buildProgressNotification call matches;
				// reset below when the system refuses.
				foregroundId = id;
				ContextCompat.startForegroundService(app,
						new Intent(app, LocalNotificationService.class).putExtra(EXTRA_ID, id));
				// The service shows the notification itself, so notify is skipped here.
				return result(ResultInfo.ok(), id);
			} catch (IllegalStateException e) {
				// The system refuses a foreground service while the app is in the background.
				foregroundId = -1;
				LogUtil.w(TAG, "foreground service refused: " + e.getMessage());
			}
		}
		// Without permission nothing is posted, yet the answer is still success.
		if (canPost(app)) {
			NotificationManagerCompat.from(app).notify(id, builder.build());
		}
		return result(ResultInfo.ok(), id);
	}

	/** The notification that LocalNotificationService shows in the foreground, or null. */
	static android.app.Notification buildProgressNotification(int id) {
		// A null result makes the service stop itself.
		Progress progress = progressNotifications.get(id);
		return progress == null ? null : progress.builder.build();
	}

	public static Object setupPassiveModeNotificationPresenterInfo(Context context, JSONObject params) {
		// The params object is kept as given and read again on each later post.
		passivePresenter = params;
		EjoySDK.getInstance().setPassiveMode(true);
		return ResultInfo.ok().toJson();
	}

	/** Ends the foreground service; its progress notification goes with it. */
	public static void stopForeground(Context context, JSONObject params) {
		Context app = context.getApplicationContext();
		app.stopService(new Intent(app, LocalNotificationService.class));
		// Cancelling by id also removes the notification when the service could not start and it
		// was posted normally.
		if (foregroundId != -1) {
			NotificationManagerCompat.from(app).cancel(foregroundId);
			progressNotifications.remove(foregroundId);
			foregroundId = -1;
		}
	}

	/*
	 * a tapped notification and Lua
	 */

	/**
	 * Every intent that opens the game (the first and each new one). One that a tapped local
	 * notification sent is reported to Lua once, now if its Lua is ready, else on
	 * LOCAL_NOTIFICATION_INIT.
	 */
	public static void onOpenIntent(Context context, Intent intent) {
		// The activity's class name is stored so a notification tapped while the game is not
		// running reopens that same activity.
		Activity game = EjoySDK.getInstance().getCtx();
		if (context != null && game != null) {
			prefs(context).edit().putString(PREF_OPEN_ACTIVITY, game.getClass().getName()).apply();
		}
		String payload = intent.getStringExtra(EXTRA_OPEN);
		if (payload == null) {
			return;
		}
		// Removing the extra keeps the same intent from being reported again when it is handled
		// once more.
		intent.removeExtra(EXTRA_OPEN);
		synchronized (pendingOpens) {
			// Lua counts as ready only for the exact activity instance that initialised it; a new
			// activity's payload waits for its own init.
			if (game != null && luaReadyFor.get() == game) {
				reportOpen(payload);
			} else {
				pendingOpens.add(payload);
			}
		}
	}

	public static void onLuaInitFinish() {
		synchronized (pendingOpens) {
			// Records the current activity as ready, then flushes what was queued before its init.
			luaReadyFor = new WeakReference<>(EjoySDK.getInstance().getCtx());
			for (String payload : pendingOpens) {
				reportOpen(payload);
			}
			pendingOpens.clear();
		}
	}

	private static void reportOpen(String payload) {
		try {
			JSONObject json = new JSONObject(payload);
			// Lua receives the stored entry (id, title, message, extra, time) plus "event":
			// "open".
			json.put("event", "open");
			EjoySDK.getInstance().onLuaCallback(LUA_EVENT, 0, json, null);
		} catch (JSONException e) {
			LogUtil.w(TAG, "bad open payload " + payload);
		}
	}

	/*
	 * helpers
	 */

	private static Intent showIntent(Context app) {
		return new Intent(app, LocalNotificationReceiver.class).setAction(ACTION_SHOW);
	}

	/** The game activity when it ran once, else the launcher. */
	private static Intent openIntent(Context context) {
		String activity = prefs(context).getString(PREF_OPEN_ACTIVITY, null);
		// Without a stored activity the launcher intent is used, and failing that a bare intent
		// limited to this package.
		Intent open = activity != null ? new Intent().setClassName(context, activity)
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (open == null) {
			open = new Intent();
			open.setPackage(context.getPackageName());
		}
		// NEW_TASK is needed because these intents start from an application or receiver context.
		return open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static boolean canPost(Context context) {
		// From Android 13 the runtime permission is checked first, then the app-wide notification
		// switch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !GrantManager.isGranted(context,
				Manifest.permission.POST_NOTIFICATIONS)) {
			return false;
		}
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/** From Android 13 on, posting needs POST_NOTIFICATIONS: asked once a run, from the game. */
	private static void askPostPermission(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !(context instanceof Activity)
				|| askedPostPermission || GrantManager.isGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
			return;
		}
		askedPostPermission = true;
		GrantManager.requestPermissions((Activity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS},
				new GrantCallback() {
					@Override
					public void onGranted(String permission) {
						LogUtil.d(TAG, "notifications allowed");
					}

					@Override
					public void onDeny(String permission) {
						LogUtil.w(TAG, "notifications refused");
					}

					@Override
					public void onDenyNeverAsk(String permission) {
						LogUtil.w(TAG, "notifications refused for good");
					}
				});
	}

	private static void ensureChannel(Context context, String channelId, int importance) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = notificationManager(context);
			if (manager.getNotificationChannel(channelId) == null) {
				// The name and importance apply only when the channel is created; an existing
				// channel is left unchanged.
				String name = CHANNEL_PROGRESS.equals(channelId) ? "Progress" : "Notifications";
				manager.createNotificationChannel(new NotificationChannel(channelId, name, importance));
			}
		}
	}

	private static int smallIcon(Context context) {
		int icon = context.getApplicationInfo().icon;
		// An app without an icon gets a platform icon, since a notification needs a small icon.
		return icon != 0 ? icon : android.R.drawable.ic_dialog_info;
	}

	private static NotificationManager notificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Adds "id" to the answer so Lua can match it to its request.
	 */
	private static JSONObject result(ResultInfo info, int id) {
		JSONObject json = info.toJson();
		JsonUtil.putInt(json, "id", id);
		return json;
	}
}
