/*
 * Tests the file, keystore, manifest, clipboard, path and album requests. Request bodies write
 * paths with a D/ prefix, which the helpers replace with a folder under the app's files directory.
 * The bodies use single quotes, which org.json accepts. Asynchronous jobs answer on ASYNC_CALL
 * with their cbid, while synchronous ones return JSON directly. Several tests first release the
 * builtin asset folder so that hello.txt and lua/main.lua exist on disk.
 */
package com.torbenix.ejoysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.AlbumProvider;
import com.torbenix.host.GameHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * The digest expected for hello.txt, whose content the tests assert is the six bytes
     * "hello\n".
     */
    private static final String HELLO_MD5 = "b1946ac92492d2347c6235b4d2611184";
    private String dir;

    @Before
    public void start() throws Exception {
        GameHost.startGame();
        // The folder that D/ stands for; every path the tests read or write lies under it.
        dir = RuntimeEnvironment.getApplication().getFilesDir() + "/t";
    }

    private JSONObject async(String type, int cbid, String json) throws Exception {
        // Every "D/" in the body becomes the folder path plus a slash. So "D/res" turns into that
        // folder's res, and a bare "D/" into the folder itself.
        LuaCall.async_call(type, cbid, json.replace("D/", dir + "/"), null);
        return new JSONObject(GameHost.await("ASYNC_CALL", cbid, 5000).msg);
    }

    private JSONObject sync(String type, String json) throws Exception {
        return new JSONObject(LuaCall.sync_call(type, json.replace("D/", dir + "/"), null));
    }

    /**
     * Reads a file under the folder as UTF-8 text; a missing file throws and fails the test.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void assetsAreListedReleasedAndBatchJobsAnswerPerItemUnderTheBasePath() throws Exception {
        JSONObject bundle = async("FILE_LIST_BUNDLE", 1, "{'path':'builtin'}");
        // FILE_LIST_BUNDLE lists the asset folder one level deep, flagging each entry with is_dir.
        assertEquals("[{\"name\":\"hello.txt\",\"is_dir\":false},{\"name\":\"lua\",\"is_dir\":true}]", bundle.getJSONArray("files").toString());
        assertTrue(async("RELASE_BUILTIN_RES", 2, "{'src':'builtin','dst':'D/res'}").getBoolean("succ"));
        assertEquals("hello\n", read("res/hello.txt"));
        assertTrue(read("res/lua/main.lua").startsWith("print"));
        // Listing res finds the two released entries.
        assertEquals(2, async("FILE_LIST_DIRECTORY", 3, "{'base_path':'D/','path':'res'}").getJSONArray("files").length());

        // Batch jobs resolve each item against base_path and carry on past failures. The missing
        // res/no is listed in failed and succ is false, but the lua folder is still copied with
        // its content.
        JSONObject copy = async("FILE_BATCH_COPY", 4, "{'base_path':'D/','items':[{'src':'res/lua','dst':'out/lua'},{'src':'res/no','dst':'out/no'}]}");
        assertFalse(copy.getBoolean("succ"));
        assertEquals(new JSONArray().put("res/no").toString(), copy.getJSONArray("failed").toString());
        assertTrue(read("out/lua/main.lua").startsWith("print"));
        // Renaming to x/h.txt creates the missing x folder, which the later info request finds as
        // a directory.
        JSONObject rename = async("FILE_BATCH_RENAME", 5, "{'base_path':'D/res','items':[{'src':'hello.txt','dst':'x/h.txt'}]}");
        assertTrue(rename.getBoolean("succ"));
        // After the rename hello.txt no longer exists, so it lands in failed, while x/h.txt gets
        // the expected digest.
        JSONObject md5 = async("FILE_BATCH_MD5", 6, "{'base_path':'D/res','items':['x/h.txt','hello.txt']}");
        assertEquals(HELLO_MD5, md5.getJSONArray("results").getJSONObject(0).getString("md5"));
        assertEquals(new JSONArray().put("hello.txt").toString(), md5.getJSONArray("failed").toString());
        JSONObject info = async("FILE_BATCH_INFO", 7, "{'base_path':'D/res','items':['x/h.txt','x']}");
        // The size is 6, the byte length of "hello\n". The second result, for x, is flagged as a
        // directory.
        assertEquals(6, info.getJSONArray("results").getJSONObject(0).getLong("size"));
        assertTrue(info.getJSONArray("results").getJSONObject(1).getBoolean("is_dir"));
        // Removing a folder takes its content with it; the missing item is reported again rather
        // than stopping the job.
        JSONObject remove = async("FILE_BATCH_REMOVE", 8, "{'base_path':'D/','items':['out','res/no']}");
        assertEquals(new JSONArray().put("res/no").toString(), remove.getJSONArray("failed").toString());
        assertFalse(new File(dir, "out").exists());
    }

    @Test
    public void aZipMadeByZipFileIsOpenedByUnzip() throws Exception {
        async("RELASE_BUILTIN_RES", 1, "{'src':'builtin','dst':'D/res'}");
        // ZIP_FILE writes into p, which does not exist beforehand.
        assertTrue(async("ZIP_FILE", 2, "{'src':'D/res','dst':'D/p/res.zip'}").getBoolean("succ"));
        JSONObject unzip = async("UNZIP", 3, "{'src':'D/p/res.zip','dst':'D/u'}");
        assertEquals(2, unzip.getInt("count"));
        assertEquals("hello\n", read("u/hello.txt"));
        assertEquals(read("res/lua/main.lua"), read("u/lua/main.lua"));
        // Unzipping a missing archive answers CODE_NOT_EXIST.
        assertEquals(FileUtil.CODE_NOT_EXIST, async("UNZIP", 4, "{'src':'D/p/no.zip','dst':'D/u'}").getInt("code"));
    }

    @Test
    public void copyOverridesOnlyWhenAskedAndFailsOnAMissingSource() throws Exception {
        async("RELASE_BUILTIN_RES", 1, "{'src':'builtin','dst':'D/res'}");
        sync("MAKE_DIRS", "{'path':'D/o'}");
        Files.write(new File(dir, "o/a.txt").toPath(), "old".getBytes());
        // Without need_override, an existing target is left untouched and the copy answers
        // CODE_ALREADY_EXIST; with need_override set to true, the target is replaced.
        JSONObject kept = sync("FILE_COPY", "{'src_path':'D/res/hello.txt','dst_path':'D/o/a.txt'}");
        assertEquals(FileUtil.CODE_ALREADY_EXIST, kept.getInt("code"));
        assertEquals("old", read("o/a.txt"));
        assertTrue(sync("FILE_COPY", "{'src_path':'D/res/hello.txt','dst_path':'D/o/a.txt','need_override':true}").getBoolean("succ"));
        assertEquals("hello\n", read("o/a.txt"));
        // A missing source answers CODE_NOT_EXIST, while GET_FILE_MD5 on a missing file answers an
        // empty object.
        assertEquals(FileUtil.CODE_NOT_EXIST, sync("FILE_COPY", "{'src_path':'D/res/no','dst_path':'D/o/b'}").getInt("code"));
        assertEquals("{\"value\":\"" + HELLO_MD5 + "\"}", sync("GET_FILE_MD5", "{'path':'D/o/a.txt'}").toString());
        assertEquals("{}", sync("GET_FILE_MD5", "{'path':'D/o/no'}").toString());
    }

    @Test
    public void deleteRemovesADirectoryWithItsContent() throws Exception {
        async("RELASE_BUILTIN_RES", 1, "{'src':'builtin','dst':'D/res'}");
        assertTrue(sync("FILE_IS_DIRECTORY", "{'path':'D/res'}").getBoolean("value"));
        // Deleting a directory removes its content too; deleting it a second time answers succ
        // false.
        assertTrue(sync("FILE_DELETE", "{'path':'D/res'}").getBoolean("succ"));
        assertFalse(new File(dir, "res").exists());
        assertFalse(sync("FILE_DELETE", "{'path':'D/res'}").getBoolean("succ"));
    }

    @Test
    public void keystoreKeepsValuesUntilDeletedOrCleared() throws Exception {
        // Set, delete and clear go through invoke, which gives no reply, so their effect is read
        // back with KEYSTORE_GET; an unknown key answers an empty object.
        LuaCall.invoke("KEYSTORE_SET", "{'key':'a','value':'1'}", null);
        LuaCall.invoke("KEYSTORE_SET", "{'key':'b','value':'2'}", null);
        assertEquals("1", sync("KEYSTORE_GET", "{'key':'a'}").getString("value"));
        assertEquals("{}", sync("KEYSTORE_GET", "{'key':'never'}").toString());
        LuaCall.invoke("KEYSTORE_DELETE", "{'key':'a'}", null);
        assertEquals("{}", sync("KEYSTORE_GET", "{'key':'a'}").toString());
        assertEquals("2", sync("KEYSTORE_GET", "{'key':'b'}").getString("value"));
        // Clearing removes every remaining key, here b.
        LuaCall.invoke("KEYSTORE_CLEAR", "{}", null);
        assertEquals("{}", sync("KEYSTORE_GET", "{'key':'b'}").toString());
    }

    @Test
    public void manifestClipboardAndPathsAreTheApps() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("channel", "test");
        // The meta-data is planted directly on the shadow package info so that
        // GET_MANIFEST_META_DATA has a value to read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        assertEquals("test", sync("GET_MANIFEST_META_DATA", "{'key':'channel'}").getString("value"));
        // The reply is only checked for RECORD_AUDIO, so this depends on the app's manifest
        // requesting it.
        assertTrue(LuaCall.sync_call("GET_REQUESTED_PERMISSIONS", "{}", null).contains("android.permission.RECORD_AUDIO"));
        assertTrue(sync("COPY_CLIPBOARD", "{'text':'hi'}").getBoolean("succ"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The path requests return the absolute paths of the app's own directories: GET_DATA_DIR
        // and GET_EXT_STG_DIR as bare strings, and GET_SYS_PATHS as a JSON object.
        assertEquals(app.getFilesDir().getAbsolutePath(), LuaCall.sync_call("GET_DATA_DIR", "{}", null));
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), LuaCall.sync_call("GET_EXT_STG_DIR", "{}", null));
        assertEquals(app.getCacheDir().getAbsolutePath(), sync("GET_SYS_PATHS", "{}").getString("cache_dir"));
    }

    @Test
    public void savedPhotoGoesToTheAlbumAndTheStoreReviewIsNotAvailable() throws Exception {
        // The bytes are the photo content. The file written to the album folder has their length,
        // 3, and the answer carries a media images content URI.
        LuaCall.async_call("SAVE_TO_ALBUM", 1, "{'name':'p.png'}", new byte[] {1, 2, 3});
        JSONObject saved = new JSONObject(GameHost.await("ASYNC_CALL", 1, 5000).msg);
        assertTrue(saved.getString("uri").startsWith("content://media/external/images/media/"));
        assertEquals(3, new File(AlbumProvider.folder(), "p.png").length());
        // In-app review is refused here, and its support request answers the bare string false.
        assertFalse(async("APP_REVIEWS", 2, "{}").getBoolean("succ"));
        assertEquals("false", LuaCall.sync_call("SUPPORT_APP_REVIEWS", "{}", null));
    }
}
