/*
 * Shows a screen over the lock screen that lists the active alarms, one row each with an icon and
 * a coloured title. onCreate calls setupLockWindow and sets the theme before super.onCreate and
 * setContentView, so the window flags and feature apply before the content exists. Each onResume
 * rebuilds the list from AlarmStore and hides the navigation bar. Between onStart and onStop a
 * local broadcast receiver rebuilds the list on each refresh action. On stop the activity sends a
 * "BCL" broadcast to RTCAlarmRcv4Beep and releases the wake lock, which it takes only when the
 * screen was off at creation.
 */
package gmin.app.personalradar.free.lcscr;

import app.alarm.AlarmRow;
import app.alarm.AlarmStore;
import app.alarm.DatabaseHelper;
import app.alarm.ThemeHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.RTCAlarmRcv4Beep;

import java.util.ArrayList;

public class ActLockScreenNotyfication extends ComponentActivity {

    /**
     * Set only when setupLockWindow finds the screen off; released in onStop.
     */
    PowerManager.WakeLock wakeLock = null;
    ActLockScreenNotyfication.RefreshReceiver refreshReceiver;
    private long startTime = 0L;
    /**
     * Carries the delayed second pass of hiding the navigation bar.
     */
    private final Handler hideHandler = new Handler(Looper.myLooper());
    private View contentView;
    private Handler handler;

