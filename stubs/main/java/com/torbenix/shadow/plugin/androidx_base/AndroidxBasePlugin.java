/*
 * Stand-in for the "androidx_base" plug-in (built elsewhere and loaded at run time in the real
 * game). Its action "picker" opens the system photo picker and answers with the images the user
 * picked: {"images": [{path, name, width, height, size, mime}]}, each copied into the app's cache
 * so that Lua can read it, its size read from the image itself. params (pluginActionParamsJson):
 * "max" (how many images, default 1). A cancel answers onFail(1, "cancel"); other actions
 * onFail(2, ...).
 */
package com.torbenix.shadow.plugin.androidx_base;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.torbenix.shadow.lib.AsyncCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidxBasePlugin {
    private static final String TAG = "androidx_base";
    static final int CODE_CANCEL = 1;
    static final int CODE_BAD_CALL = 2;
    static final int CODE_READ_FAILED = 3;

    public void call(Context context, String action, Bundle params, AsyncCallback<JSONObject> callback) {
        if (!"picker".equals(action)) {
            callback.onFail(CODE_BAD_CALL, "unsupported action: " + action);
            return;
        }
        if (!(context instanceof Activity)) {
            callback.onFail(CODE_BAD_CALL, "picker needs an activity");
            return;
        }
        int max = 1;
        try {
            max = Math.max(1, new JSONObject(params.getString("pluginActionParamsJson", "{}")).optInt("max", 1));
        } catch (JSONException e) {
            Log.w(TAG, "bad params: " + e.getMessage());
        }
        Activity activity = (Activity) context;
        PickerFragment fragment = new PickerFragment();
        fragment.callback = callback;
        fragment.max = max;
        activity.getFragmentManager().beginTransaction().add(fragment, "androidx_base_picker").commitNow();
        fragment.startActivityForResult(pickIntent(max), PickerFragment.REQUEST_CODE);
    }

    private static Intent pickIntent(int max) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (max > 1) {
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max);
            }
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1);
        }
        return intent;
    }

    /** A view-less fragment that receives the picker's result. */
    public static class PickerFragment extends Fragment {
        static final int REQUEST_CODE = 0x4b01;
        AsyncCallback<JSONObject> callback;
        int max;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            final AsyncCallback<JSONObject> cb = callback;
            callback = null;
            final Context app = getActivity().getApplicationContext();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            final List<Uri> uris = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount() && uris.size() < max; i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            if (uris.isEmpty()) {
                cb.onFail(CODE_CANCEL, "cancel");
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cb.onSuccess(readImages(app, uris));
                    } catch (IOException | JSONException e) {
                        cb.onFail(CODE_READ_FAILED, "cannot read the picked image: " + e.getMessage());
                    }
                }
            }, "androidx_base_picker").start();
        }
    }

    static JSONObject readImages(Context app, List<Uri> uris) throws IOException, JSONException {
        ContentResolver resolver = app.getContentResolver();
        File dir = new File(app.getCacheDir(), "androidx_base_picker");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        JSONArray images = new JSONArray();
        for (Uri uri : uris) {
            String name = uri.getLastPathSegment() == null ? "image" : new File(uri.getLastPathSegment()).getName();
            File out = new File(dir, System.nanoTime() + "_" + name);
            long size = 0;
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            try (InputStream is = in; OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    size += n;
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(out.getPath(), bounds);
            if (bounds.outWidth <= 0) {
                out.delete();
                throw new IOException("not an image: " + name);
            }
            JSONObject image = new JSONObject();
            image.put("path", out.getAbsolutePath());
            image.put("name", name);
            image.put("width", bounds.outWidth);
            image.put("height", bounds.outHeight);
            image.put("size", size);
            image.put("mime", bounds.outMimeType != null ? bounds.outMimeType : "");
            images.put(image);
        }
        JSONObject result = new JSONObject();
        result.put("images", images);
        return result;
    }
}
