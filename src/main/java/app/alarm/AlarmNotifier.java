/*
 * Builds and posts the app's three kinds of notification. showAlarmNotification raises a
 * high-importance alarm with a full-screen lock-screen activity, and showAlarmAlert raises a
 * lighter alert on the status channel; both send a broadcast to RTCAlarmRcv4Beep when the user
 * clears them. buildStatusNotification builds the ongoing status entry and returns it to the
 * caller. Its icon and body depend on the "scs" value in the "japf" preferences and on whether
 * Wi-Fi is on. Each method registers its own channel before posting, so any of them can be called
 * first.
 */
package app.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.RTCAlarmRcv4Beep;
import gmin.app.personalradar.free.ScanListAct;
import gmin.app.personalradar.free.lcscr.ActLockScreenNotyfication;

import java.util.Calendar;

public class AlarmNotifier {

    int counter = 0;

    /**
     * Posts the alarm under a fixed id, so a new alarm replaces the one still on screen. The text
     * argument is used as the notification title and also picks the colour.
     */
    public static void showAlarmNotification(Context context, String title, String text) {
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // The channel id and name come from string resources, so a channel created here matches
        // the builder below only while that resource stays the same.
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notification_alarm_channel_id);
        String NOTIFICATION_CHANNEL_NAME = context.getString(R.string.notification_alarm_channel_name);

