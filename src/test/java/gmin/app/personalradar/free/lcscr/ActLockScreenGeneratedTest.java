/*
 * Tests two lock-screen activities. In ActLockScreenGenerated, the controls are hidden soon after
 * start, reappear after a tap on the content, and hide again at once on a second tap. In
 * ActLockScreenNotyfication2, the close button finishes the activity, leaves a manual
 * screen-brightness mode unchanged and sends "BCL" to RTCAlarmRcv4Beep.
 */
package gmin.app.personalradar.free.lcscr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import java.time.Duration;
import java.util.List;
import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.RTCAlarmRcv4Beep;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActLockScreenGeneratedTest {

    @Test
    public void tapOnContentTogglesControls() {
        ActLockScreenGenerated a = Robolectric.buildActivity(ActLockScreenGenerated.class).setup().get();
        View controls = a.findViewById(R.id.fullscreen_content_controls);
        View content = a.findViewById(R.id.fullscreen_content);
        // The controls are hidden by a delayed action, so the clock is advanced 200 ms before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, controls.getVisibility());   // hidden shortly after start
        content.performClick();
        // Showing the controls is delayed, so 400 ms is let pass after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, controls.getVisibility());
        content.performClick();
        // No idling here: hiding on the second tap must happen at once.
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void closeButtonClosesTheSecondLockScreenWhichStopsTheBeepAndKeepsTheBrightnessMode() {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // The mode is set to manual beforehand, so the check after closing shows it was kept.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        ActivityController<ActLockScreenNotyfication2> c = Robolectric.buildActivity(ActLockScreenNotyfication2.class).setup();
        c.get().findViewById(R.id.btn_close).performClick();
        assertTrue(c.get().isFinishing());
        // Pause and stop run before the checks, so a change made in those callbacks would also be
        // caught.
        c.pause().stop();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();   // to the beep receiver
        // Only the last broadcast is checked: it must be "BCL" aimed at the beep receiver.
        assertEquals(RTCAlarmRcv4Beep.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
        assertEquals("BCL", sent.get(sent.size() - 1).getAction());
    }
}
