/*
 * Lets the user pick a geographic point on an osmdroid map and returns it, along with an optional
 * name and description, to the caller through the result intent. GPS fixes can also be shown as a
 * rotated current-location marker, with a distance and direction panel toward the picked point.
 * onCreate reads the intent extras and calls initMap, which ends in reloadTiles. reloadTiles
 * rebuilds the whole overlay stack: a tile overlay, then the markers via refreshOverlays, then the
 * invisible touch overlay. The code shares state through currentLat/currentLon and
 * selectedLat/selectedLon, where -1 means unset, and through static mode flags. onStart centers
 * the map and applies gpsRequested, and onPause/onResume stop and restart location updates.
 */
package gmin.app.personalradar.free.map;

import app.alarm.DatabaseHelper;
import app.alarm.LocationTable;
import app.alarm.MapStorage;
import app.alarm.PermissionHelper;
import app.alarm.PopupHelper;
import app.alarm.SettingsStore;
import app.alarm.SmsHelper;
import app.alarm.ThemeHelper;

import radar.DefaultRadarConfig;
import radar.DialogHelper;
import radar.EditPopup;
import radar.MenuPopup;
import radar.RadarConfig;
import radar.RotatedImageView;
import radar.TileOverlay;

import share.ImageShareHelper;
import app.support.DeviceCheck;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import gmin.app.personalradar.free.PhoneContactsListAct_v2;
import gmin.app.personalradar.free.R;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Several fields are static, so they belong to the class rather than to one screen instance. A new
 * instance, such as the one started by a theme restart, sees the previous values until onCreate or
 * onStart overwrites them.
 */
public class MapOsmSetLocAct_rdr extends androidx.activity.ComponentActivity {

    /**
     * Request code for the contact picker started from the share-link popup. onActivityResult
     * matches it to send the prepared shareText by SMS or email.
     */
    private final int contactsRequestCode = 9032;

    /**
     * Alias of this, used inside the many anonymous callbacks, where this would refer to the inner
     * object instead of the activity.
     */
    androidx.activity.ComponentActivity activity = this;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. The
     * location listener posts through it so that refreshOverlays touches views on that thread.
     */
    final Handler handler = new Handler();

    RadarConfig radarConfig = null;
    /**
     * Coordinates of the last GPS fix, with -1 meaning no fix. setLocationUpdates(false) resets
     * them to -1, and refreshOverlays builds the current-location marker from these fields rather
     * than from its argument.
     */
    double currentLat = -1;
    double currentLon = -1;

    /**
     * The picked point. A selection counts as present when either coordinate differs from -1.
     * btnOk returns these values as the "la" and "ln" extras, and onStart centers on them when
     * set.
     */
    double selectedLat = -1;
    double selectedLon = -1;

    /**
     * Rebuilt from empty on every refreshOverlays call and handed to the ItemizedIconOverlay. The
     * current-location item is appended first, then the selection pin is inserted at index 0, then
     * the direction arrow at selectedIndex + 1.
     */
    private ArrayList overlayItems = new ArrayList();

    /**
     * Invisible gesture-only overlay. addTouchOverlay removes the previous instance before adding
     * a new one, so the field always refers to the one it last added.
     */
    private Overlay touchOverlay = null;

    /**
     * Unit code read from settings and passed to DistanceFormatter. It stays 0 when the stored
     * value is missing or not an integer.
     */
    int distanceUnit = 0;
    /**
     * Cycled 1 to 2 to 3 and back to 1 by the menuZoom item. It is applied as the MapView's scale
     * and also picks the marker dimens: 1 uses small, 2 uses large, and anything else uses medium.
     */
    float zoomScale = 1f;
    boolean gpsEnabled = false;
    boolean gpsPaused = false; // updates ran when onPause stopped them

    /**
     * Static, so the registered listener outlives a single instance. A null value is how onPause,
     * onResume and setLocationUpdates tell that no updates are registered.
     */
    private static LocationListener locationListener = null;
    /**
     * 2 blocks tap selection and shows btnDetect; any other value, including -1 when no "md" extra
     * is given, behaves like edit mode in setViewMode.
     */
    private static int viewMode;
    /**
     * Row id from the "id" extra, or -1 for a new place. Only a value other than -1 enables the
     * delete button and the database lookup.
     */
    private static long recordId;
    private static int requestedMode;
    /**
     * Gates tap-to-select in the touch overlay. Only setViewMode turns it on, and onCreate clears
     * it first.
     */
    private static boolean trackingEnabled;
    /**
     * Read by onStart to decide whether location updates start. It comes from the "gpre" extra, or
     * is set after the user enables GPS in system settings.
     */
    private static boolean gpsRequested;
    /**
     * Lets onStart add the touch overlay and choose the starting zoom only once after each
     * onCreate, which resets it to false.
     */
    private static boolean mapInitialized;
    private static final GeoPoint polandCenter = new GeoPoint(53.12799835205078, 18.013999938964844);
    private static final GeoPoint berlinCenter = new GeoPoint(52.517398834228516, 13.405400276184082);

    /**
     * Static tile overlay created once by addTileOverlay and only re-themed on later calls.
     * reloadTiles builds its own TileOverlay instead of using this field.
     */
    static TileOverlay tileOverlay = null;
    /**
     * Last bearing taken from a fix that reports one. It is set to -1 when updates stop and in
     * onCreate.
     */
    float bearing = 0;

    Location lastLocation = null;
    /**
     * Must equal 1 for the distance panel to appear outside current-location mode.
     */
    private int trackingState = 1;

    /**
     * Epoch milliseconds until which refreshOverlays must not auto-center on the current fix. Each
     * scroll pushes it 10 seconds ahead.
     */
    long userScrollUntil = 0;

    DatabaseHelper dbHelper;
    /**
     * Message text built when a share-link option is chosen. onActivityResult reads it after the
     * contact picker returns.
     */
    StringBuffer shareText;
    private ItemizedIconOverlay markerOverlay;
    android.view.View decorView;
    Animation blinkAnimation;

    private String placeName;
    private String placeDescription;

    /**
     * Set when the "scsh" extra equals 1. It forces select mode, always shows the distance panel,
     * fixes the marker rotation, and zooms to 17 on each refresh.
     */
    private boolean currentLocationMode = false;

    /**
     * One-shot listener that positions the top panels and the ime_popup. It removes itself after
     * running, so onConfigurationChanged re-adds it to recompute after a rotation.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;


    /**
     * Removing the old overlay first keeps a single touch overlay on the map even when called
     * repeatedly, as reloadTiles does on every zoom.
     */
    private void addTouchOverlay(MapView osmMapView, Context ctx) {
        ResourceProxyImpl resProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());

