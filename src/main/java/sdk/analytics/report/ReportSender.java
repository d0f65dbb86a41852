/*
 * Uploads batches for one appId through ServiceManager.postNow and counts an answer with code 0 as
 * accepted. Each rejected batch is added, with the current server time, to a JSON array in
 * LocalCache under "__unsent_" plus appId. CacheCleaner prunes that array, and send replays it on
 * the DataDispatcher thread before asking DataDispatcher to flush.
 */
package sdk.analytics.report;

import org.json.JSONArray;
import org.json.JSONObject;

import l.c.a.b.storage.DataDispatcher;
import sdk.analytics.util.LocalCache;
import sdk.analytics.util.ServerTimeManager;
import sdk.analytics.util.ServiceManager;
import sdk.logging.Logger;

/**
 * Uploads encoded batches for an appId. Batches the server did not take are kept in LocalCache
 * (with their server time) and sent again by send().
 */
public class ReportSender {
    private final String appId;

    public ReportSender(String appId) {
        this.appId = appId;
    }

    static String keptKey(String appId) {
        return "__unsent_" + appId;
    }

    /** Sends the kept batches again, then what the store holds. */
    public void send() {
        DataDispatcher.getInstance().post(() -> {
            JSONArray kept = kept(appId);
            // The kept list is emptied before the replay, so a batch that fails again is added
            // back once by keep instead of appearing twice.
            LocalCache.put(keptKey(appId), "[]");
            for (int i = 0; i < kept.length(); i++) {
                JSONObject batch = kept.optJSONObject(i);
                if (!post(batch.optString("d"))) keep(batch.optString("d"));
            }
        });
        DataDispatcher.getInstance().flush(3);
    }

    public boolean post(String data) {
        try {
            JSONObject answer = new JSONObject(ServiceManager.getInstance().postNow("/upload?appid=" + appId, data));
            // A missing or non-numeric code counts as -1, which is a failure. Any exception also
            // returns false, including a non-2xx status or a body that is not JSON.
            return answer.optInt("code", -1) == 0;
        } catch (Exception e) {
            Logger.error("upload failed:" + e.getMessage());
            return false;
        }
    }

    public void keep(String data) {
        try {
            JSONArray kept = kept(appId);
            kept.put(new JSONObject().put("t", ServerTimeManager.getInstance().getServerTime()).put("d", data));
            LocalCache.put(keptKey(appId), kept.toString());
        } catch (Exception e) {
            Logger.error("keep failed:" + e.getMessage());
        }
    }

    static JSONArray kept(String appId) {
        try {
            // Any read or parse failure gives an empty array, so callers always have a list to
            // loop over.
            return new JSONArray(LocalCache.get(keptKey(appId)));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