        // Channels exist only from Android O on; older releases ignore the channel id passed to
        // the builder and use the priority set on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // A null sound URI makes the channel silent, leaving any sound to the broadcast
            // receiver. The audio attributes still have to be supplied.
            channel.setSound(null, new AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // Calling createNotificationChannel again for an existing id does not reset settings
            // the user has changed, so it can run on every alarm.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(channel);

        }

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        Intent notificationIntent = new Intent(context, ScanListAct.class);
        notificationIntent.putExtra("tt", "cxxxx");
        notificationIntent.putExtra("bd", text);
        Intent notificationIntentOnNotif = new Intent(context.getApplicationContext(), ScanListAct.class);
        notificationIntentOnNotif.putExtra("tt", "cxxxx");
        notificationIntentOnNotif.putExtra("bd", text);
        Calendar calendar = Calendar.getInstance();
        // Derived from the wall clock, so the value stays within 0..5959. At 12:34:56 it is
        // 34*100+56 = 3456. Two calls in the same second get the same code, and
        // FLAG_UPDATE_CURRENT then overwrites the extras of the first.
        int requestCode = calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND);
        PendingIntent contentIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(notificationIntentOnNotif)
                .getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Used as the full-screen intent, so on a locked device the system can open this activity
        // in place of a heads-up banner.
        Intent lockScrenIntent = new Intent(context, ActLockScreenNotyfication.class);
        PendingIntent lockScrenPIntent = PendingIntent.getActivity(context, 0, lockScrenIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent notificationIntentBack = new Intent(context, ScanListAct.class);
        PendingIntent contentIntentBack = PendingIntent.getActivity(context, 0, notificationIntentBack, PendingIntent.FLAG_IMMUTABLE);

        // Delete intent: the system broadcasts it to RTCAlarmRcv4Beep with action "BCL" and extra
        // "bst"=0 when the user swipes the notification away. Request code 0 keeps it apart from
        // the one in showAlarmAlert, which uses 1.
        Intent intent = new Intent(context, RTCAlarmRcv4Beep.class);
        intent.setAction("BCL");
        intent.putExtra("bst", 0);
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // PRIORITY_MAX and CATEGORY_ALARM apply on releases before O; from O on the
        // IMPORTANCE_HIGH channel governs. Auto-cancel removes the entry once it is tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_watch_later_black_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.radar_small))
                        .setContentTitle(text)
                        .setSound(null, AudioManager.STREAM_NOTIFICATION)
                        .setAutoCancel(true)
                        .setDeleteIntent(pi)
                        .setContentIntent(contentIntentBack)
                        .setFullScreenIntent(lockScrenPIntent, true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM);

        // The "found" check runs first, so a text containing both short strings turns green. Text
        // matching neither stays uncoloured.
        if (text.contains(context.getString(R.string.id_found_short))) {
            builder.setColorized(true);
            builder.setColor(Color.GREEN);
        } else if (text.contains(context.getString(R.string.id_lost_short))) {
            builder.setColorized(true);
            builder.setColor(Color.RED);
        }

        // The fixed id 2354 differs from showAlarmAlert's id 10, so the two kinds can be shown
        // side by side.
        mNotificationManager.notify(2354, builder.build());
    }

    /**
     * Posts the status notification under the caller's id and returns the built object. It cancels
     * the posted entry again when "scs" is stored as 0.
     */
    public static Notification buildStatusNotification(Context context, int notifyID, String notificationTitle, String notificationBody) {
        SharedPreferences japf = context.getSharedPreferences("japf", Context.MODE_PRIVATE);

        NotificationManagerCompat mNotifMan = NotificationManagerCompat.from(context);

        // Only affects releases before O, where the builder priority stands in for channel
        // importance.
        int NOTIFICATION_CHANNEL_LEVEL = NotificationCompat.PRIORITY_DEFAULT;
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notification_status_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id string is also used as its visible name. showAlarmAlert registers the
            // same id with another name, and whichever call runs last sets the name shown.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.setSound(null, new AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mNotifMan.createNotificationChannel(channel);
        }

        String bodyMessage = notificationBody;
        int iconId = R.drawable.radar_base_200x200p500x500_n;

        SharedPreferences settings = context.getSharedPreferences("japf", Context.MODE_PRIVATE);
        // Default 0 here: with no stored value the Wi-Fi check is skipped and the default radar
        // icon stays.
        int scanState = settings.getInt("scs", 0);
        // Only state 1 inspects Wi-Fi. With Wi-Fi off, the body becomes the Wi-Fi-off warning plus
        // " !" and the icon changes to match.
        if (scanState == 1) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (true == wm.isWifiEnabled()) {
                iconId = R.drawable.ic_wifi_white_24dp;
            } else {
                bodyMessage = context.getString(R.string.alrt_svc_text_wifioff) + " !";
                iconId = R.drawable.ic_signal_wifi_off_white_24dp;
            }
        }

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        notiBuilder.setSmallIcon(iconId);
        notiBuilder.setContentTitle(notificationTitle);
        notiBuilder.setContentText(bodyMessage);

        notiBuilder.setSound(null, AudioManager.STREAM_NOTIFICATION);
        // Ongoing stops the user from swiping the entry away.
        notiBuilder.setOngoing(true);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every status
        // update.
        notiBuilder.setContentIntent(PendingIntent.getActivity(context, 1,
                new Intent(context, ScanListAct.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        notiBuilder.setOngoing(true);
        notiBuilder.setLocalOnly(true);
        notiBuilder.setAutoCancel(false);
        notiBuilder.setPriority(NOTIFICATION_CHANNEL_LEVEL);
        Notification notification = notiBuilder.build();

        mNotifMan.notify(notifyID, notification);
        // Default 1 here, unlike the read above, so a missing key keeps the notification. Only an
        // explicit 0 cancels it, and the notification is still returned either way.
        if (japf.getInt("scs", 1) == 0) {
            mNotifMan.cancel(notifyID);
        }

        return notification;
    }

    /**
     * Same delete broadcast as showAlarmNotification, but it is posted on the status channel id at
     * default importance and has no full-screen intent. Unlike the static methods, it is an
     * instance method.
     */
    public void showAlarmAlert(Context context, String title, String text) {
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notification_status_channel_id);
        String NOTIFICATION_CHANNEL_NAME = context.getString(R.string.notification_alarm_notif_channel_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, new AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(context, ScanListAct.class);
        Intent intent = new Intent(context, RTCAlarmRcv4Beep.class);
        intent.setAction("BCL");

        intent.putExtra("bst", 0);
        // Request code 1 makes this broadcast PendingIntent separate from the code-0 one in
        // showAlarmNotification, although both carry the same intent.
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_watch_later_black_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.radar_small))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSound(null, AudioManager.STREAM_NOTIFICATION)
                        .setContentIntent(contentIntent)
                        .setDeleteIntent(pi)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM);

        if (text.contains(context.getString(R.string.id_found_short))) {
            builder.setColorized(true);
            builder.setColor(Color.GREEN);
        } else if (text.contains(context.getString(R.string.id_lost_short))) {
            builder.setColorized(true);
            builder.setColor(Color.RED);
        }

        // Fixed id 10: each alert replaces the previous alert.
        mNotificationManager.notify(10, builder.build());

    }

}
