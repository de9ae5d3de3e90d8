/*
 * Exposes device motion readings (rotation rate, attitude quaternion, gravity and user
 * acceleration) as JSON values through one process-wide instance. init looks up four sensors, and
 * setEnabled registers this object for all four at a rate derived from updateInterval. On each
 * event, onSensorChanged replaces the matching volatile field with a fresh object, and the getters
 * and the string-keyed gyroStatisFuncHandler read those fields without locking. init must run
 * first, because without it every support check fails; onPause and onResume drop and restore the
 * listeners while keeping the enabled flag.
 */
package com.torbenix.ejoysdk.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDKPrivacyManager;
import com.torbenix.ejoysdk.sensor.gyro_util.Quaternion;
import com.torbenix.ejoysdk.sensor.gyro_util.Vector3;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EjoyGyroscopeManager implements SensorEventListener {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile EjoyGyroscopeManager gyroInstance;
    private static final String TAG = "EjoyGyroscopeManager";

    /**
     * Set to true by setEnabled only after all four listeners register; onPause leaves it set so
     * onResume knows to register them again.
     */
    private volatile boolean enabled = false;
    /**
     * Identity rotation with w first, matching the [w, x, y, z] order getAttitude emits, until the
     * first rotation vector event arrives.
     */
    private volatile Quaternion attitude = new Quaternion(1,0,0,0);
    /**
     * Seconds between samples; registerSensorListener turns this into microseconds, so the default
     * of one sixtieth becomes 16666.
     */
    private volatile double updateInterval = 1.0f/60.0f;
    private volatile Vector3 rotationRate = new Vector3(0,0,0);
    private volatile Vector3 userAcceleration = new Vector3(0,0,0);
    private volatile Vector3 gravity = new Vector3(0,0,0);

    private long lastGyroTimestamp = 0;
    private Sensor gyroSensor;
    private static final double MIN_INTERVAL = 0.002;
    private SensorManager sensorManager;

    private Sensor rotationVectorSensor;
    private Sensor linearAccelSensor;
    private Sensor gravitySensor;

    private float[] rotationMatrix = new float[9];
    private float[] orientationAngles = new float[3];
    private float[] androidQuaternion = new float[4];

    private Sensor accelerometerSensor;

    public static void update() {

    }
    /**
     * Support depends only on the gyroscope, and the other three sensors are not checked here.
     * Before init this is false because gyroSensor is still null.
     */
    private boolean _isSupport(){
        if(gyroSensor == null){
            LogUtil.i(TAG,"gyroscope sensor is not support");
            return false;
        }else {
            LogUtil.i(TAG, "gyroscope sensor is supported");
            return true;
        }
    }
    /**
     * The first call builds the instance and seeds its readings with rest values; every later call
     * returns that same object.
     */
    public static EjoyGyroscopeManager getInstance(){
        if(null == gyroInstance){
            synchronized (EjoyGyroscopeManager.class){
                if(null == gyroInstance){
                    gyroInstance = new EjoyGyroscopeManager();
                    gyroInstance.resetSensorData();
                }
            }
        }
        return gyroInstance;
    }
    private boolean registerSensorListener(){
        // Clearing first avoids doubled registrations when this runs again, as it does from
        // setUpdateInterval; it also resets the readings to rest values.
        this.unRegisterSensorListener();

        // Seconds become microseconds, the sampling period unit registerListener takes; for
        // example 0.02 s gives 20000. The cast truncates, and the max keeps the result at zero or
        // above.
        int samplingRate = (int)(this.updateInterval * 1000000);
        samplingRate = Math.max(0,samplingRate);

        // One flag per sensor in the order gyroscope, gravity, linear acceleration, rotation
        // vector; a sensor that init did not find leaves its flag false.
        boolean succ[] = new boolean[4];

        if(sensorManager != null) {

            if (gyroSensor != null) {
                succ[0] = sensorManager.registerListener(gyroInstance, gyroSensor, samplingRate);
                if (succ[0]) {
                    LogUtil.i(TAG, "gyroscope sensor listener register succ!");
                } else {
                    Log.w(TAG, "gyroscope sensor register listener failed");
                }
            }

            if (gravitySensor != null) {
                succ[1] = sensorManager.registerListener(gyroInstance, gravitySensor, samplingRate);
                if (succ[1]) {
                    LogUtil.i(TAG, "gravity sensor listener register succ!");
                } else {
                    Log.w(TAG, "gravity sensor register listener failed");
                }
            }

            if (linearAccelSensor != null) {
                succ[2] = sensorManager.registerListener(gyroInstance, linearAccelSensor, samplingRate);
                if (succ[2]) {
                    LogUtil.i(TAG, "user acceleration sensor listener register succ!");
                } else {
                    Log.w(TAG, "user acceleration sensor register listener failed");
                }
            }
            if (rotationVectorSensor != null) {
                succ[3] = sensorManager.registerListener(gyroInstance, rotationVectorSensor, samplingRate);
                if (succ[3]) {
                    LogUtil.i(TAG, "rotation sensor listener register succ!");
                } else {
                    Log.w(TAG, "rotation sensor register listener failed");
                }
            }

            // Success needs all four registrations, so a device lacking any one of these sensors
            // cannot be enabled even when it has a gyroscope. Listeners that did register stay
            // registered until the caller removes them.
            if(succ[0] && succ[1] && succ[2] && succ[3]){
                LogUtil.i(TAG, "all sensor listeners register succ , enable status changed ");
                return true;
            }else{
                LogUtil.e(TAG,"sensor listener register failed");
                return false;
            }
        }else{
            Log.i(TAG,"sensor manager is null,need init befor resister sensor listener");
        }
        return false;
    }

    /**
     * Gravity rests at 9.8 on z, as a device lying flat would report, while the other readings
     * rest at zero and at the identity rotation.
     */
    private void resetSensorData(){
        attitude = new Quaternion(1,0,0,0);

        // New objects, as in onSensorChanged, so a reader never sees a half-reset vector.
        rotationRate = new Vector3(0,0,0);
        userAcceleration = new Vector3(0,0,0);
        gravity = new Vector3(0,0,9.8f);
    }
    /**
     * Removes this listener from every sensor in one call and then resets the readings, so the
     * getters report rest values while stopped or paused.
     */
    private void unRegisterSensorListener(){
        if (sensorManager != null) {
            if(gyroInstance != null) {
                sensorManager.unregisterListener(gyroInstance);
            }
        }

        this.resetSensorData();
    }
    /**
     * Returns [w, x, y, z], or null if building the JSON fails.
     */
    public JSONArray getAttitude(){
        JSONArray j = new JSONArray();
        // Read once, so all components come from the same reading.
        Quaternion attitude = this.attitude;
        try {
            j.put(attitude.w);
            j.put(attitude.x);
            j.put(attitude.y);
            j.put(attitude.z);
        }catch (JSONException e){
            LogUtil.e(TAG,"#getAttitude can not create ret jsonarray!");
            e.printStackTrace();
            return null;
        }
        return j;
    }
    public JSONArray getGravity(){

        JSONArray j = new JSONArray();
        Vector3 gravity = this.gravity;
        try {
            j.put(gravity.x);
            j.put(gravity.y);
            j.put(gravity.z);
        }catch (JSONException e){
            LogUtil.e(TAG,"#getGravity can not create ret jsonarray!");
            e.printStackTrace();
            return null;
        }
        return j;
    }
    /**
     * Unlike the other getters, this one still returns the array rather than null when a
     * JSONException is caught.
     */
    public JSONArray getRotationRate(){
        JSONArray j = new JSONArray();
        Vector3 rotationRate = this.rotationRate;
        try {
            j.put(rotationRate.x);
            j.put(rotationRate.y);
            j.put(rotationRate.z);
        }catch (JSONException e){
            LogUtil.e(TAG,"#getRotationRate can not create ret jsonarray!");
            e.printStackTrace();
        }
        return j;
    }
    /**
     * Returns {"interval": seconds}, holding the last value setUpdateInterval accepted or else the
     * default.
     */
    public JSONObject getUpdateInterval(){

        JSONObject j = new JSONObject();
        try {
            j.put("interval",updateInterval);
        }catch (JSONException e){
            LogUtil.e(TAG,"#getUpdateInterval can not create ret jsonobject!");
            e.printStackTrace();
            return null;
        }
        return j;
    }

    public JSONArray getUserAcceleration(){
        JSONArray j = new JSONArray();
        Vector3 userAcceleration = this.userAcceleration;
        try {
            j.put(userAcceleration.x);
            j.put(userAcceleration.y);
            j.put(userAcceleration.z);

        }catch (JSONException e){
            LogUtil.e(TAG,"#getUserAcceleration can not create ret jsonarray!");
            e.printStackTrace();
            return null;
        }
        return j;
    }

    /*functions entry*/
    private static final String USER_ACCELERATION = "GYRO_USER_ACCELERATION_FUNC";
    private static final String ROTATION_RATE = "GYRO_ROTATION_RATE_FUNC";
    private static final String GRAVITY = "GYRO_GRAVITY_FUNC";
    private static final String ATTITUDE = "GYRO_ATTITUDE_FUNC";
    private static final String GET_UPDATE_INTERVAL = "GET_GYRO_UPDATE_INTERVAL";
    private static final String SET_UPDATE_INTERVAL = "SET_GYRO_UPDATE_INTERVAL";
    private static final String GET_ENABLE_STAT = "GET_GYRO_ENABLED";
    private static final String SET_ENABLE_STAT = "SET_GYRO_ENABLED";

    /**
     * Dispatches on the "entry" string, and a missing entry reads as empty and falls to the
     * default branch. The SET entries and unknown entries return null, while the GET entries
     * return their JSON value.
     */
    public Object gyroStatisFuncHandler(JSONObject j){

        String entry = j.optString("entry");
        Object ret = null;

        switch (entry){
            case GET_ENABLE_STAT:
                ret = this.isEnabled();
                break;
            case SET_ENABLE_STAT:
                // A missing "enable" key reads as false, which turns the listeners off.
                this.setEnabled(j.optBoolean("enable"));
                break;
            case ATTITUDE:
                ret = this.getAttitude();
                break;
            case ROTATION_RATE:
                ret = this.getRotationRate();
                break;
            case USER_ACCELERATION:
                ret = this.getUserAcceleration();
                break;
            case GRAVITY:
                ret = this.getGravity();
                break;
            case GET_UPDATE_INTERVAL:
                ret = this.getUpdateInterval();
                break;
            case SET_UPDATE_INTERVAL:
                // A missing or non-numeric "interval" yields NaN, which setUpdateInterval rejects.
                double interval = j.optDouble("interval");
                this.setUpdateInterval(interval);
                break;
            default:
                Log.d(TAG,"Gyro Func: " + entry + " not found");
                break;
        }
        return ret;
    }
    /**
     * Must run before setEnabled, onResume and setUpdateInterval, since it fills sensorManager and
     * the four sensor fields they rely on. A sensor the device lacks is only logged here and left
     * null.
     */
    public void init(Activity activity){
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        gyroSensor = EjoySDKPrivacyManager.getDefaultSensor(sensorManager, Sensor.TYPE_GYROSCOPE);
        if(gyroSensor == null){
            LogUtil.w(TAG,"get gyroscope sensor fail !");
        }else {
            LogUtil.i(TAG,"get gyroscope sensor succ !");
        }
        gravitySensor = EjoySDKPrivacyManager.getDefaultSensor(sensorManager, Sensor.TYPE_GRAVITY);
        if(gravitySensor == null){
            LogUtil.w(TAG,"get gravity  sensor fail !");
        }else {
            LogUtil.i(TAG,"get gravity sensor succ !");
        }

        linearAccelSensor = EjoySDKPrivacyManager.getDefaultSensor(sensorManager, Sensor.TYPE_LINEAR_ACCELERATION);
        if(linearAccelSensor == null){
            LogUtil.w(TAG,"get linear acceleration sensor fail !");
        }else {
            LogUtil.i(TAG,"get linear acceleration sensor succ !");
        }
        rotationVectorSensor = EjoySDKPrivacyManager.getDefaultSensor(sensorManager, Sensor.TYPE_ROTATION_VECTOR);
        if(rotationVectorSensor == null){
            LogUtil.w(TAG,"get rotation sensor fail !");
        }else {
            LogUtil.i(TAG,"get rotation sensor succ !");
        }
    }
    /**
     * Reports the flag, not whether listeners are registered right now; the two differ while
     * paused.
     */
    public JSONObject isEnabled() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled",enabled);
            return json;
        }catch (JSONException e){
            LogUtil.e(TAG,"#isEnabled can not create ret jsonobject!");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps the gyroscope check as {"support": bool}, and returns null only if building the JSON
     * fails.
     */
    public JSONObject isSupport() {

        boolean supt = _isSupport();

        JSONObject json = new JSONObject();
        try {
            json.put("support",supt);
            return json;
        }catch (JSONException e){
            LogUtil.e(TAG,"#isSupport cannot create ret jsonobject!");
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Unregistering resets the readings but leaves enabled untouched, so onResume can restore the
     * listeners.
     */
    public void onPause(){
        if (sensorManager != null) {
            // 系统不支持陀螺仪，直接忽略。
            if (!_isSupport())
                return;
            this.unRegisterSensorListener();
        }
    }
    public void onResume(){
        if (sensorManager != null) {
            // 系统不支持陀螺仪或未开启陀螺仪，直接忽略
            if (!enabled || !_isSupport()) {
                return;
            }
            // The result is not checked: if only some sensors register, enabled stays true and
            // those listeners keep running.
            this.registerSensorListener();

        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float x;
        float y;
        float z;
        // Each case replaces its own field with a new object instead of changing it in place, so a
        // getter reading the volatile field sees all components from one event. Other sensor types
        // fall to the default branch and are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];
                rotationRate = new Vector3(x,y,z);
                break;

            case Sensor.TYPE_ROTATION_VECTOR:
                // The platform writes the quaternion with w first, and the four values are passed
                // on in that same order.
                SensorManager.getQuaternionFromVector(androidQuaternion, event.values);
                attitude = new Quaternion(androidQuaternion[0],androidQuaternion[1],
                        androidQuaternion[2],androidQuaternion[3]);
                break;

            case Sensor.TYPE_LINEAR_ACCELERATION:
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];
                userAcceleration = new Vector3(x,y,z);
                break;

            case Sensor.TYPE_GRAVITY:
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];
                gravity = new Vector3(x,y,z);
                break;

            default:
                break;
        }
    }


    /**
     * Does nothing without a gyroscope or when already in the requested state. Enabling sets the
     * flag only if all four listeners register; otherwise any partial registrations are removed
     * and the flag stays false.
     */
    public void setEnabled(boolean en) {

        if (!_isSupport())
            return;

        if (enabled == en) {
            return;
        }

        //true
        if (en) {
            if (this.registerSensorListener())
                this.enabled = true;
            else
                this.unRegisterSensorListener();
        }else{//false
            //关闭监听
            this.enabled = false;
            this.unRegisterSensorListener();
        }
    }
    /**
     * Takes seconds. After a value is accepted while enabled, the listeners are registered again
     * so the new rate takes effect at once, which also resets the readings; while disabled the
     * value is only stored for the next registration.
     */
    public void setUpdateInterval(double interval){

        if(!_isSupport()){
            LogUtil.w(TAG,"not support gyrosensor! can not set interval");
            return;
        }
        // The new interval is rejected when it is zero, negative or missing (NaN); the old interval
        // stays.
        if(interval <= 0 || Double.isNaN(interval)){
            LogUtil.w(TAG,"illegal update interval value ");
            return;
        }

        this.updateInterval = interval;

        if(enabled) {
            this.unRegisterSensorListener();
            this.registerSensorListener();
        }
    }

}
