/*
 * Sends Lua picker calls and plays the user's side through PickerDevice, which follows a scripted
 * choice of files, images or a cancel. The pick helper makes the call, runs the looper so the
 * picker is open, plays the script and then waits for the ASYNC_CALL answer. The tests check that
 * picked documents come back as copies with their name, size, MIME type and path, that images are
 * limited by max, and that cancelling gives each picker's failure answer.
 */
package com.torbenix.ejoysdk.img.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;
import com.torbenix.host.PickerDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Before
    public void start() throws Exception {
        GameHost.startGame();
    }

    /** Lua's call, then the user's answer in the picker, then the SDK's answer to Lua. */
    public static JSONObject pick(String type, int cbid, String params, String device) throws Exception {
        LuaCall.async_call(type, cbid, params, null);
        // Runs the looper so the picker has been launched before the scripted device answers it.
        GameHost.idle();
        // Plays the scripted user action, writing the device's log to standard output.
        PickerDevice.play(new JSONObject(device), System.out);
        return new JSONObject(GameHost.await("ASYNC_CALL", cbid, 5000).msg);
    }

    @Test
    public void documentPickerAnswersTheCopiedDocumentsOrTheCancel() throws Exception {
        JSONObject picked = pick("PICKER", 1, "{\"multiple\":true}",
                "{\"device\":\"pick\",\"files\":[{\"name\":\"a.txt\",\"text\":\"alpha\"},{\"name\":\"b.txt\",\"text\":\"be\"}]}");
        assertTrue(picked.getBoolean("succ"));
        JSONArray docs = picked.getJSONArray("data");
        assertEquals(2, docs.length());
        assertEquals("b.txt", docs.getJSONObject(1).getString("name"));
        // The size is the byte length of the text "be", which is 2.
        assertEquals(2, docs.getJSONObject(1).getLong("size"));
        assertEquals("text/plain", docs.getJSONObject(1).getString("mime"));
        // The returned path points to a copy that holds the picked text.
        assertEquals("alpha", new String(Files.readAllBytes(new File(docs.getJSONObject(0).getString("path")).toPath()),
                StandardCharsets.UTF_8));

        JSONObject cancelled = pick("PICKER", 2, "{}", "{\"device\":\"cancel\"}");
        assertFalse(cancelled.getBoolean("succ"));
        assertEquals(DocumentPicker.CODE_CANCEL, cancelled.getInt("code"));
    }

    @Test
    public void imagePickerAnswersThePluginsImagesOrTheCancel() throws Exception {
        // Three images are offered but max is 2, so only the first two come back, and d.png's
        // dimensions appear as the second entry.
        JSONObject picked = pick("IMAGE_PICKER", 3, "{\"max\":2}",
                "{\"device\":\"pick\",\"images\":[{\"name\":\"c.png\",\"width\":64,\"height\":48},"
                        + "{\"name\":\"d.png\",\"width\":20,\"height\":30},{\"name\":\"e.png\",\"width\":9,\"height\":9}]}");
        assertTrue(picked.getBoolean("succ"));
        JSONArray images = picked.getJSONArray("data");
        assertEquals(2, images.length());
        assertEquals(20, images.getJSONObject(1).getInt("width"));
        assertEquals(30, images.getJSONObject(1).getInt("height"));
        assertTrue(new File(images.getJSONObject(0).getString("path")).length() > 0);

        JSONObject cancelled = pick("IMAGE_PICKER", 4, "{}", "{\"device\":\"cancel\"}");
        assertFalse(cancelled.getBoolean("succ"));
        // The image picker reports a cancel with the message "cancel", while the document picker
        // reports it with its CODE_CANCEL code.
        assertEquals("cancel", cancelled.getString("msg"));
    }
}
