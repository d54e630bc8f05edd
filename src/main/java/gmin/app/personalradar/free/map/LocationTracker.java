/*
 * Tracks GPS fixes in static state shared by all instances. start gets the LocationManager and
 * opens the location settings when GPS is off, requestUpdates subscribes gpsListener, and
 * stopUpdates removes it. Each fix saves the magnetic declination in SettingsStore, copies the
 * newest GPS fix into lastLocation, which getLastLocation hands to LocTrackerAct.refreshList, and
 * builds an Intent with the action LocTrackerAct filters for. start must run before
 * requestUpdates, which does nothing while locationManager is null.
 */
package gmin.app.personalradar.free.map;

import app.alarm.SettingsStore;

import gmin.app.personalradar.free.R;

import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocationTracker {

    static LocationManager locationManager;
    /**
     * Starts as a new gps Location at 0,0, which refreshList treats as no fix yet. LocTrackerAct's
     * own listener may replace this reference, so readers should call getLastLocation each time.
     */
    static Location lastLocation = new Location("gps");
    static Context appContext = null;
    boolean providerEnabled = false;
    static GeomagneticField geomagneticField;
    private static float magneticOffset;
    Handler handler = null;

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Always returns true. If isProviderEnabled throws, providerEnabled keeps its previous value
     * (false on a new instance), so the settings screen opens; FLAG_ACTIVITY_NEW_TASK lets it
     * start from a non-activity context.
     */
    public boolean start(Context aContext) {
        magneticOffset = 0f;
        appContext = aContext;
        if (locationManager == null) {
            locationManager =
                    (LocationManager) appContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        if (!providerEnabled) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
        return true;
    }

    public void requestUpdates() {
        try {
            if (locationManager != null) {
                // Fixes every 5000 ms with no minimum distance; a missing permission is ignored
                // silently.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000 /*5 Sec*/, 0, gpsListener);
            }
        } catch (SecurityException se) {
        }
    }

    public void stopUpdates() {
        if (locationManager != null && gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
    }

    LocationListener gpsListener =
            new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The declination for this position and the current time is saved as text
                    // under the declination setting.
                    geomagneticField =
                            new GeomagneticField(
                                    Double.valueOf(location.getLatitude()).floatValue(),
                                    Double.valueOf(location.getLongitude()).floatValue(),
                                    Double.valueOf(location.getAltitude()).floatValue(),
                                    System.currentTimeMillis()
                            );
                    SettingsStore.setValue(appContext, appContext.getString(R.string.declination), "" + geomagneticField.getDeclination());
                    // Copies the manager's last known GPS fix, not the passed location, into the
                    // shared object, keeping the reference that getLastLocation returns; the
                    // altitude is then zeroed.
                    lastLocation.set(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                    lastLocation.setAltitude(0);

                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("gmin.app.confquesttions.LOCUPDT"));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

    LocationListener passiveListener =
            new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };


}
