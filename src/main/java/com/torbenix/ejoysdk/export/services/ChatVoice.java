/*
 * Exposes voice chat to Java by forwarding each call to the handler inherited from Service, which
 * is built from the ISDK given to the constructor. Each call sends a module name, a function name
 * and the caller's arguments. Most calls target the voice module; the volume and group-info
 * queries and the two channel-mode calls target two other modules. Results come back as JSONArray
 * payloads to SdkCallback subclasses, which read values by position and pass typed values to
 * abstract onResult methods. Event callbacks grouped in VoiceListener report themselves as
 * retained, while the result callbacks passed to single calls do not.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own. Each method is a single forward call with no checks here, so null or
 * out-of-range arguments reach the target module unchanged.
 */
public class ChatVoice extends Service {

    /**
     * The sdk goes straight to the superclass, which also supplies the handler field that every
     * method below uses.
     */
    public ChatVoice(ISDK sdk) {
        super(sdk);
    }

    //life cycle
    public void setListener(VoiceListener listener) {
        handler.invoke("chat.ejoysdk_voice", "set_listener", listener);
    }

    /**
     * Counterpart of setListener. It sends only the function name, with no listener reference
     * attached.
     */
    public void removeListener() {
        handler.invoke("chat.ejoysdk_voice", "remove_listener");
    }

    //function
    public void joinChannel(String token, JSONObject options) {
        handler.invoke("chat.ejoysdk_voice", "join_channel", token, options);
    }

    /**
     * Like joinChannel, this returns nothing directly, so any outcome has to arrive through
     * listener events.
     */
    public void leaveChannel(String channelId) {
        handler.invoke("chat.ejoysdk_voice", "leave_channel", channelId);
    }

    /**
     * Both ints are forwarded unchanged, with no range check in this class.
     */
    public void setProfileScenario(int profile,int scenario) {
        handler.invoke("chat.ejoysdk_voice", "set_profile_scenario", profile, scenario);
    }

    /**
     * Unlike the channel calls, this reports back through a one-shot MuteLocalCallback. That
     * callback's onResult runs only when the first result element is true.
     */
    public void muteLocal(boolean isMute, MuteLocalCallback callback) {
        handler.invoke("chat.ejoysdk_voice", "mute_local", isMute, callback);
    }

    /**
     * Targets one remote user by uid, whereas muteRemoteAll applies the same flag with no uid at
     * all.
     */
    public void muteRemote(String uid, boolean isMute) {
        handler.invoke("chat.ejoysdk_voice", "mute_remote", uid, isMute);
    }

    public void muteRemoteAll(boolean isMute) {
        handler.invoke("chat.ejoysdk_voice", "mute_remote_all", isMute);
    }

    /**
     * The volume is not clamped here, so any limit on its range is up to the receiving module.
     */
    public void adjustRecordVolume(int volume) {
        handler.invoke("chat.ejoysdk_voice", "adjust_record_volume", volume);
    }

    /**
     * Forwarded without clamping, the same as adjustRecordVolume.
     */
    public void adjustPlayingVolume(int volume) {
        handler.invoke("chat.ejoysdk_voice", "adjust_playing_volume", volume);
    }

    public void enableLocalAudio(boolean isEnable) {
        handler.invoke("chat.ejoysdk_voice", "enable_local_audio", isEnable);
    }

    /**
     * No callback is attached. Within this class, the listener's OnVolumeIndication entry is the
     * only path that carries speaker volumes back.
     */
    public void enableVolumeIndication(int interval) {
        handler.invoke("chat.ejoysdk_voice", "enable_volume_indication", interval);
    }

    public void setAutoLeaveChannel(boolean isAutoLeave) {
        handler.invoke("chat.ejoysdk_voice", "set_auto_leave_channel", isAutoLeave);
    }

