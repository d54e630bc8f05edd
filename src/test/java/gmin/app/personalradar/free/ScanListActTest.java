/*
 * Exercises the main screen ScanListAct through its buttons, checkboxes, activity results and
 * restarts, starting each screen from an intent and idling the main looper. Most tests first call
 * named(), which initialises the database and stores a device name so that the start skips the
 * name dialog. The first test skips named() and expects that dialog. Settings are checked through
 * SettingsStore and the "japf" preferences, peers through AlarmStore, and each opened screen
 * through the next started activity's component.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import app.alarm.AlarmRow;
import app.alarm.AlarmStore;
import app.alarm.DatabaseHelper;
import app.alarm.SettingsStore;
import app.alarm.StoreTablesTest;
import app.alarm.ThemeHelper;
import gmin.app.personalradar.free.lcscr.ActLockScreenNotyfication;
import gmin.app.personalradar.free.map.LocTrackerAct;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's jobs, each through ScanListAct as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScanListActTest {
    private Application app;

    /**
     * Every test runs with all permissions granted except where it denies one itself.
     */
    @Before
    public void allow() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UserGrants.allowAll(app);
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after setup, so work the screen posts while starting has run before the test looks at
     * it.
     */
    private ScanListAct start(Intent intent) {
        ScanListAct a = Robolectric.buildActivity(ScanListAct.class, intent).setup().get();
        idle();
        return a;
    }

    private ScanListAct start() {
        return start(new Intent(app, ScanListAct.class));
    }

    /** The database of an earlier start, with a device name long enough to need no dialog. */
    private DatabaseHelper named() {
        new SettingsStore(app).initDatabase();
        SettingsStore.setValue(app, s(R.string.niceid), "Luke");
        return new DatabaseHelper(app);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void firstStartMakesTheDatabaseListsTheDefaultsAndAsksForTheName() {
        ScanListAct a = start();
        // A fresh database lists two default peers and two default places.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.id_ExternalList)).getChildCount());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.id_ExternalPoiList)).getChildCount());

        ShadowActivity.IntentForResult dialog = shadowOf(a).getNextStartedActivityForResult();
        assertOpens(DevIDdlgAct.class, dialog.intent);
        assertEquals(1224, dialog.requestCode);
        // The test stores the name under app_db_address_sms itself, as the dialog would, before
        // sending RESULT_OK; the screen then shows it in devIdTxt.
        SettingsStore.setValue(a, s(R.string.app_db_address_sms), "Luke");   // what the dialog saves
        shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Luke", text(a.findViewById(R.id.devIdTxt)));
    }

    @Test
    public void themeButtonCyclesTheSevenThemesAndRestartsInTheNext() {
        named();
        // Names and expected action-bar colours are in cycle order; the first start shows
        // "Orange", so the first click must land on "Purple", wrapping round.
        String[] names = {"Purple", "Dark", "Red", "Blue", "Green", "Lime", "Orange"};
        int[] bars = {0xFF6A1B9A, 0xFF424242, 0xFFC62828, 0xFF1565C0, 0xFF2E7D32, 0xFF827717, 0xFFE65100};
        ScanListAct a = start();
        assertEquals("Orange", text(a.findViewById(R.id.theme_toggle_btn)));
        for (int i = 0; i < names.length; i++) {
            click(a, R.id.theme_toggle_btn);
            // A click shows the progress view, and after 300 ms the screen finishes and starts
            // ScanListAct again.
            assertEquals(View.VISIBLE, a.findViewById(R.id.main_progress).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(a.isFinishing());
            Intent restart = next(a);
            assertOpens(ScanListAct.class, restart);
            // Each new screen starts from the restart intent itself, so that is where the new
            // theme is expected to show.
            a = start(restart);
            assertEquals(names[i], text(a.findViewById(R.id.theme_toggle_btn)));
            assertEquals(bars[i], ThemeHelper.getThemeAttrColor(a, R.attr.home_action_background));
        }
    }

    @Test
    public void unitsButtonSwitchesKmAndMilesInTheSettings() {
        named();
        ScanListAct a = start();
        assertEquals("km", text(a.findViewById(R.id.btnnets)));
        // Toggling to miles stores "1" under settings_distance_units, and a new screen shows "mi";
        // toggling back is checked through the distMeasureNo key.
        click(a, R.id.btnnets);
        assertEquals("mi", text(a.findViewById(R.id.btnnets)));
        assertEquals("1", SettingsStore.getValue(app, s(R.string.settings_distance_units)));
        assertEquals("mi", text(start().findViewById(R.id.btnnets)));
        click(a, R.id.btnnets);
        assertEquals("0", SettingsStore.getValue(app, s(R.string.distMeasureNo)));
    }

    @Test
    public void optionBoxesAreKeptAndShownAgainOnTheNextStart() {
        named();
        // The boxes and their first-start states are in matching order; the keys below cover the
        // first five.
        int[] boxes = {R.id.chkboxlocation, R.id.chkboxSMS, R.id.chkboxmail, R.id.chkboxsms,
                R.id.chkboxnotify, R.id.chkboxdiscovery};
        boolean[] defaults = {true, true, true, false, false, true};
        ScanListAct a = start();
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(defaults[i], ((CheckBox) a.findViewById(boxes[i])).isChecked());
            click(a, boxes[i]);
        }
        int[] keys = {R.string.setting_name_location_found, R.string.setting_name_alarm_http_texting,
                R.string.setting_name_alarm_http_mailing, R.string.xml_scan_pt_short, R.string.xml_alert_mode};
        for (int i = 0; i < keys.length; i++) {
            // The stored value follows the state after the click: location starts checked and is
            // unchecked to "0", while the scan box starts unchecked and is checked to "1".
            assertEquals(defaults[i] ? "0" : "1", SettingsStore.getValue(app, s(keys[i])));
        }
        // The sixth box is kept in "japf" under scra; reading it with a default of 1 shows that a
        // 0 was written.
        assertEquals(0, app.getSharedPreferences("japf", 0).getInt(s(R.string.scra), 1));

        // A new start shows every box flipped from its default, so all six states are read back
        // from storage.
        ScanListAct again = start();
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(!defaults[i], ((CheckBox) again.findViewById(boxes[i])).isChecked());
        }
    }

    @Test
    public void scanBeepAndAlertModeAskForTheNotificationPermissionFirst() {
        named();
        // With notifications denied, checking either box must request the permission first rather
        // than change the setting.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ScanListAct a = start();
        for (int box : new int[]{R.id.chkboxsms, R.id.chkboxnotify}) {
            click(a, box);
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
            assertEquals(3894, asked.requestCode);
        }
        // Both settings stay "0" and the hint stays gone, since no permission result has arrived.
        assertEquals("0", SettingsStore.getValue(app, s(R.string.xml_scan_pt_short)));
        assertEquals("0", SettingsStore.getValue(app, s(R.string.xml_alert_mode)));
        assertEquals(View.GONE, a.findViewById(R.id.notificationHint).getVisibility());
    }

    /**
     * Checks a peer row by the resource id its icon was made from at child 0 and the text colour
     * at child 1.
     */
    private static void assertRow(ViewGroup row, int icon, int colour) {
        assertEquals(icon, shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(colour, ((TextView) row.getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void peerRowsShowTheirStatusResetToNoneAndOpenTheirScreens() {
        DatabaseHelper db = named();
        ArrayList<AlarmRow> peers = AlarmStore.listAlarms(app, db);
        // Status 1 and -1 must show as different icons and text colours.
        AlarmStore.setStatus(app, peers.get(0).getId(), db, 1);
        AlarmStore.setStatus(app, peers.get(1).getId(), db, -1);
        ScanListAct a = start();
        ViewGroup list = a.findViewById(R.id.id_ExternalList);
        assertRow((ViewGroup) list.getChildAt(0), R.drawable.ic_person_edit, 0xFF2E7D32);
        assertRow((ViewGroup) list.getChildAt(1), R.drawable.ic_person_edit_neg, 0xFFC62828);

        // btnAddPeer resets every peer to status 0, in the table and in the rows' icon and colour.
        click(a, R.id.btnAddPeer);
        for (int i = 0; i < 2; i++) {
            assertRow((ViewGroup) list.getChildAt(i), R.drawable.ic_person_findup, 0xFF212121);
            assertEquals(0, AlarmStore.getStatus(app, peers.get(i).getId(), db));
        }

        ((ViewGroup) list.getChildAt(1)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertOpens(EditPeerAct.class, edit.intent);
        assertEquals(peers.get(1).getId(), edit.intent.getLongExtra("pi", 0));
        assertEquals(9091, edit.requestCode);

        // addIcon opens PeersMgmtAct with "NIC" under "l".
        click(a, R.id.addIcon);
        Intent manage = next(a);
        assertOpens(PeersMgmtAct.class, manage);
        assertEquals("NIC", manage.getStringExtra("l"));

        // A listed place opens EditPOIAct with its real row id, a positive long under "pid".
        ViewGroup place = (ViewGroup) ((ViewGroup) a.findViewById(R.id.id_ExternalPoiList)).getChildAt(0);
        place.getChildAt(1).performClick();
        Intent poi = next(a);
        assertOpens(EditPOIAct.class, poi);
        assertTrue(poi.getLongExtra("pid", -1) > 0);
    }

    @Test
    public void otherButtonsOpenTheirScreensAndExitReturnsOk() {
        named();
        ScanListAct a = start();
        // Each pair is a button id and the screen its click must open.
        Object[][] opens = {{R.id.btnViewMapsAct, LocTrackerAct.class}, {R.id.btnViewLoc, ActLockScreenNotyfication.class},
                {R.id.conflabel, ConfigAct.class}, {R.id.upgradeFreeVer, PurchaseProdAct.class}};
        for (Object[] o : opens) {
            click(a, (Integer) o[0]);
            assertOpens((Class<?>) o[1], next(a));
        }
        click(a, R.id.btnCredits);
        assertEquals(Uri.parse(s(R.string.credits_site)), next(a).getData());

        // no store app: the store's web address
        click(a, R.id.appversionmenu);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next(a).getData().toString());
        // with the store app: the store itself
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), store);
        click(a, R.id.appversionmenu);
        assertEquals("com.android.vending", next(a).getComponent().getPackageName());

        // The exit button finishes with RESULT_OK, while Back on a new screen finishes with
        // RESULT_CANCELED.
        click(a, R.id.btnActExit);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        ScanListAct b = start();
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    @Test
    public void widgetDemoMarksTheDemoPeerFoundOrLostAndShowsTheAlert() throws Exception {
        DatabaseHelper db = named();
        String radarId = s(R.string.alarm_niceid);
        ContentValues peer = new ContentValues();
        peer.put(s(R.string.db_name), "Yoda");
        peer.put(s(R.string.db_python_string), radarId);
        // The date_time column is filled with StoreTablesTest.encrypt over the radar id and the
        // mywidgetniceid string, and the row is written straight into the table.
        peer.put(s(R.string.db_date_time), StoreTablesTest.encrypt(radarId, s(R.string.mywidgetniceid)));
        long id = db.getWritableDatabase().insertOrThrow(s(R.string.db_table_name), null, peer);

        Intent alert = null;
        for (int[] button : new int[][]{{R.id.FNDSC, 1}, {R.id.LSTSC, -1}}) {
            // "scsh" set to 1 gives a screen that shows the inserted peer's name in devIdTxt, has
            // no banner and hides baselst.
            ScanListAct a = start(new Intent(app, ScanListAct.class).putExtra("scsh", 1));
            assertEquals("Yoda/a2:c4:53:7f:56", text(a.findViewById(R.id.devIdTxt)));
            assertEquals(0, ((ViewGroup) a.findViewById(R.id.bannerContainer)).getChildCount());   // no banner
            assertEquals(View.GONE, a.findViewById(R.id.baselst).getVisibility());
            // FNDSC marks the peer 1 and LSTSC marks it -1; each finishes with RESULT_OK, and
            // after 50 ms P2PMatchAlertAct starts with the same value under "ir".
            click(a, button[0]);
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(button[1], AlarmStore.getStatus(app, id, db));
            alert = next(a);
            assertOpens(P2PMatchAlertAct.class, alert);
            assertEquals(button[1], alert.getIntExtra("ir", 0));
        }

        // Uses the alert intent from the last pass, the lost case, and shows the peer's name, a
        // time and that case's icon.
        P2PMatchAlertAct shown = Robolectric.buildActivity(P2PMatchAlertAct.class, alert).setup().get();
        assertEquals("Yoda", text(shown.findViewById(R.id.nameText)));
        assertFalse(text(shown.findViewById(R.id.timeHour)).isEmpty());
        assertEquals(R.drawable.traffic_alt_black_24dp,
                shadowOf(((ImageView) shown.findViewById(R.id.iconImage)).getDrawable()).getCreatedFromResId());
        // Clears earlier service starts, so the next one is the service start caused by the OK
        // click.
        shadowOf(app).clearStartedServices();
        click(shown, R.id.okButton);
        assertEquals("BCL", shadowOf(app).getNextStartedService().getAction());   // the alert sound stops
        assertTrue(shown.isFinishing());

        // A second alert screen's switchSelector opens the main screen.
        P2PMatchAlertAct other = Robolectric.buildActivity(P2PMatchAlertAct.class, alert).setup().get();
        click(other, R.id.switchSelector);
        assertOpens(ScanListAct.class, next(other));
    }

    @Test
    public void bannerIsNonPersonalisedBeforeConsentAndPersonalisedAfter() {
        named();
        // Before any consent the banner text says non-personalised.
        ViewGroup banner = start().findViewById(R.id.bannerContainer);
        assertEquals("Ad placeholder: non-personalised, collapsible bottom", text(banner.getChildAt(0)));

        // no consent: the form is asked again
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Declining brings up a new consent form rather than closing the question; accepting it
        // makes the next start's banner personalised.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotSame(form, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        banner = start().findViewById(R.id.bannerContainer);
        assertEquals("Ad placeholder: personalised, collapsible bottom", text(banner.getChildAt(0)));
    }
}
