/*
 * User forwards user, player, report, agreement and app-review requests to script-side functions.
 * Each public method passes a module path, a function name and its own arguments in order to the
 * inherited handler. It uses invoke when the answer comes back through a callback or no answer is
 * expected, and syncInvoke when the method returns a typed value directly. Each nested callback
 * class unpacks the JSONArray that onSuccess receives by index and routes it to an overridable
 * onResult or onFailure. Every callback makes onSuccess, onFail and isRetained final and returns
 * false from isRetained. Exceptions thrown inside onSuccess are logged, not rethrown.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户服务代理类
 */
public class User extends Service {
    /**
     * The ISDK goes up to Service; every method below calls through the handler field that this
     * class inherits from Service.
     */
    public User(ISDK ejoysdk) {
        super(ejoysdk);
    }

    /**
     * 用户登录
     * @param channel 登录渠道
     * @param extra 附加信息（option）
     */
    public void login(String channel, String extra) {
        // The call targets the acquire_token function, not one named login; channel and extra are
        // passed through unchanged.
        handler.invoke("ejoysdk_gangplank", "acquire_token", channel, extra);
    }

    /**
     * 退出登录
     */
    public void logout(boolean killProcess) {
        handler.invoke("ejoysdk_gangplank", "logout", killProcess);
    }

    /**
     * 异步获取用户中心信息
     */
    public void asyncGetUsercenterinfo(AsyncGetUsercenterinfoCallback callback) {
        // The reply reaches AsyncGetUsercenterinfoCallback, which hands the object at index 0 to
        // onResult.
        handler.invoke("user_center.ejoysdk_usercenter", "async_user_info", callback);
    }

    /**
     * 获取用户中心信息
     */
    public JSONObject getUsercenterinfo() {
        // This is the synchronous form of asyncGetUsercenterinfo: it targets user_info in the same
        // module and asks the handler for the result as a JSONObject.
        return handler.syncInvoke("user_center.ejoysdk_usercenter", "user_info", JSONObject.class);
    }

    /**
     * 异步获取用户信息
     */
    public void asyncGetUserinfo(AsyncGetUserinfoCallback callback) {
        // This uses the gangplank module, unlike the user-center pair above, which targets
        // user_center.ejoysdk_usercenter.
        handler.invoke("ejoysdk_gangplank", "async_user_info", callback);
    }

    /**
     * 获取用户信息
     */
    public JSONObject getUserinfo() {
        return handler.syncInvoke("ejoysdk_gangplank", "user_info", JSONObject.class);
    }

    /**
     * 异步获取玩家登录信息
     */
    public void asyncGetPlayerInfo(AsyncGetPlayerInfoCallback callback) {
        handler.invoke("ejoysdk_gangplank", "async_player_info", callback);
    }

    /**
     * 获取玩家登录信息
     */
    public JSONObject getPlayerInfo() {
        return handler.syncInvoke("ejoysdk_gangplank", "player_info", JSONObject.class);
    }

    /**
     * 是否能显示用户中心
     */
    public void asyncCanShowUserCenter(AsyncCanShowUserCenterCallback callback) {
        // The answer arrives as a boolean at index 0 of the callback array.
        handler.invoke("ejoysdk_gangplank", "async_can_show_user_center", callback);
    }

    /**
     * 显示用户中心
     * @param userType (option) 用户类型
     */
    public void showUserCenter(String userType) {
        handler.invoke("ejoysdk_gangplank", "open_user_center", userType);
    }

    /**
     * 用户信息完善
     * @param userExtra (option) 其他信息
     */
    public void userinfoCompletion(String userExtra, CompletionCallback callback) {
        // When the call succeeds, CompletionCallback reports only the boolean at index 0.
        handler.invoke("ejoysdk_gangplank", "open_userinfo_completion", userExtra, callback);
    }

    /**
     * 通知渠道玩家下线
     */
    public void playerOffline() {
        handler.invoke("ejoysdk_gangplank", "player_offline");
    }

