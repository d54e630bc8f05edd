/*
 * Draws an osmdroid map holding a TileOverlay once for each theme number, 1 to 5, and compares one
 * pixel of each drawing against the plain theme 5. Every call builds a fresh map, so no theme
 * carries over to the next. Without modules the provider fetches nothing, and every tile is
 * osmdroid's loading tile.
 */
package radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileOverlayTest {

    /** The map drawn with the overlay in a theme; the tiles are osmdroid's loading tiles (no network here). */
    private int drawnPixel(int theme) {
        Application app = RuntimeEnvironment.getApplication();
        // a provider without modules: nothing is fetched, every tile is the loading tile
        MapView map = new MapView(app, new DefaultResourceProxyImpl(app), new MapTileProviderArray(
                TileSourceFactory.MAPNIK, null, new MapTileModuleProviderBase[0]));
        // The overlay draws from the map's own tile provider.
        TileOverlay overlay = new TileOverlay(map.getTileProvider(), app);
        map.getOverlays().add(overlay);
        overlay.update(1, theme, map.getZoomLevel());
        // The map is never attached to a window, so it is measured and laid out by hand. Without
        // this it would have no size and draw nothing.
        map.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 256, 256);
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // Pixel (3,3) lies inside the first loading tile.
        return bitmap.getPixel(3, 3);
    }

    @Test
    public void eachThemeDrawsTilesInItsLook() {
        int plain = drawnPixel(5);
        int dark = drawnPixel(1);
        int light = drawnPixel(2);
        int terminal = drawnPixel(3);
        int grey = drawnPixel(4);
        assertEquals(255 - Color.red(plain), Color.red(dark));          // dark inverts
        assertEquals(255 - Color.blue(plain), Color.blue(dark));
        assertTrue(Color.red(light) > Color.red(plain));                // light is lighter
        assertEquals(0, Color.red(terminal));                           // terminal: green on black
        assertEquals(0, Color.blue(terminal));
        assertTrue(Color.green(terminal) > 0);
        assertEquals(Color.red(grey), Color.green(grey));               // black and white is grey
        assertEquals(Color.green(grey), Color.blue(grey));
        assertTrue(Color.red(plain) != Color.blue(plain));              // plain keeps the tile's colour
    }
}
