/*
 * Serves Lua's voice-clip calls and answers each through LuaCall.onAsyncCallResponse with a "succ"
 * flag. File recording uses one AudioRecord at 16 kHz mono 16-bit PCM. A background thread appends
 * to a file that starts with a 44-byte blank header; stopRecord ends that thread, then
 * closeRecordFile fills in the header from the byte count. recordLock guards start and stop, so
 * only one file recording runs at a time. Playback keeps one MediaPlayer and remembers its cbid
 * and path, so finishPlay can answer the call that started it.
 */
package com.torbenix.ejoysdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;

/**
 * Voice clips for Lua: records the microphone into a WAV file in the record folder, plays a clip,
 * deletes one. With "stream": true, start and stop record go to EjoyStreamAudioRecorder, whose PCM
 * fetchAudioStream hands over. Clip paths may be given relative to the record folder.
 */
public class EJoyMedia {
    private static final String TAG = "EJoyMedia";
    private static final String RECORD_DIR = "ejoysdk_record";

    // The recording codes are the stream recorder's; the others follow them.
    private static final int CODE_RECORD_ALREADY_START = 7025007;
    private static final int CODE_RECORD_START_FAILED = 7025018;
    private static final int CODE_RECORD_STOP_FAILED = 7025019;
    private static final int CODE_MEDIA_NOT_EXIST = 7025020;
    private static final int CODE_PLAY_FAILED = 7025021;

    /**
     * The PCM format shared by the recorder and the WAV header: 16000 samples of 2 bytes give
     * 32000 bytes per second, and a canonical WAV header is 44 bytes.
     */
    private static final int SAMPLING_RATE = 16000;
    private static final int BYTES_PER_SECOND = SAMPLING_RATE * 2;
    private static final int WAV_HEADER_SIZE = 44;

    private static final Object recordLock = new Object();
    /**
     * Volatile because the record thread polls it without the lock; clearing it is how stopRecord
     * tells that thread to end.
     */
    private static volatile boolean recording;
    private static AudioRecord recorder;
    private static Thread recordThread;
    private static File recordFile;
    private static RandomAccessFile recordOut;
    /**
     * The count of PCM bytes written after the header; it gives the duration and both size fields
     * of the header.
     */
    private static long recordedBytes;

    // The player is used on the main thread only (async calls and its listeners run there).
    private static MediaPlayer player;
    /**
     * The cbid and path of the current play, read by finishPlay to answer the call that started
     * it.
     */
    private static int playCbid;
    private static String playPath;

