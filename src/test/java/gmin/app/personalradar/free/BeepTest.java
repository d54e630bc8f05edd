/*
 * Drives the beep services the way the alarm system does, then checks what they leave in
 * Robolectric's shadows: foreground notifications, scheduled alarms, media player, stream volume,
 * wake lock and vibrator. setUp gives each test an initialised settings store, music volume 3 and
 * a playable sound. When an intent is addressed to RTCAlarmRcv4Beep, handle passes it through that
 * receiver into the service it starts, then runs the service's onHandleIntent on the test thread.
 * Playback and vibration are checked through waitFor, since the tests do not assume they have
 * begun when onHandleIntent returns. AlarmNotifier's two kinds of notification are checked for
 * their colour.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import app.alarm.AlarmNotifier;
import app.alarm.SettingsStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BeepTest {
    /**
     * Registered in setUp as 60 s of media, so the shadow player can prepare and start it once a
     * service sets it as its source.
     */
    private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");
    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UserGrants.allowAll(app);
        new SettingsStore(app).initDatabase();
        // Starts the "scs" preference at 1; the device-id test shows this flag going to 0 when
        // scanning is stopped.
        app.getSharedPreferences("japf", 0).edit().putInt("scs", 1).commit();
        audio = app.getSystemService(AudioManager.class);
        // Music volume starts at 3, so reading 9 later proves that the alarm tick applied its own
        // stored volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SOUND), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    // what RTCAlarmRcv4Beep hands on, handled by the service it starts
    private static <T extends android.app.IntentService> T handle(Application app, Class<T> cls, Intent received) throws Exception {
        // An intent addressed straight to a service, or a saved alarm intent whose target is not
        // the receiver, reaches the service unchanged.
        Intent forwarded = received;
        if (received.getComponent().getClassName().equals(RTCAlarmRcv4Beep.class.getName())) {
            // The receiver only hands the intent on: the service intent it started is taken from
            // the shadow and becomes what the service handles.
            new RTCAlarmRcv4Beep().onReceive(app, received);
            forwarded = shadowOf(app).getNextStartedService();
        }
        T service = Robolectric.buildService(cls, forwarded).create().get();
        // onHandleIntent is protected and create() does not call it, so it is invoked by
        // reflection, synchronously on this thread.
        cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, forwarded);
        return service;
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about 5 s, and returns quietly on time-out, leaving
     * the next assertion to fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
    }

    @Test
    public void alarmTickPlaysTheStoredSoundAtItsVolumeEvery10sUntilCancelled() throws Exception {
        // Alert mode "1" with a stored sound and volume 9 are the settings the tick reads.
        SettingsStore.setValue(app, app.getString(R.string.xml_alert_mode), "1");
        SettingsStore.setValue(app, app.getString(R.string.xml_alert_uri), SOUND.toString());
        SettingsStore.setValue(app, app.getString(R.string.xml_alert_volume), "9");
        // "BTK" with "bst" 1 is a tick, sent through the receiver as an alarm would deliver it.
        ServiceBeep beep = handle(app, ServiceBeep.class,
                new Intent(app, RTCAlarmRcv4Beep.class).setAction("BTK").putExtra("bst", 1));
        Notification status = shadowOf(beep).getLastForegroundNotification();
        assertEquals(app.getString(R.string.al_notification_title_SCDS1), shadowOf(status).getContentText());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The next tick falls on a whole 10-second boundary, for example at 1 230 000 ms, where 1
        // 230 000 % 10 000 is 0.
        assertEquals(0, next.triggerAtTime % 10000);
        // The scheduled alarm carries "BTK" again, which is what makes the ticks repeat.
        assertEquals("BTK", shadowOf(next.operation).getSavedIntent().getAction());
        waitFor(() -> beep.player != null && shadowOf(beep.player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(app, SOUND), shadowOf(beep.player).getDataSource());
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // onDestroy follows the handler's return, yet the latest wake lock is still held
        // afterwards.
        beep.onDestroy();   // the handler has returned: the alert still keeps the device awake
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // cancel: the scheduled tick is removed, and a tick that was already due plays and schedules nothing
        Intent due = shadowOf(next.operation).getSavedIntent();
        // "BCL" with "bst" 0 cancels; the due intent was copied beforehand because cancelling
        // removes its alarm.
        handle(app, ServiceBeep.class, new Intent(app, RTCAlarmRcv4Beep.class).setAction("BCL").putExtra("bst", 0));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Replaying the copied tick after the cancel runs the service again, yet it leaves no
        // alarm scheduled.
        handle(app, ServiceBeep.class, due);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutExactAlarmsTheTickOpensTheirSettingsAndSchedulesNothing() throws Exception {
        // With exact alarms refused, the tick cannot schedule its follow-up.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        handle(app, ServiceBeep.class, new Intent(app, RTCAlarmRcv4Beep.class).setAction("BTK").putExtra("bst", 1));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void scanBeepPlaysOrVibratesByRingerMode() throws Exception {
        // Turns the short scan beep on, with its own sound key, separate from the alert sound
        // above.
        SettingsStore.setValue(app, app.getString(R.string.xml_scan_pt_short), "1");
        SettingsStore.setValue(app, app.getString(R.string.xml_scab_uri), SOUND.toString());
        // "BPT" goes straight to ServiceScanBeep, so handle skips the receiver.
        ServiceScanBeep played = handle(app, ServiceScanBeep.class, new Intent(app, ServiceScanBeep.class).setAction("BPT"));
        waitFor(() -> played.player != null && shadowOf(played.player).getState() == ShadowMediaPlayer.State.STARTED);
        // As with the alert, the wake lock outlasts onDestroy.
        played.onDestroy();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // In vibrate mode the scan beep vibrates instead of playing, and still runs as a
        // foreground service.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ServiceScanBeep scanBeep = handle(app, ServiceScanBeep.class, new Intent(app, ServiceScanBeep.class).setAction("BPT"));
        assertNotNull(shadowOf(scanBeep).getLastForegroundNotification());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        waitFor(() -> shadowOf(vibrator).getMilliseconds() > 0);
        // One vibration of 350 ms.
        assertEquals(350, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void alarmNotificationsShowFoundInGreenAndLostInRed() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A text ending in the found suffix is shown as notification 2354 in green; an empty first
        // argument is accepted.
        AlarmNotifier.showAlarmNotification(app, "", "Anna " + app.getString(R.string.id_found_short));
        assertEquals(Color.GREEN, shadowOf(nm).getNotification(2354).color);
        // showAlarmAlert posts under id 10, and the lost suffix turns it red.
        new AlarmNotifier().showAlarmAlert(app, "Radar", "Ben " + app.getString(R.string.id_lost_short));
        assertEquals(Color.RED, shadowOf(nm).getNotification(10).color);
    }
}
