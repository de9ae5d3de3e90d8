/*
 * Wraps badge and notice requests as calls on the inherited handler, each naming a badge module
 * and a function. Each reply arrives as a positional JSONArray, and a typed callback class turns
 * it into method calls. Each request method is paired with an abstract callback class. Its final
 * onSuccess reads the array by index and picks onResult or onFailure, and its final onFail sends
 * transport failures to the same onFailure. Every callback here reports isRetained as false. The
 * uid-and-key consume is the one synchronous call and returns the handler's reply directly.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgeManager extends Service {

    public BadgeManager(ISDK sdk) {
        super(sdk);
    }

    /**
     * 批量获取徽章树
     *
     * @param params {table(object)}
     * @param cb {fun(ok, err, list_resps:[{ok, err, tree}, ...])}
     */
    public void batchGetTree(JSONObject [] params, BatchGetTreeCallback cb) {
        // cb goes last, after the request arguments, as in every asynchronous call here; the reply
        // for this module function comes back through it.
        this.handler.invoke("badge.ejoysdk_badge_manager", "batch_get_tree", params, cb);
    }

    /**
     * Subclasses implement onResult and may override onFailure; onSuccess and onFail are final, so
     * the decoding below cannot be bypassed.
     */
    public abstract static class BatchGetTreeCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            // A successful reply is [ok, listResps, error]; a failed one is reread as [ok, code,
            // msg], so [false, 5, "denied"] becomes onFailure(false, 5, "denied").
            try {
                boolean ok = args.optBoolean(0);
                JSONArray listResps = args.optJSONArray(1);
                JSONObject error = args.optJSONObject(2);

                // Only a true ok reaches onResult, so its ok argument is always true; the return
                // stops onFailure from also running.
                if (ok) {
                    onResult(ok, listResps, error);
                    return;
                }
            } catch (Exception ex) {
                // An exception thrown by the subclass's onResult also lands here and is only
                // logged; control then falls through to onFailure, which sees ok as true.
                Log.w("BadgeManager", "BatchGetTreeCallback#onSuccess exception found, msg: " + ex.getMessage());
            }

            // optInt and optString give 0 and an empty string for missing entries, so msg on this
            // path is never null.
            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            // code and msg are dropped; ok false with a null msg is what tells onFailure this came
            // from onFail rather than from a failed reply.
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        /**
         * @param ok
         * @param listResps {JSONArray(named table)}
         */
        public abstract void onResult(boolean ok, JSONArray listResps, JSONObject error);

        /**
         * 其实就是 onFail(...)，与标准的 onFail(...) 不同的一点是：本接口能够区分是 botcmd 的失败，还是 cb 的失败
         */
        public void onFailure(boolean ok, int code, String msg) {
        }
    }

    public void consume(String badge_id, String tree_id, String app_id, BadgeManagerConsumeCallback cb) {
        this.handler.invoke("badge.ejoysdk_badge_manager", "consume", badge_id, tree_id, app_id, cb);
    }

    public abstract static class BadgeManagerConsumeCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean ok = args.optBoolean(0);

                if (ok) {
                    // The consume reply carries only ok on success; nothing past index 0 is read
                    // unless ok is false.
                    onResult(ok);
                    return;
                }
            } catch (Exception ex) {
                Log.w("BadgeManager", "BadgeManagerConsumeCallback#onSuccess exception found, msg: " + ex.getMessage());
            }

            // Same mapping as batch_get_tree: [false, 2, "x"] gives onFailure(false, 2, "x").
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

        public abstract void onResult(boolean ok);

        /**
         * 其实就是 onFail(...)，与标准的 onFail(...) 不同的一点是：本接口能够区分是 botcmd 的失败，还是 cb 的失败
         */
        public void onFailure(boolean ok, int code, String msg) {
        }
    }

    public void getBadgeTree(String sender, String ext, GetBadgeTreeCallback cb) {
        this.handler.invoke("badge.ejoysdk_badge_manager", "get_badge_tree", sender, ext, cb);
    }

    public abstract static class GetBadgeTreeCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean ok = args.optBoolean(0);
                // The tree is read as a string, so a missing index 1 reaches onResult as an empty
                // string, not null.
                String tree = args.optString(1);

                if (ok) {
                    onResult(ok, tree);
                    return;
                }
            } catch (Exception ex) {
                Log.w("BadgeManager", "GetBadgeTreeCallback#onSuccess exception found, msg: " + ex.getMessage());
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

        public abstract void onResult(boolean ok, String tree);

        /**
         * 其实就是 onFail(...)，与标准的 onFail(...) 不同的一点是：本接口能够区分是 botcmd 的失败，还是 cb 的失败
         */
        public void onFailure(boolean ok, int code, String msg) {
        }
    }

    // 消耗原记录
    public boolean consume(String uid, String key) {
        // Returns the handler's reply requested as a Boolean and unboxed to boolean; this consume
        // goes to the badge_anns module, not to the badge_manager one used above.
        return this.handler.syncInvoke("badge.ejoysdk_badge_anns", "consume", Boolean.class, uid, key);
    }

    public void getNoticeBadgeTreeImm(String host, String[] types, String uid, GetNoticeBadgeTreeImmCallback cb) {
        this.handler.invoke("badge.ejoysdk_badge_anns", "get_notice_badge_tree_imm", host, types, uid, cb);
    }

    public abstract static class GetNoticeBadgeTreeImmCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // There is no ok flag here: index 0 goes straight to onResult, as null if missing
                // or not an object. An exception from onResult is logged and swallowed with no
                // onFailure after it.
                onResult(args.optJSONObject(0));
            } catch (Exception ex) {
                Log.w("BadgeManager", "GetNoticeBadgeTreeImmCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            // code and msg are dropped; onFailure takes no arguments in this callback.
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(JSONObject tree);

        public void onFailure() {
        }
    }

    public void hasUnreadNotice(String host, String[] types, String uid, HasUnreadNoticeCallback cb) {
        this.handler.invoke("badge.ejoysdk_badge_anns", "has_unread_notice", host, types, uid, cb);
    }

    public abstract static class HasUnreadNoticeCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // optBoolean yields false for a missing index 0, so an empty reply reads as no
                // unread notice.
                onResult(args.optBoolean(0));
            } catch (Exception ex) {
                Log.w("BadgeManager", "HasUnreadNoticeCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            // Only onFail reaches onFailure here; a reply that fails to decode goes only to the
            // log.
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(boolean hasUnread);

        public void onFailure() {
        }
    }
}
