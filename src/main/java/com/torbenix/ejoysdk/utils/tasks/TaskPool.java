package com.torbenix.ejoysdk.utils.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads: one for file work, in order, and a pool for network work, where the
 * high-priority queue has threads of its own so that it never waits behind ordinary downloads.
 */
public class TaskPool {
    private static final ExecutorService fileExecutor = Executors.newSingleThreadExecutor(
            r -> named(r, "ejoy_file_task"));
    private static final ExecutorService networkHighExecutor = Executors.newCachedThreadPool(
            r -> named(r, "ejoy_network_high"));

    private static Thread named(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    public static void postFileTask(Runnable runnable) {
        fileExecutor.execute(runnable);
    }

    public static void postNetworkTaskHigh(Runnable runnable) {
        networkHighExecutor.execute(runnable);
    }
}
