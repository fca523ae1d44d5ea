/*
 * Runs Lock_Library through one sequence. Unknown names report state 0 and the factory key. Added
 * locks report DEVICE_STATE_NOT_BINDED and their own key, unless that key is empty, in which case
 * they get the default. After TestModeAddGenericKey, the generic key replaces the factory key for
 * unknown, empty-key and removed locks, while a lock with its own key keeps it.
 */
package com.caldeza.microiqlock;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Lock_Library: the key and list state a lock gets, known or not, before and after the app's generic key. */
public class Lock_LibraryTest {

    @Test
    public void unknownLocksAndEmptyKeysGetTheDefaults() {
        Lock_Library lib = new Lock_Library();
        // The factory key is checked before the test ever passes it in, so the library must
        // already return these bytes by default.
        byte[] factory = "12345678901234567890".getBytes(), generic = "ABCDEFGHIJKLMNOPQRST".getBytes();
        assertEquals(0, lib.GetLockState("X").intValue());
        assertArrayEquals(factory, lib.GetLockKey("X"));
        lib.AddLockToLibrary("A", new byte[]{1});
        lib.AddLockToLibrary("E", new byte[0]);
        assertEquals(DeviceInfoList.DEVICE_STATE_NOT_BINDED, lib.GetLockState("A"));
        assertArrayEquals(new byte[]{1}, lib.GetLockKey("A"));
        assertArrayEquals(factory, lib.GetLockKey("E"));
        lib.TestModeAddGenericKey(generic, factory);
        assertArrayEquals(generic, lib.GetLockKey("X"));
        assertArrayEquals(generic, lib.GetLockKey("E"));
        assertArrayEquals(new byte[]{1}, lib.GetLockKey("A"));
        // Once the generic key is set, unknown names also report DEVICE_STATE_NOT_BINDED instead
        // of 0.
        assertEquals(DeviceInfoList.DEVICE_STATE_NOT_BINDED, lib.GetLockState("X"));
        lib.RemoveLockFromLibrary("A");
        assertFalse(lib.Contains("A"));
        assertArrayEquals(generic, lib.GetLockKey("A"));
    }
}
