/*
 * Round-trips rows through LockLocationSendList.db in one sequence. It queues a key with
 * InsertKeys and two locks with Insert, one with every field set and one with a NaN position and
 * nulls. It then reads the rows back by index, as a list and as the earliest, renames one, deletes
 * it and decommissions the other. The assertions also pin down side effects: a lock inserted with
 * its key clears the key queued for its MAC, and Decommission leaves a key row for that MAC.
 */
package com.caldeza.microiqlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** LockLocationsDBHelper, the locks and keys waiting to be uploaded to the web service. */
@RunWith(RobolectricTestRunner.class)
public class LockLocationsRoundTripTest {
    private final LockLocationsDBHelper db = new LockLocationsDBHelper(RuntimeEnvironment.getApplication(), "LockLocationSendList.db");

    @Test
    public void locksAndKeysRoundTrip() {
        db.InsertKeys("C4:00:00:00:00:01", new byte[]{7});
        db.Insert("A", 1.5, -2.5, "C4:00:00:00:00:01", "G", new byte[]{1}, new byte[]{2}, "Hall", "1.02", "3.0a");
        assertEquals("a lock sent with its key drops the key waiting for it", 0, db.size_keys());
        db.Insert("B", Double.NaN, Double.NaN, "C4:00:00:00:00:02", null, null, null, null, null, null);
        assertEquals(2, db.size());
        // get_all and get(index) both return the rows in the order they were inserted.
        LockLocationsClass a = db.get_all().get(0), b = db.get(1);
        assertEquals(Arrays.asList("A", 1.5, -2.5, "C4:00:00:00:00:01", "G", "Hall", "1.02", "3.0a"),
                Arrays.asList(a.getName(), a.getLat(), a.getLon(), a.getMac(), a.getGroup(), a.getLocation(), a.getNordicVer(), a.getPSOCVer()));
        assertArrayEquals(new byte[]{2}, a.getLockKey());
        assertEquals("B", b.getName());
        assertTrue("no position stays no position (NaN or 0, as MapsActivity reads it)", Double.isNaN(b.getLat()) || b.getLat() == 0);
        // The earliest row is A, the first one inserted.
        assertEquals("A", db.get_earliest().getName());

        // Rows are matched by name and MAC together, so the delete must use the new name.
        db.UpdateName("A", "C4:00:00:00:00:01", "A-copy");
        assertEquals("A-copy", db.get(0).getName());
        db.Delete("A-copy", "C4:00:00:00:00:01");
        // Decommission removes B's lock row and queues a key row for B's MAC.
        db.Decommission("C4:00:00:00:00:02");
        assertEquals(0, db.size());
        KeyListClass k = db.get_earliest_keys();
        assertEquals("C4:00:00:00:00:02", k.getMac());
        // The queued key is the ASCII digits "0000000000000000".
        assertArrayEquals("0000000000000000".getBytes(), k.getKey());
        db.DeleteKeys(k.getMac(), k.getKey());
        assertEquals(0, db.size_keys());
    }
}
