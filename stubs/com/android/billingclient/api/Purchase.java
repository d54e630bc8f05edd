// Stand-in for the store billing's purchase (Purchase): the stand-in sells nothing, so it makes
// none; only what the app reads of one is declared.
package com.android.billingclient.api;

import java.util.List;

public interface Purchase {

    List<String> getSkus();

    long getPurchaseTime();

    String getPurchaseToken();
}
