/*
 * Supplies fixed radar settings: mode 1 and zoom levels from 2 to 18.
 */
package radar;

public class DefaultRadarConfig implements RadarConfig
{
	@Override
    public int getMode() {
        return 1;
    }

    @Override
    public int getMaxZoomLevel() {
        return 18;
    }

    @Override
    public int getMinZoomLevel() {
        return 2;
    }
}
