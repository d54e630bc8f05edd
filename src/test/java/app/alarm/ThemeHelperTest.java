/*
 * Checks that every theme ThemeHelper can pick sets each attribute in COLOURS and RESOURCES. For
 * each choice, the test stores an index in the athp preferences and lets a ThemeHelper method
 * apply its theme to a ThemedActivity. It then takes the style that activity recorded and resolves
 * every attribute in a new theme built from that style alone. Plain, no-action-bar and dialog
 * themes are checked for indices 0 to 6, appearance themes for modes 0 and 1, and the alert dialog
 * style by its id.
 */
package app.alarm;

import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import gmin.app.personalradar.free.R;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every theme ThemeHelper applies sets every attribute the code resolves. */
@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {
    /**
     * Attributes read as colours; a resolved value of 0, which is also transparent black, counts
     * as unset.
     */
    private static final int[] COLOURS = {R.attr.alertsListColorActive, R.attr.alertsListColorPurchased,
            R.attr.alertsListPrimaryTextColor, R.attr.btnPrimary, R.attr.btnSuccessGreen, R.attr.destructiveRed,
            R.attr.home_action_background, R.attr.row_highlighted_txt_alert_color,
            R.attr.row_highlighted_txt_notfound_color, R.attr.row_txt_color, R.attr.textColorPrimary,
            R.attr.textColorPrimaryInverse, R.attr.text_color, R.attr.text_title};
    /**
     * Attributes read as resource references, where 0 means no resource.
     */
    private static final int[] RESOURCES = {R.attr.base_action_ctrl_bg, R.attr.baseline_share_24,
            R.attr.checkbox_resource, R.attr.ic_map_edit_24dp, R.attr.ic_ok, R.attr.ic_person_edit_24dp,
            R.attr.ic_person_edit_neg_24dp, R.attr.ic_person_findup_24dp, R.attr.map_gps_off, R.attr.map_gps_on,
            R.attr.play_white_res, R.attr.popupMenuBackground, R.attr.selectableItemBackground,
            R.attr.selectableItemBackgroundBorderless, R.attr.stop_white_res, R.attr.th_anim_Loading,
            R.attr.th_map_selectPosBtn_rdr};

    /** Keeps the style ThemeHelper sets last. */
    public static class ThemedActivity extends Activity {
        /**
         * The last id passed to setTheme; it stays 0 if no theme was set.
         */
        int style;

        @Override
        public void setTheme(int resid) {
            style = resid;
            super.setTheme(resid);
        }
    }

    /** Resolved in a theme of this style alone, so that the app's manifest theme fills no gap. */
    private static void assertAllSet(String theme, int style) {
        // newTheme starts empty, and applyStyle with force true lays on only this style and its
        // parents. So an attribute that only the manifest theme defines fails here.
        Resources.Theme alone = RuntimeEnvironment.getApplication().getResources().newTheme();
        alone.applyStyle(style, true);
        for (int attr : COLOURS) {
            // Each attribute is resolved on its own so that a failure names the theme and the
            // attribute; recycle returns each TypedArray after use.
            TypedArray value = alone.obtainStyledAttributes(new int[]{attr});
            assertNotEquals(theme + " " + attr, 0, value.getColor(0, 0));
            value.recycle();
        }
        for (int attr : RESOURCES) {
            TypedArray value = alone.obtainStyledAttributes(new int[]{attr});
            assertNotEquals(theme + " " + attr, 0, value.getResourceId(0, 0));
            value.recycle();
        }
    }

    private static void check(String kind, int index, String prefKey, Consumer<Activity> apply) {
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).get();
        // The index is written under the given key before apply runs, so the helper picks the
        // theme under test.
        activity.getSharedPreferences("athp", Context.MODE_PRIVATE).edit().putInt(prefKey, index).commit();
        apply.accept(activity);
        assertAllSet(kind + " " + index, activity.style);
    }

    @Test
    public void everyThemeSetsEveryResolvedAttribute() {
        // Seven indices, 0 to 6, share the key ati across the three helpers; the dialog helper
        // also takes the index as an argument.
        for (int i = 0; i < 7; i++) {
            final int index = i;
            check("plain", i, "ati", ThemeHelper::applyColorTheme);
            check("no action bar", i, "ati", ThemeHelper::applyThemeFromPrefs);
            check("dialog", i, "ati", a -> ThemeHelper.applyDialogColorTheme(a, index));
        }
        // Appearance themes use their own key, mati, with modes 0 and 1.
        for (int mode = 0; mode < 2; mode++) {
            check("appearance", mode, "mati", ThemeHelper::applyAppearanceTheme);
        }
        assertAllSet("alert dialog", R.style.PersonalRadar_AlertDialog);
    }
}
