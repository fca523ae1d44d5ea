/*
 * Settings screen that restores four switches, a language spinner and a connection string from one
 * preferences store, and writes each change straight back. onCreate reads the saved booleans and
 * sets each switch's checked state, thumb color and enabled state. Only then does it attach the
 * listeners, so restoring writes nothing. Auto unlock and auto connect are kept exclusive: turning
 * one on disables the other. Choosing a language saves a locale code, updates the resource
 * configuration and, through onRestart, relaunches MainActivity and closes this screen. Other
 * buttons open the owner and user dialogs, a browser page, or, after repeated taps, the connection
 * string editor.
 */
package com.caldeza.microiqlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

@SuppressWarnings("ALL")
public class SettingsActivity extends Activity{

    /**
     * Number of SetDBServer calls needed before the connection string dialog appears; the counter
     * then starts over.
     */
    private static final int MAX_CLICKS_TO_UNLOCK_EGG = 30;
    private final static String TAG = "SettingsActivity";

    ///////////////////////////////////////////////////////////
    private int numTimesVersionClicked;
    /**
     * Set by onUserInteraction and never cleared. The spinner listener ignores selection events
     * until it is true, so selections fired while the screen is being built do not change the
     * language.
     */
    private boolean userIsInteracting = false;
    private Switch autoUnlockSwitch, autoConnSwitch, splashSwitch, disableTimestampsSwitch;
    private Spinner lang_spinner;
    /**
     * Every TinyDB here wraps the same default SharedPreferences, so a key written through one
     * field is visible through the others.
     */
    private TinyDB dbnameMemory; //change db name
    private TinyDB switchMemory;
    private TinyDB timeMemory;
    ///////////////////////////////////////////////////////////


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userIsInteracting = true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        TextView version = findViewById(R.id.version_text);
        version.setText(String.format("%s%s", getString(R.string.version), "3.76"));

        ////////////////////////////////////////////////////////////////////////////////////////////

        autoUnlockSwitch = findViewById(R.id.autoSwitch);
        autoConnSwitch = findViewById(R.id.autoconSwitch);
        splashSwitch = findViewById(R.id.splashSwitch);
        disableTimestampsSwitch = findViewById(R.id.disabletimestampsSwitch);

        dbnameMemory = new TinyDB(getBaseContext()); //change db name
        switchMemory = new TinyDB(getBaseContext());
        timeMemory = new TinyDB(getBaseContext());

        // auto unlock and auto connect exclude each other
        if (switchMemory.getBoolean("autoUnlockBtn")) {
            // No listener is attached yet, so setChecked here triggers no preference writes. A
            // stored true checks the switch, colors its thumb green and disables the other mode
            // switch.
            switchColorUnlockMode(true);
            autoUnlockSwitch.setChecked(true);
            autoConnSwitch = findViewById(R.id.autoconSwitch);
            autoConnSwitch.setEnabled(false);
        }
        else {
            switchColorUnlockMode(false);
            autoUnlockSwitch.setChecked(false);
            autoConnSwitch = findViewById(R.id.autoconSwitch);
            autoConnSwitch.setEnabled(true);
        }
        // This runs after the unlock block, so when autoConnBtn is stored true it disables the
        // unlock switch whatever that block set.
        if (switchMemory.getBoolean("autoConnBtn")) {
            switchColorConnMode(true);
            autoConnSwitch.setChecked(true);
            autoUnlockSwitch = findViewById(R.id.autoSwitch);
            autoUnlockSwitch.setEnabled(false);
        }
        else {
            switchColorConnMode(false);
            autoConnSwitch.setChecked(false);
            autoUnlockSwitch = findViewById(R.id.autoSwitch);
            autoUnlockSwitch.setEnabled(true);
        }

        // The stored flag is the inverse of the switch. disableTimestampsBtn true shows the switch
        // off and red; false or missing shows it on and green.
        if (switchMemory.getBoolean("disableTimestampsBtn")){
            switchColordisableTimestamps(false);
            disableTimestampsSwitch.setChecked(false);
        }
        else{
            switchColordisableTimestamps(true);
            disableTimestampsSwitch.setChecked(true);
        }

        // Same inversion for launchScreenBypassBtn; a missing key leaves the splash switch on.
        if (switchMemory.getBoolean("launchScreenBypassBtn")){
            switchColorLaunchScreen(false);
            splashSwitch.setChecked(false);
        }
        else{
            switchColorLaunchScreen(true);
            splashSwitch.setChecked(true);
        }

