/*
 * Compares rectangle aspect ratios after rounding each one to two decimals.
 */
package com.caldeza.microiqlock;

import android.graphics.RectF;

final class MathUtils {

    static float truncateTo2Places(float value) {
        float modVal = (float)Math.pow(10, 2);
        // Rounds rather than truncates: 1.777 becomes 177.7, then 178, then 1.78.
        return (float)Math.round(value * modVal) / modVal;
    }

    static boolean notHaveSameAspectRatio(RectF anotherRect1, RectF anotherRect2) {
        // 16x9 gives 1.78 and 4x3 gives 1.33, so this returns true.
        return !(Math.abs(truncateTo2Places(getRectRatio(anotherRect1)) - truncateTo2Places(getRectRatio(anotherRect2))) <= 0.01f);
    }

    static float getRectRatio(RectF anotherRect) {
        return anotherRect.width() / anotherRect.height();
    }
}