    /**
     * 上报玩家数据
     * @param info 游戏自定义content
     */
    public void setPlayerInfo(JSONObject info, String event, SetPlayerInfoCallback callback) {
        // The single-argument overload further down sends set_player_info to native.core.login
        // instead, so the two overloads reach different modules.
        handler.invoke("ejoysdk_gangplank", "set_player_info", info, event, callback);
    }

    /**
     * 获取多个玩家信息
     */
    public void getPlayers(String serverRoles, GetPlayersCallback callback) {
        handler.invoke("ejoysdk_gangplank", "get_players", serverRoles, callback);
    }

    /**
     * 读取当前玩家的账户信息
     */
    public void getSelfAccountInfo(GetSelfAccountInfoCallback callback) {
        handler.invoke("player.player_info", "get_self_account_info", callback);
    }

    /**
     * 异步获取玩家信息
     */
    public void getPlayerInfos(String[] accounts, JSONObject options, GetPlayerInfosCallback callback) {
        // The accounts array and options are passed as they are; GetPlayerInfosCallback treats a
        // true value at index 0 as success.
        handler.invoke("native.modules.player", "get_player_infos", accounts, options, callback);
    }

    /**
     * The host server and time are forwarded to the player info cache module; no reply is
     * requested.
     */
    public void setSceneExpireTime(String hostServer, int time) {
        handler.invoke("player.player_info_cache", "set_scene_expire_time", hostServer, time);
    }

    /**
     * 获取举报类型
     */
    public void getReportTypes(GetReportTypesCallback callback) {
        handler.invoke("server_api.ejoysdk_report_mailbox", "get_report_types", callback);
    }

    /**
     * 举报信息操作接口
     * @param serverID 区服ID
     * @param friendRole 玩家角色ID
     * @param selfRole 玩家角色ID
     * @param extra 额外信息
     * @param attachments 玩家附件
     * @param callback ReportCallback 回调
     */
    public void report(String serverID, String friendRole, String selfRole, JSONObject extra, JSONObject[] attachments, ReportCallback callback) {
        // All six arguments are passed positionally, so their order must match what the report
        // function expects.
        handler.invoke("server_api.ejoysdk_report_mailbox", "report", serverID, friendRole, selfRole, extra, attachments, callback);
    }

