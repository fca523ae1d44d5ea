/*
 * Runs the whole app under Robolectric against a LockWebService loaded from an account stub and
 * one or two StandInLock objects. It follows card operations and firmware files from their source
 * to a lock and back to the service. start() launches with a saved login, waits for the account's
 * two card operations to reach the local tables, powers the lock on, turns scanning on and
 * connects with a long press. firmware() places both firmware files in the app's folder with
 * chosen versions. Other tests call Database_Helper directly, or seed the local tables and open
 * the assignment dialog with no web service started.
 */
package com.caldeza.microiqlock;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Random;

import lock.StandInLock;
import webservice.LockWebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card operations and firmware sent to locks, the versions reported to the web service, and the locks still to be updated. */
@RunWith(RobolectricTestRunner.class)
public class CardAndFirmwareJobsTest {
    static final String MAC1 = "C0:4D:49:51:00:01", MAC2 = "C0:4D:49:51:00:02";
    static final byte[] STORE_ROOM_KEY = HexFormat.of().parseHex("00112233445566778899aabbccddeeff");
    final Application app = RuntimeEnvironment.getApplication();
    final LocalTablesDBHelper tables = new LocalTablesDBHelper(app, "LocalTables.db");
    LockWebService server;
    StandInLock lock;
    MainActivity main;

    @After
    public void stopService() {
        // server stays null in tests that never start a service, and the guard keeps @After from
        // failing there.
        if (server != null) server.stop();
    }

    /** The app started against the web service with a saved login and synced, then the lock near holding lockKey, scanning on. */
    void start(String mac, byte[] lockKey) throws Exception {
        server = new LockWebService("stubs/webservice/account.json");
        AppHost.returningUser(server.start(), "s3cret");
        lock = new StandInLock(mac);
        // The lock gets a copy, so nothing done to lock.key can alter the static array that every
        // test shares.
        lock.key = lockKey.clone();
        main = AppHost.launch().get();
        // Waiting for both downloads before the lock is powered on means the card operations are
        // already stored locally when the connection happens.
        AppHost.waitFor(() -> tables.GetDownloads().size() == 2, 10);
        lock.powerOn();
        AppHost.idle(Duration.ofSeconds(1));
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
        AppHost.connect(main);
    }

