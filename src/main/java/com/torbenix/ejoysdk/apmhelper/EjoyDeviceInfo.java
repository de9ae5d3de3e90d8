package com.torbenix.ejoysdk.apmhelper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Memory and CPU figures of the device and of the game's process, and a CPU monitor that samples
 * the process's CPU usage once a second while it runs.
 */
public class EjoyDeviceInfo {
    private static final String TAG = "EjoyDeviceInfo";
    private static final long MONITOR_INTERVAL_MS = 1000;
    private static final long ONE_SHOT_SAMPLE_MS = 200;
    // Linux reports process CPU times in clock ticks of 1/100 s (USER_HZ) on every Android ABI.
    private static final double CLOCK_TICKS_PER_SECOND = 100;

    private static final EjoyDeviceInfo instance = new EjoyDeviceInfo();

    private ScheduledExecutorService monitor;
    // the monitor's figures, guarded by this
    private long lastCpuTicks = -1;
    private long lastSampleNanos;
    private double lastUsage = -1;
    private double maxUsage = -1;
    private double usageSum;
    private int sampleCount;

    public static EjoyDeviceInfo getInstance() {
        return instance;
    }

    /**
     * Answers cbid with the memory of the device and of the game's process (bytes, PSS in KB).
     */
    public void getMemoryInfo(final int cbid) {
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                Context context = EjoySDK.getInstance().getAppCtx();
                if (context == null) {
                    LuaCall.onAsyncCallResponse(cbid, DeviceInfoUtil.fail("sdk not started"), null);
                    return;
                }
                JSONObject result = readSystemMemory(context);
                JsonUtil.putObject(result, "succ", true);
                Debug.MemoryInfo process = new Debug.MemoryInfo();
                Debug.getMemoryInfo(process);
                JsonUtil.putInt(result, "pss_total_kb", process.getTotalPss());
                JsonUtil.putInt(result, "pss_dalvik_kb", process.dalvikPss);
                JsonUtil.putInt(result, "pss_native_kb", process.nativePss);
                JsonUtil.putInt(result, "pss_other_kb", process.otherPss);
                JsonUtil.putLong(result, "native_heap_allocated", Debug.getNativeHeapAllocatedSize());
                LuaCall.onAsyncCallResponse(cbid, result, null);
            }
        });
    }

    /** The device's memory and this VM's heap: what SYSINFO_MEMORY answers too. */
    public static JSONObject readSystemMemory(Context context) {
        JSONObject result = new JSONObject();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(memoryInfo);
            JsonUtil.putInt(result, "memory_class_mb", am.getMemoryClass());
        }
        JsonUtil.putLong(result, "total", memoryInfo.totalMem);
        JsonUtil.putLong(result, "avail", memoryInfo.availMem);
        JsonUtil.putLong(result, "threshold", memoryInfo.threshold);
        JsonUtil.putObject(result, "low_memory", memoryInfo.lowMemory);
        Runtime runtime = Runtime.getRuntime();
        JsonUtil.putLong(result, "heap_max", runtime.maxMemory());
        JsonUtil.putLong(result, "heap_total", runtime.totalMemory());
        JsonUtil.putLong(result, "heap_free", runtime.freeMemory());
        return result;
    }

    /**
     * Answers cbid with the CPU usage of the game's process in percent of all cores. While the
     * monitor runs: its last sample, average and peak; otherwise a sample taken now.
     */
    public void getCpuData(final int cbid) {
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                int cores = Runtime.getRuntime().availableProcessors();
                JsonUtil.putInt(result, "cores", cores);
                boolean monitoring = getMonitorEnable();
                JsonUtil.putObject(result, "monitor", monitoring);
                double usage;
                synchronized (EjoyDeviceInfo.this) {
                    usage = lastUsage;
                    if (monitoring && sampleCount > 0) {
                        JsonUtil.putObject(result, "average", round(usageSum / sampleCount));
                        JsonUtil.putObject(result, "max", round(maxUsage));
                        JsonUtil.putInt(result, "samples", sampleCount);
                    }
                }
                if (!monitoring || usage < 0) {
                    usage = sampleOnce();
                }
                if (usage < 0) {
                    LuaCall.onAsyncCallResponse(cbid, DeviceInfoUtil.fail("cpu time not readable"), null);
                    return;
                }
                JsonUtil.putObject(result, "succ", true);
                JsonUtil.putObject(result, "usage", round(usage));
                LuaCall.onAsyncCallResponse(cbid, result, null);
            }
        });
    }

    /** Starts sampling once a second; a second start while it runs does nothing. */
    public synchronized void startCpuMonitor() {
        if (monitor != null) {
            return;
        }
        lastCpuTicks = readProcessCpuTicks();
        lastSampleNanos = System.nanoTime();
        lastUsage = -1;
        maxUsage = -1;
        usageSum = 0;
        sampleCount = 0;
        monitor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ejoy_cpu_monitor");
            thread.setDaemon(true);
            return thread;
        });
        monitor.scheduleWithFixedDelay(sampler, MONITOR_INTERVAL_MS, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS);
        LogUtil.d(TAG, "cpu monitor started");
    }

    /** Stops the sampling; a stop while it does not run does nothing. */
    public synchronized void stopCpuMonitor() {
        if (monitor == null) {
            return;
        }
        monitor.shutdownNow();
        monitor = null;
        LogUtil.d(TAG, "cpu monitor stopped after " + sampleCount + " samples");
    }

    public synchronized boolean getMonitorEnable() {
        return monitor != null;
    }

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            long ticks = readProcessCpuTicks();
            long now = System.nanoTime();
            synchronized (EjoyDeviceInfo.this) {
                if (monitor == null) {
                    return;
                }
                if (ticks >= 0 && lastCpuTicks >= 0) {
                    lastUsage = usage(ticks - lastCpuTicks, now - lastSampleNanos);
                    maxUsage = Math.max(maxUsage, lastUsage);
                    usageSum += lastUsage;
                    sampleCount++;
                }
                lastCpuTicks = ticks;
                lastSampleNanos = now;
            }
        }
    };

    private static double sampleOnce() {
        long ticks = readProcessCpuTicks();
        long start = System.nanoTime();
        try {
            Thread.sleep(ONE_SHOT_SAMPLE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        long ticksAfter = readProcessCpuTicks();
        if (ticks < 0 || ticksAfter < 0) {
            return -1;
        }
        return usage(ticksAfter - ticks, System.nanoTime() - start);
    }

    private static double usage(long ticks, long nanos) {
        if (nanos <= 0) {
            return 0;
        }
        double cpuSeconds = ticks / CLOCK_TICKS_PER_SECOND;
        double wallSeconds = nanos / 1e9;
        return 100.0 * cpuSeconds / wallSeconds / Runtime.getRuntime().availableProcessors();
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** utime + stime of this process from /proc/self/stat, in clock ticks; -1 if unreadable. */
    static long readProcessCpuTicks() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            if (line == null) {
                return -1;
            }
            // The command name (field 2) is in parentheses and may hold spaces: count after it.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            // fields[0] is field 3 (state); utime and stime are fields 14 and 15.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | RuntimeException e) {
            LogUtil.w(TAG, "read /proc/self/stat failed: " + e.getMessage());
            return -1;
        }
    }
}
