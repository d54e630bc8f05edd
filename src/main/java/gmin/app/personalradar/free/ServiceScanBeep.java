/*
 * Plays one short scan beep for each BPT intent, unless the scan-beep setting is "0". The sound
 * path matches ServiceBeep's. A wake lock is taken, and playAlert runs on a joined thread at
 * urgent-audio priority. Depending on ringer mode it does nothing, vibrates for 350 ms, or plays
 * the configured sound at the configured music-stream volume, then restores the previous volume.
 * Nothing is scheduled, so each beep needs its own intent. The static wake lock is released by the
 * non-sound ringer branches, by the player's completion or error handling, or in onDestroy when
 * nothing is playing.
 */
package gmin.app.personalradar.free;

import app.support.WakeLockManager;

import app.alarm.AlarmNotifier;
import app.alarm.DatabaseHelper;
import app.alarm.SettingsStore;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;

import androidx.annotation.NonNull;

public class ServiceScanBeep extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    Context appContext;
    /**
     * Created lazily in playAlert and nulled after release, so each beep can build a fresh player.
     */
    MediaPlayer player = null;
    /**
     * Static so the lock survives this instance being destroyed while a beep is still playing.
     */
    private static PowerManager.WakeLock wakeLock = null;
    final long roundingMillis = 5000;
    private final String logTag = "XXX_SrvcScanBeep";

    //Constructor
    public ServiceScanBeep(){ super("XTRB"); }

    /**
     * Acquire this WakeLock if it is not already held.
     */
    static public void acquireWakeLock(@NonNull Context context){
        if (wakeLock==null || !wakeLock.isHeld()) { wakeLock = new WakeLockManager().acquireWakeLock(context, getWakeLockTag()); }
    }
    /**
     * Fixed tag handed to WakeLockManager; it differs from the tag used by ServiceBeep.
     */
    static public String getWakeLockTag() { return "rdr:lt:ASB643k93sbU"; }

    /**
     * Release this WakeLock
     * from Service and Context
     */
    static public void releaseWakeLock (@NonNull Context context) {
        // Nulling the field after release makes later calls from other exit paths do nothing.
        if (wakeLock != null && wakeLock.isHeld()) { new WakeLockManager().releaseWakeLock(context, wakeLock); wakeLock = null; }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached for the settings, notification and audio calls that follow.
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // a started beep keeps the lock until its completion listener releases it
        if (wakeLock != null && wakeLock.isHeld() && (player == null || !player.isPlaying())){ new WakeLockManager().releaseWakeLock(getApplicationContext(), wakeLock); wakeLock = null; }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Put this Service into a foreground state (Android 8.0 and later)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same title choice and notification id 15 as in ServiceBeep.
            SharedPreferences prefs = appContext.getSharedPreferences("japf", Context.MODE_PRIVATE);// 0 - for private mode
            if (prefs.getInt("scs", 0) == 1) {
                startForeground(15, AlarmNotifier.buildStatusNotification(appContext, 15, appContext.getString(R.string.xml_app_name), getString(R.string.al_notification_title_SCDS1)));
            } else {
                startForeground(15, AlarmNotifier.buildStatusNotification(appContext, 15, appContext.getString(R.string.xml_app_name), getString(R.string.al_notification_title_SCDS1_1)));
            }
        }
        // Only the exact string "0" turns the beep off; any other stored value lets BPT intents
        // through.
        String beepMode = SettingsStore.getValue(getApplicationContext(), getString(R.string.xml_scan_pt_short));
        if (beepMode.equals("0")) return;

        // Any other action gets only the foreground notification above.
        if (intent.getAction().equals("BPT")) {
            acquireWakeLock(getApplicationContext());
            Thread t = new Thread(new Runnable() {
                public void run() { playAlert(); }
            });
            t.start();
            // join holds the worker until playAlert returns. Playback continues after start, so
            // onDestroy must check isPlaying before dropping the lock.
            try { t.join(); } catch (InterruptedException e) {}
        }
    }

    /**
     * Music-stream volume before the beep, or -1 when there is nothing to restore. It is a
     * separate field from ServiceBeep's savedVolume.
     */
    static int savedVolume = -1;
    private void playAlert(){
        //
        // Set this thread as the highest priority.
        //
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        //
        // Get the current 'ringer' preferences.
        //
        int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        // Unlike ServiceBeep, the outer silent and vibrate branches release the lock here, since
        // no sound follows them.
        switch( ringerMode ){
            case AudioManager.RINGER_MODE_SILENT:
                releaseWakeLock(getApplicationContext());
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator v_ = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if( v_ == null){ releaseWakeLock(getApplicationContext()); break;}
                if (v_.hasVibrator()) {
                    try{ v_.vibrate(350);
                    }catch (Exception e){}
                }
                releaseWakeLock(getApplicationContext());
                break;
            case AudioManager.RINGER_MODE_NORMAL:{
                if( player == null ){
                    player = new MediaPlayer();
                }

                // Reloads stored settings before the scan-beep sound and volume are read.
                SettingsStore.readAll(getApplicationContext());
                final SQLiteOpenHelper dbHelper = new DatabaseHelper(appContext);

                //
                // Get the alert sound and its volume.
                //
                final String alertUriString = SettingsStore.getValue(appContext,appContext.getString(R.string.xml_scab_uri) );
                // With no sound configured, the method returns without beeping.
                if( alertUriString == null || alertUriString.trim().length() == 0 ) return;
                // Parsed directly as the music-stream volume index; non-numeric text throws out of
                // playAlert.
                final int alertVolume = Integer.parseInt(SettingsStore.getValue(appContext,appContext.getString(R.string.xml_scab_volume)) );

                dbHelper.close();

                Uri alertUri = Uri.parse( alertUriString );
                AudioManager audioMgr = null;

                //
                // Used as a trigger to restore to current volume.
                //
                savedVolume = -1;
                audioMgr = (AudioManager)appContext.getApplicationContext().getSystemService( Context.AUDIO_SERVICE);
                //
                // If ringer mode if silent, vibrate or normal execute correct action.
                //

                switch( audioMgr.getRingerMode() ){

                    case AudioManager.RINGER_MODE_SILENT:
                        releaseWakeLock(getApplicationContext());
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Vibrator v = (Vibrator) appContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if( v == null) { releaseWakeLock(getApplicationContext()); break;}
                        if (v.hasVibrator()) {
                            try{
                                v.vibrate(350);
                            }catch (Exception e){}
                        }
                        releaseWakeLock(getApplicationContext());
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        try{
                            // Saved before the change, so the error path below can restore it.
                            savedVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // The flag stops the volume change from producing its own feedback
                            // sound or vibration.
                            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, alertVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            player.setDataSource(getApplicationContext(), alertUri);
                            //
                            // After playing restore saved volume and set MediaPlayer to idle state.
                            //
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    if( savedVolume != -1 ){
                                        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                    }
                                    // Frees the player and drops the lock. No stopSelf call here:
                                    // IntentService calls stopSelf itself after each
                                    // onHandleIntent.
                                    player.reset();
                                    player.release();
                                    player = null;
                                    releaseWakeLock(getApplicationContext());
                                }
                            });
                            // prepare blocks until the source is ready and throws on an unreadable
                            // URI, which the catch below handles.
                            player.prepare();
                            player.start();
                        }catch( Exception e){
                            // Restores the volume only if it had already been saved, then frees
                            // the player and drops the lock.
                            if(savedVolume != -1){
                                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            }
                            player.release();
                            player = null;
                            releaseWakeLock(getApplicationContext());
                            e.printStackTrace();
                            //
                            // Nothing more we can do here.
                            //
                        }
                        break;
                }//switch
            }
        }//switch
    }
}
