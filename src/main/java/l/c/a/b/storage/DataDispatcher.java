package l.c.a.b.storage;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.analytics.AppConfig;
import sdk.analytics.SharedConfig;
import sdk.analytics.AppEnvironment;
import sdk.analytics.EventData;
import sdk.analytics.report.ReportSender;
import sdk.analytics.util.FlushScheduler;
import sdk.analytics.util.ServerTimeManager;
import sdk.analytics.util.StringUtil;
import sdk.logging.Logger;

/**
 * Turns each EventData into an EventDataStore record (events into "event", user property updates
 * into "user") and uploads what the store holds. Store work runs in order on one worker thread,
 * holding the store's monitor; uploads wait until the worker has nothing else queued.
 */
public class DataDispatcher {
    private static DataDispatcher instance;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicInteger flushRounds = new AtomicInteger();
    private boolean workerStarted;
    private EventDataStore store;

    public static synchronized DataDispatcher getInstance() {
        if (instance == null) {
            instance = new DataDispatcher();
        }
        return instance;
    }

    public void init(Context context) {
        store = EventDataStore.getInstance(context);
    }

    public EventDataStore store() {
        return store;
    }

    public static void startWorker() {
        final DataDispatcher dispatcher = getInstance();
        synchronized (dispatcher) {
            if (dispatcher.workerStarted) return;
            dispatcher.workerStarted = true;
        }
        Thread worker = new Thread(() -> {
            while (true) {
                try {
                    Runnable task = dispatcher.queue.poll();
                    int rounds;
                    if (task != null) {
                        task.run();
                    } else if ((rounds = dispatcher.flushRounds.getAndSet(0)) > 0) {
                        dispatcher.upload(rounds);
                    } else {
                        dispatcher.queue.take().run();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    Logger.error("DataDispatcher task error:" + e.getMessage());
                }
            }
        }, "eas-dispatcher");
        worker.setDaemon(true);
        worker.start();
    }

    /** Stores an event record. */
    public void enqueue(EventData item) {
        save("event", item);
    }

    /** Stores a user property record. */
    public void dispatch(EventData item) {
        save("user", item);
    }

    public boolean hasPendingData() {
        return pending.get() > 0;
    }

    /**
     * Asks for an upload of up to rounds batches. It runs once the worker has no other task left,
     * so every record queued before it goes out with it.
     */
    public void flush(int rounds) {
        flushRounds.accumulateAndGet(rounds, Math::max);
        queue.add(() -> { });
    }

    /**
     * Uploads once the current appId has its FID, server time is known and the server's config has
     * answered; until then the records wait, so the store fills in all three as it reads them out.
     * A batch the server does not take is kept for ReportSender.
     */
    private void upload(int rounds) {
        String appId = AppEnvironment.getInstance().currentAppId;
        if (StringUtil.isEmpty(AppConfig.forAppId(appId).fid) || !ServerTimeManager.getInstance().synced
                || !SharedConfig.getInstance().configReceived) {
            Logger.debug("upload waits for the fid, server time and config");
            return;
        }
        pending.set(0);
        ReportSender sender = new ReportSender(appId);
        for (int i = 0; i < rounds; i++) {
            String data;
            synchronized (store) {
                data = store.getEncodedData();
            }
            if (data == null) break;
            if (!sender.post(data)) {
                sender.keep(data);
                break;
            }
        }
    }

    /** Runs task on the worker, after the records queued before it. */
    public void post(Runnable task) {
        queue.add(task);
    }

    private void save(final String table, EventData item) {
        final JSONObject record;
        try {
            record = toRecord(item);
        } catch (JSONException e) {
            Logger.error("record error:" + e.getMessage());
            return;
        }
        pending.incrementAndGet();
        queue.add(() -> {
            synchronized (store) {
                store.saveRecord(table, record);
            }
        });
        FlushScheduler.schedule();
    }

    /**
     * The record as EventDataStore reads it back. Status 1: the time is the device's, to be
     * corrected from elapsed_real_time once server time is known; 2: server time.
     */
    private static JSONObject toRecord(EventData item) throws JSONException {
        AppConfig config = AppConfig.forAppId(item.appId);
        ServerTimeManager time = ServerTimeManager.getInstance();
        long now = time.getServerTime();
        JSONObject record = new JSONObject();
        record.put("__appid", item.appId);
        record.put("__data_type", item.eventType != null ? item.eventType : "track");
        record.put("__event", item.eventName);
        record.put("props", item.properties);
        record.put("__fid", config.fid);
        record.put("__did", AppEnvironment.getInstance().deviceId);
        record.put("__data_status", time.synced ? 2 : 1);
        record.put("elapsed_real_time", SystemClock.elapsedRealtime());
        record.put("__event_time", now / 1000);
        record.put("__event_ms", now);
        record.put("__first_start_time", config.firstStartTime);
        record.put("__activite_days", config.activeDays);
        return record;
    }
}
