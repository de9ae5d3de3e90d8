/*
 * Each level's tag-less overload forwards to the tagged one with the tag "ejoysdk". The tagged one
 * writes to logcat at that level and hands the same tag and message to EjoyLog.write with a
 * one-letter level.
 */
package com.torbenix.ejoysdk.utils;

import android.util.Log;

import com.torbenix.ejoysdk.ejoylog.EjoyLog;

/**
 * The SDK's log: every line goes to logcat and, once the SDK log is open, to its current file.
 */
public class LogUtil {
    private static final String DEFAULT_TAG = "ejoysdk";

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null" for logcat, while EjoyLog.write receives
        // the raw value.
        Log.d(tag, String.valueOf(msg));
        EjoyLog.write("D", tag, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        EjoyLog.write("I", tag, msg);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        EjoyLog.write("W", tag, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        EjoyLog.write("E", tag, msg);
    }
}
