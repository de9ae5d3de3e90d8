/*
 * Tests EjoyHttp's single requests and the batch download manager against a LoopbackFileServer
 * serving a temporary www folder, plus a local HTTPS server for the certificate call. Requests go
 * out through LuaCall.async_call with JSON written in single quotes that j() turns into double
 * quotes; answers are read back with GameHost.await by callback type and cbid, while await() also
 * moves the main looper's clock so held batch flushes can fire. A batch submission first answers
 * its own cbid with its acceptance, then delivers each item's answer inside BATCH_SUBMIT_EVENT
 * lists, which batchAnswers() gathers. Several cases limit download speed with kps_limit to keep a
 * transfer running while the test stops it, reprioritises it or changes network.
 */
package com.torbenix.ejoysdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.host.GameHost;
import com.torbenix.host.LoopbackFileServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EjoyHttpTest {
    // a self-signed EC certificate for 127.0.0.1 (2020-2120) and its key, for the HTTPS server
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBTzCB9qADAgECAhQetDzPSSQ7olxfpcUtDc6EWU5kJTAKBggqhkjOPQQDAjAU\n"
            + "MRIwEAYDVQQDDAkxMjcuMC4wLjEwIBcNMjAwMTAxMDAwMDAwWhgPMjEyMDAxMDEw\n"
            + "MDAwMDBaMBQxEjAQBgNVBAMMCTEyNy4wLjAuMTBZMBMGByqGSM49AgEGCCqGSM49\n"
            + "AwEHA0IABJ+G6xPIoM1aw0hVFSHJDGxiga1gVGsD+mA8F5wKOoEWzozCPnksnBb0\n"
            + "iMJ6C/y4E4RkEX+BR6xLOJAtBPZxxhejJDAiMA8GA1UdEQQIMAaHBH8AAAEwDwYD\n"
            + "VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEAuq4EMYO3aKHv1TvqSRcr\n"
            + "e/USSbxwujobzYDFD1pZOscCIBvI3S4YPaTZehN2qn/EJwLZrG3EOTQHnhdZ9WlG\n"
            + "uI3V\n-----END CERTIFICATE-----\n";
    private static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgP1EADcwkbTaxwBO1VhWI"
            + "jPPVl81O+sDVHB7EpcmT5U6hRANCAASfhusTyKDNWsNIVRUhyQxsYoGtYFRrA/pgPBecCjqBFs6Mwj55LJwW9IjC"
            + "egv8uBOEZBF/gUesSziQLQT2ccYX";
    /**
     * Static so it keeps counting across test instances; starting at 1000 keeps it clear of the
     * small cbids that batch items name themselves (11 to 105).
     */
    private static int nextCbid = 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackFileServer server;
    private String dir;

    @Before
    public void setUp() throws Exception {
        GameHost.startGame();
        File www = tmp.newFolder("www");
        Files.write(new File(www, "a.txt").toPath(), "hello http".getBytes(UTF_8));
        // Zero-filled files whose sizes, 1024 and 4096 bytes, are what the length, progress and
        // size checks compare against.
        Files.write(new File(www, "k1.bin").toPath(), new byte[1024]);
        Files.write(new File(www, "k4.bin").toPath(), new byte[4096]);
        server = LoopbackFileServer.start(www, 60000);
        // The temporary root, used for absolute dest paths, so downloads land outside the served
        // www folder.
        dir = tmp.getRoot().getAbsolutePath();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String j(String text) {
        // Lets JSON be written inside Java strings without escaping; it also changes any single
        // quote inside values.
        return text.replace('\'', '"');
    }

    private static int send(String type, String params, byte[] chunk) {
        // Each request takes the next cbid, so no two requests in a run can collect each other's
        // answers.
        int cbid = nextCbid++;
        LuaCall.async_call(type, cbid, j(params), chunk);
        return cbid;
    }

    private static EjoySDK.LuaCallbackAction await(String type, int cbid) throws Exception {
        // Up to 200 rounds, each waiting 40 ms for the answer and then moving the main looper's
        // clock 50 ms, so a slow answer still has several seconds to arrive.
        for (int i = 0; i < 200; i++) {
            EjoySDK.LuaCallbackAction action = GameHost.await(type, cbid, 40);
            if (action != null)
                return action;
            // Robolectric's clock stands still unless moved; the batch manager's held flushes wait on it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("no " + type + " " + cbid);
    }

    private static JSONObject call(String type, String params) throws Exception {
        return new JSONObject(await("ASYNC_CALL", send(type, params, null)).msg);
    }

    /** The per-file answers of a submission, by cbid, once all of cbids have come. */
    private static Map<Integer, JSONObject> batchAnswers(int submitCbid, int... cbids) throws Exception {
        Map<Integer, JSONObject> answers = new HashMap<>();
        // One event can carry several items, and some items are not ASYNC_CALL answers, so events
        // are read until as many answers have been collected as cbids were named; a repeated cbid
        // overwrites its earlier answer.
        while (answers.size() < cbids.length) {
            JSONArray list = new JSONObject(await("BATCH_SUBMIT_EVENT", submitCbid).msg).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if ("ASYNC_CALL".equals(item.getString("cb_type")))
                    answers.put(item.getInt("cbid"), new JSONObject(item.getString("msg")));
            }
        }
        return answers;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    @Test
    public void httpGetAnswersTheBodyOrWritesTheRangeToAFile() throws Exception {
        EjoySDK.LuaCallbackAction a = await("ASYNC_CALL", send("HTTP_GET", "{'url':'" + server.url() + "/a.txt'}", null));
        assertEquals(200, new JSONObject(a.msg).getInt("status"));
        // Without a dest the body comes back as the answer's raw bytes.
        assertEquals("hello http", new String(a.extra, UTF_8));

        // "hello http" at bytes 6 to 9 is "http", so a ranged GET saved to a file gives status 206
        // and that four-letter text.
        JSONObject part = call("HTTP_GET", "{'url':'" + server.url() + "/a.txt','params':{'dest':'dl/part.txt',"
                + "'headers':{'range':'bytes=6-9'}}}");
        assertEquals(206, part.getInt("status"));
        // A relative dest is resolved under the app's files directory, and the answer gives the
        // absolute path.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl/part.txt").getAbsolutePath(),
                part.getString("path"));
        assertEquals("http", read(part.getString("path")));

        JSONObject missing = call("HTTP_GET", "{'url':'" + server.url() + "/none.txt','params':{'dest':'dl/none.txt'}}");
        assertFalse(missing.getBoolean("ret"));
        assertEquals(EjoyHttp.CODE_HTTP_STATUS, missing.getInt("code"));
        assertEquals(404, missing.getInt("status"));
        // A 404 fails the request with CODE_HTTP_STATUS and leaves no file at the dest.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl/none.txt").exists());
    }

    @Test
    public void httpPostSendsTheBodyFromParamsOrTheChunk() throws Exception {
        String url = server.url() + "/api";
        // The test server answers /api with the body it received, so extra shows what was sent;
        // the body in params is used when no chunk is given.
        EjoySDK.LuaCallbackAction a = await("ASYNC_CALL", send("HTTP_POST", "{'url':'" + url + "','params':{'body':'a=1'}}", null));
        assertEquals("a=1", new String(a.extra, UTF_8));
        // When both are present, the chunk is sent and the params body is ignored.
        a = await("ASYNC_CALL", send("HTTP_POST", "{'url':'" + url + "','params':{'body':'a=1'}}", "raw".getBytes(UTF_8)));
        assertEquals("raw", new String(a.extra, UTF_8));
    }

    @Test
    public void httpHeadersAnswersTheResponseHeaders() throws Exception {
        JSONObject answer = call("HTTP_HEADERS", "{'url':'" + server.url() + "/k1.bin'}");
        JSONObject headers = answer.getJSONObject("headers");
        String length = null;
        // JSONObject only offers an Iterator of keys, so the method reference adapts it to a
        // for-each loop; names are matched ignoring case because header case is not fixed.
        for (String name : (Iterable<String>) headers::keys) {
            if (name.equalsIgnoreCase("Content-Length"))
                length = headers.getString(name);
        }
        assertEquals("1024", length);
    }

    @Test
    public void httpAddCertLetsHttpsTrustTheServer() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(CERT.getBytes(UTF_8)));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // The key store pairs the private key with the certificate, and the empty password is used
        // both here and when the key manager opens it.
        keys.setKeyEntry("k", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(KEY))), new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back from getAddress().
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", ex -> {
            // The declared length 6 matches the six bytes of "secure".
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("secure".getBytes(UTF_8));
            ex.close();
        });
        https.start();
        try {
            String get = "{'url':'https://127.0.0.1:" + https.getAddress().getPort() + "/'}";
            // Before the certificate is added the HTTPS GET fails with CODE_NETWORK_FAILED, since
            // the server's certificate is not trusted.
            assertEquals(EjoyHttp.CODE_NETWORK_FAILED, call("HTTP_GET", get).getInt("code"));
            // Text that is not a certificate is refused with CODE_BAD_REQUEST.
            assertEquals(EjoyHttp.CODE_BAD_REQUEST, call("HTTP_ADD_CERT", "{'cert':'junk'}").getInt("code"));
            // The certificate is passed as the chunk with empty params; after it is accepted the
            // same GET succeeds.
            EjoySDK.LuaCallbackAction a = await("ASYNC_CALL", send("HTTP_ADD_CERT", "{}", CERT.getBytes(UTF_8)));
            assertTrue(new JSONObject(a.msg).getBoolean("ret"));
            a = await("ASYNC_CALL", send("HTTP_GET", get, null));
            assertEquals("secure", new String(a.extra, UTF_8));
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void httpStopEndsARunningDownloadAndConfigTurnsProgressOffAndOn() throws Exception {
        // invoke sends the setting with no cbid and expects no answer; an interval of 0 turns
        // progress events off.
        LuaCall.invoke("HTTP_UPDATE_CONFIG", j("{'progress_notify_interval':0}"), null);
        try {
            int cbid = send("HTTP_GET", "{'url':'" + server.url() + "/k4.bin','params':{'dest':'" + dir
                    + "/stop/k4.bin','kps_limit':1}}", null);
            // At about 1 KB a second, 1.5 s would be long enough for a progress event if progress
            // were on.
            assertNull(GameHost.await("HTTP_PROGRESS", cbid, 1500)); // 1 KB a second, yet no progress
            LuaCall.invoke("HTTP_UPDATE_CONFIG", j("{'progress_notify_interval':100}"), null);
            JSONObject progress = new JSONObject(await("HTTP_PROGRESS", cbid).msg);
            // After at least 1.5 s at about 1 KB a second, more than 1024 bytes but not all 4096
            // have arrived.
            assertTrue(progress.getLong("current") > 1024 && progress.getLong("current") < 4096);
            assertEquals(4096, progress.getLong("total"));
            assertTrue(call("HTTP_STOP", "{'cbid':" + cbid + "}").getBoolean("ret"));
            // Stopping ends the download's own call with CODE_CANCELLED.
            assertEquals(EjoyHttp.CODE_CANCELLED, new JSONObject(await("ASYNC_CALL", cbid).msg).getInt("code"));
            // Neither the dest nor its .tmp partial file is left behind.
            assertFalse(new File(dir, "stop/k4.bin").exists() || new File(dir, "stop/k4.bin.tmp").exists());
            // Once stopped, the cbid is unknown, so a second stop answers CODE_NOT_FOUND.
            assertEquals(EjoyHttp.CODE_NOT_FOUND, call("HTTP_STOP", "{'cbid':" + cbid + "}").getInt("code"));
        } finally {
            // The interval is set back to 500 even when the test fails, so later tests see
            // progress on.
            LuaCall.invoke("HTTP_UPDATE_CONFIG", j("{'progress_notify_interval':500}"), null);
        }
    }

    @Test
    public void submitDownloadListFetchesInlineAndListFileItems() throws Exception {
        // Items name only an encode_path; the URL and dest folder come from base_url and
        // dest_parent_path.
        String ext = "'file_ext':{'base_url':'" + server.url() + "','dest_parent_path':'" + dir + "/batch'}";
        int submit = send("submit_download_list", "{'opts':{'multi_task_id':'m1'}," + ext + ",'list':["
                + "{'encode_path':'a.txt','dest':'" + dir + "/batch/a.txt','cbid':11,'taskId':'t11'},"
                + "{'encode_path':'none.txt','dest':'" + dir + "/batch/none.txt','cbid':12,'taskId':'t12'}]}", null);
        // The submission's own answer only reports acceptance; the items' answers come later in
        // batch events.
        assertTrue(new JSONObject(await("ASYNC_CALL", submit).msg).getBoolean("ret"));
        Map<Integer, JSONObject> answers = batchAnswers(submit, 11, 12);
        assertEquals("hello http", read(answers.get(11).getString("path")));
        assertEquals(404, answers.get(12).getInt("status"));
        // A finished item's cbid is removed from the manager's table of running downloads.
        assertNull(EjoyDownloadBatchSubmitManager.getInstance().getDownloadingTaskIdByCbid(11));

        File listFile = tmp.newFile("list.json");
        // The list can also come from a file: item 13 fetches bytes 0 to 4 ("hello") with a
        // checksum, and item 14 expects 1000 bytes from a 1024-byte file.
        Files.write(listFile.toPath(), j("[{'encode_path':'a.txt','dest':'" + dir + "/batch/b.txt','cbid':13,"
                + "'checksum':'5d41402abc4b2a76b9719d911017c592','headers':{'range':'bytes=0-4'}},"
                + "{'encode_path':'k1.bin','dest':'" + dir + "/batch/k1.bin','cbid':14,'expect_size':1000}]").getBytes(UTF_8));
        submit = send("submit_download_list", "{'opts':{'multi_task_id':'m2'}," + ext + ",'file':'" + listFile + "'}", null);
        answers = batchAnswers(submit, 13, 14);
        assertEquals("hello", read(dir + "/batch/b.txt"));
        assertEquals(FileHttpResponseHandler.CODE_CHECK_FAILED, answers.get(14).getInt("code"));
        // The check failure answers CODE_CHECK_FAILED and leaves no file at the dest.
        assertFalse(new File(dir, "batch/k1.bin").exists());
    }

    @Test
    public void submitRulesEmptyListInstantFailureAndCancel() throws Exception {
        // An empty list is refused at once with code 7016008.
        assertEquals(7016008, call("submit_download_list", "{'list':[]}").getInt("code"));

        // an item that fails at once (no http url) must leave no cache entry behind
        assertTrue(call("submit_download_list", "{'opts':{'multi_task_id':'bad'},'list':[{'encode_path':'x',"
                + "'cbid':21,'taskId':'t21','dest':'x'}]}").getBoolean("ret"));
        assertNull(EjoyDownloadBatchSubmitManager.getInstance().getDownloadingTaskIdByCbid(21));

        // 20001 items; the HTTP_STOP by multi_task_id is sent right behind the submission, which
        // the test expects to answer 7011001 while the stop succeeds.
        StringBuilder list = new StringBuilder("{'opts':{'multi_task_id':'big'},'list':[{'encode_path':'x'}");
        for (int i = 0; i < 20000; i++)
            list.append(",{'encode_path':'x'}");
        int submit = send("submit_download_list", list + "]}", null);
        int stop = send("HTTP_STOP", "{'multi_task_id':'big'}", null);
        assertEquals(7011001, new JSONObject(await("ASYNC_CALL", submit).msg).getInt("code"));
        assertTrue(new JSONObject(await("ASYNC_CALL", stop).msg).getBoolean("ret"));
        GameHost.drain();
    }

    @Test
    public void parallelItemsIntoANewFolderAllSucceed() throws Exception {
        // a deep new folder keeps each item's making of it long enough for the others to meet it
        for (int round = 0; round < 3; round++) {
            // 40 nested levels of "d" under a fresh folder per round, all created by the items
            // themselves.
            String folder = dir + "/new" + round + "/d".repeat(40) + "/";
            StringBuilder list = new StringBuilder();
            int[] cbids = new int[12];
            for (int i = 0; i < cbids.length; i++) {
                // Round 0 uses cbids 70 to 81, round 1 82 to 93 and round 2 94 to 105, so no round
                // collects another's answers.
                cbids[i] = 70 + round * 12 + i;
                list.append(",{'encode_path':'a.txt','dest':'" + folder + i + "','cbid':" + cbids[i] + "}");
            }
            // substring(1) drops the comma that leads the first item.
            int submit = send("submit_download_list", "{'opts':{'multi_task_id':'n" + round + "'},'file_ext':"
                    + "{'base_url':'" + server.url() + "'},'list':[" + list.substring(1) + "]}", null);
            for (JSONObject answer : batchAnswers(submit, cbids).values())
                assertFalse(answer.toString(), answer.has("code"));
        }
    }

    @Test
    public void stoppingABatchKeepsTheAnswersOfAnother() throws Exception {
        String ext = "'file_ext':{'base_url':'" + server.url() + "'}";
        // s1 downloads 4096 bytes at 1 KB a second, so it is still running when s2 is submitted.
        int slow = send("submit_download_list", "{'opts':{'multi_task_id':'s1'}," + ext + ",'list':[{'encode_path':"
                + "'k4.bin','dest':'" + dir + "/s1/k4.bin','cbid':61,'taskId':'t61','kps_limit':1}]}", null);
        await("ASYNC_CALL", slow);
        int quick = send("submit_download_list", "{'opts':{'multi_task_id':'s2'}," + ext + ",'list':["
                + "{'encode_path':'a.txt','dest':'" + dir + "/s2/a.txt','cbid':62,'taskId':'t62'},"
                + "{'encode_path':'k1.bin','dest':'" + dir + "/s2/k1.bin','cbid':63,'taskId':'t63'}]}", null);
        await("ASYNC_CALL", quick);
        EjoyDownloadBatchSubmitManager manager = EjoyDownloadBatchSubmitManager.getInstance();
        // Polls up to 300 times, 10 ms apart (3 s), until both s2 items have left the table of
        // running downloads.
        for (int i = 0; i < 300 && (manager.getDownloadingTaskIdByCbid(62) != null
                || manager.getDownloadingTaskIdByCbid(63) != null); i++)
            Thread.sleep(10);
        assertTrue(call("HTTP_STOP", "{'multi_task_id':'s1'}").getBoolean("ret"));
        // Stopping s1 must not drop s2's answers still waiting to be delivered.
        assertEquals("hello http", read(batchAnswers(quick, 62, 63).get(62).getString("path")));
    }

    @Test
    public void updateDownloadPriorityMovesAWaitingDownloadAhead() throws Exception {
        Files.write(new File(tmp.getRoot(), "www/k2.bin").toPath(), new byte[2048]);
        // Item template: encode_path, dest name, cbid, taskId number and kps_limit.
        String item = "{'encode_path':'%s','dest':'" + dir + "/p/%s','cbid':%d,'taskId':'t%d','kps_limit':%d},";
        // At these speeds a, d and e (1024 bytes at 2 KB a second) take about 0.5 s each, while b
        // and c (2048 bytes at 1 KB a second) take about 2 s each.
        int submit = send("submit_download_list", "{'opts':{'multi_task_id':'p'},'file_ext':{'base_url':'"
                + server.url() + "'},'list':[" + String.format(item, "k1.bin", "a", 31, 31, 2)
                + String.format(item, "k2.bin", "b", 32, 32, 1) + String.format(item, "k2.bin", "c", 33, 33, 1)
                + String.format(item, "k1.bin", "d", 34, 34, 2) + String.format(item, "k1.bin", "e", 35, 35, 2) + "]}", null);
        await("ASYNC_CALL", submit);
        // count is the number of downloads whose priority was changed, here only t35.
        assertEquals(1, call("update_download_priority", "{'list':[{'taskId':'t35','priority':5}]}").getInt("count"));
        batchAnswers(submit, 31, 32, 33, 34, 35);
        // e took the first free thread (a's, at 0.5 s) for 0.5 s, and d the same thread after it
        long d = new File(dir, "p/d").lastModified();
        long e = new File(dir, "p/e").lastModified();
        // e ends near 1.0 s and d near 1.5 s, a gap of about 500 ms against the 300 ms required; e
        // > 0 also requires e's file to exist, since lastModified is 0 for a missing file.
        assertTrue(e + " " + d, e > 0 && e + 300 < d);
    }

    @Test
    public void wifiOnlyBatchIsStoppedOnMobileNetworkAndReportedOnceOnResume() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        int submit = send("submit_download_list", "{'opts':{'multi_task_id':'w'},'file_ext':{'base_url':'"
                + server.url() + "'},'list':[{'encode_path':'k4.bin','dest':'" + dir + "/w/k4.bin','cbid':41,"
                + "'taskId':'t41','kps_limit':1}]}", null);
        await("ASYNC_CALL", submit);
        // The broadcast makes the SDK see the Wi-Fi network before the wifi_only rule is set.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameHost.idle();
        // The strategy call answers synchronously with a value of true.
        assertEquals("{\"value\":true}", LuaCall.sync_call("update_download_strategy",
                j("{'multi_task_id':'w','network_strategy':'wifi_only'}"), null));
        EjoySDK sdk = EjoySDK.getInstance();
        sdk.setPassiveMode(true);
        // The SDK is put in passive mode and stopped, as in the background, so the batch's stopped
        // report is held until onResume.
        sdk.onStop();
        try {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            GameHost.idle();
            // Polls up to 3 s until the switch to a mobile network has removed the wifi_only item
            // from the running downloads.
            for (int i = 0; i < 300 && EjoyDownloadBatchSubmitManager.getInstance().getDownloadingTaskIdByCbid(41) != null; i++)
                Thread.sleep(10);
            assertNull(EjoyDownloadBatchSubmitManager.getInstance().getDownloadingTaskIdByCbid(41));
        } finally {
            // Passive mode, the started state and the Wi-Fi network are restored even when the
            // assertions fail.
            sdk.setPassiveMode(false);
            sdk.onStart();
            shadowOf(cm).setActiveNetworkInfo(wifi);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        sdk.onResume();
        // The held report arrives under cbid 0 with state "stopped" and the multi_task_id of the
        // stopped batch.
        JSONObject event = new JSONObject(await("BATCH_SUBMIT_EVENT", 0).msg);
        assertEquals("stopped", event.getString("state"));
        assertEquals("w", event.getJSONObject("data").getString("multi_task_id"));
        sdk.onResume();
        // A second resume sends nothing within 300 ms: the report is given only once.
        assertNull(GameHost.await("BATCH_SUBMIT_EVENT", 0, 300));
        assertFalse(new File(dir, "w/k4.bin").exists() || new File(dir, "w/k4.bin.tmp").exists());
    }
}
