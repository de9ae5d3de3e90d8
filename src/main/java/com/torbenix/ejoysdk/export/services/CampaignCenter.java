package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the "activity.campaign_center" module. Replies use the [ok, value] and [ok, code, msg]
 * layouts also used by BadgeManager.
 */
public class CampaignCenter extends Service {

    public CampaignCenter(ISDK sdk) {
        super(sdk);
    }

    public void getCenterList(String[] types, GetCenterListCallback cb) {
        this.handler.invoke("activity.campaign_center", "get_center_list", types, cb);
    }

    public abstract static class GetCenterListCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean ok = args.optBoolean(0);
                // Index 1 must already be a JSONObject[]. Any other type throws in the cast before
                // ok is tested, so onResult is skipped and onFailure runs even when ok is true. A
                // null index 1 passes the cast and reaches onResult as null.
                JSONObject [] centers = (JSONObject []) args.opt(1);

                if (ok) {
                    onResult(ok, centers);
                    return;
                }
            } catch (Exception ex) {
                Log.w("CampaignCenter", "GetCenterListCallback#onSuccess exception found, msg: " + ex.getMessage());
            }

            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        /**
         * The code and msg passed in are dropped. A null msg tells this path apart from a reply
         * with ok false.
         */
        @Override
        public final void onFail(int code, String msg) {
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
                // Same rule as for centers: index 1 must be a JSONObject[] or null, or the call
                // ends in onFailure.
                JSONObject [] pages = (JSONObject []) args.opt(1);

                if (ok) {
                    onResult(ok, pages);
                    return;
                }
            } catch (Exception ex) {
                Log.w("CampaignCenter", "GetPageListCallback#onSuccess exception found, msg: " + ex.getMessage());
            }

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
