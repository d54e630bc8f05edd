/*
 * Exposes a radar mode plus minimum and maximum zoom levels.
 */
package radar;

public interface RadarConfig 
{
	int getMode();
	int getMaxZoomLevel();
	int getMinZoomLevel();
}
