/*
 * Decides from the IAB TCF strings in default SharedPreferences whether personalized ads may be
 * requested, and builds AdMob requests that carry the result as an npa extra. hasConsent reads
 * each TCF string as a 1-based run of '0'/'1' characters. hasAllConsents requires consent on every
 * listed purpose, while hasLegitimateInterests accepts either consent or legitimate interest per
 * purpose, each paired with the vendor bit at position 755. Both request builders call
 * canShowPersonalizedAdsFromResources, which applies the consent test and then the
 * legitimate-interest test.
 */
package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ConsentChecker {

    /**
     * Position is 1-based: for "0110" position 2 reads charAt(1), which is '1', so the result is
     * true; a null string, or one shorter than position (including the empty default), gives
     * false.
     */
    private boolean hasConsent(String bitfield, int position) {

        if (bitfield == null) {
            return false;
        }
        if (bitfield.length() < position) {
            return false;
        }
        char c = bitfield.charAt(position - 1);
        return c == '1';
    }

    /**
     * Stops at the first purpose without a '1' bit; an empty list yields googleConsent alone.
     */
    private boolean hasAllConsents(List<Integer> purposes, String purposeConsents, boolean googleConsent) {

        boolean granted = true;

        for (Integer purpose : purposes) {
            if (!hasConsent(purposeConsents, purpose)) {
                granted = false;
                break;
            }
        }
        return granted && googleConsent;
    }

    /**
     * A purpose passes when its legitimate-interest bit is set together with googleInterest, or
     * its consent bit is set together with googleConsent; one failing purpose makes the result
     * false, and an empty list yields true. E.g. purpose 7 with consent bit '0' and interest bit
     * '1' passes only if googleInterest is true.
     */
    private boolean hasLegitimateInterests(List<Integer> purposes, String purposeConsents, String purposeInterests, boolean googleConsent, boolean googleInterest) {

        boolean canContinue = true;

        for (Integer purpose : purposes) {
            boolean interestNoConsent = (hasConsent(purposeInterests, purpose) && googleInterest);
            boolean consentNoInterest = (hasConsent(purposeConsents, purpose) && googleConsent);

            if (!interestNoConsent && !consentNoInterest) {
                canContinue = false;
                break;
            }
        }
        return canContinue;
    }

    /**
     * Reads the TCF keys by literal name and applies only the legitimate-interest test to purposes
     * 2, 7, 9 and 10.
     */
    public boolean canShowPersonalizedAds(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        String vendorInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        boolean canContinue = true;

        boolean googleConsent = hasConsent(vendorConsent, 755);
        boolean googleInterest = hasConsent(vendorInterests, 755);

        List<Integer> purposes = Arrays.asList(2, 7, 9, 10);
        canContinue = hasLegitimateInterests(purposes, purposeConsent, purposeInterests, googleConsent, googleInterest);

        return canContinue;
    }

    /**
     * Reads the same data through key names held in string resources and requires full consent on
     * purposes 1, 3 and 4 before testing 2, 7, 9 and 10, returning false early if the first test
     * fails.
     */
    public boolean canShowPersonalizedAdsFromResources(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeConsent = prefs.getString(context.getString(R.string.IABTCF_PurposeConsents), "");
        String vendorConsent = prefs.getString(context.getString(R.string.IABTCF_VendorConsents), "");
        String vendorInterests = prefs.getString(context.getString(R.string.IABTCF_VendorLegitimateInterests), "");
        String purposeInterests = prefs.getString(context.getString(R.string.IABTCF_PurposeLegitimateInterests), "");

        boolean canContinue;

        boolean googleConsent = hasConsent(vendorConsent, 755);
        boolean googleInterest = hasConsent(vendorInterests, 755);

        List<Integer> purposes = new ArrayList<Integer>();
        purposes.add(1);
        purposes.add(3);
        purposes.add(4);

        canContinue = hasAllConsents(purposes, purposeConsent, googleConsent);
        if (!canContinue) {
            return false;
        }
        // The list is reused, so it is cleared before the second purpose set is added.
        purposes.clear();
        purposes.add(2);
        purposes.add(7);
        purposes.add(9);
        purposes.add(10);

        canContinue = hasLegitimateInterests(purposes, purposeConsent, purposeInterests, googleConsent, googleInterest);

        return canContinue;
    }

    /**
     * The npa value is "0" when personalization is allowed and "1" otherwise, stored under the key
     * from R.string.npaKey; if anything in the try block throws, null is returned.
     */
    public AdRequest buildAdRequest(Context context) {

        Bundle extras;
        AdRequest adRequest = null;

        try {
            extras = new Bundle();
            if (canShowPersonalizedAdsFromResources(context)) {

                extras.putString(context.getString(R.string.npaKey), "0");
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                adRequest = builder.build();
            } else {
                extras.putString(context.getString(R.string.npaKey), "1");
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                adRequest = builder.build();
            }
        } catch (Exception e) {

        }
        return adRequest;
    }

    public AdRequest buildCollapsibleAdRequest(Context context, boolean isTop) {

        Bundle extras;
        AdRequest adRequest = null;

        try {
            extras = new Bundle();
            if (isTop) {
                extras.putString("collapsible", "top");
            }
            else {
                extras.putString("collapsible", "bottom");
            }
            // A new random id is generated on every call, so no two requests share one.
            extras.putString("collapsible_request_id", UUID.randomUUID().toString());
            {
                if (canShowPersonalizedAdsFromResources(context)) {

                    extras.putString(context.getString(R.string.npaKey), "0");
                    AdRequest.Builder builder = new AdRequest.Builder();
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adRequest = builder.build();
                } else {
                    extras.putString(context.getString(R.string.npaKey), "1");
                    AdRequest.Builder builder = new AdRequest.Builder();
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adRequest = builder.build();
                }
            }
        } catch (Exception e) {

        }
        return adRequest;
    }
}
