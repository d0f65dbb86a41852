package sdk.analytics.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import l.c.a.b.storage.DataDispatcher;

/**
 * Gathers records for a short while, then has DataDispatcher upload them; one flush is pending at
 * most.
 */
public class FlushScheduler {
    static final long DELAY_MS = 1500;
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "eas-flush");
        t.setDaemon(true);
        return t;
    });
    private static ScheduledFuture<?> next;

    public static synchronized void schedule() {
        if (next != null && !next.isDone()) {
            return;
        }
        next = timer.schedule(() -> DataDispatcher.getInstance().flush(3), DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
