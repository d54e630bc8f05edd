/*
 * Receives the loaded consent form, stores it on the screen and decides whether to show it. The
 * dismiss listener it attaches holds this object, so both share the same screen and activity.
 */
package gmin.app.personalradar.free;

import app.alarm.ConsentChecker;

import android.app.Activity;

import consent.ConsentDialog;
import consent.ConsentInfo;
import consent.ConsentLoader;

class ConsentLoadListener implements ConsentLoader.LoadListener {

	final ScanListAct scanList;
	final Activity activity;

	ConsentLoadListener(ScanListAct scanList, Activity activity) {

		this.scanList = scanList;
		this.activity = activity;

	}

	@Override
	public void onLoaded(ConsentDialog consentForm) {

		ConsentChecker consentChecker = new ConsentChecker();

		scanList.consentDialog = consentForm;
		// The form is shown when consent is REQUIRED or personalized ads are not allowed.
		// Otherwise the load is routed to onConsentError.
		if ((scanList.consentInfo.getConsentStatus() == ConsentInfo.REQUIRED) || (true != consentChecker.canShowPersonalizedAdsFromResources(activity))) {

			scanList.consentState = scanList.modeTwo;

			// consentState is set before this check, so it changes even when the screen is
			// finishing and no form is shown.
			if (scanList.isFinishing())
				return;

			// Consent form loaded successfully.
			scanList.consentDialog.show(this.activity,
					new ConsentDismissListener(this));

		}
		else {
			scanList.onConsentError(activity,"onConsentFormLoadSuccess() ConsentStatus != REQUIRED");

		}
	}
}
