/*
 * Checks the text and unit that DistanceFormatter gives for a distance in metres, with mode 0
 * giving metric and mode 1 imperial output, and checks that its distance between two locations is
 * Android's Location.distanceTo cut to whole metres.
 */
package gmin.app.personalradar.free.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceFormatterTest {

    @Test
    public void metresRoundDownThenKilometresOrYardsThenMiles() {
        // Below a kilometre, metres fall to the ten below, so 347 gives 340.
        assertArrayEquals(new String[] {"340", "m"}, DistanceFormatter.formatDistance(347, 0));
        assertArrayEquals(new String[] {"2", "km"}, DistanceFormatter.formatDistance(2000, 0));
        assertArrayEquals(new String[] {"1.5", "km"}, DistanceFormatter.formatDistance(1500, 0));
        // 500 m is 546.8 yd, which falls to 540.
        assertArrayEquals(new String[] {"540", "yd"}, DistanceFormatter.formatDistance(500, 1));
        assertArrayEquals(new String[] {"1760", "yd"}, DistanceFormatter.formatDistance(1609.9, 1));
        assertArrayEquals(new String[] {"2", "mi"}, DistanceFormatter.formatDistance(3218, 1));
        // 4022.5 m is 2.4995 mi, which is shown with one decimal as 2.5.
        assertArrayEquals(new String[] {"2.5", "mi"}, DistanceFormatter.formatDistance(4022.5, 1));
    }

    @Test
    public void distanceBetweenIsTruncatedToWholeMetres() {
        Location a = new Location("t");
        a.setLatitude(52.0);
        a.setLongitude(13.0);
        Location b = new Location("t");
        b.setLatitude(52.0009);
        b.setLongitude(13.0);
        // The first argument may be null here.
        assertEquals((int) a.distanceTo(b), DistanceFormatter.distanceBetween(null, a, b));
        // 0.0009 degrees of latitude at 52 degrees north is a little over 100 m, and truncation
        // leaves 100.
        assertEquals(100, DistanceFormatter.distanceBetween(null, a, b));
    }
}
