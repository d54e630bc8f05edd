/*
 * Formats dates and times for display, following the system's 12/24-hour setting. formatDateTime
 * writes the date and appends the result of formatTime, which reads that setting again on each
 * call.
 */
package app.alarm;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Locale;

// DateTimeText - format date and time according to the Android Settings
public abstract class DateTimeText {
    /**
     * The date part is the day of month without a leading zero, the locale's short month name and
     * the four-digit year. Two spaces and the time text follow.
     */
    public static String formatDateTime(Context context, Calendar calendar) {
        if (is24HourClock(context))
            return
                String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar)
                + "  "
                + formatTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
            ;
        else if (calendar.get(Calendar.AM_PM) == Calendar.AM)
            return
                String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar)
                + "  "
                + formatTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
            ;
        else
            return
                String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar)
                + "  "
                + formatTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
            ;
    }

    /**
     * Only a stored value of exactly 12 means a 12-hour clock; any other value, or a missing
     * setting, counts as 24-hour.
     */
    public static boolean is24HourClock(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24) != 12;
        } catch (Settings.SettingNotFoundException e) {
            return true;
        }
    }

    /**
     * On a 24-hour clock only the minutes are zero-padded, so 7 and 5 give "7:05".
     */
    public static String formatTime(Context context, int hours, int minutes) {
        String timeText = "";
        if (is24HourClock(context)) {
            if (minutes < 10)
                timeText = hours + ":0" + minutes;
            else
                timeText = hours + ":" + minutes;
        } else {
            // The calendar only converts the hour to its 12-hour value and AM/PM; the date it
            // holds is not used. For example, 13:30 gives HOUR 1 and PM, so the result is "1:30
            // p".
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hours);
            c.set(Calendar.MINUTE, minutes);

            // Noon and midnight are shown as 12 on a 12-hour clock
            if (hours != 12 && hours != 0)
                timeText = c.get(Calendar.HOUR) + ":";
            else
                timeText = "12:";
            if (minutes < 10)
                timeText += "0" + minutes;
            else
                timeText += minutes;
            // The AM suffix is two spaces, the same length as " p", so AM and PM strings have
            // equal width.
            if (c.get(Calendar.AM_PM) == Calendar.AM)
                timeText += "  ";
            else
                timeText += " p";
        }
        return timeText;
    }
}
