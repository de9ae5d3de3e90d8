/*
 * Checks how LuaSDK encodes calls and routes Lua's answers, using FakeLua to play Lua. One test
 * sends every supported argument kind and answers callbacks both in the argument list and inside a
 * map. Others show that retained callbacks keep their id while one-shot callbacks stop after their
 * first answer, and that sync calls block a thread until Lua answers, falling back to a value of
 * the requested type. The remaining tests check that stray output is ignored and that an argument
 * that cannot be encoded fails the callbacks without sending anything.
 */
package com.torbenix.ejoysdk.lua.export;

import static com.torbenix.ejoysdk.lua.export.FakeLua.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.export.services.Common;
import com.torbenix.host.GameHost;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaSDKTest {

    /**
     * Records the first answer value, and isRetained decides whether the id keeps working after
     * its first answer.
     */
    static SdkCallback<JSONArray> callback(String name, boolean retained) {
        return new SdkCallback<JSONArray>() {
            public void onSuccess(JSONArray v) { got(name, v.opt(0)); }
            public void onFail(int code, String msg) { got(name, "fail", code, msg); }
            public boolean isRetained() { return retained; }
        };
    }

    @Before
    public void start() throws Exception {
        GameHost.startGame();
        seen();
    }

    @Test
    public void everyArgumentKindGoesOutInPlaceWithCallbacksInTheMiddleAndInMaps() throws Exception {
        HashMap<String, Object> listeners = new HashMap<>();
        listeners.put("on_x", callback("map", true));
        // The long 2L is sent as 2, the float as 0.5 and byte[] as a {"$bytes"} object, and each
        // callback, including the one inside the map, becomes a {"$cb": id} object at its own
        // position.
        SDK.invoke("m.mod", "f", "s", callback("mid", false), 1, 2L, 0.5f, true, null, new byte[] {1, 2},
                new String[] {"a"}, new JSONObject[] {new JSONObject("{\"k\":1}")}, new JSONArray("[1]"), listeners);
        JSONObject call = next("m.mod", "f",
                "[\"s\",cb,1,2,0.5,true,null,{\"$bytes\":\"AQI=\"},[\"a\"],[{\"k\":1}],[1],{\"on_x\":cb}]");
        answer(cb(call, "on_x"), "first");
        // A {"$bytes"} answer is decoded into byte[], which got prints as [3, 4].
        answer(cb(call, 0), new JSONObject("{\"$bytes\":\"AwQ=\"}"));
        // The map callback is retained, so its second answer is still delivered.
        answer(cb(call, "on_x"), "second");
        assertEquals("map first|mid [3, 4]|map second", seen());
    }

    @Test
    public void retainedCallbackKeepsItsIdAndOneShotIsReleasedAfterItsFirstAnswer() throws Exception {
        Common.JsCallback js = new Common.JsCallback() {
            public void onResult(JSONObject o) { got("js", o); }
            public void onFailure() { got("js failed"); }
        };
        Common.CloseCallback close = new Common.CloseCallback() {
            public void onResult(JSONObject o) { got("close", o); }
        };
        new Common(SDK).openWebview("page", null, new JSONObject(), js, close);
        JSONObject call = next("ejoysdk", "WebView.open", "[\"page\",null,{},cb,cb]");
        // Both callbacks are answered twice, but only js records both times, so close is released
        // after its first answer.
        for (int i = 0; i < 2; i++) {
            answer(cb(call, 0), new JSONObject().put("n", i));
            answer(cb(call, 1), new JSONObject().put("n", i));
        }
        // A fail reply reaches JsCallback.onFailure, and a later answer with no values gives
        // onResult a null object.
        fail(cb(call, 0), 1, "gone");
        answer(cb(call, 0));
        assertEquals("js {\"n\":0}|close {\"n\":0}|js {\"n\":1}|js failed|js null", seen());
    }

    @Test
    public void syncCallReturnsLuasAnswerAsExactlyItsType() throws Exception {
        Common common = new Common(SDK);
        // sync runs the call on another thread and answers the message with its sync id, so the
        // call returns Lua's object unchanged.
        JSONObject cutout = sync(common::cutout, "Sysinfo.cutout", new JSONObject("{\"top\":30}"));
        assertEquals("{\"top\":30}", cutout.toString());
        Long ms = sync(() -> SDK.syncInvoke("ejoysdk", "time_ms", Long.class), "time_ms", 1700000000123L);
        assertEquals(Long.valueOf(1700000000123L), ms);
        Boolean can = sync(() -> SDK.syncInvoke("ejoysdk", "Sysinfo.can_open_url", Boolean.class, "tel:1"),
                "Sysinfo.can_open_url", true);
        assertEquals(Boolean.TRUE, can);
        // an answer of another type, or none, still gives a value of the type
        assertEquals(Long.valueOf(0), sync(() -> SDK.syncInvoke("ejoysdk", "time", Long.class), "time", "soon"));
        assertEquals("{}", sync(common::getPkgInfo, "get_pkg_info").toString());
    }

    @Test
    public void syncCallThatLuaFailsGivesTheEmptyValue() throws Exception {
        java.util.concurrent.FutureTask<Boolean> task = new java.util.concurrent.FutureTask<>(new Common(SDK)::supportSaveToAlbum);
        new Thread(task).start();
        // A fail reply on a sync call makes it return false instead of throwing.
        fail(next("ejoysdk", "support_save_to_album", "[]").getInt("sync"), 2, "no album");
        assertEquals(false, task.get(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void answerForAnUnknownIdOrOtherOutputIsIgnored() throws Exception {
        SDK.invoke("m", "f", callback("live", false));
        int id = cb(next("m", "f", "[cb]"), 0);
        // An unknown id and a message that is not an answer are both ignored.
        answer(987654, "lost");
        LuaCall.invoke("LUA_ADAPTER_OUTPUT", "{\"message\":\"not an answer\"}", null);
        answer(id, 1);
        // The one-shot id was released after its first answer, so this second answer records
        // nothing.
        answer(id, 2);
        assertEquals("live 1", seen());
    }

    @Test
    public void callThatCannotBeSentFailsItsCallbacksAndSendsNothing() throws Exception {
        // NaN cannot be written as a JSON number, so the call fails its callback with
        // ERR_BAD_ARGUMENT and "not sent".
        SDK.invoke("m", "f", Double.NaN, callback("a", false));
        assertEquals("a fail " + LuaSDK.ERR_BAD_ARGUMENT + " not sent", seen());
        // A 100 ms wait finds no adapter message, which confirms that nothing went out.
        assertNull(GameHost.await("LUA_CALL_EVENT", 2, 100));
    }
}
