/*
 * Exercises the gyroscope, shake and vibration requests against Robolectric's shadow sensor
 * manager and vibrator. The feed helper injects sensor events, which the shadow hands straight to
 * the registered listeners. The managers' latest readings, or their shake callbacks, are then read
 * back through LuaCall. The gyroscope and shake managers are singletons, so each test starts by
 * switching both off.
 */
package com.torbenix.ejoysdk.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    private ShadowSensorManager sensors;

    @Before
    public void start() throws Exception {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        GameHost.startGame();   // the device has the five motion sensors
        // Reset after startGame, so that whatever the game start left on is off before each test.
        EjoyGyroscopeManager.getInstance().setEnabled(false);
        EjoyShakeManager.getInstance().stopMotionShake();
    }

    /**
     * Wraps the gyroscope request: entry selects the operation, and extra is spliced in as more
     * JSON members, so extra must be empty or begin with a comma. For example,
     * gyro("GET_GYRO_ENABLED", "") sends {"entry":"GET_GYRO_ENABLED"}.
     */
    private static String gyro(String entry, String extra) {
        return LuaCall.sync_call("SYSINFO_GYROSCOPE_STATIS_FUNC", "{\"entry\":\"" + entry + "\"" + extra + "}", null);
    }

    /**
     * Sends one event from the first sensor of the given type. timeMs is turned into nanoseconds,
     * the unit of sensor timestamps, so 200 ms becomes 200000000.
     */
    private void feed(int type, long timeMs, float... values) {
        Sensor sensor = sensors.getSensorList(type).get(0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
                .setTimestamp(timeMs * 1000000L).build(), sensor);
    }

    @Test
    public void gyroscopeReadingsFollowTheSensorEvents() throws Exception {
        assertEquals("{\"support\":true}", LuaCall.sync_call("SYSINFO_GYROSCOPE_SUPPORT", "{}", null));
        // SET_GYRO_ENABLED returns null rather than a JSON reply.
        assertNull(gyro("SET_GYRO_ENABLED", ",\"enable\":true"));
        assertEquals("{\"enabled\":true}", gyro("GET_GYRO_ENABLED", ""));
        feed(Sensor.TYPE_GYROSCOPE, 1, 0.5f, -1f, 2f);
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 1, 0.25f, 0f, 1f);
        feed(Sensor.TYPE_GRAVITY, 1, 0f, 9.5f, 0f);
        // The attitude comes back in a different order from the rotation vector fed in: (0,0,1,0)
        // is read as [0,0,0,1].
        feed(Sensor.TYPE_ROTATION_VECTOR, 1, 0f, 0f, 1f, 0f);
        // Readings are JSON arrays in which whole numbers lose their fraction, so -1f reads as -1.
        assertEquals("[0.5,-1,2]", gyro("GYRO_ROTATION_RATE_FUNC", ""));
        assertEquals("[0.25,0,1]", gyro("GYRO_USER_ACCELERATION_FUNC", ""));
        assertEquals("[0,9.5,0]", gyro("GYRO_GRAVITY_FUNC", ""));
        assertEquals("[0,0,0,1]", gyro("GYRO_ATTITUDE_FUNC", ""));
        gyro("SET_GYRO_UPDATE_INTERVAL", ",\"interval\":0.5");
        assertEquals(0.5, new JSONObject(gyro("GET_GYRO_UPDATE_INTERVAL", "")).getDouble("interval"), 0);
        // An interval that is not positive is rejected; the last good one stays.
        gyro("SET_GYRO_UPDATE_INTERVAL", ",\"interval\":0");
        assertEquals(0.5, new JSONObject(gyro("GET_GYRO_UPDATE_INTERVAL", "")).getDouble("interval"), 0);
    }

    @Test
    public void gyroscopeStaysOffWithoutAllFourSensors() throws Exception {
        // With one of the four sensors removed and init run again, the manager sees an incomplete
        // set. Enabling is then ignored, and the manager never registers as a listener.
        sensors.removeSensor(sensors.getSensorList(Sensor.TYPE_ROTATION_VECTOR).get(0));
        EjoyGyroscopeManager.getInstance().init(EjoySDK.getInstance().getCtx());
        gyro("SET_GYRO_ENABLED", ",\"enable\":true");
        assertEquals("{\"enabled\":false}", gyro("GET_GYRO_ENABLED", ""));
        assertFalse(sensors.hasListener(EjoyGyroscopeManager.getInstance()));
    }

    @Test
    public void shakesAreReportedNoMoreOftenThanTheThreshold() throws Exception {
        assertEquals("{\"support\":true}", LuaCall.sync_call("IS_SENSOR_SHAKE_SUPPORT", "{}", null));
        LuaCall.sync_call("ACT_SENSOR_SHAKE_REGISTER", "{}", null);
        // The negative threshold that follows is ignored and 500 ms stays in force; with -1
        // accepted, the readings at 600 ms would also count and give three shakes.
        LuaCall.sync_call("ACT_SENSOR_SET_THRESHOLD", "{\"threshold\":500}", null);
        LuaCall.sync_call("ACT_SENSOR_SET_THRESHOLD", "{\"threshold\":-1}", null);
        feed(Sensor.TYPE_ACCELEROMETER, 100, 0f, 12f, 9.8f);    // a tilt, not a shake
        // The shake at 200 ms opens the window. The one at 700 ms is exactly 500 ms later and
        // still counts, so a gap equal to the threshold is allowed.
        feed(Sensor.TYPE_ACCELEROMETER, 200, 30f, 0f, 9.8f);    // shake
        feed(Sensor.TYPE_ACCELEROMETER, 600, -30f, 0f, 9.8f);   // within 500 ms
        feed(Sensor.TYPE_ACCELEROMETER, 700, 30f, 5f, 9.8f);    // shake
        assertEquals(2, shakes());
        // After unregistering, even a strong reading produces no event. shakes drains the queue,
        // so the earlier callbacks are not counted again.
        LuaCall.sync_call("ACT_SENSOR_SHAKE_UNREGISTER", "{}", null);
        feed(Sensor.TYPE_ACCELEROMETER, 5000, 30f, 0f, 9.8f);
        assertEquals(0, shakes());
    }

    /**
     * Counts shake events pushed without a request, which carry cbid -1, among all callbacks
     * drained; draining discards every other callback too.
     */
    private static int shakes() {
        int n = 0;
        for (EjoySDK.LuaCallbackAction a : GameHost.drain()) {
            n += a.cb_type.equals(EjoyShakeManager.SHAKE_EVENT) && a.cbid == -1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void vibratesWithTheGivenPatternOrDurationAndNotWithoutVibrator() throws Exception {
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals("{\"support\":true}", LuaCall.sync_call("SUPPORT_VIBRATE", "{}", null));
        LuaCall.sync_call("VIBRATE", "{\"duration\":300}", null);
        // A duration vibrates once for that many milliseconds, and a pattern is passed through
        // unchanged.
        assertEquals(300, vibrator.getMilliseconds());
        LuaCall.sync_call("VIBRATE", new JSONObject().put("pattern", new JSONArray("[0,100,50,200]")).toString(), null);
        assertArrayEquals(new long[]{0, 100, 50, 200}, vibrator.getPattern());
        // A zero duration never reaches the vibrator, so the earlier pattern is still the last one
        // recorded.
        LuaCall.sync_call("VIBRATE", "{\"duration\":0}", null);
        assertArrayEquals(new long[]{0, 100, 50, 200}, vibrator.getPattern());

        vibrator.setHasVibrator(false);
        assertEquals("{\"support\":false}", LuaCall.sync_call("SUPPORT_VIBRATE", "{}", null));
        LuaCall.sync_call("VIBRATE", "{\"duration\":700}", null);
        // Without a vibrator, support turns false and the 700 ms request is not passed on.
        assertTrue(vibrator.getMilliseconds() != 700);
    }
}
