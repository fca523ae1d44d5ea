/*
 * Robolectric tests that open HistDBHelper on the history database (third argument true) and the
 * send database (false), insert events, and read them back through size, GetAllEntries and
 * InsertName.
 */
package com.caldeza.microiqlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** HistDBHelper: the history keeps the newest 50 events, newest first; the send list keeps them all; a card name goes to the entry entered last. */
@RunWith(RobolectricTestRunner.class)
public class HistDBHelperTest {

    @Test
    public void historyKeepsTheNewestFifty() {
        HistDBHelper hist = new HistDBHelper(RuntimeEnvironment.getApplication(), "HistList.db", true);
        HistDBHelper send = new HistDBHelper(RuntimeEnvironment.getApplication(), "SendList.db", false);
        for (int i = 0; i < 55; i++) {
            // Because 7 and 55 share no factor, i * 7 % 55 gives each second from 0 to 54 once, in
            // scrambled order (i = 8 gives 1). Trimming must therefore go by time, keeping seconds
            // 54 down to 05 and dropping 00 to 04.
            String time = String.format("01-02-2024 10:00:%02d GMT", i * 7 % 55);
            hist.Insert("AB:CD", 1, time, "Door", "C4:00:00:00:00:01", (long) i, 0L);
            send.Insert("AB:CD", 1, time, "Door", "C4:00:00:00:00:01", (long) i, 0L);
        }
        assertEquals(55, send.size());
        ArrayList<HistoryResults> kept = hist.GetAllEntries();
        assertEquals(50, kept.size());
        assertEquals("01-02-2024 10:00:54 GMT", kept.get(0).getTime());
        assertEquals("01-02-2024 10:00:05 GMT", kept.get(49).getTime());
    }

    @Test
    public void aCardNameGoesToTheEntryEnteredLastAfterTheYearTurns() {
        HistDBHelper hist = new HistDBHelper(RuntimeEnvironment.getApplication(), "HistList.db", true);
        hist.Insert("AB:CD", 1, "12-30-2024 10:00:00 GMT", "Door", "C4:00:00:00:00:01", 5L, 0L);
        int lastYear = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR) - 1; // that entry was entered last December
        // Back-dating the first entry to last December makes the second one the last entered, even
        // though as month-first text 12-31 sorts above 01-02. Both entries have card id 5, and the
        // name read back has lost its trailing space.
        hist.getWritableDatabase().execSQL("UPDATE events SET entereddate='12-31-" + lastYear + " 23:59:59 GMT'");
        hist.Insert("AB:CD", 1, "01-02-2025 10:00:00 GMT", "Door", "C4:00:00:00:00:01", 5L, 0L);
        hist.InsertName(5L, "Blue fob ");
        ArrayList<HistoryResults> all = hist.GetAllEntries();
        assertEquals("Blue fob", all.get(0).getCardName());
        assertEquals("", all.get(1).getCardName());
    }
}
