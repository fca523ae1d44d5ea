/*
 * Contract for producing the next Transition from drawable bounds and viewport.
 */
package com.caldeza.microiqlock;

import android.graphics.RectF;

interface TransitionGenerator
{

    Transition generateNextTransition(RectF drawableBounds, RectF viewport);
}
