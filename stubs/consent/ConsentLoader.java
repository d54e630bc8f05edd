// Stand-in for the consent service's entry points: hands out the consent information and loads the
// stand-in consent form; no consent service is reached.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentLoader {

    public interface LoadListener {
        void onLoaded(ConsentDialog consentDialog);
    }

    public interface FailureListener {
        void onFailed(ConsentError formError);
    }

    private ConsentLoader() {
    }

    public static ConsentInfo getConsentInfo(Context context) {
        return new ConsentInfo(context);
    }

    /** The form is always there: it is handed over on the main thread. */
    public static void loadForm(final Activity activity, final LoadListener onLoaded, FailureListener onFailed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onLoaded.onLoaded(new ConsentDialog(new ConsentInfo(activity)));
            }
        });
    }
}
