/*
 * Stand-in for the app store's billing service (the store app's in-app purchase service), which
 * is not part of this build. It takes no money: it answers that the user owns no purchases, so
 * everything stays unpaid.
 */
package com.torbenix.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public final class PlayBillingService {
    public static final int RESPONSE_OK = 0;

    public static final String PRODUCT_TYPE_INAPP = "inapp";

    public interface PurchasesListener {
        /**
         * The purchases the user owns, each as the store's purchase JSON text (keys productId,
         * orderId, purchaseToken, purchaseState, acknowledged).
         */
        void onPurchasesResult(int responseCode, String debugMessage, List<String> purchasesJson);
    }

    private PlayBillingService() {
    }

    /** Answers on the main thread, as the store's service does. */
    public static void queryPurchases(Context context, String productType, final PurchasesListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesResult(RESPONSE_OK, "", Collections.<String>emptyList());
            }
        });
    }
}
