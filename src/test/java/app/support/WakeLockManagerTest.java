/*
 * Checks WakeLockManager under Robolectric: it returns no lock without the WAKE_LOCK permission, a
 * held lock once the permission is granted, and a freed lock after release.
 */
package app.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.PowerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeLockManagerTest {

    @Test
    public void holdsTheLockOnlyWithThePermissionAndFreesIt() {
        Application app = RuntimeEnvironment.getApplication();
        WakeLockManager manager = new WakeLockManager();
        // The same tag is used before and after the grant, so the permission is the only
        // difference between the two calls.
        assertNull(manager.acquireWakeLock(app, "t:1"));   // WAKE_LOCK not granted

        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        PowerManager.WakeLock lock = manager.acquireWakeLock(app, "t:1");
        assertTrue(lock.isHeld());
        manager.releaseWakeLock(app, lock);
        assertFalse(lock.isHeld());
    }
}
