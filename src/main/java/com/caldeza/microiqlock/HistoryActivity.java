/*
 * Shows lock event history passed in through Intent extras, without reading any database itself.
 * onCreate takes the HistoryResults list, drops entries of type 24 in place, and binds the rest to
 * a HistoryList adapter together with the two card-user lists. The clear button opens
 * HistoryPopupActivity with request code 1. When that popup returns RESULT_OK, onActivityResult
 * empties the list, shows a toast and finishes with RESULT_OK for the caller.
 */
package com.caldeza.microiqlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class HistoryActivity extends Activity {


    private ArrayAdapter<HistoryResults> lAdapter;
    private ArrayList<CardDownloadClass> card_uploads;
    private ArrayList<HistoryResults> HistoryInfoList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        //get the clear history button
        Button clearHistoryBtn = findViewById(R.id.clearHistoryBtn);


        Intent i = getIntent();

        //check if null
        if (i.getExtras() != null) {



            //get all the history entries
            HistoryInfoList = (ArrayList<HistoryResults>) i.getExtras().get("HistoryInfoList");


            //get card uploads
            card_uploads = (ArrayList<CardDownloadClass>) i.getExtras().get("card_uploads");


            // user names
            ArrayList<CardUserClass> carduser_map = (ArrayList<CardUserClass>) (i.getExtras().get("carduser_map"));
            ArrayList<CardUserClass> backup_carduser_map = (ArrayList<CardUserClass>) (i.getExtras().get("backup_carduser_map"));

            //filter out entries of type 24
            Iterator<HistoryResults> hitr = HistoryInfoList.iterator();
            while (hitr.hasNext()) {
                HistoryResults hr = hitr.next();

                if (hr.getType() == 24) {
                    hitr.remove();
                }
            }


            ListView lockList = findViewById(R.id.historyList);

            // The argument order must match HistoryList's constructor, which takes the backup user
            // list before carduser_map.
            lAdapter = new HistoryList(this, R.id.lockName, HistoryInfoList, backup_carduser_map, carduser_map);
            lockList.setAdapter(lAdapter);

            clearHistoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //run popup
                    Intent i = new Intent(HistoryActivity.this, HistoryPopupActivity.class);
                    startActivityForResult(i, 1);
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the clear history popup
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Clearing the list the adapter holds and then notifying it empties the view before
            // finish.
            HistoryInfoList.clear();
            lAdapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), this.getString(R.string.histCleared), Toast.LENGTH_LONG).show();
            // The empty result Intent carries only RESULT_OK, so the launching activity learns the
            // history was cleared.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    public void buttonOnClick(View v) {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_subpage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_return) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        finish();
    }
}
