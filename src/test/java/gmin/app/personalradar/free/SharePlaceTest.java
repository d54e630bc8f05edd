/*
 * Tests sharing a saved place from ScanListAct's place list by SMS and by email to addresses
 * picked from contacts. place() writes location rows, and share() opens a row's popup and clicks
 * one of its items. answerPicker() finds the request to PhoneContactsListAct_v2, answers it with
 * the given addresses, and returns the activity the list starts next. The test runs in the "fa"
 * locale and still expects coordinates written with ASCII digits and a dot.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;
import app.alarm.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharePlaceTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Column names come from string resources. The description is stored empty.
     */
    void place(DatabaseHelper db, String name, double lat, double lon) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.app_TblLocations_Row_name), name);
        cv.put(app.getString(R.string.app_TblLocations_Row_desc), "");
        cv.put(app.getString(R.string.app_TblLocations_Row_latitude), lat);
        cv.put(app.getString(R.string.app_TblLocations_Row_longitude), lon);
        LocationTable.insertRow(cv, app, db);
    }

    /** Clicks the share button of the place row labelled name, then the popup's item. */
    static void share(ScanListAct a, String name, int item) {
        ViewGroup list = a.findViewById(R.id.id_ExternalPoiList);
        // Every row whose text child (index 1) contains the name has its share button (child 0)
        // clicked, so names must not overlap.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().contains(name)) row.getChildAt(0).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the latest one the application opened, and item picks the channel. This
        // test uses m_opt_b_edit for SMS and m_opt_b_remove for email.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The contact picker answers with the chosen addresses; returns what the main list then starts. */
    static Intent answerPicker(ScanListAct a, String iss) {
        ShadowActivity.IntentForResult r;
        // Requests to other activities are consumed and skipped along the way.
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null)
            if (r.intent.getComponent().getClassName().equals(PhoneContactsListAct_v2.class.getName())) {
                shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                        new Intent().putExtra("iss", iss).putExtra("svi", r.intent.getIntExtra("svi", -1)));
                return shadowOf(a).getNextStartedActivity();
            }
        // Null means the list never asked for a contact pick.
        return null;
    }

    @Test
    @Config(qualifiers = "fa")   // a locale with digits and a decimal mark of its own
    public void placeSharedBySmsAndEmailToThePickedAddresses() throws Exception {
        UserGrants.allowAll(app);
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        new SettingsStore(app).initDatabase();
        DatabaseHelper db = new DatabaseHelper(app);
        place(db, "Lake", 52.5, 13.25);
        // A place at -1,-1, which the check below expects to be treated as having no coordinates.
        place(db, "Nowhere", -1, -1);
        ScanListAct a = Robolectric.buildActivity(ScanListAct.class).setup().get();

        share(a, "Nowhere", R.id.m_opt_b_edit);
        assertNull(answerPicker(a, "555"));                        // no coordinates: nothing shared

        share(a, "Lake", R.id.m_opt_b_edit);
        Intent sms = answerPicker(a, "555,556");
        assertEquals("smsto:555,556", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // Coordinates have six decimals and appear twice, plain and as mlat/mlon query values. The
        // body must end with the disclaimer.
        assertTrue(body, body.contains("52.500000,13.250000") && body.contains("mlat=52.500000&mlon=13.250000")
                && body.contains("Lake") && body.endsWith(app.getString(R.string.sl_sms_disclaimer)));

        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.packageName = "mail.client";
        client.activityInfo.name = "mail.client.Compose";
        // Registers one activity that resolves a message/rfc822 ACTION_SEND, so an email client
        // appears to be installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, client);
        share(a, "Lake", R.id.m_opt_b_remove);
        Intent chooser = answerPicker(a, "a@b.c,d@e.f");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The comma-separated picker answer is split into one EXTRA_EMAIL entry per address.
        assertArrayEquals(new String[]{"a@b.c", "d@e.f"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Lake"));
    }
}
