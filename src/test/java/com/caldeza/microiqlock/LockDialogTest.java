/*
 * Drives MainActivity's lock dialog under Robolectric the way a user would. start or launch first
 * seeds the local tables and settings, launches the app against a web service address, powers the
 * StandInLock and turns scanning on. Each test then connects, opens the dialog by clicking the
 * first list row and works its tabs through the tab, confirm, text and type helpers. Assertions
 * read the dialog's views and the toasts shown, the fields of the StandInLock, and for
 * commissioning also the local tables and the LockWebService's LOCKS table. JUnit builds a new
 * instance for each test, so the lock and tables fields start fresh every time.
 */
package com.caldeza.microiqlock;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import lock.StandInLock;
import webservice.LockWebService;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock dialog (a long press connects, a click on the row opens it): its Name, Codes and Ops tabs, against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LockDialogTest.RealTabHost.class, LockDialogTest.RealTabSpec.class})
public class LockDialogTest {
    /** Robolectric's TabHost shadows look for the tabs in the activity, not in the dialog: these let TabHost's own code run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    // Registered in @Config next to RealTabHost and just as empty, so TabSpec also runs TabHost's
    // own code instead of Robolectric's shadow behaviour.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    // MAC is the address of the lock the dialog works on. A and B are the card ids the Ops test
    // presents, and B must be the card left after A is erased.
    static final String MAC = "C0:4D:49:51:00:09", A = "0102030405060708", B = "1112131415161718";
    /** The company's instance id; with the default key rules it is also the key derived for its locks. */
    static final byte[] KEY = "instance-0000001".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    // Opens the same LocalTables.db the app reads, so rows written here before launch are the ones
    // the app uses, and the assertions can read back what the app wrote.
    final LocalTablesDBHelper tables = new LocalTablesDBHelper(app, "LocalTables.db");
    MainActivity main;
    // Powered on only in launch; fields set on it before start, such as userCode, decide what the
    // app finds on the lock.
    StandInLock lock = new StandInLock(MAC);

    /** The app started with the company's settings and its lock "Front door" in its local tables, the lock near holding its key. */
    void start(String... otherLocks) {
        // Only the instance id is set, so every other setting, the key rules included, keeps its
        // default.
        InstanceSettingsClass settings = new InstanceSettingsClass();
        settings.setInstanceID(KEY);
        tables.GetSettings();   // writes the default row that the settings update then changes
        tables.InsertSettingsParameters(settings);
        // Every extra lock shares one other MAC and is never powered on; these locks exist only so
        // that their names count as taken.
        for (String name : otherLocks)
            tables.PutLockInLocalDB(plate(name, "C0:4D:49:51:00:0A"));
        tables.PutLockInLocalDB(plate("Front door", MAC));
        // The lock holds a copy of KEY, the same bytes stored for Front door, so the stored key
        // authenticates. Because it is a copy, any change the lock makes to its key array leaves
        // KEY as it was.
        lock.key = KEY.clone();
        // A local address with no LockWebService started on it; only the commissioning test
        // launches against a real one.
        launch("http://127.0.0.1:1/");
    }

    // Builds a local-table row for one of the company's locks: the instance id and the stored lock
    // key are both KEY, and latitude 45 gives it a position.
    static LockLocationsClass plate(String name, String mac) {
        LockLocationsClass plate = new LockLocationsClass();
        plate.setMac(mac);
        plate.setName(name);
        plate.setLat(45);
        plate.setInstanceID(KEY);
        plate.setLockKey(KEY);
        return plate;
    }

    // Signs in as a returning user of the given service and starts MainActivity. Only after that
    // is the lock powered on and a second let pass, and then scanning is switched on.
    void launch(String service) {
        AppHost.returningUser(service, "s3cret");
        main = AppHost.launch().get();
        lock.powerOn();
        AppHost.idle(Duration.ofSeconds(1));
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
    }

