/*
 * A Robolectric test that opens InstructionsActivity from the main menu. For each of the four
 * groups it checks the header against instructions_header_titles, expands the group, compares the
 * steps shown with that group's string array, and collapses it again.
 */
package com.caldeza.microiqlock;

import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The h1000dp qualifier gives a tall screen so the list can lay out every header and step at once,
 * since getChildCount counts only views the list has created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class InstructionsTest {
    @Test
    public void fourGroupsEachOpenToItsSteps() {
        MainActivity main = AppHost.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_instructions);
        InstructionsActivity screen = Robolectric.buildActivity(InstructionsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.idle(Duration.ofMillis(100));
        ExpandableListView list = screen.findViewById(R.id.exp_listView);
        String[] titles = screen.getResources().getStringArray(R.array.instructions_header_titles);
        int[] steps = {R.array.finding, R.array.pairing, R.array.determining, R.array.disconnecting};
        assertEquals(4, list.getChildCount());
        for (int g = 0; g < 4; g++) {
            assertEquals(titles[g], ((TextView) list.getChildAt(g).findViewById(R.id.heading_item)).getText().toString());
            list.performItemClick(list.getChildAt(g), g, g);
            AppHost.idle(Duration.ofMillis(100));
            String[] expected = screen.getResources().getStringArray(steps[g]);
            // With only group g open, its steps sit right after its header at g + 1 + j, and all
            // four headers remain. Collapsing at the end of the loop restores four rows for the
            // next group.
            assertEquals(4 + expected.length, list.getChildCount());
            for (int j = 0; j < expected.length; j++) {
                assertEquals(expected[j], ((TextView) list.getChildAt(g + 1 + j).findViewById(R.id.child_item)).getText().toString());
            }
            list.performItemClick(list.getChildAt(g), g, g);
            AppHost.idle(Duration.ofMillis(100));
        }
    }
}
