/*
 * Robolectric tests that build HistoryList adapters from HistoryResults made by event and from
 * card-user lists made by user, then render rows with getView and read their text views. labels
 * feeds in a table of type, opener and expected label; a row left GONE reads as null, matching the
 * null labels for types 65, 70 and 71. One test reuses a single row view across three positions to
 * check that nothing carries over.
 */
package com.caldeza.microiqlock;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** HistoryList: the label each kind of audit event gets, and card codes looked up in the card-user maps. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {

    /**
     * Every event shares lock name, MAC and time, so two events with the same type and opener are
     * identical; labels relies on this for its duplicate.
     */
    private static HistoryResults event(int type, String opener) {
        HistoryResults r = new HistoryResults();
        r.setType(type);
        r.setOpenName(opener);
        r.setName("Door");
        r.setMac("C4:00:00:00:00:01");
        r.setTime("01-02-2024 10:00:00 GMT");
        return r;
    }

    /**
     * Package-private so HistoryTest can reuse it to seed stored card users.
     */
    static CardUserClass user(String code, String name, String card) {
        CardUserClass c = new CardUserClass();
        c.setCardCode(code);
        c.setUserName(name);
        c.setCardName(card);
        return c;
    }

    /** The labels the list shows for the given rows; null for a hidden row. */
    private static String[] labels(String[][] rows, ArrayList<CardUserClass> main, ArrayList<CardUserClass> backup) {
        ArrayList<HistoryResults> events = new ArrayList<>();
        for (String[] r : rows) events.add(event(Integer.parseInt(r[0]), r[1]));
        // An exact copy of the first row is appended; the count check right after expects the
        // adapter to list it only once.
        events.add(event(Integer.parseInt(rows[0][0]), rows[0][1]));
        // The backup list is passed before the main list.
        HistoryList list = new HistoryList(RuntimeEnvironment.getApplication(), R.id.lockName, events, backup, main);
        assertEquals("a repeated event is listed once", rows.length, list.getCount());
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        String[] out = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            View v = list.getView(i, null, parent);
            out[i] = v.getVisibility() == View.GONE ? null : ((TextView) v.findViewById(R.id.lockName)).getText().toString();
        }
        return out;
    }

    @Test
    public void eachKindOfEventHasItsLabel() {
        // In this table, RFID labels drop the opener's colons, Phone keeps only the first six
        // pairs of a seven-pair opener, and the unknown type 90 shows its number in brackets.
        // Keypad opener 0e: gets an empty label yet stays visible. Attempt types are the card
        // types plus 16 and Lock types are plus 48, so 1 gives 17 and 49.
        String[][] rows = {
                {"0", "AB:CD", "Unknown/AB:CD"}, {"255", "AB:CD", "Invalid/AB:CD"}, {"90", "AB:CD", "Not specified/(90)AB:CD"},
                {"66", "12:34:56:78:9A:BC:DE", "Phone/12:34:56:78:9A:BC"},
                {"1", "AB:CD", "14443A RFID/ABCD"}, {"3", "AB:CD", "15693 RFID/ABCD"}, {"4", "AB:CD", "FSK RFID/ABCD"},
                {"5", "AB:CD", "PSK RFID/ABCD"}, {"6", "AB:CD", "ASK RFID/ABCD"}, {"7", "AB:CD", "FSK Bit RFID/ABCD"},
                {"8", "AB:CD", "PSK Bit RFID/ABCD"}, {"9", "AB:CD", "ASK Bit RFID/ABCD"},
                {"17", "AB:CD", "14443A Attempt/ABCD"}, {"19", "AB:CD", "15693 Attempt/ABCD"}, {"20", "AB:CD", "FSK Attempt/ABCD"},
                {"21", "AB:CD", "PSK Attempt/ABCD"}, {"22", "AB:CD", "ASK Attempt/ABCD"}, {"23", "AB:CD", "FSK Bit Attempt/ABCD"},
                {"24", "AB:CD", "PSK Bit Attempt/ABCD"}, {"25", "AB:CD", "ASK Bit Attempt/ABCD"},
                {"49", "AB:CD", "14443A Lock/ABCD"}, {"51", "AB:CD", "15693 Lock/ABCD"}, {"52", "AB:CD", "FSK Lock/ABCD"},
                {"53", "AB:CD", "PSK Lock/ABCD"}, {"54", "AB:CD", "ASK Lock/ABCD"}, {"55", "AB:CD", "FSK Bit Lock/ABCD"},
                {"56", "AB:CD", "PSK Bit Lock/ABCD"}, {"57", "AB:CD", "ASK Bit Lock/ABCD"},
                {"67", "01:", "Keypad/Master code"}, {"67", "02:", "Keypad/Supervisor code"}, {"67", "03:", "Keypad/User code"},
                {"67", "04:", "Keypad/Locker mode: user opened the lock"},
                {"67", "05:", "Keypad/Locker mode: user did not turn the knob to locked"},
                {"67", "06:", "Keypad/Locker mode: administrator overrode a user code"},
                {"67", "07:", "Keypad/Unlocked by switching to locker mode"}, {"67", "0e:", ""}, {"67", "09:", "Keypad/Unknown unlock code"},
                {"68", "AB:CD", "Locker mode: relocked after the timeout"},
                {"69", "04:", "Keypad/Locker mode: locked by the user"}, {"69", "06:", "Keypad/Locked by switching to station mode"},
                {"69", "01:", "Keypad/Unknown lock code"},
                {"65", "AB:CD", null}, {"70", "AB:CD", null}, {"71", "AB:CD", null},
        };
        String[] got = labels(rows, new ArrayList<>(), new ArrayList<>());
        for (int i = 0; i < rows.length; i++) assertEquals("type " + rows[i][0] + " " + rows[i][1], rows[i][2], got[i]);
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnEntryAndATimeThePatternCannotReadAsStored() {
        ArrayList<HistoryResults> events = new ArrayList<>(List.of(event(1, "AB:CD"), event(67, "0e:"), event(3, "EF:01")));
        // This time is not in the month-first form the other events use, and the row must show it
        // exactly as stored.
        events.get(2).setTime("2024-01-02 10:00");
        HistoryList list = new HistoryList(RuntimeEnvironment.getApplication(), R.id.lockName, events, new ArrayList<>(), new ArrayList<>());
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View row = list.getView(0, null, parent);
        // Position 1, the keypad event with opener 0e:, is drawn into the view made for position
        // 0. All three texts must then be empty, even though that event has a lock name and a
        // time.
        list.getView(1, row, parent);
        for (int id : new int[] {R.id.lockName, R.id.lockState, R.id.timestamp})
            assertEquals("", ((TextView) row.findViewById(id)).getText().toString());
        list.getView(2, row, parent);
        assertEquals("2024-01-02 10:00", ((TextView) row.findViewById(R.id.timestamp)).getText().toString());
    }

    @Test
    public void cardUsersComeFromTheMainMapBeforeTheBackup() {
        ArrayList<CardUserClass> main = new ArrayList<>(), backup = new ArrayList<>();
        main.add(user("1AB12", "Ann", "Blue"));
        main.add(user("3CD34", "Cy", "null"));
        backup.add(user("1AB12", "Old", ""));
        backup.add(user("4EF56", "Bo", "Key"));
        // A code matches the card-type digit plus the opener uppercased without colons, so type 1
        // with ab:12 gives 1AB12. Attempt types 19 and 20 match codes starting with 3 and 4, as in
        // 3CD34 and 4EF56. Ann wins over the backup entry with the same code, Cy's card name
        // "null" is left out, and backup matches get the (Backup) suffix.
        String[][] rows = {
                {"1", "ab:12", "RFID Card/Ann - Blue"}, {"19", "CD:34", "RFID Card Attempt/Cy"},
                {"4", "EF:56", "RFID Card/Bo - Key (Backup)"}, {"20", "EF:56", "RFID Card Attempt/Bo - Key (Backup)"},
        };
        String[] got = labels(rows, main, backup);
        for (int i = 0; i < rows.length; i++) assertEquals("type " + rows[i][0], rows[i][2], got[i]);
    }
}
