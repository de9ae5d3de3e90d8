/*
 * Streams microphone PCM audio into an in-memory buffer that callers drain piece by piece. onStart
 * moves a shared static state from STOPPED through STARTING to STARTED. It also opens an
 * AudioRecord and starts a background thread that appends each read to audioBuffer, and fetchData
 * hands over and clears whatever has built up. onStop sets STOPPING so the reader loop ends, then
 * joins the thread, releases the recorder and returns to STOPPED. Results go back through
 * LuaCall.onAsyncCallResponse with the caller's callback index.
 */
package com.torbenix.ejoysdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoyStreamAudioRecorder {

    private static final String TAG = "EjoyStreamAudioRecorder";
    private static final String EJOY_STOP_STREAM_RECORD_EVENT = "EJOY_STOP_STREAM_RECORD_EVENT";

    // 默认音频参数
    private static final int DEFAULT_SAMPLING_RATE = 16000;
    /**
     * These defaults apply when startRecording's params omit sampling_rate, channel or
     * encoding_bit; 16000 Hz mono 16-bit is 32000 bytes of audio per second.
     */
    private static final int DEFAULT_CHANNEL = 1;
    private static final int DEFAULT_ENCODING_BIT = 16;

    // 错误码
    private static final int CODE_IN_PROCESSING = 7099011;
    private static final int CODE_RECORD_ALREADY_START = 7025007;
    private static final int CODE_RECORD_START_FAILED = 7025018;
    private static final int CODE_RECORD_STOP_FAILED = 7025019;

    // 录音状态：只有 STARTING -> STARTED 表示 AudioRecord 已经 start；
    // 只有 STOPPING -> STOPPED 表示 AudioRecord 已经 stop。
    private enum RecordState {
        STARTING, STARTED, STOPPING, STOPPED
    }

    /**
     * Read by fetchData and by the reader thread's loop condition, but assigned only inside the
     * class-synchronized onStart and onStop.
     */
    private static RecordState recordState = RecordState.STOPPED;

    // 音频相关
    private static AudioRecord audioRecord;
    private static Thread recordThread;
    private static int samplingRate;
    private static int channelCount;
    private static int encodingBit;
    private static int bufferSize;

    /**
     * Guards audioBuffer, which the reader thread appends to while fetchData and startRecording
     * empty it.
     */
    private static final Object bufferLock = new Object();
    private static ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();

    /**
     * Copies and resets the buffer under one lock, so each recorded byte goes to exactly one
     * fetch. An empty drain still reports succ true, with size 0 and a null attachment.
     * is_recording is true only in STARTED, not while STARTING. The format fields echo the last
     * startRecording values and are 0 if recording never started.
     */
    public static void fetchData(final int cbStoreIndex) {
        byte[] audioData;
        synchronized (bufferLock) {
            audioData = audioBuffer.toByteArray();
            audioBuffer.reset();
        }

        JSONObject callback = new JSONObject();
        try {
            callback.put("succ", true);
            callback.put("size", audioData.length);
            callback.put("sampling_rate", samplingRate);
            callback.put("channel", channelCount);
            callback.put("encoding_bit", encodingBit);
            callback.put("is_recording", recordState == RecordState.STARTED);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create fetchData response", e);
        }

        LuaCall.onAsyncCallResponse(cbStoreIndex, callback, audioData.length <= 0 ? null : audioData);
    }


    private static void onAsyncCallbackFail(final int cbStoreIndex, final int code, final String message) {
        JSONObject callback = new JSONObject();
        try {
            callback.put("succ", false);
            callback.put("code", code);
            callback.put("message", message);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create callback", e);
        }
        LuaCall.onAsyncCallResponse(cbStoreIndex, callback, null);
    }

    /**
     * A null or empty message leaves out the result key, so the reply holds only succ true.
     */
    private static void onAsyncCallbackSuccess(final int cbStoreIndex, final String message) {
        JSONObject callback = new JSONObject();
        try {
            callback.put("succ", true);
            if (message != null && !message.isEmpty()) {
                callback.put("result", message);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create callback", e);
        }
        LuaCall.onAsyncCallResponse(cbStoreIndex, callback, null);
    }

    /**
     * Acts only while starting or recording: the stop reply goes to callback index -1, and the
     * stop event is then raised through EjoySDK.
     */
    public static void onPause() {
        if (recordState == RecordState.STARTED || recordState == RecordState.STARTING) {
            onStop(-1);
            EjoySDK.getInstance().onLuaCallback(EJOY_STOP_STREAM_RECORD_EVENT, -1, new JSONObject(), null);
        }
    }

    /**
     * Class-synchronized with onStop, so a start and a stop never interleave; any state but
     * STOPPED is refused with no change. On failure the state rolls back to STOPPED, any created
     * recorder is released, and the exception text goes out with CODE_RECORD_START_FAILED.
     */
    protected synchronized static void onStart(final int cbStoreIndex, final JSONObject params) {

        switch (recordState) {
            case STARTING:
                onAsyncCallbackFail(cbStoreIndex, CODE_IN_PROCESSING, "stream recorder is starting");
                return;
            case STARTED:
                onAsyncCallbackFail(cbStoreIndex, CODE_RECORD_ALREADY_START, "stream recorder is already started");
                return;
            case STOPPING:
                onAsyncCallbackFail(cbStoreIndex, CODE_IN_PROCESSING, "stream recorder is stopping");
                return;
            case STOPPED:
                try {
                    // Set before startRecording because the reader thread starts inside it and
                    // only loops while the state is STARTING or STARTED; the success reply is also
                    // sent from there, before STARTED is set.
                    recordState = RecordState.STARTING;
                    startRecording(cbStoreIndex, params);
                    recordState = RecordState.STARTED;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start AudioRecord", e);
                    recordState = RecordState.STOPPED;
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                    onAsyncCallbackFail(cbStoreIndex, CODE_RECORD_START_FAILED, "failed to start stream recorder: " + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * STOPPING and STOPPED reply with was_recording false and no succ key. The finally block
     * restores STOPPED and drops both references even if stopRecording throws, so a later onStart
     * can proceed.
     */
    protected synchronized static void onStop(final int cbStoreIndex) {
        switch (recordState) {
            case STARTING:
            case STARTED:
                try {
                    // The read loop runs only while the state is STARTING or STARTED. Switching to
                    // STOPPING first is what lets the reader thread exit before stopRecording joins it.
                    recordState = RecordState.STOPPING;
                    stopRecording(cbStoreIndex);
                } catch (Exception e) {
                    onAsyncCallbackFail(cbStoreIndex, CODE_RECORD_STOP_FAILED, "failed to stop stream recorder");
                } finally {
                    recordState = RecordState.STOPPED;
                    audioRecord = null;
                    recordThread = null;
                }
                break;
            case STOPPING:
            case STOPPED:
                JSONObject callback = new JSONObject();
                try {
                    callback.put("was_recording", false);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to create callback", e);
                }
                LuaCall.onAsyncCallResponse(cbStoreIndex, callback, null);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the recording thread. With the defaults a chunk is 16000 * 1 * 2 / 50 = 640 bytes,
     * about 20 ms of audio, capped at bufferSize; any encodingBit other than 8 counts as two bytes
     * per sample.
     */
    private static void readAudioDataToBuffer() {
        int bytesPerSample = (encodingBit == 8) ? 1 : 2;
        int desiredChunkSize = (samplingRate * channelCount * bytesPerSample) / 50;
        int chunkSize = Math.min(desiredChunkSize, bufferSize);
        byte[] buffer = new byte[chunkSize];

        while (recordState == RecordState.STARTING || recordState == RecordState.STARTED) {
            int bytesRead = audioRecord.read(buffer, 0, buffer.length);
            // A read of 0 and any negative code other than the two checked below keep the loop
            // running until the state leaves STARTING/STARTED.
            if (bytesRead > 0) {
                synchronized (bufferLock) {
                    audioBuffer.write(buffer, 0, bytesRead);
                }
            } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                Log.e(TAG, "AudioRecord read ERROR_INVALID_OPERATION");
                break;
            } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(TAG, "AudioRecord read ERROR_BAD_VALUE");
                break;
            }
        }
    }

    /**
     * channel 1 picks mono and any other value stereo; encoding_bit 8 picks 8-bit PCM and anything
     * else 16-bit. It throws on a failed size query or an uninitialized recorder and leaves the
     * state rollback to onStart.
     */
    private static void startRecording(final int cbStoreIndex, final JSONObject params) throws Exception {
        samplingRate = params.optInt("sampling_rate", DEFAULT_SAMPLING_RATE);
        channelCount = params.optInt("channel", DEFAULT_CHANNEL);
        encodingBit = params.optInt("encoding_bit", DEFAULT_ENCODING_BIT);

        int channelConfig = (channelCount == 1)
                ? AudioFormat.CHANNEL_IN_MONO
                : AudioFormat.CHANNEL_IN_STEREO;

        int audioFormat = (encodingBit == 8)
                ? AudioFormat.ENCODING_PCM_8BIT
                : AudioFormat.ENCODING_PCM_16BIT;

        int minBufferSize = AudioRecord.getMinBufferSize(samplingRate, channelConfig, audioFormat);
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            throw new Exception("AudioRecord.getMinBufferSize failed, minBufferSize=" + minBufferSize);
        }

        // buffer_size can only enlarge the buffer. If the minimum is 1280 the floor is 2560, so a
        // request of 1000 gives 2560 and a request of 8192 gives 8192.
        bufferSize = Math.max(minBufferSize * 2, params.optInt("buffer_size", minBufferSize * 2));
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                samplingRate,
                channelConfig,
                audioFormat,
                bufferSize
        );

        // A bad configuration can leave the recorder uninitialized rather than throwing, so it is
        // released here and onStart's cleanup then finds audioRecord already null.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            throw new Exception("AudioRecord initialization failed");
        }

        // 清空缓冲区，再启动读取线程将音频数据写入 buffer
        synchronized (bufferLock) {
            audioBuffer.reset();
        }

        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readAudioDataToBuffer();
            }
        }, "EjoyStreamAudioRecorder-Thread");
        recordThread.start();
        onAsyncCallbackSuccess(cbStoreIndex, null);
    }

    /**
     * By the time this runs the state is STOPPING, so the reader exits at its next check. The join
     * waits at most 2000 ms and then proceeds either way, and a failing stop is logged so that
     * release still runs.
     */
    private static void stopRecording(final int cbStoreIndex) {
        // 等待录音线程退出
        if (recordThread != null) {
            try {
                recordThread.join(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for record thread", e);
            }
            recordThread = null;
        }

        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioRecord stop failed", e);
            }
            audioRecord.release();
            audioRecord = null;
        }

        JSONObject callback = new JSONObject();
        try {
            callback.put("was_recording", true);
            callback.put("succ", true);
            callback.put("message", "stream recorder stopped");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create callback", e);
        }
        LuaCall.onAsyncCallResponse(cbStoreIndex, callback, null);
    }
}
