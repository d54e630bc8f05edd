/*
 * Reports network state as an int: 1 when an active network exists and is both available and
 * connected, otherwise 0, including when there is no active network.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;

public abstract class ConnectivityUtil {

    public static int isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected())) {
            return 1;
        } else {
            return 0;
        }
    }
}
