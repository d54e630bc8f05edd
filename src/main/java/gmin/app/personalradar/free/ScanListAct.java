package gmin.app.personalradar.free;

import app.alarm.AlarmRow;
import app.alarm.AlarmStore;
import app.alarm.BannerAdLoader;
import app.alarm.DatabaseHelper;
import app.alarm.LocationTable;
import app.alarm.PermissionHelper;
import app.alarm.SettingsStore;
import app.alarm.SmsHelper;
import app.alarm.ThemeHelper;
import app.alarm.TrialLicense;

import app.support.AppRater;
import app.support.WakeLockManager;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lifecycle.PausableView;

import gmin.app.personalradar.free.lcscr.ActLockScreenNotyfication;
import gmin.app.personalradar.free.map.LocTrackerAct;
import gmin.app.personalradar.free.map.LocationTracker;

import consent.ConsentDialog;
import consent.ConsentError;
import consent.ConsentInfo;
import consent.ConsentLoader;
import consent.ConsentRequest;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fields below carry state between onCreate, onStart, the click listeners and onActivityResult, so
 * every listener assumes onCreate has already run.
 */
public class ScanListAct extends ComponentActivity {

    /**
     * Static, so one tracker is shared by every instance of this activity and outlives recreation;
     * a stop tapped in a later instance calls stopUpdates on the same object an earlier instance
     * started.
     */
    static LocationTracker mapTracker = new LocationTracker();

    //region ScanListAct Members

    SettingsStore settings ;
    /**
     * Opened in onCreate and passed to AlarmStore and LocationTable for every list read and status
     * write, then closed in onDestroy, so callbacks running after destruction must not touch it.
     */
    DatabaseHelper database;
    int widgetId;
    /**
     * Built once in onCreate; populatePeerList reuses iconParams and textParams for every row, so
     * they must exist before any peer list rebuild, including one triggered by the refresh
     * broadcast.
     */
    LinearLayout.LayoutParams rowParams, wrapParams, iconParams, textParams;
    /**
     * Text sent by the mail or SMS branch of onActivityResult; that branch sends nothing when its
     * content is empty.
     */
    StringBuffer messageBody;
    String shareUrl;
    String shareTitle;
    Animation blinkAnimation;
    /**
     * True only when the launching intent carries extra "scsh" equal to 1; it hides the banner and
     * base list, changes the device label handling and enables the FNDSC and LSTSC buttons.
     */
    private boolean demoMode = false;

    /**
     * Request codes for child screens, compared in onActivityResult to choose between rebuilding
     * the peer list, rebuilding the place list or sending a message; they must stay distinct from
     * the literal codes 1224, 9999 and 12343 used elsewhere.
     */
    private final int peerRequest = 9091;
    private final int poiRequest = 9092;
    final int mailRequest = 9093;

    /**
     * Alias of this, captured by the anonymous listeners so they can reach the activity without a
     * qualified outer this.
     */
    ComponentActivity activity = this;

    RefreshReceiver refreshReceiver;
    private PausableView stateMonitor;

    // user consent
    ConsentInfo consentInfo;
    ConsentDialog consentDialog;

    //endregion

    String pendingTitle = "", pendingNote = "", pendingKey = "", pendingValue = "";
    Handler handler = new Handler();

