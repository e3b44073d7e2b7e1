// Stand-in (not the library) for the Google Play Billing Library (Play Billing 1.x shape), which no registry here
// serves: with only the members the app calls. It answers unpaid: the connection is set up, products are listed with
// prices, no product is owned and a purchase flow does not complete. Only a test's own call to
// BillingClient.recordTestPurchase marks a product owned; nothing in the app, a setting, a date or a start can.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
