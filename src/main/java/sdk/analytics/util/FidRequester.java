/*
 * Posts the appId, device id and reason to "/fid". On the network thread, a non-empty "fid" is
 * saved under "__fid_" plus appId and set on AppConfig before callback.onSuccess runs. An empty
 * fid or a failed request goes to callback.onError instead.
 */
package sdk.analytics.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import sdk.analytics.AppConfig;
import sdk.analytics.AppEnvironment;

/**
 * Asks the server for this device's FID for an appId and keeps it in PrefsStore and AppConfig.
 */
public class FidRequester {
    public interface FidCallback {
        void onSuccess(String fid);

        void onError(String errInfo);
    }

    public static void requestFid(final String appId, String reason, final FidCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("appid", appId);
        body.put("did", AppEnvironment.getInstance().deviceId);
        body.put("reason", reason);
        ServiceManager.getInstance().post("/fid", body, new ServiceManager.Callback() {
            @Override
            public void onResponse(JSONObject response) {
                String fid = response.optString("fid");
                // optString returns "" when the key is absent, so an answer without fid is
                // reported as an error that includes the whole answer.
                if (StringUtil.isEmpty(fid)) {
                    callback.onError("no fid in " + response);
                    return;
                }
                PrefsStore.getInstance().putString("__fid_" + appId, fid);
                AppConfig.forAppId(appId).fid = fid;
                callback.onSuccess(fid);
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }
}
