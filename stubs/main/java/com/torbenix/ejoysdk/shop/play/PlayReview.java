/*
 * Stand-in for the app store's in-app review service (the store's review flow is a service of
 * the store app, not part of this build). It tells that the service is not available, and every
 * review request fails with that.
 */
package com.torbenix.ejoysdk.shop.play;

import android.app.Activity;
import android.content.Context;

public class PlayReview {
    public static final int CODE_NOT_AVAILABLE = -1;

    public interface Callback {
        /** The review flow has ended (the store never tells whether a review was left). */
        void onSucc();

        void onFail(int code, String msg);
    }

    public static boolean isAvailable(Context context) {
        return false;
    }

    public static void requestReview(Activity activity, Callback callback) {
        callback.onFail(CODE_NOT_AVAILABLE, "in-app review service is not available");
    }
}
