package gmin.app.personalradar.free;

import app.alarm.ConsentChecker;

import consent.ConsentDialog;
import consent.ConsentError;

class ConsentDismissListener implements ConsentDialog.DismissListener {

	final ConsentLoadListener loadListener;

	ConsentDismissListener(ConsentLoadListener loadListener) {

		this.loadListener = loadListener;

	}

	@Override
	public void onDismissed(ConsentError consentError) {

		/* status 3: consent obtained */
		if (loadListener.scanList.consentForm.getConsentStatus() == 3) {

			ConsentChecker notPaidVersion = new ConsentChecker();
			if (true == notPaidVersion.canShowPersonalizedAdsFromResources(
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
