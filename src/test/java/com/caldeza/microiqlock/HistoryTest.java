/*
 * End-to-end Robolectric test that seeds the history database and the card-user tables, launches
 * MainActivity through AppHost, and opens HistoryActivity from the menu. It checks the rows, then
 * answers the clear popup first with No and then with Yes. The intent the main screen started is
 * kept in sent so the history's result can be handed back to it and the history reopened.
 */
package com.caldeza.microiqlock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Set by openHistory and needed later to return the history's result to the main screen as the
     * answer to this very intent.
     */
    private Intent sent;

    /** The history as the main menu opens it, once the main screen has read its stores. */
    private HistoryActivity openHistory(MainActivity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.action_history);
        sent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Polls an extra of the intent already captured, so the test goes on only once that intent
        // carries the seeded backup card users.
        AppHost.waitFor(() -> !((List<?>) sent.getSerializableExtra("backup_carduser_map")).isEmpty(), 5);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, AppHost.deliver(sent)).setup().get();
        AppHost.idle(Duration.ofMillis(100));
        return history;
    }

    private static List<String> rows(HistoryActivity history) {
        ListView list = history.findViewById(R.id.historyList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.lockName)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.lockState)).getText());
        }
        return rows;
    }

    /** Answers the clear popup as the user does and hands its result back as Android would. */
    private static void answerPopup(HistoryActivity history, int button) {
        Intent asked = shadowOf(history).getNextStartedActivityForResult().intent;
        HistoryPopupActivity popup = Robolectric.buildActivity(HistoryPopupActivity.class, asked).setup().get();
        popup.findViewById(button).performClick();
        assertTrue(popup.isFinishing());
        shadowOf(history).receiveResult(asked, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    @Test
    public void listsLabelledEventsWithCardUsersAndClearsOnlyWhenConfirmed() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        HistDBHelper events = new HistDBHelper(app, "HistList.db", true);
        events.Insert("ab:12:cd", 3, "03-01-2024 10:00:00 GMT", "Front door", "AA:BB:CC:00:00:01", 1L, 0L);
        events.Insert("ef:34", 4, "03-01-2024 10:01:00 GMT", "Front door", "AA:BB:CC:00:00:01", 2L, 0L);
        // Four events go in but three rows are expected. The assertions find the type 3, 4 and 67
        // events, so the type 24 event with opener 99:99 is the one not shown.
        events.Insert("01:02:03", 67, "03-01-2024 10:02:00 GMT", "Back door", "AA:BB:CC:00:00:02", 3L, 1L);
        events.Insert("99:99", 24, "03-01-2024 10:03:00 GMT", "Back door", "AA:BB:CC:00:00:02", 4L, 0L);
        ArrayList<CardUserClass> users = new ArrayList<>(), backup = new ArrayList<>();
        // 3AB12CD matches the type 3 event with opener ab:12:cd, and backup code 4EF34 matches the
        // type 4 event with ef:34. Dan's empty card name leaves only his name and the (Backup)
        // suffix.
        users.add(HistoryListTest.user("3AB12CD", "Ana", "Blue tag"));
        backup.add(HistoryListTest.user("4EF34", "Dan", ""));
        LocalTablesDBHelper tables = new LocalTablesDBHelper(app, "LocalTables.db");
        tables.InsertCardUsers(users);
        tables.InsertBackupCardUsers(backup);
        AppHost.offline();
        MainActivity main = AppHost.launch().get();

        HistoryActivity history = openHistory(main);
        List<String> shown = rows(history);
        assertEquals(3, shown.size());
        assertTrue(shown.contains("Keypad/Master code | Back door"));
        assertTrue(shown.contains("RFID Card/Dan (Backup) | Front door"));
        assertTrue(shown.contains("RFID Card/Ana - Blue tag | Front door"));

        history.findViewById(R.id.clearHistoryBtn).performClick();
        answerPopup(history, R.id.popupNoBtn);
        // Answering No leaves the history open with its three rows and all four stored events.
        assertFalse(history.isFinishing());
        assertEquals(3, rows(history).size());
        assertEquals(4, events.size());

        history.findViewById(R.id.clearHistoryBtn).performClick();
        answerPopup(history, R.id.popupYesBtn);
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        // Hands the history's OK result to the main screen against the intent it started. The
        // store is then expected to be empty, and a reopened history shows no rows.
        shadowOf(main).receiveResult(sent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals(0, events.size());
        assertTrue(rows(openHistory(main)).isEmpty());
    }
}
