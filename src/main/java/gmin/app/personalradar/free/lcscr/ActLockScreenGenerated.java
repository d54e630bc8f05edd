/*
 * Runs a fullscreen screen that switches between two states on each tap of the content view. In
 * one state the action bar, the controls view and the system bars are shown; in the other they are
 * all hidden. Every change goes through one Handler. hideControls and showControls each cancel the
 * other's pending task and then post their own 300 ms later, so the last toggle wins. Pressing the
 * button restarts a 3 s auto-hide, and onPostCreate schedules the first hide 100 ms after
 * creation.
 */
package gmin.app.personalradar.free.lcscr;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import gmin.app.personalradar.free.R;

/**
 * Fullscreen activity with hidden system UI.
 */
public class ActLockScreenGenerated extends Activity {
    /**
     * Time from a button touch-down until the controls hide, restarted by every new press.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Gap between changing the controls and changing the system bars; for example, hideControls
     * removes the controls at once and the bars 300 ms later.
     */
    private static final int UI_ANIMATION_DELAY = 300;

    private View contentView;
    private View controlsView;
    /** Whether the controls and the system UI are currently shown. */
    private boolean controlsVisible;
    /**
     * Bound to the looper of the thread that builds the activity; all three tasks are posted here,
     * so their view changes run on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    /**
     * From API 30 the insets controller hides both bars; older versions use the legacy flags,
     * where IMMERSIVE_STICKY lets bars the user swipes in slide away again.
     */
    private final Runnable hideSystemUiTask = () -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentView.getWindowInsetsController().hide(
                WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            contentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    };
    private final Runnable showControlsTask = () -> {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        controlsView.setVisibility(View.VISIBLE);
    };
    /**
     * Kept as one field so that removeCallbacks, which matches by identity, can cancel the exact
     * instance posted earlier.
     */
    private final Runnable hideControlsTask = this::hideControls;

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    scheduleAutoHide(AUTO_HIDE_DELAY_MILLIS);
                    break;
                case MotionEvent.ACTION_UP:
                    view.performClick();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Removing before posting keeps at most one hide pending; touches at 0 s and 2 s give a single
     * hide at 5 s.
     */
    private void scheduleAutoHide(int delayMillis) {
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, delayMillis);
    }

    private void hideControls() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        // Cancels a show still waiting from a quick earlier toggle, which would otherwise bring
        // the controls back after they were hidden.
        handler.removeCallbacks(showControlsTask);
        handler.postDelayed(hideSystemUiTask, UI_ANIMATION_DELAY);
    }

    private void showControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentView.getWindowInsetsController().show(
                WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            // Clearing the hide flags brings the bars back, while the two layout flags keep the
            // content from shifting.
            contentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }
        controlsVisible = true;
        // Mirror of hideControls: a pending hide of the bars must not run after they were just
        // shown.
        handler.removeCallbacks(hideSystemUiTask);
        handler.postDelayed(showControlsTask, UI_ANIMATION_DELAY);
    }
    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_lock_screen_generated);
        // The layout starts with the controls visible, so the flag starts true and the first tap
        // takes the hide branch.
        controlsVisible = true;

        controlsView = findViewById(R.id.fullscreen_content_controls);

        contentView = findViewById(R.id.fullscreen_content);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });

        // Only this button restarts the auto-hide countdown; taps on the content view toggle
        // instead.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Trigger the initial hideControls() shortly after the activity has been created, to briefly hint to the user that UI controls are available.
        scheduleAutoHide(100);
    }

}
