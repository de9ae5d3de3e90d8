/*
 * Lets Lua pick documents with the system picker and get back local copies. pick builds an
 * ACTION_OPEN_DOCUMENT intent, stores the request as the single pending pick and starts the
 * picker. The activity's result comes back through onActivityResult, which takes the pending pick,
 * gathers the chosen URIs and copies them on the file thread. sPending is the state shared between
 * these calls, and it is only read or replaced under the class lock.
 */
package com.torbenix.ejoysdk.img.picker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the system document picker (PICKER) and answers the cbid with the picked documents, each
 * copied into a folder that Lua can read. params: "mime_types" (array, default any),
 * "multiple" (bool), "dir" (where the copies go; default the cache's ejoysdk_picker folder).
 * The answer is {succ, code, msg, data: [{name, path, size, mime, uri}]}; a cancel is code 1.
 * The picker's result comes back from the game activity through {@link #onActivityResult}.
 */
public class DocumentPicker {
    private static final String TAG = "DocumentPicker";

    /**
     * The activity must pass this same code on to onActivityResult; results with any other code
     * are ignored here.
     */
    public static final int REQUEST_CODE = 0x5e01;

    public static final int CODE_OK = 0;
    public static final int CODE_CANCEL = 1;
    public static final int CODE_NO_PICKER = 4;
    public static final int CODE_COPY_FAILED = 3;

    /**
     * Folder under the app's cache directory, used when params has no "dir".
     */
    private static final String DEFAULT_DIR = "ejoysdk_picker";

    /** The pick that waits for the picker's result: one at a time. */
    private static Pending sPending;

    /**
     * Holds the cbid and params of a pick from pick until its result, since copyAndAnswer still
     * needs params "dir".
     */
    private static final class Pending {
        final int cbid;
        final JSONObject params;

        Pending(int cbid, JSONObject params) {
            this.cbid = cbid;
            this.params = params;
        }
    }

    public static void pick(JSONObject params, int cbid) {
        Activity activity = EjoySDK.getInstance().getCtx();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        JSONArray mimeTypes = params.optJSONArray("mime_types");
        if (mimeTypes != null && mimeTypes.length() > 0) {
            String[] types = new String[mimeTypes.length()];
            for (int i = 0; i < types.length; i++) {
                types[i] = mimeTypes.optString(i);
            }
            if (types.length == 1) {
                intent.setType(types[0]);
            } else {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            }
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.optBoolean("multiple", false));
        Pending earlier;
        // The class lock here is the same one that static synchronized takePending holds, so the
        // swap and a take never interleave.
        synchronized (DocumentPicker.class) {
            earlier = sPending;
            sPending = new Pending(cbid, params);
        }
        if (earlier != null) {
            // The user is back in the game to pick again, so the earlier picker was left.
            answer(earlier.cbid, CODE_CANCEL, "cancel", null);
        }
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Clears the pick stored above, so no later result answers this cbid a second time.
            takePending();
            answer(cbid, CODE_NO_PICKER, "no document picker on this device", null);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Taken first, so a repeated or late result for the same pick finds null and is only
        // logged.
        final Pending pending = takePending();
        if (pending == null) {
            LogUtil.w(TAG, "picker result without a pick");
            return;
        }
        // A cancelled picker, a missing intent and a result with no URIs all give an empty list,
        // and all answer cancel.
        final List<Uri> uris = pickedUris(resultCode, data);
        if (uris.isEmpty()) {
            answer(pending.cbid, CODE_CANCEL, "cancel", null);
            return;
        }
        // Reading the documents can be slow, so the copies run on the file thread instead of the
        // thread that delivered the result.
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                copyAndAnswer(pending, uris);
            }
        });
    }

    private static synchronized Pending takePending() {
        Pending p = sPending;
        sPending = null;
        return p;
    }

    /**
     * A multiple selection comes in ClipData, while a single pick may come only through getData;
     * ClipData wins when present.
     */
    private static List<Uri> pickedUris(int resultCode, Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (resultCode != Activity.RESULT_OK || data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    private static void copyAndAnswer(Pending pending, List<Uri> uris) {
        Context app = EjoySDK.getInstance().getAppCtx();
        ContentResolver resolver = app.getContentResolver();
        String dirParam = pending.params.optString("dir");
        File dir = TextUtils.isEmpty(dirParam) ? new File(app.getCacheDir(), DEFAULT_DIR) : new File(dirParam);
        JSONArray docs = new JSONArray();
        try {
            // Any failure, including one document's copy, answers CODE_COPY_FAILED for the whole
            // pick with no data, even when earlier documents were copied.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir.getPath());
            }
            for (Uri uri : uris) {
                // Existing files in dir are kept, so picking "a.pdf" twice gives "a.pdf" and then
                // "a(1).pdf".
                File out = freeFile(dir, displayName(resolver, uri));
                long size = copy(resolver, uri, out);
                JSONObject doc = new JSONObject();
                JsonUtil.putString(doc, "name", out.getName());
                JsonUtil.putString(doc, "path", out.getAbsolutePath());
                JsonUtil.putLong(doc, "size", size);
                // Without a type from the provider, the copy's extension is looked up lowercased,
                // so "Photo.JPG" looks up "jpg"; a name with no dot gets no type.
                String mime = resolver.getType(uri);
                if (mime == null) {
                    int dot = out.getName().lastIndexOf('.');
                    mime = dot < 0 ? null : MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(out.getName().substring(dot + 1).toLowerCase(Locale.ROOT));
                }
                // "mime" is "" rather than absent when no type is known.
                JsonUtil.putString(doc, "mime", mime != null ? mime : "");
                JsonUtil.putString(doc, "uri", uri.toString());
                docs.put(doc);
            }
        } catch (IOException | SecurityException e) {
            LogUtil.e(TAG, "copy picked document failed: " + e.getMessage());
            answer(pending.cbid, CODE_COPY_FAILED, "cannot read the picked document: " + e.getMessage(), null);
            return;
        }
        answer(pending.cbid, CODE_OK, "", docs);
    }

    /**
     * Prefers the provider's display name, then the URI's last path segment, and keeps only the
     * last name part, so "a/b/c.pdf" becomes "c.pdf"; an empty name or ".." becomes "document".
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "no display name for " + uri + ": " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        name = TextUtils.isEmpty(name) ? "" : new File(name).getName();
        return name.isEmpty() || name.equals("..") ? "document" : name;
    }

    /** dir/name, or dir/name(1), name(2)... when a file of that name is already there. */
    private static File freeFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits off an extension, so ".nomedia" becomes
        // ".nomedia(1)" and "a.tar.gz" becomes "a.tar(1).gz".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, stem + "(" + i + ")" + ext);
        }
        return file;
    }

    private static long copy(ContentResolver resolver, Uri uri, File out) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            FileUtil.copy(in, out);
        } finally {
            in.close();
        }
        // The reported size is the copy's length on disk.
        return out.length();
    }

    /**
     * "data" is left out of cancel and error answers.
     */
    private static void answer(int cbid, int code, String msg, JSONArray data) {
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", code == CODE_OK);
        JsonUtil.putInt(result, "code", code);
        JsonUtil.putString(result, "msg", msg);
        if (data != null) {
            JsonUtil.putObject(result, "data", data);
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
