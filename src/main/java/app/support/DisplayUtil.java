/*
 * Returns the default display's height in pixels as reported by Display.getSize, read through the
 * application context's WindowManager.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public abstract class DisplayUtil {

    public static int getScreenHeight(Activity activity) {

        Point size = new Point();
        WindowManager wm = (WindowManager)activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        return size.y;
    }
}
