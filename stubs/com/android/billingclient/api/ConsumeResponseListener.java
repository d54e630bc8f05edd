// Stand-in for the store billing's consume callback (ConsumeResponseListener).
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
