/*
 * Shows a fixed screen over the lock screen that has only a close button. Before super.onCreate it
 * wakes the screen if needed and sets the show-when-locked flags. It saves the current brightness
 * mode when created. On stop it releases the wake lock, cancels the timer if one is set, writes
 * the saved brightness mode back when allowed, and sends the same "BCL" broadcast as the list
 * screen.
 */
package gmin.app.personalradar.free.lcscr;

import app.alarm.ThemeHelper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.RTCAlarmRcv4Beep;

import java.util.Timer;

public class ActLockScreenNotyfication2 extends Activity {
    PowerManager.WakeLock wakeLock = null;
    /**
     * Fallback used when the brightness mode setting cannot be read.
     */
    int brightnessMode=Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    Timer timer=null;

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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the lock screen flags are on the window before any
        // content is created.
        setupLockWindow();
        super.onCreate(savedInstanceState);
        // the user's brightness mode, put back at stop
        brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
        ThemeHelper.applyDialogColorTheme(this, 4);
        // Remember that you should never show the action bar if the
        // status bar is hidden, so hide that too if necessary.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The action bar is hidden along with the title so no bar shows above the fullscreen
        // layout.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_lock_screen2);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (timer != null) timer.cancel();
        // Written back only when the app may change system settings; otherwise the setting is left
        // as it is.
        if (Settings.System.canWrite(this)) Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);

        // Same signal as the list screen sends: action "BCL" with bst 0, addressed to
        // RTCAlarmRcv4Beep.
        Intent bIntent = new Intent(getApplicationContext(), RTCAlarmRcv4Beep.class);
        bIntent.setAction("BCL");
        bIntent.putExtra("bst", 0);
        sendBroadcast(bIntent);
    }
}
