/*
 * Stand-in for the device's motion sensors and for the user's eyes and fingers on the screen,
 * under Robolectric. install() gives the device an accelerometer, a gyroscope and gravity, linear
 * acceleration and rotation vector sensors (Robolectric's device has none). Script lines:
 *   {"sensor": TYPE, "values": [...], "time_ms": N}   the sensor (accelerometer, gyroscope,
 *       gravity, linear_acceleration, rotation_vector) reads values at sensor time N ms
 *   {"screen": "look"}    prints what shows: the latest toast, each dialog's texts (a QR code in
 *       it decoded by ZXing), the game screen's own texts, broadcasts sent and the vibrator
 *   {"screen": "press", "button": TEXT}   taps the view with that text in the top dialog
 *   {"screen": "back"}    presses back (a cancelable top dialog closes)
 */
package com.torbenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.badge.BadgeManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

public final class ScreenSensorDevice {
    private static final String[] NAMES = {"accelerometer", "gyroscope", "gravity",
            "linear_acceleration", "rotation_vector"};
    private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR};
    private static int broadcastsSeen;

    private ScreenSensorDevice() {
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    public static void install() {
        ShadowSensorManager sensors = sensors();
        for (int type : TYPES) {
            if (sensors.getSensorList(type).isEmpty()) {
                sensors.addSensor(ShadowSensor.newInstance(type));
            }
        }
        broadcastsSeen = 0;
    }

    public static boolean handles(JSONObject line) {
        return line.has("sensor") || line.has("screen");
    }

    public static void play(JSONObject line, PrintStream out) throws JSONException {
        if (line.has("sensor")) {
            String name = line.getString("sensor");
            int i = Arrays.asList(NAMES).indexOf(name);
            JSONArray arr = line.optJSONArray("values");
            float[] values = new float[arr == null ? 0 : arr.length()];
            for (int k = 0; k < values.length; k++) {
                values[k] = (float) arr.getDouble(k);
            }
            out.println("> sensor " + name + " " + arr + " at " + line.optLong("time_ms") + "ms");
            List<Sensor> list = i < 0 ? new ArrayList<>() : sensors().getSensorList(TYPES[i]);
            if (list.isEmpty()) {
                out.println("  no such sensor");
                return;
            }
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(list.get(0), values)
                    .setTimestamp(line.optLong("time_ms") * 1000000L).build(), list.get(0));
        } else if ("press".equals(line.getString("screen"))) {
            String text = line.getString("button");
            out.println("> screen press \"" + text + "\"");
            List<Dialog> dialogs = showingDialogs();
            // Only the topmost showing dialog is searched, depth first, for a shown TextView whose
            // whole text matches exactly. With no dialog showing, nothing is pressed, unlike a
            // real screen, where the tap would reach the game screen behind.
            View view = dialogs.isEmpty() ? null : find(dialogs.get(dialogs.size() - 1).getWindow().getDecorView(), text);
            if (view == null) {
                out.println("  nothing to press");
            } else {
                view.performClick();
            }
        } else if ("back".equals(line.getString("screen"))) {
            out.println("> screen back");
            List<Dialog> dialogs = showingDialogs();
            if (!dialogs.isEmpty()) {
                dialogs.get(dialogs.size() - 1).onBackPressed();
            }
        } else {
            out.println("> screen look");
            look(out);
        }
        GameHost.idle();
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                showing.add(d);
            }
        }
        return showing;
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void look(PrintStream out) {
        GameHost.idle();
        if (ShadowToast.getLatestToast() != null) {
            out.println("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\" (" + ShadowToast.shownToastCount() + " shown)");
        }
        for (Dialog d : showingDialogs()) {
            List<String> seen = new ArrayList<>();
            describe(d.getWindow().getDecorView(), seen);
            out.println("  dialog: " + seen);
        }
        List<String> game = new ArrayList<>();
        describe(EjoySDK.getInstance().getCtx().getWindow().getDecorView(), game);
        out.println("  game screen: " + game);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            Intent intent = sent.get(broadcastsSeen);
            StringBuilder extras = new StringBuilder();
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    extras.append(' ').append(key).append('=').append(value)
                            .append(" (").append(value == null ? "null" : value.getClass().getSimpleName()).append(')');
                }
            }
            out.println("  broadcast: " + intent.getAction() + extras);
        }
        try {
            java.lang.reflect.Field tree = BadgeManager.class.getDeclaredField("tree");
            tree.setAccessible(true);
            Object kept = tree.get(BadgeManager.instance());
            if (!"{}".equals(String.valueOf(kept))) {
                out.println("  badge tree (native): " + kept);
            }
        } catch (ReflectiveOperationException e) {
            out.println("  badge tree unreadable: " + e);
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.getMilliseconds() > 0 || vibrator.getPattern() != null) {
            out.println("  vibrator: last " + vibrator.getMilliseconds() + "ms, pattern " + Arrays.toString(vibrator.getPattern()));
        }
    }

    private static void describe(View view, List<String> seen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            seen.add((view instanceof android.widget.Button ? "button " : "") + "\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            seen.add(drawable instanceof BitmapDrawable ? qr(((BitmapDrawable) drawable).getBitmap())
                    : "image " + (drawable == null ? "(empty)" : drawable.getClass().getSimpleName()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), seen);
            }
        }
    }

    private static String qr(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return "image " + w + "x" + h + ", QR code \"" + new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText() + "\"";
        } catch (Exception e) {
            return "image " + w + "x" + h + " (no QR code)";
        }
    }
}
