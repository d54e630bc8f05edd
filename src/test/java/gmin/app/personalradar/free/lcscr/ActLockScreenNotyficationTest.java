/*
 * Tests ActLockScreenNotyfication's list of peers kept as alarm rows. peer() inserts a row with a
 * name, an id of the form name plus "/a2:c4:53:7f:56", a shown flag and a status. row() reads a
 * list row's text. The list holds only shown peers with status 1 or -1, colored red or green. A
 * refresh broadcast reloads the list only when it carries no "api" extra. The fbo button finishes
 * the activity, and the last broadcast is "BCL" with "bst" 0.
 */
package gmin.app.personalradar.free.lcscr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.alarm.AlarmRow;
import app.alarm.AlarmStore;
import app.alarm.DatabaseHelper;
import app.alarm.SettingsStore;
import app.alarm.ThemeHelper;
import gmin.app.personalradar.free.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActLockScreenNotyficationTest {

    /**
     * The status is written by a separate call after the insert, and the new row id is returned.
     */
    private static long peer(Activity app, DatabaseHelper db, String name, int shown, int status) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.activity_name), name);
        v.put(app.getString(R.string.activity_area_id), name + "/a2:c4:53:7f:56");
        v.put(app.getString(R.string.ST), shown);
        long id = AlarmStore.insertAlarm(v, app, db);
        AlarmStore.setStatus(app, id, db, status);
        return id;
    }

    /**
     * Row text is the second child of each list row.
     */
    private static String row(LinearLayout list, int i) {
        return ((TextView) ((LinearLayout) list.getChildAt(i)).getChildAt(1)).getText().toString();
    }

    @Test
    public void listsShownPeersFoundOrLostAndReloadsOnRefresh() {
        // A plain activity serves only as the context for the stores.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsStore(app).initDatabase();
        DatabaseHelper db = new DatabaseHelper(app);
        // Removes any existing rows so the counts below depend only on the peers inserted here.
        for (Object r : AlarmStore.listAlarms(app, db)) AlarmStore.deleteAlarm(((AlarmRow) r).getId(), app, db);
        peer(app, db, "Ann", 1, 1);
        peer(app, db, "Ben", 1, -1);
        peer(app, db, "Cy", 1, 0);      // neither found nor lost
        peer(app, db, "Dan", 0, 1);     // hidden

        ActivityController<ActLockScreenNotyfication> c = Robolectric.buildActivity(ActLockScreenNotyfication.class).setup();
        ActLockScreenNotyfication a = c.get();
        LinearLayout list = a.findViewById(R.id.bl_linear);
        // Only Ann and Ben show: Cy has status 0 and Dan is not shown.
        assertEquals(2, list.getChildCount());
        assertEquals("Ann", row(list, 0));
        assertEquals(ThemeHelper.getThemeAttrColor(a, R.attr.destructiveRed),
                ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
        assertEquals("Ben", row(list, 1));
        assertEquals(ThemeHelper.getThemeAttrColor(a, R.attr.btnSuccessGreen),
                ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(1)).getCurrentTextColor());

        peer(app, db, "Eve", 1, 1);
        // Eve is already in the database, but a broadcast carrying an "api" id must leave the list
        // as it was.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("gmin.app.justarived.BROADCAST").putExtra("api", "Eve/x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());                // a found id alone reloads nothing
        // The same broadcast without "api" reloads the list, and Eve appears as the third row.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("gmin.app.justarived.BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());

        a.findViewById(R.id.fbo).performClick();
        assertTrue(a.isFinishing());
        // Broadcasts are read only after pause and stop, so the cancel may be sent at the click or
        // in those callbacks.
        c.pause().stop();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent cancel = sent.get(sent.size() - 1);
        assertEquals("BCL", cancel.getAction());
        // The cancel carries "bst" set to 0. The default of -1 makes a missing extra fail the
        // check.
        assertEquals(0, cancel.getIntExtra("bst", -1));
    }
}
