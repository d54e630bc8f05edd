/*
 * Checks whether the device can send SMS and, if so, opens a messaging app with the recipient and
 * text already filled in.
 */
package app.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

// SmsHelper - small functions for sending SMS messages
public abstract class SmsHelper {
    public static boolean isSmsCapable (Context context) {
        TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service means SMS is treated as unavailable.
        if (tm == null)
          return false;
        return tm.isSmsCapable();
    }

    // Opens the SMS app with the given address and text filled in
    public static void sendSms(Activity activity, String address, String text) {
        // On devices without SMS the call returns silently, with no feedback to the user.
        if (isSmsCapable(activity.getApplicationContext()))
        {
            Uri uri = Uri.parse("smsto:" + address);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            // The text goes under both the "sms_body" and EXTRA_TEXT keys, so apps that read
            // either one see it.
            smsIntent.putExtra ("sms_body", text);
            smsIntent.putExtra ("android.intent.extra.TEXT", text);
            activity.startActivity(smsIntent);
        }
    }
}
