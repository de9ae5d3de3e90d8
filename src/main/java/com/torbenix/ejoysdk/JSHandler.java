package com.torbenix.ejoysdk;

/**
 * Receives what the Lua adapter outputs, for a JavaScript caller that set itself on LuaCall.
 */
public interface JSHandler {
    void sendToJS(String message);
}
