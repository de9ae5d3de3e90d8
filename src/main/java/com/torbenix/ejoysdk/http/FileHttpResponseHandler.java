package com.torbenix.ejoysdk.http;

import com.torbenix.ejoysdk.utils.ResultInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Writes a response body to its file. The body goes to "dest.tmp" first and replaces dest only
 * when it is complete and matches the expected size and md5 checksum (when given), so a stopped
 * or broken download never leaves a partial dest behind. Progress is reported no more often
 * than ProgressController allows, and a kps limit slows the reading down to that many KB/s.
 */
public class FileHttpResponseHandler {
    public static final int CODE_FILE_FAILED = 7011005;
    public static final int CODE_CHECK_FAILED = 7011006;
    public static final int CODE_CANCELLED = 7011001;

    public interface ProgressListener {
        void onProgress(long current, long total);
    }

    private final File dest;
    private final String checksum;
    private final long expectSize;
    private final int kpsLimit;
    private final ProgressListener listener;
    private volatile boolean cancelled = false;
    private long written = 0;

    public FileHttpResponseHandler(File dest, String checksum, long expectSize, int kpsLimit,
                                   ProgressListener listener) {
        this.dest = dest;
        this.checksum = checksum == null ? "" : checksum;
        this.expectSize = expectSize;
        this.kpsLimit = kpsLimit;
        this.listener = listener;
    }

    /** Makes a running handle() stop at its next read; it then answers cancelled. */
    public void cancel() {
        cancelled = true;
    }

    public long getWritten() {
        return written;
    }

    /**
     * Reads the body to the end. total is the body's length when the server gave it, else -1
     * (the expected size stands in for it then).
     */
    public ResultInfo handle(InputStream in, long total) {
        if (total < 0 && expectSize > 0)
            total = expectSize;
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.mkdirs() && !parent.isDirectory())
            return ResultInfo.fail(CODE_FILE_FAILED, "can not create dir " + parent);
        File tmp = new File(dest.getPath() + ".tmp");
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Android has MD5; without it the checksum can not be checked below
        }
        ProgressController progress = new ProgressController();
        long start = System.currentTimeMillis();
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int step = kpsLimit > 0 ? Math.min(buffer.length, kpsLimit * 1024) : buffer.length;
            int n;
            while (!cancelled && (n = in.read(buffer, 0, step)) != -1) {
                out.write(buffer, 0, n);
                if (md5 != null)
                    md5.update(buffer, 0, n);
                written += n;
                if (listener != null && progress.shouldNotify())
                    listener.onProgress(written, total);
                if (kpsLimit > 0) {
                    long due = start + written * 1000 / (kpsLimit * 1024L);
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0)
                        Thread.sleep(wait);
                }
            }
        } catch (IOException e) {
            tmp.delete();
            return cancelled ? ResultInfo.fail(CODE_CANCELLED, "cancelled")
                    : ResultInfo.fail(CODE_FILE_FAILED, "download failed: " + e.getMessage());
        } catch (InterruptedException e) {
            cancelled = true;
        }
        if (cancelled) {
            tmp.delete();
            return ResultInfo.fail(CODE_CANCELLED, "cancelled");
        }
        if (expectSize > 0 && written != expectSize) {
            tmp.delete();
            return ResultInfo.fail(CODE_CHECK_FAILED, "size " + written + " is not " + expectSize);
        }
        if (!checksum.isEmpty() && md5 != null && !checksum.equalsIgnoreCase(toHex(md5.digest()))) {
            tmp.delete();
            return ResultInfo.fail(CODE_CHECK_FAILED, "checksum mismatch");
        }
        if (dest.exists() && !dest.delete() || !tmp.renameTo(dest)) {
            tmp.delete();
            return ResultInfo.fail(CODE_FILE_FAILED, "can not write " + dest);
        }
        return ResultInfo.ok();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Decides when a download tells its progress: at most once per interval. The interval is
     * shared by all downloads (HTTP_UPDATE_CONFIG sets it); zero or less turns progress off.
     */
    public static class ProgressController {
        private static volatile int progressNotifyInterval = 500;
        private long lastNotifyTime = System.currentTimeMillis();

        public static int getProgressNotifyInterval() {
            return progressNotifyInterval;
        }

        public static void setProgressNotifyInterval(int intervalMs) {
            progressNotifyInterval = intervalMs;
        }

        boolean shouldNotify() {
            int interval = progressNotifyInterval;
            long now = System.currentTimeMillis();
            if (interval <= 0 || now - lastNotifyTime < interval)
                return false;
            lastNotifyTime = now;
            return true;
        }
    }
}
