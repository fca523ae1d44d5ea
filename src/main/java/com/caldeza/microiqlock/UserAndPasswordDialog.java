/*
 * Shows a styled login dialog whose username and password fields are prefilled from TinyDB. When
 * Okay is pressed, the typed values are always saved as temporary input. They are also saved as
 * the kept "user" and "pass" only when the checkbox is ticked, and then the save callback starts
 * on a new thread. Cancel only closes the dialog.
 */
package com.caldeza.microiqlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Objects;

class UserAndPasswordDialog {

    /**
     * May be null, in which case Okay only stores the values and starts no thread.
     */
    private Runnable onSaveCallback;

    UserAndPasswordDialog(Runnable onSave){
        this.onSaveCallback = onSave;
    }

    /**
     * context supplies the theme, strings and layout, while basecontext is used only to open
     * TinyDB storage.
     */
    void ShowUserAndPasswordDialog(final Context context, final Context basecontext) {
        // Create an alert dialog using the builder class
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.myDialog);
        builder.setTitle(context.getResources().getString(R.string.please_enter_login));
        // Inflate the custom layout
        View v = View.inflate(context, R.layout.set_userpass_layout, null);
        EditText username = v.findViewById(R.id.db_username);
        EditText password = v.findViewById(R.id.db_password);
        CheckBox checked = v.findViewById(R.id.db_checkbox);

        TinyDB tinyDB = new TinyDB(basecontext);
        checked.setChecked(tinyDB.getBoolean("userpasschecked"));

        // Prefills the fields when either temporary value is non-empty, restoring the last typed
        // input even if it was not kept.
        if(!Objects.equals(tinyDB.getString("tempuser"), "") || !Objects.equals(tinyDB.getString("temppass"), "")) {
            username.setText(tinyDB.getString("tempuser"));
            password.setText(tinyDB.getString("temppass"));
        }
// This is the layout's inflated view
        builder.setView(v)
                // Add action buttons
                .setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Store the entered credentials along with selected preferences
                        Dialog shownDialog = (Dialog) dialog;
                        // Views are looked up again through the shown dialog instead of reusing
                        // the outer variables.
                        EditText username = shownDialog.findViewById(R.id.db_username);
                        EditText password = shownDialog.findViewById(R.id.db_password);
                        CheckBox checked = shownDialog.findViewById(R.id.db_checkbox);
                        TinyDB tinyDB = new TinyDB(basecontext);
                        tinyDB.putString("tempuser", username.getText().toString()); //so that dialog has previous input
                        tinyDB.putString("temppass", password.getText().toString());
                        // Unticking clears the kept user and pass but leaves the temporary values,
                        // so the fields still refill next time.
                        if (checked.isChecked()) {
                            tinyDB.putString("user", username.getText().toString());
                            tinyDB.putString("pass", password.getText().toString());
                        } else {
                            tinyDB.putString("user", "");
                            tinyDB.putString("pass", "");
                        }
                        tinyDB.putBoolean("userpasschecked", checked.isChecked());

                        // The callback runs off the UI thread, so it must not touch views
                        // directly.
                        if(onSaveCallback != null)
                            new Thread(onSaveCallback).start();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

}
