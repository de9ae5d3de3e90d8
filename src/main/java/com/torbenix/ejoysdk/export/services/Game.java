/*
 * Gives the game one entry point into SDK features such as account events, push notifications,
 * announcements, surveys, event logging and crash reporting. Each request method passes a module
 * string, a function string and its arguments to the handler inherited from Service, and never
 * reads a return value. Results come back later as a JSONArray to one of the nested SdkCallback
 * subclasses. Each subclass reads the array by position with the org.json opt accessors and hands
 * typed values to an abstract onResult or an overridable onFailure. The two HashMap subclasses,
 * AccountListener and PushListener, bundle several of these callbacks under string keys so that
 * init and pushInit can register a whole set of event handlers in one call.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game 服务相关 API 接口.
 * 
 */
public class Game extends Service{
    /**
     * The handler field used by every request method comes from Service, not from this class, so
     * the ISDK passed here decides where each invoke call goes.
     */
    public Game(ISDK sdk) {
        super(sdk);
    }
    
    /**
     * 注册账号相关回调监听器
     * @param config 额外参数
     * @param accountListener 注册账号回调 @see {@link Game.AccountListener}
     * @param callback 请求回调 @see {@link Game.InitCallback}
     */
    public void init(JSONObject config, AccountListener accountListener, InitCallback callback)
    {
        // Sends config, then the AccountListener map, then the one-shot InitCallback, in that
        // order. The map carries eight adapters whose isRetained returns true, while InitCallback
        // returns false, so account events and the init outcome travel separately.
        handler.invoke("native.core.init", "init", config, accountListener, callback);
    }

    /**
     * Reads only element 0 of the result array. The final onSuccess, onFail and isRetained
     * overrides stop subclasses from changing how the array is parsed; they can only supply
     * onResult and, optionally, onFailure.
     */
    public abstract static class InitCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            // There is no success gate here. optBoolean(0) yields false when the array is empty or
            // element 0 is not a boolean, so [] reaches onResult(false) instead of onFailure.
            try {
                boolean success = v.optBoolean(0);
                onResult(success);
            } catch (Exception e) {
                // Any exception, including one thrown by the subclass's own onResult, stops here
                // and is only logged, so neither onFailure nor the caller sees it.
                Log.w("Game", "InitCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            // The error code and message from the SDK side are dropped, because onFailure takes no
            // arguments.
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            // Request callbacks in this file return false here, while the event listener classes
            // registered through the two maps return true.
            return false;
        }


        /**
         * An empty default, so a subclass that only cares about success does not have to override
         * it.
         */
        public void onFailure() {

        }

        /**
         * 初始化结果回调
         * 
         * @param success 是否成功
         */
        public abstract void onResult(boolean success);;
    }

    public void pushInit(PushListener listener)
    {
        // Only the PushListener map is sent. Its seven callbacks each return true from isRetained,
        // so they stay registered to report repeated notifications.
        handler.invoke("native.core.init", "push_init", listener);
    }

    /**
     * Expects the layout [title, message, extra]. Missing strings become "" through optString, and
     * a missing or non-object extra becomes null. For example, ["Hi","Body"] gives
     * onResult("Hi","Body",null).
     */
    public abstract static class OnServerNotification extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            // A throwing onResult is caught and logged just below, so one bad notification handler
            // does not propagate an exception back into the SDK call path.
            try {
                String title = v.optString(0);
                String message = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                onResult(title, message, extra);
            } catch (Exception e) {
                Log.w("Game", "OnServerNotification#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            // Unlike the account listeners, the notification callbacks pass no code or message to
            // onFailure.
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            // Returns true, as every notification callback here does, so the same instance can
            // receive many notifications.
            return true;
        }


        public void onFailure() {

        }

        public abstract void onResult(String title, String message, JSONObject extra);;
    }

