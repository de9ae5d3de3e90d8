package com.torbenix.ejoysdk.sensor;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vibrates the device for Lua: either one buzz of "duration" milliseconds or a "pattern" of
 * alternating off and on times in milliseconds (the first entry is the wait before the first
 * buzz), played once.
 */
public class EjoyVibratorManager {
    private static final String TAG = "EjoyVibratorManager";
    private static volatile EjoyVibratorManager instance;

    public static EjoyVibratorManager getInstance() {
        if (instance == null) {
            synchronized (EjoyVibratorManager.class) {
                if (instance == null) {
                    instance = new EjoyVibratorManager();
                }
            }
        }
        return instance;
    }

    private Vibrator getVibrator() {
        Context ctx = EjoySDK.getInstance().getAppCtx();
        if (ctx == null) {
            LogUtil.w(TAG, "sdk not started, no vibrator");
            return null;
        }
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return null;
        }
        return vibrator;
    }

    /**
     * {"support": true} when the device has a vibrator.
     */
    public JSONObject support() {
        JSONObject json = new JSONObject();
        try {
            json.put("support", getVibrator() != null);
        } catch (JSONException e) {
            LogUtil.e(TAG, "#support cannot create ret jsonobject!");
            return null;
        }
        return json;
    }

    /**
     * A "pattern" wins over "duration". A pattern with no positive entry, a duration that is not
     * positive, or a device without a vibrator only logs.
     */
    public void vibrate(JSONObject params) {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) {
            LogUtil.w(TAG, "vibrate ignored, no vibrator");
            return;
        }
        JSONArray patternArr = params.optJSONArray("pattern");
        if (patternArr != null) {
            long[] pattern = new long[patternArr.length()];
            long total = 0;
            for (int i = 0; i < pattern.length; i++) {
                pattern[i] = Math.max(0, patternArr.optLong(i, 0));
                total += pattern[i];
            }
            if (total <= 0) {
                LogUtil.w(TAG, "vibrate ignored, empty pattern: " + patternArr);
                return;
            }
            LogUtil.d(TAG, "vibrate pattern " + patternArr);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
            return;
        }
        long duration = params.optLong("duration", 0);
        if (duration <= 0) {
            LogUtil.w(TAG, "vibrate ignored, duration not positive: " + params);
            return;
        }
        LogUtil.d(TAG, "vibrate " + duration + "ms");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(duration);
        }
    }
}
