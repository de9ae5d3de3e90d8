package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;

import com.torbenix.ejoysdk.apmhelper.EjoyNetworkInfo;
import com.torbenix.ejoysdk.apmhelper.EjoyOnSdkListener;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.img.picker.DocumentPicker;
import com.torbenix.ejoysdk.push.LocalNotificationManager;
import com.torbenix.ejoysdk.scan.base.ScanQrCode;
import com.torbenix.ejoysdk.sensor.EjoyGyroscopeManager;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;
import com.torbenix.shadow_plugin_adapter.PluginAdapter;
import com.torbenix.unisdk.SDKProxy;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The SDK's core: it holds the game activity, queues the answers for Lua (LuaCall.tick() takes
 * them one at a time), keeps the launch facts, watches the network, and hands the activity's
 * lifecycle and results to the parts that take them.
 */
public class EjoySDK {
    private static final String TAG = "EjoySDK";
    private static final EjoySDK instance = new EjoySDK();

    /** When the SDK started, in milliseconds since the epoch. */
    public long launchTime;
    /** The battery as it was when the SDK started. */
    public BatteryInfo launchBatteryInfo = new BatteryInfo();

    private Activity ctx;
    private Context appCtx;
    private String lastOpenUrlData = "";
    private volatile boolean passiveMode;
    private volatile boolean stopped;
    private final ConcurrentLinkedQueue<LuaCallbackAction> actions = new ConcurrentLinkedQueue<>();
    private final List<EjoyOnSdkListener> networkListeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver networkReceiver;

    public static EjoySDK getInstance() {
        return instance;
    }

    /**
     * Starts the SDK with the game activity: the launch facts, the Calls and the parts that need
     * the activity.
     */
    public void init(Activity activity) {
        if (appCtx != activity.getApplicationContext()) {
            networkReceiver = null; // registered with another application
        }
        ctx = activity;
        appCtx = activity.getApplicationContext();
        launchTime = System.currentTimeMillis();
        launchBatteryInfo = BatteryInfo.read(appCtx);
        onNewIntent(activity.getIntent());
        SDKCall.getIntance().init(appCtx);
        EjoyGyroscopeManager.getInstance().init(activity);
        PluginAdapter.setHostScheduler(TaskPool::postFileTask);
        PluginAdapter.setHostListener(new PluginHostListener());
        LogUtil.i(TAG, "init at " + launchTime);
    }

    public Activity getCtx() {
        return ctx;
    }

    public Context getAppCtx() {
        return appCtx;
    }

    /*
     * answers to Lua
     */

    public void onLuaCallback(String type, int cbid, String json, byte[] chunk) {
        actions.add(new LuaCallbackAction(type, cbid, json, chunk));
    }

    public void onLuaCallback(String type, int cbid, JSONObject json, byte[] chunk) {
        onLuaCallback(type, cbid, json == null ? "{}" : json.toString(), chunk);
    }

    /** The oldest answer that Lua has not taken yet, or null. */
    public LuaCallbackAction pollAction() {
        return actions.poll();
    }

    public static class LuaCallbackAction {
        public String cb_type;
        public int cbid;
        public String msg;
        public byte[] extra;

        public LuaCallbackAction(String cbType, int cbid, String msg, byte[] extra) {
            this.cb_type = cbType;
            this.cbid = cbid;
            this.msg = msg;
            this.extra = extra;
        }
    }

    /*
     * launch facts and state
     */

    /** The data URI of the intent that opened the game last, or "" when it had none. */
    public String getLastOpenUrlData() {
        return lastOpenUrlData;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    /** True while the game activity is stopped (not visible). */
    public boolean isStopped() {
        return stopped;
    }

    public static class BatteryInfo {
        public int level = -1;
        public int scale = -1;
        public int status = -1;
        public int plugged = -1;
        public int health = -1;
        public int temperature = -1;
        public int voltage = -1;

        /** Reads the sticky battery broadcast; unknown values stay -1. */
        public static BatteryInfo read(Context context) {
            BatteryInfo info = new BatteryInfo();
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                info.level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                info.scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                info.status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                info.plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                info.health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                info.temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                info.voltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            }
            return info;
        }

        public JSONObject convertJsonObj() {
            JSONObject json = new JSONObject();
            JsonUtil.putInt(json, "level", level);
            JsonUtil.putInt(json, "scale", scale);
            JsonUtil.putInt(json, "status", status);
            JsonUtil.putInt(json, "plugged", plugged);
            JsonUtil.putInt(json, "health", health);
            JsonUtil.putInt(json, "temperature", temperature);
            JsonUtil.putInt(json, "voltage", voltage);
            return json;
        }
    }

    /*
     * network monitor
     */

    public void registerNetworkStatusChanged(EjoyOnSdkListener listener) {
        if (!networkListeners.contains(listener)) {
            networkListeners.add(listener);
        }
    }

    /** The network as it is now, or null before the SDK has started. */
    public EjoyNetworkInfo getNetworkCurrentState() {
        return appCtx == null ? null : new EjoyNetworkInfo(appCtx);
    }

    /** Tells every registered listener of each network change until stopped; twice is once. */
    public synchronized void networkMonitorStart() {
        if (networkReceiver != null || appCtx == null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EjoyNetworkInfo info = new EjoyNetworkInfo(context);
                for (EjoyOnSdkListener listener : networkListeners) {
                    listener.onNetworkStatusChanged(info);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appCtx.registerReceiver(networkReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appCtx.registerReceiver(networkReceiver, filter);
        }
    }

    public synchronized void networkMonitorStop() {
        if (networkReceiver != null) {
            appCtx.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /*
     * channel SDKs
     */

    public void initUnisdk(JSONObject params) {
        SDKProxy.getInstance().init(ctx, params);
    }

    public void login(String channelName, JSONObject params) {
        SDKProxy.getInstance().login(channelName, params);
    }

    public void logout(String channelName) {
        SDKProxy.getInstance().logout(channelName);
    }

    public void pay(String channelName, String orderId, JSONObject params) {
        SDKProxy.getInstance().pay(channelName, orderId, params);
    }

    public void setPlayerInfo(String channelName, String type, JSONObject params) {
        SDKProxy.getInstance().setPlayerInfo(channelName, type, params);
    }

    public void exit(String channelName) {
        SDKProxy.getInstance().exit(channelName);
    }

    /*
     * the game activity's lifecycle and results
     */

    public void onNewIntent(Intent intent) {
        if (intent != null) {
            String data = intent.getDataString();
            lastOpenUrlData = data == null ? "" : data;
            LocalNotificationManager.onOpenIntent(appCtx, intent);
        }
    }

    public void onStart() {
        stopped = false;
    }

    public void onResume() {
        EjoyGyroscopeManager.getInstance().onResume();
        EjoyDownloadBatchSubmitManager.getInstance().onResume();
    }

    public void onPause() {
        EjoyStreamAudioRecorder.onPause();
        EjoyGyroscopeManager.getInstance().onPause();
    }

    public void onStop() {
        stopped = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DocumentPicker.onActivityResult(requestCode, resultCode, data);
        ScanQrCode.getInstance().onActivityResult(requestCode, resultCode, data);
        PluginAdapter.onActivityResult(ctx, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GrantManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
