package com.torbenix.ejoysdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.torbenix.ejoysdk.EjoySDK;

import org.json.JSONObject;

/**
 * The device's mute state (the ringer mode and the media volume). While listening, the state is
 * kept up to date from the system's ringer and volume broadcasts, so that Lua can ask for it
 * every frame cheaply.
 */
public class AudioMuteManager {
    private static final String TAG = "AudioMuteManager";
    // AudioManager's hidden broadcast that each volume change sends.
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final AudioMuteManager instance = new AudioMuteManager();

    private BroadcastReceiver receiver;
    private Context listenContext;
    private volatile JSONObject listenedInfo;

    public static AudioMuteManager getInstance() {
        return instance;
    }

    /** Starts keeping the state up to date; a second start while listening does nothing. */
    public synchronized void startListen() {
        Context context = EjoySDK.getInstance().getAppCtx();
        if (receiver != null || context == null) {
            return;
        }
        listenContext = context;
        listenedInfo = readMuteInfo(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                listenedInfo = readMuteInfo(ctx);
                LogUtil.d(TAG, intent.getAction() + ": " + listenedInfo);
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(VOLUME_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public synchronized void stopListen() {
        if (receiver != null) {
            listenContext.unregisterReceiver(receiver);
            receiver = null;
            listenContext = null;
            listenedInfo = null;
        }
    }

    public synchronized boolean isListenOpen() {
        return receiver != null;
    }

    /** While listening the kept state, otherwise the state read now; null before the SDK starts. */
    public JSONObject getMuteInfo() {
        JSONObject info = listenedInfo;
        if (info != null) {
            return info;
        }
        Context context = EjoySDK.getInstance().getAppCtx();
        return context == null ? null : readMuteInfo(context);
    }

    /**
     * {"is_mute", "ringer_mode" (0 silent, 1 vibrate, 2 normal), "ringer_mute", "music_volume",
     * "music_max_volume", "music_mute"}: muted when the ringer is not normal or the media
     * stream is silent.
     */
    static JSONObject readMuteInfo(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        JSONObject info = new JSONObject();
        if (am == null) {
            return info;
        }
        int ringerMode = am.getRingerMode();
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        boolean ringerMute = ringerMode != AudioManager.RINGER_MODE_NORMAL;
        boolean musicMute = volume == 0
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am.isStreamMute(AudioManager.STREAM_MUSIC));
        JsonUtil.putObject(info, "is_mute", ringerMute || musicMute);
        JsonUtil.putInt(info, "ringer_mode", ringerMode);
        JsonUtil.putObject(info, "ringer_mute", ringerMute);
        JsonUtil.putInt(info, "music_volume", volume);
        JsonUtil.putInt(info, "music_max_volume", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        JsonUtil.putObject(info, "music_mute", musicMute);
        return info;
    }
}
