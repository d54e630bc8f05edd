/*
 * Wraps PowerManager for battery-optimization status, the exemption request screen and a partial
 * wake lock. acquireWakeLock and releaseWakeLock form a pair, and both need the WAKE_LOCK
 * permission: without it acquire returns null and release returns early.
 */
package app.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class WakeLockManager {

    public boolean isIgnoringBatteryOptimizations(Activity activity) {

        PowerManager pm = (PowerManager)activity.getApplicationContext().getSystemService(activity.POWER_SERVICE);
        if (pm != null) {

            String name = activity.getApplicationContext().getPackageName();
            return pm.isIgnoringBatteryOptimizations(name);
        }
        // With no PowerManager available, the app is treated as already exempt.
        return true;
    }

    public void requestBatteryOptimizationExemption(Activity activity) {

        Intent intent = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The system request screen needs the app's package as a package: URI in the intent data.
        intent.setData(Uri.parse("package:" + activity.getApplicationContext().getPackageName()));
        activity.startActivity(intent);
    }

    public PowerManager.WakeLock acquireWakeLock(Context context, String tag) {

        if (context.checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        if (wl != null) {
            try {
                // Without reference counting, one release frees the lock however many times it was
                // acquired; acquire has no timeout, so the lock stays held until it is released.
                wl.setReferenceCounted(false);
                wl.acquire();
                return wl;
            }
            catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void releaseWakeLock(Context context, PowerManager.WakeLock wakeLock) {

        if (context.checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (wakeLock != null) {
            try {
                wakeLock.release();
            }
            catch (Exception e) {
            }
        }
    }
}
