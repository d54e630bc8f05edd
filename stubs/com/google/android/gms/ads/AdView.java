// Stand-in for the ad service's banner view (AdView): no ad is fetched; loadAd shows a plain
// placeholder banner of the set size that names whether the request asked for personalised ads and
// whether the banner is collapsible.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends TextView {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
    }

    /** The stand-in serves no ad unit, so the id is not used. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Extra "npa" "0" asks for personalised ads, "1" for non-personalised; "collapsible" names the anchor. */
    public void loadAd(AdRequest request) {
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        boolean personalised = "0".equals(extras.getString("npa"));
        String collapsible = extras.getString("collapsible");

        setText("Ad placeholder: " + (personalised ? "personalised" : "non-personalised")
                + (collapsible == null ? "" : ", collapsible " + collapsible));
        // light blue for personalised, light grey for non-personalised
        setBackgroundColor(personalised ? 0xFFB3E5FC : 0xFFE0E0E0);
        float density = getResources().getDisplayMetrics().density;
        setWidth(Math.round(adSize.getWidth() * density));
        setHeight(Math.round(adSize.getHeight() * density));
    }
}
