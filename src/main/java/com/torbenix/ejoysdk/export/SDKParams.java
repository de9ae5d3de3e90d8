package com.torbenix.ejoysdk.export;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options of an init call (InitParamsBuilder.build()). It is the config JSONObject that
 * Game.init takes, with put and get that throw no checked exception. A value is kept as it is, so
 * a listener map put under "module_listeners" still holds its callbacks when the call is sent.
 */
public class SDKParams extends JSONObject {

    /**
     * A null value removes the key, as in JSONObject. A value that JSONObject refuses (a null key,
     * a non-finite number) is dropped with a warning.
     */
    @Override
    public SDKParams put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            LogUtil.w("SDKParams", "put " + name + " dropped: " + e.getMessage());
        }
        return this;
    }

    // int and boolean values would otherwise pick JSONObject's overloads, which throw
    // JSONException.
    @Override
    public SDKParams put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public SDKParams put(String name, boolean value) {
        return put(name, (Object) value);
    }

    /**
     * The stored object itself, or null when there is none.
     */
    @Override
    public Object get(String name) {
        return opt(name);
    }
}
