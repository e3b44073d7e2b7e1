// Stand-in (not the library) for the Google Play Billing Library (Play Billing 1.x shape), which no registry here
// serves: with only the members the app calls. It answers unpaid: the connection is set up, products are listed with
// prices, no product is owned and a purchase flow does not complete. Only a test's own call to
// BillingClient.recordTestPurchase marks a product owned; nothing in the app, a setting, a date or a start can.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    List<String> skus;
    String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;
        private String skuType;

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.skus = skus;
            params.skuType = skuType;
            return params;
        }
    }
}
