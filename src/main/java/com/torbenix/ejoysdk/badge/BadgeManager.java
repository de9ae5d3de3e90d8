package com.torbenix.ejoysdk.badge;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native side of the badge tree: keeps the latest tree that Lua sends with
 * UPDATE_BADGE_CONFIG. Text that is not a JSON object keeps the tree that was there.
 */
public class BadgeManager {
    private static final String TAG = "BadgeManager";
    private static volatile BadgeManager instance;

    private volatile JSONObject tree = new JSONObject();

    public static BadgeManager instance() {
        if (instance == null) {
            synchronized (BadgeManager.class) {
                if (instance == null) {
                    instance = new BadgeManager();
                }
            }
        }
        return instance;
    }

    public void refreshTree(String json) {
        try {
            tree = new JSONObject(json);
            LogUtil.i(TAG, "badge tree refreshed: " + tree.length() + " keys");
        } catch (JSONException e) {
            LogUtil.w(TAG, "badge tree refresh failed, keep the old tree: " + e.getMessage());
        }
    }
}
