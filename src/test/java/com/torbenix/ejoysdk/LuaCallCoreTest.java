/*
 * Exercises the core Lua bridge through its static entry points: callbacks queued with
 * EjoySDK.onLuaCallback and read back by LuaCall.tick, sync_call answers, async_call and invoke on
 * bad input, the JS handler, lifecycle state, and JsonUtil's streaming array iterator. Each test
 * starts the game through GameHost first. Several tests read the host's queue of answers to prove
 * that nothing was produced.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.host.GameHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaCallCoreTest {

    @Before
    public void start() throws Exception {
        // Every test needs the SDK and its activity up, so the game is started before each one.
        GameHost.startGame();
    }

    @Test
    public void tickHandsOverQueuedAnswersInOrderThenNull() {
        // The message may be a String or a JSONObject, and the extra bytes may be null; the second
        // call passes a three-byte array so its length can be checked on the way out.
        EjoySDK.getInstance().onLuaCallback("A", 1, "{\"n\":1}", null);
        EjoySDK.getInstance().onLuaCallback("B", 2, new JSONObject(), new byte[3]);
        // tick hands back queued actions first in, first out, one per call, and null once the
        // queue is empty.
        EjoySDK.LuaCallbackAction first = LuaCall.tick();
        EjoySDK.LuaCallbackAction second = LuaCall.tick();
        assertEquals("A", first.cb_type);
        assertEquals("{\"n\":1}", first.msg);
        assertEquals(2, second.cbid);
        assertEquals(3, second.extra.length);
        assertNull(LuaCall.tick());
    }

    @Test
    public void syncCallAnswersKnownTypesAndNullForUnknownOrBrokenJson() throws Exception {
        JSONObject functions = new JSONObject(LuaCall.sync_call("GET_SUPPORT_FUNCTIONS", "{}", null));
        assertTrue(functions.getBoolean("http_stop"));
        // The launch time comes back as the plain string form of the SDK field, not wrapped in
        // JSON.
        assertEquals(String.valueOf(EjoySDK.getInstance().launchTime), LuaCall.sync_call("SYSINFO_LAUNCH_TIME", "{}", null));
        assertEquals("{\"value\":true}", LuaCall.sync_call("IS_SUPPORT_HANDLING_VIBRATE", "{}", null));
        // An unknown type and a body that is not valid JSON both give null rather than an error
        // answer.
        assertNull(LuaCall.sync_call("NO_SUCH_CALL_TYPE", "{}", null));
        assertNull(LuaCall.sync_call("GET_SUPPORT_FUNCTIONS", "{broken", null));
    }

    @Test
    public void lastOpenUrlDataIsTheDataOfTheIntentThatOpenedTheGame() throws Exception {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?room=7"));
        // Building and setting up the activity with a VIEW intent is what records its data as the
        // last open URL.
        Robolectric.buildActivity(GameCenterActivity.class, open).setup();
        assertEquals("game://open?room=7",
                new JSONObject(LuaCall.sync_call("GET_LAST_OPENURL_DATA", "{}", null)).getString("value"));
    }

    @Test
    public void asyncCallAndInvokeAnswerNothingForUnknownTypesOrBrokenJson() {
        LuaCall.async_call("NO_SUCH_CALL_TYPE", 5, "{}", null);
        LuaCall.async_call("TIMER_ONCE", 6, "{broken", null);
        LuaCall.invoke("NO_SUCH_CALL_TYPE", "{}", null);
        LuaCall.invoke("LOG_PARAMS", "{broken", null);
        // Neither the unknown types nor the broken bodies put any answer on the host's queue.
        assertTrue(GameHost.drain().isEmpty());
    }

    @Test
    public void adapterOutputReachesTheJsHandler() throws Exception {
        List<String> toJs = new ArrayList<>();
        LuaCall luaCall = SDKCall.getIntance().getLuaCall();
        // Messages meant for JS go to this handler; it is cleared right after so the local list is
        // not fed by later calls.
        luaCall.setHandler(toJs::add);
        LuaCall.invoke("LUA_ADAPTER_OUTPUT", "{\"message\":\"hi\"}", null);
        luaCall.setHandler(null);
        assertEquals(List.of("hi"), toJs);
    }

    @Test
    public void lifecycleTellsWhetherTheGameIsStopped() {
        // Pausing then stopping the activity marks the SDK stopped; starting and resuming clears
        // it again.
        GameHost.game.pause().stop();
        assertTrue(EjoySDK.getInstance().isStopped());
        GameHost.game.start().resume();
        assertEquals(false, EjoySDK.getInstance().isStopped());
    }

    @Test
    public void jsonArrayFileIteratorYieldsItemsAndNullForABrokenItem() throws Exception {
        File list = File.createTempFile("list", ".json");
        Files.write(list.toPath(), "[{\"a\":1},{\"a\":[}]".getBytes(StandardCharsets.UTF_8));
        // The reader callback builds one object per array item from name and int pairs, and
        // returns null when an item cannot be read, which the iterator passes on as that item.
        JsonUtil.JsonArrReaderIterator it = new JsonUtil.JsonArrReaderIterator(list.getPath(), reader -> {
            JSONObject item = new JSONObject();
            try {
                while (reader.hasNext()) {
                    JsonUtil.putInt(item, reader.nextName(), reader.nextInt());
                }
            } catch (Exception e) {
                return null;
            }
            return item;
        });
        assertEquals(1, it.next().getInt("a"));
        assertTrue(it.hasNext());
        // The second item is broken, so next gives null, yet the iteration still ends cleanly
        // after it.
        assertNull(it.next());
        assertEquals(false, it.hasNext());
        // A missing file gives an iterator with no items rather than an exception.
        assertEquals(false, new JsonUtil.JsonArrReaderIterator("/no/such/file", r -> null).hasNext());
    }
}