    /**
     * Callback that reports a single success flag; a failed call reaches onFailure with no
     * arguments.
     */
    public abstract static class CompletionCallback extends SdkCallback<JSONArray> {
        /**
         * 返回信息
         * @param result 返回结果
         */
        public abstract void onResult(boolean result);

        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // optBoolean returns false when index 0 is missing or not a boolean, so an empty
                // array reports false.
                onResult(args.optBoolean(0));
            } catch (Exception ex) {
                // An exception thrown by the subclass's onResult is caught here and only logged,
                // so it never reaches the caller.
                Log.w("User", "CompletionCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        /**
         * This is a no-op by default; override it to react when onFail is called.
         */
        public void onFailure() {
        }

        @Override
        public final void onFail(int code, String msg) {
            // The code and message from onFail are dropped here.
            onFailure();
        }

        @Override
        public final boolean isRetained() {return false;}
    }

    /**
     * The callback expects a reply of the form [finished, players] on success and [flag, code,
     * message] otherwise.
     */
    public abstract static class GetPlayersCallback extends SdkCallback<JSONArray> {
        /**
         * 获取结果
         * @param result 获取结果
         * @param players 玩家信息
         */
        public abstract void onResult(boolean result, JSONArray players);
        public void onFailure(boolean success, int code, String msg) {}

        @Override
        public final void onSuccess(JSONArray args) {
            try {
                // Index 1 is read as the players array here but as an int code in the failure
                // branch below, depending on the flag at index 0.
                boolean isFinished = args.optBoolean(0);
                JSONArray players = args.optJSONArray(1);
                // Only a true flag reaches onResult; for example, [true, [p1, p2]] yields
                // onResult(true, [p1, p2]).
                if (isFinished) {
                    onResult(isFinished, players);
                    return;
                }
            } catch (Exception ex) {
                Log.w("User", "GetPlayersCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
            // The method reaches this line when the flag is false or when onResult threw. For
            // example, [false, 5, "denied"] gives onFailure(false, 5, "denied"), and missing
            // entries become false, 0 and "". After an exception in onResult, the first argument
            // is true.
            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            // A failed invoke does not pass on its own code and message; subclasses always see
            // false, 0 and null here.
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {return false;}
    }

    /**
     * The success shape is [true, object]; it follows the same flag-then-fallback rule as
     * GetPlayersCallback.
     */
    public abstract static class GetPlayerInfosCallback extends SdkCallback<JSONArray> {
        /**
         * 获取结果
         * @param ret 获取结果
         * @param playerinfos 玩家信息
         */
        public abstract void onResult(boolean ret, JSONObject playerinfos);
        public void onFailure(boolean success, int code, String msg) {}

        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean ret = args.optBoolean(0);
                // optJSONObject returns null when index 1 is absent or is not an object, so
                // onResult can receive null even on success.
                JSONObject data = args.optJSONObject(1);
                if (ret) {
                    onResult(ret, data);
                    return;
                }
            } catch (Exception ex) {
                Log.w("User", "GetPlayerInfosCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {return false;}
    }

    /**
     * Unlike the flag-checking callbacks, this one calls onResult whatever the flag at index 0 is.
     * The rawData argument may be null.
     */
    public abstract static class SetPlayerInfoCallback extends SdkCallback<JSONArray> {
        /**
         * 返回设置结果
         * @param result 设置结果
         * @param rawData 返回数据
         */
        public abstract void onResult(boolean result, JSONObject rawData);
        /**
         * onFailure runs only when onFail is called; a false result goes to onResult instead.
         */
        public void onFailure() {}

        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean result = args.optBoolean(0);
                JSONObject rawData = args.optJSONObject(1);
                onResult(result, rawData);
            } catch (Exception ex) {
                Log.w("User", "SetPlayerInfoCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {return false;}
    }

    /**
     * The reply has the shape [true, playerInfo] on success and [flag, code, message] otherwise.
     * An exception in onResult also falls through to onFailure.
     */
    public abstract static class GetSelfAccountInfoCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean result, JSONObject playerInfo);
        public void onFailure(boolean success, int code, String msg) {}

        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean result = args.optBoolean(0);
                JSONObject playerInfo = args.optJSONObject(1);
                if (result) {
                    onResult(result, playerInfo);
                    return;
                }
            } catch (Exception ex) {
                Log.w("User", "GetSelfAccountInfoCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {return false;}
    }

    /**
     * This uses the same flag-then-fallback pattern, with the types object at index 1.
     */
    public abstract static class GetReportTypesCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean result, JSONObject typesInfo);
        public void onFailure(boolean success, int code, String msg) {}

        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean result = args.optBoolean(0);
                JSONObject typesInfo = args.optJSONObject(1);
                if (result) {
                    onResult(result, typesInfo);
                    return;
                }
            } catch (Exception ex) {
                Log.w("User", "GetReportTypesCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {return false;}
    }

    /**
     * The reply carries only a flag at index 0; when it is false, indices 1 and 2 supply the code
     * and message for onFailure.
     */
    public abstract static class ReportCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean result);
        public void onFailure(boolean success, int code, String msg) {}

        @Override
        public final void onSuccess(JSONArray args) {
            try {
                boolean result = args.optBoolean(0);
                if (result) {
                    onResult(result);
                    return;
                }
            } catch (Exception ex) {
                Log.w("User", "ReportCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
            onFailure(args.optBoolean(0), args.optInt(1), args.optString(2));
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure(false, 0, null);
        }

        @Override
        public final boolean isRetained() {return false;}
    }

    /**
     * 退出
     */
    public void exit() {
        // The call takes no arguments and asks for no reply.
        handler.invoke("ejoysdk_gangplank", "exit");
    }

    /**
     * 设置玩家信息
     */
    public void setPlayerInfo(JSONObject info) {
        // Sends the info object to native.core.login without a callback, unlike the three-argument
        // setPlayerInfo.
        handler.invoke("native.core.login", "set_player_info", info);
    }

    /**
     * 进入游戏
     */
    public void enterGame(JSONObject info) {
        handler.invoke("native.core.login", "enter_game", info);
    }

    /**
     * Calls the same app_reviews function as appReviews, but without a callback, so no result is
     * delivered.
     */
    public void appstoreScore() {
        handler.invoke("ejoysdk", "app_reviews");
    }

    public void appstoreWriteComment(String id) {
        handler.invoke("ejoysdk", "comment_app", id);
    }

    /**
     * 显示协议面板
     */
    public void showAgreement(String type, JSONObject option) {
        handler.invoke("agreement.ejoysdk_agreement", "show_agreement", type, option);
    }

    /**
     * 是否支持评分
     */
    public boolean supportAppReviews() {
        // The handler is asked for a Boolean, which is then unboxed to the primitive return type.
        return handler.syncInvoke("ejoysdk", "support_app_reviews", Boolean.class);
    }

    /**
     * 异步检查是否能显示评分
     */
    public void asyncSupportAppReviews(AsyncSupportAppReviewsCallback callback) {
        // The answer arrives as the boolean at index 0 of the callback array.
        handler.invoke("ejoysdk", "async_support_app_reviews", callback);
    }

    /**
     * 应用评分
     */
    public void appReviews(AppReviewsCallback callback) {
        // AppReviewsCallback passes the object at index 0 to onResult.
        handler.invoke("ejoysdk", "app_reviews", callback);
    }

    /**
     * 扫码授权
     */
    public void qrcodeScanWithGrant() {
        handler.invoke("qrcode.ejoysdk_qrcode", "qrcode_scan_with_grant");
    }

    /**
     * Callback with no success flag: onResult receives index 0 as a JSONObject, or null if it is
     * absent or not an object. onFail always leads to onFailure with no arguments.
     */
    public abstract static class AsyncGetPlayerInfoCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                onResult(args.optJSONObject(0));
            } catch (Exception ex) {
                Log.w("User", "AsyncGetPlayerInfoCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        public void onFailure() {
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {return false;}

        public abstract void onResult(JSONObject data);
    }

    /**
     * This has the same shape as AsyncGetPlayerInfoCallback and is used by asyncGetUserinfo.
     */
    public abstract static class AsyncGetUserinfoCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                onResult(args.optJSONObject(0));
            } catch (Exception ex) {
                Log.w("User", "AsyncGetUserinfoCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        public void onFailure() {
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {return false;}

        public abstract void onResult(JSONObject data);
    }

    /**
     * This has the same shape again, used by asyncGetUsercenterinfo; an exception in onResult is
     * only logged.
     */
    public abstract static class AsyncGetUsercenterinfoCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                onResult(args.optJSONObject(0));
            } catch (Exception ex) {
                Log.w("User", "AsyncGetUsercenterinfoCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        public void onFailure() {
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {return false;}

        public abstract void onResult(JSONObject data);
    }

    /**
     * onResult receives optBoolean(0), so a missing or non-boolean value is reported as false
     * rather than as a failure.
     */
    public abstract static class AsyncCanShowUserCenterCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                onResult(args.optBoolean(0));
            } catch (Exception ex) {
                Log.w("User", "AsyncCanShowUserCenterCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        public void onFailure() {
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {return false;}

        public abstract void onResult(boolean data);
    }

    /**
     * onResult receives index 0 as a JSONObject and may receive null.
     */
    public abstract static class AppReviewsCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                onResult(args.optJSONObject(0));
            } catch (Exception ex) {
                Log.w("User", "AppReviewsCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        public void onFailure() {
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {return false;}

        public abstract void onResult(JSONObject data);
    }

    /**
     * This mirrors AsyncCanShowUserCenterCallback: an absent value at index 0 becomes false, and
     * onFail leads to onFailure with no arguments.
     */
    public abstract static class AsyncSupportAppReviewsCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray args) {
            try {
                onResult(args.optBoolean(0));
            } catch (Exception ex) {
                Log.w("User", "AsyncSupportAppReviewsCallback#onSuccess exception found, msg: " + ex.getMessage());
            }
        }

        public void onFailure() {
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {return false;}

        public abstract void onResult(boolean data);
    }
}
