/*
 * An abstract IntentService base whose constructor passes null as the worker-thread name, leaving
 * the work handling to subclasses.
 */
package app.alarm;

import android.app.IntentService;

public abstract class AlarmService extends IntentService {

	protected AlarmService() {
		super(null);
	}

}
