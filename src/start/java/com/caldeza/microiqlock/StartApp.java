/*
 * Starts the app under Robolectric as a user would see it. It starts a LockWebService and saves
 * its address as a returning user's login, launches the app through the splash screen, powers on a
 * StandInLock, and turns scanning on. Once the main screen counts one lock, it prints the screen's
 * visible texts and saves a PNG of it under target.
 */
package com.caldeza.microiqlock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import lock.StandInLock;
import webservice.LockWebService;

/** The README's start: the app as the launcher starts it, with the web service replacement and a stand-in lock near. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        LockWebService service = new LockWebService("stubs/webservice/account.json");
        AppHost.returningUser(service.start(), "s3cret"); // the address that the hidden Settings dialog stores

        MainActivity main = AppHost.launch().get();
        new StandInLock("C0:4D:49:51:00:01").powerOn();
        AppHost.idle(Duration.ofSeconds(2));
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
        // waitFor checks every 100 ms for up to 15 s and fails the run if the lock count never
        // reads "1".
        AppHost.waitFor(() -> ((TextView) main.findViewById(R.id.numLocks)).getText().toString().equals("1"), 15);
        AppHost.idle(Duration.ofSeconds(1));

        View screen = main.getWindow().getDecorView();
        System.out.println("The main screen shows:");
        print(screen);
        // The bitmap takes the laid-out size of the decor view; GraphicsMode NATIVE makes draw()
        // produce real pixels instead of a blank image.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        service.stop();
    }

    /**
     * Visibility is checked before recursing, so a hidden view is skipped together with everything
     * inside it.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
