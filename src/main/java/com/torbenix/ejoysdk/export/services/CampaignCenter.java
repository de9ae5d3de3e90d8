/*
 * Requests campaign center lists and page lists through the inherited handler and turns each
 * positional reply into a typed callback. The private objects helper converts the list at index 1
 * into a JSONObject array, which both callbacks hand to onResult. Each callback's final onSuccess
 * sends a true ok to onResult. A false ok, or an exception thrown by onResult, leads to onFailure,
 * which rereads the array as [ok, code, msg].
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignCenter extends Service {

    public CampaignCenter(ISDK sdk) {
        super(sdk);
    }

    /** The objects of a list, in order (null for an item that is not an object); null for none. */
    private static JSONObject [] objects(JSONArray list) {
        if (list == null) {
            return null;
        }
        // The array keeps the list's length so positions line up: [{...}, 3] becomes [object,
        // null], and an empty list gives an empty array, not null.
        JSONObject [] objects = new JSONObject[list.length()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = list.optJSONObject(i);
        }
        return objects;
    }

    public void getCenterList(String[] types, GetCenterListCallback cb) {
        this.handler.invoke("activity.campaign_center", "get_center_list", types, cb);
    }

    public abstract static class GetCenterListCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean ok = args.optBoolean(0);
                // Index 1 is Lua's list of centers; a missing one reaches onResult as null.
                JSONObject [] centers = objects(args.optJSONArray(1));

                // When ok is false the converted centers are dropped, and index 1 is reread below
                // as an int code.
                if (ok) {
                    onResult(ok, centers);
                    return;
                }
            } catch (Exception ex) {
                // If the subclass's onResult throws, the log is the only trace, and onFailure then
                // runs with ok true.
                Log.w("CampaignCenter", "GetCenterListCallback#onSuccess exception found, msg: " + ex.getMessage());
            }

            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            // Transport failures arrive as ok false with a null msg, whereas a failed reply's msg
            // is at worst an empty string, so the two cases can be told apart.
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(boolean ok, JSONObject [] centers);

        /**
         * 其实就是 onFail(...)，与标准的 onFail(...) 不同的一点是：本接口能够区分是 botcmd 的失败，还是 cb 的失败
         */
        public void onFailure(boolean ok, int code, String msg) {
        }
    }

    public void getPageList(String type, String weikey, GetPageListCallback cb) {
        this.handler.invoke("activity.campaign_center", "get_page_list", type, weikey, cb);
    }

    public abstract static class GetPageListCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean ok = args.optBoolean(0);
                // Same rule as for centers: index 1 is the list of pages, or null.
                JSONObject [] pages = objects(args.optJSONArray(1));

                if (ok) {
                    // onResult can receive a null pages array when index 1 is missing, even though
                    // ok is true.
                    onResult(ok, pages);
                    return;
                }
            } catch (Exception ex) {
                Log.w("CampaignCenter", "GetPageListCallback#onSuccess exception found, msg: " + ex.getMessage());
            }

            // Example: [false, 4, "no pages"] gives onFailure(false, 4, "no pages"); [false] alone
            // gives onFailure(false, 0, "").
            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(boolean ok, JSONObject [] pages);

        /**
         * 其实就是 onFail(...)，与标准的 onFail(...) 不同的一点是：本接口能够区分是 botcmd 的失败，还是 cb 的失败
         */
        public void onFailure(boolean ok, int code, String msg) {
        }
    }
}
