/*
 * Wraps Google Play Billing for in-app products in one shared instance, configured by chained
 * setters and started by build, which connects and, once setup succeeds, loads the details of the
 * ids in inAppSKUS into the products map. purchaseInApp can only open a purchase for an id found
 * in that map, so it depends on that query having answered. Play reports each purchase to
 * purchasesUpdatedListener, which routes it to the purchase listener, to VerifyPurchaseUtil when
 * one is set, and to consumeAsync when autoConsume is on. Listener fields are read when each
 * answer arrives, not captured at build, so a later setter call still affects later callbacks.
 */
package iap.core;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import iap.core.util.SdkLog;

/**
 * Google Play Billing for the app's in-app products: build connects and loads the listed products,
 * then purchases, queries and consumption report to the listeners set on the builder. Play answers
 * on the main thread, and so do the listeners.
 */
public class BillingHelper {
    /**
     * onSetupFail carries Play's non-OK setup code; onSetupError comes from a dropped service
     * connection, which can also happen after a successful setup.
     */
    public interface OnSetupListener {
        void onSetupSuccess();
        void onSetupFail(int responseCode);
        void onSetupError();
    }

    /**
     * skuType is INAPP for every call made here; onQueryFail still receives whatever product
     * details came back with the failing code.
     */
    public interface OnQueryFinishedListener {
        void onQuerySuccess(String skuType, List<ProductInfo> productInfos);
        void onQueryFail(int responseCode, String skuType, List<ProductInfo> productInfos);
        void onQueryError();
    }

    /**
     * onPurchaseFailed gets both a failed launch code and a failed update code; onPurchaseError is
     * used when the product is not in the loaded map or build has not run.
     */
    public interface OnPurchaseFinishedListener {
        void onPurchaseSuccess(int responseCode, Purchase purchase);
        void onPurchaseFailed(int responseCode);
        void onPurchaseCanceled();
        void onPurchasePending(int responseCode, Purchase purchase);
        void onPurchaseError(String msg);
    }

    public interface OnConsumeListener {
        void onConsumeSuccess(String purchaseToken);
        void onConsumeFail(int responseCode, String purchaseToken);
        /** The purchase was consumed already, or never bought. */
        void onRepeatConsume(String purchaseToken);
    }

    /** Unconsumed orders as the app's own server knows them. */
    public interface OnQueryUnConsumeListener {
        void onQueryUnConsumeSuccess(int responseCode, List<PurchaseOrder> orders);
        void onQueryUnConsumeFail(int responseCode, String msg);
    }

