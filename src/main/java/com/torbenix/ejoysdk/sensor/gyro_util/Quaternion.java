package com.torbenix.ejoysdk.sensor.gyro_util;

/**
 * An attitude as a unit quaternion, in the order w, x, y, z that
 * SensorManager.getQuaternionFromVector fills.
 */
public class Quaternion {
    public float w;
    public float x;
    public float y;
    public float z;

    public Quaternion(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
