/*
 * Runs on the DataDispatcher thread and drops anything older than seven days of server time. It
 * deletes old records from the store, then rewrites the kept-batch list in LocalCache with only
 * the batches whose "t" is newer than the cutoff.
 */
package sdk.analytics.report;

import org.json.JSONArray;

import l.c.a.b.storage.DataDispatcher;
import sdk.analytics.util.LocalCache;
import sdk.analytics.util.ServerTimeManager;

/**
 * Drops what is older than KEEP_MS by server time: stored records and kept batches.
 */
public class CacheCleaner {
    static final long KEEP_MS = 7L * 24 * 3600 * 1000;

    public static void clean(final String appId) {
        DataDispatcher.getInstance().post(() -> {
            long oldest = ServerTimeManager.getInstance().getServerTime() - KEEP_MS;
            // Takes the store's monitor, as LocalCache does, so the delete cannot interleave with
            // cache reads and writes on that store.
            synchronized (DataDispatcher.getInstance().store()) {
                DataDispatcher.getInstance().store().deleteOlderThan(oldest);
            }
            JSONArray kept = ReportSender.kept(appId);
            JSONArray fresh = new JSONArray();
            for (int i = 0; i < kept.length(); i++) {
                if (kept.optJSONObject(i).optLong("t") > oldest) fresh.put(kept.opt(i));
            }
            LocalCache.put(ReportSender.keptKey(appId), fresh.toString());
        });
    }
}
