package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin facade over the chat module. Every method forwards its arguments, in declaration order, to
 * handler.invoke on "native.modules.chat.chat" and returns nothing. Results arrive only through
 * the callback argument, so methods without one report no outcome to the caller.
 */
public class ChatV2 extends Service {

    public ChatV2(ISDK handler) {
        super(handler);
    }

    /**
     * rpc add listener
     *
     * @param sessionId session id
     * @param listenId  listener id
     * @param cb        message callback
     */
    public void addCallback(String sessionId, String listenId, ChatV2AddCallbackCallback cb) {
        handler.invoke("native.modules.chat.chat", "add_callback", sessionId, listenId, cb);
    }

    /**
     * create single chat conversation
     *
     * @param userId   user openid
     * @param toUserId to user openid
     */
    public void createToUserSession(String userId, String toUserId) {
        handler.invoke("native.modules.chat.chat", "create_to_user_session", userId, toUserId);
    }

    /**
     * get dialog message history
     *
     * @param sessionId         session id
     * @param condition         msg conditions
     * @param order             order direction
     * @param extra             extra parameters
     * @param cb                message callback
     */
    public void getSessionMsg(String sessionId,
                              JSONObject condition,
                              int order,
                              int sdkUnmarshalExtra,
                              JSONObject
                                      extra, GetSessionMsgCallback cb) {
        // sdkUnmarshalExtra sits between order and extra in the forwarded list. Arguments travel
        // by position, so inserting or reordering parameters here shifts what every later slot
        // receives.
        handler.invoke("native.modules.chat.chat", "get_session_msg", sessionId, condition, order, sdkUnmarshalExtra, extra, cb);
    }

    /**
     * get citizen default system chat id
     *
     * @param userId        user openid
     * @param cb            callback
     */
    public void getSystemSessionId(String userId, GetSystemSessionIdCallback cb) {
        handler.invoke("native.modules.chat.chat", "get_system_session_id", userId, cb);
    }

    /**
     * get citizen to citizen chat id
     *
     * @param userId        user openid
     * @param toUserId      to user openid
     * @param cb to user callback
     */
    public void getToUserSessionId(String userId, String toUserId, GetToUserSessionIdCallback cb) {
        handler.invoke("native.modules.chat.chat", "get_to_user_session_id", userId, toUserId, cb);
    }

    /**
     * recall msg
     *
     * @param sessionId         session id
     * @param msg      custom msg content
     * @param cb      recall msg callback
     */
    public void recallMsg(String sessionId, JSONObject msg, RecallMsgCallback cb) {
        handler.invoke("native.modules.chat.chat", "recall_msg", sessionId, msg, cb);
    }

    /**
     * regenerate chat
     *
     */
    public void regenerateChatModel(boolean should_reconnect) {
        // No callback is passed, so the caller learns nothing about whether regeneration or
        // reconnection succeeded.
        handler.invoke("native.modules.chat.chat", "regenerate_chat_model", should_reconnect);
    }

    /**
     * resend an unsent message
     *
     * @param sessionId         session id
     * @param msgId      message id
     * @param cb      message callback
     */
    public void resend(String sessionId, String msgId, ResendCallback cb) {
        handler.invoke("native.modules.chat.chat", "resend", sessionId, msgId, cb);
    }

    /**
     * send message
     *
     * @param sessionId  session id
     * @param msgType    message type
     * @param msg        custom message content
     * @param userIds    to user id array
     * @param userNames  to user name array
     * @param cb send message callback
     */
    public void send(String sessionId, String msgType, JSONObject msg, String[] userIds, String[] userNames, ChatV2.SendCallback cb) {
        handler.invoke("native.modules.chat.chat", "send", sessionId, msgType, msg, userIds, userNames, cb);
    }

    /**
     * send rich text message
     *
     * @param sessionId  session id
     * @param msg        message content
     * @param append        append
     * @param appendIds    to user id array
     * @param userNames  to user name array
     * @param cb send rich text message callback
     */
    public void sendRichText(String sessionId, String msg, JSONObject append, String[] appendIds, String[] userNames, SendRichTextCallback cb) {
        handler.invoke("native.modules.chat.chat", "send_rich_text", sessionId, msg, append, appendIds, userNames, cb);
    }

    /**
     * set message as received
     *
     * @param sessionId session id
     * @param msgId     message id
     * @param version   message version
     */
    public void setMsgReceived(String sessionId, String msgId, long version) {
        // Like createToUserSession, this passes no callback. version is forwarded as a long and no
        // result comes back.
        handler.invoke("native.modules.chat.chat", "set_msg_received", sessionId, msgId, version);
    }


    /**
     * All callback wrappers below share one shape. The native result is a JSONArray read by
     * position, and onSuccess, onFail and isRetained are final. Subclasses supply only onResult
     * and, optionally, onFailure.
     */
    public static abstract class ChatV2AddCallbackCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            // Missing positions do not throw, because optString yields "" and optJSONObject yields
            // null. For example, ["s1","l1"] becomes onResult("s1", "l1", null), and an empty
            // array gives ("", "", null). The catch therefore mainly traps exceptions thrown by
            // the subclass's onResult. These are logged with only their message and never reach
            // the caller.
            try {
                onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
            } catch (Exception e) {
                Log.w("ChatV2", "ChatV2AddCallbackCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String sessiondId, String listenId, JSONObject rpc);

        /**
         * The failure code and message are discarded. onFailure gets no arguments, so subclasses
         * cannot tell one failure from another.
         */
        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        /**
         * The default is a no-op, so unless it is overridden a failed call is silent.
         */
        public void onFailure() {
        }

        /**
         * Always false here, whereas every callback in ChatV2Handlers returns true.
         */
        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    /**
     * Same positional layout as the other three-value callbacks: position 0 is the status code
     * string, position 1 the SDK message string, and position 2 an optional JSON object.
     */
    public static abstract class GetSessionMsgCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
            } catch (Exception e) {
                Log.w("ChatV2", "GetSessionMsgCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String code,String sdkMessage, JSONObject rpc);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    /**
     * Only position 0 is read, so any further elements of the result are ignored. An absent
     * session id arrives as "".
     */
    public static abstract class GetSystemSessionIdCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optString(0));
            } catch (Exception e) {
                Log.w("ChatV2", "GetSystemSessionIdCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String sessionId);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class GetToUserSessionIdCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optString(0));
            } catch (Exception e) {
                Log.w("ChatV2", "GetToUserSessionIdCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String sessionId);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }


    public static abstract class RecallMsgCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
            } catch (Exception e) {
                Log.w("ChatV2", "RecallMsgCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String code,String sdkMessage, JSONObject rpc);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class ResendCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
            } catch (Exception e) {
                Log.w("ChatV2", "ResendCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String code,String sdkMessage, JSONObject rpc);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class SendCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Position 2 goes through optJSONObject, so a non-object value there, such as a
                // string or array, also arrives as null rather than failing.
                onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
            } catch (Exception e) {
                Log.w("ChatV2", "SendCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String code,String sdkMessage, JSONObject rpc);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class SendRichTextCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optString(0),result.optString(1),result.optJSONObject(2));
            } catch (Exception e) {
                Log.w("ChatV2", "SendRichTextCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String code,String sdkMessage, JSONObject rpc);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

}
