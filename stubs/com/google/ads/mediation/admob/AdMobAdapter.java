// Stand-in for the ad network's adapter class (AdMobAdapter): only its name is used, as the key of
// an ad request's extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
