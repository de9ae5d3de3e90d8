/*
 * Stand-in for the UTDID analytics library (com.ut.device.UTDevice), which this build cannot
 * have. Like the library it gives one device id of 24 Base64 characters, made once from the time,
 * a random number and a hash of the device's id, and kept in the stand-in's own store.
 */
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class UTDevice {
    private static final String STORE = "stub_utdid";

    public static synchronized String getUtdid(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String utdid = store.getString("utdid", null);
        if (utdid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            ByteBuffer bytes = ByteBuffer.allocate(18);
            bytes.putInt((int) (System.currentTimeMillis() / 1000));
            bytes.putInt(new SecureRandom().nextInt());
            bytes.put((byte) 3).put((byte) 0);
            bytes.putInt(androidId == null ? 0 : androidId.hashCode());
            bytes.putInt(new SecureRandom().nextInt());
            utdid = Base64.encodeToString(bytes.array(), Base64.NO_WRAP);
            store.edit().putString("utdid", utdid).commit();
        }
        return utdid;
    }
}
