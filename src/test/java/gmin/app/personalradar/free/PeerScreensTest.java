/*
 * Covers the peer list PeersMgmtAct and the single-peer editor EditPeerAct over peer rows kept by
 * AlarmStore. After initDatabase the table holds two rows, which the list and count checks rely
 * on. The editor opens an existing peer when the long extra "pi" is present and a new one without
 * it. It saves only when both name and id are filled, and deletes only after its confirm dialog's
 * OK. The scan button writes "scs" in the "japf" preferences, starts P2PBgService2 once and shows
 * a progress popup. After 15 simulated seconds it offers the ids found as buttons in a second
 * popup, and a chosen id goes into the id box.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.alarm.AlarmRow;
import app.alarm.AlarmStore;
import app.alarm.DatabaseHelper;
import app.alarm.SettingsStore;
import app.alarm.TrialLicense;
import app.wifidirect.WifiDirectPresence;
import app.wifidirect.WifiDirectPresenceTest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** PeersMgmtAct (the list of peers) and EditPeerAct (one peer, with its scan for ids nearby). */
@RunWith(RobolectricTestRunner.class)
public class PeerScreensTest {
    private Application app;
    private DatabaseHelper db;

    /**
     * Each test starts from freshly initialised tables with the two default peers, with
     * permissions granted first.
     */
    @Before
    public void makeTables() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UserGrants.allowAll(app);
        new SettingsStore(app).initDatabase();
        db = new DatabaseHelper(app);
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock 15 seconds forward, long enough for a scan's progress popup to
     * close and its choices to be shown.
     */
    private static void wait15s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    /**
     * The tests index into this list, so they rely on the order listAlarms returns.
     */
    private List<AlarmRow> peers() {
        return AlarmStore.listAlarms(app, db);
    }

    /**
     * With a null id no "pi" extra is added, which makes the editor treat the peer as new.
     */
    private EditPeerAct editor(Long id) {
        Intent i = new Intent(app, EditPeerAct.class);
        if (id != null) i.putExtra("pi", id);
        return Robolectric.buildActivity(EditPeerAct.class, i).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void peersListSavesShownBoxesAndOpensTheEditor() {
        PeersMgmtAct a = Robolectric.buildActivity(PeersMgmtAct.class).setup().get();
        LinearLayout list = a.findViewById(R.id.items_peers_layout);
        // Two rows, one per default peer; each row is a LinearLayout with a checkbox at child 0
        // and the title text at child 1.
        assertEquals(2, list.getChildCount());
        LinearLayout first = (LinearLayout) list.getChildAt(0);
        assertTrue(((CheckBox) first.getChildAt(0)).isChecked());
        assertEquals(peers().get(0).getValues().getAsString(s(R.string.TITLE)), ((TextView) first.getChildAt(1)).getText().toString());

        // Clicking the title opens the editor with the row's own id under "pi", while the add
        // button opens it with no id at all.
        first.getChildAt(1).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditPeerAct.class.getName(), edit.getComponent().getClassName());
        assertEquals(peers().get(0).getId(), edit.getLongExtra("pi", -1));
        a.findViewById(R.id.add_button).performClick();
        assertFalse(shadowOf(a).getNextStartedActivity().hasExtra("pi"));

        // an OK from the editor reloads the list
        ContentValues v = new ContentValues();
        v.put(s(R.string.activity_name), "Zoe");
        v.put(s(R.string.activity_area_id), "Zoe/a2:c4:53:7f:56");
        // The row is inserted directly; the RESULT_OK that follows must make the list reload,
        // taking it from 2 rows to 3.
        AlarmStore.insertAlarm(v, a, db);
        shadowOf(a).receiveResult(new Intent(a, EditPeerAct.class), Activity.RESULT_OK, new Intent());
        assertEquals(3, list.getChildCount());

        ((CheckBox) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).setChecked(false);
        a.findViewById(R.id.action_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        List<AlarmRow> rows = peers();
        assertEquals(0, (int) rows.get(0).getValues().getAsInteger(s(R.string.ST)));
        assertEquals(1, (int) rows.get(2).getValues().getAsInteger(s(R.string.isshown)));
    }

    @Test
    public void editorSavesNewAndChangedPeersAndRefusesEmptyFields() {
        EditPeerAct a = editor(null);
        // A new peer has nothing to delete, so the delete button is gone.
        assertEquals(View.GONE, a.findViewById(R.id.deleteButton).getVisibility());
        type(a, R.id.activityAreaId, "Ann/a2:c4:53:7f:56");
        a.findViewById(R.id.okButton).performClick();        // no name: prompt, nothing saved
        // The prompt is name_prompt with each ":" replaced by " ?", so a text ending "Name:" would
        // show "Name ?".
        assertEquals(s(R.string.name_prompt).replace(":", " ?"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.d_prog_l)).getText().toString());
        assertFalse(a.isFinishing());
        // The refused save left the table at its two default rows.
        assertEquals(2, peers().size());
        type(a, R.id.activityName, "Ann");
        // Repetition and notes are stored in the db_wifi_ssid and db_what_to_check columns, and
        // the peer id in db_python_string, as the reads below check.
        type(a, R.id.activityRepetition, "daily");
        type(a, R.id.activityNotes, "neighbour");
        a.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        long id = -1;
        // The save does not hand back an id, so the new row is found by its name.
        for (AlarmRow r : peers())
            if ("Ann".equals(r.getValues().getAsString(s(R.string.db_name)))) id = r.getId();
        ContentValues row = AlarmStore.readAlarm(id, app, db);
        assertEquals("Ann/a2:c4:53:7f:56", row.getAsString(s(R.string.db_python_string)));
        assertEquals("daily", row.getAsString(s(R.string.db_wifi_ssid)));
        assertEquals("neighbour", row.getAsString(s(R.string.db_what_to_check)));

        a = editor(id);
        assertEquals("daily", ((EditText) a.findViewById(R.id.activityRepetition)).getText().toString());
        type(a, R.id.activityName, "Anna");
        // An emptied id is refused the same way as a missing name: a prompt, and the editor stays
        // open.
        type(a, R.id.activityAreaId, "");                    // no id: prompt, nothing saved
        a.findViewById(R.id.okButton).performClick();
        assertFalse(a.isFinishing());
        type(a, R.id.activityAreaId, "Anna/a2:c4:53:7f:56");
        a.findViewById(R.id.okButton).performClick();
        // The change goes to the same row: the name is now "Anna" and the table still holds two
        // defaults plus this one peer, 3 in all.
        assertEquals("Anna", AlarmStore.readAlarm(id, app, db).getAsString(s(R.string.db_name)));
        assertEquals(3, peers().size());
    }

