/*
 * Tests the Settings screen as reached from the main menu. It checks what its switches, dialogs,
 * links and language spinner store through TinyDB, and how later screens react to those values.
 * Each test opens Settings through openSettings, acts on views found by id or by string resource,
 * lets queued work run with AppHost.idle, then reads the preferences back. Stored values such as
 * the language or the splash switch are then checked on freshly built SplashActivity and
 * MainActivity screens, so the order of steps within a test matters. Two tests change JVM-wide
 * state, the SDK version and the default locale, and restore it in finally blocks.
 */
package com.caldeza.microiqlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reads back the preference keys that the screens write.
     */
    private final TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());

    /** Opens Settings from the main menu, as the user does. */
    private SettingsActivity openSettings() {
        // Runs the main screen offline, takes the intent its Settings menu item starts, and builds
        // SettingsActivity from it so the screen gets the same extras as in use.
        AppHost.offline();
        MainActivity main = AppHost.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * findViewsWithText matches views whose text contains the resource string, ignoring case, and
     * the first match is returned; with no match, get(0) throws IndexOutOfBoundsException and the
     * test fails.
     */
    private static View withText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void switchesAreSavedAndAutoModesExcludeEachOther() {
        SettingsActivity settings = openSettings();
        Switch unlock = settings.findViewById(R.id.autoSwitch), connect = settings.findViewById(R.id.autoconSwitch);
        Switch splash = settings.findViewById(R.id.splashSwitch), events = settings.findViewById(R.id.disabletimestampsSwitch);
        // Both switches start checked while their stored flags are false: each shows the inverse
        // of its bypass or disable flag, as the clicks below confirm.
        assertTrue(splash.isChecked() && events.isChecked());

        // Turning auto unlock on disables auto connect, and turning it off enables it again, so at
        // most one auto mode is on.
        unlock.performClick();
        assertTrue(prefs.getBoolean("autoUnlockBtn"));
        assertFalse(connect.isEnabled());
        unlock.performClick();
        assertTrue(connect.isEnabled());
        // Turning auto connect on stores its flag, clears the auto unlock flag and disables that
        // switch.
        connect.performClick();
        assertTrue(prefs.getBoolean("autoConnBtn"));
        assertFalse(prefs.getBoolean("autoUnlockBtn"));
        assertFalse(unlock.isEnabled());

        splash.performClick();
        events.performClick();
        assertTrue(prefs.getBoolean("launchScreenBypassBtn"));
        assertTrue(prefs.getBoolean("disableTimestampsBtn"));

        // shown again as saved
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.autoconSwitch)).isChecked());
        assertFalse(again.findViewById(R.id.autoSwitch).isEnabled());
        assertFalse(((Switch) again.findViewById(R.id.splashSwitch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.disabletimestampsSwitch)).isChecked());

        // with the splash off, the next start goes to the main screen at once
        SplashActivity start = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A zero idle runs only work that is already due, so the main screen must be started with
        // no splash delay at all.
        AppHost.idle(Duration.ZERO);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialogsSaveWhatWasTyped() {
        SettingsActivity settings = openSettings();

        withText(settings, R.string.set_phone_info).performClick();
        // The owner dialog is a support-library AlertDialog, so it is found as the latest Dialog;
        // the login dialog below is a framework AlertDialog and is found through
        // ShadowAlertDialog.
        android.support.v7.app.AlertDialog owner = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) owner.findViewById(R.id.phone_owner)).setText("Ana Pop");
        ((EditText) owner.findViewById(R.id.phone_phonenumber)).setText("0722 000 111");
        owner.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ZERO);
        assertEquals("Ana Pop", prefs.getString("owner"));
        assertEquals("0722 000 111", prefs.getString("number"));

        // Besides user and pass, the login copies the name to tempuser, stores the remember box as
        // userpasschecked and sets RESULT_OK on Settings.
        withText(settings, R.string.login).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.db_username)).setText("ana");
        ((EditText) login.findViewById(R.id.db_password)).setText("secret");
        ((CheckBox) login.findViewById(R.id.db_checkbox)).setChecked(true);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ZERO);
        assertEquals("ana", prefs.getString("user"));
        assertEquals("secret", prefs.getString("pass"));
        assertEquals("ana", prefs.getString("tempuser"));
        assertTrue(prefs.getBoolean("userpasschecked"));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void ownerDialogOnAPhoneBefore8WithoutPhoneStateStartsBlank() {
        SettingsActivity settings = openSettings();
        // Empties the stored owner and number so the dialog has nothing saved to prefill.
        prefs.putString("owner", "");
        prefs.putString("number", "");
        // Phone state is denied both to the app and to the TelephonyManager shadow, so neither way
        // of reading the number succeeds.
        shadowOf(settings.getApplication()).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(settings.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // Makes the device report API 25, before Android 8, while the dialog opens; finally
        // restores the version even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            withText(settings, R.string.set_phone_info).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // Without the permission on that version, the number field starts empty.
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.phone_phonenumber)).getText().toString());
    }

    @Test
    public void hiddenAddressDialogAfterThirtyTapsAndLinksOpenBrowser() {
        SettingsActivity settings = openSettings();
        TextView version = settings.findViewById(R.id.version_text);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Twenty-nine taps on the version text must leave the latest dialog unchanged; the
        // thirtieth opens the address dialog, whose whole view is an EditText.
        for (int i = 0; i < 29; i++) version.performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        version.performClick();
        AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(address).getView();
        input.setText("http://lockservice.test/");
        // OK saves the typed address under dbString, the key that the web service tests also use
        // for the service address.
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ZERO);
        assertEquals("http://lockservice.test/", prefs.getString("dbString"));

        // Each link starts an ACTION_VIEW intent carrying its own address.
        withText(settings, R.string.home_page).performClick();
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals(Uri.parse("http://vendor.example/"), home.getData());
        withText(settings, R.string.contact_us).performClick();
        assertEquals(Uri.parse("http://vendor.example/contact-form.html"), shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void pickedLanguageIsStoredAndScreensComeOutInIt() {
        SettingsActivity settings = openSettings();
        long now = SystemClock.uptimeMillis();
        // A touch down reaches the screen before the selection, so the pick follows a touch, as
        // when the user makes it.
        settings.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((Spinner) settings.findViewById(R.id.language_spinner)).setSelection(2);
        // Position 2 stores es; Settings then starts MainActivity and finishes itself.
        AppHost.idle(Duration.ZERO);
        assertEquals("es", prefs.getString("locale"));
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // the next start applies the stored language before its screens inflate
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Bienvenido", ((TextView) splash.findViewById(R.id.welcome_text)).getText().toString());
        // Five seconds pass the splash time, after which the splash has started MainActivity; that
        // intent builds the main screen, whose label must also come out in the stored language.
        AppHost.idle(Duration.ofSeconds(5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals("Buscar cerraduras", ((TextView) main.findViewById(R.id.switch1)).getText().toString());
    }

    @Test
    public void deviceLanguageChoiceClearsThePickedOneOnAnyDevice() {
        // The default locale is JVM-wide, so it is saved here and restored in finally.
        Locale device = Locale.getDefault();
        // A German default checks the device entry on a locale other than the stored es.
        Locale.setDefault(Locale.GERMANY);
        try {
            prefs.putString("locale", "es");
            SettingsActivity settings = openSettings();
            long now = SystemClock.uptimeMillis();
            settings.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ((Spinner) settings.findViewById(R.id.language_spinner)).setSelection(0);
            // Position 0 is the device-language entry: it empties locale and closes Settings.
            AppHost.idle(Duration.ZERO);
            assertEquals("", prefs.getString("locale"));
            assertTrue(settings.isFinishing());
        } finally {
            Locale.setDefault(device);
        }
    }
}
