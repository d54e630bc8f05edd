/*
 * Drives EditPOIAct under Robolectric against a freshly initialised settings database. It checks
 * that a place is saved only once name, latitude and longitude are all filled, and that an
 * existing place loads, updates and is deleted only after confirmation. It also checks that the
 * GPS and map buttons fill in the coordinates. Each test builds the activity from an intent
 * carrying the place id under "pid", types into its boxes, clicks buttons and then reads the table
 * back through LocationTable. Dialogs and posted work take effect only after the main looper is
 * idled, so the tests idle before asserting.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.*;
import android.os.Looper;
import android.widget.*;
import app.alarm.*;
import gmin.app.personalradar.free.map.MapOsmSetLocAct_rdr;
import java.util.ArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditPOIActTest {
    android.app.Application app;
    DatabaseHelper db;

    /**
     * Runs before every test, so each test gets its own app and helper, and the settings database
     * is initialised before the helper is opened on it.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).initDatabase();
        db = new DatabaseHelper(app);
    }

    /**
     * Sets the text directly with no key events, so any input filters that react only to typing
     * are not exercised here.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Swaps a comma for a period before parsing, so a box showing "52,5" reads as 52.5; the box
     * must hold digits that Double.parseDouble accepts, or the assertion fails with an exception.
     */
    static double number(Activity a, int id) {
        return Double.parseDouble(text(a, id).replace(",", "."));
    }

    /**
     * Column names come from string resources, so the key is resolved through the app before the
     * row is read.
     */
    String col(ContentValues row, int name) {
        return row.getAsString(app.getString(name));
    }

    /** The main screen's add-place intent, as ScanListAct builds it. */
    EditPOIAct startNew() {
        // A new place is signalled by "-1" passed as a String, while the edit test passes the real
        // id as a Long under the same key.
        Intent i = new Intent(app, EditPOIAct.class).putExtra("pid", "-1");
        return Robolectric.buildActivity(EditPOIAct.class, i).setup().get();
    }

    @Test
    public void newPlaceSavedWithCommaDecimalsAndMissingFieldsSaveNothing() {
        // Counts the rows first, so the test holds whatever rows the initialised database already
        // contains.
        int before = LocationTable.getAll(app, db).size();
        EditPOIAct a = startNew();
        type(a, R.id.poiLatitudeTxtBox, "52,5");
        type(a, R.id.poiLongitudeTxtBox, "13,25");
        // The first click has both coordinates but no name, so only the prompt dialog is expected.
        a.findViewById(R.id.btn_OK).performClick();          // no name
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(a, R.id.poiNameTxtBox, "Home");
        // Now the name is set but the longitude is empty; the activity must stay open and the row
        // count must not change.
        type(a, R.id.poiLongitudeTxtBox, "");
        a.findViewById(R.id.btn_OK).performClick();          // no longitude
        assertFalse(a.isFinishing());
        assertEquals(before, LocationTable.getAll(app, db).size());

        type(a, R.id.poiDescTxtBox, "garden");
        type(a, R.id.poiLongitudeTxtBox, "13,25");
        a.findViewById(R.id.btn_OK).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ArrayList rows = LocationTable.getAll(app, db);
        assertEquals(before + 1, rows.size());
        // The new row is expected at index before, so getAll must return rows in insertion order.
        ContentValues row = ((AlarmRow) rows.get(before)).getValues();
        // Traces the comma input to stored text: "52,5" becomes "52.5" and "13,25" becomes
        // "13.25", joined with the name and description by spaces.
        assertEquals("Home garden 52.5 13.25", col(row, R.string.app_TblLocations_Row_name) + " " + col(row, R.string.app_TblLocations_Row_desc)
                + " " + col(row, R.string.app_TblLocations_Row_latitude) + " " + col(row, R.string.app_TblLocations_Row_longitude));
    }

    @Test
    public void existingPlaceLoadedUpdatedAndDeleted() {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.app_TblLocations_Row_name), "Work");
        cv.put(app.getString(R.string.app_TblLocations_Row_latitude), 50.0);
        cv.put(app.getString(R.string.app_TblLocations_Row_longitude), 10.0);
        // insertRow returns the new row's id, which is then passed as a Long under "pid" to open
        // that row for editing.
        long id = LocationTable.insertRow(cv, app, db);
        Intent i = new Intent(app, EditPOIAct.class).putExtra("pid", Long.valueOf(id));
        EditPOIAct a = Robolectric.buildActivity(EditPOIAct.class, i).setup().get();
        assertEquals("Work", text(a, R.id.poiNameTxtBox));
        // The box text goes through number() with a tolerance, so "50.0", "50,0" and "50" all
        // pass.
        assertEquals(50.0, number(a, R.id.poiLatitudeTxtBox), 1e-9);
        type(a, R.id.poiNameTxtBox, "Office");
        a.findViewById(R.id.btn_OK).performClick();
        cv = LocationTable.getRow(id, app, db);
        // Only the name was changed; the untouched longitude stored as 10.0 must still read back
        // as "10.0".
        assertEquals("Office 10.0", col(cv, R.string.app_TblLocations_Row_name) + " " + col(cv, R.string.app_TblLocations_Row_longitude));

        // A fresh activity is built from the same intent, because the first one finished after
        // saving.
        a = Robolectric.buildActivity(EditPOIAct.class, i).setup().get();
        a.findViewById(R.id.poiDeleteBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The row must survive the delete click alone; it goes away only through the dialog's OK.
        assertNotNull(LocationTable.getRow(id, app, db));   // asked first
        confirm.findViewById(R.id.ok_button).performClick();
        // The delete and finish take effect only after the posted work on the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LocationTable.getRow(id, app, db));
        assertTrue(a.isFinishing());
    }

    @Test
    public void gpsButtonAsksPermissionThenFillsFromNextFix() throws Exception {
        EditPOIAct a = startNew();
        // Permission is not granted yet, so the click must request fine location instead of
        // starting the GPS.
        a.findViewById(R.id.poiOnMapBtn).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Grants the permissions and enables the GPS provider first, then delivers the permission
        // result by hand with the test's request code.
        UserGrants.allowAll(app);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.onRequestPermissionsResult(13239, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // While it waits for a fix, the button shows an animation drawable.
        assertTrue(((ImageView) a.findViewById(R.id.poiOnMapBtn)).getDrawable() instanceof AnimationDrawable);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        // The simulated fix reaches the listener only after the looper runs; its values then
        // appear in both coordinate boxes.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.1, number(a, R.id.poiLatitudeTxtBox), 1e-6);
        assertEquals(11.5, number(a, R.id.poiLongitudeTxtBox), 1e-6);
    }

    @Test
    @Config(qualifiers = "ar")   // a locale with digits and a decimal mark of its own
    public void mapButtonOpensMapAndItsResultFillsThePlace() {
        EditPOIAct a = startNew();
        a.findViewById(R.id.poiMapEditBtn).performClick();
        // The map screen must be started for a result, so the test can hand that same intent back
        // with receiveResult.
        Intent map = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MapOsmSetLocAct_rdr.class.getName(), map.getComponent().getClassName());
        // The result carries latitude, longitude, name and description under "la", "ln", "lnm" and
        // "lds"; all four are expected to land in the form.
        Intent result = new Intent().putExtra("la", 40.5).putExtra("ln", -3.7)
                .putExtra("lnm", "Plaza").putExtra("lds", "centre");
        shadowOf(a).receiveResult(map, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Plaza centre", text(a, R.id.poiNameTxtBox) + " " + text(a, R.id.poiDescTxtBox));
        assertEquals(-3.7, number(a, R.id.poiLongitudeTxtBox), 1e-6);
    }
}
