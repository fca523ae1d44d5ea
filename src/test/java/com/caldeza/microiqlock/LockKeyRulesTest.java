package com.caldeza.microiqlock;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;

import static org.junit.Assert.assertEquals;

/** Database_Helper.getLockKeys: the key derived from the instance's key rules, a lock's MAC and its instance id. */
@RunWith(RobolectricTestRunner.class)
public class LockKeyRulesTest {

    /** LocalTables.db with its one settings row (written directly, as GetSettings would on a new database), then the given rules and id. */
    static LocalTablesDBHelper tables(String rules, byte[] instId) {
        LocalTablesDBHelper t = new LocalTablesDBHelper(RuntimeEnvironment.getApplication(), "LocalTables.db");
        t.getWritableDatabase().insert("settings", "instanceid", new ContentValues());
        InstanceSettingsClass isc = new InstanceSettingsClass();
        isc.setKeyRulessetting(rules);
        isc.setInstanceID(instId);
        t.InsertSettingsParameters(isc);
        return t;
    }

    static byte[] hex(String h) {
        byte[] b = new BigInteger("01" + h, 16).toByteArray();
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    @Test
    public void keyFollowsTheRulesThenTheInstanceId() {
        String[][] cases = {
                // rules, MAC, instance id, key
                {"IIIIIIIIIIIIIIII", "C4:11:22:33:44:55", "0102030405", "01020304050102030405010203040501"},
                {"MMMMMMMM", "C4:11:22:33:44:55", "0A0B0C", "C41122334455C4110A0B0C0A0B0C0A0B"},
                {"IMxI", "C4:11:22:33:44:55", "0A0B0C", "0AC4000B0C0A0B0C0A0B0C0A0B0C0A0B"},
                {"MMMMMM", "12:34:56:78:9A:BC", "01", "123456789ABC01010101010101010101"},
        };
        for (String[] c : cases) {
            LockLocationsClass lock = new LockLocationsClass();
            lock.setMac(c[1]);
            lock.setInstanceID(hex(c[2]));
            byte[] key = new Database_Helper(RuntimeEnvironment.getApplication()).getLockKeys(tables(c[0], hex(c[2])), lock).get(0);
            assertEquals(c[0] + " " + c[1], c[3], String.format("%032X", new BigInteger(1, key)));
        }
    }
}
