/*
 * Runs the app against a LockWebService started for each test from a JSON account file, with its
 * address saved under dbString. Each test checks what reaches the local tables and what reaches
 * the service. Sync tests launch MainActivity, or call Database_Helper directly, then wait on
 * LocalTables.db until the last table is filled. Upload tests seed the send-list databases, let
 * the one-minute loop run on the idled clock, and read the service's tables back. Some tests write
 * an edited copy of the account file to a temporary file and restart the service on it, replacing
 * the server field so that @After stops the instance still running.
 */
package com.caldeza.microiqlock;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import webservice.LockWebService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync with the lock web service and the one-minute uploads, through the app as it runs, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceJobsTest {
    private static final String MAC1 = "C0:4D:49:51:00:01", MAC2 = "C0:4D:49:51:00:02", MAC3 = "C0:4D:49:51:00:03", MAC4 = "C0:4D:49:51:00:04";
    private LockWebService server;
    private Application app;
    private TinyDB prefs;
    private LocalTablesDBHelper tables; // the app's LocalTables.db, read through its own helper

    @Before
    public void startService() throws Exception {
        server = new LockWebService("stubs/webservice/account.json");
        app = RuntimeEnvironment.getApplication();
        prefs = new TinyDB(app);
        // The address returned by start is stored as the app's service address.
        prefs.putString("dbString", server.start()); // the hidden web service address in Settings
        tables = new LocalTablesDBHelper(app, "LocalTables.db");
    }

    @After
    public void stopService() {
        server.stop();
    }

    /**
     * Stores a returning user's login for the running service with the given password; the
     * wrong-login test passes a bad one.
     */
    private void savedLogin(String pass) {
        AppHost.returningUser(prefs.getString("dbString"), pass);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Scans the rows in order and returns the first whose field equals value, or null when none
     * does; a row lacking the field makes getString throw JSONException.
     */
    private static JSONObject row(JSONArray rows, String field, String value) throws Exception {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString(field).equals(value))
                return rows.getJSONObject(i);
        return null;
    }

    @Test
    public void firstStartAsksOwnerAndLoginThenSyncs() throws Exception {
        MainActivity main = AppHost.launch().get();
        AppHost.idle(Duration.ofSeconds(2)); // the syncs at start and from the one-second loop, still without a login
        // Waits up to 10 for the login warning, the sign that the syncs without a login have
        // failed.
        AppHost.waitFor(() -> shown(main, R.id.unabletoLogin), 10);
        // A short real-time pause before the shown dialogs are scanned.
        Thread.sleep(300);
        Dialog owner = null, login = null;
        // Picks the owner and login dialogs by a view that each contains; if one is not shown, its
        // variable stays null and the test fails on it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.phone_owner) != null) owner = d;
            if (d.findViewById(R.id.db_username) != null) login = d;
        }
        ((EditText) owner.findViewById(R.id.phone_owner)).setText("Ana Pop");
        ((EditText) owner.findViewById(R.id.phone_phonenumber)).setText("0740123456");
        ((android.support.v7.app.AlertDialog) owner).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ofMillis(100));
        ((EditText) login.findViewById(R.id.db_username)).setText("owner@example.com");
        ((EditText) login.findViewById(R.id.db_password)).setText("s3cret");
        ((CheckBox) login.findViewById(R.id.db_checkbox)).setChecked(true);
        ((AlertDialog) login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ofMillis(100));

        assertEquals("Ana Pop", prefs.getString("owner"));
        assertEquals("0740123456", prefs.getString("number"));
        assertEquals("owner@example.com", prefs.getString("user"));
        assertEquals("s3cret", prefs.getString("pass"));
        assertTrue(prefs.getBoolean("userpasschecked"));
        // Once the login is saved, a sync stores both of the account's locks and hides the
        // warning.
        AppHost.waitFor(() -> tables.GetLockDevices().size() == 2 && !shown(main, R.id.unabletoLogin), 10);
        shadowOf(main).clickMenuItem(R.id.activity_maps); // the map gets the synced locks
        assertEquals(2, ((List<?>) shadowOf(main).getNextStartedActivity().getSerializableExtra("locklocations")).size());
    }

    @Test
    public void syncFillsLocalTables() throws Exception {
        savedLogin("s3cret");
        MainActivity main = AppHost.launch().get();
        // Backup card users and the instance ID serve as signs that the sync has stored its
        // tables; the warning must then be hidden.
        AppHost.waitFor(() -> tables.GetBackupCardUsers().size() == 1 && tables.GetSettings().getInstanceID() != null, 10);
        assertTrue(!shown(main, R.id.unabletoLogin));

        InstanceSettingsClass settings = tables.GetSettings();
        assertArrayEquals(new byte[]{0x4d, 0x49, 0x51, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e}, settings.getInstanceID());
        assertEquals("IIIIMMMMMMIIIIII", settings.getKeyRulessetting());
        assertEquals(123, (int) settings.getPhoneAppDisplayItems());
        assertEquals(7, (int) settings.getBackupcardsexpiresetting());

        LockLocationsClass store = tables.GetLockDevices(MAC2);
        assertEquals("Store room", store.getName());
        assertEquals("Stock", store.getGroup());
        assertEquals("Basement", store.getLocation());
        assertEquals(44.4270, store.getLat(), 1e-9);
        assertEquals("2.1", store.getNordicVer());
        assertEquals(0x11, store.getLockKey()[1]);
        // Each lock carries the same instance ID as the stored settings.
        assertArrayEquals(settings.getInstanceID(), store.getInstanceID());
        assertArrayEquals("12345678901234567890".getBytes(), tables.GetLockDevices(MAC1).getLockKey()); // no key on the service yet

        // Index 1 is the second group; the second download row lists its targets as lock names
        // separated by a comma.
        assertEquals("Stock", tables.GetLockGroups().get(1).getGroupName());
        assertEquals("02", tables.GetLockGroups().get(1).getGroupCode());
        ArrayList<CardDownloadClass> ops = tables.GetDownloads();
        assertEquals(2, ops.size());
        assertEquals("Front door,Store room", ops.get(1).getTarget());
        assertEquals("r", ops.get(1).getOp());
        assertEquals("Dan Ionescu", tables.GetCardUsers().get(1).getUserName());
        assertEquals("Badge 12", tables.GetCardUsers().get(1).getCardName());
        assertEquals("FFEEDDCCBBAA9988", tables.GetBackupCardUsers().get(0).getCardCode());
    }

    @Test
    public void firstSyncFiltersDownloadsByTheInstanceDisplayItems() throws Exception {
        JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/webservice/account.json")), StandardCharsets.UTF_8));
        account.getJSONObject("settings").put("instance_phoneappdisplayitems", 254); // bit 0x80: leave out 'u' and 'd'
        // Adds a 'd' download for MAC1, so at least one such row would be stored if nothing
        // filtered it out.
        account.getJSONArray(LockWebService.DOWNLOADS).put(new JSONObject().put("card_id", "FFEEDDCCBBAA9988").put("card_operation", "d").put("card_target", MAC1));
        Path file = Files.createTempFile("account", ".json");
        Files.write(file, account.toString().getBytes(StandardCharsets.UTF_8));
        // Stops the running service and replaces the field, so @After stops the new instance.
        server.stop();
        server = new LockWebService(file.toString());
        // returningUser is given the new address directly, whereas savedLogin reads it from
        // dbString.
        AppHost.returningUser(server.start(), "s3cret");
        AppHost.launch();
        AppHost.waitFor(() -> tables.GetBackupCardUsers().size() == 1, 10); // the first sync has stored its last table
        for (CardDownloadClass op : tables.GetDownloads())
            assertTrue(!op.getOp().equals("d"));
    }

    @Test
    public void aTableAnsweredWithAnErrorKeepsItsLocalCopy() throws Exception {
        // Runs once for the locks table and once for the groups table, each pass with its own file
        // and service.
        for (String broken : new String[]{LockWebService.LOCKS, LockWebService.GROUPS}) {
            JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/webservice/account.json")), StandardCharsets.UTF_8));
            account.put(broken, new JSONObject()); // no such table: the service answers its page with an error object
            Path file = Files.createTempFile("account", ".json");
            Files.write(file, account.toString().getBytes(StandardCharsets.UTF_8));
            server.stop();
            server = new LockWebService(file.toString());
            prefs.putString("dbString", server.start());
            // Seeds one local row in each table, so a kept copy shows as size 1.
            tables.InsertLockDevices(new ArrayList<>(List.of(LockDialogTest.plate("Gate", MAC3))));
            tables.InsertLockGroups(new ArrayList<>(List.of(new LockGroupsClass())));
            // DoUpdateTables reports false and the broken table keeps its one row; the table name
            // labels each assertion to show which pass failed.
            assertFalse(broken, new Database_Helper(app).DoUpdateTables("owner@example.com", "s3cret", tables));
            assertEquals(broken, 1, (broken.equals(LockWebService.LOCKS) ? tables.GetLockDevices() : tables.GetLockGroups()).size());
        }
    }

    @Test
    public void uploadsFailWhileTheServiceIsDown() {
        // With the service stopped, every upload call reports failure: false, or 0 for
        // setLockLocation.
        server.stop();
        Database_Helper web = new Database_Helper(app);
        assertFalse(web.setLockKey(new byte[16], true, MAC1, "owner@example.com", "s3cret"));
        assertEquals(0, web.setLockLocation(new LockLocationsClass(), "owner@example.com", "s3cret"));
        assertFalse(web.sendAuditEntry(new HistoryMapperClass(), "owner@example.com", "s3cret"));
        assertFalse(web.deleteCardDownload(new CardDownloadClass(), "owner@example.com", "s3cret"));
    }

    @Test
    public void wrongLoginAndNoNetworkAreShown() throws Exception {
        // A wrong password brings up the login warning while no locks get stored.
        savedLogin("wrong");
        ActivityController<MainActivity> screen = AppHost.launch();
        MainActivity main = screen.get();
        AppHost.waitFor(() -> shown(main, R.id.unabletoLogin), 10);
        assertEquals(0, tables.GetLockDevices().size());
        // One second lets the loop check the network; with the default connection, the warning
        // stays hidden.
        AppHost.idle(Duration.ofSeconds(1));
        assertTrue(!shown(main, R.id.noNetworkWarning));

        // Reports a disconnected Wi-Fi network as active, and the next second of the loop shows
        // the warning.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AppHost.idle(Duration.ofSeconds(1));
        assertTrue(shown(main, R.id.noNetworkWarning));

        MainActivity recreated = screen.recreate().get();   // e.g. after a configuration change
        // The recreated screen shows the warning again after its own check.
        AppHost.idle(Duration.ofSeconds(1));
        assertTrue(shown(recreated, R.id.noNetworkWarning));
    }

    @Test
    public void anUploadRoundWithoutNetworkEnds() throws Exception {
        savedLogin("s3cret");
        // One lock waits in the send list, so the round has work to do while offline.
        new LockLocationsDBHelper(app, "LockLocationSendList.db").Insert("Back gate", 44.5, 26.2, MAC3, "Staff", new byte[8], new byte[16], "Yard", "2.1", "1.7");
        AppHost.offline();
        MainActivity main = AppHost.launch().get();
        AppHost.idle(Duration.ofSeconds(62));   // the one-minute round starts
        // Reads MainActivity's private uploadstuffthread by reflection; join waits up to 5 s, and
        // the thread must have ended by then.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("uploadstuffthread");
        field.setAccessible(true);
        Thread round = (Thread) field.get(main);
        round.join(5000);
        assertTrue(!round.isAlive());
    }

    @Test
    public void oneMinuteUploadsReachTheServiceAndComeBackInTheNextSync() throws Exception {
        savedLogin("s3cret");
        // What the lock jobs leave in the app's send lists: named locks, a new key, a decommissioned lock's default key,
        // a confirmed card operation and a downloaded audit event.
        byte[] key = "k3y-for-gate-03!".getBytes();
        LockLocationsDBHelper lockList = new LockLocationsDBHelper(app, "LockLocationSendList.db");
        lockList.Insert("Back gate", 44.5, 26.2, MAC3, "Staff", new byte[8], key, "Yard", "2.1", "1.7");
        lockList.Insert("Front door", 44.6, 26.3, MAC4, "", new byte[8], key, "", "2.1", "1.7");
        // InsertKeys queues a new key for MAC3, and Decommission queues MAC2 for the default key.
        lockList.InsertKeys(MAC3, key);
        lockList.Decommission(MAC2);
        CardUploadsDBHelper cardList = new CardUploadsDBHelper(app, "CardUploadSendList.db");
        // Queues a confirmed card operation for MAC1; afterwards the service holds a single 'r'
        // download.
        cardList.Insert("0A1B2C3D4E5F6071", "a", MAC1);
        HistDBHelper auditList = new HistDBHelper(app, "SendList.db", false);
        // One audit event, which reaches the service with the phone user's name added.
        auditList.Insert("0A1B2C3D4E5F6071", 3, "06-01-2024 10:00:00 GMT", "Front door", MAC1, 5L, 0L);

        AppHost.launch();
        // After 61 seconds the round runs; the test waits on the audit list, then checks that the
        // other send lists are empty too.
        AppHost.idle(Duration.ofSeconds(61));
        AppHost.waitFor(() -> auditList.size() == 0, 10);
        assertEquals(0, lockList.size());
        assertEquals(0, lockList.size_keys());
        assertEquals(0, cardList.size());

        JSONArray locks = server.table(LockWebService.LOCKS);
        // Four locks on the service: the two new MACs have joined the two that the account already
        // had.
        assertEquals(4, locks.length());
        assertEquals("Yard", row(locks, "device_mac", MAC3).getString("device_location"));
        assertEquals("6b33792d666f722d676174652d303321", row(locks, "device_mac", MAC3).getString("device_tolockkey"));
        // MAC4 was sent as Front door, and the service holds it under that name with -copy added;
        // a toast shows the new name.
        assertEquals(MAC4, row(locks, "device_name", "Front door-copy").getString("device_mac"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Front door-copy"));
        // The decommissioned MAC2 has both key fields set to the same default value.
        JSONObject store = row(locks, "device_mac", MAC2);
        assertEquals("30303030303030303030303030303030", store.getString("device_tolockkey"));
        assertEquals("30303030303030303030303030303030", store.getString("device_fromlockkey"));
        // Only one download remains on the service, an 'r' operation.
        JSONArray ops = server.table(LockWebService.DOWNLOADS);
        assertEquals(1, ops.length());
        assertEquals("r", ops.getJSONObject(0).getString("card_operation"));
        List<JSONObject> audits = server.audits();
        assertEquals(1, audits.size());
        assertEquals("Front door", audits.get(0).getString("lock_name"));
        assertEquals("0A1B2C3D4E5F6071", audits.get(0).getString("identifier_of_opening_device"));
        assertEquals("Ana Pop", audits.get(0).getString("phone_user_name"));

        // The changed tables carry new dates, so the next sync fetches them again.
        AppHost.idle(Duration.ofSeconds(61));
        // The next sync fetches the changed tables again, bringing in all four locks, the single
        // download and the renamed lock.
        AppHost.waitFor(() -> tables.GetLockDevices().size() == 4 && tables.GetDownloads().size() == 1, 10);
        assertEquals("Front door-copy", tables.GetLockDevices(MAC4).getName());
    }
}
