// Stand-in (not the library) for the Google Play Billing Library (Play Billing 1.x shape), which no registry here
// serves: with only the members the app calls. It answers unpaid: the connection is set up, products are listed with
// prices, no product is owned and a purchase flow does not complete. Only a test's own call to
// BillingClient.recordTestPurchase marks a product owned; nothing in the app, a setting, a date or a start can.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String signature;

    /**
     * Holds its values as given, with no purchase JSON behind them, unlike the library, whose
     * Purchase is built from Play's JSON and signature.
     */
    Purchase(String sku, String orderId, long purchaseTime, String purchaseToken, String signature) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