    /** A click on the connected lock's row: the lock dialog. */
    AlertDialog open() {
        // Row 0 is the only lock that advertises in these tests. The dialog its click raises is
        // taken as the latest dialog Robolectric recorded.
        ListView list = main.findViewById(R.id.listView1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Index 0 is the Name tab, 1 the Codes tab and 2 the Ops tab, as the tests below use them.
    static void tab(AlertDialog dialog, int i) {
        ((TabHost) dialog.findViewById(R.id.tabHost)).getTabWidget().getChildAt(i).performClick();
    }

    /** Yes in the confirmation that a button asks for. */
    static void confirm(AlertDialog dialog, int button) {
        // The button's click raises a second AlertDialog, which becomes the latest dialog; its
        // positive button is the one pressed.
        dialog.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
    }

    // Reads any TextView by id, including the EditText code fields and the text on buttons.
    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Sets the text directly, without key events.
    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    // True if any toast shown during the test had this resource's text, not only the latest toast.
    boolean toast(int text) {
        return ShadowToast.showedToast(main.getString(text));
    }

    @Test
    public void theOpenButtonOpensTheLock() throws Exception {
        // Front door with KEY stored and held, so the connection authenticates with the stored
        // key.
        start();
        AppHost.connect(main);
        AlertDialog dialog = open();
        assertEquals("Front door", text(dialog, R.id.lock_Name));
        // The Open button sits on the Ops tab.
        tab(dialog, 2);
        dialog.findViewById(R.id.open_lock_button).performClick();
        // Waits on the lock itself before checking the success toast, so the toast cannot pass
        // alone.
        AppHost.waitFor(() -> lock.unlocked(), 5);
        assertTrue(toast(R.string.unlocked_successfully));
    }

    @Test
    public void aNewLockIsNamedPlacedAndCommissionedAndTheServiceIsTold() throws Exception {
        // A temporary copy of the account stub with one value changed; the stub file itself is
        // left untouched.
        Path data = Files.createTempFile("account", ".json");   // the account shows the location field too
        Files.writeString(data, Files.readString(Path.of("stubs/webservice/account.json")).replace(": 123", ": 127"));
        LockWebService server = new LockWebService(data.toString());
        // A last known passive-provider fix at 44.43, 26.1 with accuracy 20. The saved latitude
        // and the service's longitude below both come from this position.
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(44.43);
        here.setLongitude(26.1);
        here.setAccuracy(20);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        // LockWebService.start returns the address the app is launched against, so the app's syncs
        // reach this server.
        launch(server.start());
        // Waits until the service's two lock groups are in the local tables, because the group
        // spinner below picks from them.
        AppHost.waitFor(() -> tables.GetLockGroups().size() == 2, 10);
        AppHost.connect(main);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();   // a lock with default settings opens it by itself
        assertEquals(main.getString(R.string.defaults_set_lock_info), shadowOf(dialog).getTitle().toString());
        // Each field is filled before OK is pressed, because commissioning reads them all when OK
        // is pressed.
        type(dialog, R.id.lock_Name, "Back office");
        ((Spinner) dialog.findViewById(R.id.group_spinner)).setSelection(2);
        type(dialog, R.id.lock_location, "Yard");
        ((CheckBox) dialog.findViewById(R.id.checkbox_location)).setChecked(true);
        // The toast wait covers the whole commissioning, including writing the new key to the
        // lock.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ShadowToast.showedToast("Lock Commissioning has finished."), 10);

        // the key from the rules IIIIMMMMMMIIIIII: instance id, the lock's address, the instance id on
        byte[] key = {0x4d, 0x49, 0x51, 0x0a, (byte) 0xc0, 0x4d, 0x49, 0x51, 0x00, 0x09, 0x0b, 0x0c, 0x0d, 0x0e, 0x4d, 0x49};
        // The lock now holds the derived key instead of KEY, and the local row stores the same
        // bytes.
        assertArrayEquals(key, lock.key);
        LockLocationsClass saved = tables.GetLockDevices(MAC);
        assertEquals("Back office", saved.getName());
        assertEquals("Stock", saved.getGroup());
        assertEquals("Yard", saved.getLocation());
        // Latitude comes from the last known location set above, not from the dialog.
        assertEquals(44.43, saved.getLat(), 1e-9);
        assertArrayEquals(key, saved.getLockKey());

        // Lets more than a minute of app time pass. After that the test waits until both the lock
        // rows and the key rows in LockLocationSendList.db have been sent.
        AppHost.idle(Duration.ofSeconds(61));
        LockLocationsDBHelper sendList = new LockLocationsDBHelper(app, "LockLocationSendList.db");
        AppHost.waitFor(() -> sendList.size() + sendList.size_keys() == 0, 10);
        JSONObject row = null;
        // Scans every LOCKS row for MAC; if there were several, the last match would be the one
        // kept.
        for (int i = 0; i < server.table(LockWebService.LOCKS).length(); i++)
            if (server.table(LockWebService.LOCKS).getJSONObject(i).getString("device_mac").equals(MAC))
                row = server.table(LockWebService.LOCKS).getJSONObject(i);
        assertEquals("Back office", row.getString("device_name"));
        assertEquals("Stock", row.getString("device_group"));
        assertEquals("Yard", row.getString("device_location"));
        assertEquals(26.1, row.getDouble("device_lon"), 1e-9);
        // The service holds the same 16 key bytes as lowercase hex.
        assertEquals("4d49510ac04d495100090b0c0d0e4d49", row.getString("device_tolockkey"));
        server.stop();
    }

    @Test
    public void theCodesTabShowsTheLocksCodesAndChangesThem() throws Exception {
        start();
        AppHost.connect(main);
        AlertDialog dialog = open();
        tab(dialog, 1);
        // The Codes tab fills its fields from the lock, so the test waits until the master field
        // shows 12345, the lock's master code before any change.
        AppHost.waitFor(() -> text(dialog, R.id.master_code_text).equals("12345"), 5);
        assertEquals("1234", text(dialog, R.id.supervisor_code_text));
        assertEquals("123", text(dialog, R.id.user_code_text));

        type(dialog, R.id.master_code_text, "54321");
        type(dialog, R.id.supervisor_code_text, "4321");
        type(dialog, R.id.user_code_text, "3210");
        // The positive button writes all three codes to the lock. The field-by-field toasts below
        // confirm that each code was sent separately.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ShadowToast.showedToast("The codes have been updated."), 10);
        assertEquals("54321", lock.masterCode);
        assertEquals("4321", lock.superCode);
        assertEquals("3210", lock.userCode);
        // Each toast is a string resource followed by the new code in single quotes and a full
        // stop.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.The_master_code_has_been_updated_to) + " '54321'."));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.The_supervisor_code_has_been_updated_to) + " '4321'."));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.The_user_code_has_been_updated_to) + " '3210'."));
    }

    @Test
    public void codesOfTheWrongLengthAndATakenNameAreRefused() throws Exception {
        // Back door is in the local tables, which makes its name taken for the rename attempt at
        // the end.
        start("Back door");
        AppHost.connect(main);
        AlertDialog dialog = open();
        tab(dialog, 1);
        AppHost.waitFor(() -> text(dialog, R.id.master_code_text).equals("12345"), 5);
        // Three characters is too short for the master code; the toast asks for exactly 5.
        type(dialog, R.id.master_code_text, "543");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.Master_code_must_be_) + 5 + main.getString(R.string._characters), ShadowToast.getTextOfLatestToast());
        // Each bad value is put right before the next one is tried, so each press fails only on
        // the field under test.
        type(dialog, R.id.master_code_text, "12345");
        type(dialog, R.id.supervisor_code_text, "43");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // The supervisor and user codes are checked against a range of 3 to 6 characters, and "43"
        // and "32" fall below it.
        assertTrue(toast(R.string.Supervisor_code_must_be_between_3_and_6_characters));
        type(dialog, R.id.supervisor_code_text, "1234");
        type(dialog, R.id.user_code_text, "32");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(toast(R.string.User_code_must_be_between_3_and_6_characters));
        type(dialog, R.id.user_code_text, "123");
        tab(dialog, 0);
        // The name is checked against the other names in the local tables, even though the toast
        // text says cloud.
        type(dialog, R.id.lock_Name, "Back door");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(toast(R.string.Name_already_exists_in_cloud));

        // Two seconds later the dialog is still up, the master code is unchanged and the lock is
        // still connected, so no refused press reached the lock or closed the dialog.
        AppHost.idle(Duration.ofSeconds(2));
        assertTrue(dialog.isShowing());
        assertEquals("12345", lock.masterCode);
        assertTrue(lock.connected());
    }

