package com.caldeza.microiqlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** HistDBHelper: the history keeps the newest 50 events, newest first; the send list keeps them all. */
@RunWith(RobolectricTestRunner.class)
public class HistDBHelperTest {

    @Test
    public void historyKeepsTheNewestFifty() {
        HistDBHelper hist = new HistDBHelper(RuntimeEnvironment.getApplication(), "HistList.db", true);
        HistDBHelper send = new HistDBHelper(RuntimeEnvironment.getApplication(), "SendList.db", false);
        for (int i = 0; i < 55; i++) {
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
}
