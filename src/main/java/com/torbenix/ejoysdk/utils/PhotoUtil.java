/*
 * saveImageToPath compresses a Bitmap into a file under a folder that it creates when needed, and
 * it picks JPEG or PNG from the name. saveFileToDefaultGallery publishes an image file through the
 * MediaStore. From Android Q on, it inserts a pending entry under Pictures, streams the bytes into
 * it and then clears the pending flag. Before Q, it copies the file into the public Pictures
 * folder itself and registers that path. Either way, a failure after the insert deletes the entry,
 * and the result is the content uri as a string, or null.
 */
package com.torbenix.ejoysdk.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Saves pictures: a bitmap into a file, and a file into the system album (the media store).
 */
public class PhotoUtil {
    private static final String TAG = "PhotoUtil";

    /** Writes the bitmap as dir/name (JPEG for a .jpg/.jpeg name, PNG otherwise); its path, or null. */
    public static String saveImageToPath(Context ctx, Bitmap bitmap, String dir, String name) {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LogUtil.e(TAG, "can't create " + dir);
            return null;
        }
        File file = new File(folder, name);
        String lower = name.toLowerCase(Locale.US);
        // Example: "Shot.JPEG" lowercases to "shot.jpeg" and is saved as JPEG, while "shot.webp"
        // or a name with no extension is saved as PNG under that same name.
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG quality; PNG is lossless and ignores it.
            if (!bitmap.compress(format, 100, out)) {
                LogUtil.e(TAG, "compress failed: " + file);
                return null;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "save image failed: " + file + ", " + e.getMessage());
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds a copy of the image file to the album (Pictures); deletes the file afterwards when
     * deleteSource is set. Returns the album entry's uri, or null.
     */
    public static String saveFileToDefaultGallery(Context ctx, File file, boolean deleteSource) {
        ContentResolver resolver = ctx.getContentResolver();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        // For a name that yields no extension or an unknown one, mime stays null and the entry
        // falls back to image/png.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mime == null ? "image/png" : mime);
        File legacyFile = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // IS_PENDING hides the new entry from other apps until its bytes are written and the
            // flag is cleared.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        } else {
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            legacyFile = new File(pictures, file.getName());
            // Before Q, the DATA column points the entry at a real file, which this code must
            // create itself.
            values.put(MediaStore.Images.Media.DATA, legacyFile.getAbsolutePath());
        }
        Uri uri = null;
        try {
            // Skipped when the source already is that Pictures file, because opening it for
            // writing would empty it while it is being read.
            if (legacyFile != null && !legacyFile.equals(file)) {
                try (InputStream in = new FileInputStream(file)) {
                    FileUtil.copy(in, legacyFile);
                }
            }
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                LogUtil.e(TAG, "album insert failed: " + file);
                return null;
            }
            if (legacyFile == null) {
                try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                    // openOutputStream may return null, which is treated as an I/O failure so that
                    // the entry gets deleted.
                    if (out == null) {
                        throw new IOException("no output stream for " + uri);
                    }
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "save to album failed: " + file + ", " + e.getMessage());
            if (uri != null) {
                // Removes the half-made album entry so that no empty or pending entry is left
                // behind.
                resolver.delete(uri, null, null);
            }
            return null;
        }
        // The source is deleted only after a successful save, and the delete's result is not
        // checked.
        if (deleteSource) {
            file.delete();
        }
        return uri.toString();
    }
}
