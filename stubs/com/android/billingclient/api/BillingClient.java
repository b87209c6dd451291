/*
 * Plays the store without contacting Google Play: connection, product query and purchase answers
 * are posted to the main looper, arriving only once a test idles it, and launchBillingFlow shows
 * no purchase screen.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing: plays the Play Store and answers later on the main looper.
 * Purchases are unpaid unless a test sets paid.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final Map<String, String> PRODUCTS = new LinkedHashMap<>(Map.of(
            "donation_small", "$0.99", "donation_medium", "$2.99", "donation_large", "$9.99"));
    public static int setupCode = BillingResponseCode.OK;
    public static int queryCode = BillingResponseCode.OK;
    public static boolean disconnects;
    private static boolean paid;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            if (disconnects)
                stateListener.onBillingServiceDisconnected();
            else
                stateListener.onBillingSetupFinished(new BillingResult(setupCode));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (PRODUCTS.containsKey(sku))
                found.add(new SkuDetails(sku, PRODUCTS.get(sku)));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(queryCode), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (!PRODUCTS.containsKey(sku))
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        handler.post(() -> listener.onPurchasesUpdated(
                new BillingResult(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED),
                paid ? List.of(new Purchase(sku)) : null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {
        private final BillingClient client = new BillingClient();

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        /**
         * Does nothing here, unlike the library, where it turns on pending-purchase support.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return client;
        }
    }
}
