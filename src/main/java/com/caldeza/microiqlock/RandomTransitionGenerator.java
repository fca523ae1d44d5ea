package com.caldeza.microiqlock;

import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

/**
 * Moves between random rects of the viewport's aspect ratio inside the drawable, each one
 * starting where the last one ended.
 */
class RandomTransitionGenerator implements TransitionGenerator
{
    private static final long TRANSITION_DURATION = 10000;
    /** The smallest rect is this fraction of the largest one that fits, i.e. the deepest zoom. */
    private static final float MIN_RECT_FACTOR = 0.75f;

    private final Random random = new Random();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private RectF lastRect;
    private RectF lastDrawableBounds;

    @Override
    public Transition generateNextTransition(RectF drawableBounds, RectF viewport)
    {
        // A new image or a viewport of another shape starts from a fresh rect.
        RectF srcRect = lastRect;
        if (srcRect == null || !drawableBounds.equals(lastDrawableBounds) || MathUtils.notHaveSameAspectRatio(srcRect, viewport)) {
            srcRect = generateRandomRect(drawableBounds, viewport);
        }
        RectF dstRect = generateRandomRect(drawableBounds, viewport);

        lastRect = dstRect;
        lastDrawableBounds = new RectF(drawableBounds);
        return new Transition(srcRect, dstRect, TRANSITION_DURATION, interpolator);
    }

    private RectF generateRandomRect(RectF drawableBounds, RectF viewport)
    {
        // the largest rect with the viewport's ratio that fits in the drawable, randomly shrunk
        float ratio = MathUtils.getRectRatio(viewport);
        float maxWidth = drawableBounds.width();
        float maxHeight = maxWidth / ratio;
        if (MathUtils.getRectRatio(drawableBounds) > ratio) {
            maxHeight = drawableBounds.height();
            maxWidth = maxHeight * ratio;
        }
        float factor = MIN_RECT_FACTOR + random.nextFloat() * (1 - MIN_RECT_FACTOR);
        float width = maxWidth * factor;
        float height = maxHeight * factor;

        float left = drawableBounds.left + random.nextFloat() * (drawableBounds.width() - width);
        float top = drawableBounds.top + random.nextFloat() * (drawableBounds.height() - height);
        return new RectF(left, top, left + width, top + height);
    }
}
