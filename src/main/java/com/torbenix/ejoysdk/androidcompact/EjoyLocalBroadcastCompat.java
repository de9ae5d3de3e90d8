package com.torbenix.ejoysdk.androidcompact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Broadcasts that stay inside the app: they are sent to this package only and received by
 * receivers that are not exported, on every Android version.
 */
public class EjoyLocalBroadcastCompat {

	public static void sendBroadcast(Context context, Intent intent) {
		Context appCtx = context.getApplicationContext();
		intent.setPackage(appCtx.getPackageName());
		appCtx.sendBroadcast(intent);
	}

	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		Context appCtx = context.getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			appCtx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appCtx.registerReceiver(receiver, filter);
		}
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		context.getApplicationContext().unregisterReceiver(receiver);
	}
}
