/*
 * Stand-in for the device-identifier SDK that reads the OAID (the open anonymous device id that
 * phone makers' system services give), which this build cannot have. Like the service it gives
 * one random id per device, made on first use and kept in the stand-in's own store, and hands it
 * to the listener; InitSdk answers 0 when the listener was told.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.security.SecureRandom;

public class MdidSdkHelper {
    public static final int INIT_ERROR_PARAM = 1008615;
    private static final String STORE = "stub_oaid";

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        if (context == null || listener == null) {
            return INIT_ERROR_PARAM;
        }
        final String oaid = isGetOAID ? readOaid(context) : "";
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return 0;
    }

    private static synchronized String readOaid(Context context) {
        SharedPreferences store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String oaid = store.getString("oaid", null);
        if (oaid == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            oaid = hex.toString();
            store.edit().putString("oaid", oaid).commit();
        }
        return oaid;
    }
}
