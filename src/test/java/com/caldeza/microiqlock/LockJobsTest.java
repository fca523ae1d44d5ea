/*
 * Runs MainActivity against StandInLock objects to check scanning, connecting, unlocking, event
 * download, timeouts and falling back to another key. start turns on the named TinyDB flags,
 * stores one local row for MAC with a chosen key and gives the lock its own key, so that the two
 * can match or differ. It then launches the app, powers the lock and turns scanning on, in that
 * order. The tests read the list count, row views and row colours, press rows, let app time pass
 * with AppHost.idle, and check the lock's fields and the toasts shown.
 */
package com.caldeza.microiqlock;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import lock.StandInLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to locks, driven as a user does, against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    /**
     * CARD is the card id the audit test adds to the lock and presents.
     */
    static final String MAC = "C0:FF:EE:00:00:01", CARD = "0102030405060708";
    /** The company's instance id; with the default key rules it is also the key derived for its locks. */
    static final byte[] KEY = "instance-0000001".getBytes();
    /**
     * Row background colours as ARGB ints: GREY for a listed lock that is not connected, GREEN
     * once it is connected and authenticated.
     */
    static final int GREY = 0xFFE0E0E0, GREEN = 0xFFA5D6A7;

    MainActivity main;
    StandInLock lock;

    /** The app started with a lock of the company's in its local tables (name, location, stored key), the lock near and holding lockKey, scanning on. */
    void start(byte[] storedKey, byte[] lockKey, String... settings) {
        Application app = RuntimeEnvironment.getApplication();
        TinyDB prefs = new TinyDB(app);
        AppHost.returningUser("http://127.0.0.1:1/", "s3cret");
        // Turns on each named boolean preference before launch, such as autoConnBtn and
        // autoUnlockBtn.
        for (String setting : settings) prefs.putBoolean(setting, true);
        LockLocationsClass plate = new LockLocationsClass();
        plate.setMac(MAC);
        plate.setName("Front door");
        plate.setLat(45);
        plate.setInstanceID(KEY);
        // The stored key may differ from the lock's key, so a test can set up a key mismatch.
        plate.setLockKey(storedKey);
        new LocalTablesDBHelper(app, "LocalTables.db").PutLockInLocalDB(plate);
        lock = new StandInLock(MAC);
        lock.key = lockKey.clone();
        main = AppHost.launch().get();
        lock.powerOn();
        AppHost.idle(Duration.ofSeconds(1));
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
    }

    String count() {
        return ((TextView) main.findViewById(R.id.numLocks)).getText().toString();
    }

    View row(int i) {
        ListView list = main.findViewById(R.id.listView1);
        return list.getAdapter().getView(i, null, list);
    }

    int colour(int i) {
        // Requires the row background to be a GradientDrawable; the colour read back is its solid
        // fill.
        return ((GradientDrawable) row(i).getBackground()).getColor().getDefaultColor();
    }

    void longPress(int i) {
        ListView list = main.findViewById(R.id.listView1);
        // Calls the listener directly, with i passed as both the position and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(i), i, i);
    }

    void connect() throws InterruptedException {
        AppHost.connect(main);
    }

    @Test
    public void scanListsTheLocksNearWithTheirStateAndCount() throws Exception {
        start(KEY, KEY);
        // Three locks advertise: Front door, one holding a key from another company, and one with
        // no key set. Only two are expected in the list.
        StandInLock elsewhere = new StandInLock("C0:FF:EE:00:00:02");
        elsewhere.key = "another-company!".getBytes();
        elsewhere.powerOn();
        new StandInLock("C0:FF:EE:00:00:03").powerOn();
        AppHost.waitFor(() -> count().equals("2"), 5);
        // The count is checked again two seconds later, so a late addition of the foreign lock
        // would still fail the test.
        AppHost.idle(Duration.ofSeconds(2));
        assertEquals("2", count());
        assertEquals(new HashSet<>(Arrays.asList("Front door", "Uncommissioned MicroIQ Lock")), new HashSet<>(Arrays.asList(
                ((TextView) row(0).findViewById(R.id.deviceName)).getText().toString(),
                ((TextView) row(1).findViewById(R.id.deviceName)).getText().toString())));
        assertEquals(GREY, colour(0));
        // The row's open button stays hidden while the lock is not connected.
        assertEquals(View.GONE, row(0).findViewById(R.id.open_lock_button).getVisibility());

        ((Switch) main.findViewById(R.id.switch1)).setChecked(false);
        AppHost.idle(Duration.ofSeconds(2));
        // Turning scanning off empties the list.
        assertEquals("0", count());
    }

    @Test
    public void longPressConnectsAndAuthenticates() throws Exception {
        start(KEY, KEY);
        connect();
        // The connecting toast is the connecting resource, the lock's name and the please-wait
        // resource joined without spaces.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.connecting) + "Front door" + main.getString(R.string.plswait)));
        assertTrue(lock.authenticated);
        assertEquals(GREEN, colour(0));
        assertTrue(Math.abs(lock.clock() - System.currentTimeMillis() / 1000) < 60);   // the app set the lock's clock
    }

    @Test
    public void autoUnlockOpensTheLockAndSoDoesTheListButton() throws Exception {
        // With auto-connect and auto-unlock on, the app opens the lock without any press.
        start(KEY, KEY, "autoConnBtn", "autoUnlockBtn");
        AppHost.waitFor(() -> lock.unlocked(), 15);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.unlocked_successfully)));
        // Eight seconds later the lock has locked again, so the unlock after the button press is a
        // new one.
        AppHost.idle(Duration.ofSeconds(8));
        assertFalse(lock.unlocked());

        View button = row(0).findViewById(R.id.open_lock_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppHost.waitFor(() -> lock.unlocked(), 5);
        // Two unlock events: the automatic one and the one from the button.
        assertEquals(2, lock.events.size());
        assertEquals(66, lock.events.get(1)[3]);   // opened by a phone
    }

    @Test
    public void auditEventsAreDownloadedIntoTheHistoryWithCardNames() throws Exception {
        CardUserClass alice = new CardUserClass();
        // Alice's card code is the card id with "1" in front; with that match the history shows
        // her name and the card's name.
        alice.setCardCode("1" + CARD);
        alice.setUserName("Alice");
        alice.setCardName("Badge");
        Application app = RuntimeEnvironment.getApplication();
        new LocalTablesDBHelper(app, "LocalTables.db").InsertCardUsers(new ArrayList<>(List.of(alice)));
        start(KEY, KEY);
        lock.cards.add(CARD);
        lock.presentCard(CARD);
        connect();
        // Presenting the card made one event, and the download has read up to it.
        assertEquals(1, lock.downloadedUpTo);
        List<HistoryResults> saved = new HistDBHelper(app, "HistList.db", true).GetAllEntries();
        assertEquals(1, saved.size());
        // The stored opener is the card id written as colon-separated byte pairs; the name lookup
        // happens only when the history is shown.
        assertEquals("01:02:03:04:05:06:07:08", saved.get(0).getOpenName());
        assertEquals("Front door", saved.get(0).getName());

        // The history menu item starts HistoryActivity, and the test builds it from the captured
        // intent.
        shadowOf(main).clickMenuItem(R.id.action_history);
        Intent shown = shadowOf(main).getNextStartedActivity();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shown).setup().get();
        ListView list = history.findViewById(R.id.historyList);
        TextView opener = list.getAdapter().getView(0, null, list).findViewById(R.id.lockName);
        assertEquals("RFID Card/Alice - Badge", opener.getText().toString());
    }

    @Test
    public void aConnectionThatTimesOutIsGivenUpForItsOwnLock() throws Exception {
        start(KEY, KEY);
        AppHost.waitFor(() -> count().equals("1"), 5);
        new StandInLock("C0:FF:EE:00:00:03").powerOn();   // another lock, heard after it
        AppHost.waitFor(() -> count().equals("2"), 5);
        lock.inRange = false;   // the front door goes out of reach as the user presses it
        // Row 0 is Front door, the lock that was heard first.
        longPress(0);
        // After 21 seconds the failure toast names Front door, the lock that was pressed, and not
        // the other lock.
        AppHost.idle(Duration.ofSeconds(21));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.connectionTo) + "Front door" + main.getString(R.string.failed)));
    }

    @Test
    public void aLockThatIsNoLongerHeardIsRemoved() throws Exception {
        start(KEY, KEY);
        AppHost.waitFor(() -> count().equals("1"), 5);
        lock.inRange = false;
        // Six seconds without advertising are enough for the row to be dropped.
        AppHost.idle(Duration.ofSeconds(6));
        assertEquals("0", count());
    }

    @Test
    public void anIdleLockIsDisconnectedAndHeldOffFromAutoConnectingAgain() throws Exception {
        start(KEY, KEY, "autoConnBtn");
        // The download-finished toast marks the end of the automatic connection.
        AppHost.waitFor(() -> ShadowToast.showedToast("Event Download Finished."), 15);
        // After 25 idle seconds the lock is disconnected.
        AppHost.idle(Duration.ofSeconds(25));
        assertFalse(lock.connected());
        // Thirty seconds later the lock has still not been reconnected, and it is no longer
        // listed.
        AppHost.idle(Duration.ofSeconds(30));
        assertFalse(lock.connected());
        assertEquals("0", count());
        // After 35 more seconds auto-connect reaches the lock again.
        AppHost.idle(Duration.ofSeconds(35));
        AppHost.waitFor(() -> lock.authenticated, 10);
    }

    @Test
    public void aWrongStoredKeyFallsBackToTheDefaultKey() throws Exception {
        // The stored key is wrong and the lock holds DEFAULT_KEY, so connecting can only succeed
        // through the default key.
        start("some-stale-key!!".getBytes(), StandInLock.DEFAULT_KEY);
        connect();
        assertTrue(lock.authenticated);
        assertArrayEquals(KEY, lock.key);   // and the app then gives the lock the key derived for it
    }

    @Test
    public void aLockWithAKeyTheAppDoesNotHaveIsGivenUpOn() throws Exception {
        // The lock holds a key that is neither the stored key nor one the app can derive.
        start(KEY, "another-company!".getBytes());
        AppHost.waitFor(() -> count().equals("1"), 5);
        longPress(0);
        AppHost.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.could_not_connect_to_lock)), 15);
        AppHost.idle(Duration.ofSeconds(2));
        // After giving up, the app leaves the lock neither connected nor authenticated.
        assertFalse(lock.connected());
        assertFalse(lock.authenticated);
    }
}
