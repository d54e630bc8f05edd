package gmin.app.personalradar.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.AttributionSource;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.Process;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** What a user who allows everything the app asks for would have granted (runtime permissions and system settings). */
public final class UserGrants {
    private UserGrants() {
    }

    public static void allowAll(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Settings.System.canWrite asks the app-op that the "modify system settings" screen sets
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // Full-screen intents: the settings screen sets the app-op, which the system's notification
        // service reads for canUseFullScreenIntent; the host's service has no answer of its own (false)
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_USE_FULL_SCREEN_INTENT,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class,
                ReflectionHelpers.createDelegatingProxy(INotificationManager.class, new FullScreenIntentAnswer(appOps)));
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
    }

    /** The part of the system's notification service that answers canUseFullScreenIntent. */
    public static final class FullScreenIntentAnswer {
        private final AppOpsManager appOps;

        FullScreenIntentAnswer(AppOpsManager appOps) {
            this.appOps = appOps;
        }

        public boolean canUseFullScreenIntent(AttributionSource source) {
            return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_USE_FULL_SCREEN_INTENT,
                    source.getUid(), source.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
    }
}
