/*
 * A foreground service that turns each start intent's action into a message handled on its own
 * HandlerThread. Every start command first rebuilds the notification from the "scs" preference and
 * Wi-Fi state. "P2PBgSrvc2:start" starts or re-arms the static WidgetAnimator and starts the scan
 * beep. "P2PBgSrvc2:stop" stops the scanner, removes the notification and channel, and stops the
 * service. Static helpers manage one shared wake lock.
 */
package gmin.app.personalradar.free;

import app.support.WakeLockManager;

import app.alarm.SettingsStore;
import app.alarm.WidgetAnimator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class P2PBgService2 extends Service {
	private ServiceHandler handler;
	private Looper looper;
	private String action;
    private String pendingTag = null;
    /**
     * Static, so the scanner thread outlives a service instance; null means none is running.
     */
    private static WidgetAnimator scanner;
   	private static boolean stopRequested;
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Posts notification 15 on the silent "Personal Radar" channel, then promotes the service with
	 * the same id so one notification is shown. The text is "running" when "scs" is 1 and Wi-Fi is
	 * on, "wifi off !" when "scs" is 1 and Wi-Fi is off, and "inactive" otherwise. Failures of
	 * startForeground are printed and not rethrown.
	 */
	private void showForegroundNotification(Context ctx) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notificationChannelId = "Personal Radar";
			CharSequence name = ctx.getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
			channel.setShowBadge(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				channel.setAllowBubbles(false);
				}
			channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			NotificationManagerCompat.from(ctx).createNotificationChannel(channel);
			}
		int iconId;
		String statusText;
		// Tapping the notification opens ScanListAct.
		PendingIntent showIntent = PendingIntent.getActivity(ctx, 1, new Intent(ctx, ScanListAct.class), PendingIntent.FLAG_IMMUTABLE);
		int scanState = getSharedPreferences("japf", MODE_PRIVATE).getInt("scs", 0);
		if(scanState == 1) {
			WifiManager wMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (true == wMgr.isWifiEnabled()) {
				statusText = ctx.getString(R.string.notification_running);
				iconId = R.drawable.traffic_white_24dp;
				}
			else {
				statusText = ctx.getString(R.string.wifi_off) + " !";
				iconId = R.drawable.wifi_off_white_24dp;
				}
        	}
		else {
			statusText = ctx.getString(R.string.inactive);
			iconId = R.drawable.inactive_white_24dp;
			}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "Personal Radar")
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), iconId))
				.setSmallIcon(iconId)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(statusText)
				.setPriority(Notification.PRIORITY_LOW)
				.setContentIntent(showIntent)
				.setSound(null, AudioManager.STREAM_NOTIFICATION)
				.setOngoing(false)
				.setOnlyAlertOnce(true)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("Personal Radar");
			}
		Notification notification = builder.build();
		notificationManager.notify(15, notification);
		try {
			startForeground(15, notification);
			} catch(Exception fssEx) {fssEx.printStackTrace();}
		}

	/**
	 * Fixed tag passed to WakeLockManager when acquiring.
	 */
	public static String getWakeTag() {
		return "prns:4a6KRY9a";
		}

	/**
	 * Releases only a lock that is still held, then drops the reference so acquireWakeLock creates
	 * a new one.
	 */
	public static void releaseWakeLock(Context context) {
		if (wakeLock != null && wakeLock.isHeld()) {
			new WakeLockManager().releaseWakeLock(context, wakeLock);
			wakeLock = null;
			}
		}

	/**
	 * Keeps a held lock rather than stacking a second one. The priority change applies to the
	 * calling thread every time, even when no new lock is taken.
	 */
	public static void acquireWakeLock(Context context) {
		if (wakeLock == null || wakeLock.isHeld() == false) {
			wakeLock = new WakeLockManager().acquireWakeLock(context, getWakeTag());
			}
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}

	/**
	 * Runs on the service's HandlerThread, so the up to 7-second wait in stopScanThread does not
	 * block the main thread. Actions other than the ones listed are ignored.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
			}

		@Override
		public void handleMessage(Message msg) {
			int stp = msg.arg1;
			String action = (String) msg.obj;   // the action of this message's own start request
			if (action == null) {}
			else if (action.equals("P2PBgSrvc2:gst")) {}
			else if (action.equals("P2PBgSrvc2:start")) {
				stopRequested = false;
				startScanThread();
				startScanBeep(getApplicationContext());
				}
			else if (action.equals("P2PBgSrvc2:stop")) {
				// The scanner is stopped before stopSelf so that onDestroy, which releases the
				// wake lock, runs after the thread has ended or the wait has run out.
				stopScanThread();
				stopRequested = true;
				try {
					NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
					notificationManager.cancel(15);
					notificationManager.deleteNotificationChannel("Personal Radar");
					}
				catch(Exception ee) {}
				stopSelf();
				}
			}

		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts a sticky service; there is no action to
		// run then, so no restart is requested.
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
			}
		action=intent.getAction();
		showForegroundNotification(getApplicationContext());
		// obtainMessage returns zeroed fields, so arg1 stays 0 when there is no "stp" extra; arg2
		// is -1 when "db" is missing.
		Message msg = handler.obtainMessage();
		msg.obj = action;
		msg.arg2 = intent.getIntExtra("db", -1);
		if(intent.hasExtra("stp")){
			msg.arg1 = intent.getIntExtra("stp", -1);
			}
		handler.sendMessage(msg);
		return START_STICKY;
		}
   
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
		}

	@Override
	public void onCreate() {
		// Messages are handled in order on this single thread, so a stop queued after a start runs
		// after it.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
		thread.start(); 
		looper=thread.getLooper();
		handler = new ServiceHandler(looper);
		}

	@Override
	public void onDestroy() {
		NotificationManagerCompat.from(getApplicationContext()).cancel(15);
		NotificationManagerCompat.from(getApplicationContext()).deleteNotificationChannel("Personal Radar");
		P2PBgService2.releaseWakeLock(getApplicationContext());
		// quitSafely lets messages already due be handled before the looper ends.
		looper.quitSafely();
	}



	/**
	 * Creates and starts the scanner in mode 0 only when none exists, then switches it to mode 1
	 * and calls releaseController. A second start therefore reuses the running thread. If
	 * construction throws, nothing starts.
	 */
	private void startScanThread() {
		if (scanner == null) {
			try {
				scanner = new WidgetAnimator(getApplicationContext());
				} catch(Exception ee) {return;}
			scanner.setMode((byte)0);
			scanner.start();
			}
		if (scanner != null) {
			scanner.setMode((byte)1);
			}
		scanner.releaseController();
		}

	/**
	 * Asks the thread to end through mode 0, requestStop and interrupt, then polls isAlive. The
	 * reference is dropped even if the thread is still alive after the wait, so a later start
	 * creates a new one.
	 */
	private void stopScanThread() {
		if (scanner != null) {
			scanner.setMode((byte)0);
			scanner.requestStop();
			scanner.interrupt();
			long ts=System.currentTimeMillis();
			// wait up to 7 s for the scanner thread to end
			while (true) {
				if (System.currentTimeMillis() - ts >= 7 * 1000) {
					break;
					}
				if(!scanner.isAlive()) {
					break;
					}
				}
			scanner = null;
		}
	}
	
	/**
	 * A stored sound path of "0" skips the beep. The ServiceScanBeep wake lock is taken before its
	 * service starts with action "BPT".
	 */
	public void startScanBeep(Context ctx) {
		String path=SettingsStore.getValue(ctx, ctx.getString(R.string.activity_sound_path));
		if(path.equals("0")) return;
		ServiceScanBeep.acquireWakeLock(ctx);
		Intent svcIntent=new Intent(ctx, ServiceScanBeep.class);
		svcIntent.setAction("BPT");
		ContextCompat.startForegroundService(ctx, svcIntent);
		}


}
