/*
 * Draws a round radar screen: a shaded disc with range rings and a crosshair, plus a marker for
 * the device at the centre. It also places markers for enabled alarms and stored locations by
 * their distance and bearing from LocationTracker's last location. The whole canvas is turned by
 * the heading given at construction, adjusted for display rotation. Labels are counter-rotated at
 * each marker so their text is not turned. Size, range, label visibility and mode are fixed in the
 * constructor, and mode 1 adds two fixed sample markers.
 */
package radar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Location;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;

import androidx.appcompat.widget.AppCompatImageView;

import app.alarm.AlarmRow;
import app.alarm.AlarmStore;
import app.alarm.DatabaseHelper;
import app.alarm.LocationTable;
import gmin.app.personalradar.free.map.LocationTracker;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends AppCompatImageView implements OnTouchListener
{				
	Context context;	
	int displayRotation;
	DatabaseHelper dataSource;
	float rotation;	
	int viewWidth;
	int viewHeight;
	int mode=0;
	List markers=new ArrayList();
	
	Paint paintFill=new Paint(); // main brush
	Paint paintStroke=new Paint();
	Paint paintRg=new Paint();
	Paint paintRgH=new Paint();
	Path path=new Path();
	CornerPathEffect rpe; // corner rounding effect
	Path verticalLines=new Path();
	
	/**
	 * Range in metres at the outer ring: a point maxRange metres away lands viewWidth/2 pixels
	 * from the centre.
	 */
	int maxRange=150;	
	
	boolean showLabels=true;
	
	int colorCircle=Color.argb(255,60,60,60);
		
	public RadarView(Context context, DatabaseHelper dataSource,int viewWidth,int viewHeight,float rotation,int displayRotation,int maxRange,boolean showLabels,int mode) 
	{
		super(context);
		this.mode=mode;
		this.context=context;
		this.dataSource=dataSource;
		this.viewWidth=viewWidth;
		this.viewHeight=viewHeight;
		this.rotation=rotation;
		this.displayRotation=displayRotation;
		this.maxRange=maxRange;
		this.showLabels=showLabels;
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);		
		
		rpe = new CornerPathEffect(30); 
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setStrokeCap(Cap.ROUND);
		paintFill.setStrokeWidth(0);
		paintFill.setStrokeJoin(Join.ROUND);
		paintFill.setStrokeCap(Cap.ROUND);
		paintFill.setAntiAlias(true);
		
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeCap(Cap.ROUND);
		paintStroke.setStrokeWidth(1);	
		paintStroke.setColor(colorCircle);
		paintStroke.setStrokeJoin(Join.ROUND);
		paintStroke.setStrokeCap(Cap.ROUND);
		paintStroke.setAntiAlias(true);
		
		paintRg.setStyle(Paint.Style.FILL);		
		paintRg.setStrokeWidth(0);
		paintRg.setStrokeJoin(Join.ROUND);
		paintRg.setStrokeCap(Cap.ROUND);
		paintRg.setAntiAlias(true);
		paintRg.setColor(0xFFAAAAAA);
		
		paintRgH.setStyle(Paint.Style.FILL);
		paintRgH.setStrokeWidth(0);
		paintRgH.setStrokeJoin(Join.ROUND);
		paintRgH.setStrokeCap(Cap.ROUND);
		paintRgH.setAntiAlias(true);
		  
		// The crosshair path is built once from the constructor's size, so it does not follow
		// later size changes.
		verticalLines.moveTo(0, viewHeight/2);
		verticalLines.lineTo(viewWidth, viewHeight/2);
		
		verticalLines.moveTo(viewWidth/2, 0);
		verticalLines.lineTo(viewWidth/2, viewHeight);
		verticalLines.close();
	 }	
		 
	@Override
	public void onDraw(Canvas canvas) 
	{	
		super.onDraw(canvas);		
		
		int margin=0;	
		
		// Extra-large screens get smaller marks and markers below.
		boolean isLargeScreen=(this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		float rotation=this.rotation;

		// Quarter turns of the display are subtracted from the heading; with heading 30 and
		// ROTATION_90 the canvas turns by -60 degrees around the centre.
		switch(displayRotation)
		{
			case Surface.ROTATION_90:rotation-=90;
					break;
			case Surface.ROTATION_180:rotation-=180;break;
			case Surface.ROTATION_270:rotation-=270;break;
		}
		
		// Everything drawn after this is rotated, including the crosshair and the top-edge mark,
		// so that mark points along the heading.
		canvas.rotate(rotation,viewWidth/2,viewHeight/2);
		
		margin=this.getResources().getDimensionPixelSize(R.dimen.radar_margin);	   			
		
		int radius=viewWidth/2-margin;			
		
		paintFill.setShader(new RadialGradient(viewWidth/2,viewHeight/2,viewHeight/2,Color.argb(255, 12, 70, 10), Color.argb(255, 2, 23, 6), Shader.TileMode.MIRROR));
		canvas.drawCircle(viewWidth/2,viewHeight/2,radius, paintFill);		
		
		// circle
		radius=viewWidth/6-margin;
		int strokeColor=paintStroke.getColor();
		// This is int arithmetic: the default 0xFF3C3C3C plus 0xFF111111 wraps to 0xFE4D4D4D, a
		// lighter grey for the innermost ring. The original colour is restored right after.
		paintStroke.setColor(strokeColor+0xff111111);		
		canvas.drawCircle(viewWidth/2,viewHeight/2, radius, paintStroke);
		paintStroke.setColor(strokeColor);
		
		// circle
		radius=viewWidth/3-margin;		
		canvas.drawCircle(viewWidth/2,viewHeight/2, radius, paintStroke);
				
		// circle
		radius=viewWidth/2-margin;
		// The outer ring is margin pixels thick and frames the disc drawn first.
		paintStroke.setStrokeWidth(margin);		
		canvas.drawCircle(viewWidth/2,viewHeight/2, radius, paintStroke);
		
		// lines
		paintStroke.setStrokeWidth(1);
		canvas.drawPath(verticalLines,paintStroke);	
		
	
			
		
		
		// top edge mark
		radius=viewWidth/80;
		if(isLargeScreen) radius=viewWidth/100;
		
		
		paintRg.setShader(new RadialGradient(viewWidth/2,margin,radius,Color.argb(255, 20, 200, 240), Color.argb(255, 10, 180, 200), Shader.TileMode.MIRROR));
		canvas.drawCircle(viewWidth/2,margin, radius, paintRg);
		
		radius=viewWidth/50;
		if(isLargeScreen) radius=viewWidth/65;
		// A location of exactly 0 latitude and 0 longitude is treated as having no fix. In that
		// case the centre mark is grey unless mode is 1; otherwise it is yellow.
		Location currentLoc=LocationTracker.getLastLocation();			
		// draw device loc mark			
		if(currentLoc.getLatitude()==0 && currentLoc.getLongitude()==0 && mode!=1)
			paintRg.setShader(new RadialGradient(viewWidth/2,viewHeight/2,radius,Color.argb(255, 220, 220, 220), Color.argb(255, 170, 170, 170), Shader.TileMode.MIRROR));
		else
			paintRg.setShader(new RadialGradient(viewWidth/2,viewHeight/2,radius,Color.argb(255, 220, 220, 17), Color.argb(255, 180, 180, 12), Shader.TileMode.MIRROR));
		canvas.drawCircle(viewWidth/2,viewHeight/2, radius, paintRg);
				
		
		radius=viewWidth/40;
		if(isLargeScreen) radius=viewWidth/65;
		
		// draw names
		Paint p=new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Style.FILL);
		p.setTextSize(radius*1.8f);
			
		int centerX=0, centerY=0;		
		
		
		// Mode 1 draws two markers without any data: green at one third of each dimension and red
		// at 80% of the width, half the height.
		if(mode==1)
		{
			centerX=viewWidth/3;
			centerY=viewHeight/3;
			
			paintRgH.setShader(new RadialGradient(centerX,centerY,radius,Color.argb(255, 10, 255, 10), Color.argb(255, 5,170, 5), Shader.TileMode.MIRROR));			
			canvas.drawCircle(centerX,centerY, radius, paintRgH);
			if(showLabels)
			{
				canvas.save();
				// Rotating by -rotation around the marker cancels the canvas rotation at that
				// point. The label is then drawn unturned, below and left of the marker.
				canvas.rotate(-rotation,centerX,centerY);
				canvas.drawText("H.S",centerX-radius,centerY+3*radius,p);
				canvas.restore();
			}
			
			centerX=(int)(viewWidth*0.8f);
			centerY=(int)(viewHeight*0.5f);
					
			paintRgH.setShader(new RadialGradient(centerX,centerY,radius,Color.argb(255, 255, 10, 10), Color.argb(255, 170, 7, 7), Shader.TileMode.MIRROR));			
			canvas.drawCircle(centerX,centerY, radius, paintRgH);
			if(showLabels)
			{
			
					canvas.save();
					canvas.rotate(-rotation,centerX,centerY);
					canvas.drawText("D.V",centerX-radius,centerY+3*radius,p);
					canvas.restore();
			}
			
		}
		// others	
		
		Location loc=new Location("gps");
			
				
		ArrayList alarmRows=AlarmStore.listActiveAlarms(context, dataSource);
		if(alarmRows != null)
			for(AlarmRow ar : (ArrayList<AlarmRow>) alarmRows)
			{
				// Rows whose enabled value is 0 are skipped entirely.
				if(ar.getValues().getAsInteger(context.getString(R.string.alarmEnabledValue)) == 0)
						continue;
					
				float lon=ar.getValues().getAsFloat(context.getString(R.string.alarmLongitudeValue));
				float lat=ar.getValues().getAsFloat(context.getString(R.string.alarmLatitudeValue));				
				
				long date=ar.getValues().getAsLong(context.getString(R.string.alarmDateValue));
				String name=ar.getValues().getAsString(context.getString(R.string.alarmPlaceValue)).trim();
				
				
				
				// Two distances are measured. First to a point with the target latitude but the
				// current longitude, giving the north-south span. Then to a point with the target
				// longitude but the current latitude, giving the east-west span. Both are
				// non-negative; the signs come from the bearing below.
				loc.setAltitude(0);
				loc.setLongitude(lon);
				loc.setLatitude(lat);			
				loc.setLongitude(currentLoc.getLongitude());			
				float latDistance=currentLoc.distanceTo(loc);			
				loc.setLongitude(lon);				
				loc.setLatitude(lat);
				loc.setLatitude(currentLoc.getLatitude());			
				float lonDistance=currentLoc.distanceTo(loc);					
				
				// Pixels per metre, taken from the width for both axes so the scale is equal. With
				// viewWidth 600 and maxRange 150 that is 2 px/m, so a point 40 m east and 30 m
				// north ends at centre plus (80, -60).
				float xMod=viewWidth/2f/maxRange;
				float yMod=viewWidth/2f/maxRange;
				
				float xCoord=lonDistance*xMod;
				float yCoord=latDistance*yMod;
				
				centerX=(int)(viewWidth/2.f);
				centerY=(int)(viewHeight/2.f);
				
				loc.setLongitude(lon);				
				loc.setLatitude(lat);			
				
				// bearingTo yields degrees from north in -180..180, and the quadrant picks the
				// signs. Screen y grows downward, so northern points subtract.
				float bearing=currentLoc.bearingTo(loc);
						
				if (bearing >= 0 && bearing <= 90) // top right
				{
					centerX+=xCoord;			
					centerY-=yCoord;			
				} 
				else if (bearing > 90 && bearing <= 180) // bottom right
				{
					centerX+=xCoord;			
					centerY+=yCoord;	
				} 
				else if (bearing < 0 && bearing >= -90)  // top left
				{
					centerX-=xCoord;							
					centerY-=yCoord;		
				} 
				else if (bearing < -90 && bearing >= -180) //  bottom left
				{
					centerX-=xCoord;				
					centerY+=yCoord;							
				}			
				
				// Rows reaching here are nonzero, so a positive value draws green and a negative
				// one red.
				if(ar.getValues().getAsInteger(context.getString(R.string.alarmEnabledValue)) > 0)
					paintRgH.setShader(new RadialGradient(centerX,centerY,radius,Color.argb(255, 10, 255, 10), Color.argb(255, 5,170, 5), Shader.TileMode.MIRROR));
				else
					paintRgH.setShader(new RadialGradient(centerX,centerY,radius,Color.argb(255, 255, 10, 10), Color.argb(255, 170, 7, 7), Shader.TileMode.MIRROR));
				canvas.drawCircle(centerX,centerY, radius, paintRgH);
			
				// Names of five or more characters are shortened. "Main Street" becomes "M.S" and
				// "Harbour" becomes "Harb"; shorter names are kept whole.
				if(name.length() >= 5)
				{
					String words[]=name.split(" +");
					
					if(words.length > 1)
					{
						name=words[0].substring(0, 1)+"."+words[1].substring(0, 1);
					}
					else				
						name=name.substring(0, 4);
				}
				
				if(showLabels)
				{
					canvas.save();
					canvas.rotate(-rotation,centerX,centerY);
					canvas.drawText(name,centerX-radius,centerY+3*radius,p);
					canvas.restore();
				}
			}	
		
	
	// draw locations
	
	
	ArrayList locationRows=LocationTable.getAll(context, dataSource);
	// A null location list ends drawing here, after the alarms are already drawn.
	if(locationRows==null)
		return;
	
	for(AlarmRow ar : (ArrayList<AlarmRow>) locationRows)
	{			
		float lon=ar.getValues().getAsFloat(context.getString(R.string.location_longitudeValue));
		float lat=ar.getValues().getAsFloat(context.getString(R.string.location_latitudeValue));
		String name=ar.getValues().getAsString(context.getString(R.string.location_name)).trim();	
		
		// Stored locations use the same two-distance projection and quadrant placement as alarms,
		// drawn as purple markers.
		loc.setLongitude(lon);				
		loc.setLatitude(lat);
		loc.setLongitude(currentLoc.getLongitude());							
		loc.setAltitude(0);
		float latDistance=currentLoc.distanceTo(loc);			
		loc.setLongitude(lon);				
		loc.setLatitude(lat);
		loc.setLatitude(currentLoc.getLatitude());
		loc.setAltitude(0);
		
		
		float lonDistance=currentLoc.distanceTo(loc);					
		
		float xMod=(viewWidth/2)/(float)maxRange;
		float yMod=(viewWidth/2)/(float)maxRange;
		
		float xCoord=lonDistance*xMod;
		float yCoord=latDistance*yMod;
		
		centerX=viewWidth/2;
		centerY=viewHeight/2;
		
		loc.setLongitude(lon);				
		loc.setLatitude(lat);			
		
		float bearing=currentLoc.bearingTo(loc);
		
			
		if (bearing >= 0 && bearing <= 90) // top right
		{
			centerX+=xCoord;			
			centerY-=yCoord;			
		} 
		else if (bearing > 90 && bearing <= 180) // bottom right
		{
			centerX+=xCoord;			
			centerY+=yCoord;	
		} 
		else if (bearing < 0 && bearing >= -90)  // top left
		{
			centerX-=xCoord;							
			centerY-=yCoord;		
		} 
		else if (bearing < -90 && bearing >= -180) //  bottom left
		{
			centerX-=xCoord;				
			centerY+=yCoord;							
		}
		
		paintRgH.setShader(new RadialGradient(centerX,centerY,radius,Color.argb(255, 255, 10, 255), Color.argb(255, 170,5, 160), Shader.TileMode.MIRROR));
		canvas.drawCircle(centerX,centerY, radius, paintRgH);
		if(showLabels)
		{
			canvas.save();
			canvas.rotate(-rotation,centerX,centerY);
			canvas.drawText(name,centerX-radius,centerY+3*radius,p);
			canvas.restore();	
		}
	}	
	
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{				
		// Returning false leaves every touch unconsumed for other handlers.
		return false;
	}	
	
	
}
