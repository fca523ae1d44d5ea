/*
 * Asks the user to confirm with two buttons: yes finishes with RESULT_OK, no finishes without
 * setting a result.
 */
package com.caldeza.microiqlock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Asks before the history is cleared: Yes returns RESULT_OK to HistoryActivity, No returns without it.
 */
public class HistoryPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_popup);

        findViewById(R.id.popupYesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result has to be set before finish() so that it is delivered with the
                // closing activity.
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.popupNoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the caller gets Activity's default RESULT_CANCELED.
                finish();
            }
        });
    }
}
