package radar;

public interface RadarConfig 
{
	int getMode();
	int getRange();
	int getStep();
}
