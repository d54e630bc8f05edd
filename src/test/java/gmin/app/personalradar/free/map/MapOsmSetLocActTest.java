/*
 * Robolectric tests of the map screen that picks a place, opened by start with the extras md, id,
 * la, ln, lnm and lds. Helpers click through the UI. idle advances the main looper's clock so
 * delayed posts run, tapCentre sends a confirmed tap at the map's centre, and menu opens the popup
 * menu, clicks an item and waits. Tests check tap selection and the OK result, deletion after a
 * dialog, the GPS distance panel across lifecycle changes, zoom and brightness buttons, and the
 * menu's zoom, edit, share and theme actions. The controller of the last started screen is kept in
 * ctl so a test can drive its lifecycle.
 */
package gmin.app.personalradar.free.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.*;
import android.os.Process;
import android.provider.Settings;
import android.view.*;
import android.widget.*;
import app.alarm.*;
import gmin.app.personalradar.free.*;
import gmin.app.personalradar.free.R;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import radar.TileOverlay;

@RunWith(RobolectricTestRunner.class)
public class MapOsmSetLocActTest {
    Application app;
    /**
     * Each call to start overwrites this. The GPS test uses it to pause, stop and resume the
     * screen it started.
     */
    org.robolectric.android.controller.ActivityController<MapOsmSetLocAct_rdr> ctl;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).initDatabase();
    }

    /**
     * Moves the main looper's clock forward by ms and runs everything due by then, so delayed
     * posts such as menu actions and map animations have happened.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** As EditPOIAct's map button opens it for a new place. */
    MapOsmSetLocAct_rdr start(long id, double la, double ln) {
        // With la and ln of -1, the map centres on the last place kept in the settings, as the
        // first test shows.
        Intent i = new Intent(app, MapOsmSetLocAct_rdr.class).putExtra("md", 1).putExtra("id", id)
                .putExtra("la", la).putExtra("ln", ln).putExtra("lnm", "Home").putExtra("lds", "garden");
        ctl = Robolectric.buildActivity(MapOsmSetLocAct_rdr.class, i).setup();
        return ctl.get();
    }

    static MapView map(Activity a) {
        return a.findViewById(R.id.osmMapView);
    }

    static void tapCentre(MapView map) {
        // Only the event's x and y at the map's centre matter to the overlays. The overlays are
        // copied to an array first, so an overlay that a tap adds or removes does not disturb the
        // loop. Tile and icon overlays get no tap.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0);
        for (Overlay o : map.getOverlays().toArray(new Overlay[0]))
            if (!(o instanceof TileOverlay) && !(o instanceof ItemizedIconOverlay)) o.onSingleTapConfirmed(e, map);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View popup() {
        // The latest popup window serves both the screen's menu and the popups that its items
        // open.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static void menu(Activity a, int item) {
        a.findViewById(R.id.btnMenu).performClick();
        popup().findViewById(item).performClick();
        // The 300 ms wait lets a menu action posted with a delay run before the caller asserts.
        idle(300);
    }

    @Test
    public void tapSelectsKeepsAndMarksThePointAndOkReturnsIt() {
        MapOsmSetLocAct_rdr a = start(-1, -1, -1);
        // The tolerance of 0.1 degrees allows for the map snapping its centre.
        assertEquals(52.235136, map(a).getMapCenter().getLatitude(), 0.1);   // last place in the settings
        tapCentre(map(a));
        assertTrue(text(a, R.id.currentLocLat).contains(", "));
        // The tapped point is saved as "lat,lon" text.
        String kept = SettingsStore.getValue(app, app.getString(R.string.settings_last_place));
        assertNotEquals("52.235136,13.782740", kept);
        boolean marked = false;
        for (Overlay o : map(a).getOverlays()) marked |= o instanceof ItemizedIconOverlay && ((ItemizedIconOverlay) o).size() == 1;
        assertTrue(marked);

        a.findViewById(R.id.btnOk).performClick();
        Intent result = shadowOf(a).getResultIntent();
        // The latitude is compared as text, so the saved form must match Double's string form.
        assertEquals(kept.split(",")[0], "" + result.getDoubleExtra("la", 0));
        assertEquals("Home garden", result.getStringExtra("lnm") + " " + result.getStringExtra("lds"));

        // This time a real position is passed, and the map centres on it instead of the saved
        // place.
        a = start(-1, 10, 20);
        assertEquals(10, map(a).getMapCenter().getLatitude(), 0.1);             // the place passed
        a.findViewById(R.id.btnDetect).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void deleteAsksAndDeletesTheStoredPlace() {
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.app_TblLocations_Row_name), "Old");
        // The new row's id is passed to the screen as the id extra.
        long id = LocationTable.insertRow(cv, app, db);
        MapOsmSetLocAct_rdr a = start(id, 1, 2);
        a.findViewById(R.id.btnMapDelete).performClick();
        // Nothing is deleted until the dialog's OK is clicked.
        assertNotNull(LocationTable.getRow(id, app, db));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idle(10);
        assertNull(LocationTable.getRow(id, app, db));
        // The result names the deleted row under del.
        assertEquals(id, shadowOf(a).getResultIntent().getLongExtra("del", -1));
    }

    @Test
    public void gpsPanelShowsDistanceToSelectionKeepsOnOverAPauseAndTurnsOff() throws Exception {
        UserGrants.allowAll(app);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapOsmSetLocAct_rdr a = start(-1, 52.0, 13.0);
        a.findViewById(R.id.gpsPanel).performClick();
        // The panel must survive a pause and a full stop and restart, so the GPS updates turned on
        // by the tap resume with the screen.
        ctl.pause().resume();
        ctl.pause().stop().restart().start().resume();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 0.01 degrees north is about 1.1 km from the selected point, so the unit shown is km.
        fix.setLatitude(52.01);
        fix.setLongitude(13.0);
        shadowOf(lm).simulateLocation(fix);
        idle(10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.distance_panel).getVisibility());
        assertEquals("km", text(a, R.id.direction_info));
        a.findViewById(R.id.gpsPanel).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.distance_panel).getVisibility());
        // A single tap turns GPS off and leaves no location request, including any made when the
        // screen resumed.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());   // one tap
    }

    @Test
    public void zoomAndBrightnessButtons() throws Exception {
        MapOsmSetLocAct_rdr a = start(-1, 52.0, 13.0);
        int zoom = map(a).getZoomLevel();
        a.findViewById(R.id.btnZoomIn).performClick();
        idle(1000);
        assertEquals(zoom + 1, map(a).getZoomLevel());
        // With WRITE_SETTINGS errored, the app may not change system settings, so the button sends
        // the user to the grant screen instead.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        a.findViewById(R.id.btnScreenBrightnessIncrease).performClick();   // not allowed yet: asks
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        UserGrants.allowAll(app);
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        a.findViewById(R.id.btnScreenBrightnessIncrease).performClick();
        // One click raises the brightness from 100 by 15.
        assertEquals(115, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void menuThemeZoomEditAndShareLink() {
        MapOsmSetLocAct_rdr a = start(-1, 52.0, 13.0);
        menu(a, R.id.menuZoomClose);
        assertEquals(18, map(a).getZoomLevel());

        menu(a, R.id.menuEditPlace);
        View edit = popup();
        ((EditText) edit.findViewById(R.id.numberValue)).setText("Lake");
        edit.findViewById(R.id.callout_edit).performClick();
        idle(10);
        assertTrue(text(a, R.id.place).endsWith("Lake"));

        menu(a, R.id.menuShareLink);
        popup().findViewById(R.id.m_opt_b_edit).performClick();   // SMS
        idle(10);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PhoneContactsListAct_v2.class.getName(), picker.getComponent().getClassName());
        // The reply carries 555 under iss and hands back the picker's own svi value unchanged.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("iss", "555").putExtra("svi", picker.getIntExtra("svi", -1)));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:555", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body holds the edited name and the latitude with six decimals.
        assertTrue(body, body.contains("Lake") && body.contains("mlat=52.000000"));

        menu(a, R.id.menuShare);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());   // the map image

        menu(a, R.id.menuTheme);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionTerminal).performClick();
        idle(400);
        // The theme is saved in the package-named preferences, and 1 is read if it is missing.
        assertEquals(3, app.getSharedPreferences(app.getPackageName(), 0).getInt(app.getString(R.string.settings_thema), 1));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MapOsmSetLocAct_rdr.class.getName(), restart.getComponent().getClassName());
        // The restarted screen is given the same latitude, so the map reopens where it was.
        assertEquals(52.0, restart.getDoubleExtra("la", 0), 1e-9);
        assertTrue(a.isFinishing());
    }
}
