/*
 * Requests groups of Android runtime permissions and checks the outcome. requestPermissions maps a
 * numeric type to one of the permission arrays and skips entries that do not apply on the running
 * API level. If anything is missing, it asks the system for the whole array under request code
 * 3892, or 3894 for notifications. handlePermissionResult is meant to be fed the activity's
 * permission callback. It reacts only to those two codes and shows a warning dialog when a counted
 * permission was refused.
 */
package app.alarm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

// PermissionHelper - gets permissions from the user
public abstract class PermissionHelper {

    /**
     * Used for type 10 below API 33. The two storage entries are skipped by requestPermissions
     * above API 27.
     */
    static String[] basicPermissions = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.CHANGE_NETWORK_STATE",
        "android.permission.ACCESS_WIFI_STATE",
        "android.permission.CHANGE_WIFI_STATE",
        "android.permission.CHANGE_WIFI_MULTICAST_STATE",
        "android.permission.VIBRATE",
        "android.permission.WAKE_LOCK",
        "android.permission.RECEIVE_BOOT_COMPLETED"
    };
    /**
     * Replaces basicPermissions for type 10 from API 33 on.
     */
    static String[] nearbyWifiPermissions = {
        "android.permission.NEARBY_WIFI_DEVICES",
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.CHANGE_NETWORK_STATE",
        "android.permission.ACCESS_WIFI_STATE",
        "android.permission.CHANGE_WIFI_STATE",
        "android.permission.CHANGE_WIFI_MULTICAST_STATE",
        "android.permission.VIBRATE",
        "android.permission.WAKE_LOCK",
        "android.permission.ACCESS_BACKGROUND_LOCATION",
        "android.permission.RECEIVE_BOOT_COMPLETED"
    };
    final static String[] locationPermissions = {
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION"
    };
    static String[] backgroundLocationPermissions = {
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_BACKGROUND_LOCATION"
    };
    final static String[] contactsPermissions = {
        "android.permission.READ_CONTACTS"
    };
    final static String[] notificationPermissions = {
        "android.permission.POST_NOTIFICATIONS"
    };

    // Handle the given permission result.
    public static int handlePermissionResult(Activity referrer, Handler handler, int requestCode, String[] permissions,
        int[] grantResults) {

        // These are the two codes requestPermissions uses; any other code returns 0 without
        // inspecting the results.
        if (requestCode == 3892 || requestCode == 3894) {

            // Set retVal to 1 to show the warning if any permission is missing
            int retVal = 0;
            for (int i = 0; i < permissions.length; i ++) {
                // grantResults is read at the same index as permissions. A refused
                // background-location permission is not counted below API 29, where it is not a
                // separate runtime permission. Empty arrays leave retVal at 0.
                if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !permissions[i].equals("android.permission.ACCESS_BACKGROUND_LOCATION")) && grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    retVal = 1;
                }
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                PackageManager packageManager = referrer.getPackageManager();
            }
            // Show a warning if any of the permissions was refused
            if (retVal == 1) {
                // The dialog callback does nothing further, so the caller must use the returned 1
                // for any follow-up.
                ThemeHelper.showConfirmDialog(referrer, referrer.getString(R.string.service_permissions), null, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        return false;
                    }
                });
            }

            return retVal;
        }

        return 0;
    }

    // Request the given kind of permissions. Returns true iff any of the permissions were missing;
    // with dryRun set nothing is requested.
    public static boolean requestPermissions(Activity referrer, int permissionsType, boolean dryRun) {
        // Only types 1, 6, 10, 11 and 12 select an array. The loop below needs one of them.
        String[] requestPermissions = null;
        int requestCode = 3892;
        switch (permissionsType) {
            case 1:
                requestPermissions = contactsPermissions;
                break;
            case 6:
                requestPermissions = notificationPermissions;
                requestCode = 3894;
                break;
            case 10:
                requestPermissions = basicPermissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    requestPermissions = nearbyWifiPermissions;
                break;
            case 11:
                requestPermissions = backgroundLocationPermissions;
                break;
            case 12:
                requestPermissions = locationPermissions;
                break;
        }

        boolean permissionShowRationale = false;
        boolean permissionMissing = false;
        for (int i = 0; i < requestPermissions.length; i ++) {
            // Storage permissions are not checked above API 27 (O_MR1).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && (requestPermissions[i].equals("android.permission.READ_EXTERNAL_STORAGE") || requestPermissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")))
                continue;
            // ACCESS_BACKGROUND_LOCATION exists as a separate permission only from API 29 (Q), so
            // it is not checked earlier.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (requestPermissions[i].equals("android.permission.ACCESS_BACKGROUND_LOCATION")))
                continue;
            boolean granted = ContextCompat.checkSelfPermission(referrer, requestPermissions[i]) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(referrer, requestPermissions[i]))
                    permissionShowRationale = true;
                // A missing background-location permission sets both flags, so it always leads to
                // a request when dryRun is false.
                if (requestPermissions[i].equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                    permissionShowRationale = true;
                    permissionMissing = true;
                } else
                    permissionMissing = true;
            }
        }
        if (permissionShowRationale || permissionMissing)
        {
            if (!dryRun) {
                // The whole array is passed, including entries already granted or skipped above.
                // For type 12 with coarse granted and fine refused, both are requested and the
                // method returns true.
                ActivityCompat.requestPermissions(referrer, requestPermissions, requestCode);
            }
        }
        // Reflects only permissions checked above. With dryRun set this tells the caller whether a
        // real call would prompt, without showing anything.
        return permissionMissing;
    }
}
