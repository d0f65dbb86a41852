/*
 * Verifies a store purchase against a remote server and reports the outcome through
 * VerifyListener. init fills the static DeviceInfo fields that every request reads, so it runs
 * before verifyPurchase. verifyPurchase replaces the tracked order list with one new PurchaseOrder
 * and posts an encrypted submit request. Each server reply goes through updateOrderState, which
 * either calls the listener or, on code 100, schedules checkOrders after 3000 ms. checkOrders
 * posts a result request carrying the requestToken from the last code-100 reply, and that reply
 * re-enters updateOrderState, so the loop repeats until another code arrives or the window from
 * SdkConfig.getMaxVerifyTime runs out.
 */
package iap.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import iap.core.crypto.PayloadCipher;
import iap.core.device.DeviceInfo;
import iap.core.gaid.GaidFetcher;
import iap.core.http.HttpCallback;
import iap.core.http.HttpClient;
import iap.core.http.HttpRequest;
import iap.core.http.HttpResponse;
import iap.core.tools.AnalyticsIds;
import iap.core.tools.AppInfo;
import iap.core.util.SdkLog;
import iap.core.util.TaskScheduler;

public class PurchaseVerifier {

    /**
     * onVerifyFinish covers a passed, timed-out or code-500 order; onVerifyError carries either
     * the server code or a local code: 203 when the reply could not be handled, 204 on network
     * failure, 305 when no requestToken is held.
     */
    public interface VerifyListener {
        void onVerifyFinish(PurchaseOrder order);
        void onVerifyError(int code, PurchaseOrder order);
    }

    public interface RetryPolicy {

    }

    public interface StateListener {

    }

    public interface ResultListener {

    }

    /**
     * Single shared instance; the constructor is private, so callers reach the order list and
     * listener state only through getInstance.
     */
    private final static PurchaseVerifier instance = new PurchaseVerifier();

    private PurchaseVerifier() {

    }

    public static PurchaseVerifier getInstance() {
        return instance;
    }

    /**
     * Shared formatter that both stamps order.localTime and parses it back in
     * isWithinVerifyWindow, so the two uses must keep one pattern; the pattern ends in a literal Z
     * followed by the numeric zone offset and uses the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");

    /**
     * Null until setVerifyListener is called; every callback site checks for null, so results
     * produced before then are dropped.
     */
    private VerifyListener verifyListener = null;
    private RetryPolicy retryPolicy = null;
    private StateListener stateListener = null;
    private ResultListener resultListener = null;
    /**
     * verifyPurchase resets this to hold only the newest order, so checkOrders and
     * updateOrderState only ever work on that one order.
     */
    private ArrayList<PurchaseOrder> orders = null;

    /**
     * Guards startCheckOrder so at most one delayed check is pending; checkOrders clears it after
     * its loop.
     */
    private boolean checkingOrders = false;
    /**
     * Orders whose billingResponse differs from this value are skipped by both checkOrders and
     * updateOrderState, so they never reach the listener through those paths; it stays 0 unless
     * set from outside.
     */
    public static int expectedBillingResponse;

    /**
     * Fills the static DeviceInfo fields read by every request body, so call it before
     * verifyPurchase. The advertising id arrives through a callback, so a request built before
     * that callback runs sends whatever DeviceInfo.gaid held; an exception thrown by the fetch is
     * only logged.
     */
    public void init(Context applicationContext) {
        DeviceInfo.platform = "1";
        DeviceInfo.language = Locale.getDefault().getLanguage();
        DeviceInfo.country = Locale.getDefault().getCountry();
        DeviceInfo.osVersion = Build.VERSION.RELEASE;
        DeviceInfo.model = Build.MODEL;
        DeviceInfo.packageName = applicationContext.getPackageName();
        DeviceInfo.appVersion = AppInfo.getVersionName(applicationContext);
        // This id is read only when SdkConfig enables it; otherwise DeviceInfo keeps its previous
        // value.
        if (SdkConfig.getAppsflyerEnabled()) {
            DeviceInfo.appsflyerId = AnalyticsIds.getAppsflyerId(applicationContext);
        }
        if(SdkConfig.getGaidEnabled()){
            try {
                GaidFetcher.fetch(applicationContext.getApplicationContext(), new GaidFetcher.GaidCallback() {
                    @Override
                    public void onGaidFetched(String gaid) {
                        DeviceInfo.gaid = gaid;
                    }
                });
            } catch (Exception e) {
                logDebug(e.getLocalizedMessage());
            }
        }
    }

