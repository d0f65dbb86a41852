/*
 * Stand-in for the Google Play store behind the billing library: the app's products (catalogue in
 * products.properties beside this file, prices in USD) and this account's purchases. The account
 * has bought nothing, so every purchase flow ends canceled; only a test's own call sets a purchase:
 * pay / payLater (the user pays, or leaves the payment pending, in the next flow of that product),
 * own (a purchase the account already owns), settle (pending payments go through).
 * setOffline makes the store's network requests answer NETWORK_ERROR.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class PlayStore {
    private static final Properties catalogue = new Properties();
    private static final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private static final Set<String> consumed = new HashSet<>();
    private static final Map<String, Integer> checkouts = new HashMap<>();
    private static boolean offline;
    private static int orderCount;

    static {
        try (InputStream in = PlayStore.class.getResourceAsStream("products.properties")) {
            catalogue.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void pay(String sku) {
        checkouts.put(sku, Purchase.PurchaseState.PURCHASED);
    }

    public static synchronized void payLater(String sku) {
        checkouts.put(sku, Purchase.PurchaseState.PENDING);
    }

    public static synchronized Purchase own(String sku) {
        return add(sku, Purchase.PurchaseState.PURCHASED);
    }

    /** The pending payments for sku go through. */
    public static synchronized void settle(String sku) throws JSONException {
        for (JSONObject json : purchases.values()) {
            if (purchase(json).getProducts().contains(sku)) {
                json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            }
        }
    }

    public static synchronized void setOffline(boolean value) {
        offline = value;
    }

    public static synchronized void reset() {
        purchases.clear();
        consumed.clear();
        checkouts.clear();
        offline = false;
    }

    /** The purchase with this token as the store knows it now, or null. */
    public static synchronized Purchase find(String purchaseToken) {
        JSONObject json = purchases.get(purchaseToken);
        return json == null ? null : purchase(json);
    }

    public static synchronized boolean isConsumed(String purchaseToken) {
        return consumed.contains(purchaseToken);
    }

    static synchronized boolean offline() {
        return offline;
    }

    static ProductDetails details(String productId, String productType) {
        String price = catalogue.getProperty(productId);
        if (price == null || !BillingClient.ProductType.INAPP.equals(productType)) return null;
        long micros = new BigDecimal(price).movePointRight(6).longValue();
        return new ProductDetails(productId, productType, productId,
                new ProductDetails.OneTimePurchaseOfferDetails("$" + price, micros, "USD"));
    }

    static synchronized boolean owns(String sku) {
        for (Purchase purchase : owned()) {
            if (purchase.getProducts().contains(sku)) return true;
        }
        return false;
    }

    /** Ends the next purchase flow of sku: the purchase the user made, or null when canceled. */
    static synchronized Purchase checkout(String sku) {
        Integer state = checkouts.remove(sku);
        return state == null ? null : add(sku, state);
    }

    static synchronized List<Purchase> owned() {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : purchases.entrySet()) {
            if (!consumed.contains(entry.getKey())) list.add(purchase(entry.getValue()));
        }
        return list;
    }

    static synchronized List<PurchaseHistoryRecord> history() {
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        for (JSONObject json : purchases.values()) {
            if (json.optInt("purchaseState") == Purchase.PurchaseState.PURCHASED) {
                list.add(new PurchaseHistoryRecord(json.toString(), ""));
            }
        }
        return list;
    }

    static synchronized int consume(String purchaseToken) {
        JSONObject json = purchases.get(purchaseToken);
        if (json == null || consumed.contains(purchaseToken)
                || json.optInt("purchaseState") != Purchase.PurchaseState.PURCHASED) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        consumed.add(purchaseToken);
        return BillingClient.BillingResponseCode.OK;
    }

    private static Purchase add(String sku, int state) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format("GPA.3300-0000-0000-%05d", ++orderCount))
                    .put("productIds", new JSONArray().put(sku))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state)
                    .put("purchaseToken", UUID.randomUUID().toString());
            purchases.put(json.getString("purchaseToken"), json);
            return purchase(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
