/*
 * Folds the type code from DeviceInfoUtil.getNetworkType into one of four NetStatus values in the
 * constructor and keeps both; the fields are final, so nothing here ever updates them.
 */
package com.torbenix.ejoysdk.apmhelper;

import android.content.Context;

import com.torbenix.ejoysdk.utils.DeviceInfoUtil;

/**
 * The network state as it was when this object was made (EjoySDK's network monitor makes one
 * for each change).
 */
public class EjoyNetworkInfo {

    /** The connection state that Lua gets from SYSINFO_NETWORK_CURRENT_STATE (0: none). */
    public enum NetStatus {
        NONE(0),
        WIFI(1),
        MOBILE(2),
        OTHER(3);

        private final int value;

        NetStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final int networkType;
    private final NetStatus netStatus;

    public EjoyNetworkInfo(Context context) {
        networkType = DeviceInfoUtil.getNetworkType(context);
        switch (networkType) {
            case DeviceInfoUtil.NETWORK_NONE:
                netStatus = NetStatus.NONE;
                break;
            case DeviceInfoUtil.NETWORK_WIFI:
                netStatus = NetStatus.WIFI;
                break;
            case DeviceInfoUtil.NETWORK_MOBILE:
            // Both mobile codes fall through to MOBILE, so Lua's state does not tell them apart;
            // the raw code still stays in networkType and shows in toString.
            case DeviceInfoUtil.NETWORK_MOBILE_FAST:
                netStatus = NetStatus.MOBILE;
                break;
            // Any code not matched above becomes OTHER, so netStatus is never left unset.
            default:
                netStatus = NetStatus.OTHER;
                break;
        }
    }

    public NetStatus getNetStatus() {
        return netStatus;
    }

    @Override
    public String toString() {
        return "EjoyNetworkInfo{" + netStatus + ", type " + networkType + "}";
    }
}
