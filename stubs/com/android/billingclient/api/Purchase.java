package com.android.billingclient.api;

/** Stand-in for Google Play Billing. */
public class Purchase {
    /**
     * Holds only the SKU; the library's Purchase also gives a purchase token and state.
     */
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
