/*
 * Static distance helpers: formatDistance splits metres into value and unit text, metric for
 * unitSystem 0 and yards/miles for any other value, and distanceBetween gives the distance between
 * two locations in whole metres.
 */
package gmin.app.personalradar.free.map;

import android.content.Context;
import android.location.Location;

public abstract class DistanceFormatter {

    /**
     * Rounds down to a multiple of 10 below the unit switch, e.g. 347 m → "340" "m" and 500 m →
     * 546.8 yd → "540" "yd". From 1000 m it shows kilometres, and from 1610 m miles at 1609 m
     * each, with one decimal only when the value has a fraction.
     */
    public static String[] formatDistance(final double meters, final int unitSystem) {
        int rounding;
        String valueText;
        String unitText;
        if (unitSystem == 0) {
            unitText = "m";
            if (meters < 1000) {
                rounding = 10;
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
            if (meters < 1610) {
                rounding = 10;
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
     * Truncates the float from Location.distanceTo, so 99.9 m becomes 99.
     */
    static int distanceBetween(Context context, Location location1, Location location2) {
        return (int) location1.distanceTo(location2);
    }

}
