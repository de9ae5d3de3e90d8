/*
 * Patches files with hpatchz off the calling thread and reports each file's outcome to Lua through
 * the callback id. Both entry points post their work to the file task pool. They turn each
 * requested file into a result object filled by patchOne and send one answer whose top-level code
 * and message come from the first failed entry. patchOne checks the old file's md5, runs
 * HPatchz.patch into a ".patching" file next to the target, checks the result's md5 and only then
 * moves it into place.
 */
package com.torbenix.ejoysdk.hpatchz;

import android.text.TextUtils;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies binary patches with hpatchz, on the file thread, and answers the cbid per file:
 * {succ (all files), code (the first failure's), msg, data: [{..., succ, code, msg, md5, size}]}.
 * <ul>
 *   <li>PATCH_FILES: {"files": [{"old", "patch", "new", "old_md5"?, "new_md5"?}]}; no "old"
 *   creates the file from an empty one.</li>
 *   <li>PATCH_DIR: {"old_dir", "patch_dir", "new_dir", "md5"?: {path: new md5}}: each file in
 *   patch_dir patches the file of the same relative path in old_dir (or creates it) into
 *   new_dir; the other files of old_dir are copied into new_dir unchanged.</li>
 * </ul>
 * A given old_md5 that the old file does not have, or a new_md5 that the result does not have,
 * means that the patch does not fit its file: nothing is written for that file. A new file is
 * written beside its place first and takes it only when complete.
 */
public class HPatchzUtils {
    private static final String TAG = "HPatchzUtils";

    /**
     * The same codes serve file entries and the whole answer. BAD_PARAMS and WRITE_FAILED reuse
     * HPatchz codes, and a failing HPatchz.patch return value is reported as it is, so Lua reads
     * one code space; the two mismatch codes are this class's own.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_BAD_PARAMS = HPatchz.OPTIONS_ERROR;
    public static final int CODE_OLD_MISMATCH = 20;
    public static final int CODE_NEW_MISMATCH = 21;
    public static final int CODE_WRITE_FAILED = HPatchz.OPENWRITE_ERROR;

    /**
     * Returns at once; params is read later on the file thread. data gets one entry per element of
     * "files", in the same order, and a failing element does not stop the ones after it. An empty
     * "files" array answers success with empty data.
     */
    public static void patchFiles(final JSONObject params, final int cbid) {
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                JSONArray files = params.optJSONArray("files");
                if (files == null) {
                    answer(cbid, CODE_BAD_PARAMS, "missing files", new JSONArray(), 0);
                    return;
                }
                JSONArray data = new JSONArray();
                for (int i = 0; i < files.length(); i++) {
                    JSONObject item = files.optJSONObject(i);
                    JSONObject out = new JSONObject();
                    // A non-object element gives null and a missing key reads as "" through
                    // optString, so both end as bad params.
                    if (item == null || TextUtils.isEmpty(item.optString("patch"))
                            || TextUtils.isEmpty(item.optString("new"))) {
                        result(out, CODE_BAD_PARAMS, "missing patch or new");
                    } else {
                        JsonUtil.putString(out, "old", item.optString("old"));
                        JsonUtil.putString(out, "patch", item.optString("patch"));
                        JsonUtil.putString(out, "new", item.optString("new"));
                        // An empty "old" reaches HPatchz as "", meaning no old file; empty md5
                        // strings turn the matching checks off.
                        patchOne(item.optString("old"), item.optString("patch"), item.optString("new"),
                                item.optString("old_md5"), item.optString("new_md5"), out);
                    }
                    data.put(out);
                }
                answer(cbid, firstCode(data), firstMsg(data), data, 0);
            }
        });
    }

    /**
     * With no old_dir, every patch starts from an empty file and the copy pass is skipped.
     */
    public static void patchDir(final JSONObject params, final int cbid) {
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                String oldDir = params.optString("old_dir");
                String patchDir = params.optString("patch_dir");
                String newDir = params.optString("new_dir");
                if (TextUtils.isEmpty(patchDir) || TextUtils.isEmpty(newDir)
                        || !new File(patchDir).isDirectory()) {
                    answer(cbid, CODE_BAD_PARAMS, "missing patch_dir or new_dir", new JSONArray(), 0);
                    return;
                }
                JSONObject md5s = params.optJSONObject("md5");
                // Sorted relative paths with "/" between levels, e.g. "res/a.png"; each is the key
                // into "md5" and the path under old_dir and new_dir.
                List<String> patched = relativeFiles(new File(patchDir));
                JSONArray data = new JSONArray();
                for (String rel : patched) {
                    File old = TextUtils.isEmpty(oldDir) ? null : new File(oldDir, rel);
                    JSONObject out = new JSONObject();
                    JsonUtil.putString(out, "path", rel);
                    // An old file that is absent or not a regular file becomes "", so the patch
                    // creates it. The old md5 is never checked in this mode, and a path missing
                    // from "md5" gives "", so the new file goes unchecked too.
                    patchOne(old != null && old.isFile() ? old.getPath() : "", new File(patchDir, rel).getPath(),
                            new File(newDir, rel).getPath(), "", md5s != null ? md5s.optString(rel) : "", out);
                    data.put(out);
                }
                int copied = 0;
                // When old_dir and new_dir are the same absolute path, the patched files already
                // replaced theirs in place and the rest are there, so copying would only copy
                // files onto themselves.
                boolean sameDir = !TextUtils.isEmpty(oldDir)
                        && new File(oldDir).getAbsoluteFile().equals(new File(newDir).getAbsoluteFile());
                if (!TextUtils.isEmpty(oldDir) && !sameDir) {
                    for (String rel : relativeFiles(new File(oldDir))) {
                        // Every path in patch_dir is left out of the copy, also when its patch
                        // failed, so the old version never overwrites a patched one.
                        if (patched.contains(rel)) {
                            continue;
                        }
                        JSONObject out = new JSONObject();
                        try {
                            File to = new File(newDir, rel);
                            to.getParentFile().mkdirs();
                            FileUtil.copy(new File(oldDir, rel), to);
                            copied++;
                        } catch (IOException e) {
                            JsonUtil.putString(out, "path", rel);
                            result(out, CODE_WRITE_FAILED, "copy failed: " + e.getMessage());
                            data.put(out);
                        }
                    }
                }
                answer(cbid, firstCode(data), firstMsg(data), data, copied);
            }
        });
    }

    /** Patches one file and puts its outcome (succ, code, msg and, when done, md5 and size) into out. */
    private static void patchOne(String oldPath, String patchPath, String newPath, String oldMd5, String newMd5,
            JSONObject out) {
        File old = TextUtils.isEmpty(oldPath) ? null : new File(oldPath);
        // The old file must exist as a file and hash to oldMd5, ignoring case. md5 gives "" on a
        // read failure, which never equals a non-empty oldMd5, so an unreadable old file also
        // counts as a mismatch.
        if (!TextUtils.isEmpty(oldMd5) && (old == null || !old.isFile() || !oldMd5.equalsIgnoreCase(md5(old)))) {
            result(out, CODE_OLD_MISMATCH, "the old file does not fit the patch");
            return;
        }
        File target = new File(newPath);
        // The absolute form has a parent even for a bare name such as "b.bin", whose own
        // getParentFile is null.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            result(out, CODE_WRITE_FAILED, "cannot create " + parent.getPath());
            return;
        }
        // The temp sits in the target's directory, e.g. "a/b.bin" gets "a/b.bin.patching", so the
        // final renameTo stays in one directory and the target is untouched until the patch and
        // the md5 check both pass.
        File temp = new File(target.getPath() + ".patching");
        int rc = HPatchz.patch(old != null ? old.getPath() : "", patchPath, temp.getPath());
        if (rc != HPatchz.SUCCESS) {
            temp.delete();
            result(out, rc, "hpatchz failed with " + rc);
            return;
        }
        // Hashed even without newMd5, because a success also reports the md5 in out.
        String md5 = md5(temp);
        if (!TextUtils.isEmpty(newMd5) && !newMd5.equalsIgnoreCase(md5)) {
            temp.delete();
            result(out, CODE_NEW_MISMATCH, "the patched file is not the expected one");
            return;
        }
        // The old target is deleted first because File.renameTo is not required to replace an
        // existing file.
        if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
            temp.delete();
            result(out, CODE_WRITE_FAILED, "cannot write " + target.getPath());
            return;
        }
        result(out, CODE_OK, "");
        JsonUtil.putString(out, "md5", md5);
        JsonUtil.putLong(out, "size", target.length());
    }

    /**
     * Sorted because listFiles gives no fixed order; this keeps the entry order and the first
     * reported failure stable.
     */
    private static List<String> relativeFiles(File dir) {
        List<String> files = new ArrayList<>();
        collect(dir, "", files);
        Collections.sort(files);
        return files;
    }

    private static void collect(File dir, String prefix, List<String> files) {
        File[] children = dir.listFiles();
        // listFiles gives null for a non-directory or an unreadable one, which then adds nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", files);
            } else {
                files.add(prefix + child.getName());
            }
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5, or "" when the file cannot be read.
     */
    private static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    digest.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask stops sign extension, so the byte -1 prints as "ff" and every byte
                // gives two digits.
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.w(TAG, "md5 of " + file + " failed: " + e.getMessage());
            return "";
        }
    }

    private static void result(JSONObject out, int code, String msg) {
        JsonUtil.putObject(out, "succ", code == CODE_OK);
        JsonUtil.putInt(out, "code", code);
        JsonUtil.putString(out, "msg", msg);
    }

    /**
     * Scans in data order, so in patchDir a patch failure wins over a copy failure. Every entry
     * has a code, because each path through patchOne and the copy catch ends in result.
     */
    private static int firstCode(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            int code = data.optJSONObject(i).optInt("code");
            if (code != CODE_OK) {
                return code;
            }
        }
        return CODE_OK;
    }

    /**
     * Uses the same scan as firstCode, so the message belongs to the entry whose code is reported;
     * "" when all succeeded.
     */
    private static String firstMsg(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            if (data.optJSONObject(i).optInt("code") != CODE_OK) {
                return data.optJSONObject(i).optString("msg");
            }
        }
        return "";
    }

    private static void answer(int cbid, int code, String msg, JSONArray data, int copied) {
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", code == CODE_OK);
        JsonUtil.putInt(result, "code", code);
        JsonUtil.putString(result, "msg", msg);
        JsonUtil.putObject(result, "data", data);
        if (copied > 0) {
            JsonUtil.putInt(result, "copied", copied);
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
