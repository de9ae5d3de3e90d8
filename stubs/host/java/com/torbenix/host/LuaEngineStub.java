/*
 * Stand-in for the game engine's Lua VM. It plays a script of Lua's calls into the SDK, one JSON
 * object a line, and prints what the SDK answers:
 *   {"async_call": TYPE, "cbid": N, "params": {...}}   LuaCall.async_call
 *   {"invoke": TYPE, "params": {...}}                  LuaCall.invoke
 *   {"sync_call": TYPE, "params": {...}}               LuaCall.sync_call, prints its answer
 *   {"wait": MS}                                       lets the SDK work for MS milliseconds
 *   {"sensor": ...} and {"screen": ...}                the device's sensors and screen (ScreenSensorDevice)
 *   {"device": ...}                                    the pickers, the camera, a share app (PickerDevice)
 *   {"serve": FOLDER}                                  serves FOLDER on loopback (LoopbackFileServer);
 *       later lines get its http://127.0.0.1:PORT in place of ${server}
 * "json" in place of "params" passes its text as it is (broken JSON, say); "chunk" gives a chunk
 * as text. After each line, every action that LuaCall.tick() returns is printed.
 * The Java export API (LuaSDK): an adapter message (LUA_CALL_EVENT cbid 2) is also printed
 * decoded, and answered by the oldest queued reply, if any:
 *   {"adapter_reply": {"args": [...]}} or {"adapter_reply": {"code": N, "msg": M}}   queues a reply;
 *       it goes to the message's sync id, else to its callback number "cb" (default 0)
 *   {"java": "Service.method", "args": [...]}   calls that export service's method (JSON args)
 *       on a game thread through LuaSDK, and prints what it returns
 */
package com.torbenix.host;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.lua.export.ISDK;
import com.torbenix.ejoysdk.lua.export.LuaSDK;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaEngineStub {
    private final PrintStream out;
    private final ArrayDeque<JSONObject> adapterReplies = new ArrayDeque<>();

    public LuaEngineStub(PrintStream out) {
        this.out = out;
    }

    public void play(Path script) throws IOException, InterruptedException, JSONException {
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            playLine(new JSONObject(LoopbackFileServer.expand(line)));
        }
        printActions();
    }

    private void playLine(JSONObject call) throws InterruptedException, JSONException {
        String json = call.has("json") ? call.getString("json") : call.optJSONObject("params") == null
                ? "{}" : call.getJSONObject("params").toString();
        byte[] chunk = call.has("chunk") ? call.getString("chunk").getBytes(StandardCharsets.UTF_8) : null;
        if (call.has("async_call")) {
            out.println("> async_call " + call.getString("async_call") + " cbid=" + call.optInt("cbid") + " " + json);
            LuaCall.async_call(call.getString("async_call"), call.optInt("cbid"), json, chunk);
        } else if (call.has("invoke")) {
            out.println("> invoke " + call.getString("invoke") + " " + json);
            LuaCall.invoke(call.getString("invoke"), json, chunk);
        } else if (call.has("sync_call")) {
            out.println("> sync_call " + call.getString("sync_call") + " " + json);
            GameHost.idle();
            out.println("< " + LuaCall.sync_call(call.getString("sync_call"), json, chunk));
        } else if (call.has("adapter_reply")) {
            adapterReplies.add(call.getJSONObject("adapter_reply"));
        } else if (call.has("java")) {
            String name = call.getString("java");
            JSONArray args = call.optJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
            out.println("> java " + name + " " + args);
            Thread game = new Thread(() -> {
                try {
                    out.println("< java " + name + " returned " + callJava(name, args));
                } catch (Exception e) {
                    out.println("< java " + name + " threw " + e);
                }
            });
            game.start();
            while (game.isAlive()) {
                printActions();
                Thread.sleep(10);
            }
        } else if (call.has("serve")) {
            try {
                out.println("> serve " + call.getString("serve") + " at " + LoopbackFileServer.serve(new java.io.File(call.getString("serve"))));
            } catch (IOException e) {
                out.println("< serve failed: " + e);
            }
        } else if (ScreenSensorDevice.handles(call)) {
            ScreenSensorDevice.play(call, out);
        } else if (PickerDevice.handles(call)) {
            PickerDevice.play(call, out);
        } else if (call.has("wait")) {
            long end = System.currentTimeMillis() + call.getLong("wait");
            while (System.currentTimeMillis() < end) {
                printActions();
                Thread.sleep(10);
                // Robolectric's main-thread clock stands still unless moved: move it with the wait.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            }
        }
        printActions();
    }

    private void printActions() {
        for (EjoySDK.LuaCallbackAction a : GameHost.drain()) {
            out.println("< action " + a.cb_type + " cbid=" + a.cbid + " msg=" + a.msg
                    + (a.extra == null ? "" : " chunk=" + a.extra.length + " bytes"));
            if ("LUA_CALL_EVENT".equals(a.cb_type) && a.cbid == 2) {
                answerAdapter(a.msg);
            }
        }
    }

    private void answerAdapter(String message) {
        try {
            String call = new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8);
            out.println("  adapter message " + call);
            JSONObject reply = adapterReplies.poll();
            if (reply == null) {
                return;
            }
            Object id = new JSONObject(call).opt("sync");
            Matcher m = Pattern.compile("\\{\"\\$cb\":(\\d+)\\}").matcher(call);
            for (int n = reply.optInt("cb"); id == null && m.find(); n--) {
                id = n == 0 ? Integer.valueOf(m.group(1)) : null;
            }
            reply.remove("cb");
            reply.put("id", id);
            out.println("> invoke LUA_ADAPTER_OUTPUT " + reply);
            LuaCall.invoke("LUA_ADAPTER_OUTPUT", new JSONObject().put("message",
                    Base64.getEncoder().encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8))).toString(), null);
        } catch (IllegalArgumentException | JSONException e) {
            out.println("  adapter message unreadable: " + e);
        }
    }

    private static Object callJava(String name, JSONArray args) throws Exception {
        int dot = name.lastIndexOf('.');
        Class<?> cls = Class.forName("com.torbenix.ejoysdk.export.services." + name.substring(0, dot));
        Object service = cls.getConstructor(ISDK.class).newInstance(LuaSDK.getInstance());
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i);
                }
                return m.invoke(service, values);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
