/*
 * Handles each alarm tick. While the "scs" preference is non-zero it keeps an exact alarm
 * repeating every intervalSeconds seconds and drives P2PBgService2 from it. A positive "sfnc"
 * value goes down by one per tick; while it stays above zero the alarm is re-armed without
 * starting the service. The tick that takes it from 1 to 0 stops the service, turns the widget
 * icon red, sends a local refresh broadcast and ends the chain. Once the count is 0, each tick
 * re-arms the alarm and asks the service to start; a stopped state stops the service and paints
 * the widget red without re-arming.
 */
package gmin.app.personalradar.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    private final String tag = "XXX_AlarmRcvr";
    /**
     * This is the delay to the next tick; with the decrement below, an "sfnc" value of n means n
     * ticks, about 11n seconds, before the stop.
     */
    final int intervalSeconds = 11;

    @Override
    public void onReceive(Context ctx_, Intent intent) {
        SharedPreferences pref = ctx_.getSharedPreferences("japf", 0);
        int key_service_state = pref.getInt("scs", 0); // 0 - stopped
        int key_seconds_from_now = pref.getInt("sfnc", 0);
        Calendar calendar = Calendar.getInstance();

        // No new alarm is scheduled on this path, so the chain of ticks ends here.
        if(key_service_state == 0){ // stopped - no more actions
            // stop service
            Intent intentStop = new Intent(ctx_, P2PBgService2.class);
            intentStop.setAction("P2PBgSrvc2:stop");
            ctx_.stopService(intentStop);

            // RED icon on the widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx_);
            RemoteViews remoteViews = new RemoteViews(ctx_.getPackageName(), R.layout.app_widget);
            remoteViews.setImageViewResource(R.id.MyWidgetClickableBtnID, R.drawable.p2p_icon_125_red);
            ComponentName thisWidget = new ComponentName(ctx_, MyAppWidgetProvider.class);
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            return;
        }

        if(key_seconds_from_now > 0){ // count down by one on every tick
            int prevCount = key_seconds_from_now;
            key_seconds_from_now -= 1;
            if(key_seconds_from_now < 0) key_seconds_from_now = 0;
            // write back to settings
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("sfnc", key_seconds_from_now);
            // commit writes synchronously, so the next tick reads the decremented count.
            editor.commit();
            // Only the tick that goes from 1 to 0 takes this path; a count already at 0 on entry
            // skips the whole block and starts the service below.
            if((key_seconds_from_now == 0) && (prevCount == 1)) { // one last tick - so, now 0
                // stop service
                Intent intentStop = new Intent(ctx_, P2PBgService2.class);
                intentStop.setAction("P2PBgSrvc2:stop");
                ContextCompat.startForegroundService(ctx_, intentStop);

                // RED icon on the widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx_);
                RemoteViews remoteViews = new RemoteViews(ctx_.getPackageName(), R.layout.app_widget);
                remoteViews.setImageViewResource(R.id.MyWidgetClickableBtnID, R.drawable.p2p_icon_125_red);
                ComponentName thisWidget = new ComponentName(ctx_, MyAppWidgetProvider.class);
                appWidgetManager.updateAppWidget(thisWidget, remoteViews);

                Intent refreshIntent = new Intent("gmin.app.justarived.BROADCAST");
                // The broadcast carries an empty string array under "pl" for local receivers of
                // this action.
                refreshIntent.putExtra("pl", new String[0]);
                LocalBroadcastManager.getInstance(ctx_).sendBroadcast(refreshIntent);

                return;
            }
        }

        // calendar was read on entry, so the next tick is 11 seconds after this one was handled.
        calendar.add(Calendar.SECOND, intervalSeconds);
        // create a pending intent and wrap our intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx_, 0, new Intent(ctx_, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) ctx_.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // An exact RTC_WAKEUP alarm that is allowed while idle keeps the ticks firing when the
        // device is asleep.
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        // This runs on every tick once the countdown is at 0, so the start request is repeated
        // every interval.
        if(key_seconds_from_now == 0) {
            // start service (or it will be already)
            P2PBgService2.acquireWakeLock(ctx_);
            Intent i = new Intent(ctx_, P2PBgService2.class);
            i.setAction("P2PBgSrvc2:start");
            ContextCompat.startForegroundService(ctx_, i);
        }
    } // onReceive()

} // class AlarmReceiver extends BroadcastReceiver
