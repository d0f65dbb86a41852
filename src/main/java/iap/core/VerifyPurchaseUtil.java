package iap.core;

import android.content.Context;

import com.android.billingclient.api.Purchase;

/**
 * The app's door to order verification: it sets up PurchaseVerifier and SdkConfig and hands each
 * purchase to PurchaseVerifier with the price of its product.
 */
public class VerifyPurchaseUtil {
    /** Told when an order is verified or fails: the same two calls as PurchaseVerifier's. */
    public interface OnVerifyListener extends PurchaseVerifier.VerifyListener {
    }

    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    private OnVerifyListener listener;

    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }

    /** How long, in seconds, an order is checked again while the server answers 100. */
    public VerifyPurchaseUtil setTimeout(int seconds) {
        SdkConfig.setMaxVerifyTime(seconds);
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyListener(OnVerifyListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Context context) {
        PurchaseVerifier.getInstance().init(context.getApplicationContext());
        PurchaseVerifier.getInstance().setVerifyListener(listener);
        return this;
    }

    public void verifyPurchase(int responseCode, Purchase purchase, String expandInfo) {
        String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        ProductInfo info = BillingHelper.getInstance().getProductInfo(productId);
        PurchaseVerifier.getInstance().verifyPurchase(responseCode,
                info == null ? SdkConfig.PRODUCT_TYPE_INAPP : info.getProductType(), productId,
                info == null ? "" : info.getFormattedPrice(),
                info == null ? 0 : info.getPriceAmountMicros(),
                info == null ? "" : info.getPriceCurrencyCode(),
                purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getPurchaseTime(), expandInfo);
    }

    /** A purchase whose payment is pending: the server answers 100 until it is paid. */
    public void verifyPendingPurchase(int responseCode, Purchase purchase) {
        verifyPurchase(responseCode, purchase, "");
    }
}
