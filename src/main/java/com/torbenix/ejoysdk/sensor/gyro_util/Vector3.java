package com.torbenix.ejoysdk.sensor.gyro_util;

/**
 * A three-component reading (rotation rate, acceleration or gravity) as the sensor gives it.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
