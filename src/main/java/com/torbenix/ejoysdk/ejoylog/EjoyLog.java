package com.torbenix.ejoysdk.ejoylog;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK log: once opened, every line that LogUtil logs is appended to the current log file in
 * the app's storage. scrollFileName rolls over to a new file; the oldest files beyond the
 * configured count are deleted. Nothing is written before the log is opened.
 *
 * Config (OPEN_LOG / OPEN_LOG_WITH_CONFIG): "dir" the log folder (relative to the app's files
 * folder unless absolute, default "ejoysdk_log"), "max_file_count" how many files are kept
 * (default 5), "debug" what IS_EJOYSDK_DEBUGABLE answers.
 *
 * This class must never log through LogUtil: LogUtil calls write for every line.
 */
public class EjoyLog {
    private static final String TAG = "EjoyLog";
    private static final String DEFAULT_DIR = "ejoysdk_log";
    private static final String FILE_PREFIX = "ejoysdk_";
    private static final String FILE_SUFFIX = ".log";
    private static final int DEFAULT_MAX_FILE_COUNT = 5;

    public static final int CODE_LOG_NOT_OPEN = 1;
    public static final int CODE_LOG_OPEN_FAILED = 2;

    /** True when the open config asked for the SDK's debug mode. */
    public static boolean ejoysdkDebuggable = false;

    private static final Object lock = new Object();
    private static File logDir;
    private static File currentFile;
    private static BufferedWriter writer;
    private static int maxFileCount = DEFAULT_MAX_FILE_COUNT;

    /** Appends one line to the current log file; does nothing while the log is not open. */
    public static void write(String level, String tag, String msg) {
        synchronized (lock) {
            if (writer == null) {
                return;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try {
                writer.write(time + " " + Process.myPid() + "-" + Process.myTid() + " " + level + "/"
                        + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.e(TAG, "write log failed: " + e.getMessage());
            }
        }
    }

    public static void openLog(JSONObject params) {
        String error = open(params);
        if (error != null) {
            Log.e(TAG, error);
        }
    }

    /** Opens the log like openLog and answers with the current file, or the failure. */
    public static void openLogWithConfig(int cbid, JSONObject params, byte[] chunk) {
        String error = open(params);
        if (error != null) {
            onFail(cbid, CODE_LOG_OPEN_FAILED, error);
            return;
        }
        getCurrnetLogFile(cbid, params, chunk);
    }

    public static void getCurrnetLogFile(int cbid, JSONObject params, byte[] chunk) {
        String path;
        synchronized (lock) {
            path = writer == null ? null : currentFile.getAbsolutePath();
        }
        if (path == null) {
            onFail(cbid, CODE_LOG_NOT_OPEN, "log is not open");
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("succ", true);
            result.put("path", path);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create callback", e);
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }

    /** Answers the log files, oldest first; the current file is the last. */
    public static void getLogFiles(int cbid, JSONObject params, byte[] chunk) {
        List<File> files;
        synchronized (lock) {
            files = writer == null ? null : listLogFiles();
        }
        if (files == null) {
            onFail(cbid, CODE_LOG_NOT_OPEN, "log is not open");
            return;
        }
        JSONArray paths = new JSONArray();
        for (File file : files) {
            paths.put(file.getAbsolutePath());
        }
        JSONObject result = new JSONObject();
        try {
            result.put("succ", true);
            result.put("files", paths);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create callback", e);
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }

    public static void flush() {
        synchronized (lock) {
            if (writer != null) {
                try {
                    writer.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush log failed: " + e.getMessage());
                }
            }
        }
    }

    /** Closes the current file and goes on in a new one. */
    public static void scrollFileName() {
        synchronized (lock) {
            if (writer == null) {
                return;
            }
            close();
            String error = startNewFile();
            if (error != null) {
                Log.e(TAG, error);
            }
        }
    }

    /** Opens (or reopens) the log in a new file; returns an error message, or null. */
    private static String open(JSONObject params) {
        Context context = EjoySDK.getInstance().getAppCtx();
        if (context == null) {
            return "sdk is not started";
        }
        String dirName = params.optString("dir", DEFAULT_DIR);
        File dir = new File(dirName);
        if (!dir.isAbsolute()) {
            dir = new File(context.getFilesDir(), dirName);
        }
        synchronized (lock) {
            close();
            logDir = dir;
            maxFileCount = Math.max(1, params.optInt("max_file_count", DEFAULT_MAX_FILE_COUNT));
            ejoysdkDebuggable = params.optBoolean("debug", false);
            return startNewFile();
        }
    }

    private static String startNewFile() {
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            return "can't create log dir " + logDir;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(logDir, FILE_PREFIX + stamp + FILE_SUFFIX);
        for (int i = 1; file.exists(); i++) {
            file = new File(logDir, FILE_PREFIX + stamp + "_" + i + FILE_SUFFIX);
        }
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "can't open log file " + file + ": " + e.getMessage();
        }
        currentFile = file;
        List<File> files = listLogFiles();
        for (int i = 0; i < files.size() - maxFileCount; i++) {
            files.get(i).delete();
        }
        return null;
    }

    private static void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "close log failed: " + e.getMessage());
            }
            writer = null;
        }
    }

    /** The log files in the log folder, oldest first (their names hold their start time). */
    private static List<File> listLogFiles() {
        File[] found = logDir.listFiles((dir, name) -> name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
        List<File> files = new ArrayList<>(found == null ? new ArrayList<>() : Arrays.asList(found));
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static void onFail(int cbid, int code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("succ", false);
            result.put("code", code);
            result.put("msg", message);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create callback", e);
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
