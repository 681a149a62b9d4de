// Stand-in for Google Play Billing 3.x's SkuDetails: an item as the store offers it (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    final String type;
    private final long priceMicros;
    private final String currency;

    SkuDetails(String sku, String type, long priceMicros, String currency) {
        this.sku = sku;
        this.type = type;
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public long getPriceAmountMicros() {
        return priceMicros;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }
}
