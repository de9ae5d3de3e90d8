package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.shadow_plugin_adapter.PluginAdapter;

/**
 * The app as the plug-in adapter's host: it hears the plug-in zip preload's and the plug-ins'
 * load results and logs them (plug-in calls wait for the preload inside the adapter itself).
 */
class PluginHostListener implements PluginAdapter.HostListener {
    private static final String TAG = "PluginHost";

    @Override
    public void onHostPreloadResult(boolean success, int code, String msg) {
        if (success) {
            LogUtil.i(TAG, "plugin preload done");
        } else {
            LogUtil.w(TAG, "plugin preload failed: " + code + " " + msg);
        }
    }

    @Override
    public void onPluginLoadResult(String pluginName, boolean success, int code, String msg) {
        if (success) {
            LogUtil.i(TAG, "plugin " + pluginName + " loaded");
        } else {
            LogUtil.w(TAG, "plugin " + pluginName + " failed to load: " + code + " " + msg);
        }
    }
}
