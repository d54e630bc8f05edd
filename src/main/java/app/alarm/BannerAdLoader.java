/*
 * Places an adaptive anchored banner into a given LinearLayout and loads it with a request built
 * by ConsentChecker. Both public methods start Mobile Ads initialization, replace the layout's
 * children with a fresh AdView, set its unit id and pass it to loadAd. They differ only in the
 * isTop value, which picks a plain request (null) or a collapsible one (false). ConsentChecker
 * decides whether the ad is personalized in both cases.
 */
package app.alarm;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class BannerAdLoader {

    /**
     * Converts the screen width from pixels to dp by dividing by density and truncating, e.g. 1080
     * px at density 2.625 gives 411 dp, then asks for an anchored adaptive size for that width in
     * the current orientation.
     */
    private AdSize createAdSize(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * A null isTop means no collapsible extras; true or false places the collapsible banner at the
     * top or bottom.
     */
    private void loadAd(Activity activity, AdView adView, Boolean isTop) {

        ConsentChecker consentChecker = new ConsentChecker();

        AdSize adSize = createAdSize(activity);

        adView.setAdSize(adSize);

        if (isTop == null) {
            adView.loadAd(consentChecker.buildAdRequest(activity));
        }
        else {
            adView.loadAd(consentChecker.buildCollapsibleAdRequest(activity, isTop));
        }
    }
    public void showPersonalizedBanner(Activity activity, LinearLayout layout)  {

        // Initialization completion is not awaited; the load below runs right after this call.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // Referencing the View Group where the banner will be placed
        layout.removeAllViews();
        AdView mAdView = new AdView(activity);
        layout.addView(mAdView);

        // Setting the Ad Unit ID for the banner
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        loadAd(activity, mAdView, null);
    }

    public void showNonPersonalizedBanner(Activity activity, LinearLayout layout)  {

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // Referencing the View Group where the banner will be placed
        layout.removeAllViews();
        AdView mAdView = new AdView(activity);
        layout.addView(mAdView);

        // Setting the Ad Unit ID for the banner
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        loadAd(activity, mAdView,false);
    }
}
