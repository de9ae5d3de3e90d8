/*
 * Robolectric tests that drive the unisdk proxy through LuaCall the way Lua does, against the
 * shipped "demo" channel. sync_call answers with a JSON string at once; invoke and async_call
 * answer later, as UNISDK_EVENT or ASYNC_CALL actions that GameHost.await picks out by id and
 * cbid. Ids used here: 5 init, 1 login, 3 pay, 4 cast, 2 logout, 6 exit, 7 account switch.
 */
package com.torbenix.unisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.SDKCall;
import com.torbenix.host.GameHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKProxyTest {

    @Before
    public void start() throws Exception {
        GameHost.startGame();
    }

    /** The UNISDK_EVENT that Lua gets under the id LuaCall maps the channel's answer type to. */
    private static JSONObject event(int id) throws Exception {
        // await gives null after three seconds without an answer, so reading msg then throws and
        // fails the test instead of letting it hang.
        return new JSONObject(GameHost.await("UNISDK_EVENT", id, 3000).msg);
    }

    /**
     * The cbid is the one passed to async_call, which the answer carries back.
     */
    private static JSONObject async(int cbid) throws Exception {
        return new JSONObject(GameHost.await("ASYNC_CALL", cbid, 3000).msg);
    }

    @Test
    public void luaDrivesTheShippedChannelAndGetsItsAnswers() throws Exception {
        assertEquals("{\"sdks\":[\"demo\"]}", LuaCall.sync_call("UNISDK_GET_ABILITY", "{\"ability\":\"pay\"}", null));
        assertEquals("{\"value\":\"1.0.0\"}", LuaCall.sync_call("GET_SDK_VERSION_NAME", "{\"name\":\"demo\"}", null));
        assertEquals("1.0.0", new JSONObject(LuaCall.sync_call("GET_SDK_INFOS", "{}", null))
                .getJSONObject("demo").getString("version"));

        LuaCall.invoke("UNISDK_INIT", "{\"params\":{}}", null);
        assertTrue(event(5).getBoolean("succ"));
        LuaCall.invoke("UNISDK_LOGIN", "{\"channel\":\"demo\",\"params\":{\"account\":\"alice\"}}", null);
        // The login uid is kept so that get_user and logout can be checked against it.
        String uid = event(1).getString("uid");
        LuaCall.invoke("UNISDK_PAY", "{\"channel\":\"demo\",\"orderId\":\"o1\",\"params\":{\"product_id\":\"gems\"}}", null);
        JSONObject pay = event(3);
        // The demo channel answers a pay as failed but still echoes the orderId.
        assertFalse(pay.getBoolean("succ"));
        assertEquals("o1", pay.getString("orderId"));

        LuaCall.invoke("UNISDK_SET_PLAYER_INFO", "{\"channel\":\"demo\",\"type\":\"enter\",\"params\":{\"level\":7}}", null);
        LuaCall.async_call("UNISDK_ASYNC_CALL", 8, "{\"channel\":\"demo\",\"type\":\"get_player_info\"}", null);
        // Player info set with type "enter" is read back under player_info.enter.
        assertEquals(7, async(8).getJSONObject("player_info").getJSONObject("enter").getInt("level"));
        LuaCall.invoke("UNISDK_CAST", "{\"channel\":\"demo\",\"type\":\"set_language\",\"language\":\"fr\"}", null);
        assertEquals("fr", event(4).getString("language"));
        JSONObject user = new JSONObject(LuaCall.sync_call("UNISDK_SYNC_CALL",
                "{\"channel\":\"demo\",\"type\":\"get_user\"}", null));
        assertEquals(uid, user.getString("uid"));
        assertEquals("fr", user.getString("language"));

        LuaCall.invoke("UNISDK_LOGOUT", "{\"channel\":\"demo\"}", null);
        assertEquals(uid, event(2).getString("uid"));
        LuaCall.invoke("UNISDK_EXIT", "{\"channel\":\"demo\"}", null);
        assertTrue(event(6).getBoolean("succ"));
    }

    @Test
    public void aChannelsAccountSwitchReachesLua() throws Exception {
        // An event pushed from the channel side with type "switch" reaches Lua as event 7 with its
        // data.
        SDKCall.getIntance().onUnisdkEvent("demo", "switch", new JSONObject().put("uid", "u2"), null);
        assertEquals("u2", event(7).getString("uid"));
    }

    @Test
    public void anUnknownChannelIsAnsweredAsAFailureAndCallsMissingKeysAreDropped() throws Exception {
        LuaCall.invoke("UNISDK_LOGIN", "{\"channel\":\"nope\",\"params\":{}}", null);
        assertEquals(SDKProxy.CODE_UNKNOWN_CHANNEL, event(1).getInt("code"));
        LuaCall.async_call("UNISDK_ASYNC_CALL", 9, "{\"channel\":\"nope\",\"type\":\"x\"}", null);
        assertEquals(SDKProxy.CODE_UNKNOWN_CHANNEL, async(9).getInt("code"));
        // For an unknown channel, a sync call returns null and the version name is an empty string
        // rather than a failure code.
        assertNull(LuaCall.sync_call("UNISDK_SYNC_CALL", "{\"channel\":\"nope\",\"type\":\"x\"}", null));
        assertEquals("{\"value\":\"\"}", LuaCall.sync_call("GET_SDK_VERSION_NAME", "{\"name\":\"nope\"}", null));

        // Calls missing a key (pay without orderId, login without params, async call without type)
        // get no answer at all, so drain finds nothing.
        LuaCall.invoke("UNISDK_PAY", "{\"channel\":\"demo\",\"params\":{}}", null);
        LuaCall.invoke("UNISDK_LOGIN", "{\"channel\":\"demo\"}", null);
        LuaCall.async_call("UNISDK_ASYNC_CALL", 10, "{\"channel\":\"demo\"}", null);
        assertTrue(GameHost.drain().isEmpty());
    }

    @Test
    public void purchaseItemsAreAnsweredUnpaid() throws Exception {
        // No channel is named; the answer is a success with an empty data array.
        LuaCall.async_call("GET_GOOGLE_PURCHASE_ITEMS", 11, "{}", null);
        JSONObject items = async(11);
        assertTrue(items.getBoolean("succ"));
        assertEquals(0, items.getJSONArray("data").length());
    }
}
