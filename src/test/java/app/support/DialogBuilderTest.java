/*
 * Checks two dialog paths on Robolectric. ThemeHelper.showPopupMenu is checked through the popup
 * window it shows and the message it posts when an option is clicked. AppRater.openStoreListing is
 * checked through the intent it starts when no store app is there.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.alarm.ThemeHelper;
import gmin.app.personalradar.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {

    @Test
    public void popupMenuShowsItsLabelDimmedAndPostsTheClickedId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda store the arg1 of the posted message.
        int[] posted = {0};
        ThemeHelper.showPopupMenu(activity, activity.getWindow().getDecorView(), "Share",
                msg -> { posted[0] = msg.arg1; return true; });

        // The shadow application keeps the latest PopupWindow shown, which is how the test reaches
        // it; showPopupMenu returns no reference to it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("Share", ((TextView) content.findViewById(PopupIds.messageViewId)).getText().toString());
        // The dim amount sits on the layout params of the popup's container, which is the parent
        // of its content view.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ((View) content.getParent()).getLayoutParams();
        assertEquals(0.71f, lp.dimAmount, 1e-6f);   // theme index 0 is below 4

        content.findViewById(R.id.m_opt_b_remove).performClick();
        // The click's result travels through the main looper. Until idle runs it, the popup may
        // still show and posted stays 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertEquals(R.id.m_opt_b_remove, posted[0]);
    }

    @Test
    public void withoutTheStoreAppTheBrowserOpensTheDevelopersPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // There is no store app to resolve here, so the started intent's data is the developer
        // page URL resource followed by the name.
        new AppRater().openStoreListing(activity, "Dev", true);
        assertEquals(activity.getString(StoreUrlIds.developerStoreUrlRes) + "Dev",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
