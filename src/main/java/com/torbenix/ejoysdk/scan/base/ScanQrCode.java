/*
 * Runs one camera scan at a time and decodes the QR code in the picture. scan checks the activity
 * and the camera permission, points the camera app at a fresh cache file shared through
 * SystemShare.contentUri, records the cbid and file as pending, and starts the camera. The game
 * activity must forward its results to onActivityResult, which takes and clears the pending pair
 * under the same lock. On the file pool it then loads the picture scaled down, or the camera's
 * thumbnail, deletes the file, and decodes it. Every outcome reaches Lua as one async response on
 * the cbid through answer.
 */
package com.torbenix.ejoysdk.scan.base;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.share.SystemShare;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * QRCODE_SCAN: takes a picture with the camera app and answers the cbid with the text of the QR
 * code in it, decoded with ZXing: {succ, code, msg, result}. A cancel is code 1, a picture
 * without a code is code 5. The camera's result comes back from the game activity through
 * {@link #onActivityResult}.
 */
public class ScanQrCode {
    private static final String TAG = "ScanQrCode";
    private static final ScanQrCode instance = new ScanQrCode();

    /**
     * onActivityResult drops any result with another request code, so the activity can forward all
     * of its results here.
     */
    public static final int REQUEST_CODE = 0x5e02;

    /**
     * The "code" of each answer; "succ" is true only for CODE_OK.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_CANCEL = 1;
    public static final int CODE_PICTURE_ERROR = 3;
    public static final int CODE_NO_CAMERA = 4;
    public static final int CODE_NOT_FOUND = 5;
    public static final int CODE_NO_PERMISSION = 7;

    private static final String SCAN_DIR = "ejoysdk_scan";
    /** Pictures are scaled down to at most this many pixels a side before decoding. */
    private static final int MAX_SIDE = 2048;

    /** The scan that waits for the camera: its cbid and picture. One at a time. */
    private Integer pendingCbid;
    /**
     * Set and cleared together with pendingCbid, always while holding this.
     */
    private File pendingPicture;

    public static ScanQrCode getInstance() {
        return instance;
    }

    public void scan(Activity activity, int cbid, JSONObject params) {
        if (activity == null) {
            answer(cbid, CODE_NO_CAMERA, "no activity to start the camera from", null);
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            answer(cbid, CODE_NO_PERMISSION, "camera permission not granted", null);
            return;
        }
        File dir = new File(activity.getCacheDir(), SCAN_DIR);
        dir.mkdirs();
        // The file is named after the cbid and deleted before the camera runs, so a leftover from
        // an earlier scan cannot pass the later length check as a new picture.
        File picture = new File(dir, "scan_" + cbid + ".jpg");
        picture.delete();
        Uri output = SystemShare.contentUri(activity, picture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The clip data and both grant flags let the camera app write to the content URI.
        intent.setClipData(ClipData.newRawUri(picture.getName(), output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Integer earlier;
        synchronized (this) {
            earlier = pendingCbid;
            pendingCbid = cbid;
            pendingPicture = picture;
        }
        // Only one camera result comes back, so the older scan is answered as cancelled instead of
        // being left waiting forever.
        if (earlier != null) {
            // The user is back in the game to scan again, so the earlier camera was left.
            answer(earlier, CODE_CANCEL, "cancel", null);
        }
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Clearing the pending pair keeps a later, unrelated camera result from being matched
            // to this cbid.
            synchronized (this) {
                pendingCbid = null;
                pendingPicture = null;
            }
            answer(cbid, CODE_NO_CAMERA, "no camera app on this device", null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        final Integer cbid;
        final File picture;
        synchronized (this) {
            cbid = pendingCbid;
            picture = pendingPicture;
            pendingCbid = null;
            pendingPicture = null;
        }
        // A result with no pending scan, for example one already answered as cancelled, is only
        // logged.
        if (cbid == null) {
            LogUtil.w(TAG, "camera result without a scan");
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            answer(cbid, CODE_CANCEL, "cancel", null);
            return;
        }
        // A camera that ignores EXTRA_OUTPUT returns a small picture in the "data" extra instead.
        final Bitmap thumbnail = data != null && data.getExtras() != null
                && data.getExtras().get("data") instanceof Bitmap ? (Bitmap) data.getExtras().get("data") : null;
        // Loading and decoding run on the file pool, off the thread that delivered the result;
        // cbid, picture and thumbnail are captured as finals.
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                // A missing or empty file has length 0, so the thumbnail from the "data" extra is
                // used, which may itself be null.
                Bitmap bitmap = picture.length() > 0 ? loadScaled(picture) : thumbnail;
                // The file is removed whatever the outcome, so the cache folder keeps no pictures.
                picture.delete();
                if (bitmap == null) {
                    answer(cbid, CODE_PICTURE_ERROR, "the camera gave no picture", null);
                    return;
                }
                String text = decode(bitmap);
                if (text == null) {
                    answer(cbid, CODE_NOT_FOUND, "no QR code found", null);
                } else {
                    answer(cbid, CODE_OK, "", text);
                }
            }
        });
    }

    private static Bitmap loadScaled(File picture) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the longer side fits. For 4000x3000: 4000/1 > 2048 gives
        // 2, and 4000/2 = 2000 stops, so the picture decodes at 2000x1500. If the bounds cannot be
        // read, outWidth is -1, the loop never runs, and decodeFile returns null, which ends as
        // CODE_PICTURE_ERROR.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(picture.getPath(), options);
    }

    /** The text of the QR code in the picture, or null when there is none. */
    static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel. A scaled file picture has at most 2048 pixels a side; the thumbnail
        // is used at its own size.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are tried, and TRY_HARDER trades decoding time for a better chance of
        // finding one.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static void answer(int cbid, int code, String msg, String text) {
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", code == CODE_OK);
        JsonUtil.putInt(result, "code", code);
        JsonUtil.putString(result, "msg", msg);
        // "result" appears only when text was decoded, which happens only together with CODE_OK.
        if (text != null) {
            JsonUtil.putString(result, "result", text);
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
