package com.torbenix.ejoysdk.channel.callback;

/**
 * An answer of the Lua SDK to a call of the Java export API: onSuccess with the values Lua gave,
 * or onFail with a code and a message. A callback that is not retained gets one answer only.
 */
public abstract class SdkCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onFail(int code, String msg);

    public abstract boolean isRetained();
}
