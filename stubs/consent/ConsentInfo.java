// Stand-in for the consent service's consent information: it keeps the consent status itself,
// required until the user answers the consent form, then obtained; no consent service is reached.
package consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public final class ConsentInfo {

    public static final int REQUIRED = 2;
    public static final int OBTAINED = 3;

    /** The IAB TCF keys a consent form writes to the default preferences for the ad requests to read. */
    private static final String[] PURPOSE_KEYS = {"IABTCF_PurposeConsents", "IABTCF_PurposeLegitimateInterests"};
    private static final String[] VENDOR_KEYS = {"IABTCF_VendorConsents", "IABTCF_VendorLegitimateInterests"};
    private static final int AD_VENDOR = 755;

    public interface UpdateListener {
        void onUpdated();
    }

    public interface UpdateFailureListener {
        void onUpdateFailed(ConsentError consentError);
    }

    private final Context context;

    ConsentInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences statusPrefs() {
        return context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    /** There is nothing to fetch: the update succeeds on the main thread. */
    public void requestUpdate(Activity activity, ConsentRequest request, final UpdateListener onUpdated,
                              UpdateFailureListener onFailed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onUpdated.onUpdated();
            }
        });
    }

    public boolean isFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        return statusPrefs().getInt("status", REQUIRED);
    }

    /** Consent grants purposes 1-10 and the ad vendor; refusal grants none. Either way consent is obtained. */
    void answer(boolean consented) {
        char bit = consented ? '1' : '0';
        StringBuilder purposes = new StringBuilder();
        while (purposes.length() < 10) {
            purposes.append(bit);
        }
        StringBuilder vendors = new StringBuilder();
        while (vendors.length() < AD_VENDOR - 1) {
            vendors.append('0');
        }
        vendors.append(bit);

        SharedPreferences.Editor tcf = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : PURPOSE_KEYS) {
            tcf.putString(key, purposes.toString());
        }
        for (String key : VENDOR_KEYS) {
            tcf.putString(key, vendors.toString());
        }
        tcf.commit();
        statusPrefs().edit().putInt("status", OBTAINED).commit();
    }
}