    public static void startRecord(Activity ctx, int cbid, JSONObject params, byte[] chunk) {
        // Checked before anything else, so a missing microphone permission fails stream recordings
        // as well.
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            onFail(cbid, CODE_RECORD_START_FAILED, "no record audio permission");
            return;
        }
        // Stream recordings skip the lock and the state here; EjoyStreamAudioRecorder answers the
        // cbid itself.
        if (params.optBoolean("stream", false)) {
            EjoyStreamAudioRecorder.onStart(cbid, params);
            return;
        }
        String path;
        synchronized (recordLock) {
            if (recording) {
                onFail(cbid, CODE_RECORD_ALREADY_START, "recorder is already started");
                return;
            }
            // The default name uses the current time in ms. ".wav" is appended only when the name
            // lacks it, so "a" and "a.wav" both give a.wav in the record folder.
            String name = params.optString("name", "record_" + System.currentTimeMillis());
            File file = new File(get_record_dir(), name.endsWith(".wav") ? name : name + ".wav");
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = null;
            try {
                // A zero or negative size is the platform's error result; it is turned into an
                // IOException so the single catch below cleans up.
                if (minBufferSize <= 0) {
                    throw new IOException("AudioRecord.getMinBufferSize failed, minBufferSize=" + minBufferSize);
                }
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IOException("AudioRecord initialization failed");
                }
                // The file is emptied and 44 zero bytes are reserved, so the PCM starts right
                // where the header ends.
                recordOut = new RandomAccessFile(file, "rw");
                recordOut.setLength(0);
                recordOut.write(new byte[WAV_HEADER_SIZE]);
                record.startRecording();
            } catch (IOException | RuntimeException e) {
                LogUtil.e(TAG, "start record failed: " + e.getMessage());
                if (record != null) {
                    record.release();
                }
                closeRecordFile(false);
                file.delete();
                onFail(cbid, CODE_RECORD_START_FAILED, "failed to start recorder: " + e.getMessage());
                return;
            }
            final AudioRecord started = record;
            recorder = started;
            recordFile = file;
            recordedBytes = 0;
            recording = true;
            // Each pass reads at most 640 bytes (20 ms of audio), or less if the record buffer is
            // smaller.
            final byte[] buffer = new byte[Math.min(BYTES_PER_SECOND / 50, minBufferSize * 2)];
            recordThread = new Thread(() -> {
                // The loop ends when stopRecord clears recording, or on a read or write error;
                // after an error, recording stays true until stopRecord runs.
                while (recording) {
                    int read = started.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        LogUtil.e(TAG, "AudioRecord read failed: " + read);
                        break;
                    }
                    try {
                        recordOut.write(buffer, 0, read);
                        recordedBytes += read;
                    } catch (IOException e) {
                        LogUtil.e(TAG, "write record failed: " + e.getMessage());
                        break;
                    }
                }
            }, "EJoyMedia-Record");
            recordThread.start();
            // The path is taken inside the lock; the answer is sent after the lock is released.
            path = file.getAbsolutePath();
        }
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", true);
        JsonUtil.putString(result, "path", path);
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }

    /** Stops the recording and answers its file with its duration; stopping when stopped is no error. */
    public static void stopRecord(Activity ctx, int cbid, JSONObject params, byte[] chunk) {
        if (params.optBoolean("stream", false)) {
            EjoyStreamAudioRecorder.onStop(cbid);
            return;
        }
        JSONObject result = new JSONObject();
        synchronized (recordLock) {
            // Stopping while idle answers was_recording false, with no succ key.
            if (!recording) {
                JsonUtil.putObject(result, "was_recording", false);
                LuaCall.onAsyncCallResponse(cbid, result, null);
                return;
            }
            // Cleared first so the thread's loop exits; the join then waits up to 2 seconds for
            // its last write before the recorder and the file are touched.
            recording = false;
            try {
                recordThread.join(2000);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "interrupted while waiting for record thread");
            }
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                LogUtil.e(TAG, "AudioRecord stop failed: " + e.getMessage());
            }
            recorder.release();
            recorder = null;
            recordThread = null;
            // The header is written only after the thread has stopped, so recordedBytes is final.
            boolean written = closeRecordFile(true);
            JsonUtil.putObject(result, "was_recording", true);
            JsonUtil.putObject(result, "succ", written);
            if (!written) {
                JsonUtil.putInt(result, "code", CODE_RECORD_STOP_FAILED);
                JsonUtil.putString(result, "message", "failed to write record file");
            }
            JsonUtil.putString(result, "path", recordFile.getAbsolutePath());
            // The duration in ms comes from the byte count: 48000 bytes give 48000 * 1000 / 32000
            // = 1500 ms.
            JsonUtil.putLong(result, "duration", recordedBytes * 1000 / BYTES_PER_SECOND);
            // The size includes the 44-byte header.
            JsonUtil.putLong(result, "size", recordFile.length());
            recordFile = null;
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }

    /** Writes the WAV header (16 kHz, mono, 16 bit) when asked, and closes the record file. */
    private static boolean closeRecordFile(boolean writeHeader) {
        // With no open file, as after a start that failed before opening, this reports false and
        // changes nothing.
        if (recordOut == null) {
            return false;
        }
        boolean succ = true;
        try {
            if (writeHeader) {
                byte[] header = new byte[WAV_HEADER_SIZE];
                putAscii(header, 0, "RIFF");
                // The RIFF size covers everything after the first 8 bytes: 36 header bytes plus
                // the data, so one second of audio gives 32036.
                putLE(header, 4, recordedBytes + 36, 4);
                putAscii(header, 8, "WAVEfmt ");
                // The fmt chunk: length 16, format 1 (PCM), 1 channel, 16000 Hz, 32000 bytes per
                // second, 2 bytes per frame, 16 bits per sample.
                putLE(header, 16, 16, 4);
                putLE(header, 20, 1, 2);
                putLE(header, 22, 1, 2);
                putLE(header, 24, SAMPLING_RATE, 4);
                putLE(header, 28, BYTES_PER_SECOND, 4);
                putLE(header, 32, 2, 2);
                putLE(header, 34, 16, 2);
                putAscii(header, 36, "data");
                // The data chunk length is the PCM byte count alone.
                putLE(header, 40, recordedBytes, 4);
                recordOut.seek(0);
                recordOut.write(header);
            }
            recordOut.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "close record file failed: " + e.getMessage());
            succ = false;
        }
        // Cleared even when closing failed, so a later start opens a fresh file.
        recordOut = null;
        return succ;
    }

    private static void putAscii(byte[] out, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            out[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putLE(byte[] out, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            // Little-endian, lowest byte first: 16000 at size 4 becomes 0x80, 0x3E, 0x00, 0x00.
            out[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Plays the clip "path"; answers when it has played to the end ("completed": true) or was
     * stopped ("completed": false). A new play stops the one before.
     */
    public static void startPlay(int cbid, JSONObject params, byte[] chunk) {
        File file = resolve(params.optString("path"));
        // An empty path resolves to null and is also answered with CODE_MEDIA_NOT_EXIST.
        if (file == null || !file.isFile()) {
            onFail(cbid, CODE_MEDIA_NOT_EXIST, "no such clip: " + params.optString("path"));
            return;
        }
        if (player != null) {
            // The previous play is answered as succ with completed false before the new one
            // starts.
            finishPlay(true, false);
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(file.getAbsolutePath());
            // prepare is synchronous here, so a bad or unreadable file fails at once and is
            // answered with CODE_PLAY_FAILED.
            mp.prepare();
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "play failed: " + file + ", " + e.getMessage());
            mp.release();
            onFail(cbid, CODE_PLAY_FAILED, "failed to play: " + e.getMessage());
            return;
        }
        // Completion answers completed true, and an error answers a failure. Returning true from
        // the error listener marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mp.setOnCompletionListener(p -> finishPlay(true, true));
        mp.setOnErrorListener((p, what, extra) -> {
            finishPlay(false, false);
            return true;
        });
        // These fields are set only after prepare succeeded, so finishPlay is only reached for a
        // prepared player.
        player = mp;
        playCbid = cbid;
        playPath = file.getAbsolutePath();
        mp.start();
    }

    public static void stopPlay(int cbid, JSONObject params, byte[] chunk) {
        JSONObject result = new JSONObject();
        // was_playing is always present; succ is added only when there was a play to stop, and
        // that play also gets its own answer through finishPlay.
        JsonUtil.putObject(result, "was_playing", player != null);
        if (player != null) {
            finishPlay(true, false);
            JsonUtil.putObject(result, "succ", true);
        }
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }

    private static void finishPlay(boolean succ, boolean completed) {
        // player is cleared first, so a later startPlay or stopPlay sees no play.
        MediaPlayer mp = player;
        player = null;
        try {
            // isPlaying or stop can throw on a player in an error state; that is logged and
            // release still runs.
            if (mp.isPlaying()) {
                mp.stop();
            }
        } catch (IllegalStateException e) {
            LogUtil.w(TAG, "stop player failed: " + e.getMessage());
        }
        mp.release();
        // A failed play answers its saved cbid with CODE_PLAY_FAILED instead of a result.
        if (!succ) {
            onFail(playCbid, CODE_PLAY_FAILED, "play failed: " + playPath);
            return;
        }
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", true);
        JsonUtil.putString(result, "path", playPath);
        JsonUtil.putObject(result, "completed", completed);
        LuaCall.onAsyncCallResponse(playCbid, result, null);
    }

    /** Deletes the clip "path". */
    public static void delete(int cbid, JSONObject params, byte[] chunk) {
        File file = resolve(params.optString("path"));
        // A missing file and a failed delete are answered the same way, with CODE_MEDIA_NOT_EXIST.
        if (file == null || !file.isFile() || !file.delete()) {
            onFail(cbid, CODE_MEDIA_NOT_EXIST, "no such clip: " + params.optString("path"));
            return;
        }
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", true);
        JsonUtil.putString(result, "path", file.getAbsolutePath());
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }

    /** Answers the stream's PCM captured since the last fetch, as the chunk. */
    public static void fetchAudioStream(int cbid, JSONObject params, byte[] chunk) {
        EjoyStreamAudioRecorder.fetchData(cbid);
    }

    /** The folder that recordings go to (made when missing). */
    public static String get_record_dir() {
        File dir = new File(EjoySDK.getInstance().getAppCtx().getFilesDir(), RECORD_DIR);
        // A failed mkdirs is only logged; the path is returned anyway.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtil.e(TAG, "can't create " + dir);
        }
        return dir.getAbsolutePath();
    }

    private static File resolve(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        // A relative path such as "clip.wav" is taken under the record folder; an absolute path is
        // used as given.
        return file.isAbsolute() ? file : new File(get_record_dir(), path);
    }

    private static void onFail(int cbid, int code, String message) {
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", false);
        JsonUtil.putInt(result, "code", code);
        JsonUtil.putString(result, "message", message);
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
