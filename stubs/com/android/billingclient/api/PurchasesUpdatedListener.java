// Stand-in for the store billing's purchase callback (PurchasesUpdatedListener): the stand-in sells
// nothing, so it is never called.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
