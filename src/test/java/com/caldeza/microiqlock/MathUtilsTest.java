/*
 * Checks notHaveSameAspectRatio on pairs of rectangles where only width and height count. Ratios
 * equal or a hundredth apart match; larger gaps do not.
 */
package com.caldeza.microiqlock;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MathUtils' aspect-ratio check, which the Ken Burns transitions rest on. */
@RunWith(RobolectricTestRunner.class)
public class MathUtilsTest {

    @Test
    public void ratiosWithinAHundredthMatch() {
        // 1600 by 900 and the offset 320 by 180 rectangle share the same ratio, so position is
        // ignored.
        assertFalse(MathUtils.notHaveSameAspectRatio(new RectF(0, 0, 1600, 900), new RectF(10, 10, 330, 190)));
        assertFalse(MathUtils.notHaveSameAspectRatio(new RectF(0, 0, 178, 100), new RectF(0, 0, 177, 100)));
        // 1.78 against 1.76 differs by 0.02, beyond the allowance, while 1.78 against 1.77 differs
        // by 0.01 and still matches.
        assertTrue(MathUtils.notHaveSameAspectRatio(new RectF(0, 0, 178, 100), new RectF(0, 0, 176, 100)));
        assertTrue(MathUtils.notHaveSameAspectRatio(new RectF(0, 0, 1600, 900), new RectF(0, 0, 900, 1600)));
    }
}
