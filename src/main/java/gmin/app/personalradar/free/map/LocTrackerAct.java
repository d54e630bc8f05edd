/*
 * Shows a radar view of stored alarm places around the current GPS position, with a list of each
 * place's label and distance below it. onCreate sets up the layout, the GPS listener, the compass
 * and the radius buttons. onStart loads the saved unit factor, radius and heading flag, then calls
 * updateRadiusLabel, which saves the radius and calls rebuildRadarView, which in turn calls
 * refreshList. Later redraws come from location fixes, which rebuild the list only, and from
 * LocationUpdateReceiver, which rebuilds everything with the compass azimuth. The mode field,
 * read from the "sch" extra, switches to a fixed mode that lists all alarms, uses an azimuth of
 * -12 and skips the compass and receiver in onResume.
 */
package gmin.app.personalradar.free.map;

import app.alarm.AlarmRow;
import app.alarm.AlarmStore;
import app.alarm.DatabaseHelper;
import app.alarm.SettingsStore;
import app.alarm.ThemeHelper;

import radar.CompassSensor;
import radar.RadarView;

import gmin.app.personalradar.free.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class LocTrackerAct extends ComponentActivity {

    /**
     * Shared by every instance; LocationUpdateReceiver posts its redraws through it, so
     * rebuildRadarView runs on this handler's thread rather than inside onReceive.
     */
    static Handler handler = new Handler();
    /**
     * This instance's GPS listener; onDestroy removes updates for it.
     */
    private LocationListener locationListener;
    LocationUpdateReceiver receiver;
    IntentFilter filter;
    DatabaseHelper placeDb;
    View decorView;
    /**
     * Mode from the "sch" extra: 0 follows live GPS and compass, 1 lists every alarm with a fixed
     * azimuth and preset distances for some labels.
     */
    int mode = 0;
    RadarView radarView = null;
    private ComponentActivity context = this;
    CompassSensor compass = null;
    private final int smallStep = 30;
    private final int mediumStep = 300;
    private final int largeStep = 300;
    private final int locationIntervalMs = 15000;
    /**
     * -1 means not loaded yet, and onStart then reads it from SettingsStore; updateRadiusLabel
     * later replaces it with the selected option's metres.
     */
    private int radiusMeters = -1;
    /**
     * -1 until onStart loads it; afterwards 1 or 0 from the heading checkbox, and it reaches
     * RadarView as a boolean.
     */
    private int headingEnabled = -1;
    /**
     * Only compared with 1.0: exactly 1.0 selects metres/kilometres and metricOptions, any other
     * value selects yards/miles and imperialOptions; -1 tells onStart it has not been loaded.
     */
    double unitFactor = -1;
    int unitSystem = 0; // 0 metrisch, 1 imperial
    private int themeIndex = 0;
    /**
     * Radius steps in metres with the text shown in radiusLabel. This array must keep the same
     * length and order as imperialOptions, because one optionIndex indexes both.
     */
    final DistanceOption[] metricOptions = new DistanceOption[]{
            new DistanceOption(50, "50 m"),
            new DistanceOption(200, "200 m"),
            new DistanceOption(500, "500 m"),
            new DistanceOption(1000, "1 km"),
            new DistanceOption(1500, "1,5 km"),
            new DistanceOption(2000, "2 km"),
            new DistanceOption(3000, "3 km"),
            new DistanceOption(5000, "5 km"),
            new DistanceOption(10000, "10 km"),
            new DistanceOption(15000, "15 km"),
            new DistanceOption(50000, "50 km"),
            new DistanceOption(150000, "150 km")
    };
    /**
     * Metre equivalents of the yard and mile labels, rounded to whole metres, e.g. 1610 for "1 mi"
     * and 8047 for "5 mi".
     */
    final DistanceOption[] imperialOptions = new DistanceOption[]{
            new DistanceOption(46, "50 yd"),
            new DistanceOption(183, "200 yd"),
            new DistanceOption(457, "500 yd"),
            new DistanceOption(914, "1000 yd"),
            new DistanceOption(1610, "1 mi"),
            new DistanceOption(2414, "1.5 mi"),
            new DistanceOption(3219, "2 mi"),
            new DistanceOption(8047, "5 mi"),
            new DistanceOption(16094, "10 mi"),
            new DistanceOption(24140, "15 mi"),
            new DistanceOption(80470, "50 mi"),
            new DistanceOption(241410, "150 mi")
    };
    /**
     * Index into whichever option array unitFactor selects; the radius buttons keep it within
     * 0..11.
     */
    private int optionIndex = 0;
    /**
     * Removes itself on its first call, so onConfigurationChanged adds it again to redo the top
     * margins after each configuration change.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    long lastResizeTime = 0;

    /**
     * Splits a distance into value and unit text. In metric, values below 1000 m round down to a
     * multiple of 5, e.g. 347 → 69*5 = "345" "m"; from 1000 m it shows kilometres, with one
     * decimal unless whole, e.g. 1500 → "1.5" "km" and 2000 → "2" "km". Otherwise 500 m → 546.8 yd
     * → "545" "yd", and 1610 m → 1610/1609 = 1.0006 → "1.0" "mi". String.format uses the default
     * locale, so the decimal separator can differ.
     */
    private String[] formatDistance(final double meters, final double unitFactor) {
        int rounding;
        String valueText;
        String unitText;
        if (unitFactor == 1.0) {
            unitText = "m";
            if (meters < 1000) {
                rounding = 5;
                int rounded = (int) (meters / rounding) * rounding;
                valueText = String.format("%d", rounded);
            } else {
                double km = meters / 1000.0;
                if (km % 1 > 0) {
                    valueText = String.format("%.1f", km);
                } else {
                    valueText = String.format("%d", (int) km);
                }
                unitText = "km";
            }
        }
        else {
            double distYards = meters / 0.9144;
            // The yard/mile switch tests metres, not yards, so yards are shown up to about 1760
            // before miles take over.
            if (meters < 1610) {
                rounding = 5;
                int rounded = (int) (distYards / rounding) * rounding;
                valueText = String.format("%d", rounded);
                unitText = "yd";
            } else {
                double miles = meters / 1609d;
                if (miles % 1 > 0) {
                    valueText = String.format("%.1f", miles);
                } else {
                    valueText = String.format("%d", (int) miles);
                }
                unitText = "mi";
            }
        }
        return new String[]{valueText, unitText};
    }

    /**
     * Treats a raw display height larger than the reported height as a visible navigation bar.
     * getRawHeight is looked up by reflection; if that fails, displayWithNavi stays 0, the
     * difference is not positive and the result is false.
     */
    private boolean hasNavigationBar() {
        android.view.Display display = getWindowManager().getDefaultDisplay();
        int displayWithNavi = 0;
        try {
            Method method = android.view.Display.class.getMethod("getRawHeight");
            displayWithNavi = (Integer) method.invoke(display);
        }
        catch (Exception e) {
        }
        return displayWithNavi - display.getHeight() > 0;
    }


    /**
     * Needs decorView, which onCreate sets before onStart calls this. From API 30 it hides only
     * the navigation bars through the insets controller; older versions use the immersive layout
     * flags.
     */
    private void hideSystemUi() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Rebuilds the liLa list from scratch, one row per alarm with its trimmed label and its
     * distance from LocationTracker's last location. It runs after every radar rebuild and on
     * every fix from locationListener.
     */
    private void refreshList() {
        LinearLayout rowList = context.findViewById(R.id.liLa);
        rowList.removeAllViews();

        ArrayList<AlarmRow> alarms = AlarmStore.listActiveAlarms(context, placeDb);
        // Mode 1 lists all alarms instead of only the active ones.
        if (mode == 1) {
            alarms = AlarmStore.listAlarms(context, placeDb);
        }
        if (alarms == null) {
            return;
        }

        Location placeLocation = new Location(LocationManager.GPS_PROVIDER);
        Location lastLocation = LocationTracker.getLastLocation();
        // In live mode with no fix yet, or a fix at exactly 0,0, the list has already been cleared
        // above and stays empty.
        if (mode == 0 && (lastLocation == null || lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0)) {
            return;
        }
        for (AlarmRow row : alarms) {
            // In live mode, entries whose active value is 0 are also skipped here, on top of the
            // listActiveAlarms filter.
            if (mode == 0 && row.getValues().getAsInteger(context.getString(R.string.active)) == 0) {
                continue;
            }
            row.getValues().getAsLong(context.getString(R.string.id)).longValue();
            String name =
                    row.getValues().getAsString(context.getString(R.string.label)).trim();
            // placeLocation is reused for every row; only its coordinates change, and its altitude
            // is held at 0.
            placeLocation.setLongitude(row.getValues().getAsFloat(context.getString(R.string.longitude)));
            placeLocation.setLatitude(row.getValues().getAsFloat(context.getString(R.string.latitude)));
            placeLocation.setAltitude(0d);
            double distance = lastLocation.distanceTo(placeLocation);
            // Mode 1 replaces the measured distance for labels starting with "Han" (76 m) and "Da"
            // (120 m).
            if (mode == 1) {
                if (name.startsWith("Han")) {
                    distance = 76;
                }
                if (name.startsWith("Da")) {
                    distance = 120;
                }
            }
            // While unitFactor is still -1, the yard/mile branch is used.
            String[] distUnit = formatDistance(distance, unitFactor);

            String distText = "?";
            if (distUnit != null && distUnit.length == 2) {
                distText = distUnit[0] + " " + distUnit[1];
            }
            TextView nameView = new TextView(context);
            ThemeHelper.setTextStyle(context,nameView, R.style.text_row);
            nameView.setText(name);
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);

            TextView distView = new TextView(context);
            ThemeHelper.setTextStyle(context,distView, R.style.text_row);
            distView.setText(distText);
            distView.setSingleLine();
            distView.setGravity(Gravity.RIGHT);

            // Colour follows the active value: 1 is light green, -1 reddish, anything else light
            // grey; mode 1 forces green for every row.
            int textColor = Color.LTGRAY;
            if (row.getValues().getAsInteger(context.getString(R.string.active)) == 1) {
                textColor = Color.rgb(224, 255, 224);// light green
            }
            if (row.getValues().getAsInteger(context.getString(R.string.active)) == -1) {
                textColor = Color.rgb(255, 224, 224);// reddish
            }
            if (mode == 1) {
                textColor = Color.rgb(224, 255, 224);
            }
            nameView.setTextColor(textColor);
            distView.setTextColor(textColor);

            // Width 0 with weights 4 and 1 gives the label four fifths of the row and the distance
            // one fifth, whatever the text length.
            LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsLabel.gravity = Gravity.LEFT;
            paramsLabel.weight = 4;

            LinearLayout.LayoutParams paramsDist = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsDist.gravity = Gravity.RIGHT;
            paramsDist.weight = 1;

            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.bordermargin),
                    context.getResources().getDimensionPixelSize(R.dimen.bordermargin_bottom_row),
                    context.getResources().getDimensionPixelSize(R.dimen.bordermargin),
                    context.getResources().getDimensionPixelSize(R.dimen.bordermargin_bottom_row));
            rowLayout.addView(nameView, paramsLabel);
            rowLayout.addView(distView, paramsDist);

            rowList = context.findViewById(R.id.liLa);
            rowList.addView(rowLayout);
        }
    }

    /**
     * Applies optionIndex. It sets radiusMeters from the option array that unitFactor picks,
     * updates radiusLabel, saves the radius under the radiusMeters setting and redraws. In mode 1
     * with metric units the label always reads "200m", whatever the option.
     */
    private void updateRadiusLabel() {
        if (unitFactor == 1.0) {
            radiusMeters = metricOptions[optionIndex].distanceMeters;
            if (mode == 1) {
                TextView label = findViewById(R.id.radiusLabel);
                label.setText("200m");
            }
            else {
                TextView label = findViewById(R.id.radiusLabel);
                label.setText(metricOptions[optionIndex].label);
            }
        }
        else {
            radiusMeters = imperialOptions[optionIndex].distanceMeters;
            TextView label = findViewById(R.id.radiusLabel);
            label.setText(imperialOptions[optionIndex].label);
        }
        SettingsStore.setValue(context, context.getString(R.string.radiusMeters), "" + radiusMeters);
        // Mode 1 redraws with the fixed azimuth -12; live mode redraws only when a compass exists,
        // using its current azimuth.
        if (mode == 1) {
            rebuildRadarView(-12f);
        }
        else if (compass != null) {
            rebuildRadarView(CompassSensor.getAzimuth());
        }
    }

    /**
     * Replaces the RadarView in map_radar with a new square one sized to the screen, then
     * refreshes the list. In landscape, side = height - bar - map_margin - bar/2, e.g. 1080 - 0 -
     * 40 - 0 = 1040 when the bar value is 0, and linTool gets double border padding. In portrait,
     * side = width - map_margin - bar/2, with a top margin of bar/2.
     */
    private void rebuildRadarView(float azimuth) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        int h = size.y;
        // 0 whenever hasNavigationBar reports a bar.
        int statusBarHeight = getStatusBarHeight();
        long timeInMillis = System.currentTimeMillis();
        // lastResizeTime moves forward only when more than 1000 ms have passed since its last
        // update.
        if (timeInMillis - lastResizeTime > 1000) {
            lastResizeTime = timeInMillis;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        if( w > h) { //land
            params.width = h - statusBarHeight - getResources().getDimensionPixelSize(R.dimen.map_margin)  - statusBarHeight/2;
            params.height = params.width;
            findViewById(R.id.linTool).setPadding(
                    getResources().getDimensionPixelSize(R.dimen.bordermargin_double),
                    getResources().getDimensionPixelSize(R.dimen.bordermargin_double),
                    getResources().getDimensionPixelSize(R.dimen.bordermargin_double),
                    getResources().getDimensionPixelSize(R.dimen.bordermargin_double));
        }
        else { //port
            params.width = w - getResources().getDimensionPixelSize(R.dimen.map_margin)  - statusBarHeight/2;
            params.height = params.width;
            params.setMargins(0, statusBarHeight/2, 0, 0);
        }

        // A new RadarView is built on every call with the current radius, heading flag, mode and
        // display rotation; removeAllViews below drops the previous one.
        RadarView radarView =
                new RadarView(
                        context.getApplicationContext(),
                        placeDb,
                        params.width,
                        params.height,
                        azimuth,
                        getWindowManager().getDefaultDisplay().getRotation(),
                        radiusMeters,
                        headingEnabled == 1,
                        mode);

        RelativeLayout mapContainer = context.findViewById(R.id.map_radar);
        mapContainer.removeAllViews();
        context.findViewById(R.id.map_radar).invalidate();
        mapContainer.addView(radarView, params);
        refreshList();
    }

    /**
     * Returns the platform status_bar_height dimension in pixels, but only when no navigation bar
     * is detected. Otherwise, or if the resource lookup returns 0, the result is 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        if (!hasNavigationBar()) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Reapplies the system bar styling to rootSettings and adds layoutListener again, since it
     * removed itself after its last run, so the top margins are worked out for the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ThemeHelper.applySystemBars(this, R.id.rootSettings);
        if (layoutListener != null) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeIndex = ThemeHelper.getThemeIndex(context);
        // Theme and screen mode are applied before setContentView so the inflated views pick them
        // up.
        ThemeHelper.applyThemeFromPrefs(context);
        ThemeHelper.saveAppearanceMode(context, 0);
        // Landscape and portrait use separate layouts; both must contain every id looked up below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.loctracker_map_land);
        } else {
            setContentView(R.layout.loctracker_map);
        }
        ThemeHelper.applySystemBars(this, R.id.rootSettings);

        decorView = getWindow().getDecorView();
        // Runs once after the first layout. It shifts map_radar, and linTool in landscape, down by
        // the top of the visible display frame, so they start below the space that system UI takes
        // at the top.
        layoutListener = new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int ids[];
                if (r.width() > r.height()) { //landscape
                    ids = new int[]{R.id.map_radar, R.id.linTool};
                }
                else { //portrait
                    ids = new int[]{R.id.map_radar};
                }
                for (int id : ids) {
                    RelativeLayout.LayoutParams mapSizeParams = (RelativeLayout.LayoutParams) findViewById(id).getLayoutParams();
                    mapSizeParams.topMargin = r.top;
                    findViewById(id).setLayoutParams(mapSizeParams);
                }
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point ds = new Point();
                display.getSize(ds);
                int navBarHeight = r.bottom - ds.y - r.top;
                if (navBarHeight <= 0) {
                    navBarHeight = getResources().getDimensionPixelSize(R.dimen.bordermargin_24);
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // A missing extra means live mode 0.
        mode = getIntent().getIntExtra("sch", 0);
        compass = new CompassSensor(context, handler);
        radarView = null;

        placeDb = new DatabaseHelper(LocTrackerAct.this);
        new SettingsStore(context).initDatabase();
        // This runs before unitFactor and radiusMeters are loaded, so both are still -1 here;
        // onStart calls updateRadiusLabel and rebuilds again with the loaded values.
        if (mode == 1) {
            rebuildRadarView(-12f);
        }
        // A missing or non-numeric setting leaves unitSystem at 0, metric.
        try {
            unitSystem = Integer.parseInt(SettingsStore.getValue(LocTrackerAct.this, getString(R.string.distMeasureNo)));
        } catch (Exception e) {
        }
        // unitFactor is set here from unitSystem and saved, so the fallback read in onStart only
        // applies while it is still -1.
        unitFactor = 1d;
        if (unitSystem == 1) {
            unitFactor = 3.280839895013123d;
        }
        SettingsStore.setValue(context, context.getString(R.string.unitFactor), "" + unitFactor);

        receiver = new LocationUpdateReceiver(handler);

        // Each fix replaces LocationTracker's shared lastLocation with this object and rebuilds
        // the list; the radar itself is redrawn only through LocationUpdateReceiver.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                LocationTracker.lastLocation = location;
                refreshList();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager locationManager = null;
        try {
            locationManager =
                    (LocationManager) getSystemService(LOCATION_SERVICE);
            // If GPS is off, the system location settings open; any exception from this check is
            // ignored.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception ex) {
        }
        try {
            locationManager = (LocationManager) context.getApplicationContext().getSystemService(
                    LOCATION_SERVICE);
            // GPS updates arrive every 4000 ms with no minimum distance. Without location
            // permission the SecurityException is swallowed and no fixes arrive.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, locationListener);
        } catch (SecurityException e) {
        }
        filter = new IntentFilter();
        // The same action string that LocationTracker's GPS listener puts in its Intent; onResume
        // builds the filter again.
        filter.addAction("gmin.app.confquesttions.LOCUPDT");
        if (compass != null) {
            compass.startListening(context);
        }

        findViewById(R.id.radiusMore).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both option arrays have 12 entries, so the metricOptions bound fits either unit
                // system; at either end a click only re-applies the current option.
                if (optionIndex < metricOptions.length - 1) {
                    optionIndex++;
                }
                updateRadiusLabel();
            }
        });
        findViewById(R.id.radiusLess).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (optionIndex > 0) {
                    optionIndex--;
                }
                updateRadiusLabel();
            }
        });

        CheckBox headingChk = findViewById(R.id.headingChk);
        headingChk.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The flag is saved right away, then updateRadiusLabel rebuilds the radar
                        // with it.
                        headingEnabled = isChecked ? 1 : 0;
                        SettingsStore.setValue(context, context.getString(R.string.headingEnabled), "" + headingEnabled);
                        updateRadiusLabel();
                    }
                }
        );


    }

    /**
     * Releases what onCreate set up: the layout listener, GPS updates for this instance's listener
     * (errors ignored) and the place database.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if (locationListener != null) {
            try {
                LocationManager locationManager;
                locationManager = (LocationManager) getApplicationContext().getSystemService(
                        LOCATION_SERVICE);
                locationManager.removeUpdates(locationListener);
            } catch (Exception ex) {
            }
        }
        if (placeDb != null) {
            placeDb.close();
        }
    }

    @Override
    protected void onPause() {
        // Compass listening stops while the activity is not in the foreground; onResume restarts
        // it, except in mode 1.
        if (compass != null) {
            compass.stopListening();
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mode 1 stays static, with no compass and no receiver, so the radar keeps the fixed -12
        // azimuth.
        if (mode == 1) {
            return;
        }
        if (compass != null) {
            compass.startListening(context);
        }
        // The receiver from onCreate is reused; a new one is made only when the field is null.
        if (receiver == null) {
            receiver = new LocationUpdateReceiver(handler);
        }
        filter = new IntentFilter();
        filter.addAction("gmin.app.confquesttions.LOCUPDT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Loads any values still at -1 from SettingsStore, with defaults of 1.0, 150 m and heading on.
     * It then finds the option whose metres equal radiusMeters, syncs the checkbox and redraws
     * through updateRadiusLabel. With no match optionIndex keeps its value: the 150 default
     * matches nothing, so index 0 stays and updateRadiusLabel sets 50 m, or 46 m for yards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        hideSystemUi();
        if (unitFactor == -1) {
            try {
                unitFactor = Double.parseDouble(SettingsStore.getValue(LocTrackerAct.this, getString(R.string.unitFactor)));
            } catch (Exception e) {
                unitFactor = 1d;
            }
        }
        if (radiusMeters == -1) {
            try {
                radiusMeters = Integer.parseInt(SettingsStore.getValue(LocTrackerAct.this, getString(R.string.radiusMeters)));
            } catch (Exception e) {
                radiusMeters = 150;
            }
        }
        if (unitFactor == 1d) {
            for (int i = 0; i < metricOptions.length; i++) {
                if (radiusMeters == metricOptions[i].distanceMeters) {
                    optionIndex = i;
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < imperialOptions.length; i++) {
                if (radiusMeters == imperialOptions[i].distanceMeters) {
                    optionIndex = i;
                    break;
                }
            }
        }
        if (headingEnabled == -1) {
            try {
                headingEnabled = Integer
                        .parseInt(SettingsStore.getValue(LocTrackerAct.this, getString(R.string.headingEnabled)));
            } catch (Exception e) {
                headingEnabled = 1;
            }
        }
        // setChecked fires the checkbox listener only when the state changes; in that case
        // updateRadiusLabel runs twice here.
        CheckBox headingChk = findViewById(R.id.headingChk);
        headingChk.setChecked(headingEnabled == 1);
        updateRadiusLabel();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Turns each received broadcast into a full radar rebuild posted to the handler; the rebuild
     * happens only when a compass exists, using its current azimuth.
     */
    private class LocationUpdateReceiver extends BroadcastReceiver {
        Handler handler;

        public LocationUpdateReceiver(Handler h) {
            handler = h;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (compass != null) {
                                rebuildRadarView(CompassSensor.getAzimuth());
                            }
                        }
                    });
        }
    }

    /**
     * Pairs a radius in metres with the text shown for it.
     */
    class DistanceOption {
        int distanceMeters;
        String label;

        public DistanceOption(int meters, String text) {
            distanceMeters = meters;
            label = text;
        }
    }

}
