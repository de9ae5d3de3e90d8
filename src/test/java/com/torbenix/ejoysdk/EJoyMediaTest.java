/*
 * Runs the media calls of EjoySDK end to end through LuaCall.async_call and GameHost.await:
 * recording to a WAV file, playback, deletion, streamed microphone capture, and the state and
 * permission rules around them. Each call carries a cbid; its answer comes back as an ASYNC_CALL
 * action whose msg is JSON and whose extra holds raw bytes when there are any. The game is started
 * before every test, and playback only completes when the test moves Robolectric's main-looper
 * clock.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.torbenix.host.GameHost;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EJoyMediaTest {

    @Before
    public void start() throws Exception {
        GameHost.startGame();
    }

    private static EjoySDK.LuaCallbackAction call(String type, int cbid, String json) throws Exception {
        LuaCall.async_call(type, cbid, json, null);
        // Waits up to 5000 ms for the ASYNC_CALL answer with this cbid and returns null if none
        // arrives.
        return GameHost.await("ASYNC_CALL", cbid, 5000);
    }

    private static JSONObject answer(String type, int cbid, String json) throws Exception {
        return new JSONObject(call(type, cbid, json).msg);
    }

    /**
     * Audio counts as captured if any byte is non-zero; silence or an unfilled buffer is all
     * zeros.
     */
    private static boolean hasSound(byte[] pcm) {
        for (byte b : pcm) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recordedClipIsAWavFileThatPlaysToItsEndAndIsDeleted() throws Exception {
        String path = answer("MEDIA_START_RECORD", 1, "{'name':'c1'}").getString("path");
        // The answered path is the name given plus ".wav" inside the directory MEDIA_RECORD_DIR
        // reports.
        assertEquals(new File(LuaCall.sync_call("MEDIA_RECORD_DIR", "{}", null), "c1.wav").getPath(), path);
        // The recorder runs for 300 ms so the file holds real samples and a positive duration.
        Thread.sleep(300);
        JSONObject stopped = answer("MEDIA_STOP_RECORD", 2, "{}");
        assertTrue(stopped.getBoolean("succ"));
        assertTrue(stopped.getLong("duration") > 0);
        byte[] wav = java.nio.file.Files.readAllBytes(new File(path).toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The sample data follows the 44-byte header of a plain PCM WAV file, so sound is looked
        // for from byte 44 on.
        assertTrue(hasSound(java.util.Arrays.copyOfRange(wav, 44, wav.length)));

        LuaCall.async_call("MEDIA_START_PLAY", 3, "{'path':'c1.wav'}", null);
        // Playback has not ended 50 ms in, because its end waits on the main looper's clock.
        assertNull(GameHost.await("ASYNC_CALL", 3, 50));
        // Moving the clock by the recorded duration plus 10 ms lets playback reach its end, so its
        // answer says completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stopped.getLong("duration") + 10));
        assertTrue(new JSONObject(GameHost.await("ASYNC_CALL", 3, 5000).msg).getBoolean("completed"));

        LuaCall.async_call("MEDIA_START_PLAY", 4, "{'path':'c1.wav'}", null);
        assertTrue(answer("MEDIA_STOP_PLAY", 5, "{}").getBoolean("was_playing"));
        // Stopping ends the running play early: the stop reports was_playing and the play's own
        // answer reports completed false.
        assertFalse(new JSONObject(GameHost.await("ASYNC_CALL", 4, 5000).msg).getBoolean("completed"));
        // A second stop finds nothing playing.
        assertFalse(answer("MEDIA_STOP_PLAY", 6, "{}").getBoolean("was_playing"));

        assertTrue(answer("MEDIA_DELETE", 7, "{'path':'c1.wav'}").getBoolean("succ"));
        assertFalse(new File(path).exists());
        // Playing the deleted clip answers with code 7025020 instead of a result.
        assertEquals(7025020, answer("MEDIA_START_PLAY", 8, "{'path':'c1.wav'}").getInt("code"));
    }

    @Test
    public void streamFetchReturnsTheMicrophoneAudioCapturedSinceTheLastFetch() throws Exception {
        // Ten sessions: a reader that quits before its first read shows up as an empty fetch.
        for (int i = 0; i < 10; i++) {
            assertTrue(answer("MEDIA_START_RECORD", 1, "{'stream':true}").getBoolean("succ"));
            EjoySDK.LuaCallbackAction fetched = call("MEDIA_FETCH_AUDIO_STREAM", 2, "{}");
            // Polls up to 100 times, 20 ms apart (about 2 s), until a fetch carries bytes.
            for (int wait = 0; fetched.extra == null && wait < 100; wait++) {
                Thread.sleep(20);
                fetched = call("MEDIA_FETCH_AUDIO_STREAM", 2, "{}");
            }
            assertNotNull(fetched.extra);
            assertTrue(hasSound(fetched.extra));
            // The reported size matches the bytes handed back in extra.
            assertEquals(fetched.extra.length, new JSONObject(fetched.msg).getInt("size"));
            assertTrue(answer("MEDIA_STOP_RECORD", 3, "{'stream':true}").getBoolean("was_recording"));
            // One more fetch after stopping takes any audio left over, so the next session's first
            // fetch starts clean.
            call("MEDIA_FETCH_AUDIO_STREAM", 4, "{}");
        }
        EjoySDK.LuaCallbackAction empty = call("MEDIA_FETCH_AUDIO_STREAM", 5, "{}");
        // With recording stopped and the leftovers taken, a fetch gives no bytes and a size of 0.
        assertNull(empty.extra);
        assertEquals(0, new JSONObject(empty.msg).getInt("size"));
    }

    @Test
    public void secondStartStopWhenStoppedAndPauseFollowTheStateRules() throws Exception {
        answer("MEDIA_START_RECORD", 1, "{'name':'c'}");
        // A second start while a file recording runs answers 7025007; the same holds for streams
        // below.
        assertEquals(7025007, answer("MEDIA_START_RECORD", 2, "{'name':'d'}").getInt("code"));
        answer("MEDIA_STOP_RECORD", 3, "{}");
        // Stopping when nothing records answers was_recording false rather than an error.
        assertFalse(answer("MEDIA_STOP_RECORD", 4, "{}").getBoolean("was_recording"));

        answer("MEDIA_START_RECORD", 5, "{'stream':true}");
        assertEquals(7025007, answer("MEDIA_START_RECORD", 6, "{'stream':true}").getInt("code"));
        GameHost.game.pause();
        // Pausing the game ends the stream on its own and announces it with an event under cbid
        // -1.
        assertNotNull(GameHost.await("EJOY_STOP_STREAM_RECORD_EVENT", -1, 5000));
        // Since the pause already ended the stream, a later stop finds nothing recording.
        assertFalse(answer("MEDIA_STOP_RECORD", 7, "{'stream':true}").getBoolean("was_recording"));
    }

    @Test
    public void withoutTheMicrophonePermissionRecordingFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Both the file and the stream form check the microphone permission and answer 7025018
        // when it is denied.
        assertEquals(7025018, answer("MEDIA_START_RECORD", 1, "{}").getInt("code"));
        assertEquals(7025018, answer("MEDIA_START_RECORD", 2, "{'stream':true}").getInt("code"));
    }
}
