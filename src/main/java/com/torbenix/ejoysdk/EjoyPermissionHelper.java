package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.torbenix.ejoysdk.utils.LogUtil;

/**
 * Opens the system's settings pages for the app.
 */
public class EjoyPermissionHelper {
	private static final String TAG = "EjoyPermissionHelper";

	/** Opens the app's details page in the system settings; false when it could not open. */
	public static boolean gotoAppSettings(Context context) {
		if (context == null) {
			return false;
		}
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + context.getPackageName()));
		return startSettings(context, intent);
	}

	public static boolean startSettings(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogUtil.w(TAG, "no settings page for " + intent.getAction());
			return false;
		}
	}
}
