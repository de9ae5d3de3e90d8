/*
 * Gives Lua a set of independent helpers, most of them reading the app context from EjoySDK. The
 * key store keeps strings in one private SharedPreferences file and writes each change with
 * commit, so the value is on disk when the call returns. The asset, zip and album jobs run on
 * TaskPool's file thread and answer their cbid through answer or LuaCall.onAsyncCallResponse, with
 * ResultInfo's success or a failure carrying a FileUtil code. The review call goes through
 * PlayReview, whose callback supplies the answer.
 */
package com.torbenix.ejoysdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.shop.play.PlayReview;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Lua's small helpers: a key store for small secrets (kept in the app's private storage, so it
 * stays across starts), manifest facts, the clipboard, storage paths, assets, zip files, the
 * album and the store's review. The async jobs answer {"succ", "code", "msg"} with FileUtil's
 * codes.
 */
public class EjoyUtils {
    private static final String TAG = "EjoyUtils";
    /**
     * Name of the SharedPreferences file behind the key store; every keystore call opens this same
     * file.
     */
    private static final String KEYSTORE_NAME = "ejoysdk_keystore";

    /*
     * key store
     */

    /** Stores params' "value" under its "key". */
    public static void setKey(JSONObject params, byte[] chunk) {
        // optString gives "" for a missing key, so a missing key and an empty one are both refused
        // and only logged.
        String key = params.optString("key");
        if (TextUtils.isEmpty(key)) {
            LogUtil.w(TAG, "keystore set failed: key is empty");
            return;
        }
        // A missing "value" is stored as ""; commit writes synchronously before returning.
        keystore().edit().putString(key, params.optString("value")).commit();
    }

    /** {"value": the value stored under params' "key"}, or {} when it was never set. */
    public static JSONObject getKey(JSONObject params, byte[] chunk) {
        JSONObject result = new JSONObject();
        String key = params.optString("key");
        if (!TextUtils.isEmpty(key)) {
            // getString gives null for a key that was never set, and that null is what
            // JsonUtil.putObject receives.
            JsonUtil.putObject(result, "value", keystore().getString(key, null));
        }
        return result;
    }

    public static void deleteKey(JSONObject params, byte[] chunk) {
        // A missing key becomes "" and removes whatever is stored under "".
        keystore().edit().remove(params.optString("key")).commit();
    }

    /** Removes every key. */
    public static void clearData(JSONObject params, byte[] chunk) {
        // Drops every key of this one file; other preferences files are untouched.
        keystore().edit().clear().commit();
    }

    private static SharedPreferences keystore() {
        return EjoySDK.getInstance().getAppCtx().getSharedPreferences(KEYSTORE_NAME, Context.MODE_PRIVATE);
    }

    /*
     * manifest
     */

