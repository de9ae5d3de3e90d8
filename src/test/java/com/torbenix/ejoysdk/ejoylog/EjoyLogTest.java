/*
 * Tests the SDK's file log as Lua drives it: opening it with a config, flushing, rolling to a new
 * file, and listing or fetching the current file. Log lines come both from Lua through LOG_PARAMS
 * and from LogUtil on the Java side, and are read from disk only after FLUSH_LOG. Log files go in
 * a logs folder under the app's files directory.
 */
package com.torbenix.ejoysdk.ejoylog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.host.GameHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EjoyLogTest {
    private File dir;

    @Before
    public void start() throws Exception {
        GameHost.startGame();
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
    }

    /**
     * Waits up to 5000 for the answer to cbid and parses it; a missing answer fails with a null
     * dereference.
     */
    private JSONObject async(String type, int cbid, String json) throws Exception {
        LuaCall.async_call(type, cbid, json, null);
        return new JSONObject(GameHost.await("ASYNC_CALL", cbid, 5000).msg);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void beforeTheLogOpensLinesAreDroppedAndCallsFail() throws Exception {
        // As after a fresh start: a log opened by an earlier test in this JVM is gone.
        ReflectionHelpers.setStaticField(EjoyLog.class, "writer", null);
        // Scrolling and flushing with no open log must not throw, and the LogUtil line is dropped
        // rather than held for later.
        LuaCall.sync_call("SCROLL_LOG_FILE", "{}", null);
        LuaCall.sync_call("FLUSH_LOG", "{}", null);
        LogUtil.i("t", "too early");
        assertEquals(EjoyLog.CODE_LOG_NOT_OPEN, async("GET_CURRENT_LOG_FILE", 1, "{}").getInt("code"));
        assertFalse(async("GET_LOG_FILES", 2, "{}").getBoolean("succ"));
        // The config JSON uses single quotes, which org.json accepts.
        JSONObject opened = async("OPEN_LOG_WITH_CONFIG", 3, "{'dir':'" + dir + "'}");
        LuaCall.sync_call("FLUSH_LOG", "{}", null);
        // Opening creates exactly one file, and the early line is not in it.
        assertEquals(1, dir.list().length);
        assertFalse(read(opened.getString("path")).contains("too early"));
    }

    @Test
    public void openLogRollAndListFilesOldestFirst() throws Exception {
        // max_file_count 2 keeps at most two files, and debug true makes the SDK report itself
        // debuggable.
        JSONObject opened = async("OPEN_LOG_WITH_CONFIG", 1, "{'dir':'" + dir + "','max_file_count':2,'debug':true}");
        assertEquals("true", LuaCall.sync_call("IS_EJOYSDK_DEBUGABLE", "{}", null));
        String first = opened.getString("path");
        LuaCall.invoke("LOG_PARAMS", "{'n':'one'}", null);
        LuaCall.sync_call("FLUSH_LOG", "{}", null);
        // Lua's params land as an info line under the ejoysdk tag, in the form the assert spells
        // out.
        assertTrue(read(first).contains("I/ejoysdk: [ejoysdk lua] log params: {\"n\":\"one\"}"));
        // Scrolling starts a new current file, and later lines go only there.
        LuaCall.sync_call("SCROLL_LOG_FILE", "{}", null);
        LogUtil.w("t", "two");
        LuaCall.sync_call("FLUSH_LOG", "{}", null);
        String second = async("GET_CURRENT_LOG_FILE", 2, "{}").getString("path");
        assertTrue(read(second).contains("W/t: two"));
        assertFalse(read(first).contains("two"));
        JSONArray files = async("GET_LOG_FILES", 3, "{}").getJSONArray("files");
        // Files are listed oldest first.
        assertEquals(new JSONArray().put(first).put(second).toString(), files.toString());
        // A third file would exceed the limit of two, so the oldest is deleted and the list now
        // starts with the second.
        LuaCall.sync_call("SCROLL_LOG_FILE", "{}", null);
        files = async("GET_LOG_FILES", 4, "{}").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals(second, files.getString(0));
        assertFalse(new File(first).exists());
    }
}
