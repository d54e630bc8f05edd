/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees, held in static
 * fields so getAzimuth can read it without an instance. startListening registers this listener;
 * onSensorChanged keeps the latest vector of each sensor. Once both exist, it converts them to an
 * orientation and pushes the heading into an eleven-slot history. It then averages the entries
 * that share the majority sign and sends a local broadcast. stopListening relies on sensorManager,
 * which only startListening assigns.
 */
package radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CompassSensor implements SensorEventListener{

	/**
	 * The newest heading sits in slot 0 and 999 marks an unfilled slot. The array is static, so
	 * the constructor's reset clears the history for every instance.
	 */
	static float[] history = new float[11];
	private Activity activity;
	private Handler handler;
	static SensorManager sensorManager;
	private static float azimuth;
	private static float baseline;
	
	private float smoothed=0;
	private float offset = 0;
	private float alpha = 1.0f;

  float[] magnetic = null;
  float[] accel = null;
  
  long lastUpdate = System.currentTimeMillis();
    
  public CompassSensor(Activity activity,Handler handler)
  {
	  this.activity = activity;
	  this.handler=handler;
	  offset=0;
	  baseline=0;
	  for(int i=history.length-1;i>=0;i--)
		  	history[i]=999;
	}
  
  public static float getAzimuth()
  {
	// NaN appears when no slot qualifies for the average, for example when every stored heading is
	// exactly 0, because the later division by realCount becomes 0/0.
	if(Float.isNaN(azimuth))
    	return 0;
	return azimuth;
  }
  
  public void startListening(Context context)
  {
	  sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);    
	  sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	  sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL); 	    
	  sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);     
  }

  public void stopListening()
  {
	  sensorManager.unregisterListener(this);		
  }
 
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  public void onSensorChanged(SensorEvent event) 
  {	  	  	  
	  float[] orientation = new float[3];
	  float[] rotation = new float[9];
	  float[] inclination = new float[9];
	  
	  if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
		  return;
	  // process at most one event every 150 ms
	  if(System.currentTimeMillis() - lastUpdate > 0 && System.currentTimeMillis() - lastUpdate < 150)
		  return;
	 
	  // The check above still lets an elapsed time of 0 through. Both sensors share this
	  // timestamp, so an accelerometer event at 1000 ms causes a magnetometer event at 1100 ms to
	  // be dropped.
	  lastUpdate = System.currentTimeMillis();
  
      switch (event.sensor.getType()) 
      {
          case Sensor.TYPE_ACCELEROMETER:
              accel = event.values.clone();
              break;
          case Sensor.TYPE_MAGNETIC_FIELD:
              magnetic = event.values.clone();
              break;
      }
      if (magnetic != null && accel != null) 
      {	    	 	     
	      SensorManager.getRotationMatrix(rotation, inclination, accel, magnetic);	      
	      SensorManager.getOrientation(rotation, orientation);
	      int count = 10;
	      for(int i=count;i>=1;i--)
	    	  history[i] = history[i-1];
	      // getOrientation gives the azimuth in radians, which becomes -180..180 degrees here. The
	      // shift above has already dropped the oldest value from slot 10.
	      history[0] = Math.round(Math.toDegrees(orientation[0]));
	      
	      // up counts positive headings minus negative ones. With history 10, 20, -5 and the rest
	      // 999, up is 1, so only 10 and 20 are averaged. Without this, readings such as 179 and
	      // -179 would average to 0.
	      int up=0;
	      
	      // 999 marks an empty history slot
	      for(int i=count;i>=0;i--)
	    	  if(history[i] != 999 && history[i]>0)
	    	  	up++;
	    	  else if( history[i] != 999 && history[i]<0)
	    	  	up--;
	      
	      
	      int realCount=0;
	      azimuth=0;
	      for(int i=count;i>=0;i--)
	    	  if(history[i] != 999 && (up > 0 && history[i] > 0 || up < 0 && history[i] < 0) )
	    	  {
	    		  azimuth+=history[i];
	    		  realCount++;
	    	  }
	       
	      // The mean is negated, so the example above gives -15. When up is 0 no slot qualifies
	      // and the result is NaN.
	      azimuth=-(azimuth/realCount);

		  // With alpha at 1.0, smoothed simply tracks azimuth.
		  smoothed = (alpha * azimuth) + ((1 - alpha) * smoothed);

		  LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("gmin.app.confquesttions.LOCUPDT"));
		  
      } 
  }
}
