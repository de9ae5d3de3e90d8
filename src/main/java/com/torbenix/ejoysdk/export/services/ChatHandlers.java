/*
 * Registers chat event handling by passing one ChatListener map to the handler's chat_init call.
 * The listener's constructor fills that map with fifteen event-name keys. Each key is bound to an
 * adapter callback whose final onSuccess decodes that event's positional JSONArray and forwards it
 * to one abstract listener method. Every adapter class here reports isRetained as true, unlike the
 * request callbacks in BadgeManager and CampaignCenter. Only the login adapter separates success
 * from failure; the rest pass their indexes straight through.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHandlers extends Service {

    public ChatHandlers(ISDK sdk) {
        super(sdk);
    }

    /**
     * A raw HashMap keyed by event-name strings and valued by adapter callbacks; subclasses
     * implement only the abstract methods, and each instance builds its own entries in the
     * constructor.
     */
    public abstract static class ChatListener extends HashMap {

        /**
         * Each anonymous adapter holds ChatListener.this, so events reach the instance that built
         * the map; changing a key string changes where its adapter is stored, and a repeated key
         * would replace the earlier adapter.
         */
        public ChatListener() {
            this.put("on_disconnect", new OnDisconnect() {
                @Override
                public void onResult() {
                    ChatListener.this.onDisconnect();
                }
            });
            this.put("on_connect_lost", new OnConnectLost() {
                @Override
                public void onResult(int reason) {
                    ChatListener.this.onConnectLost(reason);
                }
            });
            // The login adapter alone overrides onFailure, so both a false ok and a transport
            // failure reach onFailLogin; the other adapters keep their no-op onFailure, so their
            // failures reach no listener method.
            this.put("on_login", new OnLogin() {
                @Override
                public void onResult(boolean ok, JSONObject resp) {
                    ChatListener.this.onLogin(ok, resp);
                }

                @Override
                public void onFailure(boolean ok, int code, String msg) {
                    ChatListener.this.onFailLogin(ok, code, msg);
                }
            });
            this.put("info_chat_msg", new InfoChatMsg() {
                @Override
                public void onResult(JSONArray msgs) {
                    ChatListener.this.infoChatMsg(msgs);
                }
            });
            this.put("info_system_msg", new InfoSystemMsg() {
                @Override
                public void onResult(JSONArray msgs) {
                    ChatListener.this.infoSystemMsg(msgs);
                }
            });
            this.put("info_system_chat", new InfoSystemChat() {
                @Override
                public void onResult(JSONArray msgs) {
                    ChatListener.this.infoSystemChat(msgs);
                }
            });
            // Index 0 goes to type and index 1 to code, each an empty string when missing.
            this.put("info_offline", new InfoOffline() {
                @Override
                public void onResult(String type, String code) {
                    ChatListener.this.infoOffline(type, code);
                }
            });
            this.put("info_voice_channel_user_change", new InfoVoiceChannelUserChange() {
                @Override
                public void onResult(JSONObject info) {
                    ChatListener.this.infoVoiceChannelUserChange(info);
                }
            });
            this.put("info_group_invited", new InfoGroupInvited() {
                @Override
                public void onResult(JSONArray info) {
                    ChatListener.this.infoGroupInvited(info);
                }
            });
            this.put("info_create_group", new InfoCreateGroup() {
                @Override
                public void onResult(JSONObject info) {
                    ChatListener.this.infoCreateGroup(info);
                }
            });
            this.put("info_update_group", new InfoUpdateGroup() {
                @Override
                public void onResult(JSONObject info) {
                    ChatListener.this.infoUpdateGroup(info);
                }
            });
            // The four group-member events share one layout, a group id string at index 0 and an
            // object at index 1, yet each keeps its own key and adapter.
            this.put("info_add_invited_member", new InfoAddInvitedMember() {
                @Override
                public void onResult(String groupid, JSONObject users) {
                    ChatListener.this.infoAddInvitedMember(groupid, users);
                }
            });
            this.put("info_add_group_member", new InfoAddGroupMember() {
                @Override
                public void onResult(String groupid, JSONObject users) {
                    ChatListener.this.infoAddGroupMember(groupid, users);
                }
            });
            this.put("info_delete_group", new InfoDeleteGroup() {
                @Override
                public void onResult(String groupid, JSONObject users) {
                    ChatListener.this.infoDeleteGroup(groupid, users);
                }
            });
            this.put("info_remove_group_member", new InfoRemoveGroupMember() {
                @Override
                public void onResult(String groupid, JSONObject users) {
                    ChatListener.this.infoRemoveGroupMember(groupid, users);
                }
            });
        }

        /**
         * Called only when the login event's ok is true, so ok here is always true and user is the
         * object at index 1, or null if absent.
         */
        public abstract void onLogin(boolean ok, JSONObject user);

        public abstract void onDisconnect();

        /**
         * Reached only through the on_login adapter. ok false with a null msg means onFail fired,
         * ok false with a non-null msg means a failed login event, and ok true means this
         * listener's own onLogin threw.
         */
        public abstract void onFailLogin(boolean ok, int code, String msg);

        public abstract void infoOffline(String type, String code);

        // 连接主动掉线
        public abstract void onConnectLost(int reason);

        // 接收到聊天信息通知
        public abstract void infoChatMsg(JSONArray info);

        // 接收到系统消息通知
        public abstract void infoSystemMsg(JSONArray info);

        public abstract void infoSystemChat(JSONArray info);

        // 语音聊天室用户状态变动
        public abstract void infoVoiceChannelUserChange(JSONObject info);

        /**
         * The first parameter gets the group id string from index 0 of the event array and the
         * second gets the object at index 1.
         */
        public abstract void infoRemoveGroupMember(String m_ident, JSONObject extra_params);

        public abstract void infoDeleteGroup(String m_ident, JSONObject extra_params);

        public abstract void infoAddInvitedMember(String m_ident, JSONObject extra_params);

        public abstract void infoAddGroupMember(String m_ident, JSONObject extra_params);

        /**
         * Receives the array at index 0 unchanged, or null if it is missing.
         */
        public abstract void infoGroupInvited(JSONArray groups);

        public abstract void infoUpdateGroup(JSONObject extra_params);

        public abstract void infoCreateGroup(JSONObject groups);
    }

    /**
     * The listener map is the only argument after the module and function names; no separate
     * completion callback is passed.
     */
    public void chatInit(ChatListener listener) {
        this.handler.invoke("native.core.init", "chat_init", listener);
    }

    public abstract static class OnLogin extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            // The event is [ok, user] on success and [ok, code, msg] on failure; [false, 5,
            // "expired"] gives onFailure(false, 5, "expired").
            try {
                boolean ok = args.optBoolean(0);
                JSONObject user = args.optJSONObject(1);

                if (ok) {
                    onResult(ok, user);
                    return;
                }
            } catch (Exception ex) {
                // An exception from onResult is logged here, and onFailure then follows with ok
                // true.
                Log.w("ChatHandlers", "OnLogin#onSuccess exception found, msg: " + ex.getMessage());
            }

            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            // code and msg from onFail are dropped, leaving ok false and msg null as the marker of
            // this path.
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            // Returns true, as every adapter in this file does, while the request callbacks in the
            // other two services return false.
            return true;
        }

        public abstract void onResult(boolean ok, JSONObject user);

        /**
         * 其实就是 onFail(...)，与标准的 onFail(...) 不同的一点是：本接口能够区分是 botcmd 的失败，还是 cb 的失败
         */
        public void onFailure(boolean ok, int code, String msg) {
        }
    }

    public abstract static class OnDisconnect extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // The disconnect event carries no data, so args is never read.
                onResult();
            } catch (Exception ex) {
                // Exceptions from the listener are logged and swallowed; unlike OnLogin, no
                // onFailure follows.
                Log.w("ChatHandlers", "OnDisconnect#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            // ChatListener's adapter does not override onFailure, so a failed disconnect event
            // reaches no listener method.
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult();

        public void onFailure() {
        }
    }

    public abstract static class OnConnectLost extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // A missing or non-numeric reason reaches the listener as 0.
                onResult(args.optInt(0));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "OnConnectLost#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(int reason);

        public void onFailure() {
        }
    }

    public abstract static class InfoOffline extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // Both values are read as strings, so numbers at index 0 or 1 arrive in their text
                // form.
                onResult(args.optString(0), args.optString(1));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoOffline#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String what, String reason);

        public void onFailure() {
        }
    }

    public abstract static class InfoChatMsg extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // A missing or non-array index 0 reaches infoChatMsg as null.
                onResult(args.optJSONArray(0));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoChatMsg#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(JSONArray msg);

        public void onFailure() {
        }
    }

    public abstract static class InfoSystemMsg extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // System messages use the same single-array layout as chat messages, each under
                // its own key and adapter.
                onResult(args.optJSONArray(0));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoSystemMsg#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(JSONArray msg);

        public void onFailure() {
        }
    }

    public abstract static class InfoSystemChat extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // Decoded exactly like InfoSystemMsg but bound to the separate info_system_chat
                // key.
                onResult(args.optJSONArray(0));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoSystemChat#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(JSONArray msg);

        public void onFailure() {
        }
    }

    public abstract static class InfoVoiceChannelUserChange extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // The change info is the object at index 0, or null if it is missing or not an
                // object.
                onResult(args.optJSONObject(0));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoVoiceChannelUserChange#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(JSONObject info);

        public void onFailure() {
        }
    }

    public abstract static class InfoRemoveGroupMember extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // A missing group id becomes an empty string and a missing info object becomes
                // null.
                onResult(args.optString(0), args.optJSONObject(1));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoRemoveGroupMember#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String groupId, JSONObject info);

        public void onFailure() {
        }
    }

    public abstract static class InfoDeleteGroup extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // Same two-index layout as member removal; only the key and listener method
                // differ.
                onResult(args.optString(0), args.optJSONObject(1));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoDeleteGroup#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String groupId, JSONObject info);

        public void onFailure() {
        }
    }

    public abstract static class InfoAddInvitedMember extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // Invited-member events carry the group id at index 0 and the member object at
                // index 1.
                onResult(args.optString(0), args.optJSONObject(1));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoAddInvitedMember#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String groupId, JSONObject info);

        public void onFailure() {
        }
    }

    public abstract static class InfoAddGroupMember extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // The listener's users parameter receives the object at index 1 unchanged.
                onResult(args.optString(0), args.optJSONObject(1));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoAddGroupMember#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String groupId, JSONObject users);

        public void onFailure() {
        }
    }

    public abstract static class InfoGroupInvited extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // Group invites arrive as an array at index 0 and are handed over as is.
                onResult(args.optJSONArray(0));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoGroupInvited#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(JSONArray info);

        public void onFailure() {
        }
    }

    public abstract static class InfoCreateGroup extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // Unlike the invite event, group creation carries a single object at index 0, not
                // an array.
                onResult(args.optJSONObject(0));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoCreateGroup#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(JSONObject info);

        public void onFailure() {
        }
    }

    public abstract static class InfoUpdateGroup extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // Group updates share the create layout, one object at index 0, or null if it is
                // absent.
                onResult(args.optJSONObject(0));
            } catch (Exception ex) {
                Log.w("ChatHandlers", "InfoUpdateGroup#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            // As with the other event adapters, onFailure here does nothing, since ChatListener
            // does not override it.
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(JSONObject info);

        public void onFailure() {
        }
    }
}
