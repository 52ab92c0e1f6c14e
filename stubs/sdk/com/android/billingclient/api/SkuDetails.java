/* Stand-in for Google Play Billing (see BillingClient): a product as the store offers it. */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    /** The price in millionths of its currency unit: "$4.99" gives 4990000. */
    public long getPriceAmountMicros() {
        String digits = price.replaceAll("[^0-9.]", "");
        return digits.isEmpty() ? 0 : Math.round(Double.parseDouble(digits) * 1_000_000);
    }
}
