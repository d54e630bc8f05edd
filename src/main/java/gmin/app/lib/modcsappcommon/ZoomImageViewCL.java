/*
 * Shows a drawable that the user can pinch to zoom between minZoom and maxZoom and drag to pan,
 * all through one Matrix used as the image matrix. When the view size changes and scale is still
 * 1, onMeasure fits and centres the drawable and records the fitted content size; the gesture code
 * multiplies that size by scale. Each touch event goes first to a ScaleGestureDetector, whose
 * listener post-scales the matrix, and then to a switch that pans while touchMode is 1. Both paths
 * end in fixTranslation, which reads the translation back and shifts it into range. A gesture that
 * ends within 3 pixels of where it began counts as a tap and calls performClick.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageViewCL extends ImageView {

    Context context;

    /**
     * scale is the cumulative zoom relative to the fitted size and starts at minZoom; onMeasure
     * refits the image only while it still equals 1.
     */
    float minZoom=1f, maxZoom=3f, scale=minZoom;
    ScaleGestureDetector scaleDetector;
    /**
     * The fitted, unzoomed drawable size in view pixels, set by onMeasure; the zoomed size used
     * for clamping is this times scale.
     */
    protected float contentHeight;
    protected float contentWidth;
    int viewWidth;
    int viewHeight;
    /**
     * The last non-zero measured size; onMeasure refits only when the new measure differs from it.
     */
    int prevWidth; // prev layout dims
    int prevHeight;
    Matrix matrix;
    /**
     * 0 is idle, 1 is dragging and touchModeZoom is pinching; only mode 1 pans on ACTION_MOVE, so
     * after a pinch nothing pans until the next ACTION_DOWN.
     */
    int touchMode = 0;
    static final int touchModeZoom =2; // set while a pinch zoom runs
    /**
     * A scratch buffer for Matrix.getValues in fixTranslation, allocated once and not per event.
     */
    float[] matrixValues;

    /**
     * lastTouch is the previous move position, used to pan by increments; downTouch is where the
     * gesture began and is used only for the tap test.
     */
    PointF lastTouch = new PointF();
    PointF downTouch = new PointF();

    public ZoomImageViewCL(Context ctx_, AttributeSet attrs)
    {
        super(ctx_, attrs);
        this.init(ctx_);
    }

    private void init(Context ctx_){
        // The view is made clickable so that performClick on a tap reaches any click listener.
        super.setClickable(true);
        context = ctx_;
        scaleDetector = new ScaleGestureDetector(ctx_, new ZoomScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // With the MATRIX scale type the ImageView draws through the matrix set here and does no
        // fitting of its own.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so onScaleBegin can set touchModeZoom
                // before the switch below runs and a second finger stops the panning.
                scaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(curr);
                        downTouch.set(lastTouch);
                        touchMode = 1; // dragging
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            float deltaX = curr.x - lastTouch.x;
                            float deltaY = curr.y - lastTouch.y;
                            // An axis pans only when the zoomed content is larger than the view on
                            // it; for example, content 900 wide in a 1080-wide view gives a delta
                            // of 0 on X.
                            float fixTransX = getOverflowDelta(deltaX, viewWidth, contentWidth * scale);
                            float fixTransY = getOverflowDelta(deltaY, viewHeight, contentHeight * scale);
                            matrix.postTranslate(fixTransX, fixTransY);
                            // The clamp runs after every pan so that an edge of the content cannot
                            // be dragged away from the view border.
                            fixTranslation();
                            lastTouch.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode =0;
                        // Tap test: the distance from the down point, truncated to int, must be
                        // below 3 pixels on both axes.
                        int xDiff = (int) Math.abs(curr.x - downTouch.x);
                        int yDiff = (int) Math.abs(curr.y - downTouch.y);
                        if (xDiff < 3 && yDiff < 3)
                            performClick();
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode =0;
                        break;
                }
                // The matrix is changed in place, so it is set again and the view redrawn after
                // every event, even events that changed nothing.
                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }




    /**
     * Turns pinch gestures into matrix scaling, keeping the scale between minZoom and maxZoom.
     */
    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = touchModeZoom;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous onScale call. When the limit is hit it is
            // recomputed so the matrix lands exactly on the limit; for example, scale 2.8 times
            // 1.2 gives 3.36, which is clamped to 3 with a factor of 3/2.8 ≈ 1.071.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = scale;
            scale *= mScaleFactor;
            if (scale > maxZoom)
            {
                scale = maxZoom;
                mScaleFactor = maxZoom / origScale;
            }
            else if (scale < minZoom)
            {
                scale = minZoom;
                mScaleFactor = minZoom / origScale;
            }
            float scaleW = contentWidth * scale;
            float scaleH = contentHeight * scale;
            // While the zoomed content still fits the view on either axis, zooming is about the
            // view centre so the image stays centred; otherwise it is about the fingers' focus
            // point.
            if (scaleW <= viewWidth || scaleH <= viewHeight)
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth /2, viewHeight /2);
            else
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            return true;
        }

    }

    /**
     * Reads the current translation and adds whatever offset getClampOffset returns for each axis,
     * using the zoomed content size; when both offsets are 0 the matrix is left unchanged.
     */
    void fixTranslation() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getClampOffset(transX, viewWidth, contentWidth * scale);
        float fixTransY = getClampOffset(transY, viewHeight, contentHeight * scale);
        if (fixTransX != 0f || fixTransY != 0f)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    // drag delta; none when content fully fits in view
    float getOverflowDelta(float delta, float viewSize, float contentSize){
        if(contentSize <= viewSize) return 0; // fully in view
        return delta;
    }

    // shift content to fit in view
    float getClampOffset(float offs, float viewSize, float contentSize){
        float minOffs, maxOffs;
        if(contentSize <= viewSize) { // fully in view
            minOffs = 0.0f;
            maxOffs = (viewSize - contentSize);
        }
        else {
            minOffs = viewSize - contentSize;
            maxOffs = 0.0f;
        }
        if (offs < minOffs)
            return -offs + minOffs;
        else if (offs > maxOffs)
            return -offs + maxOffs;
        else
            return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are taken as the view size whatever the measure mode is.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A refit happens only on a real size change and never for a zero size, which is reported
        // before layout.
        if (((prevWidth != viewWidth) || (prevHeight != viewHeight))
                && viewWidth != 0 && viewHeight != 0){
            prevHeight = viewHeight;
            prevWidth = viewWidth;
            // Fit to screen.
            if (scale == 1f) {
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                    return;     // nothing to measure yet
                int bmWidth = drawable.getIntrinsicWidth(), bmHeight = drawable.getIntrinsicHeight();
                float scaleX = (float)viewWidth / (float)bmWidth;
                float scaleY = (float)viewHeight / (float)bmHeight;
                // Taking the smaller ratio makes the whole drawable fit. For example, a 1080x1920
                // view and a 2000x1000 drawable give scaleX 0.54 and scaleY 1.92, so fitScale is
                // 0.54 and the image is 1080x540.
                float fitScale = Math.min(scaleX, scaleY); // FIT to screen
                matrix.setScale(fitScale, fitScale);
                // Center the image
                float redundantYSpace = viewHeight - (fitScale * bmHeight);
                float redundantXSpace = viewWidth - (fitScale * bmWidth);
                float topSpace = redundantYSpace / 2;
                float leftSpace = redundantXSpace / 2;
                matrix.postTranslate(leftSpace, topSpace);
                // This works out to fitScale times the drawable size, which is the base that scale
                // later multiplies.
                contentWidth = viewWidth - 2 * leftSpace;
                contentHeight = viewHeight - 2 * topSpace;
                setImageMatrix(matrix);
            }
            fixTranslation();
        }
    }

    /**
     * Sets the upper zoom limit as a multiple of the fitted size; onScale clamps to it on the next
     * pinch, and the current scale is not changed here.
     */
    public void setMaxZoom(float maxZoomMult){
        maxZoom = maxZoomMult;
    }

}
