/*
 * A single JUnit test of dates_equal on InstanceSettingsClass objects built by dated, which sets
 * all five table dates through DATES.
 */
package com.caldeza.microiqlock;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** InstanceSettingsClass.dates_equal, which decides whether the local tables need a sync. */
public class InstanceSettingsClassTest {
    /**
     * Listing the five setters lets the loop below change one date at a time.
     */
    private static final List<BiConsumer<InstanceSettingsClass, Date>> DATES = Arrays.asList(InstanceSettingsClass::setLockdevicestable,
            InstanceSettingsClass::setGroupstable, InstanceSettingsClass::setDownloadstable, InstanceSettingsClass::setCardUsertable,
            InstanceSettingsClass::setBackupCardUsertable);

    private static InstanceSettingsClass dated() {
        InstanceSettingsClass s = new InstanceSettingsClass();
        // Each date differs from the next by one millisecond, so each field holds its own value.
        for (int i = 0; i < DATES.size(); i++) DATES.get(i).accept(s, new Date(1700000000000L + i));
        return s;
    }

    @Test
    public void equalOnlyWhenAllFiveDatesAre() {
        InstanceSettingsClass synced = dated(), local = dated();
        local.setKeyRulessetting("MMMM");
        assertTrue("only the dates count", synced.dates_equal(local));
        assertFalse(synced.dates_equal(null));
        assertFalse("never-synced local tables", synced.dates_equal(new InstanceSettingsClass()));
        for (BiConsumer<InstanceSettingsClass, Date> date : DATES) {
            local = dated();
            // One millisecond past the epoch matches none of the dated values, so changing any
            // single field must on its own break equality.
            date.accept(local, new Date(1));
            assertFalse(synced.dates_equal(local));
        }
    }
}