        // Listeners are attached only after every switch holds its stored state.
        autoUnlockSwitch.setOnCheckedChangeListener(new modeChangeOnCheckedListener());
        autoConnSwitch.setOnCheckedChangeListener(new modeconChangeOnCheckedListener());
        splashSwitch.setOnCheckedChangeListener(new timeChangeOnCheckedListener());
        disableTimestampsSwitch.setOnCheckedChangeListener(new disTimestChangeOnCheckedListener());


        ////////////////////////////////////////////////////////////////////////////////////////////


        lang_spinner = findViewById(R.id.language_spinner);

        TinyDB languageMemory = new TinyDB(getBaseContext());

        // Maps the stored locale code to a spinner index that pairs with the entry texts checked
        // in the listener (1 English, 2 Español, 3 Français, 4 Română). An empty or unknown code
        // selects index 0, and false suppresses the selection animation.
        switch (languageMemory.getString("locale")){
            case "en":
                lang_spinner.setSelection(1, false);
                break;
            case "es":
                lang_spinner.setSelection(2, false);
                break;
            case "fr":
                lang_spinner.setSelection(3, false);
                break;
            case "ro":
                lang_spinner.setSelection(4, false);
                break;
            default:
                lang_spinner.setSelection(0, false);
                break;
        }

        lang_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!userIsInteracting) {
                    return;
                }

                // The language is chosen by the entry's display text. Position 0 stands for the
                // device default and stores an empty code, which SplashActivity resolves from the
                // device language.
                String lang = lang_spinner.getSelectedItem().toString();
                Locale myLocale;
                TinyDB langMemory = new TinyDB(getBaseContext());

                if (lang.equals("English")) {
                    myLocale = new Locale("en");
                    langMemory.putString("locale", "en");
                }
                else if (lang.equals("Español")) {
                    myLocale = new Locale("es");
                    langMemory.putString("locale", "es");
                }
                else if (lang.equals("Français")) {
                    myLocale = new Locale("fr");
                    langMemory.putString("locale", "fr");
                }
                else if (lang.equals("Română")) {
                    myLocale = new Locale("ro");
                    langMemory.putString("locale", "ro");
                }
                else if (lang_spinner.getSelectedItemPosition() == 0){ //default
                    // Example: a device set to fr-CA keeps Locale.getDefault() with its region,
                    // while a device set to de gets plain English; in both cases the stored code
                    // is empty.
                    if (Locale.getDefault().getLanguage().substring(0,2).equals("en")
                            || Locale.getDefault().getLanguage().substring(0,2).equals("es")
                            || Locale.getDefault().getLanguage().substring(0,2).equals("fr")) { //keep the device locale with its region instead of plain english
                        myLocale = Locale.getDefault();
                        langMemory.putString("locale", "");
                    }
                    else { // any other device language shows English, as at the app's start
                        myLocale = new Locale("en");
                        langMemory.putString("locale", "");
                    }
                }
                else {
                    // Any other entry text at a nonzero position leaves the language and
                    // preferences unchanged.
                    return;
                }

                android.content.res.Configuration conf = getBaseContext().getResources().getConfiguration();

                // The configuration is touched only when the chosen locale differs from the
                // current one. updateConfiguration on the base context's resources is what makes
                // later string lookups use it.
                if (!conf.locale.equals(myLocale)) {
                    conf.locale = myLocale;
                    conf.setLocale(myLocale);
                    getBaseContext().createConfigurationContext(conf);
                    getBaseContext().getResources().updateConfiguration(conf, null);
                }

                // Calls the overridden onRestart directly, which starts MainActivity and finishes
                // this activity, so the next screen is created after the configuration change.
                onRestart();

                Toast.makeText(getBaseContext(), (CharSequence)parent.getItemAtPosition(position), Toast.LENGTH_LONG).show();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_subpage, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The return menu item just closes this screen.
            case R.id.action_return:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public void SetOwnerEtc (View view)
    {
        NameAndPhoneNumberDialog dlg = new NameAndPhoneNumberDialog();

        dlg.ShowNameAndPhoneNumberDialog(this, getBaseContext(), getApplicationContext());
    }

    public void SetDBServer(View view) {
        // Each call counts one tap. The count lives only in this activity instance and starts at
        // zero whenever the activity is created.
        Log.d(TAG, "DBServerClick = " + numTimesVersionClicked);

        // Pre-increment: the 30th call opens the dialog and resets the count, so the 60th call
        // opens it again.
        if (++numTimesVersionClicked == MAX_CLICKS_TO_UNLOCK_EGG) { // reset
            numTimesVersionClicked = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("DB Connection String");

            // Set up the input
            final EditText input = new EditText(this);
            // plain text input
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Prefills the current value; a missing key shows an empty field.
            input.setText(dbnameMemory.getString("dbString"));

            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The value is saved only on OK; Cancel closes without writing.
                    dbnameMemory.putString("dbString", input.getText().toString());
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    public void SetUserEtc (View view)
    {
        UserAndPasswordDialog dlg = new UserAndPasswordDialog(null);
        dlg.ShowUserAndPasswordDialog(this, getBaseContext());
        // RESULT_OK is set as soon as the dialog is shown, before the user confirms anything.
        setResult(RESULT_OK, new Intent());
    }


    public void goToHome(View view){
        goToUrl("http://vendor.example/");
    }

    public void goToContact(View view){
        goToUrl("http://vendor.example/contact-form.html");
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if none does.
     */
    private void goToUrl(String s) {
        Uri uriUrl = Uri.parse(s);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    /**
     * Every restart of this activity, including the direct call from the language listener,
     * replaces it with a new MainActivity instead of showing settings again.
     */
    protected void onRestart() {
        super.onRestart();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void switchColorUnlockMode(boolean enable) {
        // Each color helper fetches its switch into the field again and multiplies the thumb by
        // green when enable is true and red otherwise.
        autoUnlockSwitch = findViewById(R.id.autoSwitch);
        autoUnlockSwitch.getThumbDrawable().setColorFilter(enable ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
    }
    private void switchColorConnMode(boolean enable) {
        autoConnSwitch = findViewById(R.id.autoconSwitch);
        autoConnSwitch.getThumbDrawable().setColorFilter(enable ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
    }
    private void switchColorLaunchScreen(boolean enable) {
        splashSwitch = findViewById(R.id.splashSwitch);
        splashSwitch.getThumbDrawable().setColorFilter(enable ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
    }
    private void switchColordisableTimestamps(boolean enable) {
        disableTimestampsSwitch = findViewById(R.id.disabletimestampsSwitch);
        disableTimestampsSwitch.getThumbDrawable().setColorFilter(enable ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Checked means timestamps are shown: the stored disableTimestampsBtn is the inverse of
     * isChecked.
     */
    private class disTimestChangeOnCheckedListener implements CompoundButton.OnCheckedChangeListener{
        @SuppressLint("ApplySharedPref")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            autoUnlockSwitch = findViewById(R.id.autoSwitch);
            switchColordisableTimestamps(isChecked);
            switchMemory.putBoolean("disableTimestampsBtn", !isChecked);
        }
    }

    /**
     * Checked stores splashMillis 0, which SplashActivity turns into a 5000 ms delay. Unchecked
     * stores 5000, which it turns into no delay.
     */
    private class timeChangeOnCheckedListener implements CompoundButton.OnCheckedChangeListener{
        @SuppressLint("ApplySharedPref")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switchColorLaunchScreen(isChecked);
            switchMemory.putBoolean("launchScreenBypassBtn", !isChecked);
            if (isChecked)
                timeMemory.putInt("splashMillis", 0);  //splash screen shown
            else
                timeMemory.putInt("splashMillis", 5000);  //splash screen skipped
        }
    }

    /**
     * Turning auto connect on disables the auto unlock switch and turning it off enables it again;
     * the listener then colors the thumb and saves autoConnBtn.
     */
    private class modeconChangeOnCheckedListener implements CompoundButton.OnCheckedChangeListener{
        @SuppressLint("ApplySharedPref")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            autoUnlockSwitch = findViewById(R.id.autoSwitch);
            if (isChecked) {
                autoUnlockSwitch.setEnabled(false);
            }
            else {
                autoUnlockSwitch.setEnabled(true);
            }
            switchColorConnMode(isChecked);
            switchMemory.putBoolean("autoConnBtn", isChecked);
        }
    }

    /**
     * Mirror of the auto connect listener: auto unlock on disables auto connect, and autoUnlockBtn
     * holds isChecked directly, without inversion.
     */
    private class modeChangeOnCheckedListener implements CompoundButton.OnCheckedChangeListener{
        @SuppressLint("ApplySharedPref")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            autoConnSwitch = findViewById(R.id.autoconSwitch);
            if (isChecked) {
                autoConnSwitch.setEnabled(false);
            }
            else {
                autoConnSwitch.setEnabled(true);
            }
            switchColorUnlockMode(isChecked);
            switchMemory.putBoolean("autoUnlockBtn", isChecked);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
}
