/*
 * Builds the osmdroid directory path under the first external cache directory reported for this
 * app.
 */
package app.alarm;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;

public abstract class MapStorage {

    public static String getMapBasePath(Context context) {
        String ret = String.valueOf(ContextCompat.getExternalCacheDirs(context)[0]);
        ret += File.separator + "osmdroid";
        return ret;
    }

}
