// Stand-in for the store billing's product details (SkuDetails): the stand-in has no catalogue, so
// a product has no title or price of its own beyond its id.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getPrice() {
        return sku;
    }
}