        osmMapView.getOverlays().remove(touchOverlay);
        touchOverlay = null;
        touchOverlay = new Overlay(resProxy) {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                super.onScroll(e1, e2, distanceX, distanceY, mapView);

                // For example, a scroll at time T keeps refreshOverlays from calling animateTo on
                // fixes until T + 10000 ms, so the map does not jump back while the user pans.
                userScrollUntil = System.currentTimeMillis() + (10 * 1000);

                // Returning false leaves the event unconsumed, so the map still pans.
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
                super.onSingleTapConfirmed(e, mapView);

                // Any tap re-applies the immersive flags and closes the brightness options panel,
                // even when selection is not allowed.
                updateSystemUi();
                activity.findViewById(R.id.options_panel).setVisibility(android.view.View.GONE);

                // Selection is refused in select mode (2) and until setViewMode has enabled
                // tracking.
                if (viewMode == 2)
                    return false;

                if (trackingEnabled == false)
                    return false;

                // The projection converts the tap's screen pixels into a latitude and longitude.
                GeoPoint point = (GeoPoint) mapView.getProjection().fromPixels(((int) e.getX()), ((int) e.getY()));
                Location location = new Location("gps");
                location.setLatitude(point.getLatitude());
                location.setLongitude(point.getLongitude());

                selectedLat = point.getLatitude();
                selectedLon = point.getLongitude();


                // The coordinate label is optional in the layout, so it is updated only when
                // present, with six decimals each.
                if (activity.findViewById(R.id.currentLocLat) != null) {
                    TextView tv = ((TextView) activity.findViewById(R.id.currentLocLat));
                    tv.setText(String.format("%.6f", selectedLat) + ", " + String.format("%.6f", selectedLon));

                }


                Context context = activity;
                // Stored as "lat,lon" text that getInitialLocation splits at the first comma on a
                // later start.
                SettingsStore.setValue(context, context.getString(R.string.settings_last_place),
                        point.getLatitude() + "," + point.getLongitude());

                Location currentLoc = new Location("GPS");
                currentLoc.setLatitude(currentLat);
                currentLoc.setLatitude(currentLon);

                // The markers are rebuilt so the new selection pin appears. Returning false lets
                // the tap reach other overlays as well.
                refreshOverlays(currentLoc, 0);
                return false;
            }

