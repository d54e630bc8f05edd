package radar;

public class DefaultRadarConfig implements RadarConfig
{
	@Override
    public int getMode() {
        return 1;
    }

    @Override
    public int getRange() {
        return 18;
    }

    @Override
    public int getStep() {
        return 2;
    }
}
