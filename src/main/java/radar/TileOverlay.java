package radar;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * TileOverlay – draws the map's tiles in the look of the map theme kept under settings_thema:
 * 1 dark, 2 light, 3 terminal, 4 black and white, 5 (and any other) the plain look used while the
 * map is captured for sharing.
 */
public class TileOverlay extends TilesOverlay {

    public TileOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }

    /**
     * Sets the look of the tiles for the theme; the map's mode and zoom level at the call leave the
     * look as it is.
     */
    public void update(int mode, int theme, int zoomLevel) {
        ColorMatrix matrix = new ColorMatrix();
        switch (theme) {
            case 1: // dark: inverted colours
                setColorFilter(INVERT_COLORS);
                return;
            case 2: // light: colours washed towards white
                matrix.setScale(0.7f, 0.7f, 0.7f, 1f);
                matrix.postConcat(new ColorMatrix(new float[]{
                        1, 0, 0, 0, 76,
                        0, 1, 0, 0, 76,
                        0, 0, 1, 0, 76,
                        0, 0, 0, 1, 0}));
                break;
            case 3: // terminal: inverted brightness in green on black
                matrix.set(new float[]{
                        0, 0, 0, 0, 0,
                        -0.3f, -0.59f, -0.11f, 0, 255,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 1, 0});
                break;
            case 4: // black and white: grey
                matrix.setSaturation(0);
                break;
            default: // plain
                setColorFilter(null);
                return;
        }
        setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}
