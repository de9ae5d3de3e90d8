package com.torbenix.ejoysdk.lua.export;

/**
 * The SDK as a Java game sees it: a call of a function of a Lua module of the SDK. Arguments are
 * positional; callbacks (SdkCallback) and listener maps of callbacks may sit anywhere among them.
 */
public interface ISDK {
    /**
     * Calls func of module; the answers come back into the callbacks among args.
     */
    void invoke(String module, String func, Object... args);

    /**
     * Calls func of module and returns its answer as a non-null value of exactly type.
     */
    <T> T syncInvoke(String module, String func, Class<T> type, Object... args);
}
