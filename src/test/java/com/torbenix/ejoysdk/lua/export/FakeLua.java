package com.torbenix.ejoysdk.lua.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plays Lua's side of the adapter channel in the export API tests and records what callbacks get. */
public final class FakeLua {
    public static final LuaSDK SDK = LuaSDK.getInstance();
    private static final List<String> seen = new ArrayList<>();

    public static void got(Object... parts) {
        List<String> s = new ArrayList<>();
        for (Object p : parts) {
            s.add(p instanceof byte[] ? Arrays.toString((byte[]) p)
                    : p instanceof Object[] ? Arrays.toString((Object[]) p) : String.valueOf(p));
        }
        seen.add(String.join(" ", s));
    }

    /** What the callbacks got since the last call, "|" between calls. */
    public static String seen() {
        String s = String.join("|", seen);
        seen.clear();
        return s;
    }

    /** The next adapter message as Lua decodes it; args (callbacks as cb) is checked unless null. */
    public static JSONObject next(String module, String func, String args) throws Exception {
        EjoySDK.LuaCallbackAction a = GameHost.await("LUA_CALL_EVENT", 2, 2000);
        assertNotNull("no adapter message", a);
        JSONObject call = new JSONObject(new String(Base64.decode(a.msg, Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals(module + "." + func, call.getString("module") + "." + call.getString("func"));
        if (args != null) {
            assertEquals(args, call.getJSONArray("args").toString().replaceAll("\\{\"\\$cb\":\\d+\\}", "cb"));
        }
        return call;
    }

    /** The id of the n-th callback of a call (from the end when n < 0). */
    public static int cb(JSONObject call, int n) {
        List<Integer> ids = new ArrayList<>();
        for (Matcher m = Pattern.compile("\\{\"\\$cb\":(\\d+)\\}").matcher(call.toString()); m.find(); ) {
            ids.add(Integer.valueOf(m.group(1)));
        }
        return ids.get(n < 0 ? ids.size() + n : n);
    }

    /** The id of the callback under key in a listener map of a call. */
    public static int cb(JSONObject call, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\\{\"\\$cb\":(\\d+)\\}").matcher(call.toString());
        assertEquals(key, true, m.find());
        return Integer.parseInt(m.group(1));
    }

    public static void answer(int id, Object... values) throws Exception {
        send(new JSONObject().put("id", id).put("args", new JSONArray(Arrays.asList(values))));
    }

    public static void fail(int id, int code, String msg) throws Exception {
        send(new JSONObject().put("id", id).put("code", code).put("msg", msg));
    }

    public static void send(JSONObject answer) throws Exception {
        String message = Base64.encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        LuaCall.invoke("LUA_ADAPTER_OUTPUT", new JSONObject().put("message", message).toString(), null);
    }

    /** Runs a sync call on a game thread while Lua answers its message with values. */
    public static <T> T sync(Callable<T> call, String func, Object... values) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        answer(next("ejoysdk", func, null).getInt("sync"), values);
        return task.get(5, TimeUnit.SECONDS);
    }
}
