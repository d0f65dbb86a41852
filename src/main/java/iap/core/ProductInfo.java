/*
 * Holds a store product's id, title, description, type and price, filled from either the newer
 * ProductDetails or the older SkuDetails object of the billing library. Each setter copies the
 * shared fields and keeps its source object. The source objects are transient, so after Java
 * serialization only the copied strings and price survive, and the two getters for the source
 * objects return null.
 */
package iap.core;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.io.Serializable;
import java.util.List;

import iap.core.util.SdkLog;

public class ProductInfo implements Serializable {
    private String productId;
    private String productTitle;
    private String productDescription;
    private String productType;
    private String formattedPrice;
    private String priceCurrencyCode;
    /**
     * Price in micro units, so 990000 stands for 0.99 in priceCurrencyCode.
     */
    private long priceAmountMicros;

    private transient ProductDetails productDetails;
    private transient SkuDetails skuDetails;

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getProductType() {
        return productType;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /**
     * In-app products take their price from the one-time offer. Subscriptions walk every offer and
     * every pricing phase and keep the last phase seen, so with two phases the second phase's
     * price wins. Any other type leaves the price fields as they were.
     */
    public void setProductDetails(ProductDetails productDetails) {
        this.productId = productDetails.getProductId();
        this.productType = productDetails.getProductType();
        this.productTitle = productDetails.getTitle();
        this.productDescription = productDetails.getDescription();
        if(productType.equals("inapp")) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            this.formattedPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
            this.priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
            this.priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            SdkLog.log("GoogleDetails", "setProductDetails" + " formattedPrice:" + formattedPrice + " priceAmountMicros:" + priceAmountMicros + " priceCurrencyCode:" + priceCurrencyCode);
        } else if(productType.equals("subs")) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
            SdkLog.log("GoogleDetails", "subscriptionOfferDetailsList size:" + offerDetailsList.size());
            for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                    this.formattedPrice = pricingPhase.getFormattedPrice();
                    this.priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    this.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                    SdkLog.log("GoogleDetails", "setProductDetails" + " formattedPrice:" + formattedPrice + " priceAmountMicros:" + priceAmountMicros + " priceCurrencyCode:" + priceCurrencyCode);
                }
            }
        }
        this.productDetails = productDetails;
    }

    /**
     * Copies every shared field straight from SkuDetails; calling it after setProductDetails
     * overwrites those fields but leaves the stored ProductDetails in place.
     */
    public void setSkuDetails(SkuDetails skuDetails) {
        this.productId = skuDetails.getSku();
        this.productType = skuDetails.getType();
        this.productTitle = skuDetails.getTitle();
        this.productDescription = skuDetails.getDescription();
        this.formattedPrice = skuDetails.getPrice();
        this.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        this.priceAmountMicros = skuDetails.getPriceAmountMicros();
        this.skuDetails = skuDetails;
    }

}