    /**
     * All six arguments pass through in order. The callback's onResult fires only on a true first
     * element; every other payload goes to onFailure.
     */
    public void report(String channelId, String clientServerAddress, String uid, String encodedLogEntries, JSONObject appExtra, VoiceReportCallback callback) {
        handler.invoke("chat.ejoysdk_voice", "report", channelId, clientServerAddress, uid, encodedLogEntries, appExtra, callback);
    }

    /**
     * The state is read from the first payload element. If that element is missing, the state
     * arrives as an empty string rather than null.
     */
    public void asyncGetState(AsyncGetStateCallback callback) {
        handler.invoke("chat.ejoysdk_voice", "async_get_state", callback);
    }

    public void setParameters(JSONObject params) {
        handler.invoke("chat.ejoysdk_voice", "set_parameters", params);
    }

    /**
     * This and asyncGetVoiceGroupInfo go to the native.modules.chat module instead of the voice
     * module used above.
     */
    public void asyncGetApplicationVolume(String type, AsyncGetApplicationVolumeCallback callback) {
        handler.invoke("native.modules.chat", "async_get_application_volume", type, callback);
    }

    public void asyncGetVoiceGroupInfo(String gid, AsyncGetVoiceGroupInfoCallback callback) {
        handler.invoke("native.modules.chat", "async_get_voice_group_info", gid, callback);
    }

    /**
     * This and manageVoiceChannelStatus go to the chat.ejoysdk_chat module, keyed by gid.
     */
    public void setVoiceChannelMode(String gid, String mode, SetVoiceChannelModeCallback callback) {
        handler.invoke("chat.ejoysdk_chat", "set_voice_channel_mode", gid, mode, callback);
    }

    /**
     * The JSONObject array is handed over as one argument among the others, not spread into
     * separate arguments.
     */
    public void manageVoiceChannelStatus(String gid, JSONObject[] items, ManageVoiceChannelStatusCallback callback) {
        handler.invoke("chat.ejoysdk_chat", "manage_voice_channel_status", gid, items, callback);
    }

    //report interface
    // Maps each voice event name to the callback that forwards it to this listener.
    public static abstract class VoiceListener extends HashMap<String, Object> {
        /**
         * Fills the map once per instance, so a new listener is ready to pass to setListener as
         * soon as it exists. The thirteen keys are the strings the module receives, so a changed
         * key no longer pairs with the same abstract method.
         */
        public VoiceListener() {
            // Each entry wraps an anonymous callback whose onResult forwards already-decoded
            // values to the matching abstract method of this listener.
            put("on_user_joined", new OnUserJoined() {
                @Override
                public void onResult(String uid) {
                    onUserJoined(uid);
                }

            });
            put("on_user_leave", new OnUserLeave() {
                @Override
                public void onResult(String uid, int reason) {
                    onUserLeave(uid, reason);
                }

            });
            put("on_user_muted", new OnUserMuted() {
                @Override
                public void onResult(String uid, boolean muted) {
                    onUserMuted(uid, muted);
                }

            });
            put("on_join_channel_succ", new OnJoinChannelSucc() {
                @Override
                public void onResult(String channelId, String uid) {
                    onJoinChannelSucc(channelId, uid);
                }

            });
            // The failure reaches the listener as an ordinary event payload, not through the
            // callback's onFail path.
            put("on_join_channel_fail", new OnJoinChannelFail() {
                @Override
                public void onResult(int errcode, String errmsg) {
                    onJoinChannelFail(errcode, errmsg);
                }

            });
            put("on_rejoin_channel_succ", new OnRejoinChannelSucc() {
                @Override
                public void onResult(String channelId, String uid) {
                    onRejoinChannelSucc(channelId, uid);
                }

            });
            put("on_leave_channel_succ", new OnLeaveChannelSucc() {
                @Override
                public void onResult(String channelId) {
                    onLeaveChannelSucc(channelId);
                }

            });
            put("on_leave_channel_fail", new OnLeaveChannelFail() {
                @Override
                public void onResult(int errcode, String errmsg) {
                    onLeaveChannelFail(errcode, errmsg);
                }

            });
            put("on_connection_interrupt", new OnConnectionInterrupt() {
                @Override
                public void onResult() {
                    onConnectionInterrupt();
                }
            });
            put("on_connection_banned", new OnConnectionBanned() {
                @Override
                public void onResult() {
                    onConnectionBanned();
                }

            });
            put("on_connection_lost", new OnConnectionLost() {
                @Override
                public void onResult() {
                    onConnectionLost();
                }

            });
            // The anonymous OnError subclass has its own onResult. This call is therefore
            // qualified with VoiceListener.this, so it resolves to the listener's onError and not
            // to any same-named method in the callback's type hierarchy.
            put("on_error", new OnError() {
                @Override
                public void onResult(int errcode, String errmsg) {
                    VoiceListener.this.onError(errcode, errmsg);
                }

            });
            // Speakers can be null here when the payload's first element was not an array. The
            // value is passed on unchecked.
            put("on_volume_indication", new OnVolumeIndication() {
                @Override
                public void onResult(JSONArray speakers, int totalVolume) {
                    onVolumeIndication(speakers,totalVolume);
                }

            });
        }

