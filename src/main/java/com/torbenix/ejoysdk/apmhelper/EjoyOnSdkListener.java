package com.torbenix.ejoysdk.apmhelper;

/**
 * Told by EjoySDK's network monitor of each network change (register it with
 * EjoySDK.registerNetworkStatusChanged).
 */
public interface EjoyOnSdkListener {
    void onNetworkStatusChanged(EjoyNetworkInfo status);
}
