package gmin.app.personalradar.free;

import app.alarm.ConsentChecker;

import android.app.Activity;

import consent.ConsentDialog;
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

		ConsentChecker notPaidVersion = new ConsentChecker();

		scanList.consentHelper = consentForm;
		/* status 2: consent required */
		if ((scanList.consentForm.getConsentStatus() == 2) || (true != notPaidVersion.canShowPersonalizedAdsFromResources(activity))) {

			scanList.consentState = 2;

			if (scanList.isFinishing())
				return;

			// Consent form loaded successfully.
			scanList.consentHelper.show(this.activity,
					new ConsentDismissListener(this));

		}
		else {
			scanList.onConsentError(activity,"onConsentFormLoadSuccess() ConsentStatus != REQUIRED");

		}
	}
}
