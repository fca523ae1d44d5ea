/*
 * Robolectric tests that attach a DeviceInfoList to a started BTLE_Service through its
 * area_device_list field and then drive the list directly. Sweeps and disconnect ticks take the
 * service as an argument. The add helper creates each lock as bindable and then moves it to the
 * state a test needs.
 */
package com.caldeza.microiqlock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DeviceInfoList, the main list of locks: states, auth stages, stale removal and the auto disconnect count. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoListTest {
    /**
     * AUTHENTICATED is a plain 5 rather than a DeviceInfoList constant; GetState must return
     * exactly this value after the authenticating stages below.
     */
    private static final int BINDABLE = DeviceInfoList.DEVICE_STATE_BINDABLE, CONNECTED = DeviceInfoList.DEVICE_STATE_CONNECTED, AUTHENTICATED = 5;
    private DeviceInfoList dil;
    private BTLE_Service svc;

    @Before
    public void setUp() {
        AppHost.prepare();
        svc = Robolectric.setupService(BTLE_Service.class);
        dil = new DeviceInfoList(RuntimeEnvironment.getApplication(), R.id.deviceName);
        svc.area_device_list = dil;
    }

    /**
     * Name and group are built from the MAC, so later checks can tell whether they stayed with
     * their own device after other locks were removed.
     */
    private BluetoothDevice add(String mac, int state) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        dil.AddItem(BINDABLE, mac, "name " + mac, d, false, "group " + mac, "");
        dil.SetState(mac, state);
        return d;
    }

    @Test
    public void authStagesMoveTheState() {
        String mac = "C4:00:00:00:00:01";
        add(mac, CONNECTED);
        // Each pair is an auth stage and the state expected right after it. Stages 2, 8 and 0x12
        // (18) give authenticated, while 1, 6 and 17 give connected, so the state can also fall
        // back from authenticated.
        int[][] stageThenState = {{1, CONNECTED}, {2, AUTHENTICATED}, {8, AUTHENTICATED}, {6, CONNECTED}, {17, CONNECTED}, {0x12, AUTHENTICATED}};
        for (int[] s : stageThenState) {
            dil.SetAuthStage(mac, s[0]);
            assertEquals("stage " + s[0], s[1], dil.GetState(mac));
        }
        dil.SetState(mac, BINDABLE);
        assertEquals("falling below connected restarts authentication", 0, dil.GetAuthStage(mac));
    }

    @Test
    public void staleLocksGoAfterFiveSweepsAndTheRestStayAligned() {
        add("C4:00:00:00:00:01", BINDABLE);
        add("C4:00:00:00:00:02", BINDABLE);
        BluetoothDevice c = add("C4:00:00:00:00:03", CONNECTED);
        // Four sweeps keep all three locks. The fifth removes lock 01 but not lock 02, and the
        // only difference between them is the AlreadyExists check on 02 in between.
        for (int i = 0; i < 4; i++) dil.RemoveStaleDevices(svc);
        assertEquals(3, dil.GetDeviceCount());
        assertTrue(dil.AlreadyExists("C4:00:00:00:00:02"));
        dil.RemoveStaleDevices(svc);
        assertEquals("only the unseen bindable lock goes", 2, dil.GetDeviceCount());
        assertEquals(2, dil.getCount());
        // Lock 02 is now at index 0 and lock 03 has moved from index 2 to 1; its name, group and
        // state, read by device and by index, show that the list's data shifted together.
        assertEquals("C4:00:00:00:00:02", dil.getItem(0));
        assertEquals("name C4:00:00:00:00:03", dil.Get_Device_Name(c));
        assertEquals("group C4:00:00:00:00:03", dil.Get_Device_Group(c));
        assertEquals(CONNECTED, dil.GetState(1));
        dil.SetState("C4:00:00:00:00:03", BINDABLE);
        // By now lock 02 has gone two sweeps since its check and stays; GetState gives -1 for a
        // MAC that is no longer listed.
        dil.RemoveStaleDevices(svc);
        assertEquals("a lock that dropped from connected and was not seen since goes at the next sweep",
                Arrays.asList(-1, BINDABLE), Arrays.asList(dil.GetState("C4:00:00:00:00:03"), dil.GetState("C4:00:00:00:00:02")));
    }

    @Test
    public void authenticatedLocksDisconnectAfterTwentySeconds() {
        List<String> log = BLE_RegulatorTest.record(svc);
        BluetoothGatt a = BLE_RegulatorTest.link(svc, "C4:00:00:00:00:01"), b = BLE_RegulatorTest.link(svc, "C4:00:00:00:00:02");
        shadowOf(a).notifyConnection("C4:00:00:00:00:01");
        add("C4:00:00:00:00:01", CONNECTED);
        dil.SetAuthStage("C4:00:00:00:00:01", 2);
        for (int i = 0; i < 19; i++) dil.DisconnectDevicesAfterAWhile(svc);
        dil.KeepLockFromDisconnectingOnce(a.getDevice());
        add("C4:00:00:00:00:02", CONNECTED);
        dil.SetAuthStage("C4:00:00:00:00:02", 2);
        dil.Set_ActionWasSent("C4:00:00:00:00:02", true);
        // Lock a gets 38 ticks in all, yet nothing is logged until the next one. That fits only if
        // KeepLockFromDisconnectingOnce restarted a's count: the next tick is a's twentieth since
        // that call and b's twentieth since it was added.
        for (int i = 0; i < 19; i++) dil.DisconnectDevicesAfterAWhile(svc);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.isEmpty());
        dil.DisconnectDevicesAfterAWhile(svc);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a: disconnected; b, sent an action: the restart request first", Arrays.asList("disconnected", "rd"), log);
    }
}
