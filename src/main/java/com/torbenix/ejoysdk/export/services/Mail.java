/*
 * Exposes mail operations as thin wrappers that pass the module name "mail.ejoysdk_mail", a method
 * name and the caller's arguments to the inherited handler's invoke, and it defines the callback
 * types that decode the JSONArray replies. Requests go out as JSONObject, int or String
 * parameters. Replies come back into a callback's onSuccess, which unpacks positional slots and
 * calls the subclass's onResult or onFailure. Five operations send a one-shot callback together
 * with a batch callback whose isRetained is true, and setMailPushHandlers registers a Handler that
 * is also retained. The class holds no fields of its own beyond what Service supplies.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mail extends Service {

    /**
     * Passes the ISDK straight to Service; every method below calls the handler field inherited
     * from that superclass.
     */
    public Mail(ISDK sdk) {
        super(sdk);
    }

    /**
     * Sends only the module and method name, with no arguments and no callback, so the caller gets
     * no result or error back.
     */
    public void cleanCache() {
        handler.invoke("mail.ejoysdk_mail", "clean_cache");
    }

    /**
     * Both callbacks go out in one call: DeleteMailsCallback reports isRetained false and
     * DeleteMailsBatchCallback reports true. The JSONObject is forwarded as given, with no check
     * for null or for its keys.
     */
    public void deleteMails(JSONObject mail_ids, DeleteMailsCallback callback, DeleteMailsBatchCallback batchCallback) {
        handler.invoke("mail.ejoysdk_mail", "delete_mails", mail_ids, callback, batchCallback );
    }

    public void fetchAttachment(JSONObject mail_ids, FetchAttachmentCallback callback, FetchAttachmentBatchCallback batchCallback) {
        handler.invoke("mail.ejoysdk_mail", "fetch_attachment", mail_ids, callback, batchCallback );
    }

    public void getMailTagList(JSONObject params, GetMailTagListCallback callback) {
        handler.invoke("mail.ejoysdk_mail", "get_mail_tag_list", params, callback );
    }

    /**
     * Arguments are forwarded positionally as types, callback, tag, so the callback sits between
     * the two data values. Reordering them here changes what the receiver gets, and the int is
     * sent with no range check.
     */
    public void getMails(int types, GetMailsCallback callback, String tag) {
        handler.invoke("mail.ejoysdk_mail", "get_mails", types, callback, tag );
    }

    /**
     * Same argument shape and order as getMails, but under a different method name and with its
     * own callback type.
     */
    public void getMailsFromServer(int types, GetMailsFromServerCallback callback, String tag) {
        handler.invoke("mail.ejoysdk_mail", "get_mails_from_server", types, callback, tag );
    }

    /**
     * Fire-and-forget like cleanCache; nothing here enforces calling it before the other methods.
     */
    public void init() {
        handler.invoke("mail.ejoysdk_mail", "init");
    }

    public void interrupt() {
        handler.invoke("mail.ejoysdk_mail", "interrupt");
    }

    public void operateAll(JSONObject types, OperateAllCallback callback, OperateAllBatchCallback batchCallback) {
        handler.invoke("mail.ejoysdk_mail", "operate_all", types, callback, batchCallback );
    }

    /**
     * The config object is passed through unchanged, and no callback is given, so a rejected
     * config is not reported to the caller.
     */
    public void setMailPullConfig(JSONObject config) {
        handler.invoke("mail.ejoysdk_mail", "set_mail_pull_config", config);
    }

    /**
     * The Handler is retained, and each delivery reaches its onResult with the object from slot 0
     * of the array.
     */
    public void setMailPushHandlers(Handler ejoysdkMailHandler) {
        handler.invoke("mail.ejoysdk_mail", "set_mail_push_handlers", ejoysdkMailHandler);
    }

    public void setMailsRead(JSONObject mail_ids, SetMailsReadCallback callback, SetMailsReadBatchCallback batchCallback) {
        handler.invoke("mail.ejoysdk_mail", "set_mails_read", mail_ids, callback, batchCallback );
    }

    public void updateMailTag(JSONObject tag_ids, UpdateMailTagCallback callback, UpdateMailTagBatchCallback batchCallback) {
        handler.invoke("mail.ejoysdk_mail", "update_mail_tag", tag_ids, callback, batchCallback );
    }

    /**
     * Decodes the reply array as a success flag in slot 0 and data in slot 1, or, on failure, a
     * code in slot 1 and a message in slot 2. onResult runs only when slot 0 is true. Every other
     * outcome, including an exception, ends in exactly one onFailure call.
     */
    public static abstract class UpdateMailTagCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // optBoolean returns false when slot 0 is missing or not a boolean, so an empty or
                // malformed array takes the failure path.
                boolean success = result.optBoolean(0);
                // optJSONObject returns null when slot 1 is absent or not an object, so [true]
                // gives onResult(true, null).
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "UpdateMailTagCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            // Slot 1 is read again as an int: [false, 1003, "busy"] gives code 1003 and message
            // "busy". optInt yields 0 when slot 1 is an object or missing, and optString yields ""
            // when slot 2 is missing.
            int code = result.optInt(1);
            String message = result.optString(2);
            // Slot 0 is re-read rather than passed as false, because this line is also reached
            // after onResult threw with slot 0 true.
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        /**
         * Called only with success true, so the flag is always true here and data may be null.
         */
        abstract public void onResult(boolean success, JSONObject data );

        /**
         * The default does nothing, so failures go unobserved unless a subclass overrides it.
         */
        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * Decodes exactly like UpdateMailTagCallback; only isRetained differs, fixed at true. It is
     * sent alongside the one-shot callback by updateMailTag.
     */
    public static abstract class UpdateMailTagBatchCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "UpdateMailTagBatchCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * One-shot callback for setMailsRead, using the same slot layout: flag in 0, data or code in
     * 1, message in 2.
     */
    public static abstract class SetMailsReadCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "SetMailsReadCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * Batch companion for setMailsRead; decoding matches SetMailsReadCallback, and isRetained is
     * true.
     */
    public static abstract class SetMailsReadBatchCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "SetMailsReadBatchCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * One-shot callback for operateAll; a reply such as [false, 7, "x"] becomes onFailure(false,
     * 7, "x").
     */
    public static abstract class OperateAllCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "OperateAllCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * Batch companion for operateAll, retained, with the same decoding as OperateAllCallback.
     */
    public static abstract class OperateAllBatchCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "OperateAllBatchCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }
    /**
     * Push receiver for setMailPushHandlers. Unlike the other callbacks, there is no success flag:
     * slot 0 is handed to onResult directly.
     */
    public static abstract class Handler extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // A missing or non-object slot 0 gives onResult(null); a throw from onResult is
                // only logged and does not reach onFailure.
                JSONObject data = result.optJSONObject(0);
                onResult( data );
            } catch (Exception e) {
                Log.w("Mail", "Handler#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            // Code and message are discarded, so overriders learn only that a failure happened.
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        abstract public void onResult(JSONObject data );

        public void onFailure() {}
    }

    /**
     * One-shot callback for getMailsFromServer, decoding as UpdateMailTagCallback does.
     */
    public static abstract class GetMailsFromServerCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "GetMailsFromServerCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            // On a false flag, a reply like [false] yields code 0 and message "".
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * One-shot callback for getMails, with the same success-gated decoding.
     */
    public static abstract class GetMailsCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "GetMailsCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * One-shot callback for getMailTagList, which has no batch companion.
     */
    public static abstract class GetMailTagListCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "GetMailTagListCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * One-shot callback for fetchAttachment; isRetained is false.
     */
    public static abstract class FetchAttachmentCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "FetchAttachmentCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * Batch companion for fetchAttachment, retained, with the same decoding.
     */
    public static abstract class FetchAttachmentBatchCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "FetchAttachmentBatchCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * One-shot callback for deleteMails.
     */
    public static abstract class DeleteMailsCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "DeleteMailsCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

    /**
     * Batch companion for deleteMails, and the last retained type here. Its onFail, like every
     * other one in this file, reports false, 0 and null.
     */
    public static abstract class DeleteMailsBatchCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult( success, data );
                    return;
                }
            } catch (Exception e) {
                Log.w("Mail", "DeleteMailsBatchCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
            int code = result.optInt(1);
            String message = result.optString(2);
            onFailure(result.optBoolean(0), code, message);
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        abstract public void onResult(boolean success, JSONObject data );

        public void onFailure(boolean success, int code, String message) {}
    }

}
