/*
 * Serializable record of one purchase being verified; PurchaseVerifier writes its package-private
 * fields directly, and server replies fill the state and subscription times.
 */
package iap.core;

import java.io.Serializable;

public class PurchaseOrder implements Serializable {
    String productType;
    String productId;
    String price;
    long priceAmountMicros;
    String priceCurrencyCode;
    String orderId;
    String packageName;
    long purchaseTime;
    String purchaseToken;
    String requestToken;
    int billingResponse;
    String localTime;
    long lastCheckTime;
    /**
     * -1 means no code-200 reply has set a state yet; updateOrderState relies on this so that its
     * 200 path calls the listener at most once per order.
     */
    int purchaseState = -1;
    int consumptionState = 0;
    int purchaseType;
    String expandInfo = "";

    long startTimeMillis;
    long expiryTimeMillis;
    long serverTimeMillis;
    boolean autoRenewing;

    //应答码
    int responseCode;

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }
}
