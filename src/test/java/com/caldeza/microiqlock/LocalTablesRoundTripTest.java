/*
 * Robolectric tests that write the app's local tables through LocalTablesDBHelper and read them
 * back. They cover settings with their five table dates, locks with blobs, null values and NaN
 * coordinates, groups, pending card downloads, and card users with their backup list. Each Insert
 * of a list must replace its table, while PutLockInLocalDB, DecommissionLock and
 * RemoveFromDownloads change single rows.
 */
package com.caldeza.microiqlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** LocalTablesDBHelper, the app's copy of the web service's tables: what goes in comes back, and each list replaces its table. */
@RunWith(RobolectricTestRunner.class)
public class LocalTablesRoundTripTest {
    /**
     * As a field initializer this is run again for each test method, since JUnit creates a new
     * test instance per method.
     */
    private final LocalTablesDBHelper t = LockKeyRulesTest.tables("IIIIIIIIIIIIIIII", new byte[]{1});

    /**
     * Each lock carries a null group, two byte arrays and a fixed longitude of 2.5, so the round
     * trip covers nulls, blobs and doubles; only MAC, name and latitude vary.
     */
    private static LockLocationsClass lock(String mac, String name, double lat) {
        LockLocationsClass l = new LockLocationsClass();
        l.setMac(mac);
        l.setName(name);
        l.setLat(lat);
        l.setLon(2.5);
        l.setGroup(null);
        l.setLocation("Hall");
        l.setInstanceID(new byte[]{1, 2});
        l.setLockKey(new byte[]{3, 4, 5});
        l.setNordicVer("1.02");
        l.setPSOCVer("3.0a");
        return l;
    }

    private static CardUserClass user(String code) {
        CardUserClass c = new CardUserClass();
        c.setCardCode(code);
        c.setUserName("user " + code);
        c.setCardName("card " + code);
        return c;
    }

    @Test
    public void settingsComeBackAsSynced() {
        InstanceSettingsClass isc = new InstanceSettingsClass();
        isc.setKeyRulessetting("IMIM");
        isc.setInstanceID(new byte[]{9, 8, 7});
        isc.setBackupcardsexpiresetting(7);
        isc.setPhoneAppDisplayItems(5);
        isc.setLockdevicestable(new Date(1700000001000L));
        isc.setGroupstable(new Date(1700000002000L));
        isc.setDownloadstable(new Date(1700000003000L));
        isc.setCardUsertable(new Date(1700000004000L));
        isc.setBackupCardUsertable(new Date(1700000005000L));
        // The parameters and each table's date are stored by separate calls, and GetSettings
        // gathers them into one object; dates_equal then checks that all five dates came back.
        t.InsertSettingsParameters(isc);
        t.InsertSettingsLockDevices(isc.getLockdevicestable());
        t.InsertSettingsLockGroups(isc.getGroupstable());
        t.InsertSettingsDownloads(isc.getDownloadstable());
        t.InsertSettingsCardUsers(isc.getCardUsertable());
        t.InsertSettingsBackupCardUsers(isc.getBackupCardUsertable());
        InstanceSettingsClass got = t.GetSettings();
        assertTrue(isc.dates_equal(got));
        assertEquals("IMIM", got.getKeyRulessetting());
        assertArrayEquals(new byte[]{9, 8, 7}, got.getInstanceID());
        assertEquals(7, got.getBackupcardsexpiresetting().intValue());
        assertEquals(5, got.getPhoneAppDisplayItems().intValue());
    }

