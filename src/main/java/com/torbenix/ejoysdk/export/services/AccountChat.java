/*
 * Wraps account-scoped chat calls of the "chat.ejoysdk_chat_account" module. Each public method
 * forwards its arguments unchanged to handler.invoke under one function name, with the callback in
 * the position shown. Each nested callback decodes the positional JSONArray delivered to onSuccess
 * into typed arguments. Status replies carry a success flag at index 0. A true flag goes to
 * onResult, while a false flag, a decoding exception or an exception from onResult falls through
 * to onFailure, which is read from the same array. Transport failures arriving through onFail
 * reach onFailure with fixed placeholder values.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountChat extends Service{
	public AccountChat(ISDK sdk) {super(sdk);}
	

    /**
     * Reads only the session id at index 0, and a missing entry yields optString's default rather
     * than an error. A failed reply is not detected here, so onFailure runs only through onFail.
     */
    public static abstract class AsyncPersonalSessionIdCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(String sessionId);
        public void onFailure() {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optString(0));
            } catch (Exception e) {
                Log.w("AccountChat", "AsyncPersonalSessionIdCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure();
        }
    }
    public void asyncPersonalSessionId(String accountId, AsyncPersonalSessionIdCallback cb) {
        handler.invoke("chat.ejoysdk_chat_account", "async_personal_session_id", accountId, cb);
    }



    public static abstract class ChatGetLatestSessionV2Callback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean isSuccess, JSONObject map);
        public void onFailure(boolean isSuccess, int errorCode, String message) {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean is_success = result.optBoolean(0);
                // optJSONObject gives null when index 1 is absent or not an object, so onResult
                // can receive null even on success.
                JSONObject map = result.optJSONObject(1);
                if (is_success) {
                    onResult(is_success, map);
                    // Returning here is the only way to skip onFailure. If onResult throws, the
                    // catch logs it and onFailure still runs with the same array.
                    return;
                }
            } catch (Exception e) {
                Log.w("AccountChat", "ChatGetLatestSessionV2Callback#onSuccess exception found, msg: " + e.getMessage());
            }
            // The failure layout reuses positions: index 1 is an error code and index 2 a message.
            // For example, [false, 5, "busy"] gives onFailure(false, 5, "busy"), and absent
            // entries become false, 0 and the empty string.
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            // The transport's errorCode and message are not passed on; callers see false, 0 and
            // null. The null sets this path apart from a reply with a missing message, which
            // arrives as the empty string from optString.
            this.onFailure(false, 0, null);
        }
    }
    public void getLatestSessionV2(ChatGetLatestSessionV2Callback cb) {
        handler.invoke("chat.ejoysdk_chat_account", "get_latest_session_v2", cb);
    }



    public static abstract class ChatGetMsgCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean isSuccess, JSONArray content);
        public void onFailure(boolean isSuccess, int errorCode, String message) {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean is_success = result.optBoolean(0);
                // The success shape is [true, content array]; content is null if index 1 is not an
                // array.
                JSONArray content = result.optJSONArray(1);
                if (is_success) {
                    onResult(is_success, content);
                    return;
                }
            } catch (Exception e) {
                Log.w("AccountChat", "ChatGetMsgCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure(false, 0, null);
        }
    }
    public void getMsg(String sessionId, JSONObject options, ChatGetMsgCallback cb) {
        handler.invoke("chat.ejoysdk_chat_account", "get_msg", sessionId, options, cb);
    }

    

    

    public static abstract class ChatResendRichTextMsgCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean isSuccess, String content, String msgId);
        public void onFailure(boolean isSuccess, int errorCode, String message) {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean is_success = result.optBoolean(0);
                String content = result.optString(1);
                // On success, index 2 is the message id. On failure the same index is read as the
                // error message, so each position's meaning depends on the flag at index 0.
                String msgId = result.optString(2);
                if (is_success) {
                    onResult(is_success, content, msgId);
                    return;
                }
            } catch (Exception e) {
                Log.w("AccountChat", "ChatResendRichTextMsgCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure(false, 0, null);
        }
    }
    public void resendRichTextMsg(String messageId, ChatResendRichTextMsgCallback cb) {
        handler.invoke("chat.ejoysdk_chat_account", "resend_rich_text_msg", messageId, cb);
    }

    

    public static abstract class ChatSendCustomCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean isSuccess, String content, String msgId);
        public void onFailure(boolean isSuccess, int errorCode, String message, String timestamp, JSONObject error) {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean is_success = result.optBoolean(0);
                String content = result.optString(1);
                String msgId = result.optString(2);
                if (is_success) {
                    onResult(is_success, content, msgId);
                    return;
                }
            } catch (Exception e) {
                Log.w("AccountChat", "ChatSendCustomCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            // Failure replies here carry five positions: flag, error code, message, a timestamp
            // string at 3, and an error object at 4, which is null when absent.
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2), result.optString(3),
                    result.optJSONObject(4));
        }

        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            // Supplies placeholders for all four failure details, matching the five-argument
            // onFailure.
            this.onFailure(false, 0, null, null, null);
        }
    }
    /**
     * The callback is the third forwarded argument and sessionId follows it. The order is passed
     * through as is, so reordering these parameters changes what the invoked function receives.
     */
    public void sendCustom(JSONObject opt, String accountId, ChatSendCustomCallback cb, String[] sessionId) {
        handler.invoke("chat.ejoysdk_chat_account", "send_custom", opt, accountId, cb, sessionId);
    }

    

    public static abstract class ChatSendRichTextMsgCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean isSuccess, String content, String msgId);
        public void onFailure(boolean isSuccess, int errorCode, String message, String timestamp, JSONObject error) {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean is_success = result.optBoolean(0);
                String content = result.optString(1);
                String msgId = result.optString(2);
                if (is_success) {
                    onResult(is_success, content, msgId);
                    return;
                }
            } catch (Exception e) {
                Log.w("AccountChat", "ChatSendRichTextMsgCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2), result.optString(3),
                    result.optJSONObject(4));
        }

        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure(false, 0, null, null, null);
        }
    }
    /**
     * As with sendCustom, cb sits between toUid and extra in the forwarded argument list.
     */
    public void sendRichTextMsg(String sessionid, JSONObject richMap, String toUid, ChatSendRichTextMsgCallback cb, String[] extra) {
        handler.invoke("chat.ejoysdk_chat_account", "send_rich_text_msg", sessionid, richMap, toUid, cb, extra);
    }

    

    public static abstract class ChatSetMsgReceivedWithOptsCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean isSuccess);
        /**
         * On a failed reply, errorCode comes from index 1 and msgid receives index 2.
         */
        public void onFailure(boolean isSuccess, int errorCode, String msgid) {}

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean is_success = result.optBoolean(0);
                // The success shape is just [true]; nothing beyond the flag is read.
                if (is_success) {
                    onResult(is_success);
                    return;
                }
            } catch (Exception e) {
                Log.w("AccountChat", "ChatSetMsgReceivedWithOptsCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final boolean isRetained() { return false; }

        @Override
        public final void onFail(int errorCode, String message) {
            this.onFailure(false, 0, null);
        }
    }
    public void setMsgReceivedWithOpts(JSONObject msgMap, ChatSetMsgReceivedWithOptsCallback cb) {
        handler.invoke("chat.ejoysdk_chat_account", "set_msg_received_with_opts", msgMap, cb);
    }


}
