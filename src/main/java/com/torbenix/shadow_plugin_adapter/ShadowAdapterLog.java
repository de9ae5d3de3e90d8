/*
 * Writes every message under one fixed Android log tag, prefixed with a bracketed sub-tag such as
 * "[preload]", so all adapter output can be filtered together. phaseLabel turns preload phase
 * numbers into names for these messages.
 */
package com.torbenix.shadow_plugin_adapter;

import android.util.Log;

final class ShadowAdapterLog {
    static final String TAG = "ShadowPluginAdapter";

    static void e(String tag, String msg, Throwable t) {
        Log.e(TAG, "[" + tag + "] " + msg, t);
    }

    static void i(String tag, String msg) {
        Log.i(TAG, "[" + tag + "] " + msg);
    }

    static String phaseLabel(int phase) {
        switch (phase) {
            case PluginPreloaderImpl.PHASE_IDLE:
                return "IDLE";
            case PluginPreloaderImpl.PHASE_RUNNING:
                return "RUNNING";
            case PluginPreloaderImpl.PHASE_SUCCESS:
                return "SUCCESS";
            case PluginPreloaderImpl.PHASE_FAILED:
                return "FAILED";
            default:
                // An unknown value is printed as its number, e.g. 7 becomes "7".
                return String.valueOf(phase);
        }
    }

    static void w(String tag, String msg) {
        Log.w(TAG, "[" + tag + "] " + msg);
    }

    static void w(String tag, String msg, Throwable t) {
        Log.w(TAG, "[" + tag + "] " + msg, t);
    }

    private ShadowAdapterLog() {
    }
}
