package com.torbenix.ejoysdk.lua.export;

import android.util.Base64;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.SDKCall;
import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's ISDK for a game written in Java (LuaSDK.getInstance()): each call goes to the Lua SDK
 * over the adapter channel and Lua's answers come back into the call's callbacks.
 *
 * A call is queued for Lua by LuaCall.dispatchLuaMessage (LUA_CALL_EVENT, cbid 2): the message is
 * the base64 of the JSON {"module": m, "func": f, "args": [...]}, plus "sync": id for syncInvoke.
 * In args a callback becomes {"$cb": id}, a byte[] {"$bytes": base64}, a listener map or a
 * JSONObject (SDKParams too) an object whose values are sent the same way, an array or JSONArray
 * a list, null a JSON null.
 *
 * Lua answers with invoke("LUA_ADAPTER_OUTPUT", {"message": base64 of JSON}), which reaches
 * onAdapterOutput: {"id": id, "args": [...]} calls onSuccess with args, {"id": id, "code": c,
 * "msg": m} calls onFail. In args {"$bytes": base64} arrives as a byte[]. A callback that is not
 * retained is dropped after its first answer.
 *
 * syncInvoke sends its call with "sync": id and waits up to SYNC_TIMEOUT_MS for Lua's answer to
 * that id, which the engine gives from its Lua thread while it handles the message; so it must
 * not be called on the thread that runs Lua. Index 0 of the answer is the value. Without an
 * answer, or with a failure, it returns an empty JSONObject, 0 or false.
 */
public class LuaSDK implements ISDK {
    private static final String TAG = "LuaSDK";
    private static final LuaSDK instance = new LuaSDK();

    /** The SDK is not started: there is no LuaCall to send through. */
    public static final int ERR_NOT_STARTED = -1;
    /** An argument cannot be sent as JSON (a non-finite number). */
    public static final int ERR_BAD_ARGUMENT = -2;

    static final long SYNC_TIMEOUT_MS = 2000;
    private static final String KEY_CB = "$cb";
    private static final String KEY_BYTES = "$bytes";

    private final Map<Integer, SdkCallback<?>> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private LuaSDK() {
    }

    public static LuaSDK getInstance() {
        return instance;
    }

    @Override
    public void invoke(String module, String func, Object... args) {
        send(module, func, args, null);
    }

