// Stand-in for the ad service's initialization status (InitializationStatus): the stand-in has no
// adapters to report on, so it carries nothing.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
