package com.torbenix.shadow.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Which plug-ins are loaded in this process. A plug-in is built elsewhere and shipped with the
 * app; the app names its entry class in a manifest meta-data entry
 * {@code com.torbenix.shadow.plugin.<plug-in name>}. It counts as ready once its entry class is
 * loaded and instantiated, which {@link PluginCall} does on its first call.
 */
public final class PluginReadiness {
    static final String TAG = "ShadowPluginLib";
    static final String META_DATA_PREFIX = "com.torbenix.shadow.plugin.";

    private static final ConcurrentHashMap<String, Object> sLoaded = new ConcurrentHashMap<>();

    private PluginReadiness() {
    }

    /** True once the plug-in of that name is loaded (false for null). */
    public static boolean isPluginReady(String pluginName) {
        return pluginName != null && sLoaded.containsKey(pluginName);
    }

    /**
     * The loaded plug-in's entry object, loading it first when needed; null when the app ships no
     * such plug-in or it cannot be loaded.
     */
    static Object loadPlugin(Context context, String pluginName) {
        Object plugin = sLoaded.get(pluginName);
        if (plugin != null) {
            return plugin;
        }
        String entryClass = entryClassName(context, pluginName);
        if (entryClass == null) {
            Log.w(TAG, "plugin " + pluginName + " not shipped (no meta-data " + META_DATA_PREFIX + pluginName + ")");
            return null;
        }
        Class<?> cls = ReflectUtil.loadClassOrNull(entryClass);
        if (cls == null) {
            Log.w(TAG, "plugin " + pluginName + " entry class missing: " + entryClass);
            return null;
        }
        try {
            plugin = cls.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            Log.w(TAG, "plugin " + pluginName + " cannot be created: " + ReflectUtil.throwableSummary(t));
            return null;
        }
        Object earlier = sLoaded.putIfAbsent(pluginName, plugin);
        Log.i(TAG, "plugin " + pluginName + " loaded: " + entryClass);
        return earlier != null ? earlier : plugin;
    }

    private static String entryClassName(Context context, String pluginName) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getString(META_DATA_PREFIX + pluginName) : null;
        } catch (Throwable t) {
            Log.w(TAG, "read meta-data failed: " + ReflectUtil.throwableSummary(t));
            return null;
        }
    }
}
