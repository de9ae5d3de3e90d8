package com.torbenix.ejoysdk.utils;

import org.json.JSONObject;

/**
 * The outcome of a file operation: succ, an error code (0 on success) and a message.
 */
public class ResultInfo {
    public boolean succ;
    public int code;
    public String msg;

    public ResultInfo(boolean succ, int code, String msg) {
        this.succ = succ;
        this.code = code;
        this.msg = msg;
    }

    public static ResultInfo ok() {
        return new ResultInfo(true, 0, "");
    }

    public static ResultInfo fail(int code, String msg) {
        return new ResultInfo(false, code, msg);
    }

    /** The outcome as Lua receives it: {succ, code, msg}. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.putObject(json, "succ", succ);
        JsonUtil.putInt(json, "code", code);
        JsonUtil.putString(json, "msg", msg);
        return json;
    }
}
