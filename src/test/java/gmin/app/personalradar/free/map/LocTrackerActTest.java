/*
 * Robolectric tests of the tracker screen and its radar. setUp fills the settings database, grants
 * every permission, enables the GPS provider and stores three peers with found, lost and unseen
 * status. Each test then builds the activity, pushes a fix through the shadow LocationManager with
 * fix, and clicks views. It reads back the list rows, the radius label, saved settings and the
 * radar's drawn pixels. Settings written through SettingsStore outlive an activity, so a screen
 * built later sees a radius chosen on an earlier one, and LocationTracker.lastLocation is static
 * state shared by all tests.
 */
package gmin.app.personalradar.free.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.alarm.*;
import gmin.app.personalradar.free.*;
import gmin.app.personalradar.free.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import radar.RadarView;

@RunWith(RobolectricTestRunner.class)
public class LocTrackerActTest {
    Application app;
    LocationManager lm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).initDatabase();
        UserGrants.allowAll(app);
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The location is static, so each test starts from a fresh Location at 0,0. The rotation
        // test sets it directly because no fix reaches it there.
        LocationTracker.lastLocation = new Location("gps");
        DatabaseHelper db = new DatabaseHelper(app);
        peer(db, "Hans", 1, 52.001, 13.0);    // found, about 111 m north
        peer(db, "Dana", -1, 52.0, 12.999);   // lost, about 68 m west
        peer(db, "Nobody", 0, 52.0, 13.0);    // not seen
        db.close();
    }

    void peer(DatabaseHelper db, String name, int status, double lat, double lon) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.db_name), name);
        cv.put(app.getString(R.string.db_python_stat), status);
        cv.put(app.getString(R.string.db_gps_lat), lat);
        cv.put(app.getString(R.string.db_gps_lon), lon);
        db.getWritableDatabase().insert(app.getString(R.string.db_table_name), null, cv);
    }

    /**
     * Each child of liLa is taken as a row of two text views, name then distance, giving for
     * example "Hans=110 m;". An empty list gives "".
     */
    static String rows(LocTrackerAct a) {
        ViewGroup list = a.findViewById(R.id.liLa);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            sb.append(((TextView) row.getChildAt(0)).getText()).append('=')
                    .append(((TextView) row.getChildAt(1)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Copies every pixel row by row, so two bitmaps of the same size can be compared with
     * assertArrayEquals.
     */
    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    static String radius(LocTrackerAct a) {
        return ((TextView) a.findViewById(R.id.radiusLabel)).getText().toString();
    }

    /**
     * The fix is stored as the last known location and also delivered as an update. Idling the
     * main looper then runs the callbacks posted there before the test asserts. Longitude stays
     * 13.0, so only latitude moves the user.
     */
    void fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(13.0);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radarAndListShowSeenPeersRadiusStepsAndHeadingAreKept() {
        LocTrackerAct a = Robolectric.buildActivity(LocTrackerAct.class).setup().get();
        // Peers are already stored, but no row appears until a fix arrives.
        assertEquals("", rows(a));                       // no fix yet
        fix(52.0);
        // Nobody, with status 0, gets no row.
        assertEquals("Hans=110 m;Dana=65 m;", rows(a));
        assertEquals("50 m", radius(a));
        // One click takes the radius from 50 m to 200 m.
        a.findViewById(R.id.radiusMore).performClick();
        assertEquals("200 m", radius(a));
        RadarView radar = (RadarView) ((ViewGroup) a.findViewById(R.id.map_radar)).getChildAt(0);
        // The radar is drawn into an off-screen bitmap of its own layout width. NATIVE graphics
        // mode makes the pixels real, so colour counts mean something.
        int side = radar.getLayoutParams().width, green = 0, red = 0;
        Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        radar.onDraw(new Canvas(b));
        for (int c : pixels(b)) {
            if (Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60) green++;   // found
            if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) red++;     // lost
        }
        assertTrue(green + " " + red, green > 0 && red > 0);
        // The chosen radius is saved in metres as text.
        assertEquals("200", SettingsStore.getValue(app, app.getString(R.string.radiusMeters)));

        ViewGroup view = a.findViewById(R.id.map_radar);
        a.findViewById(R.id.headingChk).performClick();
        assertEquals("1", SettingsStore.getValue(app, app.getString(R.string.headingEnabled)));
        // The left argument is read before the assignment, so the old and new radar are compared,
        // and radar then holds the new one for the next check.
        assertNotSame(radar, radar = (RadarView) view.getChildAt(0));
        // A location-update broadcast builds the radar view anew as well.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("gmin.app.confquesttions.LOCUPDT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(radar, view.getChildAt(0));
        for (int i = 0; i < 15; i++) a.findViewById(R.id.radiusMore).performClick();
        assertEquals("150 km", radius(a));

        // A fresh activity reads the radius saved by the first.
        a = Robolectric.buildActivity(LocTrackerAct.class).setup().get();   // kept radius
        assertEquals("150 km", radius(a));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotatedRadarDrawsTheSameEachFrameAndSpacedNamesDraw() {
        DatabaseHelper db = new DatabaseHelper(app);
        peer(db, "Anna  Lee", 1, 52.0005, 13.0005);
        LocationTracker.lastLocation.setLatitude(52.0);
        LocationTracker.lastLocation.setLongitude(13.0);
        // The constructor's arguments are used here only as given.
        RadarView radar = new RadarView(app, db, 200, 200, 30f, 1, 200, true, 0);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        radar.onDraw(new Canvas(b));
        int[] first = pixels(b);
        // Clearing to transparent between draws means any pixel the second draw paints differently
        // breaks the equality below.
        b.eraseColor(0);
        radar.onDraw(new Canvas(b));
        assertArrayEquals(first, pixels(b));
    }

    @Test
    public void aSecondScreenKeepsItsFixesWhenTheFirstCloses() {
        org.robolectric.android.controller.ActivityController<LocTrackerAct> first =
                Robolectric.buildActivity(LocTrackerAct.class).setup();
        LocTrackerAct second = Robolectric.buildActivity(LocTrackerAct.class).setup().get();
        // The first screen is fully torn down before any fix arrives, yet the second still
        // receives it and fills its list.
        first.pause().stop().destroy();
        fix(52.0);
        assertEquals("Hans=110 m;Dana=65 m;", rows(second));
    }

    @Test
    public void imperialUnitsAndDemoMode() {
        // Mode "1" switches the screen to imperial units.
        SettingsStore.setValue(app, app.getString(R.string.settings_distance_units), "1");
        LocTrackerAct a = Robolectric.buildActivity(LocTrackerAct.class).setup().get();
        fix(52.0);
        // About 111 m is 121 yd, which falls to 120, and about 68.5 m is 74.9 yd, which shows as
        // 75.
        assertEquals("Hans=120 yd;Dana=75 yd;", rows(a));
        assertEquals("50 yd", radius(a));
        // 50 yd is 45.72 m, which is saved as 46.
        assertEquals("46", SettingsStore.getValue(app, app.getString(R.string.radiusMeters)));   // metres of 50 yd

        SettingsStore.setValue(app, app.getString(R.string.settings_distance_units), "0");
        // The units go back to metric before a screen is opened with the extra sch set to 1.
        a = Robolectric.buildActivity(LocTrackerAct.class, new Intent().putExtra("sch", 1)).setup().get();
        assertEquals("200m", radius(a));
        assertTrue(rows(a), rows(a).contains("Dana=120 m;Hans=75 m;Nobody=0 m;"));   // all peers, fixed distances
    }
}
