/*
 * Calls AlarmReceiver and BootCompleteReceiver directly, and reaches MyAppWidgetProvider through a
 * broadcast. The receivers are steered by the ints "scs" and "sfnc" in the "japf" preferences, and
 * results are read from Robolectric's shadows: scheduled alarms and started or stopped services.
 * With "scs" at 1, AlarmReceiver sets its next alarm 11 s ahead and counts "sfnc" down by one per
 * tick. When "sfnc" reaches 0 it sends the service a stop action and sets no further alarm. With
 * "scs" at 0 it stops the service outright, and a boot resets "scs" to 0.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import app.alarm.SettingsStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private ShadowApplication sapp;
    private SharedPreferences japf;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sapp = shadowOf(app);
        // Mode 0 is Context.MODE_PRIVATE.
        japf = app.getSharedPreferences("japf", 0);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        new SettingsStore(app).initDatabase();
    }

    /**
     * Commits both values before calling onReceive, because the receiver reads them from the
     * preferences.
     */
    private void tick(int scs, int sfnc) {
        japf.edit().putInt("scs", scs).putInt("sfnc", sfnc).commit();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
    }

    @Test
    public void alarmReceiverReschedulesEvery11sAndCountsDown() {
        long before = System.currentTimeMillis();
        tick(1, 0);
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // The trigger must lie 11000 ms after a moment between the start and the end of the tick,
        // which bounds it from both sides.
        assertTrue(next.triggerAtTime >= before + 11000 && next.triggerAtTime <= System.currentTimeMillis() + 11000);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("P2PBgSrvc2:start", sapp.getNextStartedService().getAction());

        // Starting from 3 the tick leaves 2 and sets another alarm, and no service start is
        // queued.
        tick(1, 3);   // counting down: rescheduled, the service not started again
        assertEquals(2, japf.getInt("sfnc", -1));
        assertNotNull(alarms.getNextScheduledAlarm());
        assertNull(sapp.getNextStartedService());

        // From 1 the count reaches 0; no alarm is set and the service gets the stop action.
        tick(1, 1);   // the last tick: the service stops, no more alarms
        assertEquals(0, japf.getInt("sfnc", -1));
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("P2PBgSrvc2:stop", sapp.getNextStartedService().getAction());
    }

    @Test
    public void stoppedScanStopsTheServiceAndBootSetsStopped() {
        tick(0, 0);
        assertEquals(P2PBgService2.class.getName(), sapp.getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.getNextScheduledAlarm());

        japf.edit().putInt("scs", 1).commit();
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, japf.getInt("scs", 1));
    }

    @Test
    public void widgetUpdateMakesTheDatabaseAndItsClickOpensTheMainScreen() {
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
        // Removes the database first, so the widget update has to create it; the volumekeyname
        // default of "8" proves that it did.
        app.deleteDatabase("personalradar.db");
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8", SettingsStore.getValue(app, app.getString(R.string.volumekeyname)));
        // The widget button's pending intent must open ScanListAct.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_button).performClick();
        assertEquals(ScanListAct.class.getName(), sapp.getNextStartedActivity().getComponent().getClassName());
    }
}
