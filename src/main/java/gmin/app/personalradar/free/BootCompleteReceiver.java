/*
 * When it receives a broadcast, writes 0 to "scs", the stopped state, so the next AlarmReceiver
 * tick stops the service and ends its alarm chain.
 */
package gmin.app.personalradar.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context_, Intent intent) {
        // nothing to p2p on start - stopped
        SharedPreferences pref_ = context_.getSharedPreferences("japf", 0);
        SharedPreferences.Editor editor = pref_.edit();
        editor.putInt("scs", 0);  // 0 - stopped
        // commit writes synchronously, before onReceive returns.
        editor.commit();
    }
} // class BootCompleteReceiver  extends BroadcastReceiver
