/*
 * Runs SplashActivity on the Robolectric clock from a recorded start time, checking the welcome
 * text, the moving Ken Burns image and the handover to MainActivity. The image is drawn twice,
 * half a second apart, and the two image matrices are compared. The handover is checked just
 * before and just after five seconds.
 */
package com.caldeza.microiqlock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashShowsMovesItsImageAndHandsOverAfterItsTime() {
        AppHost.prepare();
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.idle(Duration.ofSeconds(2));
        View welcome = splash.findViewById(R.id.welcome_text);
        assertTrue(welcome.isShown());
        assertEquals(1f, welcome.getAlpha(), 0.01f);

        KenBurnsView kenBurns = splash.findViewById(R.id.ken_burns_images);
        // The bitmap takes the view's size, so the view must have a nonzero width and height after
        // setup, because createBitmap rejects zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(kenBurns.getWidth(), kenBurns.getHeight(), Bitmap.Config.ARGB_8888));
        kenBurns.draw(canvas);
        // Copied so that later changes to the view's matrix cannot alter the saved one.
        Matrix first = new Matrix(kenBurns.getImageMatrix());
        AppHost.idle(Duration.ofMillis(500));
        kenBurns.draw(canvas);
        assertNotEquals(first, kenBurns.getImageMatrix());

        // Idles until 4900 ms after start, subtracting time already spent; nothing has started
        // yet, and 200 ms more, to 5100 ms, must bring the handover.
        AppHost.idle(Duration.ofMillis(start + 4900 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        AppHost.idle(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
