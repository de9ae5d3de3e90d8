/*
 * Runs file jobs that Lua asks for on the file thread and sends each answer to the Lua callback
 * numbered cbid through LuaCall.onAsyncCallResponse. The five batch calls each give batch a
 * per-item job; batch walks "items", joins paths to base_path and gathers one result per item
 * along with the failures. Each per-item answer gets succ, code and msg from a ResultInfo through
 * put, with codes taken from the CODE_ constants. The public helpers copyFileOrDir, copy,
 * removeDir, removeFile and md5 run on the calling thread and can also be called directly.
 */
package com.torbenix.ejoysdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File jobs for Lua. The batch calls take {"base_path": optional folder that every item's path is
 * joined to, "items": [...]}: rename and copy items are {"src": path, "dst": path} (copy also
 * honours a top-level "need_override"), remove, md5 and info items are paths. They run on the file
 * thread and answer {"succ": all items done, "results": [one per item], "failed": [the paths of
 * the items that failed]}.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Failure codes written into an answer's "code": 1 for an empty or malformed argument, 2 when
     * a source is absent or not the needed kind (for example not a folder or not a readable file),
     * 3 when a destination already exists, 4 when a filesystem call or stream fails.
     */
    public static final int CODE_PARAM_ERROR = 1;
    public static final int CODE_NOT_EXIST = 2;
    public static final int CODE_ALREADY_EXIST = 3;
    public static final int CODE_IO_ERROR = 4;

    /**
     * The per-item step that batch calls once for each entry of "items", in order, on the file
     * thread; itemResult is a new object that batch adds to results whatever run returns.
     */
    private interface ItemJob {
        /** Does the job of one item, fills its answer, and tells whether it worked. */
        boolean run(Object item, String base, JSONObject itemResult);
    }

    public static void batchRename(JSONObject params, int cbid) {
        batch(params, cbid, (item, base, itemResult) -> {
            // An item that is not an object is treated as an empty object, so it fails with
            // CODE_PARAM_ERROR and its src and dst are echoed as empty strings.
            JSONObject pair = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
            String src = pair.optString("src");
            String dst = pair.optString("dst");
            JsonUtil.putString(itemResult, "src", src);
            JsonUtil.putString(itemResult, "dst", dst);
            ResultInfo ri;
            if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
                ri = ResultInfo.fail(CODE_PARAM_ERROR, "src or dst is empty");
            } else {
                // Both paths are joined to base_path; rename refuses an existing dst and creates
                // dst's missing parent folders first.
                ri = rename(new File(StringUtil.joinPath(base, src)), new File(StringUtil.joinPath(base, dst)));
            }
            return put(itemResult, ri);
        });
    }

    public static void batchCopy(JSONObject params, int cbid) {
        // Read once from the top-level params before posting, so the same setting applies to every
        // item.
        final boolean override = params.optBoolean("need_override", false);
        batch(params, cbid, (item, base, itemResult) -> {
            JSONObject pair = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
            String src = pair.optString("src");
            String dst = pair.optString("dst");
            JsonUtil.putString(itemResult, "src", src);
            JsonUtil.putString(itemResult, "dst", dst);
            if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
                return put(itemResult, ResultInfo.fail(CODE_PARAM_ERROR, "src or dst is empty"));
            }
            // With override, an existing dst, whether file or folder, is deleted before the copy;
            // if that delete fails, its ResultInfo becomes this item's answer.
            return put(itemResult, copyFileOrDir(StringUtil.joinPath(base, src), StringUtil.joinPath(base, dst), override));
        });
    }

    public static void batchRemove(JSONObject params, int cbid) {
        batch(params, cbid, (item, base, itemResult) -> {
            File file = itemFile(item, base, itemResult);
            // itemFile has already written the CODE_PARAM_ERROR answer for an empty or non-string
            // item, so returning false only marks it as failed.
            if (file == null) {
                return false;
            }
            // A folder is removed together with its whole tree; a missing path reaches removeFile
            // and fails with CODE_NOT_EXIST.
            return put(itemResult, file.isDirectory() ? removeDir(file) : removeFile(file));
        });
    }

    public static void batchMd5(JSONObject params, int cbid) {
        batch(params, cbid, (item, base, itemResult) -> {
            File file = itemFile(item, base, itemResult);
            if (file == null) {
                return false;
            }
            String md5 = md5(file);
            // md5 returns null for a missing path, for a folder and for a read error alike, so all
            // of these answer CODE_NOT_EXIST.
            if (md5 == null) {
                return put(itemResult, ResultInfo.fail(CODE_NOT_EXIST, "not a readable file"));
            }
            JsonUtil.putString(itemResult, "md5", md5);
            return put(itemResult, ResultInfo.ok());
        });
    }

    public static void batchInfo(JSONObject params, int cbid) {
        batch(params, cbid, (item, base, itemResult) -> {
            File file = itemFile(item, base, itemResult);
            if (file == null) {
                return false;
            }
            if (!file.exists()) {
                return put(itemResult, ResultInfo.fail(CODE_NOT_EXIST, "not exist"));
            }
            // Adds is_dir, size (0 for a folder) and mtime beside the echoed path.
            putInfo(itemResult, file);
            return put(itemResult, ResultInfo.ok());
        });
    }

    /** Lists a folder ({"path", optional "base_path"}): its entries by name with their info. */
    public static void listDirectory(final JSONObject params, final int cbid) {
        TaskPool.postFileTask(() -> {
            String path = StringUtil.joinPath(params.optString("base_path"), params.optString("path"));
            // An empty joined path skips listFiles, and listFiles returns null for a missing path
            // or a plain file, so all three cases answer CODE_NOT_EXIST with no files.
            File[] children = TextUtils.isEmpty(path) ? null : new File(path).listFiles();
            if (children == null) {
                answer(cbid, ResultInfo.fail(CODE_NOT_EXIST, "not a directory: " + path), null);
                return;
            }
            // Sorted with String.compareTo, so uppercase names come first: "B.txt" sorts before
            // "a.txt".
            Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
            JSONArray files = new JSONArray();
            for (File child : children) {
                JSONObject entry = new JSONObject();
                JsonUtil.putString(entry, "name", child.getName());
                putInfo(entry, child);
                files.put(entry);
            }
            // An empty folder answers succ with an empty files array.
            answer(cbid, ResultInfo.ok(), files);
        });
    }

    /** Lists a folder of the app's assets ({"path"}, "" the root): entry names and is_dir. */
    public static void listAssetsDirectory(final Context context, final JSONObject params, final int cbid) {
        TaskPool.postFileTask(() -> {
            String path = StringUtil.trimSeparator(params.optString("path"));
            AssetManager assets = context.getAssets();
            try {
                String[] names = assetChildren(assets, path);
                // assetChildren returns nothing for an empty asset folder, a file or a missing
                // path alike, so all three answer CODE_NOT_EXIST.
                if (names.length == 0) {
                    answer(cbid, ResultInfo.fail(CODE_NOT_EXIST, "not an asset directory: " + path), null);
                    return;
                }
                JSONArray files = new JSONArray();
                for (String name : names) {
                    JSONObject entry = new JSONObject();
                    JsonUtil.putString(entry, "name", name);
                    // An entry counts as a folder when listing its own path yields at least one
                    // name; an empty asset folder is therefore reported with is_dir false, and
                    // each entry costs one more list call.
                    JsonUtil.putObject(entry, "is_dir", assetChildren(assets, StringUtil.joinPath(path, name)).length > 0);
                    files.put(entry);
                }
                answer(cbid, ResultInfo.ok(), files);
            } catch (IOException e) {
                // Only AssetManager.list throws here; its message becomes msg with CODE_IO_ERROR.
                answer(cbid, ResultInfo.fail(CODE_IO_ERROR, e.getMessage()), null);
            }
        });
    }

    /**
     * The names directly in an asset folder, sorted. An asset manager may list a nested file by
     * its path below the folder (Robolectric's does): that counts as its first folder.
     */
    static String[] assetChildren(AssetManager assets, String path) throws IOException {
        // list may return null, and the loop guard then yields an empty array.
        String[] names = assets.list(path);
        TreeSet<String> children = new TreeSet<>();
        for (int i = 0; names != null && i < names.length; i++) {
            int slash = names[i].indexOf('/');
            // Example: listing "img" that returns "a.png", "sub/b.png" and "sub/c.png" gives
            // ["a.png", "sub"], because the TreeSet keeps each first-folder name once and sorts
            // the names.
            children.add(slash < 0 ? names[i] : names[i].substring(0, slash));
        }
        return children.toArray(new String[0]);
    }

    /** The lowercase hex md5 of a file's content, or null when it can't be read. */
    public static String md5(File file) {
        // A null file, a missing path and a folder all yield null without opening anything.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; with a non-empty buffer it blocks rather than
            // returning 0, so the loop ends only at the end of the file.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff maps the signed byte to 0..255, so byte -1 prints as "ff", and %02x
                // pads 0x0a to "0a"; the 16 digest bytes give 32 hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "md5 failed: " + file + ", " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies a file, or a folder with its content. An existing dst fails unless override is set,
     * in which case it is removed first.
     */
    public static ResultInfo copyFileOrDir(String src, String dst, boolean override) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
            return ResultInfo.fail(CODE_PARAM_ERROR, "src or dst is empty");
        }
        File srcFile = new File(src);
        File dstFile = new File(dst);
        if (!srcFile.exists()) {
            return ResultInfo.fail(CODE_NOT_EXIST, "src not exist: " + src);
        }
        // The old dst is removed in full even when its kind differs from src, such as a folder
        // replaced by a file.
        if (dstFile.exists()) {
            if (!override) {
                return ResultInfo.fail(CODE_ALREADY_EXIST, "dst already exist: " + dst);
            }
            ResultInfo removed = dstFile.isDirectory() ? removeDir(dstFile) : removeFile(dstFile);
            // A failed removal, for example CODE_IO_ERROR "delete failed", is returned as it is,
            // and no copy is tried.
            if (!removed.succ) {
                return removed;
            }
        }
        try {
            // copy creates any missing parent folders of dst and copies a folder tree depth first.
            copy(srcFile, dstFile);
            return ResultInfo.ok();
        } catch (IOException e) {
            LogUtil.e(TAG, "copy failed: " + src + " -> " + dst + ", " + e.getMessage());
            return ResultInfo.fail(CODE_IO_ERROR, "copy failed: " + e.getMessage());
        }
    }

    /** Removes a folder with all its content. */
    public static ResultInfo removeDir(File file) {
        // On a plain file or a missing path this fails with CODE_NOT_EXIST and deletes nothing.
        if (!file.isDirectory()) {
            return ResultInfo.fail(CODE_NOT_EXIST, "not a directory: " + file);
        }
        // Children are deleted first because File.delete removes only an empty folder; the first
        // child that fails ends the walk, its ResultInfo is returned and the remaining entries
        // stay.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ResultInfo ri = child.isDirectory() ? removeDir(child) : removeFile(child);
                if (!ri.succ) {
                    return ri;
                }
            }
        }
        // If listFiles returned null, this delete alone decides the answer.
        return file.delete() ? ResultInfo.ok() : ResultInfo.fail(CODE_IO_ERROR, "delete failed: " + file);
    }

    /**
     * Deletes a single path, which may also be an empty folder since File.delete accepts one; a
     * missing path fails with CODE_NOT_EXIST.
     */
    public static ResultInfo removeFile(File file) {
        if (!file.exists()) {
            return ResultInfo.fail(CODE_NOT_EXIST, "not exist: " + file);
        }
        return file.delete() ? ResultInfo.ok() : ResultInfo.fail(CODE_IO_ERROR, "delete failed: " + file);
    }

    /** {"value": true} when params' "path" is a folder. */
    public static JSONObject isDirectory(JSONObject params) {
        // Answered synchronously, unlike the other Lua calls here, and base_path is not applied.
        JSONObject result = new JSONObject();
        String path = params.optString("path");
        JsonUtil.putObject(result, "value", !TextUtils.isEmpty(path) && new File(path).isDirectory());
        return result;
    }

    /** Copies src (a file, or a folder with its content) to dst, making dst's parent folders. */
    public static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // An existing dst folder is reused, so copied files overwrite entries with the same
            // name and its other entries stay.
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("can't create " + dst);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dst, child.getName()));
                }
            }
            return;
        }
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
        }
    }

    /**
     * Writes all of in to dst, creating dst's parent folders and replacing any existing content;
     * the method does not close in, so the caller must.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("can't create " + parent);
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static ResultInfo rename(File src, File dst) {
        // Unlike copyFileOrDir, rename never replaces an existing dst.
        if (!src.exists()) {
            return ResultInfo.fail(CODE_NOT_EXIST, "src not exist: " + src);
        }
        if (dst.exists()) {
            return ResultInfo.fail(CODE_ALREADY_EXIST, "dst already exist: " + dst);
        }
        File parent = dst.getParentFile();
        // The result of mkdirs is not checked; if the folders can't be created, renameTo returns
        // false and the item answers CODE_IO_ERROR.
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        // File.renameTo returns false instead of throwing, for example when the move crosses
        // filesystems.
        return src.renameTo(dst) ? ResultInfo.ok() : ResultInfo.fail(CODE_IO_ERROR, "rename failed: " + src);
    }

    /**
     * Reads one path item: a non-string or empty item gets "path": "" and a CODE_PARAM_ERROR
     * answer in itemResult and returns null; any other path is joined to base.
     */
    private static File itemFile(Object item, String base, JSONObject itemResult) {
        String path = item instanceof String ? (String) item : "";
        // The item as given, not the joined path, is echoed back in "path".
        JsonUtil.putString(itemResult, "path", path);
        if (TextUtils.isEmpty(path)) {
            put(itemResult, ResultInfo.fail(CODE_PARAM_ERROR, "path is empty"));
            return null;
        }
        return new File(StringUtil.joinPath(base, path));
    }

    private static void putInfo(JSONObject json, File file) {
        JsonUtil.putObject(json, "is_dir", file.isDirectory());
        JsonUtil.putLong(json, "size", file.isDirectory() ? 0 : file.length());
        // lastModified is in milliseconds since the epoch and is 0 for a path that no longer
        // exists.
        JsonUtil.putLong(json, "mtime", file.lastModified());
    }

    /**
     * Copies a ResultInfo's succ, code and msg into json and returns succ, so an item job can end
     * with return put(...).
     */
    private static boolean put(JSONObject json, ResultInfo ri) {
        JsonUtil.putObject(json, "succ", ri.succ);
        JsonUtil.putInt(json, "code", ri.code);
        JsonUtil.putString(json, "msg", ri.msg);
        return ri.succ;
    }

    private static void batch(final JSONObject params, final int cbid, final ItemJob job) {
        // Items run one at a time in order on the file thread, and a failing item does not stop
        // the ones after it.
        TaskPool.postFileTask(() -> {
            String base = params.optString("base_path");
            JSONArray items = params.optJSONArray("items");
            JSONArray results = new JSONArray();
            JSONArray failed = new JSONArray();
            // A missing "items", or one that is not an array, runs no item.
            for (int i = 0; items != null && i < items.length(); i++) {
                Object item = items.opt(i);
                JSONObject itemResult = new JSONObject();
                if (!job.run(item, base, itemResult)) {
                    // A pair item is listed by its src and any other item as it was given: if
                    // [{"src":"a","dst":"b"}, 7] both fail, failed is ["a", 7].
                    failed.put(item instanceof JSONObject ? ((JSONObject) item).optString("src") : item);
                }
                results.put(itemResult);
            }
            JSONObject result = new JSONObject();
            // Without items the answer carries code CODE_PARAM_ERROR and empty arrays; an empty
            // items array answers succ true.
            if (items == null) {
                put(result, ResultInfo.fail(CODE_PARAM_ERROR, "items is missing"));
            } else {
                JsonUtil.putObject(result, "succ", failed.length() == 0);
            }
            JsonUtil.putObject(result, "results", results);
            JsonUtil.putObject(result, "failed", failed);
            LuaCall.onAsyncCallResponse(cbid, result, null);
        });
    }

    /**
     * Builds the listing answers: succ, code and msg, plus files only when a list is given, then
     * sends the result to cbid.
     */
    private static void answer(int cbid, ResultInfo ri, JSONArray files) {
        JSONObject result = new JSONObject();
        put(result, ri);
        if (files != null) {
            JsonUtil.putObject(result, "files", files);
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
