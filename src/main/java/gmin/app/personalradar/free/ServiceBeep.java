/*
 * Runs a repeating alert chain: a start intent arms an exact alarm at the next ten-second boundary
 * and plays the alert. Each alarm delivery carrying bst=1 re-arms the following alarm and plays
 * again, and a cancel intent removes the pending alarm. The static skipNextAlarm flag, alarmKey
 * and wake lock are shared across intents and service instances, so cancelAlarm can rebuild the
 * PendingIntent that scheduleAlarm last registered. Playback runs on a short joined thread. The
 * wake lock is released by the player's completion or error handling, by the inner ringer checks,
 * or in onDestroy when nothing is playing.
 */
package gmin.app.personalradar.free;

import app.support.WakeLockManager;

import app.alarm.AlarmNotifier;
import app.alarm.DatabaseHelper;
import app.alarm.SettingsStore;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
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
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class ServiceBeep extends IntentService {

    /**
     * Set in onCreate, which the service lifecycle runs before any intent reaches onHandleIntent.
     */
    Context appContext;
    /**
     * Created lazily in playAlert and set back to null after release, so the next alert builds a
     * fresh player.
     */
    MediaPlayer player = null;
    /**
     * Static so a lock taken for one alert stays reachable after this service instance is
     * destroyed while sound is still playing.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Request code and data-URI key of the last alarm set by scheduleAlarm; static so cancelAlarm
     * in a later service instance can rebuild the same PendingIntent.
     */
    static int alarmKey;
    /**
     * Set by cancelAlarm; the next BTK delivery clears it instead of re-arming, which ends the
     * chain. BST also clears it.
     */
    static boolean skipNextAlarm = false;
    /**
     * Alarm spacing in milliseconds; scheduleAlarm rounds the next trigger up to a multiple of
     * this.
     */
    final long roundingMillis = 10000;

    /**
     * Constructor
     */
    public ServiceBeep(){
        // Name given to the IntentService worker thread.
        super("XTRB");
    }

    /**
     * Acquire this WakeLock if it is not already held.
     */
    static public void acquireWakeLock(@NonNull Context context){
        // A new lock is requested only when none is held, so quick successive alerts do not stack
        // several locks.
        if (wakeLock==null || !wakeLock.isHeld())
            wakeLock = new WakeLockManager().acquireWakeLock(context, getWakeLockTag());
    }

    static public String getWakeLockTag() {
        return "rdr:lt:PSB643k97bS";
    }

    /**
     * Release this WakeLock
     * from Service and Context
     */
    static public void releaseWakeLock (@NonNull Context context) {
        // After the first call the field is null, so later calls from other exit paths do nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            new WakeLockManager().releaseWakeLock(context, wakeLock);
            wakeLock = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // a started alert keeps the lock until its completion listener releases it
        if(wakeLock!=null && wakeLock.isHeld() && (player == null || !player.isPlaying())){
            new WakeLockManager().releaseWakeLock(getApplicationContext(), wakeLock);
            wakeLock = null;
        }
        super.onDestroy();
    }

    /**
     * Music-stream volume from before the alert; -1 means there is nothing to restore. Static, so
     * the completion listener and the error path read the same value.
     */
    static int savedVolume = -1;

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        if( action == null )
            return;
        // BTK is the action scheduleAlarm puts on its alarm intent, BST starts a chain and BCL
        // cancels it; any other action is ignored.
        if( !(action.equals("BTK") || action.equals("BST") || action.equals("BCL") ))
            return;

        // Put this Service into a foreground state (Android 8.0 and later)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The "scs" preference only chooses between two notification titles here; both paths
            // call startForeground with id 15.
            SharedPreferences prefs = appContext.getSharedPreferences("japf", Context.MODE_PRIVATE);// 0 - for private mode
            if (prefs.getInt("scs", 0) == 1) {
                startForeground(15, AlarmNotifier.buildStatusNotification(appContext, 15, appContext.getString(R.string.xml_app_name), getString(R.string.al_notification_title_SCDS1)));
            } else {
                startForeground(15, AlarmNotifier.buildStatusNotification(appContext, 15, appContext.getString(R.string.xml_app_name), getString(R.string.al_notification_title_SCDS1_1)));
            }
        }

        // Integer.parseInt throws NumberFormatException if the stored mode is not an integer,
        // which ends this intent with an exception.
        int alertMode = Integer.parseInt(SettingsStore.getValue(appContext, appContext.getString(R.string.xml_alert_mode)));

        // Mode 0 keeps the ten-second chain running without sound, unless a cancel is pending.
        if(alertMode == 0 ){
            if(!skipNextAlarm){
                scheduleAlarm();
            }
            return;
        }

        if(action.equals("BTK")){
            if(!skipNextAlarm){
                // scheduleAlarm puts 1 here and cancelAlarm puts 0; the default of 0 means an
                // intent without the extra is handled as a cancel.
                if(intent.getIntExtra("bst", 0x00000000) == 1){
                    // The next trigger is computed from the current time before the sound starts,
                    // so playback length does not shift the ten-second boundaries.
                    scheduleAlarm();
                    acquireWakeLock(getApplicationContext());
                    Thread t = new Thread(new Runnable() {
                        public void run()
                        {
                            playAlert();
                        }
                    });
                    t.start();
                    // join keeps the worker thread until playAlert returns. MediaPlayer.start
                    // returns while sound continues, so onDestroy may run mid-playback and must
                    // check isPlaying. Interruption is ignored.
                    try { t.join(); } catch (InterruptedException e) {}
                }else{
                    cancelAlarm();
                }
            }else{
                // Consumes one pending cancel: nothing is re-armed, so the chain stops after this
                // delivery.
                skipNextAlarm = false;
            }
        }else if(action.equals("BST")) {
            // Cleared first so a leftover cancel flag cannot stop the chain that is starting now.
            skipNextAlarm = false;
            scheduleAlarm();
            acquireWakeLock(getApplicationContext());
            Thread t = new Thread(new Runnable() {
                public void run() {
                    playAlert();
                }
            });
            t.start();
            try { t.join(); } catch (InterruptedException e) {}
        }else if(action.equals("BCL")) {
            cancelAlarm();
        }
    }

    /**
     * Launch the audio alert.
     */
    private void playAlert(){

        //
        // Set this thread as the highest priority.
        //
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        //
        // Get the current 'ringer' preferences.
        //
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Silent does nothing and vibrate buzzes for 350 ms; only normal mode continues to the
        // sound path, which reads the ringer mode again.
        switch( am.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator v_ = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if(v_ == null){break;}
                if (v_.hasVibrator()) {
                    try{
                        // Exceptions from vibrate, such as a SecurityException when the vibrate
                        // permission is missing, are swallowed.
                        v_.vibrate(350);
                    }catch (Exception e){}
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:{
                if( player == null ){
                    player = new MediaPlayer();
                }

                // Loads the stored settings before the getValue calls below.
                SettingsStore.readAll(getApplicationContext());
                final SQLiteOpenHelper dbHelper = new DatabaseHelper(appContext);

                //
                // Get the alert sound and its volume.
                //

                final String alertUriString = SettingsStore.getValue(appContext,appContext.getString(R.string.xml_alert_uri) );
                // With no alert sound configured, the method returns without playing anything.
                if( alertUriString == null || alertUriString.trim().length() == 0 )
                    return;
                // Stored as text and used directly as the music-stream volume index; a non-numeric
                // value throws out of playAlert.
                final int alertVolume = Integer.parseInt(SettingsStore.getValue(appContext,appContext.getString(R.string.xml_alert_volume)) );

                dbHelper.close();
                //
                // Create Uri to alert.
                //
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
                        if(v == null){releaseWakeLock(getApplicationContext()); break;}
                        if (v.hasVibrator()) {
                            try{
                                v.vibrate(350);
                            }catch (Exception e){}
                        }
                        releaseWakeLock(getApplicationContext());
                        break;

                    case AudioManager.RINGER_MODE_NORMAL:
                        //
                        // Try to play audio alert.
                        //
                        try{

                            // Saved before the volume is changed, so a failure anywhere later in
                            // this try can still restore it.
                            savedVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // FLAG_REMOVE_SOUND_AND_VIBRATE stops the volume change from making
                            // its own feedback sound or vibration.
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
                                    // reset then release frees the native player. Nulling the
                                    // field lets onDestroy and the next playAlert see that no
                                    // player exists.
                                    player.reset();
                                    player.release();
                                    player = null;
                                    releaseWakeLock(getApplicationContext());
                                    // Stops the service only after the sound has ended.
                                    stopSelf();
                                }
                            });

                            // prepare is synchronous and throws on an unreadable or unsupported
                            // URI; the catch below handles that.
                            player.prepare();
                            player.start();

                        }catch( Exception e){
                            // Mirrors the completion listener: restores the volume, frees the
                            // player, drops the lock and stops the service.
                            if(savedVolume != -1){
                                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            }
                            player.release();
                            player = null;
                            releaseWakeLock(getApplicationContext());
                            stopSelf();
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

    private void cancelAlarm(){
        // Set before cancelling, so an alarm that was already delivered is consumed by
        // onHandleIntent instead of re-arming the chain.
        skipNextAlarm = true;
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent alIntent = new Intent(getApplicationContext(), RTCAlarmRcv4Beep.class);

        alIntent.setAction("BTK");
        alIntent.putExtra("bst", 0);
        alIntent.setData(Uri.parse("myalarms://" + alarmKey));
        // Component, action, data and request code match what scheduleAlarm used for the same
        // alarmKey. Extras are not part of PendingIntent matching, so bst=0 does not prevent this
        // from resolving to the registered alarm.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),alarmKey,  alIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);

        // Stops any sound still playing; errors from reset or release are ignored.
        if(player != null){
            try{
                player.reset();
                player.release();
                player = null;
            }catch (Exception e){

            }

        }
        stopSelf();
    }

    /**
     * Set Alarm
     */
    private void scheduleAlarm() {

        SharedPreferences prefs = getSharedPreferences("japf", Context.MODE_PRIVATE);// 0 - for private mode
        // A value of 0 turns scheduling off: the service stops and the chain ends here.
        if (prefs.getInt("scs", 0) == 0) {
            stopSelf();
            return;
        }

        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();

        long nextMillis = calendar.getTimeInMillis() + roundingMillis;
        // Example: now = 1,000,003,000 ms gives 1,000,013,000, and integer division then
        // multiplication yields 1,000,010,000, i.e. 7 s ahead. If now is already a multiple, the
        // result is exactly 10 s ahead, so the trigger is always in the future.
        long rounded = nextMillis / roundingMillis * roundingMillis;

        // rounded down to 10 sec
        Intent alIntent = new Intent(getApplicationContext(), RTCAlarmRcv4Beep.class);
        alIntent.setAction("BTK");
        alIntent.putExtra("bst", 1);
        calendar.setTimeInMillis(rounded);
        // Seconds since the start of the month in local time. Example: day 15 at 13:45:20 gives
        // 15*86400 + 13*3600 + 45*60 + 20 = 1,345,520. The largest value, 2,764,799, fits in an
        // int.
        alarmKey = calendar.get(Calendar.DAY_OF_MONTH) * (24*3600) + calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        // Putting the key in the data URI makes each scheduled time a separate PendingIntent.
        alIntent.setData(Uri.parse("myalarms://" + alarmKey));
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),alarmKey, alIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later without exact-alarm permission, this opens the system
            // permission screen and returns with nothing scheduled, so the chain stops until a new
            // start intent.
            if (!ContextCompat.getSystemService(getApplicationContext(), AlarmManager.class).canScheduleExactAlarms()) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return;
            }
        }
        // RTC_WAKEUP fires at wall-clock time and wakes the device, and setExactAndAllowWhileIdle
        // allows this in idle mode. The compat helper picks the matching call for the running API
        // level.
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, rounded, pi);
    }

}
