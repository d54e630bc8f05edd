package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import consent.ConsentLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BannerAdLoaderTest {

    @Test
    public void bannerIsPersonalisedOnlyAfterConsent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);

        new BannerAdLoader().showPersonalizedBanner(activity, layout);
        assertEquals("Ad placeholder: non-personalised", ((TextView) layout.getChildAt(0)).getText().toString());

        // the user answers the consent form with consent
        ConsentLoader.loadForm(activity, form -> form.show(activity, error -> { }), error -> { });
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        new BannerAdLoader().showNonPersonalizedBanner(activity, layout);
        assertEquals("Ad placeholder: personalised, collapsible bottom",
                ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
