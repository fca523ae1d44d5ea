package com.caldeza.microiqlock;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What Android does for the app under Robolectric: a user who accepted the permissions, Bluetooth on, the service bound. */
public final class AppHost {
    private AppHost() {}

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f1c2a9e7b3d4c61");
        BTLE_Service service = Robolectric.setupService(BTLE_Service.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BTLE_Service.class),
                new ComponentName(app, BTLE_Service.class), service.onBind(null));
    }

    /** Starts the app as the launcher does: the splash, its time passing, then the main screen it hands over to. */
    public static ActivityController<MainActivity> launch() {
        prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(Duration.ofMillis(100));
        return main;
    }

    /** Lets time pass on the main looper while background threads run for real. */
    public static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Idles the main looper a second at a time until the condition holds, at most the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not met in " + seconds + " s", condition.getAsBoolean());
    }

    /** No network, as on a phone without one: the app keeps to its local stores. */
    public static void offline() {
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The intent as Android hands it to the started screen: parcelled, so its extras are copies, not the caller's lists. */
    public static Intent deliver(Intent sent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return delivered;
    }

    /** A long press on the only lock in the main list, as a user connects to it; returns once its events are downloaded. */
    public static void connect(MainActivity main) throws InterruptedException {
        android.widget.ListView list = main.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter().getCount() == 1, 5);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("Event Download Finished."), 15);
    }

    /** A user who gave owner and phone before and logged in to the web service at this address, with "remember" ticked. */
    public static void returningUser(String address, String pass) {
        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        prefs.putString("dbString", address);
        prefs.putString("owner", "Ana Pop");
        prefs.putString("number", "0740123456");
        prefs.putString("user", "owner@example.com");
        prefs.putString("pass", pass);
        prefs.putBoolean("userpasschecked", true);
    }
}