    /** {"value": the application meta-data under params' "key"}, or {} when there is none. */
    public static JSONObject getMetaData(JSONObject params) {
        JSONObject result = new JSONObject();
        Context context = EjoySDK.getInstance().getAppCtx();
        try {
            // GET_META_DATA is needed for info.metaData to be filled in.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String key = params.optString("key");
            if (metaData != null && !TextUtils.isEmpty(key)) {
                // Bundle.get keeps the meta-data's own type, such as an integer or a boolean, as
                // the JSON value.
                JsonUtil.putObject(result, "value", metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only logged; the caller gets {}.
            LogUtil.e(TAG, "get meta data failed: " + e.getMessage());
        }
        return result;
    }

    /** The permissions that the manifest asks for. */
    public static String[] getRequestedPermissions() {
        Context context = EjoySDK.getInstance().getAppCtx();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // The field is null when the manifest asks for no permissions; the empty array covers
            // that case and a failed lookup.
            if (info.requestedPermissions != null) {
                return info.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "get requested permissions failed: " + e.getMessage());
        }
        return new String[0];
    }

    /*
     * clipboard and paths
     */

    /** Puts params' "text" on the clipboard; {"succ"}. */
    public static JSONObject copyToClipboard(JSONObject params) {
        JSONObject result = new JSONObject();
        ClipboardManager clipboard = (ClipboardManager) EjoySDK.getInstance().getAppCtx()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // False when the clipboard service is missing or params has no "text"; an empty text is
        // still copied.
        boolean succ = clipboard != null && params.has("text");
        if (succ) {
            // "ejoysdk" is the clip's label; only the text is pasted.
            clipboard.setPrimaryClip(ClipData.newPlainText("ejoysdk", params.optString("text")));
        }
        JsonUtil.putObject(result, "succ", succ);
        return result;
    }

    /** Makes params' "path" with its parent folders; {"succ"} tells whether the folder exists. */
    public static JSONObject makeDir(JSONObject params) {
        JSONObject result = new JSONObject();
        String path = params.optString("path");
        File dir = new File(path);
        // An existing folder counts as success without calling mkdirs; an empty path, a path that
        // is an existing file, or a folder that cannot be made gives false.
        JsonUtil.putObject(result, "succ", !TextUtils.isEmpty(path) && (dir.isDirectory() || dir.mkdirs()));
        return result;
    }

    /** The app's folder on the external storage, or null while that storage is missing. */
    public static String get_ext_stg_dir(Activity ctx) {
        // Null while the external storage is not available.
        File dir = ctx.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /** The app's storage folders. */
    public static JSONObject get_sys_paths(Activity ctx) {
        JSONObject result = new JSONObject();
        JsonUtil.putString(result, "data_dir", ctx.getApplicationInfo().dataDir);
        JsonUtil.putString(result, "files_dir", ctx.getFilesDir().getAbsolutePath());
        JsonUtil.putString(result, "cache_dir", ctx.getCacheDir().getAbsolutePath());
        File extFiles = ctx.getExternalFilesDir(null);
        // The external folders are left out of the answer when unavailable, so Lua must check that
        // those keys exist.
        if (extFiles != null) {
            JsonUtil.putString(result, "ext_files_dir", extFiles.getAbsolutePath());
        }
        File extCache = ctx.getExternalCacheDir();
        if (extCache != null) {
            JsonUtil.putString(result, "ext_cache_dir", extCache.getAbsolutePath());
        }
        // Put in every case; this is the shared external storage root, not an app folder.
        JsonUtil.putString(result, "ext_storage_dir", Environment.getExternalStorageDirectory().getAbsolutePath());
        return result;
    }

    /** The app's private files folder. */
    public static String getDataPath(Activity ctx) {
        return ctx.getFilesDir().getAbsolutePath();
    }

    /*
     * assets and zip files
     */

    /**
     * Copies an asset file or asset folder ({"src": asset path, "dst": path}) out of the app's
     * assets; an existing dst stays unless "need_override".
     */
    public static void releaseFromAssets(final int cbid, final JSONObject params, byte[] chunk) {
        TaskPool.postFileTask(() -> {
            // src is passed through StringUtil.trimSeparator before use.
            String src = StringUtil.trimSeparator(params.optString("src"));
            String dst = params.optString("dst");
            if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
                answer(cbid, ResultInfo.fail(FileUtil.CODE_PARAM_ERROR, "src or dst is empty"));
                return;
            }
            File dstFile = new File(dst);
            // An existing dst is refused with CODE_ALREADY_EXIST unless need_override is set, in
            // which case it is deleted first, as a folder or a file; a failed delete is answered
            // with its own ResultInfo.
            if (dstFile.exists()) {
                if (!params.optBoolean("need_override", false)) {
                    answer(cbid, ResultInfo.fail(FileUtil.CODE_ALREADY_EXIST, "dst already exist: " + dst));
                    return;
                }
                ResultInfo removed = dstFile.isDirectory() ? FileUtil.removeDir(dstFile) : FileUtil.removeFile(dstFile);
                if (!removed.succ) {
                    answer(cbid, removed);
                    return;
                }
            }
            try {
                // The app context's AssetManager is used, so no Activity is needed.
                copyAsset(EjoySDK.getInstance().getAppCtx(), src, dstFile);
                answer(cbid, ResultInfo.ok());
            } catch (IOException e) {
                // Every IOException of the copy is answered as CODE_NOT_EXIST.
                answer(cbid, ResultInfo.fail(FileUtil.CODE_NOT_EXIST, "release failed: " + e.getMessage()));
            }
        });
    }

    private static void copyAsset(Context context, String src, File dst) throws IOException {
        // An asset path with children is taken as a folder and copied entry by entry, and one with
        // none is opened as a file; for src "a" with child "b.txt", the recursion copies "a/b.txt"
        // to dst/b.txt.
        String[] children = FileUtil.assetChildren(context.getAssets(), src);
        if (children.length > 0) {
            // The folder is made only when missing; failing to make it stops the whole copy.
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("can't create " + dst);
            }
            for (String child : children) {
                copyAsset(context, src + "/" + child, new File(dst, child));
            }
            return;
        }
        try (InputStream in = context.getAssets().open(src)) {
            FileUtil.copy(in, dst);
        }
    }