    /**
     * Repeats the hide from hideNavigationBar, so a bar shown again within the delay is hidden
     * once more.
     */
    private final Runnable hideNavigationTask = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                contentView.getWindowInsetsController().hide(
                    WindowInsets.Type.navigationBars());
            } else {
                // Older API versions
                contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation
                );
            }
        }
    };

    private void hideNavigationBar() {
        // Hide UI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentView.getWindowInsetsController().hide(
                WindowInsets.Type.navigationBars());
        } else {
            // Older API versions
            contentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation
            );
        }

        // Earlier posts are not removed, so rapid taps queue one extra run each.
        hideHandler.postDelayed(hideNavigationTask, 1000);
    }

    /**
     * Clears bl_linear and adds one row per shown alarm. The icon is a square of 0.8 × dimen v,
     * truncated to int; for example, 50 px gives 40 px. The same three LayoutParams objects are
     * passed to every row.
     */
    private void loadNotifications() {
        AlarmRow alarmRow;
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        ArrayList<AlarmRow> resultList;
        LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams
            ((int)(1.0*getResources().getDimensionPixelSize(R.dimen.v)*0.8),
            (int)(1.0*getResources().getDimensionPixelSize(R.dimen.v)*0.8));
        paramsImg.setMargins(0, 0,
        getResources().getDimensionPixelSize(R.dimen.x), 0);
        paramsImg.gravity=Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTV.setMargins(getResources().getDimensionPixelSize(R.dimen.xs),
        getResources().getDimensionPixelSize(R.dimen.xxs),
        getResources().getDimensionPixelSize(R.dimen.xxl),
        getResources().getDimensionPixelSize(R.dimen.xxs));
        paramsTV.gravity=Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        //row layout of one alarm
        ViewGroup rowLayout;
        //hide prototype of notification layout
        findViewById(R.id.alarm_n).setVisibility(View.GONE);
        //clear actual bells
        ((LinearLayout) findViewById(R.id.bl_linear)).removeAllViews();
        //get bells
        ArrayList<AlarmRow> alarms=AlarmStore.listAlarms(this, dbHelper);
        // With no list, the container stays empty, because it was already cleared above.
        if( alarms==null){ dbHelper.close();
        return; }
        //build one row per alarm
        for(int i= 0; i < alarms.size(); i++) {
            alarmRow = alarms.get(i);
            alarmRow.getId();
            rowLayout =new LinearLayout(this);
            ImageView notyfyIcon = new ImageView(this);
            //skip inactive alarms
            if(alarmRow.getValues().getAsInteger(getString(R.string.ST))==0) continue;
            int backgrColor=ThemeHelper.getThemeAttrColor(this,R.attr.btnPrimary);
            //for time until display
            if(alarmRow.getValues().getAsInteger(getString(R.string.REPTYPE))==0){
                notyfyIcon.setImageResource(R.drawable.anim_notify_time_until);
                ThemeHelper.getThemeAttrColor(this,R.attr.btnPrimary);
                continue;
                //for events
            } else if(alarmRow.getValues().getAsInteger(getString(R.string.REPTYPE))==1){
                notyfyIcon.setImageResource(R.drawable.anim_notify_event);
                backgrColor=ThemeHelper.getThemeAttrColor(this,R.attr.destructiveRed);
                //for birthday
            } else if(alarmRow.getValues().getAsInteger(getString(R.string.REPTYPE))==-1){
                notyfyIcon.setImageResource(R.drawable.anim_notify_birthday);
                backgrColor=ThemeHelper.getThemeAttrColor(this,R.attr.btnSuccessGreen);
            }
            // The title takes the colour chosen for the type and is cut with an ellipsis at the
            // end.
            TextView titleView = new TextView(this);
            titleView.setTextAppearance(R.style.bodyappvar);
            titleView.setTextColor(backgrColor);
            titleView.setText(alarmRow.getValues().getAsString(getString(R.string.TITLE)));
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            rowLayout.addView(notyfyIcon, paramsImg);
            rowLayout.addView(titleView, paramsTV);
            ((LinearLayout) findViewById(R.id.bl_linear)).addView(rowLayout, paramsLL);
        }
        // The helper is closed on both exits: the null return and the end of the loop.
        dbHelper.close();
        ((LinearLayout) findViewById(R.id.bl_linear)).invalidate();
    }

    /**
     * Wakes the screen with a full wake lock if it is off. On API 26+ it asks the keyguard to
     * dismiss when the phone is locked, and it lets the window show over the lock screen.
     * requestWindowFeature must come before setContentView, which is why onCreate calls this
     * method first.
     */
    private void setupLockWindow() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean isPhoneLocked = keyguardManager.inKeyguardRestrictedInputMode();
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);

        if (!powerManager.isInteractive()) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Sc1:WLC");
            wakeLock.acquire();
        }

        if (isPhoneLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyguardManager.requestDismissKeyguard(this, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        // Remember that you should never show the action bar if the
        // status bar is hidden, so hide that too if necessary.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No layout limits let the window extend past the screen edges, under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Colours the system bars again after a configuration change, using the same call as
        // onCreate.
        ThemeHelper.applySystemBars(this, R.id.background_lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startTime = System.currentTimeMillis();
        setupLockWindow();
        // The dialog theme is set before super.onCreate and the layout, so inflated views pick it
        // up.
        ThemeHelper.applyDialogColorTheme(this, 1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiity_notyfication_lock_screen8);
        ThemeHelper.applySystemBars(this, R.id.background_lp);
        contentView = findViewById(R.id.main_lp);
        handler = new Handler();
        // tap hides the navigation bar again
        findViewById(R.id.main_lp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideNavigationBar();
            }
        });
        // Closing only finishes the activity; the broadcast and the wake lock release follow in
        // onStop.
        findViewById(R.id.fbo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // One receiver instance for the activity's life, registered in onStart and unregistered in
        // onStop.
        refreshReceiver = new ActLockScreenNotyfication.RefreshReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadNotifications();

        hideNavigationBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // registered on every start, as onStop unregisters it
        IntentFilter iFilter = new IntentFilter("gmin.app.justarived.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, iFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (refreshReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

        // Sent on every stop, including a move to the background, as an explicit intent to the
        // receiver class with action "BCL" and bst 0.
        Intent bIntent=new Intent(getApplicationContext(), RTCAlarmRcv4Beep.class);
        bIntent.setAction("BCL");
        bIntent.putExtra("bst", 0);
        sendBroadcast(bIntent);
        // Released only if it was taken and is still held.
        if(wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and intents with the "api" extra are ignored; any other refresh
            // rebuilds the list.
            if (intent == null) return;
            if (intent.hasExtra("api")) {
                return;
            }
            loadNotifications();
        }
    }
}
