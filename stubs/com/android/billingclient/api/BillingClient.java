// Stand-in (not the library) for the Google Play Billing Library (Play Billing 1.x shape), which no registry here
// serves: with only the members the app calls. It answers unpaid: the connection is set up, products are listed with
// prices, no product is owned and a purchase flow does not complete. Only a test's own call to
// BillingClient.recordTestPurchase marks a product owned; nothing in the app, a setting, a date or a start can.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_NOT_OWNED = 8;
    static final String PRICE = "$1.99";

    /**
     * Purchases recorded by a test, shared by every client of this process.
     */
    private static final List<Purchase> recordedPurchases = new ArrayList<>();
    private static int orderCount;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports setup as finished with OK and never calls onBillingServiceDisconnected,
     * unlike the library, which binds to the Play service and can fail or lose the connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(OK);
            }
        });
    }

    /**
     * Returns every requested product at the fixed PRICE and ignores the type, whereas the library
     * returns only products configured for the app in Google Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (params.skus != null) {
            for (String sku : params.skus) {
                details.add(new SkuDetails(sku, PRICE));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(OK, details);
            }
        });
    }

    /**
     * The flow completes only for a product a test has recorded; any other ends as cancelled.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        synchronized (recordedPurchases) {
            for (Purchase purchase : recordedPurchases) {
                if (params.skuDetails != null && purchase.getSku().equals(params.skuDetails.getSku())) {
                    bought.add(purchase);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(OK, bought);
                }
            }
        });
        return OK;
    }

    /**
     * Ignores skuType and returns every recorded purchase; this PurchasesResult also carries no
     * response code, unlike the library's.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (recordedPurchases) {
            return new Purchase.PurchasesResult(new ArrayList<>(recordedPurchases));
        }
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean removed = false;
        synchronized (recordedPurchases) {
            for (int i = 0; i < recordedPurchases.size(); i++) {
                if (recordedPurchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                    recordedPurchases.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        final int responseCode = removed ? OK : ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    /**
     * For tests only: marks a product as bought, so queryPurchases reports it and the next purchase
     * flow for it completes.
     */
    public static void recordTestPurchase(String sku) {
        synchronized (recordedPurchases) {
            orderCount++;
            recordedPurchases.add(new Purchase(sku, "TEST.ORDER-" + orderCount, System.currentTimeMillis(),
                    "test-token-" + sku + "-" + orderCount, "test-signature"));
        }
    }

    /**
     * For tests only: forgets every purchase recorded by recordTestPurchase.
     */
    public static void clearTestPurchases() {
        synchronized (recordedPurchases) {
            recordedPurchases.clear();
        }
    }
}
