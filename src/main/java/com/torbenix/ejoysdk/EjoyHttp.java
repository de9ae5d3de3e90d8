/*
 * Runs each request as an HttpTask on one of two priority-ordered thread pools, and tracks it in
 * sTasks by cbid until it answers. finish guards that single answer with an atomic flag and sends
 * it either to Lua or to the batch manager. cancel works at every stage: it drops a queued task
 * from its pool, stops a file handler mid-download, or disconnects a live connection, and run
 * checks the cancelled flag between its steps. The timeouts and the extra-certificate socket
 * factory are static and are read when a task starts, so changes affect only requests that start
 * afterwards.
 */
package com.torbenix.ejoysdk;

import android.content.Context;
import android.text.TextUtils;

import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.ejoysdk.http.HttpRequestMethod;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.ResultInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lua's HTTP calls, over HttpURLConnection. A request's data is {"url": ..., "params": {...}};
 * params may hold "headers" (sent as they are, so "range" asks for a part), "dest" (download to
 * that file, relative paths under the app's files dir; else the body comes back as the chunk),
 * "checksum" (md5) and "expect_size" (checked before dest is replaced), "kps_limit", "priority"
 * (higher runs first while requests wait), "body" (POST, when there is no chunk) and
 * "use_independent_pool" (batch downloads: a pool of their own). Every request answers its cbid
 * once: {"ret":true,"status",...} or {"ret":false,"code","msg"[,"status"]}. A request whose data
 * carries EjoyDownloadBatchSubmitManager.BATCH_SUBMIT_CBID_KEY answers through the batch manager,
 * and a stopped batch download only leaves its caches there.
 */
public class EjoyHttp {
    private static final String TAG = "EjoyHttp";
    public static final int CODE_CANCELLED = FileHttpResponseHandler.CODE_CANCELLED;
    public static final int CODE_BAD_REQUEST = 7011002;
    public static final int CODE_NETWORK_FAILED = 7011003;
    public static final int CODE_HTTP_STATUS = 7011004;
    public static final int CODE_NOT_FOUND = 7011007;
    private static final String PROGRESS_EVENT = "HTTP_PROGRESS";

    /**
     * Read by each task when it opens its connection; updateConfig changes them for later tasks.
     */
    private static volatile int sConnectTimeout = 15000;
    private static volatile int sReadTimeout = 30000;
    /**
     * Null until addCert succeeds; after that, every HTTPS connection uses it.
     */
    private static volatile SSLSocketFactory sSslSocketFactory = null;
    /**
     * Every certificate added so far, guarded by its own lock; each addCert rebuilds the factory
     * from the whole list.
     */
    private static final List<Certificate> sExtraCerts = new ArrayList<>();
    /**
     * Supplies the arrival order that breaks priority ties, so equal priorities run first come,
     * first served.
     */
    private static final AtomicLong sSeq = new AtomicLong();
    // requests that have not answered yet, by their cbid
    private static final ConcurrentHashMap<Integer, HttpTask> sTasks = new ConcurrentHashMap<>();
    /**
     * Four workers serve ordinary requests and three serve downloads that ask for their own pool,
     * so batch downloads do not occupy the shared workers.
     */
    private static final ThreadPoolExecutor sSharedPool = newPool(4);
    private static final ThreadPoolExecutor sDownloadPool = newPool(3);

    private static ThreadPoolExecutor newPool(int threads) {
        // Core and maximum sizes are equal and the priority queue is unbounded, so the pool never
        // grows past its thread count. Tasks wait in order of HttpTask.compareTo, and idle threads
        // end after 30 s because core threads may time out.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), r -> {
                    Thread thread = new Thread(r, "ejoy_http");
                    // Daemon threads do not keep the process alive.
                    thread.setDaemon(true);
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static void get(int cbid, JSONObject params, byte[] chunk) {
        request(HttpRequestMethod.GET, cbid, params, chunk);
    }

    public static void post(int cbid, JSONObject params, byte[] chunk) {
        request(HttpRequestMethod.POST, cbid, params, chunk);
    }

    /** A HEAD request: answers the status and the response headers. */
    public static void getHeaders(int cbid, JSONObject params, byte[] chunk) {
        request(HttpRequestMethod.HEAD, cbid, params, chunk);
    }

    /**
     * Trusts one or more X.509 certificates (PEM or DER, from the chunk or params "cert")
     * for HTTPS, besides the system's.
     */
    public static void addCert(int cbid, JSONObject params, byte[] chunk) {
        // Without a chunk, the "cert" string is taken as UTF-8 bytes, which suits PEM text.
        byte[] data = chunk != null ? chunk : params.optString("cert").getBytes(StandardCharsets.UTF_8);
        JSONObject response = new JSONObject();
        try {
            Collection<? extends Certificate> certs = java.security.cert.CertificateFactory
                    .getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
            if (certs.isEmpty())
                throw new CertificateException("no certificate");
            // The list update and the rebuild share one lock, so two calls never build from a
            // half-updated list; the new factory is used by connections opened afterwards.
            synchronized (sExtraCerts) {
                sExtraCerts.addAll(certs);
                sSslSocketFactory = buildSslSocketFactory(sExtraCerts);
            }
            JsonUtil.putObject(response, "ret", true);
            JsonUtil.putInt(response, "count", certs.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "addCert failed: " + e.getMessage());
            JsonUtil.putObject(response, "ret", false);
            JsonUtil.putInt(response, "code", CODE_BAD_REQUEST);
            JsonUtil.putString(response, "msg", "bad certificate: " + e.getMessage());
        }
        LuaCall.onAsyncCallResponse(cbid, response, null);
    }

    private static SSLSocketFactory buildSslSocketFactory(List<Certificate> certs) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory store to hold the added certificates.
        keyStore.load(null, null);
        for (int i = 0; i < certs.size(); i++)
            keyStore.setCertificateEntry("ejoy_cert_" + i, certs.get(i));
        final X509TrustManager extra = trustManager(keyStore);
        // A null key store makes the factory fall back to the system's default trust anchors.
        final X509TrustManager system = trustManager(null);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The system check runs first. Only a chain it rejects is checked against the
                // added certificates, and any exception from that second check is what propagates.
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    extra.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Only the system's issuers are reported.
                return system.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{both}, null);
        return context.getSocketFactory();
    }

    private static X509TrustManager trustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Returns the first X509 manager the factory provides.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager)
                return (X509TrustManager) manager;
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    /**
     * Stops one request (params "cbid"), or a batch: params "multi_task_id", or a cbid that
     * submitted a download list. A stopped request answers its own cbid with code 7011001 (a batch
     * download only leaves the batch caches); stopping one request answers whether it was found.
     */
    public static void stop(int cbid, JSONObject params, byte[] chunk) {
        EjoyDownloadBatchSubmitManager manager = EjoyDownloadBatchSubmitManager.getInstance();
        int target = params.optInt("cbid", -1);
        String multiTaskId = params.optString("multi_task_id");
        // A cbid that submitted a batch is mapped to its multi task id, so stopping that cbid
        // stops the whole batch.
        if (TextUtils.isEmpty(multiTaskId) && params.has("cbid"))
            multiTaskId = manager.queryMultiTaskId(target);
        // A batch stop keeps this true, so it always reports found.
        boolean found = true;
        if (!TextUtils.isEmpty(multiTaskId)) {
            // the batch's pending progress and answers go; the submission loop stops at its next
            // item, and the requests sent so far stop here
            manager.clearCallbackMsg(multiTaskId);
            manager.on_submit_cancelled(multiTaskId);
            stopBatch(multiTaskId, null);
        } else {
            // For a single request, found means it had not yet answered; cancel then makes it
            // answer its own cbid with CODE_CANCELLED.
            HttpTask task = sTasks.get(target);
            found = task != null;
            if (task != null)
                task.cancel();
        }
        JSONObject response = new JSONObject();
        JsonUtil.putObject(response, "ret", found);
        if (!found) {
            JsonUtil.putInt(response, "code", CODE_NOT_FOUND);
            JsonUtil.putString(response, "msg", "no such request");
        }
        LuaCall.onAsyncCallResponse(cbid, response, null);
    }

    /** Stops the requests of a batch: all of them, or those whose task id is in taskIds. */
    public static void batchStopDownloadRequest(String multiTaskId, Set<String> taskIds) {
        LogUtil.d(TAG, "batchStopDownloadRequest mid:" + multiTaskId + ", size:" + taskIds.size());
        stopBatch(multiTaskId, taskIds);
    }

    private static void stopBatch(String multiTaskId, Set<String> taskIds) {
        for (HttpTask task : sTasks.values()) {
            // Only tasks sent through the batch manager match; a null taskIds selects every task
            // of the batch.
            if (task.batchCbid != null && multiTaskId.equals(task.multiTaskId)
                    && (taskIds == null || taskIds.contains(task.taskId)))
                task.cancel();
        }
    }

    /**
     * HTTP_UPDATE_CONFIG: "connect_timeout" and "read_timeout" (ms) for later requests, and
     * "progress_notify_interval" (ms, zero or less: no progress events).
     */
    public static void updateConfig(JSONObject params) {
        // Each key is checked with has, so an absent key keeps the current value, and a value that
        // is not a number falls back to it as well.
        if (params.has("connect_timeout"))
            sConnectTimeout = params.optInt("connect_timeout", sConnectTimeout);
        if (params.has("read_timeout"))
            sReadTimeout = params.optInt("read_timeout", sReadTimeout);
        if (params.has("progress_notify_interval"))
            FileHttpResponseHandler.ProgressController.setProgressNotifyInterval(
                    params.optInt("progress_notify_interval", FileHttpResponseHandler.ProgressController.getProgressNotifyInterval()));
        LogUtil.d(TAG, "updateConfig connect:" + sConnectTimeout + ", read:" + sReadTimeout
                + ", progress:" + FileHttpResponseHandler.ProgressController.getProgressNotifyInterval());
    }

    public static void submit_download_list(int cbid, JSONObject params) {
        EjoyDownloadBatchSubmitManager.getInstance().submit_download_list(cbid, params);
    }

    /**
     * Gives waiting downloads a new priority. params: {"list": [{"priority": P, and "taskId",
     * "path" (the dest below dest_parent_path) or "cbid"}]}, or one such item. Answers how many
     * waiting requests changed; a request already running keeps going.
     */
    public static void update_download_priority(int cbid, JSONObject params) {
        EjoyDownloadBatchSubmitManager manager = EjoyDownloadBatchSubmitManager.getInstance();
        JSONArray list = params.optJSONArray("list");
        // A single item with no "list" is wrapped as a one-item list.
        if (list == null)
            list = new JSONArray().put(params);
        int updated = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null || !item.has("priority"))
                continue;
            // taskId is used before path, and path before cbid. With either of the first two, the
            // cbid comes from the batch manager's record; an unknown task gives -1, which matches
            // no request.
            String taskId = item.has("taskId") ? item.optString("taskId")
                    : item.has("path") ? manager.getDownloadingTaskIdByPath(item.optString("path")) : null;
            int target = item.optInt("cbid", -1);
            if (taskId != null) {
                EjoyDownloadBatchSubmitManager.RequestItem requestItem = manager.getRequestItemByTaskId(taskId);
                target = requestItem == null ? -1 : requestItem.cbid;
            }
            HttpTask task = sTasks.get(target);
            // reprioritize succeeds only for a request still waiting in its pool's queue.
            if (task != null && task.reprioritize(item.optInt("priority")))
                updated++;
        }
        JSONObject response = new JSONObject();
        JsonUtil.putObject(response, "ret", true);
        JsonUtil.putInt(response, "count", updated);
        LuaCall.onAsyncCallResponse(cbid, response, null);
    }

    /**
     * update_download_strategy: {"multi_task_id", "network_strategy"}; "wifi_only" lets the batch
     * manager stop that batch when the network turns mobile. False without a multi task id.
     */
    public static boolean updateDownloadStrategy(JSONObject params) {
        String multiTaskId = params.optString("multi_task_id");
        if (TextUtils.isEmpty(multiTaskId))
            return false;
        EjoyDownloadBatchSubmitManager.getInstance().updateMultiTaskIdStrategy(multiTaskId,
                params.optString("network_strategy"));
        return true;
    }

    /**
     * Queues the request; it answers its cbid once. A URL that is not http(s) is answered at
     * once, on the caller's thread.
     */
    public static void request(HttpRequestMethod method, int cbid, JSONObject data, byte[] chunk) {
        HttpTask task = new HttpTask(method, cbid, data, chunk);
        LogUtil.d(TAG, "request " + method + " cbid:" + cbid + ", url:" + task.url);
        try {
            // Only http and https go on; a malformed URL or any other scheme answers
            // CODE_BAD_REQUEST before the task is registered or queued.
            String protocol = new URL(task.url).getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol))
                throw new IOException("not http: " + protocol);
        } catch (IOException e) {
            task.finish(fail(CODE_BAD_REQUEST, "bad url: " + e.getMessage(), -1), null);
            return;
        }
        // Registered before it is queued, so stop and update_download_priority can find it as soon
        // as it is able to run.
        sTasks.put(cbid, task);
        (task.params.optBoolean("use_independent_pool") ? sDownloadPool : sSharedPool).execute(task);
    }

    private static JSONObject fail(int code, String msg, int status) {
        JSONObject response = new JSONObject();
        JsonUtil.putObject(response, "ret", false);
        JsonUtil.putInt(response, "code", code);
        JsonUtil.putString(response, "msg", msg);
        // status is above 0 only when a response code was read; -1 means none was.
        if (status > 0)
            JsonUtil.putInt(response, "status", status);
        return response;
    }

    private static class HttpTask implements Runnable, Comparable<HttpTask> {
        final HttpRequestMethod method;
        final int cbid;
        final String url;
        final JSONObject params;
        final byte[] body;
        /**
         * Non-null only for requests sent through the batch manager; it decides where finish and
         * onProgress report.
         */
        final Integer batchCbid;
        final String multiTaskId;
        final String taskId;
        /**
         * Volatile because reprioritize changes priority from a thread other than the worker.
         */
        volatile int priority;
        volatile long seq;
        volatile boolean cancelled = false;
        volatile HttpURLConnection connection;
        volatile FileHttpResponseHandler fileHandler;
        /**
         * Makes finish a one-time step, since cancel and run can both try to answer.
         */
        final AtomicBoolean finished = new AtomicBoolean(false);

        HttpTask(HttpRequestMethod method, int cbid, JSONObject data, byte[] chunk) {
            this.method = method;
            this.cbid = cbid;
            this.url = data.optString("url");
            JSONObject p = data.optJSONObject("params");
            this.params = p == null ? new JSONObject() : p;
            String key = EjoyDownloadBatchSubmitManager.BATCH_SUBMIT_CBID_KEY;
            this.batchCbid = data.has(key) ? Integer.valueOf(data.optInt(key)) : null;
            this.multiTaskId = params.optString("multi_task_id");
            this.taskId = params.optString("taskId");
            this.priority = params.optInt("priority");
            this.seq = sSeq.incrementAndGet();
            this.body = chunk != null ? chunk : params.has("body")
                    ? params.optString("body").getBytes(StandardCharsets.UTF_8) : null;
        }

        @Override
        public int compareTo(HttpTask other) {
            // Higher priority sorts first, and for equal priority the lower seq, the earlier
            // request, sorts first. For example, priority 5 runs before priority 1, and of two
            // priority 0 tasks with seq 7 and 8, 7 runs first.
            if (priority != other.priority)
                return priority > other.priority ? -1 : 1;
            return Long.compare(seq, other.seq);
        }

        ThreadPoolExecutor pool() {
            return params.optBoolean("use_independent_pool") ? sDownloadPool : sSharedPool;
        }

        /** Moves a waiting request to its new place in the queue; false once it runs. */
        boolean reprioritize(int newPriority) {
            // The task is taken out before its priority changes, because the priority queue orders
            // entries when they are inserted. remove succeeds only while the task is still queued,
            // and re-executing puts it back with its new key and its original seq.
            ThreadPoolExecutor pool = pool();
            if (!pool.remove(this))
                return false;
            priority = newPriority;
            pool.execute(this);
            return true;
        }

        void cancel() {
            // The flag is set first, so a run that is starting or already under way sees it.
            cancelled = true;
            FileHttpResponseHandler handler = fileHandler;
            if (handler != null)
                handler.cancel();
            // A task still in the queue will never run, so it is answered here. Otherwise run
            // answers, after the disconnect below makes its blocking I/O fail.
            if (pool().remove(this)) {
                finish(fail(CODE_CANCELLED, "cancelled", -1), null);
                return;
            }
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }

        void finish(JSONObject response, byte[] chunk) {
            // The first answer wins; later calls return without effect.
            if (!finished.compareAndSet(false, true))
                return;
            // remove(key, value) leaves the entry alone if another task now holds this cbid.
            sTasks.remove(cbid, this);
            LogUtil.d(TAG, "finish cbid:" + cbid + ", " + response);
            if (batchCbid == null) {
                LuaCall.onAsyncCallResponse(cbid, response, chunk);
            } else if (cancelled) {
                EjoyDownloadBatchSubmitManager.getInstance().onDownloadCancelled(batchCbid, cbid);
            } else {
                EjoyDownloadBatchSubmitManager.getInstance().onAsyncCallResponse(batchCbid, cbid, response);
            }
        }

        void onProgress(long current, long total) {
            // A cancelled request sends no further progress.
            if (cancelled)
                return;
            JSONObject progress = new JSONObject();
            JsonUtil.putLong(progress, "current", current);
            JsonUtil.putLong(progress, "total", total);
            if (batchCbid == null)
                LuaCall.sendEventToLua(PROGRESS_EVENT, cbid, progress, null);
            else
                EjoyDownloadBatchSubmitManager.getInstance().onLuaCallback(batchCbid, PROGRESS_EVENT, cbid, progress);
        }

        @Override
        public void run() {
            // Covers a cancel that arrived after a worker took the task off the queue but before
            // run began.
            if (cancelled) {
                finish(fail(CODE_CANCELLED, "cancelled", -1), null);
                return;
            }
            int status = -1;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Published so that cancel can disconnect it from another thread.
                connection = conn;
                // The custom factory is applied only once addCert has set one; otherwise the
                // platform default stays.
                if (conn instanceof HttpsURLConnection && sSslSocketFactory != null)
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sSslSocketFactory);
                conn.setRequestMethod(method.name());
                conn.setConnectTimeout(sConnectTimeout);
                conn.setReadTimeout(sReadTimeout);
                JSONObject headers = params.optJSONObject("headers");
                if (headers != null) {
                    for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                        String name = it.next();
                        // Header values are sent as strings exactly as given; a "range" header
                        // asks for part of the body.
                        conn.setRequestProperty(name, headers.optString(name));
                    }
                }
                if (method == HttpRequestMethod.POST) {
                    conn.setDoOutput(true);
                    // A POST with neither body nor chunk sends zero bytes; fixed-length streaming
                    // sets the length up front instead of buffering the body.
                    byte[] out = body == null ? new byte[0] : body;
                    conn.setFixedLengthStreamingMode(out.length);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(out);
                    }
                }
                // Blocks until the status line arrives; a disconnect from cancel throws here, and
                // the catch reports it as cancelled.
                status = conn.getResponseCode();
                if (cancelled) {
                    finish(fail(CODE_CANCELLED, "cancelled", status), null);
                    return;
                }
                // Anything outside 200-299 fails with CODE_HTTP_STATUS and the status: a 206 for a
                // range request passes, and a 404 fails.
                if (status < 200 || status >= 300) {
                    finish(fail(CODE_HTTP_STATUS, "http status " + status, status), null);
                    return;
                }
                JSONObject response = new JSONObject();
                JsonUtil.putObject(response, "ret", true);
                JsonUtil.putInt(response, "status", status);
                if (method == HttpRequestMethod.HEAD) {
                    JSONObject headerJson = new JSONObject();
                    // The status line comes with a null key and is skipped; repeated headers are
                    // joined with commas.
                    for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                        if (entry.getKey() != null)
                            JsonUtil.putString(headerJson, entry.getKey(), TextUtils.join(",", entry.getValue()));
                    }
                    JsonUtil.putJSONObject(response, "headers", headerJson);
                    finish(response, null);
                    return;
                }
                String dest = params.optString("dest");
                if (!TextUtils.isEmpty(dest)) {
                    File file = new File(dest);
                    Context ctx = EjoySDK.getInstance().getAppCtx();
                    // A relative dest goes under the files dir; with no app context it stays
                    // relative as given.
                    if (!file.isAbsolute() && ctx != null)
                        file = new File(ctx.getFilesDir(), dest);
                    FileHttpResponseHandler handler = new FileHttpResponseHandler(file,
                            params.optString("checksum"), params.optLong("expect_size"),
                            params.optInt("kps_limit"), this::onProgress);
                    // The handler is published before cancelled is read, and cancel sets cancelled
                    // before it reads the handler, so with both volatile at least one side sees
                    // the other.
                    fileHandler = handler;
                    if (cancelled)
                        handler.cancel();
                    ResultInfo result;
                    try (InputStream in = conn.getInputStream()) {
                        // The content length is -1 when the server does not send one.
                        result = handler.handle(in, conn.getContentLengthLong());
                    }
                    // A handler failure answers with the handler's own code and message, plus the
                    // status.
                    if (!result.succ) {
                        finish(fail(result.code, result.msg, status), null);
                        return;
                    }
                    JsonUtil.putString(response, "path", file.getAbsolutePath());
                    // size is the number of bytes the handler wrote, not the Content-Length.
                    JsonUtil.putLong(response, "size", handler.getWritten());
                    finish(response, null);
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Reads in 8 KB pieces and checks cancelled between them, so a cancel stops
                    // the copy at the next piece.
                    while (!cancelled && (n = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, n);
                }
                if (cancelled) {
                    finish(fail(CODE_CANCELLED, "cancelled", status), null);
                    return;
                }
                JsonUtil.putLong(response, "size", bytes.size());
                finish(response, bytes.toByteArray());
            } catch (IOException | RuntimeException e) {
                LogUtil.w(TAG, "request cbid:" + cbid + " failed: " + e);
                // An error caused by a cancel's disconnect is reported as cancelled rather than as
                // a network failure.
                finish(cancelled ? fail(CODE_CANCELLED, "cancelled", status)
                        : fail(CODE_NETWORK_FAILED, "request failed: " + e.getMessage(), status), null);
            } finally {
                // Cleared before disconnecting, so a cancel that comes after this finds no
                // connection to close.
                connection = null;
                if (conn != null)
                    conn.disconnect();
            }
        }
    }
}
