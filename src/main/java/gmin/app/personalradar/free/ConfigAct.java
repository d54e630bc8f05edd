/*
 * Lets the user pick the alarm and reminder sounds and their volumes, previews each volume while
 * it is dragged, and writes the choices to the settings table. onCreate wires the buttons and seek
 * bars, then fills the fields and widgets from SettingsStore.readAll. The ringtone pickers return
 * through onActivityResult, with request code 121 for the alarm and 122 for the reminder, updating
 * the fields and button text. saveSettings updates six rows and finishes with RESULT_OK. Previews
 * change the music stream volume, and the level saved in prevMusicVolume is put back after each
 * preview and in onDestroy.
 */
package gmin.app.personalradar.free;

import app.alarm.SettingsStore;
import app.alarm.DatabaseHelper;
import app.alarm.ThemeHelper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

public class ConfigAct extends Activity {

    /**
     * Keeps a reference to the activity for use inside anonymous listeners, where this refers to
     * the listener.
     */
    private Activity activity = this;

    SettingsStore settings;

    DatabaseHelper dbHelper;
    /**
     * One player is shared by both previews, so starting one preview stops the other; onDestroy
     * releases it.
     */
    MediaPlayer mediaPlayer_;

    /**
     * The picked sound URI as a string and its display title, written by saveSettings; the URI
     * becomes null when the picker returns none.
     */
    String alarmRingtone = "";
    String alarmRingtoneTitle = "";
    /**
     * The default of 8 is replaced by the stored value in onCreate.
     */
    int alarmVolume = 8;

    String reminderRingtone = "";
    String reminderRingtoneTitle = "";
    int reminderVolume = 8;

    /**
     * -1 means no level has been saved yet; onCreate records the music volume once so that
     * previews and onDestroy can put it back.
     */
    private int prevMusicVolume = -1;

    /**
     * Each update sets the value column (R.string.sval) on the row whose key column
     * (R.string.skey) equals one key name. update changes only matching rows, so a key with no row
     * is not created. The volumes come from the seek bars' current progress, not from alarmVolume
     * or reminderVolume.
     */
    private void saveSettings(){
        ContentValues values = new ContentValues();
        // The one-element args array is reused for every update, and values is cleared before each
        // one so that only the value column is set.
        String[] whereArgs = new String[1];

        // ALARM
        values.clear();
        values.put(getResources().getString(R.string.sval), alarmRingtoneTitle);
        String where = getApplicationContext().getResources().getString(R.string.skey) + " = ?";
        whereArgs[0] = getResources().getString(R.string.alarmkeyname);
        dbHelper.getWritableDatabase().
            update(activity.getString(R.string.tablenme), values, where, whereArgs);

        // ALARM
        values.clear();
        values.put(getResources().getString(R.string.sval), alarmRingtone);
        where = getApplicationContext().getResources().getString(R.string.skey) + " = ?";
        whereArgs[0] = getResources().getString(R.string.soundkeyname);
        dbHelper.getWritableDatabase().
            update(activity.getString(R.string.tablenme), values, where, whereArgs);

        // VOLUME -- ALARM
        values.clear();
        SeekBar volSeekBar = findViewById(R.id.conf_dialog_seek_volume);
        // The progress is a music stream level from 0 to the maximum set in onCreate.
        values.put(getResources().getString(R.string.sval), volSeekBar.getProgress());
        where = getApplicationContext().getResources().getString(R.string.skey) + " = ?";
        whereArgs[0] = getResources().getString(R.string.volumekeyname);
        dbHelper.getWritableDatabase().
            update(activity.getString(R.string.tablenme), values, where, whereArgs);

        // REMINDER
        values.clear();
        values.put(getResources().getString(R.string.sval), reminderRingtoneTitle);
        where = getApplicationContext().getResources().getString(R.string.skey) + " = ?";
        whereArgs[0] = getResources().getString(R.string.reminderkeyname);
        dbHelper.getWritableDatabase().
            update(activity.getString(R.string.tablenme), values, where, whereArgs);

        // REMINDER
        values.clear();
        values.put(getResources().getString(R.string.sval), reminderRingtone);
        where = getApplicationContext().getResources().getString(R.string.skey) + " = ?";
        whereArgs[0] = getResources().getString(R.string.reminderringtonekeyname);
        dbHelper.getWritableDatabase().
            update(activity.getString(R.string.tablenme), values, where, whereArgs);

        // VOLUME -- REMINDER
        values.clear();
        SeekBar volSeekBarRemd = findViewById(R.id.conf_dialog_seek_volume_remind);
        values.put(getResources().getString(R.string.sval), volSeekBarRemd.getProgress());
        where = getApplicationContext().getResources().getString(R.string.skey) + " = ?";
        whereArgs[0] = getResources().getString(R.string.volumeremindkeyname);
        dbHelper.getWritableDatabase().
                update(activity.getString(R.string.tablenme), values, where, whereArgs);

        // Saving also closes the screen; onDestroy then releases the player and puts back the
        // saved volume.
        setResult(RESULT_OK, new Intent());
        finish();

    }

