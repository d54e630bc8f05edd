/*
 * Checks ConfigAct, the sound and volume settings screen, against settings stored before it opens.
 * The first test reads the stored alarm sound, picks a reminder sound through the system ringtone
 * picker, moves the reminder volume and saves, then checks each key the save writes. The second
 * test moves the alarm volume bar as a user would. It checks that the ringer mode decides between
 * playing at the new volume, vibrating, and doing nothing.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import app.alarm.SettingsStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ConfigActTest {
    /**
     * Both sounds are registered with the shadow media player in the set-up, so either can be
     * prepared and played.
     */
    private static final String SOUND = "content://media/internal/audio/media/7";
    private static final String PICKED = "content://media/internal/audio/media/9";
    private Application app;

    @Before
    public void storedSettings() {
        app = RuntimeEnvironment.getApplication();
        for (String sound : new String[] {SOUND, PICKED}) {   // playable sounds
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        new SettingsStore(app).initDatabase();
        // The stored alarm sound's title "Bell", its URI and volume 3, which the screen shows on
        // opening.
        SettingsStore.setValue(app, app.getString(R.string.alarmkeyname), "Bell");
        SettingsStore.setValue(app, app.getString(R.string.soundkeyname), SOUND);
        SettingsStore.setValue(app, app.getString(R.string.volumekeyname), "3");
    }

    private String stored(int key) {
        return SettingsStore.getValue(app, app.getString(key));
    }

    @Test
    public void showsStoredPicksTheReminderSoundAndSaves() {
        ConfigAct act = Robolectric.buildActivity(ConfigAct.class).setup().get();
        Button reminder = act.findViewById(R.id.conf_dialog_sound_btn_choose_remind);
        assertEquals("Bell", ((Button) act.findViewById(R.id.conf_dialog_sound_btn_choose)).getText().toString());
        // No reminder sound is stored, so its button shows "-".
        assertEquals("-", reminder.getText().toString());
        assertEquals(3, ((SeekBar) act.findViewById(R.id.conf_dialog_seek_volume)).getProgress());

        reminder.performClick();
        // The reminder button opens the ringtone picker for a result, which is answered with the
        // second sound.
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri picked = Uri.parse(PICKED);
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        String title = reminder.getText().toString();
        // The button now shows a title looked up for the picked sound, so it is neither empty nor
        // "-".
        assertFalse(title.isEmpty() || title.equals("-"));
        ((SeekBar) act.findViewById(R.id.conf_dialog_seek_volume_remind)).setProgress(5);

        // Saving sets RESULT_OK and finishes the screen.
        act.findViewById(R.id.conf_dialog_btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
        // ServiceBeep and ServiceScanBeep read them under their own names
        assertEquals(SOUND, stored(R.string.xml_alert_uri));
        // The alarm volume is saved as the string "3", unchanged because its bar was never moved.
        assertEquals("3", stored(R.string.xml_alert_volume));
        assertEquals(picked.toString(), stored(R.string.xml_scab_uri));
        assertEquals("5", stored(R.string.xml_scab_volume));
        // The reminder title shown on the button is saved, while the alarm title keeps "Bell".
        assertEquals(title, stored(R.string.reminderkeyname));
        assertEquals("Bell", stored(R.string.alarmkeyname));
    }

    /** What dragging the bar does. */
    private static void drag(SeekBar bar, int progress) {
        // SeekBar.setProgress reports fromUser as false; calling ProgressBar's hidden
        // setProgressInternal with fromUser true and animate false gives the listener the same
        // call a drag would.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, progress),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
    }

    @Test
    public void volumeBarPlaysVibratesOrStaysSilentByRingerMode() {
        AudioManager am = app.getSystemService(AudioManager.class);
        // Vibrate mode while opening: the screen only sets the stored volume, so nothing vibrates
        // yet.
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ConfigAct act = Robolectric.buildActivity(ConfigAct.class).setup().get();
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());   // opening sets the stored volume only
        SeekBar volume = act.findViewById(R.id.conf_dialog_seek_volume);

        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // In normal mode a drag to 6 sets the music stream volume to 6 and plays the sound.
        drag(volume, 6);
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(act.mediaPlayer_.isPlaying());

        // Stopped so the silent case below can tell whether the drag played anything.
        act.mediaPlayer_.stop();
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate mode the drag leaves the volume at 6 and vibrates for 350 ms instead.
        drag(volume, 9);
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(350, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Cancelling the earlier vibration lets isVibrating below reflect only the silent-mode
        // drag.
        app.getSystemService(Vibrator.class).cancel();
        drag(volume, 2);
        // In silent mode the drag to 2 changes nothing: no volume, no sound, no vibration.
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(act.mediaPlayer_.isPlaying());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }
}
