/*
 * Answers a device check with a fixed value: isEnabled returns false for every context.
 */
package app.support;

import android.content.Context;

public class DeviceCheck {

    public boolean isEnabled(Context context) {

        return false;
    }
}