    /**
     * The list is rebuilt from history records, so a record whose JSON fails to parse is missing
     * from it.
     */
    public interface OnPurchaseHistoryListener {
        void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> purchases);
    }

    /**
     * The purchases list is Play's own, passed through unchanged.
     */
    public interface OnQueryPurchasesListener {
        void onQueryPurchasesAsyncCallback(String skuType, List<Purchase> purchases);
    }

    private static final String TAG = "BillingHelper";
    private static final BillingHelper instance = new BillingHelper();

    /**
     * Read each time a PURCHASED purchase arrives, not at build.
     */
    private boolean autoConsume;
    private VerifyPurchaseUtil verifyPurchaseUtil;
    /**
     * Starts as an empty array so queryProducts loops over nothing rather than failing on null.
     */
    private String[] inAppSKUS = new String[0];
    private OnSetupListener setupListener;
    private OnPurchaseHistoryListener purchaseHistoryListener;
    private OnQueryUnConsumeListener queryUnConsumeListener;
    private OnPurchaseFinishedListener purchaseFinishedListener;
    private OnConsumeListener consumeListener;
    private OnQueryFinishedListener queryFinishedListener;
    private OnQueryPurchasesListener queryPurchasesListener;

    private BillingClient billingClient;
    /**
     * Keyed by product id and filled only by queryProducts; a later query replaces an entry with
     * the same id. Touched from Play's callbacks and purchaseInApp.
     */
    private final Map<String, ProductInfo> products = new HashMap<>();

    public static BillingHelper getInstance() {
        return instance;
    }

    public BillingHelper setDebugAble(boolean debug) {
        SdkConfig.setDebug(debug);
        return this;
    }

    /** Consume each bought purchase at once, so that it can be bought again. */
    public BillingHelper setAutoConsume(boolean autoConsume) {
        this.autoConsume = autoConsume;
        return this;
    }

    /** Checks each bought or pending purchase with the verification server; null checks none. */
    public BillingHelper setVerifyPurchaseUtil(VerifyPurchaseUtil verifyPurchaseUtil) {
        this.verifyPurchaseUtil = verifyPurchaseUtil;
        return this;
    }

    public BillingHelper setInAppSKUS(String[] inAppSKUS) {
        // Stored as given and read when setup finishes, so it must be set before the connection
        // completes.
        this.inAppSKUS = inAppSKUS;
        return this;
    }

    public BillingHelper setOnSetupListener(OnSetupListener listener) {
        setupListener = listener;
        return this;
    }

    public BillingHelper setOnPurchaseHistoryListener(OnPurchaseHistoryListener listener) {
        purchaseHistoryListener = listener;
        return this;
    }

    public BillingHelper setOnQueryUnConsumeListener(OnQueryUnConsumeListener listener) {
        queryUnConsumeListener = listener;
        return this;
    }

    public BillingHelper setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseFinishedListener = listener;
        return this;
    }

    public BillingHelper setOnConsumeListener(OnConsumeListener listener) {
        consumeListener = listener;
        return this;
    }

    public BillingHelper setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryFinishedListener = listener;
        return this;
    }

    public BillingHelper setOnQueryPurchasesListener(OnQueryPurchasesListener listener) {
        queryPurchasesListener = listener;
        return this;
    }

    /** Connects to Play and, once connected, loads the details of the in-app products. */
    public BillingHelper build(Activity activity) {
        // enablePendingPurchases lets Play report PENDING purchases, which
        // purchasesUpdatedListener forwards to onPurchasePending.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // startConnection answers asynchronously, so build returns before setup has finished.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int code = result.getResponseCode();
                SdkLog.log(TAG, "setup finished: " + code);
                // On a failed setup no product query runs, so every later purchaseInApp reports
                // "product not loaded".
                if (code != BillingClient.BillingResponseCode.OK) {
                    if (setupListener != null) setupListener.onSetupFail(code);
                    return;
                }
                if (setupListener != null) setupListener.onSetupSuccess();
                // Products are queried only after setup has succeeded and the setup listener has
                // been told.
                queryProducts();
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (setupListener != null) setupListener.onSetupError();
            }
        });
        return this;
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String sku : inAppSKUS) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
        // The map is filled before the listener check, so purchaseInApp can find products even
        // when no query listener is set.
        billingClient.queryProductDetailsAsync(params, (result, detailsList) -> {
            List<ProductInfo> infos = new ArrayList<>();
            for (ProductDetails details : detailsList) {
                ProductInfo info = new ProductInfo();
                info.setProductDetails(details);
                products.put(details.getProductId(), info);
                infos.add(info);
            }
            // Without a query listener the results are only kept in the map.
            if (queryFinishedListener == null) return;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                queryFinishedListener.onQuerySuccess(BillingClient.ProductType.INAPP, infos);
            } else {
                queryFinishedListener.onQueryFail(result.getResponseCode(), BillingClient.ProductType.INAPP, infos);
            }
        });
    }

    /** The loaded product with this id, or null. */
    ProductInfo getProductInfo(String productId) {
        return products.get(productId);
    }

    /** Opens Play's purchase flow for a loaded product; the outcome comes to the purchase listener. */
    public void purchaseInApp(Activity activity, String sku) {
        // For example, an id not listed in inAppSKUS, or a query that failed, leaves info null and
        // takes the error path.
        ProductInfo info = products.get(sku);
        if (billingClient == null || info == null) {
            purchaseFinishedListener.onPurchaseError("product not loaded");
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(info.getProductDetails())
                                .build()))
                .build();
        // This code only says whether the purchase screen opened; the purchase itself arrives
        // later in purchasesUpdatedListener.
        int code = billingClient.launchBillingFlow(activity, params).getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK) {
            purchaseFinishedListener.onPurchaseFailed(code);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
        int code = result.getResponseCode();
        SdkLog.log(TAG, "purchases updated: " + code);
        // Cancellation is checked before the general failure branch, so it gets its own callback
        // instead of onPurchaseFailed.
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchaseFinishedListener.onPurchaseCanceled();
        } else if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            purchaseFinishedListener.onPurchaseFailed(code);
        } else {
            for (Purchase purchase : purchases) {
                // Purchases in any other state are skipped without a callback.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Success is reported before verification and consumption start, so the
                    // listener sees the purchase before it may be consumed.
                    purchaseFinishedListener.onPurchaseSuccess(code, purchase);
                    if (verifyPurchaseUtil != null) verifyPurchaseUtil.verifyPurchase(code, purchase, "");
                    // Only PURCHASED purchases are consumed; pending ones are left to be finished
                    // later.
                    if (autoConsume) consumeAsync(purchase.getPurchaseToken());
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    purchaseFinishedListener.onPurchasePending(code, purchase);
                    if (verifyPurchaseUtil != null) verifyPurchaseUtil.verifyPendingPurchase(code, purchase);
                }
            }
        }
    };

    /** Every in-app purchase the account has made, consumed or not. */
    public void queryPurchaseHistory() {
        // Each history record becomes a Purchase built from its original JSON and signature, so
        // the listener gets the same type as the other queries.
        billingClient.queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, (result, records) -> {
            List<Purchase> purchases = new ArrayList<>();
            // A null record list yields an empty list, and the listener is still called with the
            // response code.
            for (int i = 0; records != null && i < records.size(); i++) {
                PurchaseHistoryRecord record = records.get(i);
                try {
                    purchases.add(new Purchase(record.getOriginalJson(), record.getSignature()));
                } catch (JSONException e) {
                    SdkLog.log(TAG, "bad history record: " + e.getMessage());
                }
            }
            if (purchaseHistoryListener != null) {
                purchaseHistoryListener.onPurchaseHistoryResponse(BillingClient.ProductType.INAPP, result.getResponseCode(), purchases);
            }
        });
    }

    /** The in-app purchases the account owns now: bought or pending, not consumed. */
    public void queryPurchasesAsync() {
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, (result, purchases) -> {
            if (queryPurchasesListener != null) {
                queryPurchasesListener.onQueryPurchasesAsyncCallback(BillingClient.ProductType.INAPP, purchases);
            }
        });
    }

    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // Called by the app or by purchasesUpdatedListener when autoConsume is on; the token in
        // the answer is the one Play returns.
        billingClient.consumeAsync(params, (result, token) -> {
            if (consumeListener == null) return;
            int code = result.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK) {
                consumeListener.onConsumeSuccess(token);
            } else if (code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                consumeListener.onRepeatConsume(token);
            } else {
                consumeListener.onConsumeFail(code, token);
            }
        });
    }

    /** Logs a bought order by its order id. */
    public void recordPurchase(String orderId, String purchaseData) {
        // Only writes a log line, which SdkLog drops unless debug is on.
        SdkLog.log(TAG, "record purchase " + orderId);
    }
}
