package com.caldeza.microiqlock;

import java.util.HashMap;

//Library of all the locks the system connects to and the state of the lock
class Lock_Library {
    /**
     * In-memory state and key per MAC; nothing here is persisted.
     */
    private static final Integer LOCK_STATE_NOT_BINDED = 0;

    private HashMap<String, Integer> LockStates = new HashMap<>();
    private HashMap<String, byte[]> LockKeys = new HashMap<>();
    private boolean UseDefaultKeys = true;
    private Integer DefaultLockState = LOCK_STATE_NOT_BINDED;
    private byte[] DefaultLockToKey = "12345678901234567890".getBytes();

    //Returns the current state of the lock
    Integer GetLockState(String mac) {
        // Unknown MACs fall back to the default state.
        if (LockStates.containsKey(mac)) {
            return LockStates.get(mac);
        }
        if (UseDefaultKeys) {
            return DefaultLockState;
        }
        return LOCK_STATE_NOT_BINDED;
    }

    //Returns the key to connect to the lock
    byte[] GetLockKey(String mac) {
        // A stored key of zero length counts as absent, so the default key is returned. A stored
        // null key throws on length.
        if (LockKeys.containsKey(mac)) {
            if (LockKeys.get(mac).length > 0) {
                return LockKeys.get(mac);
            }
        }
        if (UseDefaultKeys) {
            return DefaultLockToKey;
        }
        return "12345678901234567890".getBytes();
    }

    void ClearLockLibrary() {
        LockStates.clear();
        LockKeys.clear();
    }

    //Removes a lock from the library
    void RemoveLockFromLibrary(String mac) {
        LockStates.remove(mac);
        LockKeys.remove(mac);
    }

    //Add a lock to the library
    void AddLockToLibrary(String mac, byte[] key) {

        // New entries use DeviceInfoList's not-bound state, not the local constant.
        LockStates.put(mac, DeviceInfoList.DEVICE_STATE_NOT_BINDED);
        LockKeys.put(mac, key);
    }

    //Add a generic key to set all locks to
    void TestModeAddGenericKey(byte[] NewGenericKey, byte[] UnusedKey) {
        // Replaces the key returned for every MAC that has no non-empty stored key.
        DefaultLockState = DeviceInfoList.DEVICE_STATE_NOT_BINDED;
        DefaultLockToKey = NewGenericKey;
        UseDefaultKeys = true;
    }

    boolean Contains(String mac) {
        return LockStates.containsKey(mac);
    }
}
