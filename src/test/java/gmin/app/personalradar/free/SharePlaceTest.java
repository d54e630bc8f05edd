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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharePlaceTest {
    Application app = RuntimeEnvironment.getApplication();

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
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().contains(name)) row.getChildAt(0).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowActivity.IntentForResult picker(ScanListAct a) {
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null)
            if (r.intent.getComponent().getClassName().equals(PhoneContactsListAct_v2.class.getName())) return r;
        return null;
    }

    @Test
    public void placeSharedBySmsAndEmailToThePickedAddresses() throws Exception {
        UserGrants.allowAll(app);
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        new SettingsStore(app).initDatabase();
        DatabaseHelper db = new DatabaseHelper(app);
        place(db, "Lake", 52.5, 13.25);
        place(db, "Nowhere", -1, -1);
        ScanListAct a = Robolectric.buildActivity(ScanListAct.class).setup().get();

        share(a, "Nowhere", R.id.m_opt_b_edit);
        assertNull(picker(a));                                     // no coordinates: nothing shared

        share(a, "Lake", R.id.m_opt_b_edit);
        ShadowActivity.IntentForResult pick = picker(a);
        assertEquals(1, pick.intent.getIntExtra("ct", 0));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("iss", "555,556").putExtra("svi", pick.intent.getIntExtra("svi", -1)));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:555,556", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("52.500000,13.250000") && body.contains("mlat=52.500000&mlon=13.250000")
                && body.contains("Lake") && body.endsWith(app.getString(R.string.sl_sms_disclaimer)));

        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.packageName = "mail.client";
        client.activityInfo.name = "mail.client.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, client);
        share(a, "Lake", R.id.m_opt_b_remove);
        pick = picker(a);
        assertEquals(2, pick.intent.getIntExtra("ct", 0));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("iss", "a@b.c,d@e.f").putExtra("svi", pick.intent.getIntExtra("svi", -1)));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"a@b.c", "d@e.f"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Lake"));
    }
}
