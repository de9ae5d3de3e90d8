/*
 * Stand-in for the device's other apps that the game starts for a result (the document picker,
 * the photo picker, the camera) and for an app that receives shares. Under Robolectric nothing
 * answers a started activity; a script line does, as the user would:
 *   {"device": "pick", "files": [{"name": N, "text": T}]}   picks documents with that content
 *   {"device": "pick", "images": [{"name": N, "width": W, "height": H}]}   picks PNG images
 *   {"device": "camera", "qr": TEXT}   takes a picture of a QR code of TEXT into EXTRA_OUTPUT
 *                                      (no "qr": a picture of a blank wall)
 *   {"device": "cancel"}               the user backs out
 *   {"device": "started"}              prints the activity that the game started last (a share)
 *   {"device": "install", "package": P}   installs an app P that receives shares (ACTION_SEND)
 * Picked documents and images live in a folder of the device (a temp folder) and are given as
 * file URIs.
 */
package com.torbenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public final class PickerDevice {
    private static File folder;

    private PickerDevice() {
    }

    /**
     * A new app under Robolectric (each test) has new folders, but FileProvider keeps the
     * folders of the first app it served in a static cache: forget them.
     */
    public static void reset() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static boolean handles(JSONObject line) {
        return line.has("device");
    }

    public static void play(JSONObject line, PrintStream out) throws JSONException {
        String what = line.getString("device");
        out.println("> device " + line);
        try {
            if ("install".equals(what)) {
                install(line.getString("package"));
                return;
            }
            Activity game = GameHost.game.get();
            ShadowActivity.IntentForResult started = nextStarted(game, "started".equals(what));
            if (started == null) {
                out.println("< device: nothing was started");
                return;
            }
            out.println("< device sees " + describe(started.intent));
            if ("started".equals(what)) {
                return;
            }
            if ("cancel".equals(what)) {
                shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            } else if ("pick".equals(what)) {
                shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, pick(line));
            } else if ("camera".equals(what)) {
                Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
                // Written through the descriptor's own stream: Robolectric on Java 17 cannot close a
                // ParcelFileDescriptor itself (it needs java.io opened), and it need not here.
                ParcelFileDescriptor pfd = game.getContentResolver().openFileDescriptor(output, "w");
                try (OutputStream os = new FileOutputStream(pfd.getFileDescriptor())) {
                    ImageIO.write(picture(line.optString("qr", null)), "png", os);
                }
                shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
            }
        } catch (IOException | WriterException e) {
            out.println("< device failed: " + e);
        }
        GameHost.idle();
    }

    /**
     * The newest activity started for a result (or, for "started", started at all); older ones
     * are passed over (Robolectric hands out the newest first).
     */
    private static ShadowActivity.IntentForResult nextStarted(Activity game, boolean any) {
        ShadowActivity.IntentForResult found = null;
        for (ShadowActivity.IntentForResult i = shadowOf(game).getNextStartedActivityForResult(); i != null;
                i = shadowOf(game).getNextStartedActivityForResult()) {
            if (found == null && (any || i.requestCode >= 0)) {
                found = i;
            }
        }
        return found;
    }

    private static String describe(Intent intent) {
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (inner != intent && inner != null) {
            s.append(" of ").append(inner.getAction());
        }
        if (inner != null) {
            if (inner.getPackage() != null) {
                s.append(" to ").append(inner.getPackage());
            }
            if (inner.getType() != null) {
                s.append(" type=").append(inner.getType());
            }
            if (inner.getStringExtra(Intent.EXTRA_TEXT) != null) {
                s.append(" text=").append(inner.getStringExtra(Intent.EXTRA_TEXT).replace("\n", "\\n"));
            }
            Uri stream = inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            if (stream != null) {
                s.append(" stream=").append(stream).append(" (").append(readSize(stream)).append(" bytes)");
            }
        }
        return s.toString();
    }

    /** The size that the provider tells for a content URI, as a receiving app would read it. */
    private static long readSize(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private static Intent pick(JSONObject line) throws IOException, JSONException {
        if (folder == null) {
            folder = Files.createTempDirectory("device_files").toFile();
            folder.deleteOnExit();
        }
        Intent data = new Intent();
        ClipData clip = null;
        JSONArray files = line.has("images") ? line.getJSONArray("images") : line.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            File file = new File(folder, f.getString("name"));
            if (f.has("text")) {
                Files.write(file.toPath(), f.getString("text").getBytes(StandardCharsets.UTF_8));
            } else {
                ImageIO.write(new BufferedImage(f.getInt("width"), f.getInt("height"), BufferedImage.TYPE_INT_RGB),
                        "png", file);
            }
            file.deleteOnExit();
            Uri uri = Uri.fromFile(file);
            if (clip == null) {
                clip = ClipData.newRawUri(file.getName(), uri);
                data.setData(uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        if (files.length() > 1) {
            data.setClipData(clip);
        }
        return data;
    }

    /** A camera picture: the QR code of text on white paper, or just white paper. */
    private static BufferedImage picture(String text) throws WriterException {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                image.setRGB(x, y, 0xF0F0F0);
            }
        }
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    image.setRGB(80 + x, 30 + y, m.get(x, y) ? 0x101010 : 0xF0F0F0);
                }
            }
        }
        return image;
    }

    private static void install(String pkg) {
        ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(component, filter);
    }
}