    @Test
    public void editorDeletesOnlyWhenConfirmedAndClosesCancelled() {
        long id = peers().get(0).getId();
        EditPeerAct a = editor(id);
        a.findViewById(R.id.deleteButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The plugmark view on the confirm dialog closes it without deleting and leaves the editor
        // open.
        confirm.findViewById(R.id.plugmark).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.deleteButton).performClick();
        // Only the dialog's OK deletes; once the looper idles the row is gone and the editor
        // finishes with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idle();
        assertNull(AlarmStore.readAlarm(id, app, db));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        a = editor(peers().get(0).getId());
        // Closing returns RESULT_CANCELED, so the caller can tell it apart from a save or a
        // delete.
        a.findViewById(R.id.closeButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void nagIconShowsWhileTheTrialDoesNotAllowAccess() {
        // With no trial key stored the nag icon shows; storing the current time under
        // TrialLicense.getTrialKey() in the app's private preferences hides it on the next editor.
        assertEquals(View.VISIBLE, editor(null).findViewById(R.id.nagIcon).getVisibility());
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(TrialLicense.getTrialKey(), System.currentTimeMillis()).commit();
        assertEquals(View.GONE, editor(null).findViewById(R.id.nagIcon).getVisibility());
    }

    /**
     * Reads the buttons from the most recent popup, which must be showing; each button is one
     * choice offered to the user.
     */
    private static List<Button> choices() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        LinearLayout list = popup.getContentView().findViewById(R.id.linearLayoutButtonList);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) buttons.add((Button) list.getChildAt(i));
        return buttons;
    }

    @Test
    public void scanOffersTheIdsWifiDirectFoundAndFillsTheChosenOne() {
        EditPeerAct a = editor(null);
        a.findViewById(R.id.imageScanStation).performClick();
        // The first scan click records 1 under "scs" and starts P2PBgService2.
        assertEquals(1, a.getSharedPreferences("japf", Context.MODE_PRIVATE).getInt("scs", 0));
        assertEquals(P2PBgService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        PopupWindow progress = shadowOf(app).getLatestPopupWindow();
        assertTrue(progress.getContentView().findViewById(R.id.progress).isShown());

        // a device present under its radar id, found by the platform's Wi-Fi Direct
        WifiDirectPresence presence = new WifiDirectPresence(app);
        presence.start();
        app.sendBroadcast(WifiDirectPresenceTest.peersChanged("Ben/a2:c4:53:7f:57"));
        presence.stop();

        // After 15 s the progress popup is closed and exactly one choice, the broadcast id, is
        // offered; choosing it fills the id box.
        wait15s();
        assertFalse(progress.isShowing());
        List<Button> ids = choices();
        assertEquals(1, ids.size());
        assertEquals("Ben/a2:c4:53:7f:57", ids.get(0).getText().toString());
        ids.get(0).performClick();
        idle();
        assertEquals("Ben/a2:c4:53:7f:57", ((EditText) a.findViewById(R.id.activityAreaId)).getText().toString());

        // scanning already runs: the scan only listens, and finds nobody this time
        a.findViewById(R.id.imageScanStation).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        wait15s();
        assertEquals(s(R.string.no_options_to_chose), choices().get(0).getText().toString());
    }
}
