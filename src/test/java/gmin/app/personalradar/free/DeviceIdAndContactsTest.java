/*
 * Runs both activities against a fake address book plus a stored name and e-mail. AddressBook
 * stands in for the contacts provider. It answers the contact list and, for each contact, a phone
 * number, e-mail or name chosen by the mime type in the query's selection. The dialog tests check
 * when saving is enabled, what a save stores and stops, and the share path from a popup menu
 * through the contact picker to an SMS or mail intent. The picker test covers its permission
 * request, its restart after the grant, and the comma-joined result of the checked rows.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.alarm.AlarmService;
import app.alarm.SettingsStore;
import app.wifidirect.AesCipher;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** DevIDdlgAct (this device's name, e-mail and radar id, shared by SMS or e-mail) and PhoneContactsListAct_v2. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdAndContactsTest {
    private Application app;

    /** The device's address book: contact id, name, phone, e-mail. */
    public static class AddressBook extends ContentProvider {
        /**
         * An empty cell means the contact has none: the second contact has no phone number and the
         * first has no e-mail, which decides the picker rows checked later.
         */
        static final String[][] CONTACTS = {{"1", "Ann Lee", "555 1", ""}, {"2", "Ben", "", "ben@example.org"},
                {"3", "Cy", "555 3", "cy@example.org"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contact list gives the id and display name of every row, whatever projection was
            // asked for.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                for (String[] row : CONTACTS) c.addRow(new Object[] {row[0], row[1]});
                return c;
            }
            // Any other URI is taken as a per-contact data query; each row added holds two values,
            // and MatrixCursor rejects rows whose length differs from the projection.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : CONTACTS) {
                // the mime types of a phone number, an e-mail address and a name
                String value = selection.contains("/phone_v2") ? row[2] : selection.contains("/email_v2") ? row[3]
                        : selection.contains("/name'") ? row[1] : "";
                // Only the contact whose id is the first selection argument gets a row, and only
                // when it has the value, so a phone query for id "2" returns an empty cursor.
                if (row[0].equals(args[0]) && !value.isEmpty()) c.addRow(new Object[] {row[0], value});
            }
            return c;
        }

        /**
         * Only query is used; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UserGrants.allowAll(app);
        new SettingsStore(app).initDatabase();
        // The dialog opens with this name and e-mail filled in.
        SettingsStore.setValue(app, app.getString(R.string.niceid), "Alice");
        SettingsStore.setValue(app, app.getString(R.string.app_db_address_email), "al@example.org");
    }

    private DevIDdlgAct deviceId(int mode) {
        // "md" selects the dialog's mode, edit or view.
        return Robolectric.buildActivity(DevIDdlgAct.class, new Intent(app, DevIDdlgAct.class).putExtra("md", mode)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void nameAndMailOfFiveCharactersOrMoreAreSavedAndStopScanning() {
        // Starts the flag at 1 so that a successful save resetting it can be seen.
        app.getSharedPreferences("japf", Context.MODE_PRIVATE).edit().putInt("scs", 1).commit();
        DevIDdlgAct a = deviceId(DevIDdlgAct.MODE_EDIT);
        assertEquals("Alice", text(a, R.id.developerPhoneNr_ID));
        assertEquals("al@example.org", text(a, R.id.developerMail_ID));
        // The shown id joins the stored name and AesCipher's fixed address with "/".
        assertEquals("Alice/" + AesCipher.getFixedAddress(app), text(a, R.id.devid_myDevID));
        // In edit mode this button, despite its cancel id, is the one whose click saves.
        View save = a.findViewById(R.id.developerid_buttonPanel_cancel_ID);
        assertTrue(save.isEnabled());

        ((EditText) a.findViewById(R.id.developerPhoneNr_ID)).setText("Bob");
        // A three-letter name disables saving.
        assertFalse(save.isEnabled());
        // A click regardless changes nothing: the dialog stays open and the stored name is
        // unchanged.
        save.performClick();
        assertFalse(a.isFinishing());
        assertEquals("Alice", SettingsStore.getValue(app, app.getString(R.string.setting_name_alarm_http_username)));

        ((EditText) a.findViewById(R.id.developerPhoneNr_ID)).setText("Carol");
        ((EditText) a.findViewById(R.id.developerMail_ID)).setText("carol@example.org");
        // A five-letter name together with an e-mail enables it again.
        assertTrue(save.isEnabled());
        save.performClick();
        // The save stores name and e-mail, resets "scs" to 0, starts AlarmService with "STOP" and
        // returns RESULT_OK.
        assertEquals("Carol", SettingsStore.getValue(app, app.getString(R.string.setting_name_alarm_http_username)));
        assertEquals("carol@example.org", SettingsStore.getValue(app, app.getString(R.string.setting_name_alarm_http_password)));
        assertEquals(0, app.getSharedPreferences("japf", Context.MODE_PRIVATE).getInt("scs", 1));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), stop.getComponent().getClassName());
        assertEquals("STOP", stop.getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // In view mode the same button only closes the dialog.
        a = deviceId(DevIDdlgAct.MODE_VIEW);
        a.findViewById(R.id.developerid_buttonPanel_cancel_ID).performClick();
        assertTrue(a.isFinishing());
    }

    /** Chooses a share menu item, answers the contact picker it opens (after a turn of the screen if turned) and gives the intent that sends the id. */
    private Intent share(int menuItem, int svi, int ct, String picked, boolean turned) {
        ActivityController<DevIDdlgAct> c = Robolectric.buildActivity(DevIDdlgAct.class,
                new Intent(app, DevIDdlgAct.class).putExtra("md", DevIDdlgAct.MODE_EDIT)).setup();
        DevIDdlgAct a = c.get();
        // Both shares open the popup from the SMS button; the menu item chosen in it decides
        // between SMS and mail.
        a.findViewById(R.id.devid_sms).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(menuItem).performClick();
        // Runs posted work so the contact picker has been started before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PhoneContactsListAct_v2.class.getName(), pick.intent.getComponent().getClassName());
        // "ct" tells the picker what to list (1 for phone numbers, 2 for e-mail addresses, as the
        // picker test shows); "svi" names the view to send through and is echoed in the result.
        assertEquals(ct, pick.intent.getIntExtra("ct", 0));
        assertEquals(svi, pick.intent.getIntExtra("svi", 0));
        // recreate turns the screen, so the result reaches the new instance, which still sends to
        // the picked contacts.
        if (turned) a = c.recreate().get();
        // "iss" carries the picks joined by commas.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("iss", picked).putExtra("svi", svi));
        // Handling the result finishes the dialog; the send intent it started is returned.
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheIdBySmsOrMailToThePickedContacts() {
        // The SMS path is taken on a device able to send SMS.
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        Intent sms = share(R.id.m_opt_b_edit, R.id.devid_sms, 1, "555 1", true);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The picked number becomes an smsto: URI, and the body carries the stored name.
        assertEquals("smsto:555 1", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("Alice"));

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Send";
        // One app answering ACTION_SEND for message/rfc822 gives the mail share something to
        // resolve; what the dialog starts is a chooser wrapping the mail intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        Intent chooser = share(R.id.m_opt_b_remove, R.id.devid_mail, 2, "ben@example.org,cy@example.org", false);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Two comma-joined picked addresses come out as two EXTRA_EMAIL recipients, and the text
        // carries the stored e-mail.
        assertEquals(2, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("al@example.org"));
    }

    private PhoneContactsListAct_v2 picker(int ct) {
        // "svi" 7 is a view id that the picker is expected to hand back unchanged.
        Intent i = new Intent(app, PhoneContactsListAct_v2.class).putExtra("ct", ct).putExtra("svi", 7);
        PhoneContactsListAct_v2 a = Robolectric.buildActivity(PhoneContactsListAct_v2.class, i).setup().get();
        // Running posted work lets loading finish, after which the progress layout is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.progress_layout).getVisibility());
        return a;
    }

    private static CheckBox box(LinearLayout list, int row) {
        // The first child of each row is its check box; the second holds the name.
        return (CheckBox) ((LinearLayout) list.getChildAt(row)).getChildAt(0);
    }

    @Test
    public void contactsPickerReturnsTheCheckedNumbersOrAddresses() {
        // Registers AddressBook under the contacts authority so that the picker's queries reach
        // it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // AsyncTask work runs inline on the calling thread, so loading is done once the looper is
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without READ_CONTACTS, the picker asks for it on start.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContactsListAct_v2 a = picker(1);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is delivered by hand with request code 3892.
        a.onRequestPermissionsResult(3892, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Advances the main looper 400 ms so that delayed work after the grant, including the
        // restart, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent again = shadowOf(a).getNextStartedActivity();   // the picker starts again for the same caller
        assertEquals(1, again.getIntExtra("ct", 0));
        assertEquals(7, again.getIntExtra("svi", 0));
        // FLAG_ACTIVITY_FORWARD_RESULT is the only flag set, so the new instance's result goes to
        // the original caller.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, again.getFlags());

        LinearLayout list = a.findViewById(R.id.contacts_ll);
        assertEquals(3, list.getChildCount());               // select all, Ann Lee, Cy: Ben has no number
        assertEquals("Ann Lee", ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(1)).getText().toString());
        // Checking the select-all row checks every contact row, so the last row is checked too.
        box(list, 0).setChecked(true);
        assertTrue(box(list, 2).isChecked());
        a.findViewById(R.id.action_save).performClick();
        Intent result = shadowOf(a).getResultIntent();
        // Save returns the checked numbers comma-joined in list order and echoes "svi".
        assertEquals("555 1,555 3", result.getStringExtra("iss"));
        assertEquals(7, result.getIntExtra("svi", 0));

        a = picker(2);
        list = a.findViewById(R.id.contacts_ll);
        assertEquals(3, list.getChildCount());               // select all, Ben, Cy: Ann has no e-mail
        // Only the last row is checked here, so only that contact's address is returned.
        box(list, 2).setChecked(true);
        a.findViewById(R.id.action_save).performClick();
        assertEquals("cy@example.org", shadowOf(a).getResultIntent().getStringExtra("iss"));
    }
}
