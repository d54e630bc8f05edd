package gmin.app.personalradar.free.lcscr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.time.Duration;
import gmin.app.personalradar.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActLockScreenGeneratedTest {

    @Test
    public void tapOnContentTogglesControls() {
        ActLockScreenGenerated a = Robolectric.buildActivity(ActLockScreenGenerated.class).setup().get();
        View controls = a.findViewById(R.id.fullscreen_content_controls);
        View content = a.findViewById(R.id.fullscreen_content);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, controls.getVisibility());   // hidden shortly after start
        content.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, controls.getVisibility());
        content.performClick();
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void closeButtonClosesTheSecondLockScreen() {
        ActLockScreenNotyfication2 a = Robolectric.buildActivity(ActLockScreenNotyfication2.class).setup().get();
        a.findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing());
    }
}
