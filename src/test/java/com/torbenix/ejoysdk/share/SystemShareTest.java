/*
 * Tests the two share requests, sent through async_call and each answered on the ASYNC_CALL
 * callback with its cbid. SHARE_TO_SYSTEM turns the byte chunk into a named file behind a content
 * URI and offers it through a chooser. SHARE_TO_APP targets one package. It refuses when that
 * package is absent or when the request gives nothing to share.
 */
package com.torbenix.ejoysdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;
import com.torbenix.host.PickerDevice;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemShareTest {

    /**
     * Waits up to five seconds for the answer to the given callback id and parses it.
     */
    private static JSONObject answer(int cbid) throws Exception {
        EjoySDK.LuaCallbackAction a = GameHost.await("ASYNC_CALL", cbid, 5000);
        return new JSONObject(a.msg);
    }

    @Test
    public void sharesAFileFromAChunkWithTheShareSheet() throws Exception {
        GameCenterActivity game = GameHost.startGame();
        // The chunk "score=9000" is 10 bytes in UTF-8, which is the SIZE the provider reports for
        // the shared file; name becomes its display name.
        LuaCall.async_call("SHARE_TO_SYSTEM", 1, "{\"name\":\"score.txt\",\"text\":\"my score\",\"title\":\"Score\"}",
                "score=9000".getBytes(StandardCharsets.UTF_8));
        assertTrue(answer(1).getBoolean("succ"));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries both the text and the file's
        // content URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("my score", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        try (Cursor c = game.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("score.txt", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(10, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
    @Test
    public void shareToAppStartsTheNamedAppOnlyWhenItCanReceiveTheShare() throws Exception {
        GameCenterActivity game = GameHost.startGame();
        LuaCall.async_call("SHARE_TO_APP", 2, "{\"package\":\"com.example.chat\",\"text\":\"hi\"}", null);
        // Before the package is installed, the share is refused with CODE_NO_APP.
        assertEquals(SystemShare.CODE_NO_APP, answer(2).getInt("code"));

        // The device script installs the package so that the next requests can resolve it.
        PickerDevice.play(new JSONObject("{\"device\":\"install\",\"package\":\"com.example.chat\"}"), System.out);
        LuaCall.async_call("SHARE_TO_APP", 3, "{\"package\":\"com.example.chat\"}", null);
        // A request without text answers CODE_NOTHING_TO_SHARE, even though the app is now
        // present.
        assertEquals(SystemShare.CODE_NOTHING_TO_SHARE, answer(3).getInt("code"));
        LuaCall.async_call("SHARE_TO_APP", 4, "{\"package\":\"com.example.chat\",\"text\":\"hi\"}", null);
        assertTrue(answer(4).getBoolean("succ"));
        Intent send = shadowOf(game).getNextStartedActivity();
        assertEquals("com.example.chat", send.getPackage());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
