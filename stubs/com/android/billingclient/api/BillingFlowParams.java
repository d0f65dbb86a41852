/*
 * Stand-in for Google Play Billing's BillingFlowParams: the product a purchase flow sells.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> details;

    private BillingFlowParams(List<ProductDetailsParams> details) {
        this.details = details;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> details;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> details) {
            this.details = details;
            return this;
        }

        /**
         * Builds with any list, even null or empty, unlike the library, which throws when no
         * product details are given.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(details);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) {
            this.details = details;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails details) {
                this.details = details;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(details);
            }
        }
    }
}
