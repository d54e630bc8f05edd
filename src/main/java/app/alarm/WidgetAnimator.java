/*
 * Animates the home-screen widget icon on its own thread while a scan runs. The run loop reads the
 * scan flag from preferences, redraws one frame and sleeps about 130 ms, stopping once the flag
 * reads 0 or requestStop is called. setMode picks still or cycling frames and also starts or stops
 * the WifiDirectPresence controller built in the constructor; releaseController hands release to
 * that controller.
 */
package app.alarm;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.RemoteViews;

import app.wifidirect.WifiDirectPresence;
import gmin.app.personalradar.free.MyAppWidgetProvider;
import gmin.app.personalradar.free.R;

public class WidgetAnimator extends Thread {
    Context context;
    Handler handler;
    public final long frameDelayMs = 1000;
    long lastTime;
    /**
     * Volatile so the loop on this thread sees a stop set from another thread through requestStop;
     * run also sets it itself.
     */
    volatile boolean stopRequested = false;
    public final long unsetValue = -1;
    public final long unsetTime = -1;
    /**
     * 0 shows the still first frame, 1 cycles through all five frames, and any other value makes
     * updateWidgetFrame draw nothing.
     */
    byte mode;
    int[] frameIcons = new int[]{R.drawable.widget_frame_0, R.drawable.widget_frame_1, R.drawable.widget_frame_2, R.drawable.widget_frame_3, R.drawable.widget_frame_4};
    /**
     * Next frame to draw in mode 1, stepping 0, 1, 2, 3, 4 and back to 0.
     */
    int frameIndex = 0;
    WifiDirectPresence controller;

    public WidgetAnimator(Context sContext) {
        this.context = sContext;
        handler = new Handler();
        stopRequested = false;
        lastTime = System.currentTimeMillis();
        mode = 0;
        if (controller == null) {
            // If construction throws, controller stays null; setMode and releaseController then
            // swallow or skip the failure.
            try{
                controller = new WifiDirectPresence(this.context);
            } catch(Exception e) {
            }
        }
    }

    public void releaseController() {
        if(controller != null) {
            try {
                controller.release();
            } catch(Exception e) {
            }
        }
    }

    public synchronized void requestStop() {
        stopRequested = true;
    }

    public void setMode(byte mode) {
        // Stored before calling the controller, so the animation mode changes even when start or
        // stop throws.
        this.mode = mode;
        try {
            if (mode == 0)
                controller.stop();
            else if (mode == 1)
                controller.start();
        } catch (Exception e){
        }
    }

    /**
     * Builds a fresh RemoteViews holding only the icon and pushes it to every widget of
     * MyAppWidgetProvider. Example: mode 1 with frameIndex 2 draws frame 2 and leaves frameIndex
     * at 3 for the next call.
     */
    private void updateWidgetFrame() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
        RemoteViews rViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_main);
        if(mode == 0) {
            rViews.setImageViewResource(R.id.w_wdin, frameIcons[0]);
            appWidgetManager.updateAppWidget(new ComponentName(this.context, MyAppWidgetProvider.class), rViews);
        } else if (mode == 1) {

            if(mode == 1) {

                if(frameIndex == 0) {
                    rViews.setImageViewResource(R.id.w_wdin, frameIcons[0]);
                    appWidgetManager.updateAppWidget(new ComponentName(this.context, MyAppWidgetProvider.class), rViews);
                    frameIndex = 1;
                } else if (frameIndex == 1) {
                    // Holds this thread for 2000 ms before frame 1, so with the 130 ms sleep frame
                    // 1 appears about 2.1 s after frame 0.
                    long waitStart = System.currentTimeMillis();
                    while(System.currentTimeMillis() - waitStart < 2000) {
                        // Busy-wait //
                    }
                    rViews.setImageViewResource(R.id.w_wdin, frameIcons[1]);
                    appWidgetManager.updateAppWidget(new ComponentName(this.context, MyAppWidgetProvider.class), rViews);
                    frameIndex = 2;
                } else if (frameIndex == 2) {
                    rViews.setImageViewResource(R.id.w_wdin, frameIcons[2]);
                    appWidgetManager.updateAppWidget(new ComponentName(this.context, MyAppWidgetProvider.class), rViews);
                    frameIndex = 3;
                } else if (frameIndex == 3) {
                    rViews.setImageViewResource(R.id.w_wdin, frameIcons[3]);
                    appWidgetManager.updateAppWidget(new ComponentName(this.context, MyAppWidgetProvider.class), rViews);
                    frameIndex = 4;
                } else if (frameIndex == 4) {
                    rViews.setImageViewResource(R.id.w_wdin, frameIcons[4]);
                    appWidgetManager.updateAppWidget(new ComponentName(this.context, MyAppWidgetProvider.class), rViews);
                    frameIndex = 0;
                }
            } else {
                rViews.setImageViewResource(R.id.w_wdin, frameIcons[0]);
                appWidgetManager.updateAppWidget(new ComponentName(this.context, MyAppWidgetProvider.class), rViews);
            }
        }
    }

    @Override
    public void run() {
        while(stopRequested == false) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("japf", Context.MODE_PRIVATE);
            int scanState = sharedPreferences.getInt("scs", 0);
            // The frame update below still runs in this pass, so the widget is left on frame 0
            // before the loop ends.
            if (scanState == 0) {
                this.mode = 0;
                stopRequested = true;
            }
            try {
                updateWidgetFrame();
            } catch(Exception e) {

            }
            try {
                // An interrupt is ignored; the loop ends only through stopRequested.
                sleep(130);
            } catch(InterruptedException e) { };

            if (System.currentTimeMillis() - lastTime > 5000) {
                lastTime = System.currentTimeMillis(); //Restart timeout timer
            }
        }
    }

}
