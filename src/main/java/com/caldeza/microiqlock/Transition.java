package com.caldeza.microiqlock;

import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * One Ken Burns move: the image's visible rect goes from srcRect to dstRect over duration ms.
 */
class Transition
{
    private final RectF srcRect;
    private final RectF dstRect;
    private final RectF currentRect = new RectF();
    private final long duration;
    private final Interpolator interpolator;

    Transition(RectF srcRect, RectF dstRect, long duration, Interpolator interpolator)
    {
        if (MathUtils.notHaveSameAspectRatio(srcRect, dstRect)) {
            throw new IncompatibleRatioException();
        }
        this.srcRect = srcRect;
        this.dstRect = dstRect;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    long getDuration()
    {
        return duration;
    }

    /**
     * The rect at elapsedTime ms; past the duration it stays at dstRect. Both rects share one
     * aspect ratio, so moving each edge by the same fraction keeps it.
     */
    RectF getInterpolatedRect(long elapsedTime)
    {
        float t = interpolator.getInterpolation(Math.min((float) elapsedTime / duration, 1f));
        currentRect.set(srcRect.left + t * (dstRect.left - srcRect.left),
                srcRect.top + t * (dstRect.top - srcRect.top),
                srcRect.right + t * (dstRect.right - srcRect.right),
                srcRect.bottom + t * (dstRect.bottom - srcRect.bottom));
        return currentRect;
    }
}