    /**
     * Listens for the broadcast set up at the end of onCreate and rebuilds the peer list, so rows
     * follow records changed elsewhere while this screen exists.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            populatePeerList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancel by back, returns here, so no list is
        // rebuilt and nothing is sent.
        switch (resultCode) {
            case RESULT_OK:
                break;
            default:
                return;
        }
        // Peer and place request codes each rebuild only their own list.
        if (requestCode == peerRequest) {
            populatePeerList();
        }

        if (requestCode == poiRequest) {
            populatePoiList();
        }

        // Device-name dialog result: the stored niceid is reread into devIdTxt, and the scanner
        // button is set from "scs" the same way onCreate does, with a still play icon for 0 and a
        // blinking stop icon otherwise.
        if (requestCode == 1224) {
            new SettingsStore(activity);
            ContentValues v = SettingsStore.readAll(activity);
            String niceId = v.getAsString(activity.getString(R.string.niceid).trim());
            ((TextView) findViewById(R.id.devIdTxt)).setText(niceId);

            if (getSharedPreferences("japf", MODE_PRIVATE).getInt("scs", 0) == 0) {
                ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.play_white_res));
                ((ImageButton) findViewById(R.id.scanner)).clearAnimation();
            } else {
                ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.stop_white_res));
                ((ImageButton) findViewById(R.id.scanner)).startAnimation(blinkAnimation);
            }
        }

        // Sending runs only when the returned data carries both "svi", the id of the chosen radio
        // button, and "iss", the recipient string, and both the recipient string and messageBody
        // are non-empty.
        if (requestCode == mailRequest) {
            if ((data != null) && data.hasExtra("svi") && data.hasExtra("iss")) {
                String recipients = data.getStringExtra("iss");

                if ((recipients != null) && (!recipients.isEmpty()))
                    if ((messageBody.toString() != null) && (!messageBody.toString().isEmpty())) {
                        int selectedservice = data.getIntExtra("svi", -1);
                        switch (selectedservice) {
                            case R.id.mn_e_mail:
                                Intent mailintent = new Intent(Intent.ACTION_SEND);
                                // Recipients are split on commas with no trimming, so "p,q"
                                // becomes two entries while "p, q" keeps the leading space on the
                                // second.
                                String[] TO = recipients.split(",");
                                mailintent.putExtra(Intent.EXTRA_EMAIL, TO);
                                // The subject is the app name alone when shareUrl is empty,
                                // otherwise the app name, two spaces and the parsed URL.
                                if (shareUrl.isEmpty())
                                    mailintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                else
                                    mailintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "  " + Uri.parse(shareUrl));
                                mailintent.putExtra(Intent.EXTRA_TEXT, messageBody.toString());
                                // The message/rfc822 type narrows the chooser to mail handlers,
                                // and the resolveActivity check skips the chooser entirely when no
                                // app can take the intent, avoiding an ActivityNotFoundException.
                                mailintent.setType("message/rfc822");
                                if (mailintent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(Intent.createChooser(mailintent, getResources().getString(R.string.sendmaillabel)));
                                }
                                break;
                            // The SMS branch passes the same unsplit recipient string and the
                            // whole text to SmsHelper.
                            case R.id.mn_edit_share:
                                SmsHelper.sendSms(activity, recipients, messageBody.toString());
                                break;
                        }
                    }
            }
        }
    }

    /**
     * Edge-to-edge insets are applied again to root_scroll, because a configuration change handled
     * here does not recreate the views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeHelper.applyEdgeToEdge(this, R.id.root_scroll);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views and later attribute
        // lookups such as play_white_res resolve against the chosen theme.
        ThemeHelper.applyThemeFromPrefs(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_scan_list_free);

        ThemeHelper.applyEdgeToEdge(this, R.id.root_scroll);

        // A missing intent or an absent extra counts as a normal launch.
        if (getIntent() != null &&
                (getIntent().getIntExtra("scsh", 0) == 1)) {
            demoMode = true;
        } else
            demoMode = false;

        // In a normal launch without allowed access, consent is requested and the banner container
        // is shown with a banner loaded into it; with access, or in demo mode, the container is
        // hidden.
        if (!(demoMode)) {
            if (TrialLicense.isAccessAllowed(activity) == false) {
                requestConsentInfo(activity);
                findViewById(R.id.bannerContainer).setVisibility(View.VISIBLE);
                (new BannerAdLoader()).showPersonalizedBanner(activity, (LinearLayout) findViewById(R.id.bannerContainer));

            } else
                findViewById(R.id.bannerContainer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bannerContainer).setVisibility(View.GONE);
        }

        if (!demoMode) {
            if (TrialLicense.isAccessAllowed(activity) == false) {
                requestConsentInfo(activity);
                findViewById(R.id.bannerContainer).setVisibility(View.VISIBLE);
                (new BannerAdLoader()).showNonPersonalizedBanner(activity, (LinearLayout) findViewById(R.id.bannerContainer));

            } else
                findViewById(R.id.bannerContainer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bannerContainer).setVisibility(View.GONE);
        }
        // Demo launches also hide baselst, leaving only the demo controls.
        if (demoMode) {
            findViewById(R.id.bannerContainer).setVisibility(View.GONE);
            (findViewById(R.id.baselst)).setVisibility(View.GONE);
        }

        // The settings database is initialized here, before any SettingsStore.getValue or readAll
        // call below and in onStart.
        settings = new SettingsStore(getApplicationContext());
        settings.initDatabase();




        // Demo launches overwrite the stored niceid and set a fixed label; onStart writes
        // devIdTxt only for normal launches, so this label stays.
        if (demoMode) {
            SettingsStore.setValue(activity, activity.getString(R.string.niceid), "Yoda");
            ((TextView) findViewById(R.id.devIdTxt)).setText("Yoda" + "/" + "a2:c4:53:7f:56");
        }

        database = new DatabaseHelper(getApplicationContext());

        // Shared blink animation for the scanner button while "scs" is 1, started and cleared
        // wherever the button is resynced.
        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_animation);

        final Bundle extras = getIntent().getExtras();

        // widgetId falls back to INVALID_APPWIDGET_ID when extras exist without an id; with no
        // extras at all it keeps the int default 0.
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Theme toggle button setup
        ThemeHelper.setThemeButtonLabel(activity, (Button) findViewById(R.id.theme_toggle_btn));
        // Cycling the theme restarts the activity through ThemeHelper, so only state kept in
        // SettingsStore or "japf" survives the tap.
        findViewById(R.id.theme_toggle_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ThemeHelper.cycleThemeAndRestart(activity);
            }
        });

        findViewById(R.id.btnActExit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeWithResult();
            }
        });

        // Add-peer restarts the beep service, resets every shown peer's found flag to 0 through
        // refreshMarkedIcons, then rebuilds the list so icons match the reset rows.
        findViewById(R.id.btnAddPeer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startBeepService();
                refreshMarkedIcons();
                populatePeerList();
            }
        });

        // Unit label: a cgs_ value of 0 shows km and any other number shows mi; a missing or
        // non-numeric value throws, is swallowed, and leaves the layout's own text.
        try {
            if (Integer.parseInt(SettingsStore.getValue(activity, getString(R.string.cgs_)).toString()) == 0)
                ((Button) findViewById(R.id.btnnets)).setText("km");
            else
                ((Button) findViewById(R.id.btnnets)).setText("mi");
        } catch (Exception e) {
        }
        findViewById(R.id.btnnets).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    int val = Integer.parseInt(SettingsStore.getValue(activity, getString(R.string.cgs_)).toString());

                    // Flips 0 to 1 and every other value to 0, so a stored "2" becomes "0" and
                    // shows km; the new value is saved before the label changes.
                    if (val == 0)
                        val = 1;
                    else
                        val = 0;
                    SettingsStore.setValue(activity, activity.getString(R.string.cgs_), Integer.toString(val));

                    if (val == 0)
                        ((Button) findViewById(R.id.btnnets)).setText("km");
                    else
                        ((Button) findViewById(R.id.btnnets)).setText("mi");
                } catch (Exception e) {
                }
            }
        });


        // The scanner button mirrors "scs": 0 or absent shows the still play icon, and any other
        // value shows a blinking stop icon.
        if (getSharedPreferences("japf", MODE_PRIVATE).getInt("scs", 0) == 0) {
            ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.play_white_res));
            ((ImageButton) findViewById(R.id.scanner)).clearAnimation();
        } else {
            ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.stop_white_res));
            ((ImageButton) findViewById(R.id.scanner)).startAnimation(blinkAnimation);
        }

        findViewById(R.id.btnViewMapsAct).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, LocTrackerAct.class);
                startActivity(myintent);
            }
        });

        findViewById(R.id.btnViewLoc).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, ActLockScreenNotyfication.class);
                startActivity(myintent);
            }
        });


        ((CheckBox) findViewById(R.id.chkboxlocation)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Stores cgsfl as "1" or "0"; onStart reads it back with Integer.parseInt, so only
                // numeric strings may be written here.
                if (isChecked)
                    SettingsStore.setValue(activity, activity.getString(R.string.cgsfl), "1");
                else
                    SettingsStore.setValue(activity, activity.getString(R.string.cgsfl), "0");
            }
        });


        // Start/stop toggle chosen by "scs". When starting, each gate that fails shows a dialog or
        // a settings screen and returns, so the user taps again once the condition is met, and
        // nothing below that gate runs.
        findViewById(R.id.scanner).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
                RemoteViews remoteViews = new RemoteViews(activity.getPackageName(), R.layout.widget_radarlayout);
                SharedPreferences prefs = getSharedPreferences("japf", MODE_PRIVATE);

                if (prefs.getInt("scs", 0) == 0) {

                    // Notification permission is demanded only when chkboxsms or chkboxnotify is
                    // checked; ensureNotificationPermission itself opens the request or the
                    // settings screen.
                    if ((((CheckBox) findViewById(R.id.chkboxsms)).isChecked() || ((CheckBox) findViewById(R.id.chkboxnotify)).isChecked())  &&
                            !ensureNotificationPermission()) {
                        return;
                    }

                    int sdkversion = Build.VERSION.SDK_INT;
                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    // Power-save mode only shows an informational dialog whose callback does
                    // nothing, and the start continues.
                    if (powerManager.isPowerSaveMode()) {
                        ThemeHelper.showConfirmDialog(activity, getString(R.string.txt_powersavinghdr), getString(R.string.txt_powersavingtxt), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                return false;
                            }
                        });

                    }

                    // Exceptions from the location service are swallowed, so a failing lookup does
                    // not block the start.
                    try {
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                        // With GPS off, a dialog offers the location settings when the message's
                        // arg1 is 1; on Android P and later the start stops here, while earlier
                        // versions show the dialog and go on.
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                            String msg = getString(R.string.txt_locationoff);
                            if (sdkversion >= Build.VERSION_CODES.P)
                            {
                                msg = getString(R.string.txt_manageGPS);
                            }
                            ThemeHelper.showConfirmDialog(activity, getString(R.string.location), msg, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg != null && msg.arg1 == 1)
                                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 12343);
                                    return false;
                                }
                            });
                            if (sdkversion >= Build.VERSION_CODES.P)
                                return;
                        }
                    } catch (Exception e) {
                    }

                    // On Android Q and later with the location option checked, background location
                    // must be granted; otherwise a dialog opens the app details screen unless arg1
                    // is 0, and the start aborts.
                    if ((sdkversion >= Build.VERSION_CODES.LOLLIPOP) &&
                            (sdkversion >= Build.VERSION_CODES.Q) &&
                            ((CheckBox) findViewById(R.id.chkboxlocation)).isChecked() &&
                            (mapTracker != null) &&
                            (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ) {

                        getString(R.string.txt_backgroundlocation);
                        ThemeHelper.showRateDialog(activity, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.arg1 == 0) {
                                    return false;
                                }

                                Intent intentSettings = new Intent();
                                intentSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intentSettings.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                startActivity(intentSettings);
                                return false;
                            }
                        });
                        return;
                    }


                    // Modifying system settings must be allowed; otherwise the
                    // manage-write-settings screen for this package opens and the start aborts.
                    if (!Settings.System.canWrite(getApplicationContext())) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        return;
                    }

                    WakeLockManager wakeLockManager = new WakeLockManager();


                    // The app must be exempt from battery optimization; the dialog's callback
                    // requests the exemption whenever it runs, and the start aborts either way.
                    if (!wakeLockManager.isIgnoringBatteryOptimizations(activity)) {
                        ThemeHelper.showConfirmDialog(activity, activity.getString(R.string.txt_powerxsmtn), null, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                wakeLockManager.requestBatteryOptimizationExemption(activity);
                                return false;
                            }
                        });
                        return;
                    }

                    // On Android Q and later Wi-Fi must be on; the dialog only informs, and the
                    // start aborts.
                    if (sdkversion >= Build.VERSION_CODES.Q) {
                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        boolean wifienabled = wm.isWifiEnabled();
                        if (!wifienabled) {

                            ThemeHelper.showConfirmDialog(activity, activity.getString(R.string.msg_enablewifi), null, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    return false;
                                }
                            });
                            return;
                        }

                    }

                    // With the location option checked, the shared tracker is started. When GPS is
                    // off, or the check throws, the start ends here after start; otherwise
                    // location updates are requested too.
                    if (
                            ((CheckBox) findViewById(R.id.chkboxlocation)).isChecked() &&
                                    (mapTracker != null)
                    ) {
                        boolean locationon = false;
                        try {
                            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            locationon = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        } catch (Exception e) {
                        }
                        if (false == locationon) {
                            mapTracker.start(activity);
                            return;
                        } else
                        {
                            mapTracker.start(activity);
                            mapTracker.requestUpdates();
                        }
                    }

                    // The alarm time is five seconds ahead, so a tap at t milliseconds schedules
                    // AlarmReceiver for t + 5000.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, 5);
                    Intent intent = new Intent(activity, AlarmReceiver.class);
                    // FLAG_CANCEL_CURRENT drops any earlier pending broadcast with request code 0
                    // for this intent, so repeated starts keep one alarm; FLAG_IMMUTABLE is
                    // required for pending intents from Android S on.
                    PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager manager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    int sdk = Build.VERSION.SDK_INT;
                    // From Android S on, exact alarms need user permission; without it the
                    // matching settings screen opens and the tap returns before the alarm is set.
                    if (sdk >= Build.VERSION_CODES.S) {
                        if (manager.canScheduleExactAlarms() == false) {
                            Intent exactAlarmIntent = new Intent();
                            exactAlarmIntent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                            exactAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            exactAlarmIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(exactAlarmIntent);
                            return;
                        }
                    }
                    // From Android 14 on, full-screen intents need user permission; without it the
                    // settings screen opens and the background service is not started.
                    if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (!notificationManager.canUseFullScreenIntent()) {
                            Intent fullScreenIntent = new Intent();
                            fullScreenIntent.setAction(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);

                            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            fullScreenIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(fullScreenIntent);
                            return;
                        }
                    }
                    ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.stop_white_res));
                    ((ImageButton) findViewById(R.id.scanner)).startAnimation(blinkAnimation);
                    // Past both gates the scan counts as running: the button shows a blinking stop
                    // icon, all found marks are reset, and "scs" is committed as 1 so later taps,
                    // onStart and onActivityResult see it.
                    refreshMarkedIcons();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("scs", 1);
                    editor.commit();

                    // "sfnc" is reset to 0 through the same editor and committed a second time.
                    editor.putInt("sfnc", 0);
                    editor.commit();

                    AlarmManagerCompat.setExactAndAllowWhileIdle(manager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingAlarmIntent);

                    // The background service gets action "P2PBgSrvc2:start" through
                    // startForegroundService, so it must enter the foreground within the
                    // platform's time limit.
                    intent = new Intent(activity, P2PBgService2.class);
                    intent.setAction("P2PBgSrvc2:start");
                    ContextCompat.startForegroundService(activity, intent);

                } else {
                    // Stop branch: location updates end, the button shows the still play icon,
                    // "scs" becomes 0, P2PBgService2 receives "P2PBgSrvc2:stop" and ServiceBeep
                    // receives "BCL" without extras.
                    if (mapTracker != null)
                        mapTracker.stopUpdates();

                    ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.play_white_res));
                    ((ImageButton) findViewById(R.id.scanner)).clearAnimation();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("scs", 0);
                    editor.commit();
                    Intent intent = new Intent(activity, P2PBgService2.class);
                    intent.setAction("P2PBgSrvc2:stop");
                    ContextCompat.startForegroundService(activity, intent);


                    //stop alarm
                    intent = new Intent(activity, ServiceBeep.class);
                    intent.setAction("BCL");
                    ContextCompat.startForegroundService(activity, intent);
                }
                // Reached by both branches only when no gate returned early: the beep service is
                // restarted and a fresh widget_radarlayout is pushed to every MyAppWidgetProvider
                // instance.
                startBeepService();
                appWidgetManager.updateAppWidget(new ComponentName(activity, MyAppWidgetProvider.class), remoteViews);

            }
        });

        // The config label and txtLabel both open ConfigAct and expect no result.
        findViewById(R.id.conflabel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, ConfigAct.class);
                startActivity(myintent);
            }
        });

        findViewById(R.id.txtLabel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, ConfigAct.class);
                startActivity(myintent);
            }
        });

        // Demo-only buttons: each posts a task delayed by 50 ms and finishes with RESULT_OK
        // right away; the task still runs on the main looper after finish and shows
        // P2PMatchAlertAct.
        if (demoMode) {
            findViewById(R.id.FNDSC).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      ContentValues extraValues = AlarmStore.findMatchingAlarm(activity, activity.getString(R.string.alarm_niceid),
                                                              activity.getString(R.string.mywidgetniceid));

                                                      if (extraValues == null)
                                                          return;
                                                      // The alarm row is looked up by alarm_niceid and
                                                      // mywidgetniceid; with no match nothing is recorded
                                                      // or shown.
                                                      long rowid = extraValues.getAsLong("_id");

                                                      // FNDSC stores status 1 and passes "ir" 1, while
                                                      // LSTSC below stores -1 and passes -1, both with the
                                                      // same "di" and "pn".
                                                      AlarmStore.setStatus(activity, rowid, database, 1);


                                                      Intent intent = new Intent(activity, P2PMatchAlertAct.class);
                                                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                      intent.putExtra("di", activity.getString(R.string.alrtfndid));
                                                      intent.putExtra("pn", activity.getString(R.string.alrtfndid));
                                                      intent.putExtra("ir", 1);

                                                      activity.startActivity(intent);
                                                  }
                                              }
                            , 50);


                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            findViewById(R.id.LSTSC).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      ContentValues extraValues = AlarmStore.findMatchingAlarm(activity, activity.getString(R.string.alarm_niceid),
                                                              activity.getString(R.string.mywidgetniceid));

                                                      if (extraValues == null)
                                                          return;
                                                      long rowid = extraValues.getAsLong("_id");
                                                      AlarmStore.setStatus(activity, rowid, database, -1);
                                                      Intent intent = new Intent(activity, P2PMatchAlertAct.class);
                                                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                      intent.putExtra("di", activity.getString(R.string.alrtfndid));
                                                      intent.putExtra("pn", activity.getString(R.string.alrtfndid));
                                                      intent.putExtra("ir", -1);
                                                      activity.startActivity(intent);
                                                  }
                                              }
                            , 50);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

        }

        // The add-peer icon and txtLabelNIC both open PeersMgmtAct with "l" set to "NIC" under
        // peerRequest, so an OK result rebuilds the peer list.
        findViewById(R.id.addIcon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, PeersMgmtAct.class);
                myintent.putExtra("l", "NIC");
                myintent.setAction(Intent.ACTION_PICK);
                activity.startActivityForResult(myintent, peerRequest);
            }
        });

        findViewById(R.id.txtLabelNIC).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, PeersMgmtAct.class);
                myintent.putExtra("l", "NIC");
                myintent.setAction(Intent.ACTION_PICK);
                activity.startActivityForResult(myintent, peerRequest);
            }
        });

        // The add-place icon and label pass "pid" as the string "-1", while existing places pass
        // their row id as a Long; an OK result under poiRequest rebuilds the place list.
        findViewById(R.id.addplace).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, EditPOIAct.class);
                myintent.putExtra("pid", "-1");
                myintent.setAction(Intent.ACTION_PICK);
                activity.startActivityForResult(myintent, poiRequest);
            }
        });

        findViewById(R.id.txtLabelPoi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, EditPOIAct.class);
                myintent.putExtra("pid", "-1");
                myintent.setAction(Intent.ACTION_PICK);
                activity.startActivityForResult(myintent, poiRequest);
            }
        });

        // Opens DevIDdlgAct in edit mode under 1224, the same code onStart uses when the stored
        // name is too short.
        findViewById(R.id.txtDevID).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent cfg = new Intent(activity, DevIDdlgAct.class);
                cfg.putExtra("md", new Integer(DevIDdlgAct.MODE_EDIT));
                cfg.setAction(Intent.ACTION_PICK);
                activity.startActivityForResult(cfg, 1224);
            }
        });


        findViewById(R.id.upgradeFreeVer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(activity, PurchaseProdAct.class);
                startActivity(myintent);
            }
        });

        // The version name and store link are wired inside a try, so an AppRater failure leaves
        // the rest of the screen working.
        try {
            AppRater appRater = new AppRater();
            appRater.showVersionName(getApplicationContext(), (TextView) findViewById(R.id.appfreevername));
            findViewById(R.id.appversionmenu).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appRater.openStoreListing(activity, "", false);
                }
            });
        } catch (Exception e) {
        }

        findViewById(R.id.btnCredits).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.credits_site)));
                myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myintent);
            }
        });


        // rowParams wraps its content, with marginw on the left and right and 1 px top and bottom.
        rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.marginw),  //left
                1,                                                               //top
                activity.getResources().getDimensionPixelSize(R.dimen.marginw),  //right
                1);

        wrapParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        wrapParams.setMargins(0, 0, 0, 0);
        wrapParams.gravity = Gravity.CENTER_VERTICAL;

        // The icon side is 80 percent of radarappicondim truncated to int, so 60 px gives 48 px
        // and 45 px gives 36 px.
        iconParams = new LinearLayout.LayoutParams(
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.radarappicondim) * 0.8),
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.radarappicondim) * 0.8));
        iconParams.setMargins(0, 0, 0, 0);
        iconParams.gravity = Gravity.CENTER_VERTICAL;

        // Labels fill the remaining width with marginw and marginh margins and are centered
        // vertically beside the icon.
        textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.marginw),   //left
                activity.getResources().getDimensionPixelSize(R.dimen.marginh),   //top
                activity.getResources().getDimensionPixelSize(R.dimen.marginw),   //right
                activity.getResources().getDimensionPixelSize(R.dimen.marginh));  //bottom
        textParams.gravity = Gravity.CENTER_VERTICAL;

        // The refresh receiver is handed over with its filter only after the layout params above
        // exist, because its onReceive builds peer rows from them; onDestroy releases it through
        // the same object.
        refreshReceiver = new RefreshReceiver();
        IntentFilter refreshIntentFilter = new IntentFilter("gmin.app.justarived.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, refreshIntentFilter);
    }

    // Method to close the activity and return result
    private void closeWithResult() {

        // Finishes with RESULT_OK and an empty intent, unlike the back key, which finishes without
        // setting a result.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Sends "BCL" with "bst" set to 0 to ServiceBeep as a foreground service; called after start
     * or stop taps, on add-peer and on every onStart that gets past the permission check.
     */
    private void startBeepService() {
        Intent intent = new Intent(activity, ServiceBeep.class);
        intent.setAction("BCL");
        intent.putExtra("bst", new Integer(0));

        ContextCompat.startForegroundService(activity, intent);
    }

