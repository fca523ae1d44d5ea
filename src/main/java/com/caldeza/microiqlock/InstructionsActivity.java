/*
 * Shows help text as an expandable list: onCreate reads a header string array and four instruction
 * arrays from resources, maps each header to its instruction list, and hands both to
 * InstructionsAdapter. The options menu offers a return item that closes the screen.
 */
package com.caldeza.microiqlock;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class InstructionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        ExpandableListView lv = (ExpandableListView) findViewById(R.id.exp_listView);

        List<String> instructions_header_title = new ArrayList<>();
        List<String> finding = new ArrayList<>();
        List<String> pairing = new ArrayList<>();
        List<String> determining = new ArrayList<>();
        List<String> disconnecting = new ArrayList<>();

        HashMap<String, List<String>> child_titles = new HashMap<>();

        String[] group_titles = getResources().getStringArray(R.array.instructions_header_titles);
        String[] finding_instructions = getResources().getStringArray(R.array.finding);
        String[] pairing_instructions = getResources().getStringArray(R.array.pairing);
        String[] determing_instructions = getResources().getStringArray(R.array.determining);
        String[] disconnecting_instructions = getResources().getStringArray(R.array.disconnecting);

        Collections.addAll(instructions_header_title, group_titles);
        Collections.addAll(finding, finding_instructions);
        Collections.addAll(pairing, pairing_instructions);
        Collections.addAll(determining, determing_instructions);
        Collections.addAll(disconnecting, disconnecting_instructions);

        // Headers are paired with lists by position, so the header array needs at least four
        // entries and its first four must differ; a duplicate title would make the later put
        // replace the earlier list in the HashMap.
        child_titles.put(instructions_header_title.get(0), finding);
        child_titles.put(instructions_header_title.get(1), pairing);
        child_titles.put(instructions_header_title.get(2), determining);
        child_titles.put(instructions_header_title.get(3), disconnecting);

        // The adapter keeps these list and map references rather than copies.
        InstructionsAdapter adapter = new InstructionsAdapter(this, instructions_header_title, child_titles);
        lv.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_subpage, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The return item finishes this activity, going back to whatever screen started it; other
        // items fall through to the default handling.
        if (id == R.id.action_return) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
