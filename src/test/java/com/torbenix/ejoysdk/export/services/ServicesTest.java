/*
 * Drives each export service wrapper against FakeLua, which plays Lua's side of the adapter
 * channel. Each test calls a service method on the shared SDK and uses next to read the message it
 * sent, checking module, function and encoded arguments. It then finds a callback id with cb and
 * plays Lua's reply, either as answer values or as fail with a code and message. Callbacks record
 * what they receive through got, and seen joins the records with "|", so one assertEquals checks
 * both order and content. Handler tests read a single init message whose listener map holds one
 * callback id per key.
 */
package com.torbenix.ejoysdk.export.services;

import static com.torbenix.ejoysdk.lua.export.FakeLua.*;
import static org.junit.Assert.assertEquals;

import com.torbenix.ejoysdk.export.InitParamsBuilder;
import com.torbenix.host.GameHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One call of each export service through LuaSDK and LuaCall: what Lua gets, the answer, the failure. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Shared empty object for services that need an object argument; it is encoded as {} in the
     * expected argument strings.
     */
    static final JSONObject O = new JSONObject();

    /**
     * Parses JSON text, both for arguments passed to services and for values played back as Lua's
     * answers.
     */
    static JSONObject o(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Records only friend-add and apply-refuse events, which lets friendHandlers and the Game init
     * test both check that friend events reach the same listener.
     */
    static FriendHandlers.FriendListener friends() {
        return new FriendHandlers.FriendListener() {
            public void infoFriendAdd(JSONArray d) { got("add", d); }
            public void infoFriendDel(JSONArray d) {}
            public void infoFriendApply(JSONArray p) {}
            public void infoFriendApplyRefuse(JSONObject p) { got("refuse", p); }
            public void infoFriendInfoChange(JSONArray ids) {}
        };
    }

    @Before
    public void start() throws Exception {
        // Starts the game host before each test so the adapter channel exists for next and answer
        // to use.
        GameHost.startGame();
        // Clears records left by an earlier test, because the list behind got and seen is static.
        seen();
    }

    @Test
    public void accountChat() throws Exception {
        AccountChat.ChatSendCustomCallback cb = new AccountChat.ChatSendCustomCallback() {
            public void onResult(boolean ok, String c, String id) { got("ok", ok, c, id); }
            public void onFailure(boolean ok, int code, String m, String ts, JSONObject e) { got("fail", ok, code, m, ts, e); }
        };
        AccountChat chat = new AccountChat(SDK);
        // The string array goes out as a JSON array, and the callback object shows as cb in the
        // expected text at its own position.
        chat.sendCustom(o("{\"t\":1}"), "acc", cb, new String[] {"s1", "s2"});
        answer(cb(next("chat.ejoysdk_chat_account", "send_custom", "[{\"t\":1},\"acc\",cb,[\"s1\",\"s2\"]]"), 0), true, "hi", "m1");
        // Null arguments are sent as JSON null rather than dropped, so every argument keeps its
        // position.
        chat.sendCustom(null, "acc", cb, null);
        // The failure arrives as ordinary answer values with false first, and the expected record
        // shows that this reaches onFailure with all five values.
        answer(cb(next("chat.ejoysdk_chat_account", "send_custom", "[null,\"acc\",cb,null]"), 0), false, 7, "bad", "ts", o("{\"e\":1}"));
        assertEquals("ok true hi m1|fail false 7 bad ts {\"e\":1}", seen());
    }

    @Test
    public void accountChatHandlers() throws Exception {
        new AccountChatHandlers(SDK).accChatInit(new AccountChatHandlers.AccChatListener() {
            public void onLogin(boolean ok, JSONObject m) { got("login", ok, m); }
            public void onFailLogin(boolean ok, int code, String m) { got("loginFail", ok, code, m); }
            public void infoOffline(String a, String s) { got("offline", a, s); }
            public void infoPersonalMsg(JSONArray l) {}
            public void infoSystemMsg(JSONArray l) {}
        });
        // Null args skip the argument check, since the init call carries a listener map; cb(call,
        // key) picks out the id stored under each listener key.
        JSONObject call = next("native.core.init", "acc_chat_init", null);
        answer(cb(call, "on_login"), true, o("{\"n\":1}"));
        // The same on_login id answers twice, and the second answer, with false first, is routed
        // to onFailLogin instead of onLogin.
        answer(cb(call, "on_login"), false, 4, "x");
        answer(cb(call, "info_offline"), "a1", "s1");
        assertEquals("login true {\"n\":1}|loginFail false 4 x|offline a1 s1", seen());
    }

    @Test
    public void apus() throws Exception {
        Apus apus = new Apus(SDK);
        Apus.ApusLoginFuncCallback f = new Apus.ApusLoginFuncCallback() {
            public void onResult(boolean b) { got("login", b); }
            public void onFailure() { got("fail"); }
        };
        apus.apusSetLoginFunc(f);
        answer(cb(next("apm-sdk-lua.apus", "set_login_func", "[cb]"), 0), true);
        apus.apusSetLoginFunc(f);
        // A fail reply reaches onFailure with no arguments, so the code and message from Lua are
        // not passed on.
        fail(cb(next("apm-sdk-lua.apus", "set_login_func", "[cb]"), 0), 3, "lua error");
        apus.apusEngineStatsUpdateDeltaTime(0.25f);
        // This call has no callback, so only the outgoing message is checked; the float 0.25 is
        // encoded as 0.25.
        next("apm-sdk-lua.apus", "engine_stats_update_delta_time", "[0.25]");
        assertEquals("login true|fail", seen());
    }

    @Test
    public void badgeManager() throws Exception {
        BadgeManager.BatchGetTreeCallback cb = new BadgeManager.BatchGetTreeCallback() {
            public void onResult(boolean ok, JSONArray l, JSONObject e) { got("ok", ok, l, e); }
            public void onFailure(boolean ok, int code, String m) { got("fail", ok, code, m); }
        };
        BadgeManager badges = new BadgeManager(SDK);
        badges.batchGetTree(new JSONObject[] {o("{\"tree\":\"t1\"}")}, cb);
        // Lua answers with only two values, so the third parameter reaches onResult as null, which
        // the expected "null" in the record confirms.
        answer(cb(next("badge.ejoysdk_badge_manager", "batch_get_tree", "[[{\"tree\":\"t1\"}],cb]"), 0), true, new JSONArray("[{\"ok\":true}]"));
        badges.batchGetTree(new JSONObject[0], cb);
        // An empty JSONObject array is encoded as [].
        answer(cb(next("badge.ejoysdk_badge_manager", "batch_get_tree", "[[],cb]"), 0), false, 4, "busy");
        assertEquals("ok true [{\"ok\":true}] null|fail false 4 busy", seen());
    }

    @Test
    public void campaignCenter() throws Exception {
        CampaignCenter.GetCenterListCallback cb = new CampaignCenter.GetCenterListCallback() {
            public void onResult(boolean ok, JSONObject[] centers) { got("ok", ok, centers); }
            public void onFailure(boolean ok, int code, String m) { got("fail", ok, code, m); }
        };
        CampaignCenter center = new CampaignCenter(SDK);
        center.getCenterList(new String[] {"a"}, cb);
        // The JSON array answer is turned into a JSONObject[]; got prints it with Arrays.toString,
        // which produces the ", " between the two elements.
        answer(cb(next("activity.campaign_center", "get_center_list", "[[\"a\"],cb]"), 0), true, new JSONArray("[{\"id\":1},{\"id\":2}]"));
        center.getCenterList(new String[] {"a"}, cb);
        answer(cb(next("activity.campaign_center", "get_center_list", "[[\"a\"],cb]"), 0), false, 5, "no");
        // GetPageListCallback has only onResult, so no failure path is played for it.
        center.getPageList("t", "w", new CampaignCenter.GetPageListCallback() {
            public void onResult(boolean ok, JSONObject[] pages) { got("pages", ok, pages); }
        });
        answer(cb(next("activity.campaign_center", "get_page_list", "[\"t\",\"w\",cb]"), 0), true, new JSONArray("[{\"p\":3}]"));
        assertEquals("ok true [{\"id\":1}, {\"id\":2}]|fail false 5 no|pages true [{\"p\":3}]", seen());
    }

    @Test
    public void chatHandlers() throws Exception {
        new ChatHandlers(SDK).chatInit(new ChatHandlers.ChatListener() {
            public void onLogin(boolean ok, JSONObject u) { got("login", ok, u); }
            public void onDisconnect() {}
            public void onFailLogin(boolean ok, int code, String m) { got("loginFail", ok, code, m); }
            public void infoOffline(String t, String c) {}
            public void onConnectLost(int r) { got("lost", r); }
            public void infoChatMsg(JSONArray i) {}
            public void infoSystemMsg(JSONArray i) {}
            public void infoSystemChat(JSONArray i) {}
            public void infoVoiceChannelUserChange(JSONObject i) {}
            public void infoRemoveGroupMember(String m, JSONObject e) {}
            public void infoDeleteGroup(String m, JSONObject e) {}
            public void infoAddInvitedMember(String m, JSONObject e) {}
            public void infoAddGroupMember(String m, JSONObject e) {}
            public void infoGroupInvited(JSONArray g) {}
            public void infoUpdateGroup(JSONObject e) {}
            public void infoCreateGroup(JSONObject g) {}
        });
        JSONObject call = next("native.core.init", "chat_init", null);
        answer(cb(call, "on_connect_lost"), 3);
        // A second answer on on_connect_lost is delivered too, which shows the listener's
        // callbacks stay registered after use.
        answer(cb(call, "on_connect_lost"), 4);
        answer(cb(call, "on_login"), true, o("{\"u\":1}"));
        // A fail reply on on_login reaches onFailLogin as false, 0 and null rather than Lua's 9
        // and "lua error", as the expected record shows.
        fail(cb(call, "on_login"), 9, "lua error");
        assertEquals("lost 3|lost 4|login true {\"u\":1}|loginFail false 0 null", seen());
    }

    @Test
    public void chatV2() throws Exception {
        ChatV2.SendCallback cb = new ChatV2.SendCallback() {
            public void onResult(String code, String m, JSONObject rpc) { got("sent", code, m, rpc); }
            public void onFailure() { got("fail"); }
        };
        ChatV2 chat = new ChatV2(SDK);
        chat.send("s1", "text", o("{\"x\":1}"), new String[] {"u1"}, null, cb);
        // The result code is passed as a string, so "0" is recorded as it stands.
        answer(cb(next("native.modules.chat.chat", "send", "[\"s1\",\"text\",{\"x\":1},[\"u1\"],null,cb]"), 0), "0", "ok", o("{\"r\":2}"));
        chat.send("s1", "text", O, null, null, cb);
        // The shared empty object O is encoded as {}, and a fail reply reaches onFailure without
        // arguments.
        fail(cb(next("native.modules.chat.chat", "send", "[\"s1\",\"text\",{},null,null,cb]"), 0), 500, "down");
        assertEquals("sent 0 ok {\"r\":2}|fail", seen());
    }

    @Test
    public void chatV2Handlers() throws Exception {
        new ChatV2Handlers(SDK).chatV2Init(new ChatV2Handlers.ChatV2Listener() {
            public void infoChatMsgs(String s, String u, String m, JSONArray l, String p) { got("msgs", s, u, m, l, p); }
            public void infoChatState(String s, String u, JSONObject st) {}
            public void infoGroupChanges(String s, JSONObject g, JSONObject c, JSONObject o) {}
            public void infoGroupSystemMsg(String s, JSONObject m) {}
            public void infoChatRpcResult(String c, String e, String n, JSONObject r) {}
            public void infoChatSessionChange(String s, JSONObject n, JSONObject o, JSONObject c) {}
            public void onHandlersError(String s, String e) { got("error", s, e); }
        });
        JSONObject call = next("native.core.init", "chat_v2_init", null);
        answer(cb(call, "info_chat_msgs"), "s", "u", "m", new JSONArray("[1]"), "me");
        // Only the first value is answered here; the expected record shows the missing strings
        // arriving as empty strings and the missing array as null, which gives "msgs s   null ".
        answer(cb(call, "info_chat_msgs"), "s");
        answer(cb(call, "on_handlers_error"), "s", "lost");
        assertEquals("msgs s u m [1] me|msgs s   null |error s lost", seen());
    }

    @Test
    public void chatVoice() throws Exception {
        ChatVoice.ManageVoiceChannelStatusCallback cb = new ChatVoice.ManageVoiceChannelStatusCallback() {
            public void onResult(boolean ok) { got("ok", ok); }
            public void onFailure(boolean ok, int code, String m) { got("fail", ok, code, m); }
        };
        ChatVoice voice = new ChatVoice(SDK);
        voice.manageVoiceChannelStatus("g1", new JSONObject[] {o("{\"uid\":\"u\"}")}, cb);
        answer(cb(next("chat.ejoysdk_chat", "manage_voice_channel_status", "[\"g1\",[{\"uid\":\"u\"}],cb]"), 0), true);
        voice.manageVoiceChannelStatus("g1", null, cb);
        // A null JSONObject array is sent as JSON null.
        answer(cb(next("chat.ejoysdk_chat", "manage_voice_channel_status", "[\"g1\",null,cb]"), 0), false, 2, "muted");
        assertEquals("ok true|fail false 2 muted", seen());
    }

    @Test
    public void common() throws Exception {
        Common.AsyncCanOpenUrlCallback cb = new Common.AsyncCanOpenUrlCallback() {
            public void onResult(boolean b) { got("can", b); }
            public void onFailure() { got("fail"); }
        };
        Common common = new Common(SDK);
        common.asyncCanOpenUrl("tel:1", cb);
        // Sysinfo calls go to the "ejoysdk" module, with the namespace carried in the function
        // name.
        answer(cb(next("ejoysdk", "Sysinfo.async_can_open_url", "[\"tel:1\",cb]"), 0), true);
        common.asyncCanOpenUrl("tel:1", cb);
        fail(cb(next("ejoysdk", "Sysinfo.async_can_open_url", "[\"tel:1\",cb]"), 0), 1, "x");
        assertEquals("can true|fail", seen());
    }

    @Test
    public void config() throws Exception {
        Config.GetConfigAsFloatCallback cb = new Config.GetConfigAsFloatCallback() {
            public void onResult(float v) { got("v", v); }
            public void onFailure() { got("fail"); }
        };
        Config config = new Config(SDK);
        config.setConfig("k", 0.5f);
        // setConfig takes no callback, so only its message is checked.
        next("native.modules.ejoysdk_config", "set_config", "[\"k\",0.5]");
        config.getConfigAsFloat("k", cb);
        // getConfigAsFloat is sent as get_config_orig_type; Lua's double answer 0.5 reaches
        // onResult as the float 0.5.
        answer(cb(next("native.modules.ejoysdk_config", "get_config_orig_type", "[\"k\",cb]"), 0), 0.5);
        config.getConfigAsFloat("k", cb);
        fail(cb(next("native.modules.ejoysdk_config", "get_config_orig_type", "[\"k\",cb]"), 0), 1, "x");
        assertEquals("v 0.5|fail", seen());
    }

    @Test
    public void friendHandlers() throws Exception {
        new FriendHandlers(SDK).friendInit(friends());
        JSONObject call = next("native.core.init", "friend_init", null);
        answer(cb(call, "info_friend_add"), new JSONArray("[\"o1\"]"));
        // An answer that is not an array reaches infoFriendAdd as null rather than failing.
        answer(cb(call, "info_friend_add"), "not a list");
        answer(cb(call, "info_friend_apply_refuse"), o("{\"o\":2}"));
        assertEquals("add [\"o1\"]|add null|refuse {\"o\":2}", seen());
    }

    @Test
    public void gameInitWithInitParamsBuilder() throws Exception {
        Game.AccountListener account = new Game.AccountListener() {
            public void acquireListener(boolean s, String id, JSONObject e) {}
            public void acquireFailListener(boolean s, int c, String m) {}
            public void authListener(boolean s, String id, byte[] t, String v) { got("auth", s, id, t, v); }
            public void authFailListener(boolean s, int c, String m, JSONObject e) { got("authFail", s, c, m, e); }
            public void queueListener(String q, int p) {}
            public void payListener(boolean s, String m, JSONObject e) {}
            public void payFailListener(boolean s, String m, int c, String em, JSONObject e) {}
            public void logoutListener() {}
            public void exitListener(boolean manual) {}
            public void bindListener(String m) {}
            public void appVersionUpdateAlertListener(JSONObject e) {}
        };
        new Game(SDK).init(new InitParamsBuilder().setLang("en").enableFriend(friends()).build(), account,
                new Game.InitCallback() { public void onResult(boolean ok) { got("init", ok); } });
        // A single init message carries the built configuration as its first argument, together
        // with the account and friend listeners and the init callback.
        JSONObject call = next("native.core.init", "init", null);
        JSONObject config = call.getJSONArray("args").getJSONObject(0);
        // The configuration produced by the builder is checked for its feature flags and its
        // language.
        assertEquals("7 en", config.getInt("features") + " " + config.getString("lang"));
        // Index -1 takes the last callback id found in the call's text, and the "init true" record
        // shows that this id belongs to the init callback.
        answer(cb(call, -1), true);
        answer(cb(call, "info_friend_add"), new JSONArray());
        // The token travels as a {"$bytes": base64} object and is decoded into the byte[]
        // parameter, which got prints as [1, 2, 3].
        answer(cb(call, "auth_listener"), true, "L1", o("{\"$bytes\":\"AQID\"}"), "vt");
        // The same auth_listener id, answered with false first, is routed to authFailListener with
        // its code, message and extra object.
        answer(cb(call, "auth_listener"), false, 9, "denied", o("{\"x\":1}"));
        assertEquals("init true|add []|auth true L1 [1, 2, 3] vt|authFail false 9 denied {\"x\":1}", seen());
    }

    @Test
    public void mail() throws Exception {
        Mail.GetMailsCallback cb = new Mail.GetMailsCallback() {
            public void onResult(boolean ok, JSONObject d) { got("ok", ok, d); }
            public void onFailure(boolean ok, int code, String m) { got("fail", ok, code, m); }
        };
        Mail mail = new Mail(SDK);
        mail.getMails(3, cb, "tag");
        answer(cb(next("mail.ejoysdk_mail", "get_mails", "[3,cb,\"tag\"]"), 0), true, o("{\"m\":[]}"));
        // A null tag is still sent as a trailing JSON null.
        mail.getMails(3, cb, null);
        answer(cb(next("mail.ejoysdk_mail", "get_mails", "[3,cb,null]"), 0), false, 6, "later");
        assertEquals("ok true {\"m\":[]}|fail false 6 later", seen());
    }

    @Test
    public void permission() throws Exception {
        new Permission(SDK).checkPermission(o("{\"p\":\"camera\"}"), new Permission.CheckPermissionListener() {
            public void onDeny() { got("deny"); }
            public void onGrant() { got("grant"); }
        });
        JSONObject call = next("ejoysdk", "Permission.checkPermission", null);
        // The permission request object reaches Lua unchanged as the first argument.
        assertEquals("{\"p\":\"camera\"}", call.getJSONArray("args").getJSONObject(0).toString());
        // onGrant takes no values; onDeny is answered with an extra false that its no-argument
        // method ignores.
        answer(cb(call, "onGrant"));
        answer(cb(call, "onDeny"), false);
        // A fail reply on onGrant records nothing, and the following onGrant answer is still
        // delivered, so a failure does not remove the listener.
        fail(cb(call, "onGrant"), 1, "x");
        answer(cb(call, "onGrant"));
        assertEquals("grant|deny|grant", seen());
    }

    @Test
    public void user() throws Exception {
        User.GetPlayerInfosCallback cb = new User.GetPlayerInfosCallback() {
            public void onResult(boolean ok, JSONObject p) { got("ok", ok, p); }
            public void onFailure(boolean ok, int code, String m) { got("fail", ok, code, m); }
        };
        User user = new User(SDK);
        user.getPlayerInfos(new String[] {"a1"}, O, cb);
        answer(cb(next("native.modules.player", "get_player_infos", "[[\"a1\"],{},cb]"), 0), true, o("{\"a1\":{\"lv\":3}}"));
        user.getPlayerInfos(new String[0], O, cb);
        // A fail reply reaches onFailure as false, 0 and null, as the expected record shows.
        fail(cb(next("native.modules.player", "get_player_infos", "[[],{},cb]"), 0), 2, "none");
        assertEquals("ok true {\"a1\":{\"lv\":3}}|fail false 0 null", seen());
    }
}
