/*
 * Asks the billing service for the user's in-app purchases and gives the caller either the failure
 * or two arrays built from the same list. Each purchase arrives as a JSON string. It is parsed
 * once, its fields are copied under snake_case keys into an item for data, and the raw string goes
 * to originData. Because both arrays are filled in the same step, index i in each describes the
 * same purchase. A string that does not parse is logged and left out of both arrays.
 */
package com.torbenix.ejoysdk.shop.play;

import com.torbenix.billing.PlayBillingService;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchases that the user owns in the store's billing service (GET_GOOGLE_PURCHASE_ITEMS):
 * data holds one item a purchase {product_id, order_id, purchase_token, purchase_state,
 * acknowledged}, origin_data the store's own JSON of each purchase.
 */
public class Google {
    private static final String TAG = "Google";

    /**
     * Each getPurchaseItems call ends in exactly one of these two methods, made from the billing
     * listener.
     */
    public interface Callback {
        void onSucc(JSONArray data, JSONArray originData);

        void onFail(int code, String msg);
    }

    public static void getPurchaseItems(final Callback callback) {
        // Only the in-app product type is queried, so the result holds just those purchases.
        PlayBillingService.queryPurchases(EjoySDK.getInstance().getAppCtx(), PlayBillingService.PRODUCT_TYPE_INAPP,
                new PlayBillingService.PurchasesListener() {
                    @Override
                    public void onPurchasesResult(int responseCode, String debugMessage, List<String> purchasesJson) {
                        if (responseCode != PlayBillingService.RESPONSE_OK) {
                            LogUtil.w(TAG, "query purchases failed: " + responseCode + " " + debugMessage);
                            // The service's response code and debug message are handed on
                            // unchanged.
                            callback.onFail(responseCode, debugMessage);
                            return;
                        }
                        JSONArray data = new JSONArray();
                        JSONArray originData = new JSONArray();
                        for (String json : purchasesJson) {
                            try {
                                JSONObject purchase = new JSONObject(json);
                                JSONObject item = new JSONObject();
                                JsonUtil.putString(item, "product_id", purchase.optString("productId"));
                                JsonUtil.putString(item, "order_id", purchase.optString("orderId"));
                                JsonUtil.putString(item, "purchase_token", purchase.optString("purchaseToken"));
                                // The opt readers fill a missing field with a default: "" for
                                // strings, 0 for purchaseState, false for acknowledged.
                                JsonUtil.putInt(item, "purchase_state", purchase.optInt("purchaseState"));
                                JsonUtil.putObject(item, "acknowledged", purchase.optBoolean("acknowledged"));
                                data.put(item);
                                // The raw string is added only after its item has been added,
                                // which keeps the two arrays aligned.
                                originData.put(json);
                            } catch (JSONException e) {
                                LogUtil.e(TAG, "bad purchase from the store: " + e.getMessage());
                            }
                        }
                        // Reached even when no purchase parsed; the caller then gets two empty
                        // arrays.
                        callback.onSucc(data, originData);
                    }
                });
    }
}
