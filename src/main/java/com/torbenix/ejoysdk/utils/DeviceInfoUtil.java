package com.torbenix.ejoysdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;

import org.json.JSONObject;

/**
 * Device facts that several parts need: the kind of network the device is on now, and the size
 * of the game's content area.
 */
public class DeviceInfoUtil {
    private static final String TAG = "DeviceInfoUtil";

    // The network kinds that getNetworkType answers. 2 and 3 are the mobile ones
    // (EjoyDownloadBatchSubmitManager relies on that).
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;       // 2G, 3G or an unknown mobile generation
    public static final int NETWORK_MOBILE_FAST = 3;  // 4G, 5G
    public static final int NETWORK_ETHERNET = 4;
    public static final int NETWORK_OTHER = 5;

    /** The connected network that the system uses by default now, or null when there is none. */
    @SuppressWarnings("deprecation")
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    /** One of the NETWORK_ kinds for the network in use now. */
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                String generation = getMobileGeneration(info.getSubtype());
                return "4G".equals(generation) || "5G".equals(generation) ? NETWORK_MOBILE_FAST : NETWORK_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NETWORK_ETHERNET;
            default:
                return NETWORK_OTHER;
        }
    }

    /** NONE, WIFI, 2G, 3G, 4G, 5G, MOBILE (generation unknown), ETHERNET or OTHER. */
    @SuppressWarnings("deprecation")
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return "NONE";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return getMobileGeneration(info.getSubtype());
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            default:
                return "OTHER";
        }
    }

    /** The generation of a TelephonyManager network type: 2G, 3G, 4G, 5G, or MOBILE if unknown. */
    @SuppressWarnings("deprecation")
    public static String getMobileGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    /**
     * Answers cbid with the size of the game's content view ({"succ", "width", "height"} in
     * pixels) once it has been laid out.
     */
    public static void asyncGetContentWidthHeight(final int cbid) {
        final Activity activity = EjoySDK.getInstance().getCtx();
        if (activity == null) {
            LuaCall.onAsyncCallResponse(cbid, fail("no activity"), null);
            return;
        }
        final View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            LuaCall.onAsyncCallResponse(cbid, fail("no content view"), null);
            return;
        }
        // post runs after the pending layout pass, so the size is the laid out one.
        content.post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                JsonUtil.putObject(result, "succ", true);
                JsonUtil.putInt(result, "width", content.getWidth());
                JsonUtil.putInt(result, "height", content.getHeight());
                LogUtil.d(TAG, "content size " + content.getWidth() + "x" + content.getHeight());
                LuaCall.onAsyncCallResponse(cbid, result, null);
            }
        });
    }

    /** A failed answer: {"succ":false,"msg":msg}. */
    public static JSONObject fail(String msg) {
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", false);
        JsonUtil.putString(result, "msg", msg);
        return result;
    }
}
