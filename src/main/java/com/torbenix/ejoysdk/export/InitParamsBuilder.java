/*
 * Accumulates SDK initialization settings into one SDKParams object through chained setters, each
 * returning the builder. Option setters write a single key. The enable methods OR a bit into
 * mFeatures and rewrite the "features" entry through setFeatures, which always adds the default
 * bits. Methods that accept a listener also store it in the "module_listeners" JSONObject created
 * by the constructor, keyed by module name. build hands back the accumulated object, so the
 * setters may be called in any order before it.
 */
package com.torbenix.ejoysdk.export;

import com.torbenix.ejoysdk.export.services.AccountChatHandlers;
import com.torbenix.ejoysdk.export.services.ChatHandlers;
import com.torbenix.ejoysdk.export.services.ChatV2Handlers;
import com.torbenix.ejoysdk.export.services.ChatVoice;
import com.torbenix.ejoysdk.export.services.FriendHandlers;
import com.torbenix.ejoysdk.export.services.Game;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InitParamsBuilder {
    /**
     * Holds only the bits requested by enable calls. The default bits are never stored here;
     * setFeatures merges them in on every write, which is why this starts at 0.
     */
    private int mFeatures = 0;
    private SDKParams mParams;

    /**
     * Bits 1 and 2 (value 3) are ORed into every stored features value, so no builder call can
     * clear them.
     */
    final private int mDefaultFeatures = 3;

    public InitParamsBuilder() {
        mParams = new SDKParams();
        // Stores features = 0 | 3 = 3, so a builder with no enable calls still carries the
        // defaults.
        setFeatures(mDefaultFeatures);
        // Every listener-taking enable method casts this entry back to JSONObject, so it must
        // exist before any of them runs.
        mParams.put("module_listeners", new JSONObject());
    }

    public InitParamsBuilder setProductId(String productId) {
        mParams.put("server_env", productId);
        return this;
    }

    public InitParamsBuilder openLog() {
        mParams.put("open_log", true);
        return this;
    }

    public InitParamsBuilder markOverseas() {
        mParams.put("overseas", true);
        return this;
    }

    public InitParamsBuilder setLang(String lang) {
        mParams.put("lang", lang);
        return this;
    }

    public InitParamsBuilder openAppVersionUpdateCheck() {
        mParams.put("open_app_version_update_check", true);
        return this;
    }

    public InitParamsBuilder enableAnnouncement() {
        mFeatures |= 2;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableAnnouncementV2(HashMap anns_v2_listeners) {
        mFeatures |= 0x400;
        setFeatures(mFeatures);
        // A null map still sets bit 0x400; only the listener registration is skipped.
        if (anns_v2_listeners != null) {
            JSONObject listeners = (JSONObject) mParams.get("module_listeners");
            try {
                // Replaces any map stored earlier under the same key. A JSONException from put is
                // swallowed, which leaves the feature bit set without a listener.
                listeners.put("anns_v2", anns_v2_listeners);
            } catch (JSONException e) {
                // ignored
            }
        }
        return this;
    }

    public InitParamsBuilder enableFriend() {
        mFeatures |= 4;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableFriend(FriendHandlers.FriendListener listenr) {
        mFeatures |= 4;
        setFeatures(mFeatures);
        if (listenr != null) {
            JSONObject listeners = (JSONObject) mParams.get("module_listeners");
            try {
                listeners.put("friend", listenr);
            } catch (JSONException e) {
                // ignored
            }
        }
        return this;
    }

    public InitParamsBuilder enableChat() {
        mFeatures |= 8;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableChat(ChatHandlers.ChatListener chat_listener) {
        mFeatures |= 8;
        setFeatures(mFeatures);
        if (chat_listener != null) {
            JSONObject listeners = (JSONObject) mParams.get("module_listeners");
            try {
                listeners.put("chat", chat_listener);
            } catch (JSONException e) {
                // ignored
            }
        }
        return this;
    }

    public InitParamsBuilder enableChat(ChatHandlers.ChatListener cl, AccountChatHandlers.AccChatListener acl) {
        mFeatures |= 8;
        setFeatures(mFeatures);
        // acl is stored only when cl is non-null. When acl is null, JSONObject.put removes any
        // earlier "acc_chat" entry instead of storing a null.
        if (cl != null) {
            JSONObject listeners = (JSONObject) mParams.get("module_listeners");
            try {
                listeners.put("chat", cl);
                listeners.put("acc_chat", acl);
            } catch (JSONException e) {
                // ignored
            }
        }
        return this;
    }

    public InitParamsBuilder enableChatV2(ChatV2Handlers.ChatV2Listener listener) {
        mFeatures |= 0x800;
        setFeatures(mFeatures);
        if (listener != null) {
            JSONObject listeners = (JSONObject) mParams.get("module_listeners");
            try {
                listeners.put("chat_v2", listener);
            } catch (JSONException e) {
                // ignored
            }
        }
        return this;
    }

    public InitParamsBuilder enableVoice(ChatVoice.VoiceListener listener) {
        mFeatures |= 0x200;
        setFeatures(mFeatures);
        if (listener != null) {
            JSONObject listeners = (JSONObject) mParams.get("module_listeners");
            try {
                listeners.put("voice", listener);
            } catch (JSONException e) {
                // ignored
            }
        }
        return this;
    }

    public InitParamsBuilder enableBlock() {
        mFeatures |= 0x10;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableBadge() {
        mFeatures |= 0x100;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enablePush(Game.PushListener listener) {
        mFeatures |= 0x20;
        setFeatures(mFeatures);
        if (listener != null) {
            JSONObject listeners = (JSONObject) mParams.get("module_listeners");
            try {
                listeners.put("push", listener);
            } catch (JSONException e) {
                // ignored
            }
        }
        return this;
    }

    /**
     * Same as enablePush(null): sets bit 0x20 and registers no listener.
     */
    public InitParamsBuilder enablePush() {
        return enablePush(null);
    }

    public InitParamsBuilder enableAge() {
        mFeatures |= 0x40;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableFavor() {
        mFeatures |= 0x80;
        setFeatures(mFeatures);
        return this;
    }

    /**
     * Returns the builder's own SDKParams rather than a copy, so later builder calls keep changing
     * the object already returned.
     */
    public SDKParams build() {
        return mParams;
    }

    private InitParamsBuilder setFeatures(int features) {
        // ORing is idempotent. For example, enableFriend then enableChat gives mFeatures 4 | 8 =
        // 12 and stores 12 | 3 = 15; repeating either call still stores 15.
        int final_features = features | mDefaultFeatures;
        mParams.put("features", final_features);
        return this;
    }
}
