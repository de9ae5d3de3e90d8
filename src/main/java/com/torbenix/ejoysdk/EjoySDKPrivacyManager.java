package com.torbenix.ejoysdk;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.torbenix.ejoysdk.utils.LogUtil;

/**
 * The one place where the SDK reaches device facts that privacy rules care about, so each such
 * access can be seen and logged.
 */
public class EjoySDKPrivacyManager {
    private static final String TAG = "EjoySDKPrivacyManager";

    /**
     * The device's default sensor of the given type, or null when the device has none or there is
     * no sensor manager.
     */
    public static Sensor getDefaultSensor(SensorManager sensorManager, int type) {
        if (sensorManager == null) {
            LogUtil.w(TAG, "getDefaultSensor without sensor manager, type:" + type);
            return null;
        }
        LogUtil.d(TAG, "getDefaultSensor type:" + type);
        return sensorManager.getDefaultSensor(type);
    }
}
