/*
 * Keeps the given bitmap pre-rotated. setImageBitmap redraws the bitmap about its centre by
 * rotation degrees onto a new ARGB_8888 bitmap of the same size, then passes that copy to the base
 * view.
 */
package radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

public class RotatedImageView extends AppCompatImageView 
{
	float rotation = 0;

	public RotatedImageView(Context context,float rotation) {
		super(context);
		this.rotation = rotation;
	}

	@Override
	public void onDraw(Canvas canvas) 
	{			
			super.onDraw(canvas);
			canvas.rotate(rotation, canvas.getHeight() / 2f,
					canvas.getWidth() / 2f);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) 
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		
		Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());	
		Bitmap bitmap = Bitmap.createBitmap(src.width(), src.height(),Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	// Because the new bitmap has the source's size, dst equals src. Rotated parts outside
    	// those bounds are cut off: a 200x100 bitmap turned 90 degrees keeps only its middle
    	// 100x100.
    	Rect dst = new Rect((int)(canvas.getWidth() / 2f - bm.getWidth() / 2f),
    			(int)(canvas.getHeight() / 2f - bm.getHeight() / 2f),
    			(int)(canvas.getWidth() / 2f + bm.getWidth() / 2f),
    			(int)(canvas.getHeight() / 2f + bm.getHeight() / 2f));
    	
    	// With zero rotation the copy is drawn without the anti-aliasing and filtering paint.
    	if(rotation == 0)
    		canvas.drawBitmap(bm, src, dst, null);
    	else
    	{
	    	canvas.save();
	    	canvas.rotate(rotation, canvas.getWidth()/2f, canvas.getHeight()/2f);
	    	canvas.drawBitmap(bm, src, dst, paint);
	    	canvas.restore();
    	}
    	
    	
        super.setImageBitmap(bitmap);
	}
	
	
}
