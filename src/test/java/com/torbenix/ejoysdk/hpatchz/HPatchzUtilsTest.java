/*
 * Runs the PATCH_FILES and PATCH_DIR Lua calls against real files in the app's files directory.
 * The helpers write plain text files and bsdiff patches built with jbsdiff, and call waits for the
 * ASYNC_CALL answer that carries succ and its details. The tests cover patching a list of files,
 * including one built with no old file, and patching a directory whose unpatched files are copied
 * across. A last test checks that a batch with wrong digests or a bad patch reports per-item codes
 * and writes no output.
 */
package com.torbenix.ejoysdk.hpatchz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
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
public class HPatchzUtilsTest {
    private File dir;

    @Before
    public void start() throws Exception {
        GameHost.startGame();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Creates the parent folders first, so nested names such as old/sub/y.txt can be written.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A bsdiff patch from old to new text, as a file. */
    private File patch(String name, String oldText, String newText) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(oldText.getBytes(StandardCharsets.UTF_8), newText.getBytes(StandardCharsets.UTF_8), out);
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private JSONObject call(String type, int cbid, JSONObject params) throws Exception {
        LuaCall.async_call(type, cbid, params.toString(), null);
        // Waits up to 5000 ms for the answer to this callback id.
        return new JSONObject(GameHost.await("ASYNC_CALL", cbid, 5000).msg);
    }

    private static JSONObject item(File old, File patch, String newPath, String oldMd5) throws Exception {
        // A null old file is sent as an empty path, which the tests use for a file patched into
        // being from no old file.
        return new JSONObject().put("old", old == null ? "" : old.getPath()).put("patch", patch.getPath())
                .put("new", newPath).put("old_md5", oldMd5);
    }

    @Test
    public void patchFilesWritesEachNewFile() throws Exception {
        File a = file("a.txt", "level=1\nhero=knight\n");
        // The first item patches an existing file, and the second creates b.txt from a patch made
        // against empty text with no old file.
        JSONObject answer = call("PATCH_FILES", 1, new JSONObject().put("files", new JSONArray()
                .put(item(a, patch("a.patch", "level=1\nhero=knight\n", "level=2\nhero=knight\n"), dir + "/out/a.txt", ""))
                .put(item(null, patch("b.patch", "", "brand new\n"), dir + "/out/b.txt", ""))));
        assertTrue(answer.toString(), answer.getBoolean("succ"));
        assertEquals("level=2\nhero=knight\n", read("out/a.txt"));
        assertEquals("brand new\n", read("out/b.txt"));
    }

    @Test
    public void patchDirPatchesCreatesAndCopiesTheFolder() throws Exception {
        // x.txt has a patch, sub/y.txt has none and so must be copied, and z.txt has a patch but
        // no old file; a copied count of 1 therefore refers to y.txt alone.
        file("old/x.txt", "map=forest\n");
        file("old/sub/y.txt", "keep me\n");
        patch("patches/x.txt", "map=forest\n", "map=desert\n");
        patch("patches/z.txt", "", "new quest\n");
        JSONObject answer = call("PATCH_DIR", 2, new JSONObject().put("old_dir", dir + "/old")
                .put("patch_dir", dir + "/patches").put("new_dir", dir + "/new"));
        assertTrue(answer.toString(), answer.getBoolean("succ"));
        assertEquals(1, answer.getInt("copied"));
        assertEquals("map=desert\n", read("new/x.txt"));
        assertEquals("keep me\n", read("new/sub/y.txt"));
        assertEquals("new quest\n", read("new/z.txt"));
    }

    @Test
    public void aPatchThatDoesNotFitItsFileWritesNothing() throws Exception {
        File a = file("a.txt", "gold=100\n");
        File p = patch("a.patch", "gold=100\n", "gold=250\n");
        // Applies a.txt's patch to a different file and requires a new_md5 the output does not
        // have.
        JSONObject wrongNew = item(file("other.txt", "silver=3\n"), p, dir + "/out/c.txt", "");
        wrongNew.put("new_md5", "00000000000000000000000000000000");
        // The first item gives an old_md5 that differs from a.txt's digest, and the third uses
        // a.txt itself as its patch file; the three items expect an old mismatch, a new mismatch
        // and a patch data error.
        JSONObject answer = call("PATCH_FILES", 3, new JSONObject().put("files", new JSONArray()
                .put(item(a, p, dir + "/out/a.txt", "11111111111111111111111111111111"))
                .put(wrongNew)
                .put(item(a, a, dir + "/out/b.txt", ""))));
        assertFalse(answer.getBoolean("succ"));
        JSONArray data = answer.getJSONArray("data");
        assertEquals(HPatchzUtils.CODE_OLD_MISMATCH, data.getJSONObject(0).getInt("code"));
        assertEquals(HPatchzUtils.CODE_NEW_MISMATCH, data.getJSONObject(1).getInt("code"));
        assertEquals(HPatchz.FILEDATA_ERROR, data.getJSONObject(2).getInt("code"));
        // No output is left behind when the batch fails: the out folder is either absent or empty.
        assertFalse(new File(dir, "out").exists() && new File(dir, "out").list().length > 0);
    }
}
