/*
 * A custom Android view that shows a color preview above or beside three stacked strips: a full
 * ramp around the color wheel, a window cut from that ramp around the touched point, and
 * dark-to-light shades of one color from the window. Dragging on a strip moves that strip's index.
 * A hue drag rebuilds the window and the shades, and a window drag rebuilds the shades. Every
 * handled drag posts the three selected colors to the selection handler and redraws. onDraw
 * recomputes the strip geometry on every pass and signals the init handler once, and setSelection
 * maps colors back to indices through that geometry. The "h", "s" and "b" values are packed
 * Color.rgb ints, not hue, saturation and brightness numbers.
 */
package gmin.app.lib.modcsappcommon;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickersViewCL extends View
                                implements View.OnTouchListener
{
	/**
	 * Strip rectangles in pixels, rewritten by computeLayout on every draw and read by onTouch and
	 * setSelection to turn x positions into array indices.
	 */
	private int hueTop, hueLeft, hueWidth, hueHeight;
	private int satTop, satLeft, satWidth, satHeight;
	private int brightTop,brightLeft, brightWidth,brightHeight;
	/**
	 * Used as raw pixel counts; onTouch also shifts each strip's hit band down by three times
	 * paddingSize.
	 */
	private static int marginSize = 10;
	private static int paddingSize = 10;
	private int previewLeft, previewTop, previewWidth, previewHeight;
	/**
	 * Six ramps of 43 steps each (0 to 252 in steps of 6) fill exactly 258 entries.
	 */
	private int[] hues = new int[258];
	/**
	 * Holds the slice of the hue sequence between hueRangeStart and hueRangeEnd, and is rebuilt on
	 * each hue selection.
	 */
	private int[] saturations;
	/**
	 * Holds the 192 shades of the selected saturation entry, darkest first.
	 */
	private int[] brightnesses;
	
	private int hueIndex, saturationIndex, brightnessIndex;
	/**
	 * Inclusive hue indices that bound the window copied into saturations; both stay 0 until a hue
	 * drag or setSelection sets them.
	 */
	private int hueRangeStart, hueRangeEnd;
	
	/**
	 * Receives a Message whose obj is a ContentValues with the three selected colors.
	 */
	private Handler.Callback selectionCallback = null;
    /**
     * Receives one empty Message after the first layout pass.
     */
    private Handler.Callback initCallback      = null;
	private int indicatorColor = Color.WHITE;
    private int appThemeIdx = 0;

    private boolean layoutInitialized = false;

    public ColorPickersViewCL(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		buildHues();
		// start with a slice of the hue palette and a brightness ramp for one of its entries
		buildSaturations(60, 120);
		// buildBrightnesses reads saturations, so it must run after buildSaturations; entry 10 of
		// the 61-entry slice 60..120 is hue entry 70.
		buildBrightnesses(10);
		
		setOnTouchListener(this);
	}
	
	/**
	 * Each loop raises or lowers one channel in steps of 6 and runs 43 times, so count ends at
	 * 258, the array length; a different step would overflow or underfill hues.
	 */
	private void buildHues() 
	{
		float r = 0;
		float g = 0;
		float b = 0;
		
		float step = 6;
		
		int count = 0;
		//ramp blue up
		for( ; b < 256; b+=step ) 
		{
			hues[count++] = Color.rgb(255, 0, (int)b);
		}
		
		//ramp red down
		for( ; r < 256; r+=step ) 
		{
			hues[count++] = Color.rgb(255-(int)r, 0, 255);
		}
		
		//ramp green up
		for( ; g < 256; g+=step ) 
		{
			hues[count++] = Color.rgb(0, (int)g, 255);
		}
		
		//ramp blue down
		b = 0; 
		// b is left at 258 by the first loop, so it is reset before reuse; r and g are reset the
		// same way below.
		for( ; b < 256; b+=step ) 
		{
			hues[count++] = Color.rgb(0, 255, 255-(int)b);
		}
		
		//ramp red up
		r = 0;
		for( ; r < 256; r+=step ) 
		{
			hues[count++] = Color.rgb((int)r, 255, 0);
		}
		
		//ramp green down
		g = 0;
		for( ; g < 256; g+=step ) 
		{
			hues[count++] = Color.rgb(255, 255-(int)g, 0);
		}
	}
	
	/**
	 * Replays the buildHues sequence with a running index and keeps only entries with minIndex <=
	 * count <= maxIndex, so the result equals hues[minIndex..maxIndex]; for example (81, 167)
	 * yields 87 entries. When maxIndex <= minIndex, the previous array stays unchanged. Indices
	 * past 257 leave trailing zero entries, so callers clamp to hues.length-1.
	 */
	private void buildSaturations(int minIndex, int maxIndex) 
	{
		if( maxIndex <= minIndex) return;
		
		saturations = new int[ (maxIndex-minIndex) + 1];
		
		float r = 0;
		float g = 0;
		float b = 0;
		
		float step = 6;
		
		int count = 0;
		
		int arrIndex = 0;
		
		//ramp blue up
		for( ; b < 256; b+=step ) 
		{
			if( count >= minIndex && count<=maxIndex) {
				saturations[arrIndex++] = Color.rgb(255, 0, (int)b);
			}
			count++;
		}
		
		//ramp red down
		for( ; r < 256; r+=step ) 
		{
			if( count >= minIndex && count<=maxIndex) {
				saturations[arrIndex++] = Color.rgb(255-(int)r, 0, 255);
			}
			count++;
		}
		
		//ramp green up
		for( ; g < 256; g+=step ) 
		{
			if( count >= minIndex && count<=maxIndex) {
				saturations[arrIndex++] = Color.rgb(0, (int)g, 255);
			}
			count++;
		}
		
		//ramp blue down
		b = 0; 
		for( ; b < 256; b+=step ) 
		{
			if( count >= minIndex && count<=maxIndex) {
				saturations[arrIndex++] = Color.rgb(0, 255, 255-(int)b);
			}
			count++;
		}
		
		//ramp red up
		r = 0;
		for( ; r < 256; r+=step ) 
		{
			if( count >= minIndex && count<=maxIndex) {
				saturations[arrIndex++] = Color.rgb((int)r, 255, 0);
			}
			count++;
		}
		
		//ramp green down
		g = 0;
		for( ; g < 256; g+=step ) 
		{
			if( count >= minIndex && count<=maxIndex) {
				saturations[arrIndex++] = Color.rgb(255, 255-(int)g, 0);
			}
			count++;
		}
	}
	
	/**
	 * The first loop subtracts i = 192, 190, ..., 0 from each channel, giving 97 shades clamped at
	 * 0. The second adds i = 0, 2, ..., 188, giving 95 shades clamped at 255, so the base color
	 * sits at both index 96 and index 97. For example, base rgb(255, 0, 120) starts at rgb(63, 0,
	 * 0). An index at or past saturations.length keeps the old shades.
	 */
	private void buildBrightnesses(int selectedIdx)
	{
		if( selectedIdx >= saturations.length ) return;
		
		brightnesses = new int[192];
		
		int startR = Color.red(saturations[selectedIdx]);
		int startG = Color.green(saturations[selectedIdx]);
		int startB = Color.blue(saturations[selectedIdx]);
		
		int arrIndex = 0;
		
		// darker shades first, then lighter ones
		for(int i = brightnesses.length; i >= 0 && arrIndex < brightnesses.length; i-=2)
			brightnesses[arrIndex++] = Color.rgb( Math.max(startR-i,0), Math.max(startG-i,0), Math.max(startB-i,0));
		
		for(int i = 0; i < brightnesses.length && arrIndex < brightnesses.length; i+=2)
			brightnesses[arrIndex++] = Color.rgb( Math.min(startR+i,255), Math.min(startG+i,255), Math.min(startB+i,255));
		
	}
	

	
	/**
	 * preferredSize is the canvas height minus 0.6 of the verticalInset dimension, and canvases
	 * wider than that get the side-by-side branch. Portrait example: height 500 and inset 100 give
	 * preferredSize 440, previewHeight (int)(264-20) = 244, and strips (440-244)/3 = 65 px tall.
	 */
	private void computeLayout(Canvas canvas)
	{
		// indicators are drawn in black for themes from index 4 on
		if (appThemeIdx >= 4)
	    	indicatorColor = Color.BLACK;
	    else
	    	indicatorColor = Color.WHITE;
		int h = canvas.getHeight();
		
		
		int w = canvas.getWidth();
		int preferredSize = h - (int) (this.getContext().getResources().getDimensionPixelSize(res.DimenIds.verticalInset)*0.6);
		if(w > preferredSize) {
			// preview on the left, sliders stacked on the right
			w = canvas.getWidth() - this.getContext().getResources().getDimensionPixelSize(res.DimenIds.horizontalInset)*2;
			
			previewLeft = marginSize;
			previewTop = paddingSize;
			// In this branch w has already lost two horizontal insets; the three strips share the
			// width left after the preview, each a third of preferredSize tall.
			previewWidth = (int) (w*0.6-paddingSize*2);
			previewHeight = preferredSize-previewLeft*2;
			
			brightLeft = previewLeft + previewWidth ;
			brightTop = paddingSize;
			brightWidth = w-previewWidth-previewLeft;
			brightHeight = preferredSize/3;
			
			satLeft = brightLeft;
			satTop = brightTop+brightHeight;
			satWidth = w-previewWidth-previewLeft;
			satHeight = preferredSize/3;
			
			hueLeft = brightLeft;
			hueTop = satTop+satHeight;
			hueWidth = w-previewWidth-previewLeft;
			hueHeight = preferredSize/3;
		}else{
			// preview on top, sliders stacked below
			previewLeft = marginSize;
			previewTop = paddingSize;
			previewWidth = w-paddingSize*2;
			previewHeight = (int) (preferredSize*0.6-previewLeft*2);
			
			brightLeft = previewLeft;
			brightTop = previewTop + previewHeight;
			brightWidth = previewWidth;
			brightHeight = (preferredSize-previewHeight)/3;
			
			satLeft = previewLeft;
			satTop = brightTop+brightHeight;
			satWidth = previewWidth;
			satHeight = (preferredSize-previewHeight)/3;
			
			hueLeft = previewLeft;
			hueTop = satTop+satHeight;
			hueWidth = previewWidth;
			hueHeight = (preferredSize-previewHeight)/3;
		}
		
		// The first layout queues an empty message on a Handler built from initCallback on the
		// drawing thread, so it is handled after this draw, once the strip geometry is set.
		if (!layoutInitialized)
		{
			Handler messageHandler = new Handler(initCallback);
			Message msg = new Message();
			messageHandler.sendMessage(msg);
			layoutInitialized = true;
		}
	}
	
	/**
	 * The "b" entry is the color shown in the preview.
	 */
	public ContentValues getCurrentSelection() 
	{
		ContentValues hsb = new ContentValues();
		hsb.put("h",   hues[hueIndex]);
		hsb.put("s",   saturations[saturationIndex]);
		hsb.put("b", brightnesses[brightnessIndex]);
		return hsb;
	}
	
	/**
	 * Tells callers whether the geometry that setSelection searches through exists yet.
	 */
	public boolean getInitLayoutStatus()
	{
		return layoutInitialized;
	}
	@Override
	protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
        
        // Layout runs before the null checks, so the init message is queued even on a draw that
        // returns early.
        computeLayout(canvas);
        
        if( hues == null ) return;
        if( saturations == null ) return;
        if( brightnesses == null ) return;
        
        int color;
        
        // Each entry gets an equal share of its strip, for example 600/258, about 2.33 px on a 600
        // px hue strip. Strokes are widened by 2 or 1 px so that neighbouring lines overlap
        // without gaps.
        float hueMarkerSize = (float) hueWidth/hues.length;
        float satMarkerSize  = (float) satWidth/saturations.length;
        float brightMarkerSize = (float) brightWidth/brightnesses.length;
        
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        
        int startX = -1;
        int endX = -1;
        p.setStrokeWidth( hueMarkerSize+2 );
        for (int i = 0; i < hues.length; i++) 
        {
			int x = (int) (p.getStrokeWidth()/2+hueLeft+i*hueMarkerSize); 
			color = hues[i];
			p.setColor(color);
			// Records the x of the window's first and last entries for the outline; entries
			// strictly inside the window span the middle three fifths of the strip instead of the
			// middle third.
			startX = i == hueRangeStart ? x : startX;
			endX = i == hueRangeEnd ? x : endX;
			if(i > hueRangeStart && i < hueRangeEnd){
				canvas.drawLine(x, hueTop+hueHeight/5, x, hueTop+hueHeight-hueHeight/5, p);	
			}
			else {
				canvas.drawLine(x, hueTop+hueHeight/3, x, hueTop+hueHeight-hueHeight/3, p);	
			}
			
			
		}
        CornerPathEffect effect = new CornerPathEffect( this.getResources().getDimensionPixelSize(res.DimenIds.cornerRadius));
        
        Paint connector = new Paint(Paint.ANTI_ALIAS_FLAG);
        connector.setColor(indicatorColor);
        connector.setStyle(Paint.Style.STROKE);
        connector.setStrokeCap(Paint.Cap.ROUND);
        connector.setStrokeWidth( this.getResources().getDimensionPixelSize(res.DimenIds.indicatorStroke));
        connector.setStrokeJoin(Paint.Join.ROUND);
        connector.setStrokeCap(Paint.Cap.ROUND);
        connector.setPathEffect(effect);
        connector.setAntiAlias(true);
        
        
        // With the default window 0..0, this outline collapses to zero width at the first entry.
        canvas.drawRect(startX,hueTop+paddingSize,endX,hueTop+hueHeight-paddingSize, connector);
        
        p.setStrokeWidth( satMarkerSize+1 );
        for (int i = 0; i < saturations.length; i++) 
        {
			color = saturations[i];
			p.setColor(color);
			canvas.drawLine(p.getStrokeWidth()/2+satLeft+i*satMarkerSize, satTop+satHeight/3, p.getStrokeWidth()/2+satLeft+i*satMarkerSize, satTop+satHeight-satHeight/3, p);
		}
        
        Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicator.setColor(indicatorColor);
        indicator.setStrokeCap(Paint.Cap.ROUND);
        indicator.setStrokeWidth(this.getResources().getDimensionPixelSize(res.DimenIds.indicatorStroke)*2);
        
        //get location to draw the selection indicator
        int markerLocation = -1;
        // Finds the first pixel column whose proportional index equals saturationIndex, the
        // inverse of the mapping in onTouch.
        for(int i=satLeft; i < satLeft + satWidth; ++i)
        {
        	double currentPer = (double) (i-satLeft)/satWidth;
        	int index = (int) (saturations.length*currentPer);
        	if(index==saturationIndex) { markerLocation = i; break;}
        }
        
        // When no column matches, or the match lies within two stroke widths of the right end, the
        // marker is pinned at that limit so the circle stays on the strip.
        markerLocation = markerLocation == -1 || markerLocation > satLeft + satWidth - indicator.getStrokeWidth()*2 ? (int) (satLeft + satWidth - indicator.getStrokeWidth()*2) : markerLocation;
        
        //draw line
        canvas.drawLine(markerLocation-indicator.getStrokeWidth()/2, satTop+satHeight/5, markerLocation - indicator.getStrokeWidth()/2, satTop+satHeight - satHeight/5, indicator);
        
        //draw circle at bottom
        canvas.drawCircle( markerLocation - indicator.getStrokeWidth()/2, satTop+satHeight - satHeight/5, indicator.getStrokeWidth()*2, indicator);
        
        
        p.setStrokeWidth( brightMarkerSize+1 );
        for (int i = 0; i < brightnesses.length; i++) 
        {
			color = brightnesses[i];
			p.setColor(color);
			canvas.drawLine(p.getStrokeWidth()/2+brightLeft+i*brightMarkerSize, brightTop+brightHeight/3, p.getStrokeWidth()/2+brightLeft+i*brightMarkerSize, brightTop+brightHeight-brightHeight/3, p);
		}
        
        
        indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicator.setColor(indicatorColor);
        indicator.setStrokeCap(Paint.Cap.ROUND);
        indicator.setStrokeWidth(this.getResources().getDimensionPixelSize(res.DimenIds.indicatorStroke)*2);
        
        //get location to draw the selection indicator
        markerLocation = -1;
        for(int i=brightLeft; i < brightLeft + brightWidth; ++i)
        {
        	double currentPer = (double) (i-brightLeft)/brightWidth;
        	int index = (int) (brightnesses.length*currentPer);
        	if(index==brightnessIndex) { markerLocation = i; break;}
        }

        // Unlike the saturation marker, this one is skipped when no column maps to
        // brightnessIndex, which can happen on a strip narrower than 192 px.
        if (markerLocation != -1)
        {
	        //draw line
	        canvas.drawLine(markerLocation-indicator.getStrokeWidth()/2, brightTop+brightHeight/5, markerLocation - indicator.getStrokeWidth()/2, brightTop+brightHeight - brightHeight/5, indicator);
	        
	        //draw circle at bottom
	        canvas.drawCircle( markerLocation - indicator.getStrokeWidth()/2, brightTop+brightHeight - brightHeight/5, indicator.getStrokeWidth()*2, indicator);
        }

        //draw color indicator preview
        p.setColor(brightnesses[brightnessIndex]);
  
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Here orientation compares canvas width with height; the preview loses a third of a strip
        // height on its right edge or half a strip height on its bottom edge.
        if(w > h) {
        	canvas.drawRect(previewLeft, previewTop, previewLeft+ previewWidth-brightHeight/3, previewTop+previewHeight , p);
        }else{
        	canvas.drawRect(previewLeft, previewTop, previewLeft + previewWidth, previewTop+previewHeight-brightHeight/2 , p);
        }
       
    }
    
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Down and up events leave the selection unchanged, and every path returns false.
		if(event.getAction() != MotionEvent.ACTION_MOVE) return false;
		
		int y = (int) event.getY();
		int x = (int) event.getX();
		
		// Each hit band starts 30 px below its strip's top and is as tall as the strip, so the
		// bands adjoin without overlapping; the hue band is tested first.
		if(y > hueTop + paddingSize*3  && y < hueTop + paddingSize*3 + hueHeight)
		{
			//if near boundaries don't fire event
			int startX = (int) (event.getX()-hueWidth/6);
			// Example: with hueLeft 10, hueWidth 600 and x 300, the window is 200..400, giving
			// hueIndex 124 and range 81..167, so saturations gets 87 entries.
			int endX = (int) (event.getX()+hueWidth/6);
			if( startX <= hueLeft) return false;
			if( endX >= hueLeft+hueWidth) return false;
			
			hueIndex = (int) (hues.length*((double)(event.getX()-hueLeft)/hueWidth));
			hueRangeStart = (int) (hues.length*((double)(startX-hueLeft)/hueWidth));
			hueRangeEnd = (int) (hues.length*((double)(endX-hueLeft)/hueWidth));
			if(hueRangeStart  >= hues.length )  hueRangeStart = hues.length-1;
			if(hueRangeStart  < 0 )  hueRangeStart = 0;
			if(hueRangeEnd >= hues.length )  hueRangeEnd = hues.length-1;
			if(hueRangeEnd < 0 )  hueRangeEnd = 0;
			buildSaturations(hueRangeStart, hueRangeEnd);
			// A new window may be shorter, so saturationIndex is clamped before the shades are
			// rebuilt; brightnessIndex needs no clamp because the shade array always has 192
			// entries.
			if( saturationIndex >= saturations.length ) saturationIndex = saturations.length-1;
			buildBrightnesses(saturationIndex);
		}else if(y > satTop + paddingSize*3 && y < satTop + paddingSize*3 + satHeight )
		{
			// The index is x's fraction of the strip scaled by the array length, clamped because
			// the band reaches past the strip ends.
			int index = (int) (saturations.length*((double)(event.getX()-satLeft)/satWidth));
			if( index >= saturations.length ) index = saturations.length-1;
			if( index < 0) index = 0;
			saturationIndex = index;
			buildBrightnesses(index);
		}else if(y > brightTop + paddingSize*3 && y < brightTop + paddingSize*3 + brightHeight)
		{
			int index = (int) (brightnesses.length*((double)(x-brightLeft)/brightWidth));
			if( index >= brightnesses.length ) index = brightnesses.length-1;
			if( index < 0) index = 0;
			brightnessIndex = index;
		}
		
		// This is reached for every drag, including ones outside all bands, so the callback can
		// receive an unchanged selection.
		ContentValues values = new ContentValues();
		values.put("h", hues[hueIndex]);
		values.put("s", saturations[saturationIndex]);
		values.put("b", brightnesses[brightnessIndex]);
		
		Handler messageHandler = new Handler(selectionCallback);
		Message msg = new Message();
		msg.obj = values;
		messageHandler.sendMessage(msg);
		
		// v is this view, because it registered itself as its own listener.
		v.invalidate();
		return false;
	}

	/**
	 * Sets the theme index; from index 4 on the selection indicators are drawn in black.
	 * @param appThemeIdx
	 */
	public void setAppThemeIdx(int appThemeIdx) {
        // Only stores the index; the color changes on the next computeLayout, and no redraw is
        // requested here.
        this.appThemeIdx = appThemeIdx;
	}

	/**
	 * Each of "h", "s" and "b" must be present, because its value is unboxed into an int. The
	 * searches walk pixel columns, so they only match once computeLayout has set the geometry.
	 * Only indices reachable from a column are tested, so a 129 px hue strip checks every other
	 * entry. Unmatched values fall back to the middle entry, which is 129 for hue and 96 for
	 * shade. No selection message is sent.
	 */
	public void setSelection(ContentValues hsb) 
	{
		int hue = hsb.getAsInteger("h");
		int saturation = hsb.getAsInteger("s");
		int brightness = hsb.getAsInteger("b");
		
		hueIndex = -1; 
		int value = -1;
		for(int i=hueLeft; i < hueLeft + hueWidth; ++i)
		{
			int index = (int) (hues.length*((double)(i-hueLeft)/hueWidth));
			if(hues[index]==hue) { hueIndex = index; value = i; break;}
		}
		
		if(hueIndex < 0 || hueIndex > hues.length) {
			value = hueLeft + hueWidth/2 ;
			hueIndex = hues.length/2 ;
		}
		// If the window crosses a strip end, the method returns after setting hueIndex, before
		// rebuilding saturations and shades and before invalidating.
		int startX = value - hueWidth/6;
		int endX = value + hueWidth/6;
		//edge case
		if( startX < hueLeft ) return;
		if( endX > hueLeft+hueWidth) return;
		
		hueRangeStart = (int) (hues.length*((double)(startX-hueLeft)/hueWidth));
		hueRangeEnd = (int) (hues.length*((double)(endX-hueLeft)/hueWidth));
		if(hueRangeStart  >= hues.length )  hueRangeStart = hues.length-1;
		if(hueRangeStart  < 0 )  hueRangeStart = 0;
		if(hueRangeEnd >= hues.length )  hueRangeEnd = hues.length-1;
		if(hueRangeEnd < 0 )  hueRangeEnd = 0;
		// The window is rebuilt before the saturation search, because the search compares against
		// the new slice.
		buildSaturations(hueRangeStart, hueRangeEnd);
		
		saturationIndex = -1; 
		for(int i=satLeft; i < satLeft + satWidth; ++i)
		{
			int index = (int) (saturations.length*((double)(i-satLeft)/satWidth));
			if(saturations[index]==saturation) { saturationIndex = index; break;}
		}
		if(saturationIndex < 0 || saturationIndex > saturations.length) saturationIndex = saturations.length/2 ;
		// The shades come from the chosen saturation, so they are rebuilt before the brightness
		// search.
		buildBrightnesses(saturationIndex);
		
		
		brightnessIndex = -1; 
		for(int i=brightLeft; i < brightLeft + brightWidth; ++i)
		{
			int index = (int) (brightnesses.length*((double)(i-brightLeft)/brightWidth));
			if(brightnesses[index]==brightness) { brightnessIndex = index; break;}
		}
		if(brightnessIndex < 0 || brightnessIndex >= brightnesses.length) brightnessIndex = brightnesses.length/2 ;
		this.invalidate();
	}
}
