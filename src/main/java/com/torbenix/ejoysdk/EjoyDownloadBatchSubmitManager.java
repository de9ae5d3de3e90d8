/*
 * Takes a batch download submission from Lua, turns each listed item into an HTTP GET request, and
 * buffers the callbacks for each download so they go back to Lua in grouped, throttled messages.
 * submit_download_list must run first. Through init it starts the handler thread and the network
 * listener, then walks the list on a network task, whether given inline or read from a JSON file.
 * Each request is recorded in three lookup maps and in its multi task's task id set. Progress
 * events and final responses are cached by download cbid and flushed on the handler thread, with
 * one Lua event per submission cbid per flush. Cancellation works by removing the multi task id
 * from the submitting state, which the loop checks before each item; a move onto mobile while the
 * SDK is passive and stopped stops wifi_only multi tasks here and reports them to Lua in onResume.
 */
package com.torbenix.ejoysdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;

import com.torbenix.ejoysdk.apmhelper.EjoyNetworkInfo;
import com.torbenix.ejoysdk.apmhelper.EjoyOnSdkListener;
import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.ejoysdk.http.HttpRequestMethod;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.StringUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements EjoyOnSdkListener so that init can register it for network status changes, which
 * arrive in onNetworkStatusChanged.
 */
public class EjoyDownloadBatchSubmitManager implements EjoyOnSdkListener {
    /**
     * Key under which submit_download_list stores the submission's cbid in the httpData of every
     * request it issues.
     */
    public static String BATCH_SUBMIT_CBID_KEY = "batch_submit_cbid";
    private static final String BATCH_SUBMIT_EVENT = "BATCH_SUBMIT_EVENT";
    /**
     * Fallback flush delay that getNotifyInterval uses when the progress controller reports no
     * positive interval.
     */
    private static final int DEFAULT_BATCH_NOTIFY_INTERVAL_MS = 500;
    private static final String NETWORK_STRATEGY_WIFI_ONLY = "wifi_only";
    /**
     * The only message code posted to the handler thread; each such message triggers
     * onHandleSendMsgToLua.
     */
    private static final int MSG_SEND_BATCH_MSG_TO_LUA = 101;
    private static EjoyDownloadBatchSubmitManager sInstance;
    String TAG = "EjoyDownloadBatchSubmitManager";
    private HandlerThread mHandlerThread = null;
    private Handler mThreadHandler = null;
    /**
     * Network kind seen at init or at the last change; onNetworkStatusChanged acts only when the
     * mobile versus non-mobile kind flips relative to this value.
     */
    private boolean mLastIsMobileNetwork = false;
    /**
     * Multi task ids whose downloads were stopped in onNetworkStatusChanged; onResume reports each
     * one to Lua once and then empties the map.
     */
    private ConcurrentHashMap<String, Boolean> mNativeStoppedMultiTaskIds = new ConcurrentHashMap<>();
    /**
     * Multi task ids submitted with network_strategy wifi_only; an id stays until a cancel, or a
     * later submission of the same id with another strategy, removes it.
     */
    private final ConcurrentHashMap<String, Boolean> mWifiOnlyMultiTaskIds = new ConcurrentHashMap<>();
    // key=multiTaskId, value=taskId set
    private final ConcurrentHashMap<String, Set<String>> mMultiTaskIdSetMap = new ConcurrentHashMap<>();
    // 记录 multi_task_id对应的cbid
    private final ConcurrentHashMap<String, Integer> mMultiTaskIdcbIdMap = new ConcurrentHashMap<>();

    // 延时通知的缓存列表
    private final ConcurrentHashMap<Integer, BatchLuaCallbackAction> mEventActionCache = new ConcurrentHashMap<>();
    /**
     * Final responses waiting for the next flush, keyed by the download's cbid, so a second
     * response for the same cbid replaces the first one.
     */
    private final ConcurrentHashMap<Integer, BatchLuaCallbackAction> mCallbackActionCache = new ConcurrentHashMap<>();

    /**
     * Holds true for a multi task id from the start of submit_download_list until its loop ends;
     * removing the entry is how on_submit_cancelled stops the loop, and its presence tells
     * onDownloadFinished that the task id set may still grow.
     */
    private final ConcurrentHashMap<String, Boolean> mSubmittingMultiTaskIdState = new ConcurrentHashMap<>();

