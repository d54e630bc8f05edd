// Stand-in for the consent service's consent form: a plain dialog with "Consent" and "No consent"
// that records the answer in the stand-in ConsentInfo; no consent service is reached.
package consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ConsentDialog {

    public interface DismissListener {
        /** The error is null when the form was answered. */
        void onDismissed(ConsentError consentError);
    }

    private final ConsentInfo consentInfo;

    ConsentDialog(ConsentInfo consentInfo) {
        this.consentInfo = consentInfo;
    }

    public void show(Activity activity, final DismissListener onDismissed) {
        new AlertDialog.Builder(activity)
                .setTitle("Ads")
                .setMessage("May the ads shown in this app be personalised for you?")
                .setCancelable(false)
                .setPositiveButton("Consent", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consentInfo.answer(true);
                        onDismissed.onDismissed(null);
                    }
                })
                .setNegativeButton("No consent", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consentInfo.answer(false);
                        onDismissed.onDismissed(null);
                    }
                })
                .show();
    }
}
