/*
 * Stand-in for Google Play Billing's BillingClient. It talks to PlayStore (the stand-in store) and,
 * like the library, answers its listeners on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers every call from PlayStore without any service connection: setup always reports OK and
 * onBillingServiceDisconnected is never called, unlike the library, which binds to the Play Store
 * service.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    /**
     * The context is ignored here, whereas the library uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        int code = PlayStore.offline() ? BillingResponseCode.NETWORK_ERROR : BillingResponseCode.OK;
        if (code == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = PlayStore.details(product.productId, product.productType);
                if (details != null) found.add(details);
            }
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(code), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (PlayStore.offline()) return new BillingResult(BillingResponseCode.NETWORK_ERROR);
        String sku = params.details.get(0).details.getProductId();
        main.post(() -> {
            if (PlayStore.owns(sku)) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                return;
            }
            Purchase purchase = PlayStore.checkout(sku);
            if (purchase == null) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Ignores productType and lists every unconsumed purchase, even when offline, unlike the
     * library, which returns only purchases of that type.
     */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> owned = PlayStore.owned();
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        boolean offline = PlayStore.offline();
        List<PurchaseHistoryRecord> history = offline ? null : PlayStore.history();
        main.post(() -> listener.onPurchaseHistoryResponse(
                new BillingResult(offline ? BillingResponseCode.NETWORK_ERROR : BillingResponseCode.OK), history));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = PlayStore.consume(params.purchaseToken);
        main.post(() -> listener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }
}
