package com.ixnevio.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Boolean flags of the launcher gate, kept in the app's shared preferences.
 */
public class SharePreferenceUtl {
	private static final String PREFS_NAME = "ixnevio_gamecenter";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored flag of key, false until putValue stored it. The gate shows its first-run
	 * dialog while this is false.
	 */
	public static boolean showFirstDialog(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void putValue(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}
}
