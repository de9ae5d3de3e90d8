package com.torbenix.ejoysdk.grant;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.torbenix.ejoysdk.EjoyPermissionHelper;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runtime permissions for the SDK: asks through the game activity and hands each permission's
 * outcome to a GrantCallback once GameCenterActivity forwards the result. Also tells what a
 * permission's state is without asking, and opens the settings pages.
 */
public class GrantManager {
	private static final String TAG = "GrantManager";

	/** A permission's state as Lua is told it. */
	public static final String STATE_GRANTED = "granted";
	public static final String STATE_DENIED = "denied";
	public static final String STATE_DENIED_NEVER_ASK = "denied_never_ask";

	/** Remembers which permissions were asked once, to tell "never ask" from "never asked". */
	private static final String PREFS_NAME = "ejoysdk_grant";
	/** Request codes of the SDK; they fit the 16 bits that an activity allows. */
	private static final int REQUEST_CODE_BASE = 0x4700;
	private static final int REQUEST_CODE_COUNT = 0x100;

	private static int nextRequestCode = REQUEST_CODE_BASE;
	private static final Map<Integer, PendingRequest> pendingRequests = new HashMap<>();

	private static class PendingRequest {
		final Activity activity;
		final String[] permissions;
		final GrantCallback callback;

		PendingRequest(Activity activity, String[] permissions, GrantCallback callback) {
			this.activity = activity;
			this.permissions = permissions;
			this.callback = callback;
		}
	}

	/**
	 * Asks for the permissions that are not granted yet, in one system dialog, on the main
	 * thread. The callback hears once for each permission there: granted ones at once, the others
	 * when the result comes back.
	 */
	public static void requestPermissions(final Activity activity, final String[] permissions,
			final GrantCallback callback) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Sync calls come on Lua's thread; the activity is asked on its own.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					requestPermissions(activity, permissions, callback);
				}
			});
			return;
		}
		if (activity == null) {
			LogUtil.w(TAG, "requestPermissions without an activity");
			for (String p : permissions) {
				callback.onDeny(p);
			}
			return;
		}
		List<String> missing = new ArrayList<>();
		for (String p : permissions) {
			if (isGranted(activity, p)) {
				callback.onGranted(p);
			} else {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			return;
		}
		String[] asked = missing.toArray(new String[0]);
		int requestCode;
		synchronized (pendingRequests) {
			requestCode = nextRequestCode;
			nextRequestCode = REQUEST_CODE_BASE + (nextRequestCode - REQUEST_CODE_BASE + 1) % REQUEST_CODE_COUNT;
			pendingRequests.put(requestCode, new PendingRequest(activity, asked, callback));
		}
		SharedPreferences.Editor editor = prefs(activity).edit();
		for (String p : asked) {
			editor.putBoolean(p, true);
		}
		editor.apply();
		LogUtil.d(TAG, "request " + missing + " code=" + requestCode);
		ActivityCompat.requestPermissions(activity, asked, requestCode);
	}

	/**
	 * The system's answer, forwarded by GameCenterActivity. Codes that the SDK did not send are
	 * ignored. A request that was interrupted comes back empty and counts as denied.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PendingRequest request;
		synchronized (pendingRequests) {
			request = pendingRequests.remove(requestCode);
		}
		if (request == null) {
			return;
		}
		for (String p : request.permissions) {
			int result = PackageManager.PERMISSION_DENIED;
			boolean answered = false;
			for (int i = 0; permissions != null && i < permissions.length && i < grantResults.length; i++) {
				if (p.equals(permissions[i])) {
					result = grantResults[i];
					answered = true;
					break;
				}
			}
			if (result == PackageManager.PERMISSION_GRANTED) {
				request.callback.onGranted(p);
			} else if (!answered || ActivityCompat.shouldShowRequestPermissionRationale(request.activity, p)) {
				request.callback.onDeny(p);
			} else {
				request.callback.onDenyNeverAsk(p);
			}
		}
	}

	public static boolean isGranted(Context context, String permission) {
		return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The state without asking: granted; denied while the system would still ask; denied and
	 * never ask once it was asked and the system will not show its dialog again.
	 */
	public static String getState(Activity activity, String permission) {
		if (isGranted(activity, permission)) {
			return STATE_GRANTED;
		}
		if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
				&& prefs(activity).getBoolean(permission, false)) {
			return STATE_DENIED_NEVER_ASK;
		}
		return STATE_DENIED;
	}

	/** The answer for one permission: {"permission", "granted", "state"}. */
	public static JSONObject stateJson(String permission, String state) {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "permission", permission);
		JsonUtil.putObject(json, "granted", STATE_GRANTED.equals(state));
		JsonUtil.putString(json, "state", state);
		return json;
	}

	/**
	 * DETECT_PERMISSION: answers cbid with the state of params "permission" without asking.
	 */
	public static void checkPermission(Activity activity, int cbid, JSONObject params) {
		String permission = params.optString("permission");
		if (activity == null || TextUtils.isEmpty(permission)) {
			JSONObject json = stateJson(permission, STATE_DENIED);
			JsonUtil.putString(json, "msg", activity == null ? "no activity" : "no permission given");
			LuaCall.onAsyncCallResponse(cbid, json, null);
			return;
		}
		LuaCall.onAsyncCallResponse(cbid, stateJson(permission, getState(activity, permission)), null);
	}

	/**
	 * Opens the settings page where params "permission" is switched on: the notification page
	 * for POST_NOTIFICATIONS, the alarm page for SCHEDULE_EXACT_ALARM, the overlay page for
	 * SYSTEM_ALERT_WINDOW, otherwise the app's details page. False when it could not open.
	 */
	public static boolean gotoPermissionSetting(Activity activity, JSONObject params) {
		if (activity == null) {
			return false;
		}
		String permission = params.optString("permission");
		Uri pkg = Uri.parse("package:" + activity.getPackageName());
		Intent intent;
		if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		} else if (Manifest.permission.SCHEDULE_EXACT_ALARM.equals(permission)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg);
		} else if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
			intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg);
		} else {
			return EjoyPermissionHelper.gotoAppSettings(activity);
		}
		return EjoyPermissionHelper.startSettings(activity, intent);
	}

	/** Opens the app's details page, where all its permissions are. */
	public static boolean gotoCommonPermissionSettings(Activity activity) {
		return activity != null && EjoyPermissionHelper.gotoAppSettings(activity);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