    /**
     * Clears found marks: every IdImageView in the peer list gets the outline icon and its
     * record's wasfound set to 0, and every TextView gets the normal row color. The listAlarms
     * result is used only to bail out when it is null.
     */
    private void refreshMarkedIcons() {
        ArrayList<AlarmRow> rows = AlarmStore.listAlarms(activity, database);

        if (rows == null)
            return;

        // One ContentValues is cleared and refilled for each icon, so each update carries only
        // wasfound.
        ContentValues extraValues = new ContentValues();
        LinearLayout rowLayout = null;


        // Only LinearLayout children are scanned, matching the row containers populatePeerList
        // adds; views are changed in place rather than rebuilt.
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.id_ExternalList)).getChildCount(); i++) {
            if (((LinearLayout) findViewById(R.id.id_ExternalList)).getChildAt(i) instanceof LinearLayout) {

                rowLayout = (LinearLayout) (((LinearLayout) findViewById(R.id.id_ExternalList)).getChildAt(i));

                for (int j = 0; j < rowLayout.getChildCount(); j++) {
                    if (rowLayout.getChildAt(j) instanceof IdImageView) {
                        ((IdImageView) rowLayout.getChildAt(j)).setImageResource(R.drawable.ic_people_outline_24dp);
                        long rowId = ((IdImageView) rowLayout.getChildAt(j)).getRecordId();


                        extraValues.clear();
                        extraValues.put(activity.getString(R.string.wasfound), 0);
                        AlarmStore.updateAlarm(rowId, extraValues, activity, database);

                    } else if (rowLayout.getChildAt(j) instanceof TextView) {
                        ((TextView) rowLayout.getChildAt(j)).setTextColor(ThemeHelper.getThemeAttrColor(activity, R.attr.row_txt_color));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when notifications may be posted. From Android 13 on, a true return from
     * requestPermissions with set 6 counts as refusal; in that case, or when the compat check
     * below fails, the hint is hidden and false is returned, and only the latter case opens the
     * app's notification settings under 9999.
     */
    private boolean ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isdenied = PermissionHelper.requestPermissions(activity, 6, false);
            if (isdenied == true) {
                // A missing hint view makes setVisibility throw, which the catch ignores.
                try {
                    findViewById(R.id.notificationHint).setVisibility(View.GONE);
                } catch (Exception e) {
                }
                return false;
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        if (notificationManager.areNotificationsEnabled() == false) {
            try {
                findViewById(R.id.notificationHint).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivityForResult(intent, 9999);
            return false;
        }
        return true;
    }

    /**
     * ImageView that keeps the database row id it was built for, so refreshMarkedIcons can update
     * the right record from the view alone.
     */
    class IdImageView extends ImageView {
        private long recordId;

        public IdImageView(Context context, long id) {
            super(context);
            recordId = id;
        }

        public long getRecordId() {
            return recordId;
        }
    }


    //region Poi Implementation
    private void populatePoiList() {
        ((LinearLayout) findViewById(R.id.id_ExternalPoiList)).removeAllViews();
        // The place list is cleared first and rebuilt from LocationTable; a null result leaves it
        // empty.
        ArrayList<AlarmRow> rows = LocationTable.getAll(activity, database);

        if (rows == null)
            return;

        // These locals shadow the fields: place rows are RelativeLayouts, with the icon pinned to
        // the left edge and the share button to the right.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.padh) * 2;
        rowParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.padh);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout.LayoutParams shareParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        shareParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        shareParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Each row takes three consecutive ids for icon, label and share button, so the first row
        // gets 2400 to 2402 and the second 2403 to 2405; ids are set before the RIGHT_OF and
        // LEFT_OF rules refer to them.
        int baseId = 2400;
        for (AlarmRow row : rows) {
            long rowId = row.getId();

            RelativeLayout rowLayout = new RelativeLayout(activity);
            rowLayout.setBackgroundResource(R.drawable.grd_rowbackground);

            IdImageView itemIcon = new IdImageView(activity, rowId);
            ThemeHelper.getThemeAttrColor(activity,R.attr.row_txt_color);
            itemIcon.setImageResource(ThemeHelper.getThemeAttrResourceId(activity,R.attr.ic_map_edit_24dp));

            itemIcon.setId(baseId++);

            TextView txtLabel = new TextView(activity);
            txtLabel.setId(baseId++);
            // The content description comes from the label's id, "poi_2401" for the first row.
            txtLabel.setContentDescription("poi_" + txtLabel.getId());
            int textColor = ThemeHelper.getThemeAttrColor(activity,R.attr.row_txt_color);
            ThemeHelper.setTextStyle(activity, txtLabel, R.style.RowTextAppearance);
            txtLabel.setTextColor(textColor);
            txtLabel.setText(row.getValues().getAsString(activity.getString(R.string.nameplace)));
            txtLabel.setMaxLines(1);
            txtLabel.setEllipsize(TextUtils.TruncateAt.END);
            txtLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            txtLabel.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.padh)*2,
                    activity.getResources().getDimensionPixelSize(R.dimen.padh),
                    activity.getResources().getDimensionPixelSize(R.dimen.padh),
                    activity.getResources().getDimensionPixelSize(R.dimen.padh)
            );
            txtLabel.setClickable(true);
            txtLabel.setBackgroundResource(R.drawable.grd_rowbackground);
            txtLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myintent = new Intent(activity, EditPOIAct.class);
                    // Each place's row id is captured per row and passed as a Long under "pid", so
                    // every label opens its own record.
                    myintent.putExtra("pid", new Long(rowId));
                    myintent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(myintent, poiRequest);

                }
            });

            ImageButton shareButton = new ImageButton(activity);
            shareButton.setId(baseId++);

            shareButton.setBackgroundResource(ThemeHelper.getThemeAttrResourceId(activity,R.attr.base_action_ctrl_bg));
            shareButton.setImageResource(ThemeHelper.getThemeAttrResourceId(activity,R.attr.baseline_share_24));            shareButton.setPadding(
                activity.getResources().getDimensionPixelSize(R.dimen.padw),
                activity.getResources().getDimensionPixelSize(R.dimen.padh),
                activity.getResources().getDimensionPixelSize(R.dimen.padw),
                activity.getResources().getDimensionPixelSize(R.dimen.padh)
            );
            shareButton.setClickable(true);
            // The share click for this row is handled by ShareOptionsClickListener, built from the
            // activity and the row.
            shareButton.setOnClickListener(new ShareOptionsClickListener(this, row));

            RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // The label sits between icon and share button, so long names are cut with an ellipsis
            // instead of running under the button.
            txtParams.addRule(RelativeLayout.LEFT_OF, shareButton.getId());
            txtParams.addRule(RelativeLayout.RIGHT_OF, itemIcon.getId());

            // Adding the share button before the label does not affect placement, since
            // RelativeLayout resolves the rules by id.
            rowLayout.addView(shareButton, shareParams);
            rowLayout.addView(txtLabel, txtParams);
            rowLayout.addView(itemIcon, iconParams);



            ((LinearLayout) findViewById(R.id.id_ExternalPoiList)).addView(rowLayout, rowParams);

        }
        ((LinearLayout) findViewById(R.id.id_ExternalPoiList)).invalidate();
    }
    //endregion

    //region Peer Implementation
    private void populatePeerList() {
        ((LinearLayout) findViewById(R.id.id_ExternalList)).removeAllViews();
        // The peer list is cleared, reread from AlarmStore and left empty when the query returns
        // null.
        ArrayList<AlarmRow> rows = AlarmStore.listAlarms(activity, database);

        if (rows == null)
            return;

        LinearLayout rowLayout;

        for (AlarmRow row : rows) {
            long rowId = row.getId();

            rowLayout = new LinearLayout(activity);

            IdImageView itemIcon = new IdImageView(activity, rowId);
            // isshown must be present in every row.
            int shown = row.getValues().getAsInteger(activity.getString(R.string.isshown));

            if (shown == 0) // skip hidden rows
                continue;


            int textColor = ThemeHelper.getThemeAttrColor(activity,R.attr.row_txt_color);
            // wasfound picks icon and label color: 0 gives the find-up icon in the normal color, 1
            // the edit icon in the alert highlight, -1 the negative edit icon in the not-found
            // highlight; any other value leaves the icon unset and the color normal.
            if (row.getValues().getAsInteger(activity.getString(R.string.wasfound)) == 0) {
                itemIcon.setImageResource(ThemeHelper.getThemeAttrResourceId(activity,R.attr.ic_person_findup_24dp));
                textColor = ThemeHelper.getThemeAttrColor(activity,R.attr.row_txt_color);
            } else if (row.getValues().getAsInteger(activity.getString(R.string.wasfound)) == 1) {
                itemIcon.setImageResource(ThemeHelper.getThemeAttrResourceId(activity,R.attr.ic_person_edit_24dp));
                textColor = ThemeHelper.getThemeAttrColor(activity,R.attr.row_highlighted_txt_alert_color);
            } else if (row.getValues().getAsInteger(activity.getString(R.string.wasfound)) == -1) {
                itemIcon.setImageResource(ThemeHelper.getThemeAttrResourceId(activity,R.attr.ic_person_edit_neg_24dp));
                textColor = ThemeHelper.getThemeAttrColor(activity,R.attr.row_highlighted_txt_notfound_color);
            }


            TextView txtLabel = new TextView(activity);
            ThemeHelper.setTextStyle(activity, txtLabel, R.style.RowTextAppearance);
            txtLabel.setTextColor(textColor);
            txtLabel.setText(row.getValues().getAsString(activity.getString(R.string.peer_niceid)));
            txtLabel.setMaxLines(1);
            txtLabel.setEllipsize(TextUtils.TruncateAt.END);
            txtLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            txtLabel.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.padh),
                    activity.getResources().getDimensionPixelSize(R.dimen.padh),
                    activity.getResources().getDimensionPixelSize(R.dimen.padh),
                    activity.getResources().getDimensionPixelSize(R.dimen.padh)
            );
            txtLabel.setClickable(true);

            txtLabel.setBackgroundResource(R.drawable.grd_rowbackground);

            // Tapping a peer opens EditPeerAct with its row id as a Long under "pi"; an OK result
            // under peerRequest rebuilds this list.
            txtLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myintent = new Intent(activity, EditPeerAct.class);
                    myintent.putExtra("pi", new Long(rowId));
                    myintent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(myintent, peerRequest);
                }
            });

            // The iconParams and textParams fields from onCreate are shared by every row.
            rowLayout.addView(itemIcon, iconParams);
            rowLayout.addView(txtLabel, textParams);

            ((LinearLayout) findViewById(R.id.id_ExternalList)).addView(rowLayout);
        }
        ((LinearLayout) findViewById(R.id.id_ExternalList)).invalidate();
    }
    //endregion

    //region User consent

    private void requestConsentInfo(final Activity activity) {

        // consentState is set to modeOne before the request; the success callback shows the form
        // only when consentInfo.isFormAvailable() is true, and the failure callback passes on only errors whose
        // code is 2.
        consentState = modeOne;
        ConsentRequest params = new ConsentRequest.Builder()
                .setUnderAgeOfConsent(false)
                .build();

        consentInfo = ConsentLoader.getConsentInfo(activity);
        consentInfo.requestUpdate(activity,
                params,
                new ConsentInfo.UpdateListener() {
                    @Override
                    public void onUpdated() {
                        if (consentInfo.isFormAvailable()) {
                            showConsentForm(activity);
                        }
                    }
                },
                new ConsentInfo.UpdateFailureListener() {
                    @Override
                    public void onUpdateFailed(ConsentError consentError) {
                        if (consentError.getErrorCode() == 2) {
                            onConsentError(activity,
                                    "onConsentInfoUpdateFailure() INTERNET_ERROR");
                        }
                    }
                });
    }

    final int modeOne = 1;
    final int modeTwo = 2;
    final int modeThree = 3;
    int consentState = 0;

    /**
     * Passes a ConsentLoadListener built from this screen and the given activity; the form-error
     * callback is empty.
     */
    public void showConsentForm(Activity activity) {

        ConsentLoader.loadForm(activity,
                new ConsentLoadListener(this, activity),
                new ConsentLoader.FailureListener() {
                    @Override
                    public void onFailed(ConsentError formError) {
                    }
                });
    }

    final void onConsentError(final Activity activity, String errorMessage) {
    }
    //endregion

    @Override
    protected void onDestroy() {
        // refreshReceiver is released before the database is closed, so no late broadcast rebuilds
        // the list against a closed helper.
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

        if (stateMonitor != null)
            stateMonitor.destroy();

        if (database != null) {
            database.close();
        }

    }

    /**
     * Back finishes without setting a result, so the caller sees RESULT_CANCELED, while btnActExit
     * returns RESULT_OK.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (stateMonitor != null)
            stateMonitor.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // PermissionHelper sees every result first, and a return of 0 ends handling; for code 3894
        // on Android 13 and later, the app's notification settings open under 9999.
        if (PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults) == 0)
            return;
        if ((requestCode == 3894) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivityForResult(intent, 9999);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (stateMonitor != null)
            stateMonitor.resume();
    }

    @Override
    protected void onStart() {
        // Every start first asks PermissionHelper for set 11 on Android Q and later. When that
        // returns true, a dialog requests set 12 for arg1 1 or opens the app details screen
        // otherwise, and onStart returns before any setting or list is loaded.
        super.onStart();

        int sdkversion = Build.VERSION.SDK_INT;
        if (sdkversion >= Build.VERSION_CODES.Q) {



            if (PermissionHelper.requestPermissions(activity, 11, true) == true) {
                ThemeHelper.showRateDialog(activity, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 == 1) {
                            PermissionHelper.requestPermissions(activity, 12, false);
                        } else {
                            Intent intentSettings = new Intent();
                            intentSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intentSettings.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            startActivity(intentSettings);
                        }
                        return false;
                    }
                });
                return;
            }
        }

        // The beep service restarts and banner visibility follows the trial license on every
        // start, demo launches included.
        startBeepService();
        if (TrialLicense.isAccessAllowed(activity) == false)
            findViewById(R.id.bannerContainer).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.bannerContainer).setVisibility(View.GONE);

        ContentValues v = SettingsStore.readAll(activity);

        String niceId = v.getAsString(activity.getString(R.string.niceid).trim());
        // A stored name shorter than 4 characters, empty included, opens the name dialog under
        // 1224, and its OK result fills devIdTxt in onActivityResult.
        if (niceId.length() < 4) {
            Intent cfg = new Intent(activity, DevIDdlgAct.class);
            cfg.putExtra("md", new Integer(DevIDdlgAct.MODE_EDIT));
            cfg.setAction(Intent.ACTION_PICK);
            startActivityForResult(cfg, 1224);
        } else {
            if (!demoMode)
                ((TextView) findViewById(R.id.devIdTxt)).setText(niceId);
        }

        // The location box is checked for demo launches or when cgsfl parses to 1; the listener
        // from onCreate is already attached, so a state change here also writes cgsfl again.
        if ((demoMode) ||  (Integer.parseInt(SettingsStore.getValue(activity, activity.getString(R.string.cgsfl)).toString()) == 1))
            ((CheckBox) findViewById(R.id.chkboxlocation)).setChecked(true);
        else
            ((CheckBox) findViewById(R.id.chkboxlocation)).setChecked(false);


        // The four option boxes are checked only for a stored 1; each listener is cleared and
        // replaced so only one stays attached across repeated onStart calls.
        if (v.getAsInteger(getString(R.string.logonandclosed)) == 1) {
            ((CheckBox) findViewById(R.id.chkboxSMS)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkboxSMS)).setChecked(false);
        }
        ((CheckBox) findViewById(R.id.chkboxSMS)).setOnCheckedChangeListener(null);
        ((CheckBox) findViewById(R.id.chkboxSMS)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContentValues values = new ContentValues();

                // Writes 1 or 0 into valstr of the settings row whose keystr is the option's key,
                // so checking this box sets valstr to 1 on the logonandclosed row.
                values.put(getResources().getString(R.string.valstr), ((isChecked == true) ? 1 : 0));
                String selection = getApplicationContext().getResources().getString(R.string.keystr) + " = ?";
                String[] selectionArgs = {getResources().getString(R.string.logonandclosed)};

                SQLiteDatabase db = database.getReadableDatabase();
                db.update(activity.getString(R.string.tableSettings), values, selection, selectionArgs);
            }
        });


        if (v.getAsInteger(getString(R.string.logonandclosedEmail)) == 1) {
            ((CheckBox) findViewById(R.id.chkboxmail)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkboxmail)).setChecked(false);
        }
        ((CheckBox) findViewById(R.id.chkboxmail)).setOnCheckedChangeListener(null);
        ((CheckBox) findViewById(R.id.chkboxmail)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContentValues values = new ContentValues();

                values.put(getResources().getString(R.string.valstr), ((isChecked == true) ? 1 : 0));
                String selection = getApplicationContext().getResources().getString(R.string.keystr) + " = ?";
                String[] selectionArgs = {getResources().getString(R.string.logonandclosedEmail)};

                SQLiteDatabase db = database.getReadableDatabase();
                db.update(activity.getString(R.string.tableSettings), values, selection, selectionArgs);
            }
        });


        if (v.getAsInteger(getString(R.string.logonandclosedDiscreet)) == 1) {
            ((CheckBox) findViewById(R.id.chkboxsms)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkboxsms)).setChecked(false);
        }
        ((CheckBox) findViewById(R.id.chkboxsms)).setOnCheckedChangeListener(null);
        ((CheckBox) findViewById(R.id.chkboxsms)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking this option needs notification permission; without it nothing is
                // stored, and chkboxnotify below follows the same rule.
                if ((isChecked == true) && (!ensureNotificationPermission())) {
                    return;
                }

                ContentValues values = new ContentValues();

                values.put(getResources().getString(R.string.valstr), ((isChecked == true) ? 1 : 0));
                String selection = getApplicationContext().getResources().getString(R.string.keystr) + " = ?";
                String[] selectionArgs = {getResources().getString(R.string.logonandclosedDiscreet)};

                SQLiteDatabase db = database.getReadableDatabase();
                db.update(activity.getString(R.string.tableSettings), values, selection, selectionArgs);
            }
        });

        if (v.getAsInteger(getString(R.string.logonandclosedDiscreetWn)) == 1) {
            ((CheckBox) findViewById(R.id.chkboxnotify)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkboxnotify)).setChecked(false);
        }
        ((CheckBox) findViewById(R.id.chkboxnotify)).setOnCheckedChangeListener(null);
        ((CheckBox) findViewById(R.id.chkboxnotify)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if ((isChecked == true) && (!ensureNotificationPermission())) {
                    return;
                }

                ContentValues values = new ContentValues();

                values.put(getResources().getString(R.string.valstr), ((isChecked == true) ? 1 : 0));
                String selection = getApplicationContext().getResources().getString(R.string.keystr) + " = ?";
                String[] selectionArgs = {getResources().getString(R.string.logonandclosedDiscreetWn)};

                SQLiteDatabase db = database.getReadableDatabase();
                db.update(activity.getString(R.string.tableSettings), values, selection, selectionArgs);
            }
        });


        SharedPreferences prefs = getSharedPreferences("japf", MODE_PRIVATE);
        // The discovery flag lives in "japf" under scra rather than in the settings table, and it
        // defaults to 1, so a fresh install shows it checked.
        if (prefs.getInt(getString(R.string.scra), 1) == 1) {
            ((CheckBox) findViewById(R.id.chkboxdiscovery)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkboxdiscovery)).setChecked(false);
        }

        ((CheckBox) findViewById(R.id.chkboxdiscovery)).setOnCheckedChangeListener(null);
        ((CheckBox) findViewById(R.id.chkboxdiscovery)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences prefs = getSharedPreferences("japf", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(getString(R.string.scra), ((isChecked == true) ? 1 : 0));
                editor.commit();
            }
        });


        // The scanner button is set from "scs" on every start, so it matches the stored state
        // after a return from other screens.
        if (prefs.getInt("scs", 0) == 1) {
            ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.stop_white_res));
            ((ImageButton) findViewById(R.id.scanner)).startAnimation(blinkAnimation);
        } else {
            ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.play_white_res));
            ((ImageButton) findViewById(R.id.scanner)).clearAnimation();
        }

        // Demo launches never blink; they show the stop icon only when the intent extra "rst" is
        // 1, and otherwise keep the icon set just above.
        if (demoMode) {
            ((ImageButton) findViewById(R.id.scanner)).clearAnimation();
            if (getIntent() != null &&
                    (getIntent().getIntExtra("rst", 0) == 1)) {
                ((ImageButton) findViewById(R.id.scanner)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.stop_white_res));
            }
        }

        // Both lists are rebuilt last, after settings load, so each return to the screen shows
        // current database rows.
        populatePeerList();
        populatePoiList();
    }
}
