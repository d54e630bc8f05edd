// Stand-in for the store billing's purchase-history record (PurchaseHistoryRecord): the stand-in
// BillingClient has no purchase history, so main code gets none; only tests make one.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class PurchaseHistoryRecord {

    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;

    public PurchaseHistoryRecord(String sku, long purchaseTime, String purchaseToken) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getSkus() {
        return Collections.singletonList(sku);
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
