/*
 * Delivers chat events from the SDK's native side to one app-supplied listener, unpacking each
 * event's JSONArray into typed arguments. chatV2Init hands a ChatV2Listener to handler.invoke; the
 * listener is itself a map that its instance initializer fills with seven callback objects, each
 * keyed by an event name. When a callback's onSuccess runs, it reads fixed array positions with
 * opt getters and forwards them, in order, to the matching abstract method on the enclosing
 * listener. Every callback here is final in onSuccess, onFail and isRetained, and each reports
 * isRetained as true.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatV2Handlers extends Service {
    public ChatV2Handlers(ISDK handler) {
        super(handler);
    }

    /**
     * chat sdk session lifecycle
     *
     * @param chatSDKHandlerObj chat sdk handler obj, keyed by handler name
     */
    public void chatV2Init(ChatV2Listener chatSDKHandlerObj) {
        // The listener object itself, a map of event name to callback, is the only argument after
        // the module and method names, so every entry must be in place before this call; the
        // instance initializer guarantees that at construction.
        handler.invoke("native.core.init", "chat_v2_init", chatSDKHandlerObj);
    }

    /**
     * Raw HashMap subclass, so keys and values are untyped; the initializer block below runs for
     * every concrete subclass before its own constructor body, so an implementer only writes the
     * seven abstract methods and never has to register anything.
     */
    public static abstract class ChatV2Listener extends HashMap {


        {
            // Each anonymous callback is an inner class of this listener, so the unqualified calls
            // inside it go to the enclosing listener's abstract methods, not to the callback.
            put("info_chat_state", new InfoChatState() {
                @Override
                public void onResult(String sessionId, String userId, JSONObject chatState) {
                    infoChatState(sessionId, userId, chatState);
                }
            });

            put("info_chat_session_change", new InfoChatSessionChange() {
                @Override
                public void onResult(String sessionId, JSONObject nowSession, JSONObject oldSession, JSONObject errorInfo) {
                    infoChatSessionChange(sessionId, nowSession, oldSession, errorInfo);
                }
            });

            // Positions 0 to 4 pass straight through; the string at position 4 arrives as the
            // paramsStr argument of infoChatMsgs.
            put("info_chat_msgs", new InfoChatMsgs() {
                @Override
                public void onResult(String sessionId, String userId, String msgId, JSONArray messages, String self) {
                    infoChatMsgs(sessionId, userId, msgId, messages, self);
                }
            });

            put("info_group_changes", new InfoGroupChanges() {
                @Override
                public void onResult(String sessionId, JSONObject nowGroupInfo, JSONObject changesGroupInfo, JSONObject errorInfo) {
                    infoGroupChanges(sessionId, nowGroupInfo, changesGroupInfo, errorInfo);
                }
            });

            put("info_group_system_msg", new InfoGroupSystemMsg() {
                @Override
                public void onResult(String sessionId, JSONObject systemMsg) {
                    infoGroupSystemMsg(sessionId, systemMsg);
                }
            });

            // The four values are forwarded in array order: element 0, element 1 and element 2 as
            // strings, then element 3 as an object, landing in infoChatRpcResult as code,
            // errorInfo, rpcName and rpcSession; the parameter names differ between the layers, so
            // follow position, not name, when changing either side.
            put("info_chat_rpc_result", new InfoChatRpcResult() {
                @Override
                public void onResult(String code, String sdkMessage, String sessionId, JSONObject rpc) {
                    infoChatRpcResult(code, sdkMessage, sessionId, rpc);
                }
            });

            // A put with a key that is already present replaces the earlier entry, so each event
            // name holds exactly one callback.
            put("on_handlers_error", new OnHandlersError() {
                @Override
                public void onResult(String sessionId, String errorInfo) {
                    onHandlersError(sessionId, errorInfo);
                }
            });
        }
        /**
         * chat message information callback
         *
         * @param sessionId session id
         * @param userId    user id
         * @param msgId     message id
         * @param offlineMessages     message list
         * @param paramsStr   additional parameters
         */
        public abstract void infoChatMsgs(String sessionId, String userId, String msgId, JSONArray offlineMessages, String paramsStr);

        /**
         * chat state callback
         *
         * @param sessionId session id
         * @param userId    user id
         * @param state     state information
         */
        public abstract void infoChatState(String sessionId, String userId, JSONObject state);

        /**
         * Group message callback
         *
         * @param sessionId          session id
         * @param groupInfo          group information
         * @param groupChangeInfo    group change information
         * @param otherInfo otherInfo
         */
        public abstract void infoGroupChanges(String sessionId, JSONObject groupInfo, JSONObject groupChangeInfo, JSONObject otherInfo);

        /**
         * group system message information callback
         *
         * @param sessionId        session id
         * @param systemMessage    system message content
         */
        public abstract void infoGroupSystemMsg(String sessionId, JSONObject systemMessage);

        /**
         * rpc result callback
         *
         * @param code       rpc action id
         * @param errorInfo  error info
         * @param rpcName    rpcName
         * @param rpcSession rpcSession
         */
        public abstract void infoChatRpcResult(String code, String errorInfo, String rpcName, JSONObject rpcSession);

        /**
         * chat session change callback
         *
         * @param sessionId          session id
         * @param nowSession         current session information
         * @param oldSession         old session information
         * @param createInfo create info
         */
        public abstract void infoChatSessionChange(String sessionId, JSONObject nowSession, JSONObject oldSession, JSONObject createInfo);


        /**
         * Error handling callback
         *
         * @param sessionId          session id
         * @param errorInfo          Error message
         */
        public abstract void onHandlersError(String sessionId, String errorInfo);
    }

    public static abstract class InfoChatMsgs extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            // The opt getters do not throw for a short array: a missing string becomes "" and a
            // missing array becomes null, so for example ["s1"] yields onResult("s1", "", "",
            // null, ""); the catch mainly traps exceptions thrown by the app's own handler, or a
            // null result.
            try {
                onResult(result.optString(0), result.optString(1),result.optString(2),result.optJSONArray(3),result.optString(4));
            } catch (Exception e) {
                // The exception is logged at warning level and swallowed, so a failing handler
                // never propagates back into the SDK's dispatch.
                Log.w("ChatV2Handlers", "InfoChatMsgs#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String sessionId, String userId,String msgId,JSONArray messages,String self);

        /**
         * Final, and the error code and message are dropped; subclasses can only react through the
         * argument-less onFailure.
         */
        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        /**
         * Empty by default, so a failure is silently ignored unless a subclass overrides this.
         */
        public void onFailure() {
        }

        /**
         * Returns true, unlike the callbacks passed to single ChatV2 requests, which return false.
         */
        @Override
        public final boolean isRetained() {
            return true;
        }
    }

    public static abstract class InfoChatState extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Position 2 must be a JSON object; if it is missing or of another type, chatState
                // arrives as null.
                onResult(result.optString(0),result.optString(1),result.optJSONObject(2));
            } catch (Exception e) {
                Log.w("ChatV2Handlers", "InfoChatState#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        /**
         * The listener's override forwards position 0 as sessionId and position 1 as userId.
         */
        public abstract void onResult(String sessionId, String userId, JSONObject chatState);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return true;
        }
    }

    public static abstract class InfoChatSessionChange extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Positions 1 to 3 each become null when absent or not objects, so handlers must
                // check nowSession, oldSession and the last object before use.
                onResult(result.optString(0),result.optJSONObject(1),result.optJSONObject(2), result.optJSONObject(3));
            } catch (Exception e) {
                Log.w("ChatV2Handlers", "InfoChatSessionChange#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String sessionId, JSONObject nowSession,JSONObject oldSession,JSONObject errorInfo);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return true;
        }
    }

    public static abstract class InfoChatRpcResult extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Only position 3 is read as an object; positions 0 to 2 are always delivered as
                // strings, never null.
                onResult(result.optString(0), result.optString(1),result.optString(2),result.optJSONObject(3));
            } catch (Exception e) {
                Log.w("ChatV2Handlers", "InfoChatRpcResult#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String code, String key, String sdkMessage, JSONObject rpc);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return true;
        }
    }

    public static abstract class InfoGroupSystemMsg extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // A one-element array gives the handler a null system message.
                onResult(result.optString(0), result.optJSONObject(1));
            } catch (Exception e) {
                Log.w("ChatV2Handlers", "InfoGroupSystemMsg#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        /**
         * The listener forwards position 0 as sessionId and position 1 as the system message.
         */
        public abstract void onResult(String sessionId, JSONObject systemMsg);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return true;
        }
    }

    public static abstract class InfoGroupChanges extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Same shape as the session-change event: one string followed by three optional
                // objects.
                onResult(result.optString(0), result.optJSONObject(1), result.optJSONObject(2), result.optJSONObject(3));
            } catch (Exception e) {
                Log.w("ChatV2Handlers", "InfoGroupChanges#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        /**
         * The listener forwards position 0 as sessionId, then the current group info, the change
         * info and the last object, each possibly null.
         */
        public abstract void onResult(String sessionId, JSONObject nowGroupInfo, JSONObject changesGroupInfo, JSONObject errorInfo);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return true;
        }
    }

    public static abstract class OnHandlersError extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Both values are read as strings, so a missing error text reaches onHandlersError
                // as "" rather than null.
                onResult(result.optString(0),result.optString(1));
            } catch (Exception e) {
                Log.w("ChatV2Handlers", "OnHandlersError#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        public abstract void onResult(String sessionId, String errorInfo);

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            // Like every callback registered by the listener, this one reports itself as retained.
            return true;
        }
    }
}
