/*
 * Forwards alarm broadcasts with action BTK or BCL to ServiceBeep as a foreground service start.
 * It copies the action and, when present, the bst int extra; other actions are ignored.
 */
package gmin.app.personalradar.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class RTCAlarmRcv4Beep extends BroadcastReceiver {

	String className = getClass().getName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// A broadcast without an action is dropped before any comparison.
		if (intent.getAction() == null) return;

		if (intent.getAction().equals("BTK") || intent.getAction().equals("BCL")) {

			/* create service intent */
			Intent theIntent = new Intent(context, ServiceBeep.class);
			theIntent.setAction(intent.getAction());

			if (intent.hasExtra("bst"))
				theIntent.putExtra("bst",intent.getIntExtra("bst",-1));

			// Only BTK takes the wake lock, and it does so before the service is started.
			if (intent.getAction().equals("BTK")) ServiceBeep.acquireWakeLock(context);
			else if (intent.getAction().equals("BCL")) {}

			/* forward the action to the beep service */
			ContextCompat.startForegroundService(context, theIntent);
		}
	}

}
