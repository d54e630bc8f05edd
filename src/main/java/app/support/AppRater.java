/*
 * Sends the user to a store page for this app or for a developer, and shows the installed version
 * name in a TextView. openStoreListing first tries a market: URI pinned to the com.android.vending
 * activity that resolves it. Only if no such activity is found does it fall back to a URL built
 * from a string resource.
 */
package app.support;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import java.util.List;

public class AppRater {

    public void openStoreListing(Activity activity, String developerName, boolean isDeveloperListing) {

        if (activity == null) {
            return;
        }
        // A null developer name becomes empty so the concatenations below never append "null".
        if ((developerName == null) || (developerName.isEmpty())){
            developerName = "";
        }
        Intent intent;
        if (isDeveloperListing) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:" + developerName));
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));
        }
        boolean appStorePresent = false;
        final PackageManager pm = activity.getPackageManager();
        // Lists every activity able to handle the market: URI; only the one from
        // com.android.vending is used.
        final List<ResolveInfo> otherApps = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp: otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                ActivityInfo info = otherApp.activityInfo;
                ComponentName name = new ComponentName(info.applicationInfo.packageName, info.name);
                // These flags launch the store in its own task, reset that task if needed and
                // clear activities above the target.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(name);
                appStorePresent = true;
                activity.startActivity(intent);
                break;
            }
        }
        // Without the store app, the browser fallback uses the resource URL plus the developer or package name.
        if (!appStorePresent) {

            if (isDeveloperListing) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(StoreUrlIds.developerStoreUrlRes) + developerName)));
            }
            else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(StoreUrlIds.appStoreUrlRes) + activity.getPackageName())));
            }
        }
    }

    /**
     * Writes the package's versionName into the view; if the package lookup fails or no
     * PackageManager is returned, the view keeps its current text.
     */
    public void showVersionName(Context context, TextView versionView) {

        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                versionView.setText(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // Intentionally empty
            }
        }
    }
}
