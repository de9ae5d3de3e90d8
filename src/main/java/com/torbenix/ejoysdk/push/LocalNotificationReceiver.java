package com.torbenix.ejoysdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm of a scheduled local notification (registered in the manifest, so it runs
 * also when the game does not) and shows the notification.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (LocalNotificationManager.ACTION_SHOW.equals(intent.getAction())) {
			LocalNotificationManager.onDue(context, intent.getStringExtra(LocalNotificationManager.EXTRA_NOTIFICATION));
		}
	}
}
