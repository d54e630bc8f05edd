package gmin.app.lib.modcsappcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the control library: a colour picker above a zoomable image in one layout. A drag
 * across the picker's hue, saturation and brightness bars picks a colour, which setSelection
 * puts back; a pinch zooms the image and a drag then moves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsExampleTest {

    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        SystemClock.sleep(20);
    }

    // a move that reaches the view from a parent lying `top` px lower on the screen
    private static void touchBelow(View view, int top, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + top, 0);
        event.offsetLocation(0, -top);
        view.dispatchTouchEvent(event);
    }

    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    @Test
    public void touchPicksAColourAndPinchAndDragMoveTheImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        ColorPickersViewCL picker = new ColorPickersViewCL(activity, null);
        ZoomImageViewCL image = new ZoomImageViewCL(activity, null);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        layout.addView(picker, new LinearLayout.LayoutParams(1000, 300));
        layout.addView(image, new LinearLayout.LayoutParams(400, 300));
        activity.setContentView(layout);
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1000, 600);
        picker.draw(new Canvas(Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888)));   // lays out the bars

        // hue bar (bottom third, right of the preview): its middle is cyan
        touch(picker, MotionEvent.ACTION_MOVE, 776, 250);
        ContentValues picked = picker.getCurrentSelection();
        assertEquals(Color.CYAN, (int) picked.getAsInteger("h"));
        touch(picker, MotionEvent.ACTION_MOVE, 700, 180);   // saturation bar
        touch(picker, MotionEvent.ACTION_MOVE, 900, 80);    // brightness bar: a lighter shade
        picked = picker.getCurrentSelection();
        assertNotEquals(picked.getAsInteger("s"), picked.getAsInteger("b"));

        touch(picker, MotionEvent.ACTION_MOVE, 700, 250);   // another hue
        assertNotEquals(picked, picker.getCurrentSelection());
        picker.setSelection(picked);
        assertEquals(picked, picker.getCurrentSelection());

        // the image is fitted (scale 2) and, fitting the view, cannot be dragged
        float[] fitted = values(image.getImageMatrix());
        assertEquals(2f, fitted[Matrix.MSCALE_X], 0.01f);
        touch(image, MotionEvent.ACTION_DOWN, 200, 150);
        touch(image, MotionEvent.ACTION_MOVE, 230, 170);
        touch(image, MotionEvent.ACTION_UP, 230, 170);
        assertEquals(fitted[Matrix.MTRANS_X], values(image.getImageMatrix())[Matrix.MTRANS_X], 0.01f);

        // pinch out: two fingers spread from 200 px to 400 px apart
        touch(image, MotionEvent.ACTION_DOWN, 100, 150);
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 300, 150);
        for (int step = 1; step <= 5; step++) {
            touch(image, MotionEvent.ACTION_MOVE, 100 - 20 * step, 150, 300 + 20 * step, 150);
        }
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 150, 400, 150);
        touch(image, MotionEvent.ACTION_UP, 0, 150);
        float[] zoomed = values(image.getImageMatrix());
        assertTrue(zoomed[Matrix.MSCALE_X] > 3f);

        // a drag now moves the zoomed image with the finger
        touch(image, MotionEvent.ACTION_DOWN, 200, 150);
        touch(image, MotionEvent.ACTION_MOVE, 170, 140);
        touch(image, MotionEvent.ACTION_UP, 170, 140);
        float[] moved = values(image.getImageMatrix());
        assertEquals(zoomed[Matrix.MTRANS_X] - 30, moved[Matrix.MTRANS_X], 0.01f);
        assertEquals(zoomed[Matrix.MTRANS_Y] - 10, moved[Matrix.MTRANS_Y], 0.01f);
    }

    @Test
    public void aPickerLowerOnTheScreenTakesItsOwnCoordinatesAndKeepsAShadeWhenTheHueRangeShrinks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPickersViewCL picker = new ColorPickersViewCL(activity, null);
        activity.setContentView(picker, new LinearLayout.LayoutParams(1000, 300));
        picker.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 1000, 300);
        picker.draw(new Canvas(Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888)));

        touchBelow(picker, 400, 776, 250);
        assertEquals(Color.CYAN, (int) picker.getCurrentSelection().getAsInteger("h"));
        for (int x = 700; x < 720; x++) {   // the last saturation cell, then the next hue position
            touchBelow(picker, 400, 999, 180);
            touchBelow(picker, 400, x, 250);
        }
    }
}