        /**
         * Subclasses must implement all thirteen event methods, even the ones they ignore, because
         * none has a default body.
         */
        public abstract void onUserJoined(String uid);

        public abstract void onUserLeave(String uid, int reason);

        public abstract void onUserMuted(String uid, boolean muted);

        public abstract void onJoinChannelSucc(String channelId, String uid);

        public abstract void onJoinChannelFail(int errcode, String errmsg);

        public abstract void onRejoinChannelSucc(String channelId, String uid);

        public abstract void onLeaveChannelSucc(String channelId);

        public abstract void onLeaveChannelFail(int errcode, String errmsg);

        public abstract void onConnectionInterrupt();

        public abstract void onConnectionLost();

        public abstract void onConnectionBanned();

        public abstract void onError(int errcode, String errmsg);

        public abstract void onVolumeIndication(JSONArray speakers, int totalVolume);
    }

    /**
     * The event callbacks below share one shape. onSuccess decodes the positional payload inside a
     * try, so a null payload or an exception thrown by onResult is logged as a warning instead of
     * propagating. onFail calls the no-op onFailure, and isRetained returns true.
     */
    public static abstract class OnUserJoined extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // A payload of ["42"] yields uid "42". A missing first element yields an empty
                // string.
                String uid = params.optString(0);
                onResult(uid);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnUserJoined#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        /**
         * The error code and message are dropped here. Override onFailure just to learn that a
         * failure happened.
         */
        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        /**
         * Returns true, unlike the one-shot result callbacks further down, which return false.
         */
        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String uid);

        /**
         * Empty by default, so failures pass silently unless a subclass overrides this.
         */
        public void onFailure() {
        }

    }

    public static abstract class OnUserLeave extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // A payload of ["42", 3] gives onResult("42", 3). If the second element is missing
                // or not numeric, reason falls back to 0.
                String uid = params.optString(0);
                int reason = params.optInt(1);
                onResult(uid,reason);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnUserLeave#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String uid,int reason);

        public void onFailure() {
        }

    }

    public static abstract class OnUserMuted extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                String uid = params.optString(0);
                // optBoolean gives false when the second element is absent, so a short payload
                // arrives as muted equal to false.
                boolean muted = params.optBoolean(1);
                onResult(uid,muted);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnUserMuted#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String uid, boolean muted);

        public void onFailure() {
        }

    }

    public static abstract class OnJoinChannelSucc extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // The order is channel id first, then uid, the same order OnRejoinChannelSucc
                // reads.
                String channelId = params.optString(0);
                String uid = params.optString(1);
                onResult(channelId,uid);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnJoinChannelSucc#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String channelId, String uid);

        public void onFailure() {
        }

    }

    public static abstract class OnJoinChannelFail extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // The error arrives as the event payload. A payload of [1001, "timeout"] therefore
                // goes to onResult(1001, "timeout") rather than to onFail. A missing code becomes
                // 0.
                int errcode = params.optInt(0);
                String errmsg = params.optString(1);
                onResult(errcode,errmsg);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnJoinChannelFail#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(int errcode, String errmsg);

        public void onFailure() {
        }

    }

    public static abstract class OnRejoinChannelSucc extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // Decoded exactly like OnJoinChannelSucc: channel id at position 0, uid at
                // position 1.
                String channelId = params.optString(0);
                String uid = params.optString(1);
                onResult(channelId,uid);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnRejoinChannelSucc#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String channelId, String uid);

        public void onFailure() {
        }

    }

    public static abstract class OnLeaveChannelSucc extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // Only the channel id is read. Any further payload elements are ignored.
                String channelId = params.optString(0);
                onResult(channelId);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnLeaveChannelSucc#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(String channelId);

        public void onFailure() {
        }

    }

    public static abstract class OnLeaveChannelFail extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // Same decoding as OnJoinChannelFail: a missing code becomes 0 and a missing
                // message becomes an empty string.
                int errcode = params.optInt(0);
                String errmsg = params.optString(1);
                onResult(errcode, errmsg);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnLeaveChannelFail#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }


        public abstract void onResult(int errcode, String errmsg);

        public void onFailure() {
        }
    }

    public static abstract class OnConnectionInterrupt extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            // The payload is never read, so a null or empty array still triggers onResult. The try
            // only guards against exceptions thrown by the subclass.
            try {
                onResult();
            } catch (Exception e) {
                Log.w("ChatVoice", "OnConnectionInterrupt#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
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

    public static abstract class OnConnectionBanned extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // Like OnConnectionInterrupt, this ignores the payload and guards only the
                // subclass call.
                onResult();
            } catch (Exception e) {
                Log.w("ChatVoice", "OnConnectionBanned#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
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

    public static abstract class OnConnectionLost extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // The payload is ignored here too, so every delivery reaches onResult unless the
                // subclass throws.
                onResult();
            } catch (Exception e) {
                Log.w("ChatVoice", "OnConnectionLost#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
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

    public static abstract class OnError extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // Same positions as the channel-failure events: code at 0 (default 0), message at
                // 1 (default empty string).
                int errcode = params.optInt(0);
                String errmsg = params.optString(1);
                onResult(errcode,errmsg);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnError#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(int errcode, String errmsg);

        public void onFailure() {
        }

    }

    public static abstract class OnVolumeIndication extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // optJSONArray returns null if the first element is missing or is not an array,
                // and that null is passed on. totalVolume defaults to 0.
                JSONArray speakers = params.optJSONArray(0);
                int totalVolume = params.optInt(1);
                onResult(speakers,totalVolume);
            } catch (Exception e) {
                Log.w("ChatVoice", "OnVolumeIndication#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        public abstract void onResult(JSONArray speakers, int totalVolume);


        public void onFailure() {
        }

    }

    // return callback
    public static abstract class MuteLocalCallback extends SdkCallback<JSONArray> {
        /**
         * The one-shot result callbacks that take a success flag share this logic. A true first
         * element goes to onResult, and the method returns. A false or missing first element falls
         * through to onFailure with the raw element values. For [false, 1001, "busy"] that gives
         * onFailure(false, 1001, "busy"); for [true] it gives onResult(true).
         */
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                boolean success = params.optBoolean(0);
                // Because of this check, onResult is only ever called with true.
                if (success) {
                    onResult(success);
                    return;
                }
            } catch (Exception e) {
                Log.w("ChatVoice", "MuteLocalCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            // Reads the three positions again, outside the try. Absent elements give false, 0 and
            // an empty string.
            onFailure(params.optBoolean(0), params.optInt(1), params.optString(2));
        }

        /**
         * A failure that arrives through onFail keeps none of its details. onFailure receives
         * false, 0 and null, so a null errmsg marks this path, while a payload failure yields at
         * worst an empty string.
         */
        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure(false, 0, null);
        }

        /**
         * Returns false, unlike the listener event callbacks, which return true.
         */
        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(boolean success);

        /**
         * No-op by default. When reached through onFail, success is false and errmsg is null.
         */
        public void onFailure(boolean success, int errcode, String errmsg) {

        }
    }

    public static abstract class VoiceReportCallback extends SdkCallback<JSONArray> {
        /**
         * Same decoding as MuteLocalCallback, here for the outcome of report: only a true first
         * element reaches onResult.
         */
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                boolean success = params.optBoolean(0);
                if (success) {
                    onResult(success);
                    return;
                }
            } catch (Exception e) {
                Log.w("ChatVoice", "VoiceReportCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            onFailure(params.optBoolean(0), params.optInt(1), params.optString(2));
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            // As in MuteLocalCallback, the code and message from onFail are replaced by false, 0
            // and null.
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(boolean success);

        public void onFailure(boolean success, int errcode, String errmsg) {

        }
    }

    public static abstract class AsyncGetStateCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // A missing first element gives an empty string, which onResult receives as the
                // state.
                String state = params.optString(0);
                onResult(state);
            } catch (Exception e) {
                Log.w("ChatVoice", "AsyncGetStateCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            // This result callback's onFailure takes no arguments, so callers cannot see why the
            // query failed.
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(String state);

        public void onFailure() {

        }
    }

    public static abstract class AsyncGetApplicationVolumeCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // A missing or non-numeric first element yields 0, which onResult cannot tell
                // apart from a real volume of 0.
                int vol = params.optInt(0);
                onResult(vol);
            } catch (Exception e) {
                Log.w("ChatVoice", "AsyncGetApplicationVolumeCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(int vol);

        public void onFailure() {

        }
    }

    public static abstract class AsyncGetVoiceGroupInfoCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // data is null when the first element is missing or is not an object, and it is
                // passed to onResult unchecked.
                JSONObject data = params.optJSONObject(0);
                onResult(data);
            } catch (Exception e) {
                Log.w("ChatVoice", "AsyncGetVoiceGroupInfoCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            // Failure details are dropped; only the fact of failure reaches onFailure.
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(JSONObject data);

        public void onFailure() {

        }
    }

    public static abstract class SetVoiceChannelModeCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // Same success-flag decoding as MuteLocalCallback, applied to the result of
                // setVoiceChannelMode.
                boolean success = params.optBoolean(0);
                if (success) {
                    onResult(success);
                    return;
                }
            } catch (Exception e) {
                Log.w("ChatVoice", "SetVoiceChannelModeCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            onFailure(params.optBoolean(0), params.optInt(1), params.optString(2));
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            // A failure through onFail always arrives here as false, 0 and null.
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        public abstract void onResult(boolean success);

        public void onFailure(boolean success, int errcode, String errmsg) {

        }
    }

    public static abstract class ManageVoiceChannelStatusCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray params) {
            try {
                // Same success-flag decoding as MuteLocalCallback, applied to the result of
                // manageVoiceChannelStatus.
                boolean success = params.optBoolean(0);
                if (success) {
                    onResult(success);
                    return;
                }
            } catch (Exception e) {
                Log.w("ChatVoice", "ManageVoiceChannelStatusCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            onFailure(params.optBoolean(0), params.optInt(1), params.optString(2));
        }

        @Override
        public final void onFail(int errcode, String errmsg) {
            // The onFail details are discarded in favour of false, 0 and null, as in the other
            // success-flag callbacks.
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {
            // Returns false, like every other result callback passed to a single call.
            return false;
        }

        public abstract void onResult(boolean success);

        public void onFailure(boolean success, int errcode, String errmsg) {

        }
    }

}
