/*
 * Checks the purchase screen's single product row against the billing client in three states: no
 * purchase history, a shadowed history holding one purchase made a day earlier, and no network. A
 * row is a group of texts at child 0, with the product key at index 0 and the cost or valid-until
 * line at index 1, and the buy button at child 1. Each paid or unpaid check also asks
 * TrialLicense.isAccessAllowed, so the screen and the license check must agree. Without a network
 * the screen shows a message, lists nothing, and after 5 s restarts itself with "rst" set to 1.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.alarm.TrialLicense;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class PurchaseProdActTest {

    /**
     * 24L * 60 * 60 * 1000 is 86,400,000 ms, so the purchase time lies one day before the test
     * class loads.
     */
    private static final long PURCHASE_TIME = System.currentTimeMillis() - 24L * 60 * 60 * 1000;

    /** Test-only paid history: the store answers one purchase of the product, made a day ago. */
    @Implements(BillingClient.class)
    public static class PaidHistory {
        @Implementation
        protected void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            listener.onPurchaseHistoryResponse(new BillingResult(BillingClient.BillingResponseCode.OK),
                    Collections.singletonList(new PurchaseHistoryRecord(TrialLicense.getTrialKey(), PURCHASE_TIME, "token")));
        }
    }

    /** The one product row: its texts and its buy button. */
    private static ViewGroup productRow(PurchaseProdAct act) {
        // Idles first so the billing callbacks have built the product list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout items = act.findViewById(R.id.puProductAvailableItems);
        assertEquals(1, items.getChildCount());
        return (ViewGroup) items.getChildAt(0);
    }

    /**
     * Reads the text at the given index inside the row's first child, the group that holds the
     * texts.
     */
    private static String text(ViewGroup row, int index) {
        return ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(index)).getText().toString();
    }

    @Test
    public void listsTheProductUnpaid() {
        PurchaseProdAct act = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        ViewGroup row = productRow(act);

        assertEquals(TrialLicense.getTrialKey(), text(row, 0));
        // Unpaid, the second text is cost_time_text, two spaces, then the product key, and the buy
        // button stays enabled.
        assertEquals(act.getString(R.string.cost_time_text) + "  " + TrialLicense.getTrialKey(), text(row, 1));
        assertTrue(row.getChildAt(1).isEnabled());
        assertFalse(TrialLicense.isAccessAllowed(act));
    }

    @Test
    @Config(shadows = PaidHistory.class)
    public void paidHistoryShowsValidUntilAndDisablesBuying() {
        PurchaseProdAct act = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        ViewGroup row = productRow(act);

        // The expected date is built with the same TrialLicense.formatExpiry call; the non-empty
        // check keeps two empty strings from passing as equal.
        String validUntil = TrialLicense.formatExpiry(act, TrialLicense.getTrialKey(), PURCHASE_TIME);
        assertFalse(validUntil.isEmpty());
        assertEquals(act.getString(R.string.used_untill_text) + "  " + validUntil, text(row, 1));
        View buy = row.getChildAt(1);
        assertFalse(buy.isEnabled());
        assertTrue(TrialLicense.isAccessAllowed(act));
    }

    @Test
    public void withoutNetworkShowsNoConnectionAndTheTimeoutRestartsTheScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the screen take its no-connection branch.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PurchaseProdAct act = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView noNetwork = act.findViewById(R.id.puProductsNoNetwork);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        assertEquals(act.getString(R.string.su_no_connection_no_trial_), noNetwork.getText().toString());
        assertEquals(0, ((LinearLayout) act.findViewById(R.id.puProductAvailableItems)).getChildCount());

        // nothing loads, so after 5 s the screen finishes and starts itself again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5400));
        assertTrue(act.isFinishing());
        Intent restart = shadowOf(act).getNextStartedActivity();
        assertEquals(PurchaseProdAct.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("rst", 0));
    }

    @Test
    public void backCloses() {
        PurchaseProdAct act = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        act.findViewById(R.id.ptpAlertsPressBack).performClick();
        assertTrue(act.isFinishing());
    }
}