    public void setVerifyListener(VerifyListener listener) {
        this.verifyListener = listener;
    }

    /**
     * Schedules one checkOrders run 3000 ms later; a second call while a run is pending returns
     * early, so repeated code-100 replies do not stack up checks.
     */
    private void startCheckOrder() {
        if (checkingOrders) {
            logDebug("[startCheckOrder] onCheckingOrder is true, return");
            return;
        }

        checkingOrders = true;
        logDebug("[startCheckOrder]");
        TaskScheduler.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                logDebug("[scheduleTask] to checkOrder -->");
                checkOrders();
            }
        }, 3000);
    }

    /**
     * Sends a result request for each tracked order that matches expectedBillingResponse and still
     * holds response code 100; orders with any other code are left alone.
     */
    private void checkOrders() {
        logDebug("[checkOrder] ");
        if (orders == null) {
            logDebug("[checkOrder] orders == null");
            return;
        }

        for (PurchaseOrder order : orders) {
            if (order.billingResponse != expectedBillingResponse) {
                continue;
            }

            if (order.responseCode == 100) {
                logDebug("[checkOrder] -> signResult - orderId: " + order.orderId);
                sendSignResultRequest(order);
            }
        }

        // Cleared after the loop so the next code-100 reply can schedule another check.
        checkingOrders = false;
    }

    /**
     * Applies a server reply to the matching order, found by billingResponse and purchaseToken,
     * and decides whether to call the listener, retry or finish. The token passed in may come from
     * the reply's data rather than from the order, so a reply naming another token matches nothing
     * and no callback runs.
     */
    private void updateOrderState(String purchaseToken, int responseCode, int purchaseState) {
        logDebug("[updateOrderState] purchaseToken: " + purchaseToken + "; responseState: " + responseCode + "; purchaseState: " + purchaseState);
        if (orders == null) {
            logDebug("[updateOrderState] orders == null");
            return;
        }
        for (PurchaseOrder order : orders) {
            if (order.billingResponse == expectedBillingResponse && purchaseToken.equals(order.purchaseToken)) {
                order.responseCode = responseCode;
                // True while purchaseState is still -1. Code 100, 500 and error replies pass -1
                // and so leave it at -1; only a code-200 reply stores a real state, after which a
                // later 200 or 100 reply for the order triggers nothing.
                boolean hasCheck = order.purchaseState == -1;
                if (hasCheck) {
                    order.purchaseState = purchaseState;
                }
                order.lastCheckTime = System.currentTimeMillis();
                if (order.responseCode == 200) {
                    if (!hasCheck) {
                        logDebug("[updateOrderState] hasNotChecked: " + hasCheck + " or mVerifyPurchaseListener == null");
                    } else {
                        // State 0 is the only success here; any other value, including -1 from a
                        // code-200 reply without a data object, goes to onVerifyError with code
                        // 200.
                        if (purchaseState == 0) {
                            logDebug("[updateOrderState] onVerifyFinish - " + order.orderId);
                            if (verifyListener != null) verifyListener.onVerifyFinish(order);
                        } else {
                            logDebug("[updateOrderState] onVerifyError - " + order.orderId);
                            if (verifyListener != null) verifyListener.onVerifyError(order.responseCode, order);
                        }
                    }

                } else if (order.responseCode == 100) {
                    // Code 100 means the server has no final answer yet: retry through
                    // startCheckOrder while inside the window, otherwise end verification as a
                    // success.
                    boolean isNotMax = isWithinVerifyWindow(order);
                    logDebug("[updateOrderState] hasNotChecked: " + hasCheck +"; maxVerifyTime= " + SdkConfig.getMaxVerifyTime()+ "; isNotMax= " + isNotMax);
                    if(hasCheck){
                        if(isNotMax){
                            //未达最大有效校验区间继续校验
                            startCheckOrder();//继续发起校验
                        }else{
                            logDebug("[updateOrderState] verify purchase time out, finish verify action!");
                            //超时后不再进行校验工作，回调成功
                            order.responseCode = 200;
                            order.purchaseState = 2;
                            if(SdkConfig.PRODUCT_TYPE_INAPP.equals(order.productType) && SdkConfig.getLogEnabled()) {
                                order.consumptionState = 1;
                            }
                            if (verifyListener != null) verifyListener.onVerifyFinish(order);
                        }
                    }

                } else if (order.responseCode == 500) {
                    // Reports success without any server data, so purchaseType and purchaseState
                    // keep their earlier values.
                    if (verifyListener != null) verifyListener.onVerifyFinish(order);//回调成功，不进行校验
                } else {
                    // Any other code, including 0 when the reply had no code field, goes to
                    // onVerifyError with that code.
                    if (verifyListener != null) verifyListener.onVerifyError(order.responseCode, order);
                }
            }
        }
    }

    /**
     * Adds the same 3000 ms that startCheckOrder waits to the time since order.localTime and
     * compares the sum with SdkConfig.getMaxVerifyTime. With the default 10000 ms, 6000 ms elapsed
     * gives 9000, inside, so a retry is scheduled; 8000 ms gives 11000, outside, so the order is
     * finished. An unparsable localTime counts as inside.
     */
    private boolean isWithinVerifyWindow(PurchaseOrder order) {
        try {
            Date d = dateFormat.parse(order.localTime);
            long purchaseTime = d.getTime();
            long curTime = System.currentTimeMillis();
            return (curTime - purchaseTime + 3000L) > SdkConfig.getMaxVerifyTime() ? false : true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void logDebug(String msg) {
        SdkLog.log("SDK_Sample_VerifyHelper", msg);
    }


    /**
     * Starts verification for one purchase. The tracked list is emptied first, so a call made
     * while an earlier order is still retrying replaces that order, and the earlier order's
     * replies no longer match in updateOrderState unless they carry the same purchaseToken.
     */
    public void verifyPurchase(int billingResponse, String productType, String productId, String price, long priceAmountMicros, String priceCurrencyCode, String orderId, String purchaseToken, long purchaseTime, String expandInfo) {
        logDebug("[verifyPurchase] 发起订单验证purchaseCode: " + billingResponse);
        if (orders == null || orders.size() == 0) {
            orders = new ArrayList<>();
        } else {
            orders.clear();
        }
        PurchaseOrder order = new PurchaseOrder();
        order.productType = productType;
        order.productId = productId;
        order.price = price;
        order.priceAmountMicros = priceAmountMicros;
        order.priceCurrencyCode = priceCurrencyCode;
        order.orderId = orderId;
        order.packageName = DeviceInfo.packageName;
        order.purchaseTime = purchaseTime;
        order.purchaseToken = purchaseToken;
        order.billingResponse = billingResponse;
        // Stamped here rather than taken from purchaseTime, so the verify window counts from the
        // start of verification.
        order.localTime = dateFormat.format(new Date());
        // The starting value follows SdkConfig.getLogEnabled; a code-200 reply for an in-app
        // product may overwrite it.
        order.consumptionState = SdkConfig.getLogEnabled() ? 1 : 0;
        // A null or empty expandInfo keeps the field's default empty string; longer values are cut
        // to their first 50 characters, so 60 characters become 50.
        if(!TextUtils.isEmpty(expandInfo)) {
            // 处理超长字段异常
            if(expandInfo.length() > 50) {
                order.expandInfo = expandInfo.substring(0,50);
            }else{
                order.expandInfo = expandInfo;
            }
        }
        orders.add(order);
        logDebug("send order 地址：" + order.hashCode());
        sendVerifyRequest(order);
    }

    /**
     * Posts the order to the submit endpoint and feeds the decoded reply into updateOrderState.
     * The JSON body is built from the order and DeviceInfo, encrypted whole by PayloadCipher and
     * sent as the single field sign; the reply body is read as UTF-8 and decrypted before parsing.
     */
    private void sendVerifyRequest(final PurchaseOrder order) {
        if(order == null) return;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("orderId", order.orderId);
            jsonObj.put("packageName", order.packageName);
            jsonObj.put("purchaseTime", order.purchaseTime);
            jsonObj.put("purchaseToken", order.purchaseToken);
            // Any product type other than the in-app constant, subscriptions included, sends its
            // id under subscriptionId.
            jsonObj.put(SdkConfig.PRODUCT_TYPE_INAPP.equals(order.productType) ? "productId" : "subscriptionId", order.productId);

            jsonObj.put("billingResponse", order.billingResponse);
            jsonObj.put("localTime", order.localTime);
            jsonObj.put("expandInfo", order.expandInfo);
            jsonObj.put("appVersion", DeviceInfo.appVersion);
            jsonObj.put("sdkVersion", SdkConfig.getSdkVersion());
            jsonObj.put("price", order.price);
            jsonObj.put("priceAmountMicros", order.priceAmountMicros);
            jsonObj.put("priceCurrencyCode", order.priceCurrencyCode);
            jsonObj.put("platform", DeviceInfo.platform);
            jsonObj.put("gaid", DeviceInfo.gaid);
            jsonObj.put("appsflyerId", DeviceInfo.appsflyerId);
            String adjustId = "";
            // This id is fetched on every request while enabled rather than kept in DeviceInfo,
            // and is sent as an empty string otherwise.
            if(SdkConfig.getAdjustCheckEnabled()) {
                logDebug("getAdjustAdId isCheckAdjustId");
                adjustId = AnalyticsIds.getAdjustAdId();
            }
            jsonObj.put("adjustId", adjustId);
            jsonObj.put("fineboostId", "");
            jsonObj.put("osv", DeviceInfo.osVersion);
            jsonObj.put("model", DeviceInfo.model);
            jsonObj.put("language", DeviceInfo.language);
            jsonObj.put("country", DeviceInfo.country);

            final String content = jsonObj.toString();
            logDebug("--- send request: " + content);
            final String jsonStr = PayloadCipher.encrypt(content);
            JSONObject json = new JSONObject();
            json.put("sign", jsonStr);

            // Subscription orders go to the subscribe endpoint; every other type, an unknown one
            // included, goes to the purchase endpoint.
            String _requestUrl = "https://api.example/iap/purchase/google/submit";
            if(SdkConfig.PRODUCT_TYPE_SUBS.equals(order.productType)) {
                _requestUrl = "https://api.example/iap/subscribe/google/submit";
            }
            final String requestUrl = _requestUrl;
            logDebug("[send] requestUrl==>" + requestUrl);

            HttpClient.post(requestUrl, json.toString(), new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        String respContent = new String(response.body, "utf-8");
                        respContent = PayloadCipher.decrypt(respContent);
                        logDebug("[send] respContent==>" + respContent);
                        JSONObject responseObj = new JSONObject(respContent);
                        // optInt yields 0 when the code field is missing, which lands in the final
                        // else and later in onVerifyError.
                        int code = responseObj.optInt("code");
                        String orderId = order.orderId;
                        String purchaseToken = order.purchaseToken;
                        // Stays -1 unless a code-200 reply has a data object, which tells
                        // updateOrderState that no state was received.
                        int purchaseState = -1;
                        if (code == 200) {
                            JSONObject dataObj = responseObj.optJSONObject("data");
                            if (dataObj != null) {
                                orderId = dataObj.optString("orderId", orderId);
                                // When present, this token from data is the one updateOrderState
                                // matches against the tracked orders.
                                purchaseToken = dataObj.optString("purchaseToken", purchaseToken);
                                // A data object without purchaseState yields 0, which
                                // updateOrderState treats as success.
                                purchaseState = dataObj.optInt("purchaseState");
                                // Missing purchaseType defaults to 2; in-app orders then take
                                // consumptionState from the reply, and other types take their
                                // subscription times and renewal flag, each 0 or false when
                                // absent.
                                order.purchaseType = dataObj.optInt("purchaseType", 2);
                                if(SdkConfig.PRODUCT_TYPE_INAPP.equals(order.productType)) {
                                    int defaultValue = SdkConfig.getLogEnabled() ? 1 : 0;
                                    order.consumptionState = dataObj.optInt("consumptionState", defaultValue);
                                }else {
                                    long startTimeMillis = dataObj.optLong("startTimeMillis");
                                    long expiryTimeMillis = dataObj.optLong("expiryTimeMillis");
                                    long serverTimeMillis = dataObj.optLong("serverTimeMillis");
                                    boolean autoRenewing = dataObj.optBoolean("autoRenewing");
                                    order.startTimeMillis = startTimeMillis;
                                    order.expiryTimeMillis = expiryTimeMillis;
                                    order.serverTimeMillis = serverTimeMillis;
                                    order.autoRenewing = autoRenewing;
                                }

                            }
                        } else if(code == 100){
                            // The stored requestToken is what sendSignResultRequest sends later;
                            // without one it reports 305 instead of polling.
                            String requestToken = responseObj.optString("data");
                            if (requestToken != null && !TextUtils.isEmpty(requestToken)) {
                                order.setRequestToken(requestToken);
                                logDebug("VERIFY requestToken order 地址：" + order.hashCode() +" requestToken:" + requestToken);
                            }
                        } else {
                            String msg = responseObj.optString("msg");
                            logDebug("[onResponse] code==>" + code + " , msg==>" + msg + ", next will check order again with google");
                        }
                        updateOrderState(purchaseToken, code, purchaseState);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (verifyListener != null) {
                            verifyListener.onVerifyError(203, order);
                        }
                    }
                }

                @Override
                public void onFailure(HttpRequest request, IOException e) {
                    e.printStackTrace();
                    logDebug("[onFailure]: " + e.getMessage());
                    if (verifyListener != null) {
                        verifyListener.onVerifyError(204, order);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Polls the result endpoint for an order that got code 100, sending the same fields as the
     * submit request plus the stored requestToken. Its reply is handled like the submit reply: a
     * new code 100 may replace the requestToken and, through updateOrderState, schedule the next
     * poll, so the loop continues until another code arrives or the window closes.
     */
    private void sendSignResultRequest(PurchaseOrder order) {
        if(order == null) return;

        String requestToken = order.getRequestToken();
        logDebug("signResult requestToken order 地址：" + order.hashCode() +" requestToken:" + requestToken);
        // An empty token is never stored, so null here means no code-100 reply carried one; the
        // order is reported as 305 and polling stops.
        if (requestToken == null) {
            logDebug("[signResult] - requestToken is null");
            if (verifyListener != null) {
                verifyListener.onVerifyError(305, order);
            }
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("requestToken", requestToken);
            jsonObj.put("orderId", order.orderId);
            jsonObj.put("packageName", order.packageName);
            jsonObj.put("purchaseTime", order.purchaseTime);
            jsonObj.put("purchaseToken", order.purchaseToken);
            jsonObj.put(SdkConfig.PRODUCT_TYPE_INAPP.equals(order.productType) ? "productId" : "subscriptionId", order.productId);

            jsonObj.put("billingResponse", order.billingResponse);
            jsonObj.put("localTime", order.localTime);
            jsonObj.put("expandInfo", order.expandInfo);
            jsonObj.put("appVersion", DeviceInfo.appVersion);
            jsonObj.put("sdkVersion", SdkConfig.getSdkVersion());
            jsonObj.put("price", order.price);
            jsonObj.put("priceAmountMicros", order.priceAmountMicros);
            jsonObj.put("priceCurrencyCode", order.priceCurrencyCode);
            jsonObj.put("platform", DeviceInfo.platform);
            jsonObj.put("gaid", DeviceInfo.gaid);
            jsonObj.put("appsflyerId", DeviceInfo.appsflyerId);
            String adjustId = "";
            if(SdkConfig.getAdjustCheckEnabled()) {
                logDebug("getAdjustAdId isCheckAdjustId");
                adjustId = AnalyticsIds.getAdjustAdId();
            }
            jsonObj.put("adjustId", adjustId);
            jsonObj.put("fineboostId", "");
            jsonObj.put("osv", DeviceInfo.osVersion);
            jsonObj.put("model", DeviceInfo.model);
            jsonObj.put("language", DeviceInfo.language);
            jsonObj.put("country", DeviceInfo.country);

            final String content = jsonObj.toString();
            logDebug("--- [signResult] request: " + content);
            final String jsonStr = PayloadCipher.encrypt(content);
            JSONObject json = new JSONObject();
            json.put("sign", jsonStr);

            // Endpoint choice mirrors sendVerifyRequest: subscriptions use the subscribe result
            // path, everything else the purchase result path.
            String _requestUrl = "https://api.example/iap/purchase/google/result";
            if(SdkConfig.PRODUCT_TYPE_SUBS.equals(order.productType)) {
                _requestUrl = "https://api.example/iap/subscribe/google/result";
            }
            final String requestUrl = _requestUrl;
            logDebug("[signResult] requestUrl==>" + requestUrl);

            HttpClient.post(requestUrl, json.toString(), new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        String respContent = new String(response.body, "utf-8");
                        respContent = PayloadCipher.decrypt(respContent);
                        logDebug("[signResult] respContent==>" + respContent);
                        JSONObject responseObj = new JSONObject(respContent);
                        int code = responseObj.optInt("code");
                        String orderId = order.orderId;
                        String purchaseToken = order.purchaseToken;
                        int purchaseState = -1;
                        if (code == 200) {
                            JSONObject dataObj = responseObj.optJSONObject("data");
                            if (dataObj != null) {
                                orderId = dataObj.optString("orderId", orderId);
                                purchaseToken = dataObj.optString("purchaseToken", purchaseToken);
                                purchaseState = dataObj.optInt("purchaseState");
                                order.purchaseType = dataObj.optInt("purchaseType", 2);
                                if(SdkConfig.PRODUCT_TYPE_INAPP.equals(order.productType)) {
                                    int defaultValue = SdkConfig.getLogEnabled() ? 1 : 0;
                                    order.consumptionState = dataObj.optInt("consumptionState", defaultValue);
                                }else {
                                    long startTimeMillis = dataObj.optLong("startTimeMillis");
                                    long expiryTimeMillis = dataObj.optLong("expiryTimeMillis");
                                    long serverTimeMillis = dataObj.optLong("serverTimeMillis");
                                    boolean autoRenewing = dataObj.optBoolean("autoRenewing");
                                    order.startTimeMillis = startTimeMillis;
                                    order.expiryTimeMillis = expiryTimeMillis;
                                    order.serverTimeMillis = serverTimeMillis;
                                    order.autoRenewing = autoRenewing;
                                }
                            }
                        } else if(code == 100){
                            // A fresh token replaces the old one for the next poll; an empty data
                            // value keeps the previous token.
                            String _requestToken = responseObj.optString("data");
                            if (_requestToken != null && !TextUtils.isEmpty(_requestToken)) {
                                order.setRequestToken(_requestToken);
                            }
                        } else {
                            String msg = responseObj.optString("msg");
                            logDebug("[onResponse] code==>" + code + " , msg==>" + msg + ", next will check order again with google");
                        }
                        updateOrderState(purchaseToken, code, purchaseState);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (verifyListener != null) {
                            verifyListener.onVerifyError(203, order);
                        }
                    }
                }

                @Override
                public void onFailure(HttpRequest request, IOException e) {
                    e.printStackTrace();
                    logDebug("[onFailure]: " + e.getMessage());
                    if (verifyListener != null) {
                        verifyListener.onVerifyError(204, order);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
