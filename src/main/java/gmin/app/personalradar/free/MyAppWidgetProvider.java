/*
 * App widget provider whose update makes every widget instance's button open ScanListAct. The
 * other callbacks only delegate to the framework.
 */
package gmin.app.personalradar.free;

import app.alarm.SettingsStore;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class MyAppWidgetProvider extends AppWidgetProvider {
    /**
     * Shared across calls and overwritten for each widget in the loop, so it ends up holding the
     * views of the last widget updated.
     */
    static RemoteViews remoteViews;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SettingsStore settings=new SettingsStore(context);
        // The settings database is initialised before any widget is laid out, on every update.
        settings.initDatabase();
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
        	int appWidgetId = appWidgetIds[i];
            Intent intent = new Intent(context, ScanListAct.class);
            // Every widget uses request code 0 and an identical intent, so all of them share one
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews=new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }
}