    @Test
    public void locksRoundTripWithUnknownCoordinatesAndAreReplaced() {
        // Lock A's latitude is NaN and must come back as NaN rather than a number, and its null
        // group must come back as null.
        t.InsertLockDevices(new ArrayList<>(Arrays.asList(lock("C4:00:00:00:00:01", "A", Double.NaN), lock("C4:00:00:00:00:02", "B", 1.5))));
        ArrayList<LockLocationsClass> got = t.GetLockDevices();
        assertEquals(2, got.size());
        LockLocationsClass a = got.get(0);
        assertTrue(Double.isNaN(a.getLat()));
        assertEquals(Arrays.asList("C4:00:00:00:00:01", "A", null, 2.5, "Hall", "1.02", "3.0a"),
                Arrays.asList(a.getMac(), a.getName(), a.getGroup(), a.getLon(), a.getLocation(), a.getNordicVer(), a.getPSOCVer()));
        assertArrayEquals(new byte[]{1, 2}, a.getInstanceID());
        assertArrayEquals(new byte[]{3, 4, 5}, a.getLockKey());
        // The MAC overload returns one lock, and null for a MAC that is not stored.
        assertEquals(1.5, t.GetLockDevices("C4:00:00:00:00:02").getLat(), 0);
        assertNull(t.GetLockDevices("C4:00:00:00:00:09"));

        // This new list replaces both earlier locks.
        t.InsertLockDevices(new ArrayList<>(Arrays.asList(lock("C4:00:00:00:00:03", "C", 0))));
        assertEquals(1, t.GetLockDevices().size());
        // Putting MAC 03 again renames its row to C2 instead of adding a row, and its NaN latitude
        // replaces the stored 0. MAC 04 is new and is added after it.
        t.PutLockInLocalDB(lock("C4:00:00:00:00:03", "C2", Double.NaN));
        t.PutLockInLocalDB(lock("C4:00:00:00:00:04", "D", 3));
        got = t.GetLockDevices();
        assertEquals(Arrays.asList("C2", "D"), Arrays.asList(got.get(0).getName(), got.get(1).getName()));
        assertTrue("a lock put with no position reads back as unknown", Double.isNaN(got.get(0).getLat()));
        t.DecommissionLock("C4:00:00:00:00:03");
        assertEquals("D", t.GetLockDevices().get(0).getName());
        assertEquals(1, t.GetLockDevices().size());
    }

    @Test
    public void listsReplaceTheirWholeTable() {
        LockGroupsClass g = new LockGroupsClass();
        g.setGroupName("North");
        g.setGroupCode("N1");
        // Two empty groups are stored first, so the single-group list must replace them rather
        // than add to them.
        t.InsertLockGroups(new ArrayList<>(Arrays.asList(new LockGroupsClass(), new LockGroupsClass())));
        t.InsertLockGroups(new ArrayList<>(Arrays.asList(g)));
        assertEquals(1, t.GetLockGroups().size());
        assertEquals(Arrays.asList("North", "N1"), Arrays.asList(t.GetLockGroups().get(0).getGroupName(), t.GetLockGroups().get(0).getGroupCode()));

        ArrayList<CardDownloadClass> ops = new ArrayList<>();
        for (String id : new String[]{"c1", "c2", "c3"}) {
            CardDownloadClass c = new CardDownloadClass();
            c.setCardID(id);
            c.setOp("add");
            c.setTarget("C4:00:00:00:00:01");
            ops.add(c);
        }
        t.InsertDownloads(new ArrayList<>(ops.subList(0, 1)));
        // The full list replaces the one-op list, giving three rows rather than four. Removing c2
        // leaves c1 and c3 with index values 0 and 1, so the remaining ops are numbered from 0
        // with no gap.
        t.InsertDownloads(ops);
        t.RemoveFromDownloads(ops.get(1));
        ArrayList<CardDownloadClass> got = t.GetDownloads();
        assertEquals(2, got.size());
        assertTrue(got.get(0).equals(ops.get(0)) && got.get(1).equals(ops.get(2)));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(got.get(0).index, got.get(1).index));

        t.InsertCardUsers(new ArrayList<>(Arrays.asList(user("1A"), user("1B"))));
        t.InsertBackupCardUsers(new ArrayList<>(Arrays.asList(user("3C"))));
        // Replacing the card users leaves the backup table alone, and an empty list later clears
        // the backup table.
        t.InsertCardUsers(new ArrayList<>(Arrays.asList(user("1D"))));
        assertEquals(Arrays.asList("1D", "user 1D", "card 1D"),
                Arrays.asList(t.GetCardUsers().get(0).getCardCode(), t.GetCardUsers().get(0).getUserName(), t.GetCardUsers().get(0).getCardName()));
        assertEquals(1, t.GetCardUsers().size());
        assertEquals("3C", t.GetBackupCardUsers().get(0).getCardCode());
        t.InsertBackupCardUsers(new ArrayList<>());
        assertEquals(0, t.GetBackupCardUsers().size());
    }
}
