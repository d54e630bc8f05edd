// Stand-in for the store billing's result (BillingResult): a response code of
// BillingClient.BillingResponseCode.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