    @Override
    protected void onActivityResult(final int requestCode_, final int resultCode_, final Intent data_) {
        super.onActivityResult(requestCode_, resultCode_, data_);
        // A cancelled picker leaves the fields and button labels unchanged.
        if (resultCode_ != RESULT_OK) { return;  }
        if (requestCode_ == 121) {
            // alarm
            Uri uri = data_.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext() , uri);
            alarmRingtoneTitle = r.getTitle(getApplicationContext());
            // When the picker returns no URI, the stored URI becomes null as well.
            if (uri != null) {  alarmRingtone = uri.toString();  } else {  alarmRingtone = null; }
            // A null title shows "-" on the button, as onCreate does for blank stored titles.
            if (alarmRingtoneTitle != null) {
                ((Button) findViewById(R.id.conf_dialog_sound_btn_choose)).setText(alarmRingtoneTitle);
            } else {
                ((Button) findViewById(R.id.conf_dialog_sound_btn_choose)).setText("-");
            }
        }
        else if (requestCode_ == 122) {
            // reminder
            Uri reminderUri = data_
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            Ringtone reminderRt  = RingtoneManager.getRingtone(getApplicationContext() , reminderUri);
            reminderRingtoneTitle = reminderRt.getTitle(getApplicationContext());
            if (reminderUri != null) {  reminderRingtone = reminderUri.toString();  }
            else {  reminderRingtone = null;  }
            if (reminderRingtoneTitle != null) {
                ((Button) findViewById(R.id.conf_dialog_sound_btn_choose_remind)).setText(reminderRingtoneTitle);
            } else {
                ((Button) findViewById(R.id.conf_dialog_sound_btn_choose_remind)).setText("-");
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ThemeHelper.applyColorTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_config);
        settings = new SettingsStore(getApplicationContext());

        dbHelper = new DatabaseHelper(getApplicationContext());

        mediaPlayer_ = new MediaPlayer();

        // vol
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only the first onCreate of this instance records the level, because the field starts at
        // -1.
        if (prevMusicVolume == -1) {    prevMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC); }

