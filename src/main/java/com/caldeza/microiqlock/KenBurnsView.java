package com.caldeza.microiqlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that slowly pans and zooms its image, one Transition after another.
 */
public class KenBurnsView extends ImageView
{
    private final Matrix matrix = new Matrix();
    private final TransitionGenerator transitionGenerator = new RandomTransitionGenerator();
    private Transition currentTransition;
    private long transitionStartTime;
    private RectF drawableRect;
    private RectF viewportRect;

    public KenBurnsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Drawable d = getDrawable();
        // An image without a size of its own is drawn still, filling the view.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            RectF drawableBounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF viewport = new RectF(0, 0, getWidth(), getHeight());
            long now = SystemClock.uptimeMillis();

            // A new image or view size starts over; an ended move is followed by the next one.
            if (currentTransition == null || !drawableBounds.equals(drawableRect) || !viewport.equals(viewportRect)
                    || now - transitionStartTime >= currentTransition.getDuration()) {
                drawableRect = drawableBounds;
                viewportRect = viewport;
                currentTransition = transitionGenerator.generateNextTransition(drawableBounds, viewport);
                transitionStartTime = now;
            }

            // the current rect of the drawable fills the view
            matrix.setRectToRect(currentTransition.getInterpolatedRect(now - transitionStartTime), viewport, Matrix.ScaleToFit.CENTER);
            setImageMatrix(matrix);
            invalidate();
        }
        super.onDraw(canvas);
    }
}
