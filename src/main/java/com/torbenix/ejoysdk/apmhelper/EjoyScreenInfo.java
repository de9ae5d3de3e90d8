/*
 * Answers Lua's refresh-rate query: getScreenRefreshRate checks the activity, moves to the UI
 * thread, reads the default display through getDisplay and sends either the result or a failure to
 * LuaCall.onAsyncCallResponse under the caller's cbid.
 */
package com.torbenix.ejoysdk.apmhelper;

import android.app.Activity;
import android.view.Display;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen facts that Lua asks for asynchronously.
 */
public class EjoyScreenInfo {
    private static final String TAG = "EjoyScreenInfo";

    /**
     * Answers cbid with the refresh rate of the activity's display and the rates that its modes
     * support: {"succ", "refresh_rate", "supported_refresh_rates"}.
     */
    public void getScreenRefreshRate(final Activity activity, final int cbid) {
        // With no activity the failure is answered at once on the calling thread, since there is
        // no activity to run on the UI thread with.
        if (activity == null) {
            LuaCall.onAsyncCallResponse(cbid, DeviceInfoUtil.fail("no activity"), null);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Display display = getDisplay(activity);
                if (display == null) {
                    LuaCall.onAsyncCallResponse(cbid, DeviceInfoUtil.fail("no display"), null);
                    return;
                }
                JSONObject result = new JSONObject();
                JsonUtil.putObject(result, "succ", true);
                JsonUtil.putObject(result, "refresh_rate", display.getRefreshRate());
                JSONArray rates = new JSONArray();
                // Several modes can share one rate at different resolutions; the inner scan keeps
                // each rate once, so modes at 60, 60 and 120 give [60, 120].
                for (Display.Mode mode : display.getSupportedModes()) {
                    float rate = mode.getRefreshRate();
                    boolean known = false;
                    for (int i = 0; i < rates.length(); i++) {
                        // The float rate widens exactly to a double and the stored Double reads
                        // back the same value, so equal rates compare equal here.
                        known |= rates.optDouble(i) == rate;
                    }
                    if (!known) {
                        rates.put(Double.valueOf(rate));
                    }
                }
                JsonUtil.putObject(result, "supported_refresh_rates", rates);
                LogUtil.d(TAG, "refresh rate " + result);
                LuaCall.onAsyncCallResponse(cbid, result, null);
            }
        });
    }

    /**
     * getDefaultDisplay is deprecated on newer Android versions; the annotation silences only that
     * warning.
     */
    @SuppressWarnings("deprecation")
    static Display getDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }
}
