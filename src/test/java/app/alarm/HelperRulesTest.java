/*
 * Checks, on Robolectric, the rules of the small app.alarm helpers: time and date text under the
 * 12/24-hour system setting, trial licence expiry, ad consent read from the TCF preference
 * strings, permission requests and their results, and alarm notifications. Each test drives a
 * helper with the fresh Activity made in start. Effects are read back through Robolectric shadows
 * (the last requested permission, the latest dialog, posted notifications) or set up first through
 * system settings and default shared preferences. The SDK level changed in one test is a static
 * field, so that test restores it in a finally block.
 */
package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;
import gmin.app.personalradar.free.R;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the small helpers the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    /**
     * One day in milliseconds, 86,400,000; because it is a long, products such as 184 * DAY (about
     * 1.59e10) do not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Activity activity;

    @Before
    public void start() {
        // A fresh activity per test, taken through create, start and resume by setup, gives the
        // helpers a Context and a window for dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void timeTextFollowsThe12Or24HourSetting() {
        // With TIME_12_24 unset the text is 24-hour; the hour has no leading zero and the minute
        // always has two digits.
        assertEquals("9:05", DateTimeText.formatTime(activity, 9, 5));   // no setting: 24 h
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("13:45", DateTimeText.formatTime(activity, 13, 45));

        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
        // In 12-hour text a morning time ends in two spaces and an afternoon time ends in a space
        // and p. So 13:07 becomes 1:07 p, 12:30 keeps 12 with p, and hour 0 reads as 12 with the
        // morning blank.
        assertEquals("9:05  ", DateTimeText.formatTime(activity, 9, 5));
        assertEquals("1:07 p", DateTimeText.formatTime(activity, 13, 7));
        assertEquals("12:30 p", DateTimeText.formatTime(activity, 12, 30));
        assertEquals("12:05  ", DateTimeText.formatTime(activity, 0, 5));
        // Only the tail of formatDateTime is checked: the year, then the same 12-hour time that
        // formatTime gives. The date part before it is left free.
        Calendar c = Calendar.getInstance();
        c.set(2027, Calendar.JANUARY, 5, 13, 7);
        assertTrue(DateTimeText.formatDateTime(activity, c).endsWith("2027  1:07 p"));
    }

    @Test
    public void theTrialKeyRunsForHalfAYearFromItsPurchaseOtherKeysEndAtTheirTime() {
        // A trial key runs from a purchase time for 183 days (see the expected end below). So a
        // purchase 182 days back is still running and one 184 days back has ended.
        String trial = TrialLicense.getTrialKey();
        long now = System.currentTimeMillis();
        TrialLicense licence = new TrialLicense();
        assertFalse(licence.isExpired(trial, now - 182 * DAY));
        assertTrue(licence.isExpired(trial, now - 184 * DAY));
        // For any other key, the time passed is the expiry itself: a day ahead is running and a
        // day back has ended. An empty key counts as expired even with a future time.
        assertFalse(licence.isExpired("other", now + DAY));
        assertTrue(licence.isExpired("other", now - DAY));
        assertTrue(licence.isExpired("", now + DAY));

        // The expected text is built with formatDateTime itself. A trial bought 10 days ago ends
        // at now - 10 + 183 days, which is 173 days from now; another key ends at the time it is
        // given.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(now - 10 * DAY + 183 * DAY);
        assertEquals(DateTimeText.formatDateTime(activity, end), TrialLicense.formatExpiry(activity, trial, now - 10 * DAY));
        end.setTimeInMillis(now + DAY);
        assertEquals(DateTimeText.formatDateTime(activity, end), TrialLicense.formatExpiry(activity, "other", now + DAY));
        // An ended trial and a null key both give empty text rather than a date.
        assertEquals("", TrialLicense.formatExpiry(activity, trial, now - 184 * DAY));
        assertEquals("", TrialLicense.formatExpiry(activity, null, now));
    }

    /**
     * Writes the four TCF strings and asks ConsentChecker. Each string is positional: character i
     * stands for purpose (or vendor) i + 1, and 1 means yes.
     */
    private boolean personalised(String purposes, String interests, boolean vendorConsent, boolean vendorInterest) {
        // 754 zeros put the vendor flag at index 754, which is vendor 755 in one-based numbering;
        // every vendor before it reads as no.
        String before = new String(new char[754]).replace('\0', '0');
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_PurposeLegitimateInterests", interests)
                .putString("IABTCF_VendorConsents", before + (vendorConsent ? "1" : "0"))
                .putString("IABTCF_VendorLegitimateInterests", before + (vendorInterest ? "1" : "0")).commit();
        return new ConsentChecker().canShowPersonalizedAdsFromResources(activity);
    }

    @Test
    public void personalisedAdsNeedConsentTo134AndEitherBasisFor27910() {
        // Full consent to all ten purposes, with vendor consent, is enough. The test name has
        // purposes 1, 3 and 4 needing consent, while 2, 7, 9 and 10 may rest on consent or on
        // legitimate interest.
        assertTrue(personalised("1111111111", "", true, false));
        assertFalse(personalised("1111111111", "", false, true));        // vendor 755 has no consent
        assertFalse(personalised("1101111111", "1111111111", true, true)); // purpose 3 refused
        // Purpose 7 is 0 for consent but 1 for legitimate interest. This passes only while the
        // vendor also has legitimate interest; the next line drops that and fails.
        assertTrue(personalised("1111110111", "0000001000", true, true));  // purpose 7 on legitimate interest
        assertFalse(personalised("1111110111", "0000001000", true, false));
        // The expectation is false, not an exception: a character missing past the string's end
        // must read as no.
        assertFalse(personalised("1111", "", true, false));                // too short for purpose 7
    }

    @Test
    public void permissionsAreAskedOnlyWhenMissingAndARefusalWarns() {
        ShadowActivity shadow = shadowOf(activity);
        // With true as the third argument, the call returns true yet requests nothing. With false
        // it asks through the activity under code 3894, and the shadow records that last request.
        assertTrue(PermissionHelper.requestPermissions(activity, 12, true));
        assertNull(shadow.getLastRequestedPermission());

        assertTrue(PermissionHelper.requestPermissions(activity, 6, false));
        assertEquals(3894, shadow.getLastRequestedPermission().requestCode);
        // Once both location permissions are granted, group 12 has nothing left to ask: it returns
        // false and the last request stays the earlier 3894. Group 11 still asks, under 3892.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(PermissionHelper.requestPermissions(activity, 12, false));
        assertEquals(3894, shadow.getLastRequestedPermission().requestCode);
        assertTrue(PermissionHelper.requestPermissions(activity, 11, false));   // background location still missing
        assertEquals(3892, shadow.getLastRequestedPermission().requestCode);

        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        int ok = PackageManager.PERMISSION_GRANTED;
        int refused = PackageManager.PERMISSION_DENIED;
        // The result is 0 when everything came back granted, or when the code (77) is not one the
        // helper handles. A refusal under 3892 gives 1 and shows a warning dialog; until then
        // there is no latest dialog.
        assertEquals(0, PermissionHelper.handlePermissionResult(activity, new Handler(), 3892, asked, new int[] {ok, ok}));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, PermissionHelper.handlePermissionResult(activity, new Handler(), 77, asked, new int[] {ok, refused}));
        assertEquals(1, PermissionHelper.handlePermissionResult(activity, new Handler(), 3892, asked, new int[] {ok, refused}));
        // The warning is identified by its d_conf_title view carrying the service_permissions
        // text.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.service_permissions),
                ((TextView) warning.findViewById(R.id.d_conf_title)).getText().toString());
    }

    @Test
    public void beforeAndroid13TheBasicPermissionsLeaveOutNearbyDevices() {
        // Grants the basic permissions, leaving out the nearby-devices one.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(PermissionHelper.requestPermissions(activity, 10, true));   // Android 15: nearby devices missing
        // SDK_INT is a static field shared by every test in the process. It is lowered to 31 for
        // one call and put back in finally even if the assert fails. At 31 the missing
        // nearby-devices permission is not asked, so the call returns false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 31);
        try {
            assertFalse(PermissionHelper.requestPermissions(activity, 10, true));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void eachAlarmAlertShowsItsOwnText() {
        // The notification read back under id 10 must carry the second alert's text, not the
        // first, and its colour must be Color.RED.
        AlarmNotifier notifier = new AlarmNotifier();
        notifier.showAlarmAlert(activity, "Radar", "Anna " + activity.getString(R.string.id_found_short));
        notifier.showAlarmAlert(activity, "Radar", "Anna " + activity.getString(R.string.id_lost_short));
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(10);
        assertEquals("Anna " + activity.getString(R.string.id_lost_short), shadowOf(shown).getContentText().toString());
        assertEquals(Color.RED, shown.color);
    }
}