            // Draws nothing; the overlay exists only to receive gestures.
            @Override
            public void draw(Canvas arg0, MapView arg1, boolean arg2) {
            }


        };

        osmMapView.getOverlays().add(touchOverlay);
    }


    /**
     * The first call creates the shared overlay and adds it to the map. Every call re-applies mode
     * 1, the saved theme (default 1) and the current zoom, then redraws.
     */
    private static void addTileOverlay(MapView osmMapView, Context ctx) {
        if (tileOverlay == null) {
            tileOverlay = new TileOverlay(osmMapView.getTileProvider(), ctx);
            osmMapView.getOverlays().add(tileOverlay);
        }

        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        tileOverlay.update(1,
                prefs.getInt(ctx.getString(R.string.settings_thema), 1), osmMapView.getZoomLevel());

        osmMapView.invalidate();
    }


    /**
     * Returns true when the app may not yet write system settings and the grant screen has been
     * opened. Every brightness action then stops instead of writing.
     */
    private boolean requestWriteSettings(Context context) {
        if (!Settings.System.canWrite(getApplicationContext())) {
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    android.net.Uri.parse("package:" + getPackageName())));
            return true;
        }
        return false;
    }



    /**
     * Builds the fallback center from the saved last place. For example, "48.1,11.5" yields lat
     * 48.1 and lng 11.5, and "abc,11.5" yields lat -1 and lng 11.5, which is still used because
     * only both being -1 triggers the fixed default point.
     */
    private ContentValues getInitialLocation() {
        ContentValues location = new ContentValues();
        location.put("lat", new Double(-1));
        location.put("lng", new Double(-1));

        double lat = -1;
        double lon = -1;
        Context ctx = activity;
        String lastPlace = SettingsStore.getValue(ctx, ctx.getString(R.string.settings_last_place));
        // Without a comma, both parts keep -1, so the default point is used.
        if (lastPlace != null && !lastPlace.isEmpty() && lastPlace.contains(",")) {
            try {
                lat = Double.parseDouble(lastPlace.substring(0, lastPlace.indexOf(",")));
            } catch (Exception e) {
            }
            try {
                lon = Double.parseDouble(lastPlace.substring(lastPlace.indexOf(",") + 1));
            } catch (Exception e) {
            }
        }

        if (lat == -1 && lon == -1) {
            location.put("lat", new Double(52.51582));
            location.put("lng", new Double(13.45779));
        } else {
            location.put("lat", new Double(lat));
            location.put("lng", new Double(lon));
        }
        return location;

    }


    // -------------------------------------------------------------------------------------------------------------
    // SYSTEM UI
    // -------------------------------------------------------------------------------------------------------------

    private void updateSystemUi() {
        // The two branches differ only by SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which asks for dark
        // status-bar icons suited to a light appearance. IMMERSIVE lets swiped-in bars stay, which
        // is why taps and focus changes call this again.
        if (ThemeHelper.getAppearanceMode(activity) == 1)
        {
            // Full-screen layout with hidden, immersive navigation
            decorView.setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
                            | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        } else {
            // Full-screen layout with hidden, immersive navigation
            decorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        decorView.invalidate();
    }
// -------------------------------------------------------------------------------------------------------------
// MAP
// -------------------------------------------------------------------------------------------------------------


    private void initMap(Activity activity) {


        try {
            // Each library setup call is wrapped separately, so a failure in one leaves the map
            // using the library defaults for that value only.
            OpenStreetMapTileProviderConstants.setUserAgentValue("androidx.multidex");


        } catch (Exception e) {
        }

        // When the device check returns false, tiles are stored under the app's map base path,
        // with the "tiles" subfolder as cache and the base folder for offline archives.
        if (new DeviceCheck().isEnabled(getApplicationContext()) == false) {

            File mapDir = new File(MapStorage.getMapBasePath(this.activity));
            try {
                // mkdir creates only the last folder, while mkdirs below also creates any missing
                // parents of "tiles".
                mapDir.mkdir();
            } catch (Exception e2) {
            }

            try {


                new File(mapDir.getPath() + "/tiles").mkdirs();

            } catch (Exception e) {
            }

            try {
                OpenStreetMapTileProviderConstants.setCachePath(mapDir.getPath() + "/tiles");



            } catch (Exception e) {
            }

            try {

                OpenStreetMapTileProviderConstants.setOfflineMapsPath(mapDir.getPath());


            } catch (Exception e) {
            }

        }


        MapView osmMapView = (MapView) activity.findViewById(R.id.osmMapView);
        osmMapView.setTileSource(TileSourceFactory.MAPNIK);
        MapView.LayoutParams rlp = new MapView.LayoutParams(
                MapView.LayoutParams.FILL_PARENT, MapView.LayoutParams.FILL_PARENT, null, 0, 0, 0);
        osmMapView.setBuiltInZoomControls(false);


        osmMapView.setMultiTouchControls(true);

        // Gets the application context so the static overlay does not hold this activity.
        addTileOverlay(osmMapView, activity.getApplicationContext());


        // Zoom 4 is a starting value that onStart replaces with 4 or 12 on its first run.
        osmMapView.getController().setZoom(4);


        // Zoom limits come from the default radar configuration, so zoom buttons and pinch
        // gestures stop at those levels.
        RadarConfig zoomConfig = new DefaultRadarConfig();
        osmMapView.setMinZoomLevel(zoomConfig.getMinZoomLevel());
        osmMapView.setMaxZoomLevel(zoomConfig.getMaxZoomLevel());
        // Every zoom event triggers reloadTiles, which rebuilds the tile overlay at the new level
        // and redraws the markers and touch overlay.
        osmMapView.setMapListener(new MapAdapter() {

            @Override
            public boolean onZoom(ZoomEvent arg0) {
                reloadTiles();
                return super.onZoom(arg0);
            }
        });
        // The first reloadTiles also installs the markers and the touch overlay. It reads
        // radarConfig, which must already be set.
        reloadTiles();


    }

    /**
     * Name and description are taken only when both extras are present. Only the name is shown in
     * the place label.
     */
    private void readIntentPlace() {
        if (getIntent().hasExtra("lnm") && getIntent().hasExtra("lds")) {
            placeName = getIntent().getStringExtra("lnm");
            placeDescription = getIntent().getStringExtra("lds");
            ((TextView) this.findViewById(R.id.place)).setText(placeName);

        }

    }


    /**
     * Rebuilds the marker overlay from the fields: the current-location marker, the selection pin,
     * and the direction arrow with the distance panel. Each call replaces the previous overlay.
     */
    private void refreshOverlays(Location currentLocation, float bearing) {
        MapView osmMapView = (MapView) findViewById(R.id.osmMapView);
        if (osmMapView == null)
            return;
        Location selectedLocation = new Location("gps");

        GeoPoint currentPoint = null;

        //remove all
        if (this.markerOverlay != null) {
            // Old items and the old overlay are removed first, so repeated calls never stack
            // duplicate markers.
            this.markerOverlay.removeAllItems();
        }
        if (this.markerOverlay != null)
            osmMapView.getOverlays().remove(markerOverlay);
        this.overlayItems.clear();


        // The marker uses the currentLat/currentLon fields; the argument only has to be non-null.
        // It also needs GPS enabled or current-location mode.
        if ((currentLocation != null) && (gpsEnabled || (currentLocationMode == true))) {
            currentPoint = new GeoPoint(currentLat,
                    currentLon);

            long now = System.currentTimeMillis();
            // Follows the fix unless the user scrolled within the last 10 seconds.
            if (now > userScrollUntil)
                osmMapView.getController().animateTo(currentPoint);
            OverlayItem currentLocationItem = new OverlayItem("a", "n", currentPoint);
            // The marker appears only after a first fix has filled lastLocation, or after onStart
            // sets it in current-location mode.
            if (lastLocation != null) {
                currentLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                float dir = 0;

                //rotate compass only
                if (currentLocationMode)
                    dir = 27;
                else
                    dir = lastLocation.getBearing();
                RotatedImageView markerView = new RotatedImageView(activity, dir);
                int markerHeight = -1;
                int markerWidth = -1;
                // The marker side depends on zoomScale: 1 uses the small dimen, 2 uses the large
                // one, and 3 falls to the medium one.
                if (zoomScale == 1f) {
                    markerWidth = getResources().getDimensionPixelSize(R.dimen.radar_current_location_small);
                    markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_current_location_small);
                } else if (zoomScale == 2f) {
                    markerWidth = getResources().getDimensionPixelSize(R.dimen.radar_current_location_large);
                    markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_current_location_large);
                } else {
                    markerWidth = getResources().getDimensionPixelSize(R.dimen.radar_current_location_medium);
                    markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_current_location_medium);
                }
                markerView.setImageBitmap(
                        android.graphics.Bitmap.createScaledBitmap(ThemeHelper.getDrawableBitmap(activity, R.drawable.map_current_location),
                                markerWidth, markerHeight, true));
                currentLocationItem.setMarker(markerView.getDrawable());
                currentLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                this.overlayItems.add(currentLocationItem);
            }
        }


        int selectedIndex = -1;
        // Either coordinate differing from -1 counts as a selection, matching the checks
        // elsewhere.
        if ((selectedLat != -1) || (selectedLon != -1)) {
            selectedLocation.setLatitude(selectedLat);
            selectedLocation.setLongitude(selectedLon);
            GeoPoint point = new GeoPoint(selectedLat, selectedLon);
            OverlayItem selectedItem = new OverlayItem("t", "t", point);
            // BOTTOM_CENTER anchors the pin's lower tip on the picked point.
            selectedItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            int markerHeight = -1;
            int markerWidth = -1;
            if (zoomScale == 1f) {
                // The pin is 70 percent as wide as it is tall. For example, a 40 px dimen gives a
                // 28 by 40 px bitmap.
                markerWidth = (int) (getResources().getDimensionPixelSize(R.dimen.radar_selection_location_small) * 0.7f);
                markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_selection_location_small);
            } else if (zoomScale == 2f) {
                markerWidth = (int) (getResources().getDimensionPixelSize(R.dimen.radar_selection_location_large) * 0.7f);
                markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_selection_location_large);
            } else {
                markerWidth = (int) (getResources().getDimensionPixelSize(R.dimen.radar_selection_location_medium) * 0.7f);
                markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_selection_location_medium);
            }
            android.graphics.Bitmap markerBitmap = ThemeHelper.getDrawableBitmap(activity, R.drawable.map_selected_location);
            markerBitmap = android.graphics.Bitmap.createScaledBitmap(markerBitmap,
                    markerWidth, markerHeight, true);

            selectedItem.setMarker(new android.graphics.drawable.BitmapDrawable(
                    activity.getResources(), markerBitmap));
            selectedIndex = 0;
            // Inserting at index 0 puts the pin ahead of any current-location item already in the
            // list.
            this.overlayItems.add(selectedIndex, selectedItem);
        }


        // Current-location mode alone shows the panel. Otherwise every condition must hold: no
        // "ee" extra, GPS on, trackingState 1, a stored fix, a non-null argument, and a selection.
        if ((currentLocationMode == true) || ((getIntent().hasExtra("ee") == false) && (gpsEnabled == true) && (trackingState == 1) &&
                (lastLocation != null) && (currentLocation != null) && ((selectedLat != -1) || (selectedLon != -1)))

        ) {  //distance panel visible
            this.findViewById(R.id.distance_panel).setVisibility(android.view.View.VISIBLE);

            Location currentLoc = new Location("gps");
            currentLoc.setLatitude(currentLat);
            currentLoc.setLongitude(currentLon);

            // Only a two-element result is shown, with element 0 as the distance text and element
            // 1 as the direction text. Null or any other length leaves the old labels.
            String[] distanceTextArr = DistanceFormatter.formatDistance(
                    DistanceFormatter.distanceBetween(activity, currentLoc, selectedLocation), distanceUnit);
            if (distanceTextArr != null) {
                if (distanceTextArr.length == 2) {
                    ((TextView) this.findViewById(R.id.distance_info)).setText(distanceTextArr[0]);
                    ((TextView) this.findViewById(R.id.direction_info)).setText(distanceTextArr[1]);
                }
            }


            OverlayItem directionItem = new OverlayItem("t", "n", currentPoint);
            directionItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

            // The arrow is rotated by bearingTo, the initial bearing in degrees east of true north
            // from the current point to the selection.
            RotatedImageView markerView = new RotatedImageView(activity, currentLoc.bearingTo(selectedLocation));
            int markerHeight = -1;
            int markerWidth = -1;
            if (zoomScale == 1f) {
                markerWidth = getResources().getDimensionPixelSize(R.dimen.radar_direction_location_small);
                markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_direction_location_small);
            } else if (zoomScale == 2f) {
                markerWidth = getResources().getDimensionPixelSize(R.dimen.radar_direction_location_large);
                markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_direction_location_large);
            } else {
                markerWidth = getResources().getDimensionPixelSize(R.dimen.radar_direction_location_medium);
                markerHeight = getResources().getDimensionPixelSize(R.dimen.radar_direction_location_medium);
            }
            markerView.setImageBitmap(
                    android.graphics.Bitmap.createScaledBitmap(ThemeHelper.getDrawableBitmap(activity, R.drawable.map_current_direction),
                            markerWidth, markerHeight, true));
            directionItem.setMarker(markerView.getDrawable());
            directionItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            // With a selection at index 0 the arrow goes to index 1; without one, selectedIndex is
            // -1 and the arrow goes to index 0.
            this.overlayItems.add(selectedIndex + 1, directionItem);


        } else {
            this.findViewById(R.id.distance_panel).setVisibility(android.view.View.GONE);
        }


        // A new item overlay is built only when there is a current location or a selection to
        // show.
        if ((currentLocation != null) || (selectedLat != -1) || (selectedLon != -1)) {
            final ResourceProxyImpl resProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());

            this.markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems,
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, OverlayItem item) {

                            // Both item handlers return true, so taps and long presses on markers
                            // count as handled and do nothing else.
                            return handleItemTap(index, item);
                        }

                        @Override
                        public boolean onItemLongPress(int index, OverlayItem item) {

                            return handleItemLongPress(index, item);
                        }

                        public boolean handleItemLongPress(int index, OverlayItem item) {
                            return true;
                        }

                        public boolean handleItemTap(int index, OverlayItem item) {
                            return true;
                        }
                    }, resProxy);
        }


        if (this.markerOverlay != null) {

            osmMapView.getOverlays().add(this.markerOverlay);
        }

        // Current-location mode resets zoom to 17 on every refresh, overriding earlier zoom calls.
        if (currentLocationMode == true)
            osmMapView.getController().setZoom(17);
        osmMapView.invalidate();
    }

    /**
     * Shows "Auto" with its icon in automatic mode. Otherwise the 0 to 255 setting is shown as a
     * percentage, for example 128 * 100 / 255 = 50 in integer math, giving "50%".
     */
    private void refreshBrightness() {
        if (Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            ((TextView) this.findViewById(R.id.brightness_info)).setText("Auto");
            ((ImageView) this.findViewById(R.id.brightnessIco)).setImageResource(R.drawable.map_brightness_auto);

        } else {
            int brightness = 0;
            brightness = android.provider.Settings.System.getInt(
                    activity.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    1);
            ((TextView) this.findViewById(R.id.brightness_info)).setText(brightness * 100 / 255 + "%");
            ((ImageView) this.findViewById(R.id.brightnessIco)).setImageResource(0);

        }


    }


    /**
     * Clears every overlay, then adds a fresh tile overlay, then the markers via refreshOverlays,
     * then the touch overlay. Adding the tiles first keeps them at the bottom of the stack.
     */
    private void reloadTiles() {
        Context ctx = activity;
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        MapView osmMapView = (MapView) findViewById(R.id.osmMapView);

        if (osmMapView == null)
            return;


        osmMapView.getOverlays().clear();

        TileOverlay overlay = new TileOverlay(osmMapView.getTileProvider(), activity);
        // Uses radarConfig's mode, the saved theme (default 1) and the current zoom. A null
        // radarConfig here would throw, which is why onCreate assigns it before initMap.
        overlay.update(radarConfig.getMode(), prefs.getInt(getString(R.string.settings_thema), 1), ((MapView) findViewById(R.id.osmMapView)).getZoomLevel());
        osmMapView.getOverlays().add(overlay);

        Location currentLocation = new Location("gps");
        currentLocation.setLatitude(currentLat);
        currentLocation.setLongitude(currentLon);
        refreshOverlays(currentLocation, 0);
        addTouchOverlay(osmMapView, activity);

    }


    /**
     * Re-themes every TileOverlay on the map. Fullscreen forces theme 5 for the share snapshot;
     * otherwise the saved theme is used.
     */
    private void refreshTileOverlay(boolean isFullscreen) {


        ThemeHelper.applyAppearanceTheme(activity);

        MapView osmMapView = (MapView) findViewById(R.id.osmMapView);
        for (Overlay tileOvr : osmMapView.getOverlays()) {
            if (!(tileOvr instanceof TileOverlay))
                continue;

            int theme = 1;
            if (isFullscreen)
                theme = 5;
            else {
                theme = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                        .getInt(getString(R.string.settings_thema), 1);
            }
            ((TileOverlay) tileOvr).update(1,
                    theme, osmMapView.getZoomLevel());


        }

    }

    /**
     * Turns GPS updates on or off and refreshes the markers. When turning on and the permission
     * helper returns true, it stops early; onRequestPermissionsResult calls it again with true
     * when the helper reports 0.
     */
    private void setLocationUpdates(boolean on) {

        if (on == true) {
            boolean permissionResponse = PermissionHelper.requestPermissions(activity, 12, false);
            if (permissionResponse == true) {
                return;
            }
        }

        LocationManager locationManager = (LocationManager)
                activity.getApplicationContext().getSystemService(android.content.Context.LOCATION_SERVICE);
        if (on == true) {

            try {
                boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsOn == false) {
                    // After 800 ms the location-source settings screen opens. Its result code
                    // 13440 is handled in onActivityResult, which marks GPS enabled if the
                    // provider is on by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // open the location source settings
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivityForResult(gpsOptionsIntent, 13440);
                        }
                    }, 800);

                }

            } catch (Exception e) {
            }
        }
        //initiate map
        MapView osmMapView = (MapView) findViewById(R.id.osmMapView);
        if (osmMapView == null)
            return;

        //initiate listener
        if (this.locationListener == null)
            this.locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    // Fixes are ignored while the GPS toggle is off, unless current-location mode
                    // is active.
                    if (gpsEnabled == false && currentLocationMode == false)
                        return;

                    currentLat = location.getLatitude();
                    currentLon = location.getLongitude();

                    if (lastLocation == null) {
                        lastLocation = new Location("gps");
                    }
                    // lastLocation is allocated once and then overwritten in place with each fix.
                    lastLocation.set(location);

                    Context ctx = activity;
                    //save
                    SettingsStore.setValue(ctx, ctx.getString(R.string.settings_last_place),
                            location.getLatitude() + "," + location.getLongitude());

                    //BACK TO UI
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (location == null)
                                return;

                            // The -1,-1 unset marker and the 0,0 point are both dropped before
                            // redrawing.
                            if ((location.getLatitude() == -1 && location.getLongitude() == -1))
                                return;

                            //not allow null island
                            if (location.getLatitude() == 0 && location.getLongitude() == 0)
                                return;

                            // Stays -1 when the fix carries no bearing, and then the field keeps
                            // its old value.
                            float locBearing = -1;
                            if (location.hasBearing() == true) {
                                locBearing = location.getBearing();
                                bearing = locBearing;
                            }


                            refreshOverlays(location, locBearing);
                        }
                    });
                    //END UI
                }

                @Override
                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

        if (on == true) {
            try {
                boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsOn == false) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // open the location source settings
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivityForResult(gpsOptionsIntent, 13440);
                        }
                    }, 800);
                }

            } catch (Exception e) {
            }

            try {
                // Requests fixes from the GPS provider every 4000 ms with no minimum distance. A
                // SecurityException from missing permission is swallowed, so the toggle icon still
                // switches to on.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000,
                        0f, locationListener);
            } catch (SecurityException e) {
            }
            ((ImageView) findViewById(R.id.turnOnOff)).setImageResource(

                    ThemeHelper.getThemeAttrResourceId(activity, R.attr.map_gps_on));

            {
                Location location = new Location("GPS");
                location.setLatitude(currentLat);
                location.setLatitude(currentLon);
                refreshOverlays(location, 0);
            }

            gpsEnabled = true;
        } else {
            // Unregistering and clearing the static listener is what onPause and onResume rely on
            // to tell whether updates are running.
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);

                locationListener = null;
            }

            // Resetting to -1 marks the current position as unknown for later refreshes.
            currentLat = -1;
            currentLon = -1;
            bearing = -1;

            ((ImageView) findViewById(R.id.turnOnOff)).setImageResource(
                    ThemeHelper.getThemeAttrResourceId(activity, R.attr.map_gps_off));
            Location location = new Location("GPS");
            location.setLatitude(currentLat);
            location.setLatitude(currentLon);
            refreshOverlays(location, 0);
        }

    }


    /**
     * Fullscreen hides the controls, darkens the title and applies theme 5 before the share
     * snapshot. The other branch restores the controls, and onResume calls it. btnDetect or
     * mapButtons are then shown according to trackingEnabled.
     */
    private void setFullscreenUi(boolean fullscreen) {
        if (fullscreen) {

            this.findViewById(R.id.btnDetect).setVisibility(android.view.View.GONE);
            this.findViewById(R.id.ime_popup).setVisibility(android.view.View.GONE);
            this.findViewById(R.id.gpsPanel).setVisibility(android.view.View.GONE);
            this.findViewById(R.id.options).setVisibility(android.view.View.GONE);
            ((TextView) this.findViewById(R.id.place)).setTextColor(Color.BLACK);
            this.findViewById(R.id.mapButtons).setVisibility(android.view.View.GONE);


            refreshTileOverlay(true);
        } else {
            this.findViewById(R.id.ime_popup).setVisibility(android.view.View.VISIBLE);
            this.findViewById(R.id.gpsPanel).setVisibility(android.view.View.VISIBLE);
            this.findViewById(R.id.options).setVisibility(android.view.View.VISIBLE);


            ((TextView) this.findViewById(R.id.place)).setTextColor(

                    ThemeHelper.getThemeAttrColor(activity, R.attr.text_title));

            if (this.trackingEnabled == false) {
                this.findViewById(R.id.btnDetect).setVisibility(android.view.View.VISIBLE);

            }

            if (this.trackingEnabled == true) {
                this.findViewById(R.id.mapButtons).setVisibility(android.view.View.VISIBLE);
                this.findViewById(R.id.btnDetect).setVisibility(android.view.View.GONE);
            }


            refreshTileOverlay(false);

        }

    }

    /**
     * On the consent dialog's OK button, an existing record is deleted and the activity finishes.
     * The result carries its id as the "del" extra, and every path returns false.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.ok_button: {

                    if (recordId != -1) {
                        LocationTable.deleteRow(recordId, activity, dbHelper);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("del", recordId);
                        setResult(android.app.Activity.RESULT_OK, resultIntent);
                        finish();
                    }


                }
                return false;
            }
            return false;
        }
    };


    /**
     * Handles the popup menu choices by the view id in msg.arg1; unknown ids return false.
     */
    Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            updateSystemUi();

            switch (msg.arg1) {
                case R.id.menuViewStart:

                    setViewMode(1);
                    break;
                case R.id.menuTheme:

                    updateSystemUi();


                    // The theme dialog opens 200 ms after the menu choice.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showDialog(activity, new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message selectMsg) {

                                            // Dark, light, terminal and black-and-white map to
                                            // themes 1 to 4. The brightness entry instead shows
                                            // the options panel once writing settings is allowed.
                                            int themeId = -1;
                                            switch (selectMsg.arg1) {
                                                case R.id.btnOptionDark:
                                                    themeId = 1;
                                                    break;
                                                case R.id.btnOptionLight:
                                                    themeId = 2;
                                                    break;
                                                case R.id.btnOptionTerminal:
                                                    themeId = 3;
                                                    break;
                                                case R.id.btnOptionBlackAndWhite:
                                                    themeId = 4;
                                                    break;
                                                case R.id.menuSystemBrightness:
                                                    if (requestWriteSettings(getApplicationContext()) == true)
                                                        return true;
                                                    updateSystemUi();

                                                    refreshBrightness();
                                                    findViewById(R.id.options_panel).setVisibility(View.VISIBLE);

                                                    return true;

                                            }
                                            if (themeId != -1) {

                                                // The restart intent carries the state a new
                                                // instance reads in onCreate and onStart: GPS flags,
                                                // "scsh", record id, requested mode, selection, name
                                                // and description. Both GPS extras take gpsEnabled.
                                                Intent intent = new Intent(activity, activity.getClass());
                                                intent.putExtra("gpe", gpsEnabled);
                                                intent.putExtra("gpre", gpsEnabled);
                                                if (getIntent() != null) {
                                                    intent.putExtra("scsh",
                                                            getIntent().getIntExtra("scsh", 0));
                                                    intent.putExtra("id", recordId);
                                                    intent.putExtra("md", requestedMode);
                                                    intent.putExtra("la", selectedLat);
                                                    intent.putExtra("ln", selectedLon);
                                                    intent.putExtra("lnm", placeName);
                                                    intent.putExtra("lds", placeDescription);
                                                }
                                                // If saving the theme returns true, the restart
                                                // handles the rest. Otherwise the tiles are rebuilt
                                                // with the new theme in place.
                                                if (ThemeHelper.
                                                        saveThemeAndRestart(activity, themeId, intent) == true)
                                                    return true;
                                            }
                                            reloadTiles();

                                            return false;
                                        }
                                    }
                            );


                        }
                    }, 200);
                    break;

                case R.id.menuZoomMdium: {
                    MapView osmMapView = (MapView) findViewById(R.id.osmMapView);
                    if (osmMapView == null)
                        return false;
                    // Fixed zoom presets: medium sets 15, far sets 13 and close sets 18.
                    osmMapView.getController().setZoom(15);


                }
                break;

                case R.id.menuZoomFar: {
                    MapView osmMapView = (MapView) findViewById(R.id.osmMapView);
                    if (osmMapView == null)
                        return false;


                    osmMapView.getController().setZoom(13);
                }
                break;

                case R.id.menuZoomClose: {
                    MapView osmMapView = (MapView) findViewById(R.id.osmMapView);
                    if (osmMapView == null)
                        return false;

                    osmMapView.getController().setZoom(18);
                }
                break;


                case R.id.menuZoom: {
                    MapView osmMapView = (MapView) findViewById(R.id.osmMapView);
                    if (osmMapView == null)
                        return false;

                    // For example, scale 1 becomes 2, 2 becomes 3, and 3 becomes 1. The whole
                    // MapView is scaled, and markers are resized only when a selection exists to
                    // trigger refreshOverlays.
                    if (zoomScale == 1)
                        zoomScale = 2;
                    else if (zoomScale == 2)
                        zoomScale = 3;
                    else zoomScale = 1;

                    osmMapView.setScaleX(zoomScale);
                    osmMapView.setScaleY(zoomScale);


                    if ((selectedLat == -1) && (selectedLon == -1))
                        return false; //if nothing selected

                    Location selectedLocation = new Location("gps");
                    selectedLocation.setLatitude(selectedLat);
                    selectedLocation.setLongitude(selectedLon);

                    refreshOverlays(selectedLocation, 0);

                }
                break;
                case R.id.menuShare: {


                    // The controls are hidden before capture so they are not in the snapshot,
                    // which is drawn from the map layout's current size into an ARGB_8888 bitmap.
                    // onResume shows them again through setFullscreenUi(false).
                    setFullscreenUi(true);

                    final android.view.View mapLayout = findViewById(R.id.osmMapLayout);

                    Bitmap bitmap = android.graphics.Bitmap.createBitmap(mapLayout.getWidth(),
                            mapLayout.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas c = new android.graphics.Canvas(bitmap);

                    mapLayout.draw(c);

                    ImageShareHelper imgShareMgr = new ImageShareHelper(activity);
                    imgShareMgr.setMode(1);
                    // Colons are stripped from the map title before it is used as the share title.
                    String title = getString(R.string.map_title).replace(":", "");
                    imgShareMgr.shareBitmap(title, bitmap);


                }
                break;

                case R.id.menuEditPlace: {
                    // "?, ?" stands in for the coordinates when nothing is selected.
                    String latLon = "?, ?";
                    if ((selectedLat != -1) || (selectedLon != -1))
                        latLon = String.format("%.6f", selectedLat) + ", " + String.format("%.6f", selectedLon);

                    EditPopup editMgr = new EditPopup();
                    editMgr.show(activity, latLon, placeName, placeDescription,
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    switch (msg.arg1) {
                                        case R.id.callout_edit:

                                            ThemeHelper.hideKeyboard(activity, findViewById(R.id.btnMenu));
                                            // The edit popup returns a ContentValues with the name
                                            // under "in" and the description under "id". A null
                                            // name becomes empty before trimming.
                                            placeName = ((android.content.ContentValues) msg.obj).
                                                    getAsString("in");
                                            placeDescription = ((android.content.ContentValues) msg.obj).
                                                    getAsString("id");

                                            if (placeName == null)
                                                placeName = "";


                                            ((TextView) findViewById(R.id.place)).setText(getString(R.string.shared_location) + "  "
                                                    + placeName.trim());

                                            break;
                                    }


                                    return false;
                                }
                            });


                }
                break;

                case R.id.menuShareLink: {
                    // With no selection there is nothing to share, so the popup is not shown.
                    if ((selectedLat == -1) && (selectedLon == -1))
                        return false;
                    String latStr = String.format("%.6f", selectedLat);
                    // String.format uses the default locale, which may print a decimal comma. For
                    // example, "52,123456" becomes "52.123456", so the URLs stay valid.
                    latStr = latStr.replace(",", ".");

                    String lonStr = String.format("%.6f", selectedLon);
                    lonStr = lonStr.replace(",", ".");

                    // Both links are built from string resources followed by the coordinates, with
                    // zoom level 14 in each.
                    String googleMapUrl = getString(R.string.gmap_page) + latStr + "," + lonStr + "/@" + latStr + "," + lonStr + ",14z";
                    String openStreetMapUrl = getString(R.string.open_street_map_page) + latStr +
                            "&mlon=" + lonStr + "#map=14/" + latStr + "/" + lonStr;


                    ThemeHelper.showPopupMenu(activity, findViewById(R.id.btnMenu), getString(R.string.menu_share),
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg == null)
                                        return false;

                                    // The text is rebuilt on every choice. m_opt_b_edit prepends
                                    // the shared-location header and name and goes to SMS;
                                    // m_opt_b_remove goes to email.
                                    shareText = new StringBuffer();
                                    String name = (placeName == null ? "" : placeName);
                                    String description = (placeDescription == null ? "" : placeDescription);
                                    if (msg.arg1 == R.id.m_opt_b_edit) {
                                        shareText.append(getString(R.string.shared_location));

                                        if (name.isEmpty() == false)
                                            shareText.append("  " + Uri.parse(name));
                                        shareText.append("\n");
                                    }
                                    shareText.append("\n" + getString(R.string.shared_location_by_google_maps) + "  " + Uri.parse(googleMapUrl));
                                    shareText.append("\n\n" + getString(R.string.shared_location_by_open_street_maps) + "  " + Uri.parse(openStreetMapUrl));

                                    if (description.isEmpty() == false)
                                        shareText.append("\n\n" + Uri.parse(description));

                                    shareText.append("\n\n" + getString(R.string.shared_location_footer));

                                    if (msg.arg1 == R.id.m_opt_b_remove) {
                                        // The contact picker gets a type in "ct" and the service
                                        // id in "svi". onActivityResult expects "svi" back along
                                        // with addresses in "iss".
                                        Intent intent = new Intent(activity, PhoneContactsListAct_v2.class);
                                        intent.putExtra("ct", 2);//email
                                        intent.putExtra("svi", R.id.menuShareEmail);//email
                                        startActivityForResult(intent, contactsRequestCode);
                                    } else if (msg.arg1 == R.id.m_opt_b_edit) {
                                        Intent intent = new Intent(activity, PhoneContactsListAct_v2.class);
                                        intent.putExtra("ct", 1);//sms
                                        intent.putExtra("svi", R.id.menuShareSms);
                                        startActivityForResult(intent, contactsRequestCode);
                                    }
                                    return false;
                                }
                            }
                    );


                }
                break;
                default:
                    return false;
            }
            return false;
        }
    };

    private void setViewMode(int newMode)//1-edit   2-select
    {
        MapOsmSetLocAct_rdr.viewMode = newMode;
        // Mode 2 hides the map buttons and the GPS mark and stops tap selection. Any other mode
        // does the reverse. The blink animation is toggled only outside current-location mode.
        if (viewMode == 2) {
            this.findViewById(R.id.mapButtons).setVisibility(android.view.View.GONE);
            this.findViewById(R.id.btnDetect).setVisibility(android.view.View.VISIBLE);

            this.findViewById(R.id.gpsMarkInfo).setVisibility(android.view.View.GONE);
            this.findViewById(R.id.gpsMark).setVisibility(android.view.View.GONE);
            if (this.currentLocationMode == false)
                this.findViewById(R.id.gpsMark).clearAnimation();
            trackingEnabled = false;
        } else {
            this.findViewById(R.id.mapButtons).setVisibility(android.view.View.VISIBLE);
            this.findViewById(R.id.btnDetect).setVisibility(android.view.View.GONE);

            this.findViewById(R.id.gpsMarkInfo).setVisibility(android.view.View.VISIBLE);
            this.findViewById(R.id.gpsMark).setVisibility(android.view.View.VISIBLE);
            if (this.currentLocationMode == false)
                this.findViewById(R.id.gpsMark).startAnimation(blinkAnimation);
            trackingEnabled = true;
        }

        // The markers are redrawn only once the map view exists in the layout.
        if (findViewById(R.id.osmMapView) != null) {
            Location location = new Location("GPS");
            location.setLatitude(currentLat);

            location.setLatitude(currentLon);
            refreshOverlays(location, 0);
        }
    }

    // -------------------------------------------------------------------------------------------------------------
