/*
 * showQRCode checks the parameters and fetches the current activity before encoding, so no bitmap
 * is built when there is nothing to show it on. createQRCode has ZXing encode the text into a
 * BitMatrix and copies it pixel by pixel into an ARGB bitmap. That bitmap becomes the only content
 * of a title-less dialog.
 */
package com.torbenix.ejoysdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbenix.ejoysdk.EjoySDK;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a QR code of Lua's "text" in a dialog ("size" in pixels, default 600). A tap on the code,
 * back or a tap outside closes it.
 */
public class QRCodeUtil {
    private static final String TAG = "QRCodeUtil";
    private static final int DEFAULT_SIZE = 600;

    /** Runs on the UI thread (uiInvoke). A missing or empty text shows nothing. */
    public static void showQRCode(JSONObject params) {
        String text = params.optString("text", "");
        if (TextUtils.isEmpty(text)) {
            LogUtil.w(TAG, "show qrcode failed, text is empty");
            return;
        }
        int size = params.optInt("size", DEFAULT_SIZE);
        // optInt falls back to 600 only when "size" is absent or not numeric; an explicit zero or
        // negative value is caught here, e.g. -5 becomes 600.
        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
        Activity ctx = EjoySDK.getInstance().getCtx();
        // A dialog shown on a finishing activity can fail to get a window, so the call ends before
        // any encoding work.
        if (ctx == null || ctx.isFinishing()) {
            LogUtil.w(TAG, "show qrcode failed, no activity");
            return;
        }
        Bitmap bitmap = createQRCode(text, size);
        if (bitmap == null) {
            return;
        }
        final Dialog dialog = new Dialog(ctx);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imageView = new ImageView(ctx);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /** The code as black modules on white, size x size pixels, or null when it cannot encode. */
    private static Bitmap createQRCode(String text, int size) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets non-Latin text encode; MARGIN is the quiet zone in modules, here 2 instead of
        // ZXing's default of 4.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            LogUtil.e(TAG, "encode qrcode failed: " + e.getMessage());
            return null;
        }
        // Read back from the matrix rather than assumed to equal size: QRCodeWriter never renders
        // smaller than the code's own module grid, so a tiny size such as 10 yields a larger
        // matrix.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout matching setPixels with stride width, e.g. width 600 puts (5,
                // 2) at index 2*600+5 = 1205.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