    @Test
    public void theOpsTabLearnsAndRemovesCardsAndTheMasterCard() throws Exception {
        start();
        AppHost.connect(main);
        AlertDialog dialog = open();
        tab(dialog, 2);
        // Learning the master card only arms the lock; the card presented next becomes the master
        // card.
        dialog.findViewById(R.id.learn_master_cards_button).performClick();
        AppHost.waitFor(() -> lock.learningMaster, 5);
        assertTrue(toast(R.string.attempt_to_learn_master_card));
        lock.presentCard(A);
        assertEquals(A, lock.masterCard);
        // Removing the master card asks for confirmation first.
        confirm(dialog, R.id.remove_master_cards_button);
        AppHost.waitFor(() -> lock.masterCard == null, 5);
        assertTrue(toast(R.string.master_card_removed));

        // In learn mode every card presented is added, so both A and B are learned.
        dialog.findViewById(R.id.learn_mode_button).performClick();
        AppHost.waitFor(() -> lock.learning, 5);
        assertTrue(toast(R.string.put_learn_mode));
        lock.presentCard(A);
        lock.presentCard(B);
        dialog.getButton(BUTTON_NEGATIVE).performClick();   // Exit ends learn mode
        AppHost.waitFor(() -> !lock.learning, 5);
        assertTrue(toast(R.string.taken_out_of_learn));

        // A fresh dialog, because the Exit press above closed the old one. Erase-one mode removes
        // the next card presented, so presenting A leaves only B.
        AlertDialog again = open();
        tab(again, 2);
        again.findViewById(R.id.remove_one_button).performClick();
        AppHost.waitFor(() -> lock.erasing, 5);
        lock.presentCard(A);
        // List.copyOf turns the lock's card collection into a List, so the two can be compared as
        // equal lists.
        assertEquals(List.of(B), List.copyOf(lock.cards));
        // Removing all cards also asks for confirmation.
        confirm(again, R.id.remove_cards_button);
        AppHost.waitFor(() -> lock.cards.isEmpty(), 5);
        assertTrue(toast(R.string.all_cards_deleted));
        // Exit also ends erase mode on the lock.
        again.getButton(BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> !lock.erasing, 5);
    }