    /** Extracts the zip file "src" into the folder "dst"; "count" tells the files extracted. */
    public static void unzip(final int cbid, final JSONObject params, byte[] chunk) {
        TaskPool.postFileTask(() -> {
            String src = params.optString("src");
            String dst = params.optString("dst");
            if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
                answer(cbid, ResultInfo.fail(FileUtil.CODE_PARAM_ERROR, "src or dst is empty"));
                return;
            }
            // Only an existing regular file is accepted as src.
            if (!new File(src).isFile()) {
                answer(cbid, ResultInfo.fail(FileUtil.CODE_NOT_EXIST, "src not exist: " + src));
                return;
            }
            int count = 0;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(src))) {
                // Canonical paths resolve ".", ".." and links, so the prefix check below compares
                // real locations.
                File root = new File(dst).getCanonicalFile();
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    File out = new File(root, entry.getName()).getCanonicalFile();
                    // Each entry must land inside dst: with root /x/out, entry "../y" resolves to
                    // /x/y, which lacks the prefix "/x/out/", and the whole unzip stops with an
                    // IOException while entries extracted before it stay on disk.
                    if (!out.getPath().startsWith(root.getPath() + File.separator)) {
                        throw new IOException("entry outside dst: " + entry.getName());
                    }
                    // Folder entries end with "/", as zipChildren writes them; they are created
                    // but not counted.
                    if (entry.isDirectory()) {
                        if (!out.isDirectory() && !out.mkdirs()) {
                            throw new IOException("can't create " + out);
                        }
                    } else {
                        FileUtil.copy(zip, out);
                        // count is the number of file entries written, not including folders.
                        count++;
                    }
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "unzip failed: " + src + ", " + e.getMessage());
                answer(cbid, ResultInfo.fail(FileUtil.CODE_IO_ERROR, "unzip failed: " + e.getMessage()));
                return;
            }
            JSONObject result = ResultInfo.ok().toJson();
            JsonUtil.putInt(result, "count", count);
            LuaCall.onAsyncCallResponse(cbid, result, null);
        });
    }

    /** Zips the file or folder "src" (a folder's content, by paths inside it) into "dst". */
    public static void zipFile(final int cbid, final JSONObject params, byte[] chunk) {
        TaskPool.postFileTask(() -> {
            String src = params.optString("src");
            String dst = params.optString("dst");
            if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
                answer(cbid, ResultInfo.fail(FileUtil.CODE_PARAM_ERROR, "src or dst is empty"));
                return;
            }
            File srcFile = new File(src);
            if (!srcFile.exists()) {
                answer(cbid, ResultInfo.fail(FileUtil.CODE_NOT_EXIST, "src not exist: " + src));
                return;
            }
            File dstFile = new File(dst);
            File parent = dstFile.getParentFile();
            // Parent folders of dst are made first so the FileOutputStream can open the file.
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dstFile))) {
                // A folder's entries are named relative to it, without the folder's own name; a
                // single file is stored under its bare name.
                if (srcFile.isDirectory()) {
                    zipChildren(zip, srcFile, "");
                } else {
                    zipEntry(zip, srcFile, srcFile.getName());
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "zip failed: " + src + ", " + e.getMessage());
                // The partly written zip is deleted, so a failed call leaves no dst.
                dstFile.delete();
                answer(cbid, ResultInfo.fail(FileUtil.CODE_IO_ERROR, "zip failed: " + e.getMessage()));
                return;
            }
            answer(cbid, ResultInfo.ok());
        });
    }

    private static void zipChildren(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        // listFiles gives null when the folder cannot be read; that folder then adds no entries.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Each folder gets its own entry ending in "/" before its children, so empty
                // folders survive; for a src holding a/b.txt the entries are "a/" and then
                // "a/b.txt".
                zip.putNextEntry(new ZipEntry(prefix + child.getName() + "/"));
                zip.closeEntry();
                zipChildren(zip, child, prefix + child.getName() + "/");
            } else {
                zipEntry(zip, child, prefix + child.getName());
            }
        }
    }

    private static void zipEntry(ZipOutputStream zip, File file, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            // Copies in 8 KB pieces; read returns -1 at the end of the file, which ends the loop.
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                zip.write(buffer, 0, n);
            }
        }
        // Closing the entry finishes it before the next putNextEntry.
        zip.closeEntry();
    }

    /*
     * album and review
     */

    /**
     * Saves an image into the system album: the file "path", or else the image bytes of the chunk.
     * Answers "uri", the album's entry.
     */
    public static void savePhotoToAlbum(final int cbid, final JSONObject params, final byte[] chunk) {
        TaskPool.postFileTask(() -> {
            Context context = EjoySDK.getInstance().getAppCtx();
            String path = params.optString("path");
            File file;
            // An empty path selects the chunk, so "path" wins when both are given.
            boolean fromChunk = TextUtils.isEmpty(path);
            if (fromChunk) {
                if (chunk == null || chunk.length == 0) {
                    answer(cbid, ResultInfo.fail(FileUtil.CODE_PARAM_ERROR, "no path and no image data"));
                    return;
                }
                // The chunk is first written into the cache folder under "name", or, when no name
                // is given, under the current time in milliseconds with ".png".
                file = new File(context.getCacheDir(), params.optString("name", System.currentTimeMillis() + ".png"));
                try {
                    FileUtil.copy(new ByteArrayInputStream(chunk), file);
                } catch (IOException e) {
                    answer(cbid, ResultInfo.fail(FileUtil.CODE_IO_ERROR, e.getMessage()));
                    return;
                }
            } else {
                file = new File(path);
                if (!file.isFile()) {
                    answer(cbid, ResultInfo.fail(FileUtil.CODE_NOT_EXIST, "not exist: " + path));
                    return;
                }
            }
            // fromChunk is passed on, telling PhotoUtil whether the file was written here from the
            // chunk or given by path.
            String uri = PhotoUtil.saveFileToDefaultGallery(context, file, fromChunk);
            // A null or empty uri is taken as failure.
            if (TextUtils.isEmpty(uri)) {
                answer(cbid, ResultInfo.fail(FileUtil.CODE_IO_ERROR, "save to album failed"));
                return;
            }
            JSONObject result = ResultInfo.ok().toJson();
            JsonUtil.putString(result, "uri", uri);
            LuaCall.onAsyncCallResponse(cbid, result, null);
        });
    }

    /** Asks the store for its in-app review. */
    public static void appReviews(final int cbid, JSONObject params, byte[] chunk) {
        // Uses the current Activity; the callback's code and message go to Lua unchanged.
        PlayReview.requestReview(EjoySDK.getInstance().getCtx(), new PlayReview.Callback() {
            @Override
            public void onSucc() {
                answer(cbid, ResultInfo.ok());
            }

            @Override
            public void onFail(int code, String msg) {
                answer(cbid, ResultInfo.fail(code, msg));
            }
        });
    }

    public static boolean isSupportedAppReviews() {
        // Availability is decided entirely by PlayReview.
        return PlayReview.isAvailable(EjoySDK.getInstance().getAppCtx());
    }

    private static void answer(int cbid, ResultInfo ri) {
        // Sends a ResultInfo's JSON form; the jobs that add fields such as "count" or "uri" call
        // LuaCall directly instead.
        LuaCall.onAsyncCallResponse(cbid, ri.toJson(), null);
    }
}
