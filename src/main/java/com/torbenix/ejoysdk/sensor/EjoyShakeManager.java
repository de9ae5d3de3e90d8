package com.torbenix.ejoysdk.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.EjoySDKPrivacyManager;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the accelerometer while Lua has registered for shakes and reports each shake to Lua as
 * SENSOR_SHAKE_EVENT (cbid -1). A shake is a reading whose total acceleration is at least
 * SHAKE_G_FORCE times gravity; after one is reported, the next is reported only once
 * "threshold" milliseconds (sensor time) have passed.
 */
public class EjoyShakeManager implements SensorEventListener {
    private static final String TAG = "EjoyShakeManager";
    public static final String SHAKE_EVENT = "SENSOR_SHAKE_EVENT";
    private static final float SHAKE_G_FORCE = 2.7f;
    private static final long DEFAULT_TIME_THRESHOLD_MS = 1000;

    private static volatile EjoyShakeManager instance;

    private SensorManager sensorManager;
    private volatile long timeThresholdMs = DEFAULT_TIME_THRESHOLD_MS;
    private long lastShakeNanos = -1;

    public static EjoyShakeManager getInstance() {
        if (instance == null) {
            synchronized (EjoyShakeManager.class) {
                if (instance == null) {
                    instance = new EjoyShakeManager();
                }
            }
        }
        return instance;
    }

    private static Sensor getAccelerometer(SensorManager manager) {
        return EjoySDKPrivacyManager.getDefaultSensor(manager, Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * {"support": true} when the device has an accelerometer.
     */
    public JSONObject checkSupportShake(Context context) {
        boolean support = context != null
                && getAccelerometer((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)) != null;
        JSONObject json = new JSONObject();
        try {
            json.put("support", support);
        } catch (JSONException e) {
            LogUtil.e(TAG, "#checkSupportShake cannot create ret jsonobject!");
            return null;
        }
        return json;
    }

    /**
     * Registers for shakes; registering again starts over. params may carry the "threshold" as
     * setTimeThreshold takes it.
     */
    public synchronized void startMotionShake(Activity activity, JSONObject params) {
        if (params != null && params.has("threshold")) {
            setTimeThreshold(params);
        }
        stopMotionShake();
        if (activity == null) {
            LogUtil.w(TAG, "startMotionShake without activity");
            return;
        }
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = getAccelerometer(manager);
        if (accelerometer == null) {
            LogUtil.w(TAG, "startMotionShake failed, no accelerometer");
            return;
        }
        if (manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
            sensorManager = manager;
            LogUtil.i(TAG, "shake listener registered");
        } else {
            LogUtil.w(TAG, "shake listener register failed");
        }
    }

    public synchronized void stopMotionShake() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
            LogUtil.i(TAG, "shake listener unregistered");
        }
        lastShakeNanos = -1;
    }

    /**
     * "threshold": the least time in milliseconds between two reported shakes. A value that is
     * missing or not positive is rejected and the old one stays.
     */
    public void setTimeThreshold(JSONObject params) {
        long threshold = params.optLong("threshold", 0);
        if (threshold <= 0) {
            LogUtil.w(TAG, "illegal shake time threshold: " + params);
            return;
        }
        timeThresholdMs = threshold;
        LogUtil.i(TAG, "shake time threshold " + threshold + "ms");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce < SHAKE_G_FORCE) {
            return;
        }
        synchronized (this) {
            if (sensorManager == null) {
                return;
            }
            if (lastShakeNanos >= 0 && event.timestamp - lastShakeNanos < timeThresholdMs * 1000000L) {
                return;
            }
            lastShakeNanos = event.timestamp;
        }
        JSONObject msg = new JSONObject();
        JsonUtil.putObject(msg, "force", gForce);
        LogUtil.i(TAG, "shake " + msg);
        EjoySDK.getInstance().onLuaCallback(SHAKE_EVENT, -1, msg, null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
