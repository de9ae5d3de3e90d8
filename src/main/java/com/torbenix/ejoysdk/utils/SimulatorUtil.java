package com.torbenix.ejoysdk.utils;

import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells whether the game runs in an emulator, from the marks that emulators leave: their build
 * names, their hardware names, the qemu kernel property and the qemu device files. Lua may also
 * tell what it found out itself (SET_SIMULATOR_FLAG); that flag is reported beside the check.
 */
public class SimulatorUtil {
    private static final String TAG = "SimulatorUtil";
    private static final String[] QEMU_FILES = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/system/bin/nox-prop",
            "/system/bin/androVM-prop",
    };
    private static final String[] EMULATOR_HARDWARE = {"goldfish", "ranchu", "vbox86", "nox", "ttvm_x86"};

    private static volatile Boolean luaFlag;

    /** Keeps Lua's own finding: params {"is_simulator": bool}. */
    public static void setSimulatorFlagByLua(JSONObject params) {
        if (params != null && params.has("is_simulator")) {
            luaFlag = params.optBoolean("is_simulator");
            LogUtil.d(TAG, "simulator flag by lua: " + luaFlag);
        }
    }

    /**
     * {"is_simulator": bool, "reasons": [the marks found], "lua_flag": bool (only once Lua has
     * set it)}.
     */
    public static JSONObject isSimulatorByCNative() {
        JSONArray reasons = new JSONArray();
        String fingerprint = lower(Build.FINGERPRINT);
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || fingerprint.contains("sdk_gphone")) {
            reasons.put("fingerprint:" + Build.FINGERPRINT);
        }
        String model = lower(Build.MODEL);
        if (model.contains("google_sdk") || model.contains("emulator")
                || model.contains("android sdk built for") || model.contains("sdk_gphone")) {
            reasons.put("model:" + Build.MODEL);
        }
        if (lower(Build.MANUFACTURER).contains("genymotion")) {
            reasons.put("manufacturer:" + Build.MANUFACTURER);
        }
        String hardware = lower(Build.HARDWARE);
        for (String name : EMULATOR_HARDWARE) {
            if (hardware.contains(name)) {
                reasons.put("hardware:" + Build.HARDWARE);
                break;
            }
        }
        String product = lower(Build.PRODUCT);
        if (product.equals("sdk") || product.startsWith("sdk_") || product.contains("google_sdk")
                || product.contains("vbox86p") || product.contains("emulator") || product.contains("simulator")) {
            reasons.put("product:" + Build.PRODUCT);
        }
        if ("1".equals(getSystemProperty("ro.kernel.qemu"))) {
            reasons.put("ro.kernel.qemu");
        }
        for (String path : QEMU_FILES) {
            if (new File(path).exists()) {
                reasons.put("file:" + path);
            }
        }
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "is_simulator", reasons.length() > 0);
        JsonUtil.putObject(result, "reasons", reasons);
        if (luaFlag != null) {
            JsonUtil.putObject(result, "lua_flag", luaFlag.booleanValue());
        }
        return result;
    }

    /** A system property (android.os.SystemProperties is hidden: reached by reflection); "" if unset. */
    public static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            LogUtil.w(TAG, "read system property " + key + " failed: " + e);
            return "";
        }
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(java.util.Locale.US);
    }
}
