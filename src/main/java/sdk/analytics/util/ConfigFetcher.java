/*
 * Posts the appId, device id and locale country to "/config". On the network thread it copies the
 * answer into AppConfig and SharedConfig, sets configReceived and schedules a flush, since uploads
 * wait for the config. Errors are dropped, so configReceived stays false until a later request
 * succeeds.
 */
package sdk.analytics.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import sdk.analytics.AppConfig;
import sdk.analytics.SharedConfig;
import sdk.analytics.AppEnvironment;

/**
 * Fetches the server's config for an appId: tracking on/off, disabled events, region and limits.
 */
public class ConfigFetcher {
    public static void requestConfig(final String appId) {
        Map<String, Object> body = new HashMap<>();
        body.put("appid", appId);
        body.put("did", AppEnvironment.getInstance().deviceId);
        body.put("country", Locale.getDefault().getCountry());
        ServiceManager.getInstance().post("/config", body, new ServiceManager.Callback() {
            @Override
            public void onResponse(JSONObject response) {
                AppConfig config = AppConfig.forAppId(appId);
                // If enable, query_limit or max_records is absent, the value set now is kept.
                config.enableStatus = response.optInt("enable", config.enableStatus);
                JSONArray disabled = response.optJSONArray("disabled_events");
                // The disabled set is replaced, not merged: an answer without disabled_events
                // leaves it empty.
                config.disabledEvents.clear();
                for (int i = 0; disabled != null && i < disabled.length(); i++) {
                    config.disabledEvents.add(disabled.optString(i));
                }
                String geo = response.optString("geo");
                if (StringUtil.isNotEmpty(geo)) SharedConfig.getInstance().geoRegion = geo;
                SharedConfig.queryLimit = response.optInt("query_limit", SharedConfig.queryLimit);
                SharedConfig.maxRecordsConfig = response.optInt("max_records", SharedConfig.maxRecordsConfig);
                SharedConfig.getInstance().configReceived = true;
                FlushScheduler.schedule();
            }

            @Override
            public void onError(String msg) {
            }
        });
    }
}
