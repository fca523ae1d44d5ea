/*
 * Shows a dialog that asks for an owner name and a phone number and saves both to TinyDB under the
 * keys owner and number. When neither value is stored yet, the number field is prefilled from the
 * device's own line number if permission allows; otherwise the stored values are shown. Only the
 * OK button writes, and cancel leaves the stored values as they were.
 */
package com.caldeza.microiqlock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

class NameAndPhoneNumberDialog {
    /**
     * MainContext themes and hosts the dialog, baseContext opens TinyDB, and BaseContext is used
     * for the permission check and the telephony service.
     */
    void ShowNameAndPhoneNumberDialog(Context MainContext, final Context baseContext, Context BaseContext){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainContext, R.style.myDialog);
        builder.setTitle(MainContext.getResources().getString(R.string.set_phone_info));
        View SetNumberInfoView = View.inflate(MainContext, R.layout.set_phoneinfo_layout, null);
        final EditText new_owner = (EditText) SetNumberInfoView.findViewById(R.id.phone_owner);
        final EditText new_number = (EditText) SetNumberInfoView.findViewById(R.id.phone_phonenumber);

        TinyDB tinydb = new TinyDB(baseContext);
        // Prefilling happens only when both stored values are empty; if just one is set, both
        // stored values are shown as they are.
        if(tinydb.getString("owner").equals("") && tinydb.getString("number").equals("")){
            // getLine1Number is attempted only when the permission it needs is granted: READ_SMS from
            // Android 8.0, READ_PHONE_STATE before. Otherwise both fields start blank.
            if (ContextCompat.checkSelfPermission(BaseContext, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "android.permission.READ_SMS" : "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tMgr = (TelephonyManager) BaseContext.getSystemService(Context.TELEPHONY_SERVICE);
                String mPhoneNumber = null;
                if (tMgr != null) {
                    mPhoneNumber = tMgr.getLine1Number();
                }
                if (mPhoneNumber == null || mPhoneNumber.length()==0) {
                    mPhoneNumber = "";
                }

                // The number is formatted for the default locale's country code, and the owner
                // field stays blank.
                new_number.setText(PhoneNumberUtils.formatNumber(mPhoneNumber, Locale.getDefault().getCountry()));
            }
        }
        else{
            new_owner.setText(tinydb.getString("owner"));
            new_number.setText(tinydb.getString("number"));
        }

        builder.setView(SetNumberInfoView).setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Dialog shownDialog = (Dialog)dialog;
                // The fields are looked up again from the shown dialog, which holds the inflated
                // view, so the saved text is what the user typed.
                final EditText new_owner = (EditText) shownDialog.findViewById(R.id.phone_owner);
                final EditText new_number = (EditText) shownDialog.findViewById(R.id.phone_phonenumber);

                TinyDB tinydb = new TinyDB(baseContext);
                tinydb.putString("owner", new_owner.getText().toString());
                tinydb.putString("number", new_number.getText().toString());
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }
}
