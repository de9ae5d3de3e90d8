package com.torbenix.shadow.lib;

/**
 * The answer of a plug-in call: exactly one of the two methods is called once.
 */
public interface AsyncCallback<T> {
    void onSuccess(T result);

    void onFail(int code, String msg);
}
