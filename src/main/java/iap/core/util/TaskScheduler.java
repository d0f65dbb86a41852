/*
 * Runs the SDK's background tasks one at a time, in order of their due time, on one daemon thread
 * shared by all callers.
 */
package iap.core.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's background work (order checks, requests) in order on one daemon thread.
 */
public class TaskScheduler {
    private static final TaskScheduler instance = new TaskScheduler();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "iap-tasks");
        // As a daemon, the thread does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    public static TaskScheduler getInstance() {
        return instance;
    }

    public void schedule(Runnable task, long delayMillis) {
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
