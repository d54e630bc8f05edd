/*
 * Reacts to the consent dialog being closed. It reaches the screen and the activity through the
 * load listener that opened the dialog.
 */
package gmin.app.personalradar.free;

import app.alarm.ConsentChecker;

import consent.ConsentDialog;
import consent.ConsentError;
import consent.ConsentInfo;

class ConsentDismissListener implements ConsentDialog.DismissListener {

	final ConsentLoadListener loadListener;

	ConsentDismissListener(ConsentLoadListener loadListener) {

		this.loadListener = loadListener;

	}

	@Override
	public void onDismissed(ConsentError consentError) {

		// Only an OBTAINED status with personalized ads allowed goes to onConsentError. Every
		// other case shows the consent form again, so the dialog keeps coming back until both
		// conditions hold.
		if (loadListener.scanList.consentInfo.getConsentStatus() == ConsentInfo.OBTAINED) {

			ConsentChecker consentChecker = new ConsentChecker();
			if (true == consentChecker.canShowPersonalizedAdsFromResources(
					loadListener.activity)) {

				loadListener.scanList.onConsentError(loadListener.activity,"onConsentFormDismissed()");

			}
			else {

				loadListener.scanList.showConsentForm(loadListener.activity);
			}
		}
		else {
			loadListener.scanList.showConsentForm(loadListener.activity);
		}
	}
}
