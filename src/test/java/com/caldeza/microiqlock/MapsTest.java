/*
 * Drives the map screen under Robolectric. Locks saved in LocalTables.db reach MapsActivity
 * through the intent the main menu sends. The map fragment's view is read as a TextView, whose
 * text reports markers, map type, camera and the location layer, and the assertions search that
 * text. The first test changes the map type through the accuracy spinner, zooms with the buttons,
 * and feeds GPS fixes to the shadow LocationManager to check that the camera follows them, but not
 * while the screen is stopped. The second checks that a spinner selection made before the map is
 * ready, and an intent with no locks, still end with the location layer on.
 */
package com.caldeza.microiqlock;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    /**
     * Builds a lock record with the given name, MAC and coordinates; its instance ID and key are
     * 20-byte arrays that these tests never read back.
     */
    private static LockLocationsClass lock(String name, String mac, double lat, double lon) {
        LockLocationsClass lock = new LockLocationsClass();
        lock.setName(name);
        lock.setMac(mac);
        lock.setLat(lat);
        lock.setLon(lon);
        lock.setInstanceID(new byte[20]);
        lock.setLockKey(new byte[20]);
        return lock;
    }

    @Test
    public void mapShowsPlacedLocksFollowsTypeZoomAndLocation() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<LockLocationsClass> locks = new ArrayList<>();
        locks.add(lock("Front door", "AA:BB:CC:00:00:01", 44.43, 26.1));
        // Coordinates 0, 0 stand for a lock with no place, so only the first of the two saved
        // locks may appear on the map.
        locks.add(lock("Unplaced", "AA:BB:CC:00:00:02", 0, 0));
        // Writes both locks into the app's LocalTables.db before MainActivity is launched.
        new LocalTablesDBHelper(app, "LocalTables.db").InsertLockDevices(locks);
        AppHost.offline();
        MainActivity main = AppHost.launch().get();

        shadowOf(main).clickMenuItem(R.id.activity_maps);
        Intent sent = shadowOf(main).getNextStartedActivity();
        // The list extra is read inside the condition on every poll, so the wait lasts until the
        // intent carries both locks, placed and unplaced alike, or until the limit of 5 runs out.
        AppHost.waitFor(() -> ((List<?>) sent.getSerializableExtra("locklocations")).size() == 2, 5);
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class, AppHost.deliver(sent)).setup();
        MapsActivity maps = screen.get();
        AppHost.idle(Duration.ofMillis(100));
        // Every check below searches this view's text, not drawn map content.
        TextView map = (TextView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertTrue(map.getText().toString().contains("Front door (AA:BB:CC:00:00:01) at 44.43, 26.1"));
        assertFalse(map.getText().toString().contains("Unplaced"));
        assertTrue(map.getText().toString().contains("My location: on"));

        ((Spinner) maps.findViewById(R.id.accuracy_spinner)).setSelection(2);
        // Lets the queued selection work run before the map text is read.
        AppHost.idle(Duration.ofMillis(100));
        assertTrue(map.getText().toString().contains("Map type: satellite"));

        // Two steps in and one out leave a net step in; the camera stays at 0, 0 because no fix
        // has arrived yet.
        maps.findViewById(R.id.zoomin).performClick();
        maps.findViewById(R.id.zoomin).performClick();
        maps.findViewById(R.id.zoomout).performClick();
        assertTrue(map.getText().toString().contains("Camera: 0.0, 0.0, zoom 3.0"));

        // A simulated GPS fix moves the camera to its coordinates and sets zoom 15.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.75);
        fix.setLongitude(21.23);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.idle(Duration.ofMillis(100));
        assertTrue(map.getText().toString().contains("Camera: 45.75, 21.23, zoom 15.0"));

        // left for another screen, it no longer follows the device; back on it, it does again
        screen.pause().stop();
        // The same Location object is reused with a new latitude; while the screen is stopped, the
        // camera must keep 45.75, 21.23.
        fix.setLatitude(46.77);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.idle(Duration.ofMillis(100));
        assertTrue(map.getText().toString().contains("Camera: 45.75, 21.23, zoom 15.0"));
        screen.restart().start().resume();
        // Idles after resuming so the resume work is done before the next fix is simulated.
        AppHost.idle(Duration.ofMillis(100));
        fix.setLatitude(47.16);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.idle(Duration.ofMillis(100));
        assertTrue(map.getText().toString().contains("Camera: 47.16, 21.23, zoom 15.0"));
    }

    @Test
    public void aSpinnerSelectionBeforeTheMapAndAnIntentWithoutLocksAreTakenWell() {
        // The intent has no locklocations extra, and only create runs here, so the selection below
        // comes before start.
        AppHost.prepare();
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)).create();
        Spinner spinner = screen.get().findViewById(R.id.accuracy_spinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);   // its first selection, before the map is handed over
        screen.start().resume().visible();
        AppHost.idle(Duration.ofMillis(100));
        TextView map = (TextView) screen.get().getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The location layer ends up on even though the first selection came early.
        assertTrue(map.getText().toString().contains("My location: on"));
    }
}