    // 缓存未下载的请求列表
    private final ConcurrentHashMap<String, RequestItem> mInCompleteRequestItemMap = new ConcurrentHashMap<>();
    /**
     * Reverse index from a request's trimmed destination path to its task id, filled by
     * cacheIncompleteRequest.
     */
    private final ConcurrentHashMap<String, String> mInCompleteToPathTaskIdMap = new ConcurrentHashMap<>();
    /**
     * Reverse index from a download cbid to its task id; onDownloadFinished starts its cleanup
     * from this map.
     */
    private final ConcurrentHashMap<Integer, String> mInCompleteCbidTaskIdMap = new ConcurrentHashMap<>();
    /**
     * Time of the last flush that actually sent; it is read and written only inside
     * onHandleSendMsgToLua, which runs on the handler thread.
     */
    private long mLastSendMsgTime = 0;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private EjoyDownloadBatchSubmitManager() {
    }

    /**
     * Parses one list item and indexes it three ways, by task id, trimmed path and cbid. An item
     * that repeats an earlier key overwrites that earlier entry in the matching map. Entries stay
     * until onDownloadFinished or on_submit_cancelled removes them.
     */
    private RequestItem cacheIncompleteRequest(JSONObject jsonObject, String dest_parent_path, String multiTaskId) {
        RequestItem requestItem = RequestItem.parse(jsonObject, dest_parent_path, multiTaskId);
        mInCompleteRequestItemMap.put(requestItem.taskId, requestItem);
        mInCompleteToPathTaskIdMap.put(requestItem.to, requestItem.taskId);
        mInCompleteCbidTaskIdMap.put(requestItem.cbid, requestItem.taskId);
        return requestItem;
    }
    /**
     * Creates the single instance lazily; the second null check inside the class lock keeps two
     * racing first callers from each building one.
     */
    public static EjoyDownloadBatchSubmitManager getInstance() {
        if (sInstance == null) {
            synchronized (EjoyDownloadBatchSubmitManager.class) {
                if (sInstance == null) {
                    sInstance = new EjoyDownloadBatchSubmitManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * A positive value from the progress controller wins; zero or a negative value falls back to
     * 500 ms.
     */
    private int getNotifyInterval() {
        int notifyInterval = FileHttpResponseHandler.ProgressController.getProgressNotifyInterval();
        if (notifyInterval > 0)
            return notifyInterval;

        return DEFAULT_BATCH_NOTIFY_INTERVAL_MS;
    }
    /**
     * Runs on every submit_download_list call but does its work only once, gated on mHandlerThread
     * being set. The callback methods post to mThreadHandler, so this must have run before any of
     * them is called.
     */
    private void init() {
        if (mHandlerThread != null) {
            // 已经初始化好了， 无需重复初始化
            return;
        }
        mHandlerThread = new HandlerThread("dl_batch_submit_thread");
        // The thread is started before getLooper, because getLooper only yields a looper for a
        // thread that is running.
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mThreadHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Every message reaching this handler, whether a delayed retry or otherwise, leads
                // to one flush attempt.
                onHandleSendMsgToLua();
            }
        };
        // Takes the starting network kind so that the first change event is compared against the
        // real state rather than the false default.
        mLastIsMobileNetwork = isMobileNetwork(DeviceInfoUtil.getNetworkType(EjoySDK.getInstance().getAppCtx()));
        LogUtil.d(TAG, "init mLastIsMobileNetwork:" + mLastIsMobileNetwork);
        EjoySDK.getInstance().registerNetworkStatusChanged(this);
        EjoySDK.getInstance().networkMonitorStart();
    }

    // 2、3 为 DeviceInfoUtil 返回的移动网络类型
    private boolean isMobileNetwork(int networkType) {
        return networkType == DeviceInfoUtil.NETWORK_MOBILE || networkType == DeviceInfoUtil.NETWORK_MOBILE_FAST;
    }

    /**
     * Called once a download ends, from onAsyncCallResponse or onDownloadCancelled. A cbid with no
     * task id was already cleaned up or never cached, so the method returns. Otherwise it drops
     * all three index entries and removes the task id from its multi task's set. The set itself is
     * removed only when it is empty and no submission for that id is still running, because a
     * running loop keeps adding to the same set object.
     */
    private void onDownloadFinished(int cbid) {
        String taskId = mInCompleteCbidTaskIdMap.remove(cbid);
        if (taskId == null)
            return;
        RequestItem item = mInCompleteRequestItemMap.remove(taskId);
        if (item != null) {
            mInCompleteToPathTaskIdMap.remove(item.to);
            Set<String> taskIdSet = mMultiTaskIdSetMap.get(item.multiTaskId);
            if (taskIdSet != null) {
                // Locks the set itself, as the submitting loop and on_submit_cancelled do, so the
                // removal and the emptiness check cannot interleave with additions.
                synchronized (taskIdSet) {
                    taskIdSet.remove(taskId);
                    if (taskIdSet.size() == 0 && !mSubmittingMultiTaskIdState.containsKey(item.multiTaskId)) {
                        LogUtil.d(TAG, "all task finished, clear cache, mid:" + item.multiTaskId);
                        mMultiTaskIdSetMap.remove(item.multiTaskId);
                    }
                }
            }
        }
    }
    /**
     * Runs only on the handler thread, from posted runnables and from its own delayed message.
     */
    private void onHandleSendMsgToLua() {
        // Drops any delayed retry already queued, so at most one deferred flush waits at a time,
        // whichever path led here.
        mThreadHandler.removeMessages(MSG_SEND_BATCH_MSG_TO_LUA);
        long cur = System.currentTimeMillis();
        long intervalMs = getNotifyInterval();
        boolean rejectOutMsg = EjoySDK.getInstance().isPassiveMode() && EjoySDK.getInstance().isStopped();
        // Example: a flush attempt 60 ms after the last send with 5 cached responses is deferred
        // by the notify interval, while the same attempt with 20 cached responses sends at once.
        // Cached events never count toward the 20.
        if (rejectOutMsg || (cur - mLastSendMsgTime) <= 100 && (mCallbackActionCache.size() < 20)) {
            // 被动模式已停止时延后处理；
            // 距离上次发送不超过100ms且回调缓存不足20条时也延后处理
            mThreadHandler.sendEmptyMessageDelayed(MSG_SEND_BATCH_MSG_TO_LUA, intervalMs);
            return;
        }
        // Stamped before draining, so the 100 ms window is measured from this send.
        mLastSendMsgTime = cur;

        // Groups every pending action by its submission cbid, so each submission gets one Lua
        // event per flush.
        Map<Integer, ArrayList<BatchLuaCallbackAction>> actionMap = new HashMap<>();
        // Draining and clearing happen under the same lock as the put in onAsyncCallResponse, so
        // no response added between the read and the clear is lost.
        synchronized (mCallbackActionCache) {
            if (!mCallbackActionCache.isEmpty()) {
                for (int key : mCallbackActionCache.keySet()) {
                    BatchLuaCallbackAction action = mCallbackActionCache.get(key);
                    // Responses are grouped before events, so within a submission's list they come
                    // first.
                    ArrayList<BatchLuaCallbackAction> actionList = actionMap.get(action.batchSubmitCbid);
                    if (actionList == null) {
                        actionList = new ArrayList<>();
                        actionMap.put(action.batchSubmitCbid, actionList);
                    }
                    actionList.add(action);
                }
                mCallbackActionCache.clear();
            }
        }
        // Events are drained the same way, under the lock that onLuaCallback and
        // onAsyncCallResponse also take.
        synchronized (mEventActionCache) {
            if (!mEventActionCache.isEmpty()) {
                for (int key : mEventActionCache.keySet()) {
                    BatchLuaCallbackAction action = mEventActionCache.get(key);
                    ArrayList<BatchLuaCallbackAction> actionList = actionMap.get(action.batchSubmitCbid);
                    if (actionList == null) {
                        actionList = new ArrayList<>();
                        actionMap.put(action.batchSubmitCbid, actionList);
                    }
                    actionList.add(action);
                }
                mEventActionCache.clear();
            }
        }
        LogUtil.d(TAG, "onHandleSendMsgToLua send to lua, passive:" + EjoySDK.getInstance().isPassiveMode()
                + ", isStop:" + EjoySDK.getInstance().isStopped());
        // Nothing is sent when both caches were empty, for example when an earlier flush already
        // took every pending action.
        if (!actionMap.isEmpty()) {
            for (int batch_submit_cbid : actionMap.keySet()) {
                ArrayList<BatchLuaCallbackAction> actionList = actionMap.get(batch_submit_cbid);
                // Each entry carries cb_type, the download's cbid and the message text; a final
                // response has cb_type ASYNC_CALL.
                JSONArray list = new JSONArray();
                for (BatchLuaCallbackAction action : actionList) {
                    JSONObject item = new JSONObject();
                    JsonUtil.putString(item, "cb_type", action.cb_type);
                    JsonUtil.putInt(item, "cbid", action.cbid);
                    JsonUtil.putString(item, "msg", action.msg);
                    list.put(item);
                }
                JSONObject batchItem = new JSONObject();
                LogUtil.d(TAG, "onHandleSendMsgToLua size:" + list.length()
                        + ", for submit_cbid:" + batch_submit_cbid + ", size:" + list.length());
                JsonUtil.putObject(batchItem, "list", list);
                JsonUtil.putObject(batchItem, "type", "download_progress_changed");
                // Every submission's batch goes out under the same BATCH_SUBMIT_EVENT name, told
                // apart only by the submission cbid.
                EjoySDK.getInstance().onLuaCallback(BATCH_SUBMIT_EVENT, batch_submit_cbid, batchItem, null);
            }
        }
    }
    /**
     * Drops the pending messages of one submission without sending them; those of every other
     * submission stay to be sent.
     */
    public void clearCallbackMsg(String multiTaskId) {
        LogUtil.d(TAG, "clearCallbackMsg received, mid:" + multiTaskId);
        // Only submissions still linked in mMultiTaskIdcbIdMap can be cleared, so an unknown id or
        // one already cancelled does nothing.
        Integer batchCbid = mMultiTaskIdcbIdMap.get(multiTaskId);
        if (batchCbid == null)
            return;
        synchronized (mCallbackActionCache) {
            // Each cache is filtered under its own lock, the same lock the flush holds, so a
            // concurrent drain of that cache sees either all of these removals or none.
            mCallbackActionCache.values().removeIf(action -> action.batchSubmitCbid == batchCbid);
        }
        synchronized (mEventActionCache) {
            mEventActionCache.values().removeIf(action -> action.batchSubmitCbid == batchCbid);
        }
    }

    /**
     * Returns null once the download has finished or been cancelled, or if the cbid was never
     * submitted here.
     */
    public String getDownloadingTaskIdByCbid(int cbid) {
        return mInCompleteCbidTaskIdMap.get(cbid);
    }

    /**
     * Looks up by the trimmed path built in RequestItem.parse, not by the full dest.
     */
    public String getDownloadingTaskIdByPath(String path) {
        return mInCompleteToPathTaskIdMap.get(path);
    }

    /**
     * Has the same lifetime as the other lookups: an entry is present from submission until finish
     * or cancel.
     */
    public RequestItem getRequestItemByTaskId(String taskId) {
        return mInCompleteRequestItemMap.get(taskId);
    }

    /**
     * 异步回调统一 缓存起来， 按时间间隔或达到一定数量后批量发送给lua
     */
    public void onAsyncCallResponse(int batch_submit_cbid, int user_cbid, final JSONObject jsonObject) {
        // The response is keyed by the download's cbid and replaces any earlier response still
        // waiting for that cbid.
        synchronized (mCallbackActionCache) {
            BatchLuaCallbackAction action = new BatchLuaCallbackAction(batch_submit_cbid,
                    "ASYNC_CALL", user_cbid, jsonObject.toString(), null);
            mCallbackActionCache.put(user_cbid, action);
        }
        synchronized (mEventActionCache) {
            // A pending progress event for the same download is dropped, so the next flush does
            // not carry a stale progress entry next to the final response.
            mEventActionCache.remove(user_cbid);
        }
        // Posting instead of flushing here moves the work to the handler thread, where the
        // throttle in onHandleSendMsgToLua decides whether to send now.
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleSendMsgToLua();
            }
        });
        // Bookkeeping is cleared only after the response is queued; the queued action already
        // holds the message as text.
        onDownloadFinished(user_cbid);
    }

    /**
     * 下载取消时清理未完成请求的缓存
     */
    public void onDownloadCancelled(int batch_submit_cbid, int user_cbid) {
        // Only the download's index entries and its place in the task set are cleared; nothing is
        // queued for Lua.
        onDownloadFinished(user_cbid);
    }

    /**
     * Queues a progress or state event for one download. A newer event for the same cbid replaces
     * an older one not yet flushed, so Lua sees only the latest per flush.
     */
    public void  onLuaCallback(int batch_submit_cbid, final String cb_type, int user_cbid, final JSONObject jsonObject) {
        synchronized (mEventActionCache) {
            // 缓存到内部, 统一回调
            BatchLuaCallbackAction action = new BatchLuaCallbackAction(batch_submit_cbid,
                    cb_type, user_cbid, jsonObject.toString(), null);
            mEventActionCache.put(user_cbid, action);
        }
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleSendMsgToLua();
            }
        });
    }
    @Override
    public void onNetworkStatusChanged(EjoyNetworkInfo status) {
        int networkType = DeviceInfoUtil.getNetworkType(EjoySDK.getInstance().getAppCtx());
        final boolean isMobileNetwork = isMobileNetwork(networkType);
        if (mLastIsMobileNetwork != isMobileNetwork) {
            LogUtil.d(TAG, "onNetworkStatusChanged:" + networkType + ", last is mobile net:" + mLastIsMobileNetwork + ", cur ismobile:"+isMobileNetwork);
            mLastIsMobileNetwork = isMobileNetwork;
            if (isMobileNetwork) {
                boolean processMobileNetworkChangeInNative = EjoySDK.getInstance().isPassiveMode() && EjoySDK.getInstance().isStopped();
                LogUtil.d(TAG, "onNetworkStatusChanged its mobile network, processMobileNetworkChangeInNative:" + processMobileNetworkChangeInNative);
                if (processMobileNetworkChangeInNative) {
                    for(String multiTaskId : mWifiOnlyMultiTaskIds.keySet()) {
                        // The set is taken out of the map first, so later onDownloadFinished calls
                        // find no set for these tasks.
                        Set<String> taskIds = mMultiTaskIdSetMap.remove(multiTaskId);
                        // A multi task with no set, or an empty one, sends no stop request but is
                        // still marked as stopped below.
                        if (taskIds != null && taskIds.size() > 0) {
                            // Holding the set's lock keeps the submitting loop and
                            // onDownloadFinished from changing it while its ids are handed to the
                            // stop call.
                            synchronized (taskIds) {
                                EjoyHttp.batchStopDownloadRequest(multiTaskId, taskIds);
                            }
                        }
                        synchronized (mNativeStoppedMultiTaskIds) {
                            // 标记为原生层已停止, onResume 时通知lua
                            mNativeStoppedMultiTaskIds.put(multiTaskId, true);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "no need process mobile network in native");
                }
            }
        }
    }

    /**
     * Each natively stopped multi task becomes one download_state_changed event, sent with cbid 0
     * and carrying the multi_task_id and stop reason. The map is cleared afterwards, so each multi
     * task is reported once.
     */
    public void onResume() {
        LogUtil.d(TAG, "onResume received");
        synchronized (mNativeStoppedMultiTaskIds) {
            // The key set is a live view, so the size check and the loop read the current map
            // under the same lock that onNetworkStatusChanged holds while writing.
            Set<String> multiTaskIdList = mNativeStoppedMultiTaskIds.keySet();
            if (multiTaskIdList.size() == 0) {
                LogUtil.d(TAG, "onResume mNativeStoppedMultiCbIds size is 0");
                return;
            }
            for (String multiTaskId : multiTaskIdList) {
                JSONObject batchItem = new JSONObject();
                JSONObject data = new JSONObject();
                JsonUtil.putObject(data, "stop_reason", "net_strategy_not_satisfied");
                JsonUtil.putString(data, "multi_task_id", multiTaskId);
                JsonUtil.putObject(batchItem, "data", data);
                JsonUtil.putObject(batchItem, "state", "stopped");
                JsonUtil.putObject(batchItem, "type", "download_state_changed");
                EjoySDK.getInstance().onLuaCallback(BATCH_SUBMIT_EVENT,
                        0, batchItem, null);
                LogUtil.d(TAG, "onResume and send back multiTaskId:" + multiTaskId);
            }
            mNativeStoppedMultiTaskIds.clear();
        }
    }

    /**
     * Empty ids are ignored. Removing the submitting state makes a running loop answer
     * CODE_CANCELLED at its next item check. The rest drops the cbid link, the task set, the
     * wifi_only flag and the index entries of the set's tasks. No download request is stopped
     * here.
     */
    public void on_submit_cancelled(String multiTaskId) {
        if (TextUtils.isEmpty(multiTaskId))
            return;
        mSubmittingMultiTaskIdState.remove(multiTaskId);
        mMultiTaskIdcbIdMap.remove(multiTaskId);
        LogUtil.d(TAG, "on_submit_cancelled: multiTaskId:" + multiTaskId);
        if (!TextUtils.isEmpty(multiTaskId)) {
            Set<String> taskIdSet = mMultiTaskIdSetMap.remove(multiTaskId);
            synchronized (mWifiOnlyMultiTaskIds) {
                mWifiOnlyMultiTaskIds.remove(multiTaskId);
            }
            if (taskIdSet != null) {
                synchronized (taskIdSet) {
                    // Only the tasks still in the set lose their index entries; tasks that already
                    // finished were taken out of the set by onDownloadFinished.
                    for(String taskId : taskIdSet) {
                        RequestItem item = mInCompleteRequestItemMap.remove(taskId);
                        if (item != null) {
                            mInCompleteToPathTaskIdMap.remove(item.to);
                            mInCompleteCbidTaskIdMap.remove(item.cbid);
                        }
                    }
                }
            }
        }
    }

    /**
     * 从已经提交过的multi_task_list中查找 multi_task_id
     */
    public String queryMultiTaskId(int cbid) {
        for (String multiTaskId : mMultiTaskIdcbIdMap.keySet()) {
            if (mMultiTaskIdcbIdMap.get(multiTaskId) == cbid) {
                return multiTaskId;
            }
        }
        return null;
    }

    /**
     * Expects data with an optional opts object (multi_task_id, network_strategy and any other
     * request options), then either an inline list or a file path to a JSON array, and an optional
     * file_ext with base_url and dest_parent_path. The call returns at once. The outcome reaches
     * Lua through LuaCall.onAsyncCallResponse on cbid: ret true, or ret false with code 7016008,
     * 7011019 or CODE_CANCELLED.
     */
    public void submit_download_list(int cbid, final JSONObject data) {
        init();
        JSONObject opts = data.optJSONObject("opts");
        if (opts == null)
            opts = new JSONObject();

        final JSONObject opts2 = opts;
        final String multiTaskId = opts2.optString("multi_task_id");
        // Both entries are set before the task is queued, so a cancel arriving before the task
        // runs is seen by its first check.
        mSubmittingMultiTaskIdState.put(multiTaskId, true);
        mMultiTaskIdcbIdMap.put(multiTaskId, cbid);
        TaskPool.postNetworkTaskHigh(new Runnable() {
            @Override
            public void run() {
                // Re-checks the submitting state when the network task starts; a cancel in the
                // meantime gets the cancelled reply from the else branch.
                if (mSubmittingMultiTaskIdState.containsKey(multiTaskId) && mSubmittingMultiTaskIdState.get(multiTaskId)) {
                    JSONArray list = data.optJSONArray("list");

                    Iterator<JSONObject> iterator;
                    if (list == null) {
                        String listFile = data.optString("file");
                        // Each item read from the file keeps only the keys listed below, stored as
                        // a string, int or long as shown. A headers object keeps only its range
                        // entry, and every other key is skipped.
                        iterator = new JsonUtil.JsonArrReaderIterator(listFile, new JsonUtil.OnParseJsonArrReaderItem() {
                            @Override
                            public JSONObject onParseJsonArrItem(JsonReader reader) {
                                JSONObject jsonObject = new JSONObject();
                                boolean hasException = false;
                                String currentTagName = null;
                                try {
                                    while (reader.hasNext()) {
                                        currentTagName = reader.nextName();
                                        if ("file".equals(currentTagName)) {
                                            JsonUtil.putObject(jsonObject, currentTagName, reader.nextString());
                                        } else if ("dest".equals(currentTagName)) {
                                            JsonUtil.putObject(jsonObject, currentTagName, reader.nextString());
                                        } else if ("checksum".equals(currentTagName)) {
                                            JsonUtil.putObject(jsonObject, currentTagName, reader.nextString());
                                        } else if ("encode_path".equals(currentTagName)) {
                                            JsonUtil.putObject(jsonObject, currentTagName, reader.nextString());
                                        } else if ("path".equals(currentTagName)) {
                                            JsonUtil.putObject(jsonObject, currentTagName, reader.nextString());
                                        } else if ("taskId".equals(currentTagName)) {
                                            JsonUtil.putObject(jsonObject, currentTagName, reader.nextString());
                                        } else if ("priority".equals(currentTagName)) {
                                            JsonUtil.putInt(jsonObject, currentTagName, reader.nextInt());
                                        } else if ("expect_size".equals(currentTagName)) {
                                            JsonUtil.putLong(jsonObject, currentTagName, reader.nextLong());
                                        } else if ("cbid".equals(currentTagName)) {
                                            JsonUtil.putLong(jsonObject, currentTagName, reader.nextLong());
                                        } else if ("dnsIpMode".equals(currentTagName)) {
                                            JsonUtil.putString(jsonObject, currentTagName, reader.nextString());
                                        } else if ("thread_count".equals(currentTagName)) {
                                            JsonUtil.putInt(jsonObject, currentTagName, reader.nextInt());
                                        } else if ("kps_limit".equals(currentTagName)) {
                                            JsonUtil.putInt(jsonObject, currentTagName, reader.nextInt());
                                        } else if ("headers".equals(currentTagName)) {
                                            reader.beginObject();
                                            JSONObject headers = new JSONObject();
                                            JsonUtil.putJSONObject(jsonObject, currentTagName, headers);
                                            while (reader.hasNext()) {
                                                currentTagName = reader.nextName();
                                                if ("range".equals(currentTagName)) {
                                                    JsonUtil.putString(headers, currentTagName, reader.nextString());
                                                } else {
                                                    reader.skipValue();
                                                }
                                            }
                                            reader.endObject();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                } catch (IOException e) {
                                    LogUtil.e("parseRequestItem failed:" + e.getMessage());
                                    hasException = true;
                                }
                                // A read error returns null, which the loop below treats as a
                                // parse failure and answers with code 7011019.
                                return hasException ? null : jsonObject;
                            }
                        });

                    } else {
                        // An inline list is walked item by item through the same iterator
                        // interface as the file.
                        iterator = new JsonUtil.JsonArrayIterator<>(list);
                    }
                    // An empty list, or a list file with no items, is answered with code 7016008.
                    // No task set or strategy is recorded, and the submission ends.
                    if (!iterator.hasNext()) {
                        LogUtil.e(TAG, "submit_download_list failed, list is empty");
                        // The state is removed before replying, so the id no longer counts as
                        // submitting.
                        mSubmittingMultiTaskIdState.remove(multiTaskId);
                        JSONObject response = new JSONObject();
                        JsonUtil.putObject(response, "ret", false);
                        JsonUtil.putInt(response, "code", 7016008);
                        JsonUtil.putObject(response, "msg", "list is empty");
                        LuaCall.onAsyncCallResponse(cbid, response, null);
                        return;
                    }
                    // Read only after the list is known to be non-empty; a missing file_ext leaves
                    // both base_url and dest_parent_path empty.
                    String networkStrategy = opts2.optString("network_strategy");
                    JSONObject file_ext = data.optJSONObject("file_ext");
                    String base_url = (file_ext != null ? file_ext.optString("base_url") : "");
                    String dest_parent_path = (file_ext != null ? file_ext.optString("dest_parent_path") : "");
                    long start = System.currentTimeMillis();
                    Set<String> taskIdList = new HashSet<>();
                    // The set is published before any request goes out, so onDownloadFinished can
                    // remove finished task ids from it while the loop is still adding others.
                    mMultiTaskIdSetMap.put(multiTaskId, taskIdList);
                    // Counts the items taken from the iterator, including a null item that ends
                    // the loop; the count is used only in the log line.
                    AtomicInteger taskCount = new AtomicInteger(0);
                    while (iterator.hasNext()) {
                        // Checked before every item. A cancel in the middle of the list leaves the
                        // requests already issued running and answers CODE_CANCELLED.
                        if (!mSubmittingMultiTaskIdState.containsKey(multiTaskId) || !mSubmittingMultiTaskIdState.get(multiTaskId)) {
                            LogUtil.d(TAG, "submit_download_list cancelled2:" + cbid);
                            JSONObject response = new JSONObject();
                            JsonUtil.putObject(response, "ret", false);
                            JsonUtil.putInt(response, "code", EjoyHttp.CODE_CANCELLED);
                            JsonUtil.putString(response, "msg", "submit cancelled");
                            LuaCall.onAsyncCallResponse(cbid, response, null);
                            return;
                        }
                        taskCount.incrementAndGet();
                        JSONObject item = iterator.next();
                        if (item == null) {
                            LogUtil.w("next item is null, now return");
                            // The items sent so far go on: as after the last item, their strategy
                            // is recorded and the submission ends, and a set they already emptied
                            // is dropped.
                            updateMultiTaskIdStrategy(multiTaskId, networkStrategy);
                            mSubmittingMultiTaskIdState.remove(multiTaskId);
                            synchronized (taskIdList) {
                                if (taskIdList.isEmpty())
                                    mMultiTaskIdSetMap.remove(multiTaskId);
                            }
                            JSONObject response = new JSONObject();
                            JsonUtil.putObject(response, "ret", false);
                            JsonUtil.putInt(response, "code", 7011019);
                            JsonUtil.putString(response, "msg", "parse download list item failed");
                            LuaCall.onAsyncCallResponse(cbid, response, null);
                            return;
                        }
                        int itemCbid = item.optInt("cbid");
                        String encodePath = item.optString("encode_path");
                        JSONObject httpData = new JSONObject();
                        // The request URL is base_url joined with the item's encode_path.
                        JsonUtil.putString(httpData, "url", StringUtil.joinPath(base_url, encodePath));
                        JsonUtil.putObject(httpData, BATCH_SUBMIT_CBID_KEY, cbid);

                        JSONObject params = new JSONObject();
                        // opts keys are copied first and item keys second, so an item value wins.
                        // Example: opts priority 1 with item priority 5 gives params priority 5.
                        Iterator<String> it = opts2.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            JsonUtil.putObject(params, key, opts2.opt(key));
                        }
                        it = item.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            JsonUtil.putObject(params, key, item.opt(key));
                        }
                        // Written after both copies, so neither opts nor an item can turn it off.
                        JsonUtil.putObject(params, "use_independent_pool", true);
                        JsonUtil.putJSONObject(httpData, "params", params);

                        // 缓存下载请求
                        RequestItem requestItem = cacheIncompleteRequest(item, dest_parent_path, multiTaskId);
                        synchronized (taskIdList) {
                            taskIdList.add(requestItem.taskId);
                        }
                        // Each request is sent under the item's own cbid, the same value that
                        // RequestItem stores and that mInCompleteCbidTaskIdMap is keyed by.
                        EjoyHttp.request(HttpRequestMethod.GET, itemCbid, httpData, null);
                    }
                    // wifi_only 的多任务， 需要缓存起来
                    updateMultiTaskIdStrategy(multiTaskId, networkStrategy);
                    // 彻底完成提交
                    mSubmittingMultiTaskIdState.remove(multiTaskId);
                    long end = System.currentTimeMillis();
                    LogUtil.d(TAG, "submit_download_list complete size>:" + taskCount.get() + ", cost:" + (end - start));
                    JSONObject response = new JSONObject();
                    JsonUtil.putObject(response, "ret", true);
                    // ret true means every item's request was issued, not that the downloads have
                    // finished.
                    LuaCall.onAsyncCallResponse(cbid, response, null);
                } else {
                    LogUtil.d(TAG, "submit_download_list cancelled1:"+cbid);
                    JSONObject response = new JSONObject();
                    JsonUtil.putObject(response, "ret", false);
                    JsonUtil.putInt(response, "code", EjoyHttp.CODE_CANCELLED);
                    JsonUtil.putString(response, "msg", "submit cancelled");
                    LuaCall.onAsyncCallResponse(cbid, response, null);
                }
            }
        });
    }

    /**
     * Called when a submission's loop ends. wifi_only adds the id, and any other value, including
     * an absent strategy, removes it, so resubmitting the same id under another strategy clears
     * the earlier flag.
     */
    public void updateMultiTaskIdStrategy(String multiTaskId, String networkStrategy) {
        if (NETWORK_STRATEGY_WIFI_ONLY.equals(networkStrategy)) {
            synchronized (mWifiOnlyMultiTaskIds) {
                if (!mWifiOnlyMultiTaskIds.containsKey(multiTaskId)) {
                    LogUtil.d(TAG, "cache wifionly multitask id:" + multiTaskId);
                    mWifiOnlyMultiTaskIds.put(multiTaskId, true);
                }
            }
        } else {
            // 非wifi only 的， 移除之前wifi only 的缓存
            LogUtil.d(TAG, "not wifionly skip multitask id:" + multiTaskId + ", networkStrategy:" + networkStrategy);
            synchronized (mWifiOnlyMultiTaskIds) {
                mWifiOnlyMultiTaskIds.remove(multiTaskId);
            }
        }
    }

    /**
     * A Lua callback action tagged with the submission cbid that the flush groups by.
     */
    private static class BatchLuaCallbackAction extends EjoySDK.LuaCallbackAction {
        public int batchSubmitCbid;
        public BatchLuaCallbackAction(int batch_submit_cbid, String cbType, int cbid, String msg, byte[] extra) {
            super(cbType, cbid, msg, extra);
            this.batchSubmitCbid = batch_submit_cbid;
        }
    }

    /**
     * Fields taken from one list item at submission time, used to find and clean up the request
     * until it ends.
     */
    public static class RequestItem {
        public int cbid;
        public String dest;
        public String path;
        public String taskId;
        public String multiTaskId;
        public String to; // dest去掉dest_parent_path后的路径
        /**
         * Missing keys give 0 or empty strings, through optInt and optString.
         */
        public static RequestItem parse(JSONObject item, String dest_parent_path, String multiTaskId) {
            RequestItem out = new RequestItem();
            out.cbid = item.optInt("cbid");
            out.dest = item.optString("dest");
            out.path = item.optString("path");
            out.taskId = item.optString("taskId");
            out.multiTaskId = multiTaskId;
            // Only a leading dest_parent_path is removed, taken literally. Example: dest
            // "a/b/c.txt" with parent "a/b" gives "/c.txt" before trimSeparator.
            out.to = StringUtil.trimSeparator(out.dest.replaceFirst("^" + Pattern.quote(dest_parent_path), ""));
            return out;
        }
    }
}
