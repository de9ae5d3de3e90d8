package com.torbenix.ejoysdk.res;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Where the game's built-in Lua resources are: they ship in the assets of the app's package, so
 * their location is the package file, which the engine's loader opens.
 */
public class EjoyRes {
    /** {"value": the path of the app's package file}. */
    public static JSONObject getLuaResLocation() {
        JSONObject result = new JSONObject();
        JsonUtil.putString(result, "value", EjoySDK.getInstance().getAppCtx().getApplicationInfo().sourceDir);
        return result;
    }
}