        findViewById(R.id.conf_dialog_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        // alarm
        findViewById(R.id.conf_dialog_sound_btn_choose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent soundsFullListInt = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Both pickers list notification sounds with nothing preselected; they differ only
                // in their request code.
                soundsFullListInt.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                soundsFullListInt.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "ALARM SOUND");
                soundsFullListInt.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                // Code 121 sends the result to the alarm branch of onActivityResult.
                startActivityForResult(soundsFullListInt, 121);
            }
        });

        // reminder
        findViewById(R.id.conf_dialog_sound_btn_choose_remind).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent soundsFullListInt = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                soundsFullListInt.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                soundsFullListInt.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "ALARM SOUND");
                soundsFullListInt.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                // Code 122 sends the result to the reminder branch of onActivityResult.
                startActivityForResult(soundsFullListInt, 122);
            }
        });

        // VOLUME - sound - alarm
        {
            AudioManager audioM = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            ((SeekBar) findViewById(R.id.conf_dialog_seek_volume)).setMax(audioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            ((SeekBar) findViewById(R.id.conf_dialog_seek_volume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar_, int progress_, boolean fromUser_) {
                    if (!fromUser_) return;   // the stored volume set in onCreate plays nothing
                    try {
                        // Any preview still playing is stopped so that each drag step starts the
                        // sound again.
                        if (mediaPlayer_.isPlaying()) {
                            mediaPlayer_.stop();
                        }
                        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int ringMode = am.getRingerMode();
                        // Silent mode plays nothing, vibrate mode gives a 350 ms buzz instead of
                        // sound, and any other mode plays the chosen sound.
                        switch (ringMode) {
                            case AudioManager.RINGER_MODE_SILENT:
                                return;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                Vibrator vibrator_ = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator_ == null) { return; }
                                if (!vibrator_.hasVibrator()) { return; }
                                // Errors from vibrate are ignored, so the preview never throws
                                // from here.
                                try {   vibrator_.vibrate(350);  }  catch (Exception e_) {  }
                                return;
                            default:
                                // reset returns the player to the idle state, which setDataSource
                                // requires before it can be called again.
                                mediaPlayer_.reset();
                                // When playback ends, the music stream goes back to the level
                                // saved in onCreate and the player is reset for the next preview.
                                mediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        if (prevMusicVolume != -1) {  am.setStreamVolume(AudioManager.STREAM_MUSIC, prevMusicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                        }
                                        mediaPlayer.reset();
                                    }
                                });
                                // Any failure here, such as a null or unplayable URI, goes to the
                                // catch below, which only prints the stack trace.
                                mediaPlayer_.setDataSource( getApplicationContext(), Uri.parse(alarmRingtone) );
                                // The preview plays at the chosen level by setting the whole music
                                // stream volume to the progress before prepare.
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress_, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                // prepare is the synchronous form, so start can follow it at once.
                                mediaPlayer_.prepare();
                                mediaPlayer_.start();
                        }
                    } catch (Exception e_) {  e_.printStackTrace(); }
                    return;
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // VOLUME - reminder
        {
            AudioManager audioM = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            ((SeekBar) findViewById(R.id.conf_dialog_seek_volume_remind)).setMax(audioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            ((SeekBar) findViewById(R.id.conf_dialog_seek_volume_remind)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Works like the alarm seek bar, but plays reminderRingtone.
                public void onProgressChanged(SeekBar seekBar_, int progress_, boolean fromUser_) {
                    if (!fromUser_) return;   // the stored volume set in onCreate plays nothing
                    try {
                        if (mediaPlayer_.isPlaying()) {
                            mediaPlayer_.stop();
                        }
                        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int ringMode = am.getRingerMode();
                        switch (ringMode) {
                            case AudioManager.RINGER_MODE_SILENT:
                                return;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                Vibrator vibrator_ = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator_ == null) { return; }
                                if (!vibrator_.hasVibrator()) { return; }
                                try {   vibrator_.vibrate(350);  }  catch (Exception e_) {  }
                                return;
                            default:
                                mediaPlayer_.reset();
                                mediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        if (prevMusicVolume != -1) {  am.setStreamVolume(AudioManager.STREAM_MUSIC, prevMusicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                        }
                                        mediaPlayer.reset();
                                    }
                                });
                                // Like the alarm preview, a null or bad reminder URI ends in the
                                // catch below.
                                mediaPlayer_.setDataSource( getApplicationContext(), Uri.parse(reminderRingtone) );
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress_, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                mediaPlayer_.prepare();
                                mediaPlayer_.start();
                        }
                    } catch (Exception e_) {  e_.printStackTrace(); }
                    return;
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // read data from db
        ContentValues values_ = SettingsStore.readAll( activity);

        // ALARM READ RINGTONE

        // VOLUME
        alarmVolume = values_ .getAsInteger( activity.getString( R.string.volumekeyname ));
        SeekBar volume = ((SeekBar) findViewById(R.id.conf_dialog_seek_volume));
        volume.setProgress( alarmVolume);

        // TITLE
        alarmRingtoneTitle = values_ .getAsString( activity.getString( R.string.alarmkeyname ));

        // URI
        alarmRingtone = values_ .getAsString( activity.getString( R.string.soundkeyname ));

        // show stored title on the button
        final String alarmRingtoneNameTmp = values_ .getAsString( activity.getString( R.string.alarmkeyname ));
        // A missing or blank title shows "-" so that the button is never empty.
        if (alarmRingtoneNameTmp != null && alarmRingtoneNameTmp.trim().length() > 0) {
            ((Button)findViewById(R.id.conf_dialog_sound_btn_choose)).setText( alarmRingtoneNameTmp );
        } else {
            ((Button)findViewById(R.id.conf_dialog_sound_btn_choose)).setText( "-" );
        }

        // REMINDER READ RINGTONE
        // VOLUME
        reminderVolume = values_ .getAsInteger( activity.getString( R.string.volumeremindkeyname ));
        SeekBar volumeRmd = ((SeekBar) findViewById(R.id.conf_dialog_seek_volume_remind));
        volumeRmd.setProgress( reminderVolume);

        // TITLE
        reminderRingtoneTitle = values_ .getAsString( activity.getString( R.string.reminderkeyname ));

        // URI
        reminderRingtone = values_ .getAsString( activity.getString( R.string.reminderringtonekeyname ));

        // show stored title on the button
        final String reminderRingtoneNameTmp = values_ .getAsString( activity.getString( R.string.reminderkeyname ));
        if (reminderRingtoneNameTmp != null && reminderRingtoneNameTmp.trim().length() > 0) {
            ((Button)findViewById(R.id.conf_dialog_sound_btn_choose_remind)).setText( reminderRingtoneNameTmp );
        } else {
            ((Button)findViewById(R.id.conf_dialog_sound_btn_choose_remind)).setText( "-" );
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database helper is closed when the screen is destroyed.
        if (dbHelper != null) {  dbHelper .close();  }
        // The player is stopped if it is playing, then reset and released; it is not used again
        // after this.
        if(mediaPlayer_ != null) {
            if (mediaPlayer_.isPlaying()) {
                mediaPlayer_.stop();
            }
            mediaPlayer_.reset();
            mediaPlayer_.release();
        }
        // restore the music stream volume
        if (prevMusicVolume != -1) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // In silent and vibrate modes the volume is left as it is, since the previews change
            // it only in other modes.
            int ringMode = am.getRingerMode();
            switch (ringMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    return;
                case AudioManager.RINGER_MODE_VIBRATE:
                    return;
                default:
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, prevMusicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
    }

    @Override
    protected void onStart() {
        // Adds nothing to the platform's onStart.
        super.onStart();
    }

}
