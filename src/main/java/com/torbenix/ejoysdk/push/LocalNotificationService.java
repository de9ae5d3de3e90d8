package com.torbenix.ejoysdk.push;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * In passive mode the progress notification is shown by this foreground service, so the process
 * keeps its downloads going while the game is stopped. STOP_FOREGROUND_SERVICE stops it.
 */
public class LocalNotificationService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int id = intent == null ? -1 : intent.getIntExtra(LocalNotificationManager.EXTRA_ID, -1);
		Notification notification = LocalNotificationManager.buildProgressNotification(id);
		if (notification == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(id, notification);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
