/*
 * Robolectric tests for the scanner button of ScanListAct check what a tap starts and what stops
 * it. A successful start sets "scs" in the "japf" preferences, animates the button, schedules an
 * alarm for AlarmReceiver, adds a location listener and sends a start intent to P2PBgService2; a
 * second tap undoes each of these. Every test starts from UserGrants.allowAll and then withdraws
 * one grant (Wi-Fi, exact alarms, full-screen intents or the notification permission) to check
 * that the start is refused.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;
import app.alarm.SettingsStore;
import app.wifidirect.WifiDirectPresenceTest;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private Application app;
    private ShadowApplication sapp;
    /**
     * Preferences file whose "scs" value the tests read: 1 after a start, 0 after a stop or a
     * refused start.
     */
    private SharedPreferences japf;

    /**
     * Runs before each test, so every test sees the full set of grants unless it withdraws one.
     */
    @Before
    public void userAllowsAll() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sapp = shadowOf(app);
        japf = app.getSharedPreferences("japf", 0);
        UserGrants.allowAll(app);
    }

    private ScanListAct tapScanner() {
        ScanListAct act = Robolectric.buildActivity(ScanListAct.class).setup().get();
        // Launching the activity can itself start services or activities, so this drains both
        // queues. Each getNext call removes the entry it returns, so later getNext calls see only
        // what the tap caused.
        while (sapp.getNextStartedService() != null || sapp.getNextStartedActivity() != null) { }
        act.findViewById(R.id.scanner).performClick();
        // Idling runs the work that the click posted before any assertion reads its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    @Test
    public void scannerStartsTheScanServiceAndStopsIt() {
        ScanListAct act = tapScanner();
        assertEquals(1, japf.getInt("scs", 0));
        assertNotNull(act.findViewById(R.id.scanner).getAnimation());
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent is unwrapped to its saved intent, so the check is on the
        // receiver class that the alarm would fire.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        LocationManager lm = app.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // After the drain in tapScanner, the first queued service intent is the one sent by the
        // tap.
        Intent start = sapp.getNextStartedService();
        assertEquals("P2PBgSrvc2:start", start.getAction());

        // the service: foreground with its notification, discovery runs through WidgetAnimator
        List<String> found = WifiDirectPresenceTest.foundIds(app);
        // Robolectric only records startService calls, so the service is built here from that
        // recorded intent and given startId 1.
        ServiceController<P2PBgService2> service = Robolectric.buildService(P2PBgService2.class, start).create().startCommand(0, 1);
        assertEquals(15, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notification_running),
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
        // The service runs its start work on its own looper, kept in the field "looper". That
        // looper must be idled before the peers-changed broadcast, or nothing would be listening
        // for it.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "looper")).idle();
        app.sendBroadcast(WifiDirectPresenceTest.peersChanged("anna/a2:c4:53:7f:56"));
        shadowOf(Looper.getMainLooper()).idle();
        // The peer id from the broadcast must reach the list, which shows that discovery ran
        // inside the started service.
        assertEquals(List.of("anna/a2:c4:53:7f:56"), found);

        // Drains leftovers so the stop tap's intents are read in the order they were sent.
        while (sapp.getNextStartedService() != null) { }
        act.findViewById(R.id.scanner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, japf.getInt("scs", 1));
        assertNull(act.findViewById(R.id.scanner).getAnimation());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals("P2PBgSrvc2:stop", sapp.getNextStartedService().getAction());
        // The stop tap also sends "BCL" to ServiceBeep, right after the stop intent.
        Intent beep = sapp.getNextStartedService();
        assertEquals(ServiceBeep.class.getName(), beep.getComponent().getClassName());
        assertEquals("BCL", beep.getAction());
        // As with the start, the recorded stop intent is delivered by hand, here with startId 2.
        service.get().onStartCommand(new Intent(app, P2PBgService2.class).setAction("P2PBgSrvc2:stop"), 0, 2);
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "looper")).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void wifiOffStopsTheStart() {
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        tapScanner();
        assertEquals(0, japf.getInt("scs", 0));
        assertEquals(app.getString(R.string.msg_enablewifi),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.d_conf_title)).getText().toString());
        assertNull(sapp.getNextStartedService());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void exactAlarmsOrFullScreenIntentsRefusedOpenTheirSettingsInsteadOfTheScan() {
        // Refusing exact alarms sends the tap to that permission's settings screen instead of
        // starting the scan.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        tapScanner();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, sapp.getNextStartedActivity().getAction());
        assertEquals(0, japf.getInt("scs", 0));   // the next tap starts again
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Exact alarms are allowed again, so this second tap checks the full-screen-intent app-op
        // alone.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_USE_FULL_SCREEN_INTENT,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ScanListAct act = tapScanner();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, sapp.getNextStartedActivity().getAction());
        assertNull(sapp.getNextStartedService());
        assertEquals(0, japf.getInt("scs", 0));
        assertNull(act.findViewById(R.id.scanner).getAnimation());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void scanBeepOnAsksForTheNotificationPermissionFirst() {
        new SettingsStore(app).initDatabase();
        // Turns on the setting stored under the key logonandclosedDiscreet, which makes the tap
        // need POST_NOTIFICATIONS first.
        SettingsStore.setValue(app, app.getString(R.string.logonandclosedDiscreet), "1");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ScanListAct act = tapScanner();
        // The tap asks for the permission with request code 3894 and starts no service until it is
        // granted.
        assertEquals(3894, shadowOf(act).getLastRequestedPermission().requestCode);
        assertEquals(0, japf.getInt("scs", 0));
        assertNull(sapp.getNextStartedService());
    }
}