    @Test
    public void theOpsTabSwitchesToLockerModeAndDecommissions() throws Exception {
        // Set before start so the Codes tab, read after the switch, shows 2580 rather than the
        // lock's usual user code.
        lock.userCode = "2580";
        start();
        AppHost.connect(main);
        AlertDialog dialog = open();
        tab(dialog, 2);
        // Before the switch, the button offers locker mode.
        assertEquals(main.getString(R.string.switch_to_locker_mode), text(dialog, R.id.locker_mode_button));
        confirm(dialog, R.id.locker_mode_button);
        AppHost.waitFor(() -> lock.lockerMode, 5);
        // The toast is one resource, a space, the mode's name and a full stop.
        assertEquals(main.getString(R.string.lock_switched_to_st_or_lo) + " " + main.getString(R.string.locker_mode) + ".", ShadowToast.getTextOfLatestToast());
        dialog.getButton(BUTTON_NEGATIVE).performClick();

        AlertDialog codes = open();   // the codes, read again, tell the mode
        tab(codes, 1);
        // Waiting for 2580 proves the codes were read again after the mode change.
        AppHost.waitFor(() -> text(codes, R.id.user_code_text).equals("2580"), 5);
        codes.getButton(BUTTON_NEGATIVE).performClick();
        // A third dialog: in locker mode the button offers station mode, the learn button and
        // supervisor field are hidden, and the user code cannot be edited.
        AlertDialog locker = open();
        assertEquals(main.getString(R.string.switch_to_station_mode), text(locker, R.id.locker_mode_button));
        assertEquals(View.GONE, locker.findViewById(R.id.learn_mode_button).getVisibility());
        assertEquals(View.GONE, locker.findViewById(R.id.supervisor_code_text).getVisibility());
        assertFalse(locker.findViewById(R.id.user_code_text).isEnabled());

        tab(locker, 2);
        // Decommissioning resets the lock, closes the dialog and drops the lock's local row.
        confirm(locker, R.id.delete_lock_button);
        AppHost.waitFor(() -> ShadowToast.showedToast("The lock has been decommisioned."), 5);
        assertFalse(lock.commissioned());
        assertFalse(locker.isShowing());
        // GetLockDevices returns null once no row for MAC remains.
        assertNull(tables.GetLockDevices(MAC));
        assertEquals(1, new LockLocationsDBHelper(app, "LockLocationSendList.db").size_keys());   // the default key, for the service
    }
}