// LISTENERS, CALLBACKS, LIFE OF ACTIVITY
// -------------------------------------------------------------------------------------------------------------


    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from location settings: when the GPS provider is now on, both flags are set so
        // later location logic treats GPS as requested.
        if ((requestCode == 13440)) {
            LocationManager mgr = (LocationManager)
                    activity.getApplicationContext().getSystemService(android.content.Context.LOCATION_SERVICE);
            boolean gpsOn = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsOn == true) {
                this.gpsEnabled = true;
                gpsRequested = true;
            }
        }

        if (requestCode == contactsRequestCode) {
            // Proceeds only with a returned service id, a non-empty address string and a non-empty
            // prepared shareText.
            if ((data != null) && (data.hasExtra("svi") && data.hasExtra("iss") &&
                    data.getStringExtra("iss") != null && !data.getStringExtra("iss").isEmpty() &&
                    shareText.toString() != null && !shareText.toString().isEmpty())) {
                int serviceId = -1;
                String address = data.getStringExtra("iss");
                serviceId = data.getIntExtra("svi", -1);
                if (serviceId == R.id.menuShareSms) {
                    SmsHelper.sendSms(activity, address, shareText.toString());

                } else if (serviceId == R.id.menuShareEmail) {
                    String name = (placeName == null ? "" : placeName);

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // A comma-separated address string is split into the array that EXTRA_EMAIL
                    // expects.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, address.split(","));
                    if (name.isEmpty() == true)
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shared_location));
                    else
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shared_location) + "  " + Uri.parse(name));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                    //need this to prompt email clients only
                    emailIntent.setType("message/rfc822");
                    // The chooser is started only if some app can handle the email intent, so
                    // nothing is launched when none exists.
                    if (emailIntent.resolveActivity(getPackageManager()) != null)
                        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.contact_email)));

                }
            }
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ThemeHelper.applySystemBars(this, R.id.osmMapLayout);

        // Re-adding the self-removing layout listener makes the margins recompute for the new
        // orientation.
        if (layoutListener != null)
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Themes are applied before the layout is inflated, so views pick them up.
        ThemeHelper.applyThemeFromPrefs(activity);
        ThemeHelper.applyAppearanceTheme(activity);


        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_map_osm_edit_rdr);
        ThemeHelper.applySystemBars(this, R.id.osmMapLayout);
        decorView = getWindow().getDecorView();
        // Runs once after the first layout. It sets the top margin of the options, place and
        // gpsPanel views to the top of the visible frame, so they sit below the status bar. It
        // also gives ime_popup the normal-width dimen as bottom margin and as left, right and
        // bottom padding.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                int[] ids = new int[]{
                        R.id.options, R.id.place, R.id.gpsPanel};
                for (int id : ids) {

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(id).getLayoutParams();
                    layoutParams.topMargin = r.top; //set new margin
                    findViewById(id).setLayoutParams(layoutParams); //give it back to id
                }


                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);//will include the height of status bar and navigation bar
                int screenHeight = size.y;
                int keypadHeight = r.bottom - screenHeight - r.top;
                int paddingSize = 0;
                if (keypadHeight > 0) {

                } else {
                    paddingSize = getResources().getDimensionPixelSize(R.dimen.ime_popup_margin_normal_width);
                }
                paddingSize = getResources().getDimensionPixelSize(R.dimen.ime_popup_margin_normal_width);

                RelativeLayout.LayoutParams imePopupParams = (RelativeLayout.LayoutParams) findViewById(R.id.ime_popup).getLayoutParams();
                imePopupParams.bottomMargin = paddingSize;
                findViewById(R.id.ime_popup).setPadding(paddingSize, 0, paddingSize, paddingSize);

            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


        // The "ee" extra hides btnDetect; otherwise that button cancels and closes the screen.
        if (getIntent().hasExtra("ee"))
            this.findViewById(R.id.btnDetect).setVisibility(android.view.View.GONE);
        else {
            findViewById(R.id.btnDetect).setVisibility(android.view.View.VISIBLE);
            findViewById(R.id.btnDetect).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View arg0) {
                    setResult(android.app.Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }


        // GPS state comes from the "gpe" and "gpre" extras, which the theme restart writes from
        // gpsEnabled.
        gpsRequested = false;
        if (getIntent() != null) {
            this.gpsEnabled = getIntent().getBooleanExtra("gpe", false);
            gpsRequested = getIntent().getBooleanExtra("gpre", false);
        }


        if (getIntent() != null) {
            // "scsh" equal to 1 turns on current-location mode, and any other value or a missing
            // intent leaves it off.
            if (getIntent().getIntExtra("scsh", 0) == 1) //show current site
            {
                currentLocationMode = true;
            } else {
                currentLocationMode = false;
            }
        } else {
            currentLocationMode = false;
        }

        // Must be set before initMap, because reloadTiles reads its mode.
        this.radarConfig = new DefaultRadarConfig();

        currentLat = -1;
        currentLon = -1;

        selectedLat = -1;
        selectedLon = -1;

        initMap(activity);

        this.blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);

        this.dbHelper = new DatabaseHelper(getApplicationContext());

        // A missing "md" extra leaves requestedMode at -1. Current-location mode overrides it with
        // select mode 2.
        this.recordId = getIntent().getLongExtra("id", -1);
        requestedMode = getIntent().getIntExtra("md", -1);
        if (this.currentLocationMode == true)
            requestedMode = 2;//select site mode
        this.viewMode = requestedMode;

        try {

            // A missing or non-numeric unit setting is ignored, keeping the previous distanceUnit.
            this.distanceUnit = Integer.parseInt(SettingsStore.getValue(activity, getString(R.string.settings_distance_units)));
        } catch (Exception e) {
        }


        currentLat = -1;
        currentLon = -1;
        bearing = -1;

        selectedLat = -1;
        selectedLon = -1;

        //go selected site on map
        selectedLat = getIntent().getDoubleExtra("la", -1);
        selectedLon = getIntent().getDoubleExtra("ln", -1);

        if (this.recordId != -1) {

            ContentValues rec = LocationTable.getRow(this.recordId, activity, dbHelper);
            // A record id with no row ends the screen with RESULT_OK. finish() does not return
            // from onCreate, so the setup below still runs.
            if ((rec == null) || (rec.size() == 0)) {
                setResult(android.app.Activity.RESULT_OK);
                finish();
            }

        }
        // The GPS panel flips gpsEnabled before calling setLocationUpdates, so refreshOverlays
        // inside it already sees the new state.
        findViewById(R.id.gpsPanel).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (gpsEnabled) {
                    gpsEnabled = false;
                    setLocationUpdates(false);
                } else {
                    gpsEnabled = true;
                    setLocationUpdates(true);
                }
            }

        });
        try {
            this.distanceUnit = Integer.parseInt(SettingsStore.getValue(activity, getString(R.string.settings_distance_units)));
        } catch (Exception e) {
        }
        // Tracking stays off until setViewMode at the end of onCreate. The cleared mapInitialized
        // flag makes onStart do its one-time setup.
        trackingEnabled = false;
        mapInitialized = false;
        findViewById(R.id.btnMenu).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View arg0) {
                findViewById(R.id.options_panel).setVisibility(android.view.View.GONE);

                MenuPopup menuMgr = new MenuPopup();
                menuMgr.show(activity, menuCallback);
            }
        });

        findViewById(R.id.btnMenu).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View arg0) {
                findViewById(R.id.options_panel).setVisibility(android.view.View.GONE);

                MenuPopup menuMgr = new MenuPopup();
                menuMgr.show(activity, menuCallback);
            }
        });


        findViewById(R.id.btnZoomOut).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                MapView osmMapView = (MapView) findViewById(R.id.osmMapView);

                if (osmMapView == null)
                    return;

                osmMapView.getController().zoomOut();

            }

        });

        findViewById(R.id.btnZoomIn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                MapView osmMapView = (MapView) findViewById(R.id.osmMapView);

                if (osmMapView == null)
                    return;

                osmMapView.getController().zoomIn();

            }

        });


        // Returns the selection as Double extras, and the name and description with nulls turned
        // into empty strings.
        findViewById(R.id.btnOk).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View arg0) {
                Intent resultIntent = new android.content.Intent();
                resultIntent.putExtra("la", new Double(selectedLat));
                resultIntent.putExtra("ln", new Double(selectedLon));
                String nameStr = (placeName == null ? "" : placeName);
                String desStr = (placeDescription == null ? "" : placeDescription);
                resultIntent.putExtra("lnm", nameStr);
                resultIntent.putExtra("lds", desStr);
                setResult(android.app.Activity.RESULT_OK, resultIntent);
                finish();
            }
        });


        findViewById(R.id.btnBack).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View arg0) {
                // In edit mode entered from select mode (requestedMode 2), back returns to select
                // mode instead of closing. Every other case cancels.
                if (viewMode == 1) {
                    // back from editing to selection mode
                    if (requestedMode == 2) {
                        setViewMode(2);
                        return;
                    }
                    setResult(android.app.Activity.RESULT_CANCELED);
                    finish();
                } else {
                    setResult(android.app.Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });


        // Deleting is offered only for an existing record; the consent dialog reports to
        // deleteCallback.
        if (this.recordId != -1) {
            findViewById(R.id.btnMapDelete).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View arg0) {
                    PopupHelper.showConsentDialog(arg0, "?", deleteCallback, false);

                }
            });
        } else {
            this.findViewById(R.id.btnMapDelete).setVisibility(android.view.View.GONE);
        }


        // Switches between manual and automatic brightness mode, then refreshes the label.
        this.findViewById(R.id.brightnessIco).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                if (requestWriteSettings(getApplicationContext()) == true)
                    return;

                if (android.provider.Settings.System.getInt(activity.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {

                    android.provider.Settings.System.putInt(activity.getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {


                    android.provider.Settings.System.putInt(activity.getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                }
                refreshBrightness();


            }

        });

        findViewById(R.id.btnScreenBrightnessIncrease).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {


                if (requestWriteSettings(getApplicationContext()) == true)
                    return;

                // Brightness goes up in steps that grow with the level and is capped at 255. For
                // example, 60 becomes 65, 100 becomes 115, 200 becomes 225, and 230 becomes 255.
                // Writing a level also switches to manual mode.
                int brightness = android.provider.Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 1);
                if (brightness > 70) {
                    if (brightness > 150)
                        brightness += 25;
                    else
                        brightness += 15;
                    if (brightness > 240)
                        brightness = 255;
                } else {
                    brightness += 5;
                }


                android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
                android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);


                refreshBrightness();
            }

        });

        findViewById(R.id.btnScreenBrightnessDecrease).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (requestWriteSettings(getApplicationContext()) == true)
                    return;

                // Brightness goes down by 25 above 150, by 15 above 70, and by 5 otherwise with a
                // floor of 2. For example, 200 becomes 175, 100 becomes 85, and 5 becomes 2.
                int brightness = android.provider.Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 1);
                if (brightness > 70) {
                    if (brightness > 150)
                        brightness -= 25;
                    else
                        brightness -= 15;
                } else {
                    brightness -= 5;
                    if (brightness < 2)
                        brightness = 2;
                }


                android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
                android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);


                refreshBrightness();
            }

        });


        // Applies the initial mode and draws the first markers.
        setViewMode(requestedMode);


    }


    /**
     * The custom popup replaces the system options menu, and returning false keeps the system menu
     * from showing. The "ee" extra suppresses the popup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.findViewById(R.id.options_panel).setVisibility(android.view.View.GONE);
        if (getIntent().hasExtra("ee"))
            return false;

        this.findViewById(R.id.options_panel).setVisibility(android.view.View.GONE);
        MenuPopup menuMgr = new MenuPopup();
        menuMgr.show(activity, menuCallback);
        return false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the layout listener in case it has not yet run, and closes the database helper.
        if (layoutListener != null)
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        if (dbHelper != null)
            dbHelper.close();
    }


    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent msg) {


        // Back first closes the brightness options panel if it is visible, and only then falls
        // through to the default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            android.view.View v = findViewById(R.id.options_panel);
            if (v.getVisibility() == android.view.View.VISIBLE) {
                v.setVisibility(android.view.View.GONE);
                return true;
            }

        }

        return super.onKeyDown(keyCode, msg);

    }


    @Override
    protected void onPause() {
        super.onPause();

        // Records whether updates were running before they are stopped, so onResume knows whether
        // to restart them.
        gpsPaused = locationListener != null;
        setLocationUpdates(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] params, int[] value) {

        // A helper result of 0 retries turning updates on after the permission answer.
        int permissionResponse = PermissionHelper.handlePermissionResult(this, handler, requestCode, params, value);
        if (permissionResponse == 0) {
            setLocationUpdates(true);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFullscreenUi(false);
        // Restarts updates only if they were running at pause and nothing has registered a
        // listener since.
        if (gpsPaused && locationListener == null)
            setLocationUpdates(true);
    }

    @Override
    public void onStart() {
        super.onStart();


        updateSystemUi();
        readIntentPlace();
        MapView osmMapView = (MapView) findViewById(R.id.osmMapView);
        if (osmMapView == null)
            return;

        GeoPoint defaultMapCenterPoint;

        // Centering prefers the selection; without one it uses the saved last place or the fixed
        // default point from getInitialLocation.
        if ((selectedLat == -1) && (selectedLon == -1)) {
            ContentValues location = getInitialLocation();
            defaultMapCenterPoint = new GeoPoint(location.getAsDouble("lat").
                    doubleValue(), location.getAsDouble("lng").doubleValue());
        } else {
            defaultMapCenterPoint = new GeoPoint(selectedLat, selectedLon);
        }

        osmMapView.getController().setCenter(defaultMapCenterPoint);


        // Done once per onCreate: the touch overlay is added, and the zoom is 4 when no point is
        // known at all or 12 otherwise.
        if (mapInitialized == false) {
            addTouchOverlay(osmMapView, this.getApplicationContext());
            mapInitialized = true;

            if ((selectedLat == -1) && (selectedLon == -1) && (currentLat == -1) && (currentLon == -1)) {
                osmMapView.getController().setZoom(4);

            } else
                osmMapView.getController().setZoom(12);

        }

        // gpsRequested decides whether updates start. The off path also resets
        // currentLat/currentLon to -1 and unregisters any listener.
        setLocationUpdates(gpsRequested);

        // Current-location mode puts in fixed selected and current points and a lastLocation, so
        // the marker, arrow and distance panel can draw, then centers on the current point.
        if (currentLocationMode == true) {


            selectedLat = 52.237688;
            selectedLon = 13.783475;

            currentLat = 52.235136;
            currentLon = 13.78274;
            lastLocation = new Location("gps");
            lastLocation.setLatitude(currentLat);
            lastLocation.setLongitude(currentLon);

            gpsRequested = true;


            ((ImageView) findViewById(R.id.turnOnOff)).setImageResource(
                    ThemeHelper.getThemeAttrResourceId(activity, R.attr.map_gps_on));

            {
                Location location = new Location("GPS");
                location.setLatitude(currentLat);

                location.setLatitude(currentLon);
                refreshOverlays(location, 15);
            }

            GeoPoint point = new GeoPoint(currentLat,
                    currentLon);
            osmMapView.getController().setCenter(point);
            osmMapView.getController().setZoom(15);

            {
                Location currentLoc = new Location("GPS");
                currentLoc.setLatitude(currentLat);
                currentLoc.setLatitude(currentLon);
                refreshOverlays(currentLoc, 12);
            }


        }


        // Current-location mode hides the map buttons, shows btnDetect, and replaces the place
        // title.
        if (currentLocationMode == true) {
            this.findViewById(R.id.mapButtons).setVisibility(View.GONE);
            this.findViewById(R.id.btnDetect).setVisibility(View.VISIBLE);


            ((TextView) findViewById(R.id.place)).setText(
                    getString(R.string.site_is_here)
            );
        }


    }


    @Override
    protected void onStop() {
        super.onStop();

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Re-applies the immersive flags whenever the window regains focus, for example after a
        // dialog closes.
        if (hasFocus)
            updateSystemUi();

    }
    // -------------------------------------------------------------------------------------------------------------
}
