/*
 * A single JUnit test that sets four time strings on HistoryResults, sorts them with
 * Collections.sort and checks the resulting order of the times.
 */
package com.caldeza.microiqlock;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** HistoryResults' natural order: oldest first, by the instant the timestamp and its zone name. */
public class HistoryResultsTest {

    @Test
    public void sortsOldestFirstAcrossYearsAndZones() {
        // 11:30 at GMT+02:00 is 09:30 GMT, so it falls between 09:00 and 10:00:01 GMT. The 2023
        // entry comes first even though its month-first text would sort last.
        List<String> times = Arrays.asList("01-02-2024 10:00:01 GMT", "01-02-2024 11:30:00 GMT+02:00", "12-31-2023 23:59:59 GMT", "01-02-2024 09:00:00 GMT");
        List<HistoryResults> events = new ArrayList<>();
        for (String t : times) {
            HistoryResults r = new HistoryResults();
            r.setTime(t);
            events.add(r);
        }
        Collections.sort(events);
        List<String> sorted = new ArrayList<>();
        for (HistoryResults r : events) sorted.add(r.getTime());
        assertEquals(Arrays.asList("12-31-2023 23:59:59 GMT", "01-02-2024 09:00:00 GMT", "01-02-2024 11:30:00 GMT+02:00", "01-02-2024 10:00:01 GMT"), sorted);
    }
}