    @Override
    public <T> T syncInvoke(String module, String func, Class<T> type, Object... args) {
        if (type != JSONObject.class && type != Long.class && type != Boolean.class) {
            throw new IllegalArgumentException("syncInvoke cannot answer " + type.getName());
        }
        SyncAnswer answer = new SyncAnswer();
        if (send(module, func, args, answer)) {
            try {
                if (!answer.latch.await(SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    LogUtil.w(TAG, "no answer from Lua for " + module + "." + func);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A late answer finds no callback.
        callbacks.values().remove(answer);
        JSONArray values = answer.values == null ? new JSONArray() : answer.values;
        if (type == JSONObject.class) {
            JSONObject value = values.optJSONObject(0);
            return type.cast(value == null ? new JSONObject() : value);
        } else if (type == Long.class) {
            return type.cast(values.optLong(0));
        }
        return type.cast(values.optBoolean(0));
    }

    /**
     * Queues the call for Lua. When it cannot be sent, every callback of the call gets onFail and
     * none is kept; the result is false.
     */
    private boolean send(String module, String func, Object[] args, SyncAnswer sync) {
        Message out = new Message();
        String message = null;
        try {
            JSONObject call = new JSONObject();
            call.put("module", module);
            call.put("func", func);
            call.put("args", out.encode(args == null ? new Object[] { null } : args));
            if (sync != null) {
                call.put("sync", out.register(sync));
            }
            message = out.bad == null ? call.toString() : null;
        } catch (JSONException e) {
            out.bad = e.getMessage();
        }
        LuaCall luaCall = SDKCall.getIntance().getLuaCall();
        if (luaCall != null && message != null) {
            luaCall.dispatchLuaMessage(Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP));
            return true;
        }
        int code = luaCall == null ? ERR_NOT_STARTED : ERR_BAD_ARGUMENT;
        LogUtil.w(TAG, module + "." + func + " not sent, code " + code + " " + out.bad);
        for (Integer id : out.ids) {
            SdkCallback<?> cb = callbacks.remove(id);
            if (cb != null) {
                cb.onFail(code, "not sent");
            }
        }
        return false;
    }

    /** One outgoing message: the ids of its callbacks, and why it cannot be sent, if so. */
    private final class Message {
        final List<Integer> ids = new ArrayList<>();
        String bad;

        int register(SdkCallback<?> cb) {
            int id = nextId.getAndIncrement();
            callbacks.put(id, cb);
            ids.add(id);
            return id;
        }

        Object encode(Object value) throws JSONException {
            if (value == null) {
                return JSONObject.NULL;
            } else if (value instanceof SdkCallback) {
                return new JSONObject().put(KEY_CB, register((SdkCallback<?>) value));
            } else if (value instanceof byte[]) {
                return new JSONObject().put(KEY_BYTES, Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
            } else if (value instanceof JSONObject) {
                JSONObject src = (JSONObject) value;
                JSONObject out = new JSONObject();
                for (Iterator<String> it = src.keys(); it.hasNext(); ) {
                    String key = it.next();
                    out.put(key, encode(src.opt(key)));
                }
                return out;
            } else if (value instanceof Map) {
                JSONObject out = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.put(String.valueOf(e.getKey()), encode(e.getValue()));
                }
                return out;
            } else if (value instanceof JSONArray) {
                JSONArray src = (JSONArray) value;
                JSONArray out = new JSONArray();
                for (int i = 0; i < src.length(); i++) {
                    out.put(encode(src.opt(i)));
                }
                return out;
            } else if (value instanceof Object[]) {
                JSONArray out = new JSONArray();
                for (Object item : (Object[]) value) {
                    out.put(encode(item));
                }
                return out;
            } else if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    // JSON has no such number; the rest is still walked so that every callback is
                    // told.
                    bad = "non-finite number " + value;
                    return JSONObject.NULL;
                }
                return value;
            } else if (value instanceof Boolean || value instanceof String) {
                return value;
            }
            return String.valueOf(value);
        }
    }

    /**
     * Lua's output (Call.onLuaAdapterOutput): the answer goes to the callback of its id. Output
     * that is not such an answer is left to the other receivers.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void onAdapterOutput(String message) {
        JSONObject answer;
        try {
            answer = new JSONObject(new String(Base64.decode(message, Base64.NO_WRAP), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            LogUtil.d(TAG, "adapter output is not an answer: " + e.getMessage());
            return;
        }
        int id = answer.optInt("id", -1);
        SdkCallback cb = callbacks.get(id);
        if (cb != null && !cb.isRetained() && !callbacks.remove(id, cb)) {
            cb = null;
        }
        if (cb == null) {
            LogUtil.w(TAG, "answer for unknown callback id " + answer.opt("id"));
            return;
        }
        try {
            if (answer.has("code")) {
                cb.onFail(answer.optInt("code"), answer.optString("msg"));
            } else {
                cb.onSuccess(decode(answer.optJSONArray("args")));
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "callback " + id + " threw " + e);
        }
    }

    private static JSONArray decode(JSONArray args) {
        JSONArray out = new JSONArray();
        for (int i = 0; args != null && i < args.length(); i++) {
            Object value = args.opt(i);
            JSONObject tagged = value instanceof JSONObject && ((JSONObject) value).length() == 1
                    ? (JSONObject) value : null;
            if (tagged != null && tagged.opt(KEY_BYTES) instanceof String) {
                value = Base64.decode(tagged.optString(KEY_BYTES), Base64.NO_WRAP);
            }
            out.put(value);
        }
        return out;
    }

    /** Waits for the answer of a syncInvoke. */
    private static final class SyncAnswer extends SdkCallback<JSONArray> {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile JSONArray values;

        @Override
        public void onSuccess(JSONArray result) {
            values = result;
            latch.countDown();
        }

        @Override
        public void onFail(int code, String msg) {
            LogUtil.w(TAG, "sync call failed: " + code + " " + msg);
            latch.countDown();
        }

        @Override
        public boolean isRetained() {
            return false;
        }
    }
}