    /**
     * Parses the same [title, message, extra] layout as OnServerNotification. It is a separate
     * type only so that PushListener can route it to onServerNotificationOpen.
     */
    public abstract static class OnServerNotificationOpen extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                String title = v.optString(0);
                String message = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                onResult(title, message, extra);
            } catch (Exception e) {
                Log.w("Game", "OnServerNotificationOpen#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        public abstract void onResult(String title, String message, JSONObject extra);;
    }

    /**
     * Uses the same three-element layout again. PushListener routes it to
     * onServerNotificationInApp under the key "on_server_notification_in_app".
     */
    public abstract static class OnServerNotificationInApp extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                String title = v.optString(0);
                String message = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                onResult(title, message, extra);
            } catch (Exception e) {
                Log.w("Game", "OnServerNotificationInApp#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        public abstract void onResult(String title, String message, JSONObject extra);;
    }

    /**
     * Reads the same three positions as the notification callbacks. PushListener maps it to
     * onServerMessage under "on_server_message".
     */
    public abstract static class OnServerMessage extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                String title = v.optString(0);
                String message = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                onResult(title, message, extra);
            } catch (Exception e) {
                Log.w("Game", "OnServerMessage#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        public abstract void onResult(String title, String message, JSONObject extra);;
    }

    /**
     * Parses [title, message, extra] like the server variants. The only difference is the
     * PushListener key it is stored under.
     */
    public abstract static class OnLocalNotification extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                String title = v.optString(0);
                String message = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                onResult(title, message, extra);
            } catch (Exception e) {
                Log.w("Game", "OnLocalNotification#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        public abstract void onResult(String title, String message, JSONObject extra);;
    }

    /**
     * Also uses the three-element layout, with missing strings as "" and a missing extra as null,
     * before delegating through PushListener to onLocalNotificationOpen.
     */
    public abstract static class OnLocalNotificationOpen extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                String title = v.optString(0);
                String message = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                onResult(title, message, extra);
            } catch (Exception e) {
                Log.w("Game", "OnLocalNotificationOpen#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        public abstract void onResult(String title, String message, JSONObject extra);;
    }

    /**
     * The last of the seven notification parsers. The layout and the catch-and-log behaviour are
     * the same as the others.
     */
    public abstract static class OnLocalNotificationInApp extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                String title = v.optString(0);
                String message = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                onResult(title, message, extra);
            } catch (Exception e) {
                Log.w("Game", "OnLocalNotificationInApp#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        public abstract void onResult(String title, String message, JSONObject extra);;
    }

    /**
     * Maps seven fixed string keys to callback adapters, and each adapter forwards its parsed
     * fields to one abstract method of this class. A subclass only implements those methods; the
     * map itself is what pushInit passes on.
     */
    public abstract static class PushListener extends HashMap<String,Object>
    {
        public PushListener()
        {
            // The anonymous adapters capture this PushListener instance, so a call to
            // onServerNotification inside them reaches the subclass's override, not the adapter's
            // own onResult.
            put("on_server_notification", new OnServerNotification(){
                public void onResult(String title, String message, JSONObject extra)
                {
                    onServerNotification(title, message, extra);
                }
            });

            put("on_server_notification_open", new OnServerNotificationOpen(){
                public void onResult(String title, String message, JSONObject extra)
                {
                    onServerNotificationOpen(title, message, extra);
                }
            });

            put("on_server_notification_in_app", new OnServerNotificationInApp(){
                public void onResult(String title, String message, JSONObject extra)
                {
                    onServerNotificationInApp(title, message, extra);
                }
            });

            put("on_local_notification", new OnLocalNotification(){
                public void onResult(String title, String message, JSONObject extra)
                {
                    onLocalNotification(title, message, extra);
                }
            });
            
            put("on_local_notification_open", new OnLocalNotificationOpen(){
                public void onResult(String title, String message, JSONObject extra)
                {
                    onLocalNotificationOpen(title, message, extra);
                }
            });

            put("on_local_notification_in_app", new OnLocalNotificationInApp(){
                public void onResult(String title, String message, JSONObject extra)
                {
                    onLocalNotificationInApp(title, message, extra);
                }
            });

            // Because HashMap keeps one value per key, calling put again with any of these keys
            // after construction would replace the adapter and disconnect the matching abstract
            // method.
            put("on_server_message", new OnServerMessage(){
                public void onResult(String title, String message, JSONObject extra)
                {
                    onServerMessage(title, message, extra);
                }
            });
        }

        /**
         * 通知推送回调
         * 收到通告后通过该回调通知游戏
         * 
         * @param title 推送通告的标题
         * @param message 推送通告的内容
         * @param extra 推送自定义数据
         */
        public abstract void onServerNotification(String title, String message, JSONObject extra);

        /**
         * 通知推送点开回调
         * 收到通告后通过该回调通知游戏
         * 
         * @param title 推送通告的标题
         * @param message 推送通告的内容
         * @param extra 推送自定义数据
         */
        public abstract void onServerNotificationOpen(String title, String message, JSONObject extra);

        /**
         * 应用内接收通知推送回调
         * 收到通告后通过该回调通知游戏
         * 
         * @param title 推送通告的标题
         * @param message 推送通告的内容
         * @param extra 推送自定义数据
         */
        public abstract void onServerNotificationInApp(String title, String message, JSONObject extra);

        /**
         * 本地推送回调
         * 收到本地通告后通过该回调通知游戏
         * 
         * @param title 本地推送通告的标题
         * @param message 本地推送通告的内容
         * @param extra 本地推送自定义数据
         */
        public abstract void onLocalNotification(String title, String message, JSONObject extra);
        
        /**
         * 本地推送点开回调
         * 收到本地通告后通过该回调通知游戏
         * 
         * @param title 本地推送通告的标题
         * @param message 本地推送通告的内容
         * @param extra 本地推送自定义数据
         */
        public abstract void onLocalNotificationOpen(String title, String message, JSONObject extra);

        /**
         * 应用内接收本地推送回调
         * 收到本地通告后通过该回调通知游戏
         * 
         * @param title 本地推送通告的标题
         * @param message 本地推送通告的内容
         * @param extra 本地推送自定义数据
         */
        public abstract void onLocalNotificationInApp(String title, String message, JSONObject extra);

        /**
         * 透传消息推送回调
         * 收到消息推送后通过该回调通知游戏
         * 
         * @param title 推送消息的标题
         * @param message 推送消息的内容
         * @param extra 推送自定义数据
         */
        public abstract void onServerMessage(String title, String message, JSONObject extra);
    }
    /**
     * 注册账号相关监听接口
     */
    public abstract static class AccountListener extends HashMap<String,Object>
    {
        /**
         * 静默登录回调
         * 
         * @param success 是否登录成功
         * @param loka_id 登录成功返回的账号ID
         * @param extra 附带信息
         */
        public abstract void acquireListener(boolean success, String loka_id, JSONObject extra);

        /**
         * Called with the failure layout AcquireListener reads, [success, errcode, errmsg]. When
         * the SDK reports the error through onFail, the values are false, 0 and null instead.
         */
        public abstract void acquireFailListener(boolean success, int errcode, String errmsg);
        
        /**
         * 登录验证回调
         * 
         * @param success 验证是否成功
         * @param loka_id 身份ID
         * @param ticket 游戏服务器验证ticket
         * @param verify_token token
         */
        public abstract void authListener(boolean success, String loka_id, byte[] ticket, String verify_token);

        /**
         * Receives [success, errcode, errmsg, extra] from AuthListener's fallback, or false, 0,
         * null and null when the SDK side calls onFail.
         */
        public abstract void authFailListener(boolean success, int errcode, String errmsg, JSONObject extra);

        /**
         * 排队信息回调
         * 
         * @param queue_id 排队编号
         * @param order_position 排队位置
         */
        public abstract void queueListener(String queue_id, int order_position);
        
        /**
         * 支付通知回调
         * 
         * @param success 支付是否成功
         * @param message 支付结果消息
         * @param extra 支付结果
         */
        public abstract void payListener(boolean success, String message, JSONObject extra);

        /**
         * Its five arguments mirror PayListener's failure layout, where message sits before
         * errcode at positions 1 and 2.
         */
        public abstract void payFailListener(boolean success, String message, int errcode, String errmsg, JSONObject extra);
        
        /**
         * 账号切换或者退出成功回调
         */
        public abstract void logoutListener();

        /**
         * 监听退出事件
         * 
         * @param is_manual 是否确定退出当前游戏
         */
        public abstract void exitListener(boolean is_manual);

        /**
         * 绑定手机
         * 
         * @param mobile 手机号
         */
        public abstract void bindListener(String mobile);

        /**
         * AppVersion UpdateAlert
         * 
         * @param extra 更新弹窗信息
         */
        public abstract void appVersionUpdateAlertListener(JSONObject extra);

        /**
         * Fills the map with eight entries, one per event key, and each entry adapts a typed
         * callback to the abstract methods above. The keys and callback types must stay paired,
         * because each callback parses its own array layout.
         */
        public AccountListener()
        {
            // The acquire adapter forwards both outcomes: onResult for a successful result and
            // onFailure for the error layout or an SDK-side failure.
            put("acquire_listener", new AcquireListener(){
                @Override
                public void onResult(boolean success, String loka_id, JSONObject extra)
                {
                    acquireListener(success, loka_id, extra);
                }
                @Override
                public void onFailure(boolean success, int errcode, String errmsg)
                {
                    acquireFailListener(success, errcode, errmsg);
                }
            });
            // The auth adapter passes the ticket as raw bytes. Its failure path adds a JSONObject
            // that the acquire path lacks.
            put("auth_listener", new AuthListener(){
                @Override
                public void onResult(boolean success, String loka_id, byte[] ticket, String verify_token)
                {
                    authListener(success, loka_id, ticket, verify_token);
                }
                @Override
                public void onFailure(boolean success, int errcode, String errmsg, JSONObject extra)
                {
                    authFailListener(success, errcode, errmsg, extra);
                }
            });
            put("queue_listener", new QueueListener(){
                @Override
                public void onResult(String queue_id, int order_position)
                {
                    queueListener(queue_id, order_position);
                }
            });
            // The pay adapter's failure method has the widest signature in the map: success,
            // message, errcode, errmsg and extra.
            put("pay_listener", new PayListener(){
                @Override
                public void onResult(boolean success, String message, JSONObject extra)
                {
                    payListener(success, message, extra);
                }
                @Override
                public void onFailure(boolean success, String message, int errcode, String errmsg, JSONObject extra)
                {
                    payFailListener(success, message, errcode, errmsg, extra);
                }
            });
            // The logout adapter carries no data, since LogoutListener ignores the array contents.
            put("logout_listener", new LogoutListener(){
                @Override
                public void onResult()
                {
                    logoutListener();
                }
            });
            put("exit_listener", new ExitListener(){
                @Override
                public void onResult(boolean is_manual)
                {
                    exitListener(is_manual);
                }
            });
            put("bind_listener", new BindListener(){
                @Override
                public void onResult(String mobile)
                {
                    bindListener(mobile);
                }
            });

            // The update-alert adapter passes only element 0 of its array, as a JSONObject, to
            // appVersionUpdateAlertListener.
            put("app_version_update_alert_listener", new AppVersionUpdateAlertListener(){
                @Override
                public void onResult(JSONObject extra)
                {
                    appVersionUpdateAlertListener(extra);
                }
            });
        }
    }

    /**
     * The success and failure layouts differ. Success is [true, loka_id, extra], while failure is
     * [false, errcode, errmsg] with an int at position 1.
     */
    public abstract static class AcquireListener extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String loka_id = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                // onResult runs only when element 0 is true. Otherwise control falls out of the
                // try and onFailure re-reads the array with the failure layout, so [false, 1001,
                // "denied"] gives onFailure(false, 1001, "denied"). If onResult itself throws, the
                // exception is logged and onFailure still runs afterwards.
                if (success) {
                    onResult(success, loka_id, extra);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "AcquireListener#onSuccess exception found, msg: " + e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            // SDK-level failures have no code or message here, so they arrive as false, 0 and
            // null, which a handler can tell apart from a reported error only by errcode 0 or
            // errmsg null.
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }
        /**
         * 静默登录回调
         * 
         * @param success 是否登录成功
         * @param loka_id 登录成功返回的账号ID
         * @param extra 保留中台传递字段
         */
        public abstract void onResult(boolean success, String loka_id, JSONObject extra);;
    }

    /**
     * The success layout is [true, loka_id, ticket, verify_token] and the failure layout is
     * [false, errcode, errmsg, extra], read only through the fallback after the try.
     */
    public abstract static class AuthListener extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String loka_id = v.optString(1);
                // The cast needs element 2 to be a byte[]. A null element passes through as null,
                // but any other type throws ClassCastException, which is logged and then reported
                // through onFailure.
                byte[] ticket = (byte[]) v.opt(2);
                String verify_token = v.optString(3);
                if (success) {
                    onResult(success, loka_id, ticket, verify_token);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "AuthListener#onSuccess exception found, msg: " + e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2), v.optJSONObject(3));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            // All four failure values are defaults, so extra is null whenever the SDK side reports
            // a failure.
            onFailure(false, 0, null, null);
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure(boolean success, int errcode, String errmsg, JSONObject json) {

        }

        /**
         * 登录验证回调
         * 
         * @param success 验证是否成功
         * @param loka_id 身份ID
         * @param ticket 游戏服务器验证ticket
         * @param verify_token token
         */
        public abstract void onResult(boolean success, String loka_id, byte[] ticket, String verify_token);;
    }

    /**
     * Reads [queue_id, order_position] with no success flag, so every result reaches onResult.
     */
    public abstract static class QueueListener extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                String queue_id = v.optString(0);
                // optInt gives 0 when the position is missing or not numeric, so 0 can mean either
                // the first place or no value.
                int order_position = v.optInt(1);
                onResult(queue_id, order_position);
            } catch (Exception e) {
                Log.w("Game", "QueueListener#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        /**
         * 排队信息回调
         * 
         * @param queue_id 排队编号
         * @param order_position 排队序号
         */
        public abstract void onResult(String queue_id, int order_position);;
    }

    /**
     * On success, position 1 holds a message string and position 2 an extra object. In the failure
     * layout, position 1 is still the message but position 2 becomes errcode, followed by errmsg
     * and an extra object.
     */
    public abstract static class PayListener extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String message = v.optString(1);
                JSONObject extra = v.optJSONObject(2);
                // Only a true element 0 reaches onResult. For example, [false, "cancelled", 3,
                // "user", {}] leads to onFailure(false, "cancelled", 3, "user", {}).
                if (success) {
                    onResult(success, message, extra);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "PayListener#onSuccess exception found, msg: " + e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optString(1), v.optInt(2), v.optString(3), v.optJSONObject(4));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            // The order of the default values follows the onFailure signature: false, then a null
            // message, 0, a null errmsg and a null object.
            onFailure(false, null, 0, null, null);
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure(boolean success, String message, int errcode, String errmsg,
                JSONObject json) {

        }

        /**
         * 支付通知回调
         * 
         * @param success 支付是否成功
         * @param message 支付结果消息
         * @param extra 支付结果
         */
        public abstract void onResult(boolean success, String message, JSONObject extra);;
    }

    /**
     * The array contents are never read, so even an empty or malformed result triggers onResult.
     */
    public abstract static class LogoutListener extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                // Any exception from the subclass's onResult is only logged.
                onResult();
            } catch (Exception e) {
                Log.w("Game", "LogoutListener#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        /**
         * 注销回调
         */
        public abstract void onResult();;
    }

    /**
     * Reads one boolean at position 0, which defaults to false when it is absent, and passes it
     * through without gating.
     */
    public abstract static class ExitListener extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                // An empty array therefore reports is_manual as false, not a failure.
                boolean is_manual = v.optBoolean(0);
                onResult(is_manual);
            } catch (Exception e) {
                Log.w("Game", "ExitListener#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        /**
         * 监听退出事件
         * 
         * @param is_manual 是否确定退出当前游戏
         */
        public abstract void onResult(boolean is_manual);;
    }

    /**
     * Reads one string at position 0 and calls onResult for every result, even an empty one.
     */
    public abstract static class BindListener extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                // A missing value arrives as "" from optString, never as null.
                String mobile = v.optString(0);
                onResult(mobile);
            } catch (Exception e) {
                Log.w("Game", "BindListener#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        /**
         * 绑定手机
         * 
         * @param mobile 手机号
         */
        public abstract void onResult(String mobile);;
    }

    /**
     * Success is [true, extra], with the server data at position 1. Otherwise the fallback reads
     * [false, errcode, errmsg].
     */
    public abstract static class GetServerInfoListCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                JSONObject extra = v.optJSONObject(1);
                // When the flag is false, onFailure reads position 1 with optInt, which gives 0 if
                // that slot holds an object rather than a number.
                if (success) {
                    onResult(success, extra);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "GetServerInfoListCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * 获取分区信息
         * 
         * @param success 是否请求正常(true:有响应)
         * @param extra 服务器信息JsonObject
         */
        public abstract void onResult(boolean success, JSONObject extra);;
    }

    /**
     * Uses the same gate and layouts as GetServerInfoListCallback, and is paired with
     * getMyServerInfo instead of getServerInfoList.
     */
    public abstract static class GetMyServerInfoCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                JSONObject extra = v.optJSONObject(1);
                if (success) {
                    onResult(success, extra);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "GetMyServerInfoCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * 获取分区信息
         * 
         * @param success 是否请求正常(true:有响应)
         * @param extra 服务器信息JsonObject
         */
        public abstract void onResult(boolean success, JSONObject extra);;
    }

    /**
     * Reads one JSONObject from position 0. It is null when the slot is absent or holds a
     * non-object, and is passed on without gating.
     */
    public abstract static class AppVersionUpdateAlertListener extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                // The listener has no way to report an error itself. Only the SDK-side onFail
                // reaches onFailure.
                JSONObject extra = v.optJSONObject(0);
                onResult(extra);
            } catch (Exception e) {
                Log.w("Game", "AppVersionUpdateAlertListener#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return true;
        }


        public void onFailure() {

        }

        /**
         * APP版本更新弹窗
         * 
         * @param extra 版本信息JsonObject
         */
        public abstract void onResult(JSONObject extra);;
    }

    //请求sdk中台获取公告
    public void getAnnouncement(String type, String[] area, String language, AnnouncementCallback c, JSONObject extra) {
         // getAnnouncement, getAnnouncementWithBadge, getTicket and showAnnouncement all take
         // type, area, language, callback and extra in this order and differ only in the function
         // string. This one sends "ticket_detail".
         handler.invoke("ejoysdk_launcher", "ticket_detail", type, area, language, c, extra);
    }

    /**
     * Reads [success, extra, title, content] and forwards all four even when success is false, so
     * subclasses must check the flag themselves.
     */
    public abstract static class AnnouncementCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String extra = v.optString(1);
                String title = v.optString(2);
                String content = v.optString(3);
                // Strings missing from the array arrive as "". A failed request such as [false]
                // gives onResult(false, "", "", "").
                onResult(success, extra, title ,content);
            } catch (Exception e) {
                Log.w("Game", "AnnouncementCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure() {

        }

        /**
         * 请求公告成功回调
         * 
         * @param success 是否成功
         * @param extra 中台参数
         * @param title 公告标题
         * @param content 公告内容
         */
        public abstract void onResult(boolean success, String extra, String title, String content);;
    }

    //请求sdk中台获取公告带未读记录
    public void getAnnouncementWithBadge(String type, String[] area, String language, AnnouncementBadgeCallback c, JSONObject extra) {
        // Identical to getAnnouncement except that it calls "ticket_detail_with_badge" and takes
        // an AnnouncementBadgeCallback.
        handler.invoke("ejoysdk_launcher", "ticket_detail_with_badge", type, area, language, c, extra);
   }

    /**
     * Parses exactly the same four positions as AnnouncementCallback without gating. It exists as
     * its own type for the badge request.
     */
    public abstract static class AnnouncementBadgeCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String extra = v.optString(1);
                String title = v.optString(2);
                String content = v.optString(3);
                onResult(success, extra, title ,content);
            } catch (Exception e) {
                Log.w("Game", "AnnouncementBadgeCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure() {

        }

        /**
         * 请求公告成功回调
         *
         * @param success 是否成功
         * @param extra 中台参数
         * @param title 公告标题
         * @param content 公告内容
         */
        public abstract void onResult(boolean success, String extra, String title, String content);;
    }

    /**
     * Sends the same argument list as getAnnouncement to the "ticket" function, with a callback
     * that expects a ticket string back.
     */
    public void getTicket(String type, String[] area, String language, AnnouncementTicketCallback c, JSONObject extra) {
        handler.invoke("ejoysdk_launcher", "ticket", type, area, language, c, extra);
    }

    /**
     * Reads [success, ticket, msg] and forwards them whatever the flag's value.
     */
    public abstract static class AnnouncementTicketCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String ticket = v.optString(1);
                String msg = v.optString(2);
                // When only the flag is present, ticket and msg both arrive as "".
                onResult(success, ticket, msg);
            } catch (Exception e) {
                Log.w("Game", "AnnouncementTicketCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure() {

        }

        /**
         * 请求公告成功回调
         * 
         * @param success 业务层是否请求成功
         * @param ticket ticket码
         * @param msg 业务层请求成功/错误信息
         */
        public abstract void onResult(boolean success, String ticket, String msg);;
    }

    /**
     * Success is [true, ticket, msg, code], but the fallback reads [false, errcode, errmsg], so
     * errcode comes from position 1, where success carries the ticket.
     */
    public abstract static class ShowAnnouncementCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String ticket = v.optString(1);
                String msg = v.optString(2);
                int code = v.optInt(3);
                // onResult therefore always sees success as true, and a code of 0 when position 3
                // is missing.
                if (success) {
                    onResult(success, ticket, msg, code);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "ShowAnnouncementCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * 展示公告成功回调
         * 
         * @param success 是否成功
         * @param ticket ticket
         * @param msg 业务层成功/失败信息
         * @param code 错误码
         */
        public abstract void onResult(boolean success, String ticket, String msg, int code);;
    }

    /**
     * Pairs with ShowAnnouncementCallback and shares the type, area, language, callback, extra
     * argument order of the other announcement calls.
     */
    public void showAnnouncement(String type, String[] area, String language, ShowAnnouncementCallback c, JSONObject extra) {
        handler.invoke("ejoysdk_launcher", "show_ticket_detail", type, area, language, c, extra);
    }

    public void showRealnamePopup(JSONObject params, ShowRealnamePopupCallback c)
    {
        // The params object goes before the callback here, the reverse of the announcement calls,
        // where the callback comes after the area and language.
        handler.invoke("realname.ejoysdk_popup_handler", "show_popup_with_config", params, c);
    }

    /**
     * Reads only the flag at position 0. A false flag, or an exception from onResult, leads to
     * onFailure with errcode from position 1 and errmsg from position 2.
     */
    public abstract static class ShowRealnamePopupCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                // The gate means onResult(false) never happens; a subclass can rely on success
                // being true inside it.
                if (success) {
                    onResult(success);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "ShowRealnamePopupCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * 展示成功回调
         * 
         * @param success 展示是否成功
         */
        public abstract void onResult(boolean success);;
    }

    /**
     * 展示自定义客服页面
     * @param config 参数
     * @param c 回调 @see {@link Game.ShowCustomServiceCallback}
     */
    public void showCustomService(JSONObject config, ShowCustomServiceCallback c)
    {
        // Sends the config object and the callback to "show_custom_service" with no other
        // arguments.
        handler.invoke("custom.ejoysdk_custom_service", "show_custom_service", config, c);
    }

    /**
     * Uses the same single-flag gate as ShowRealnamePopupCallback, so a false or missing flag is
     * reported through onFailure.
     */
    public abstract static class ShowCustomServiceCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                if (success) {
                    onResult(success);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "ShowCustomServiceCallback#onSuccess exception found, msg: " + e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * @param success 展示是否成功
         */
        public abstract void onResult(boolean success);;
    }

    public void getServerList(String[] area, ServicelistCallback c) {
        // Sends only the area array and the callback, with no type or language, to
        // "server_list_ticket_detail_v2".
        handler.invoke("ejoysdk_launcher", "server_list_ticket_detail_v2", area, c);
    }

    /**
     * Reads [success, data] without gating, so a failed request still reaches onResult, with data
     * as "" when absent.
     */
    public abstract static class ServicelistCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String data = v.optString(1);
                // The data stays a raw string. Parsing it is up to the subclass.
                onResult(success, data);
            } catch (Exception e) {
                Log.w("Game", "ServicelistCallback#onSuccess exception found, msg: " + e.getMessage());
            }
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure();
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure() {

        }

        /**
         * 请求服务器列表回调
         *
         * @param success 是否成功
         * @param data data
         */
        public abstract void onResult(boolean success, String data);;
    }

    /**
     * Logs an event with no config. The four-argument invoke form is the only difference from the
     * overload below.
     */
    public void commitEvent(String key, JSONObject data) {
        handler.invoke("native.modules.logbus", "commit_event", key, data);
    }

    /**
     * Adds a config object as a fifth argument to the same "commit_event" function.
     */
    public void commitEvent(String key, JSONObject data, JSONObject config) {
        handler.invoke("native.modules.logbus", "commit_event", key, data, config);
    }

    //jf
    public void jfCommitEvent(String key, JSONObject data, JSONObject config) {
        // Uses the same argument order as commitEvent but sends it to the "vendors.jf" module, not
        // "native.modules.logbus".
        handler.invoke("vendors.jf", "commit_event", key, data, config);
    }

    //问卷调查begin

    public void getSurveyList(SurveyListCallback callback) {
        // The request carries only the callback.
        handler.invoke("survey.ejoysdk_survey", "get_survey_list", callback);
    }

    /**
     * The list arrives as a JSONArray at position 1 when the flag is true. optJSONArray gives null
     * if that slot is missing or not an array.
     */
    public abstract static class SurveyListCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                JSONArray info = v.optJSONArray(1);
                // A false flag goes to onFailure, where position 1 is read with optInt and gives 0
                // if it holds the list array instead of a number.
                if (success) {
                    onResult(success, info);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "SurveyListCallback#onSuccess exception found, msg: " +
                        e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * 获取问卷列表回调
         *
         * @param success 请求是否成功
         * @param info 问卷调查的列表
         */
        public abstract void onResult(boolean success, JSONArray info);
    }

    /**
     * The callback is the second argument, between config and path. Callers must keep this order,
     * since invoke matches arguments by position.
     */
    public void showSurvey(String config, ShowSurveyCallback callback, String path) {
        handler.invoke("survey.ejoysdk_survey", "show_survey", config, callback, path);
    }

    /**
     * Success is [true, id] and failure is [false, errcode, errmsg]. The id is passed to onResult
     * as its second argument.
     */
    public abstract static class ShowSurveyCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                String id = v.optString(1);
                // Only a true flag reaches onResult, and the id is "" when position 1 is absent.
                if (success) {
                    onResult(success, id);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "ShowSurveyCallback#onSuccess exception found, msg: " +
                        e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * 展示成功回调
         *
         * @param success 请求是否成功
         * @param errmsg  返回信息
         */
        public abstract void onResult(boolean success, String errmsg);
    }
    //问卷调查end

    //获取防沉迷开关
    public void getAgeMark(JSONObject config, GetAgeMarkCallback callback) {
        // Sends the config object and the callback to "get_age_mark".
        handler.invoke("age_mark.age_mark", "get_age_mark", config, callback);
    }

    /**
     * Gates on position 0 as isOpen, so a result of false, meaning the switch is off, is delivered
     * through onFailure rather than onResult.
     */
    public abstract static class GetAgeMarkCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean isOpen = v.optBoolean(0);
                JSONObject extra = v.optJSONObject(1);
                // For example, [false, {}] gives onFailure(false, 0, ""): optInt turns the object
                // at position 1 into 0 and optString gives "" for the missing position 2.
                if (isOpen) {
                    onResult(isOpen, extra);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "GetAgeMarkCallback#onSuccess exception found, msg: " +
                        e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * 返回防沉迷是否开启的结果
         *
         * @param isOpen 防沉迷是否开启
         * @param extra  附带信息
         */
        public abstract void onResult(boolean isOpen, JSONObject extra);
    }

    //显示防沉迷页面
    public void openAgeMarkPage(OpenAgeMarkPageCallback callback) {
        // Sends only the callback; the page needs no config argument here.
        handler.invoke("age_mark.age_mark", "open_age_mark_page", callback);
    }

    /**
     * Reports a page result with the single-flag gate, so a false or missing flag and any
     * exception from onResult end in onFailure.
     */
    public abstract static class OpenAgeMarkPageCallback extends SdkCallback<JSONArray>
    {
        @Override
        public final void onSuccess(JSONArray v)
        {
            try {
                boolean success = v.optBoolean(0);
                if (success) {
                    onResult(success);
                    return;
                }
            } catch (Exception e) {
                Log.w("Game", "OpenAgeMarkPageCallback#onSuccess exception found, msg: " +
                        e.getMessage());
            }
            // 异常了保持回调逻辑一致
            onFailure(v.optBoolean(0), v.optInt(1), v.optString(2));
        }
        @Override
        public final void onFail(int code, String msg)
        {
            onFailure(false, 0, null);
        }
        @Override
        public final boolean isRetained()
        {
            return false;
        }


        public void onFailure(boolean success, int errcode, String errmsg) {

        }

        /**
         * 返回防沉迷页面展示结果
         *
         * @param success 请求是否成功
         */
        public abstract void onResult(boolean success);
    }

    //server信息
    //查询服务器信息
    public void getServerInfoList(JSONObject config, GetServerInfoListCallback callback) {
        // Sends the config and the callback to "get_server_info_list" in the
        // "ejoysdk_launcher_ext" module, which also serves getMyServerInfo.
        handler.invoke("ejoysdk_launcher_ext", "get_server_info_list", config, callback);
    }


    //查询我的服务器信息
    public void getMyServerInfo(JSONObject config, GetMyServerInfoCallback callback) {
        // Uses the same module and argument order as getServerInfoList, but calls
        // "get_my_server_info" with its own callback type.
        handler.invoke("ejoysdk_launcher_ext", "get_my_server_info", config, callback);
    }

    //崩溃sdk
    //添加缓存的extra信息
    public void crashsdkAddCachedInfo(String key, String value) {
        // Passes a key-value pair of strings with no callback, so the caller gets no confirmation.
        handler.invoke("vendors.crashsdk", "add_cached_info", key, value);
    }

    //添加头部的信息
    public void crashsdkAddHeaderInfo(String key, String value) {
        // Uses the same two-string form as crashsdkAddCachedInfo but sends it to
        // "add_header_info".
        handler.invoke("vendors.crashsdk", "add_header_info", key, value);
    }

    //自定义错误信息
    public void crashsdkCreateCustomLog(String name, String reason, String stack,
                                        String format, JSONObject extras) {
        // Sends the five values by position in the order name, reason, stack, format, extras. No
        // callback is involved.
        handler.invoke("vendors.crashsdk", "create_custom_log", name, reason, stack, format, extras);
    }

    //取消排队
    public void cancelQueue() {
        // Sends no arguments and no callback. Any later queue state can only reach the game
        // through the QueueListener registered in init.
        handler.invoke("ejoysdk_gangplank", "cancel_queue");
    }
}
