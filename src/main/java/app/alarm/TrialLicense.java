/*
 * Works out expiry times for keyed licences and checks them. For the trial key, the stored value
 * is a start time and the trial period is added to it; any other key's value is already the
 * expiry. formatExpiry and isExpired share the same null, empty and past-time rules.
 */
package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.personalradar.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

    public class TrialLicense {

        // trial period added to the stored start time: 183 days
        private static String trialPrefKey = "adb.181";

        public static String getTrialKey() {
            return trialPrefKey;
        }

        /**
         * Returns "" for a null or empty key or a past expiry, and a formatted date otherwise. For
         * the trial key with a start of 0, the expiry is 183*86,400,000 = 15,811,200,000 ms, a
         * time long past, so the result is "".
         */
        public static String formatExpiry(Context context, String key, long expiry) {
            if (key == null || key.isEmpty()) {
                return "";
            }
            if (key.equals(trialPrefKey)) {
                expiry += 183L * 24L * 60L * 60L * 1000L;
            }

            long now = System.currentTimeMillis();
            if (expiry < now) return "";

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(expiry);
            String date = DateTimeText.formatDateTime(context, calendar);
            return date;
        }

        /**
         * Reads the preferences file named after the package. If no trial start is stored, the
         * expiry becomes 0 + 183 days, which is in the past, so the result falls back to firstRun
         * < 1. firstRun defaults to 1, so a fresh install with neither key gets false.
         */
        public static boolean isAccessAllowed(Context context) {
            SharedPreferences japf = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            long firstRun = japf.getLong(context.getString(R.string.firstRun), 1);
            long trialExpiry = 0L;
            if (0L < japf.getLong(trialPrefKey, 0) + (183L * 24L * 60L * 60L * 1000L)) {
                trialExpiry = japf.getLong(trialPrefKey, 0) + (183L * 24L * 60L * 60L * 1000L);
            }

            long now = System.currentTimeMillis();

            if (trialExpiry < now) {
                return firstRun < 1;
            }

            return true;
        }

        /**
         * Gives the opposite of formatExpiry's non-empty result: it returns true for a null or
         * empty key or a past expiry.
         */
        public boolean isExpired(String key, long expiry) {
            if (key == null || key.isEmpty()) {
                return true;
            }
            if (key.equals(trialPrefKey)) {
                expiry += 183L * 24L * 60L * 60L * 1000L;
            }

            long now = System.currentTimeMillis();
            if (expiry < now) return true;

            return false;
        }

        public List getTrialKeys() {
            List ret = new ArrayList();
            ret.add(getTrialKey());

            return ret;
        }

    }