    /** The touchpad and main chip files where the app looks for them, each with its size and version, big-endian, in its header. */
    static void firmware(int psocVersion, int nordicVersion) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "caldeza_app");
        dir.mkdirs();
        // The filler bytes come from fixed seeds, so the files are the same on every run; only the
        // header fields are overwritten. For example, 0x0106 lands as bytes 01 06 at offset 4 of
        // the touchpad file, because ByteBuffer is big-endian by default.
        byte[] psoc = new byte[40], nordic = new byte[50];
        new Random(1).nextBytes(psoc);
        new Random(2).nextBytes(nordic);
        ByteBuffer.wrap(psoc).putInt(0, psoc.length).putShort(4, (short) psocVersion);
        ByteBuffer.wrap(nordic).putInt(4, nordic.length).putShort(8, (short) nordicVersion);
        Files.write(new File(dir, "LowPowerCapsenseChip_G2.bin").toPath(), psoc);
        Files.write(new File(dir, "lock_project_G2.bin").toPath(), nordic);
    }

    @Test
    public void cardOperationsFromTheServiceReachTheirLockAndAreDeletedThereOnceConfirmed() throws Exception {
        start(MAC1, StandInLock.DEFAULT_KEY);   // Front door: one operation names its address, the other its name in a list
        // The downloads table empties as the operations are sent; the lock's confirmations then
        // wait in CardUploadSendList, two rows, until they are uploaded and removed.
        AppHost.waitFor(() -> tables.GetDownloads().isEmpty(), 10);
        assertTrue(lock.cards.contains("0A1B2C3D4E5F6071"));
        CardUploadsDBHelper confirmed = new CardUploadsDBHelper(app, "CardUploadSendList.db");
        assertEquals(2, confirmed.size());

        // More than a minute of main-looper time passes before the confirmations are expected to
        // be uploaded and the service's downloads table to be empty.
        AppHost.idle(Duration.ofSeconds(61));
        AppHost.waitFor(() -> confirmed.size() == 0, 10);
        assertEquals(0, server.table(LockWebService.DOWNLOADS).length());
    }

    @Test
    public void newerFirmwareIsSentToTheLockAndItsReportedVersionsReachTheService() throws Exception {
        firmware(0x0106, 0x0204);
        start(MAC2, STORE_ROOM_KEY);   // it runs touchpad 1.05 and main chip 2.03; the service has 1.7 and 2.1
        AppHost.waitFor(() -> lock.psoc.version == 0x0106 && lock.nordic.version == 0x0204, 20);
        // Row 1 of the service's lock table is taken as the store room lock. The versions asserted
        // there are the ones the lock ran when it connected, not the versions of the files sent to
        // it.
        JSONObject store = server.table(LockWebService.LOCKS).getJSONObject(1);
        assertEquals("1.05", store.getString("device_psocver"));
        assertEquals("2.03", store.getString("device_nordicver"));
        assertEquals("1.05", tables.GetLockDevices(MAC2).getPSOCVer());
        assertEquals("2.03", tables.GetLockDevices(MAC2).getNordicVer());
    }

    @Test
    public void aVersionReportSucceedsOnlyForALockTheServiceKnows() throws Exception {
        server = new LockWebService("stubs/webservice/account.json");
        new TinyDB(app).putString("dbString", server.start());
        Database_Helper web = new Database_Helper(app);
        // UpdateFWVersion returns true for a MAC the account knows and false for one it does not.
        assertTrue(web.UpdateFWVersion("1.08", false, MAC2, "owner@example.com", "s3cret"));
        assertFalse(web.UpdateFWVersion("2.05", true, "C0:4D:49:51:00:0F", "owner@example.com", "s3cret"));
    }

    @Test
    public void firmwareOfTheVersionTheLockRunsIsNotSent() throws Exception {
        firmware(0x0105, 0x0203);
        start(MAC2, STORE_ROOM_KEY);
        AppHost.idle(Duration.ofSeconds(5));
        // The stored sizes differ from the 40 and 50 bytes of the written files, so seeing them
        // unchanged shows that neither file was transferred.
        assertEquals(500, lock.psoc.storedSize);
        assertEquals(1000, lock.nordic.storedSize);
    }

    @Test
    public void firmwareReachesASecondLockWhenTheFirstRunsItAlready() throws Exception {
        firmware(0x0105, 0x0203);
        start(MAC1, StandInLock.DEFAULT_KEY);   // Front door runs both files' versions
        StandInLock store = new StandInLock(MAC2);
        store.key = STORE_ROOM_KEY.clone();
        store.psoc.version = store.psoc.storedVersion = 0x0104;
        store.nordic.version = store.nordic.storedVersion = 0x0202;
        store.powerOn();
        ListView list = main.findViewById(R.id.listView1);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 5);
        // A long press on row 1 connects the second lock; the final check shows the first lock
        // stays connected meanwhile.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        AppHost.waitFor(() -> store.psoc.version == 0x0105 && store.nordic.version == 0x0203, 20);
        assertTrue(lock.connected());
    }

    @Test
    public void locksToBeUpdatedListsTheLocksWithCardOperationsStillPending() throws Exception {
        byte[] key = "instance-0000001".getBytes();   // with the default key rules, also the key derived for each lock
        ArrayList<CardDownloadClass> ops = new ArrayList<>();
        for (String[] lock : new String[][]{{"Front door", "Lobby", MAC1}, {"Store room", "Basement", MAC2}}) {
            LockLocationsClass plate = new LockLocationsClass();
            plate.setName(lock[0]);
            plate.setLocation(lock[1]);
            plate.setMac(lock[2]);
            plate.setInstanceID(key);
            plate.setLockKey(key);
            tables.PutLockInLocalDB(plate);
            CardDownloadClass op = new CardDownloadClass();
            op.setCardID("0A1B2C3D4E5F6071");
            op.setOp("a");
            op.setTarget(lock[2]);
            ops.add(op);
        }
        tables.InsertDownloads(ops);
        // Store room's confirmation means only Front door still has a pending operation, so the
        // dialog should list exactly one row.
        new CardUploadsDBHelper(app, "CardUploadSendList.db").Insert("0A1B2C3D4E5F6071", "a", MAC2);   // Store room confirmed it
        new TinyDB(app).putString("dbString", "http://127.0.0.1:1/");
        main = AppHost.launch().get();
        // A real-time pause, because background threads run on the real clock while the looper
        // only advances when idled.
        Thread.sleep(500);

        shadowOf(main).clickMenuItem(R.id.action_assignment);
        // The dialog's rows show each lock's name in text1 and its location in text2.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_instructions);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Front door", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Lobby", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
