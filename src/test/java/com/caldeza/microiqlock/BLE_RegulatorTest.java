/*
 * Exercises the message regulator of BTLE_Service through Robolectric's Bluetooth shadows. link()
 * connects the service to a device that offers the lock service with a write and a notify
 * characteristic. send() queues a message, reply() injects a notification from the lock, and
 * tick() calls One_Second_Events once per simulated second. record() turns what the service posts
 * to its main handler into strings, so each test asserts the exact order of sends, toasts, errors
 * and disconnections. The main looper is idled after each step so that posted messages arrive
 * before the next assertion.
 */
package com.caldeza.microiqlock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The regulator that BTLE_Service sends every lock message through, driven as the app drives it. */
@RunWith(RobolectricTestRunner.class)
public class BLE_RegulatorTest {
    static final UUID SVC = UUID.fromString("20dd0000-655a-4b76-a76e-1f093c19482c");
    static final UUID TO = UUID.fromString("20dd0001-655a-4b76-a76e-1f093c19482c");
    static final UUID FROM = UUID.fromString("20dd0002-655a-4b76-a76e-1f093c19482c");
    private BTLE_Service svc;
    private DeviceInfoList dil;
    private List<String> log;

    /** Records what the service reports to its main handler: written messages, toasts, errors, disconnections. */
    static List<String> record(BTLE_Service svc) {
        List<String> log = new ArrayList<>();
        svc.setMainHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // The "sent" bytes are decoded as ISO-8859-1 so they compare equal to the strings
                // that were passed to send().
                if (m.what == BTLE_Service.MSG_WROTE_CHARACTERISTIC) log.add(new String(m.getData().getByteArray("sent"), ISO_8859_1));
                if (m.what == BTLE_Service.MSG_DO_TOAST) log.add("toast:" + m.getData().getString("totoast"));
                if (m.what == BTLE_Service.MSG_DEVICE_DISCONNECTED) log.add("disconnected");
                if (m.what == 11) log.add("error");
            }
        });
        return log;
    }

    /**
     * Connects the service to a device that offers the lock service. The shadow stays "unconnected", so a disconnect()
     * gives no callback: Robolectric would run it inside disconnect(), where a phone runs it later.
     */
    static BluetoothGatt link(BTLE_Service svc, String mac) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        svc.StartConnect(d);
        // The shadow lists every gatt opened for the device; the first one is taken as the one
        // StartConnect just opened.
        BluetoothGatt g = shadowOf(d).getBluetoothGatts().get(0);
        BluetoothGattService s = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(TO, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        s.addCharacteristic(new BluetoothGattCharacteristic(FROM, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(g).addDiscoverableService(s);
        g.discoverServices();
        // Idling runs what the connect and the discovery posted to the main looper, so the link is
        // complete before anything is sent.
        shadowOf(Looper.getMainLooper()).idle();
        return g;
    }

    @Before
    public void setUp() {
        AppHost.prepare();
        svc = Robolectric.setupService(BTLE_Service.class);
        dil = new DeviceInfoList(RuntimeEnvironment.getApplication(), R.id.deviceName);
        // The service reads device state from area_device_list, so the test injects its own list
        // and can inspect it.
        svc.area_device_list = dil;
        log = record(svc);
    }

    private void reply(BluetoothGatt g, String s) {
        BluetoothGattCharacteristic c = g.getService(SVC).getCharacteristic(FROM);
        c.setValue(s.getBytes(ISO_8859_1));
        // The callback is called directly, as the Bluetooth stack would on a notification; idling
        // then lets the service's handling reach the log.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(BluetoothGatt g, String msg, String lookFor, String done) {
        svc.SendMessageToDeviceRegulator(g.getDevice(), msg, lookFor, done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Each call stands for one second passing, and the regulator counts its timeouts in
            // these calls.
            svc.One_Second_Events(dil);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void queuedMessagesWaitForTheReplyLookedFor() {
        BluetoothGatt g = link(svc, "C4:00:00:00:00:01");
        send(g, "a1", "ra", "");
        send(g, "b1", "", "");
        send(g, "c1", "", "All sent");
        // b1 and c1 stay queued while a1 waits for its "ra" reply; once released, the done text
        // "All sent" is shown as a toast after c1.
        assertEquals(Collections.singletonList("a1"), log);
        reply(g, "rz");
        assertEquals("a mismatching reply releases nothing", Collections.singletonList("a1"), log);
        reply(g, "ra0123");
        assertEquals("the matching reply sends the queue on; messages that look for nothing go as soon as written",
                Arrays.asList("a1", "b1", "c1", "toast:All sent"), log);
    }

    @Test
    public void resendsAfterTheTimeoutAndGivesUpAfterTheTries() {
        BluetoothGatt g1 = link(svc, "C4:00:00:00:00:01"), g2 = link(svc, "C4:00:00:00:00:02");
        send(g1, "a1", "ra", "");
        send(g1, "q1", "", "");
        send(g2, "z2", "", "");
        // Trace: a1 goes out at tick 0 and is resent at ticks 3, 6, 9 and 12, giving 5 copies; by
        // tick 15 the regulator gives up. z2 appears only after that, so one device's unanswered
        // message also holds back other devices' messages.
        tick(2);
        assertEquals(1, Collections.frequency(log, "a1"));
        tick(1);
        assertEquals("resent once the 2 s timeout has passed", 2, Collections.frequency(log, "a1"));
        tick(9);
        assertEquals(5, Collections.frequency(log, "a1"));
        log.clear();
        tick(3);
        assertEquals("after 5 tries: error, the device's queue dropped, the other device's message sent",
                Arrays.asList("toast:The sequence of messages to the lock failed. The lock will disconnect.", "error", "z2"), log);
    }

    @Test
    public void xxHasTwiceTheTimeout() {
        BluetoothGatt g = link(svc, "C4:00:00:00:00:01");
        send(g, "xx", "rx", "");
        // With the timeout doubled to 4 s, the resend of xx comes on the fifth tick instead of the
        // third.
        tick(4);
        assertEquals(Collections.singletonList("xx"), log);
        tick(1);
        assertEquals(Arrays.asList("xx", "xx"), log);
    }

    @Test
    public void emptyingOneDeviceKeepsTheOthersMessages() {
        BluetoothGatt g1 = link(svc, "C4:00:00:00:00:01"), g2 = link(svc, "C4:00:00:00:00:02");
        dil.AddItem(DeviceInfoList.DEVICE_STATE_CONNECTED, "C4:00:00:00:00:01", "one", g1.getDevice(), false, "", "");
        // The device is registered and its Nordic-code flag set so the test can see
        // Empty_Message_Queue clear the flag as well.
        dil.SetNordicCodeSending(g1.getDevice(), true);
        send(g1, "a1", "ra", "");
        send(g1, "q1", "", "");
        send(g2, "z2", "", "");
        send(g1, "r1", "", "");
        svc.Empty_Message_Queue(dil, g1.getDevice());
        shadowOf(Looper.getMainLooper()).idle();
        // a1 was already written; the q1 and r1 queued behind it for g1 are dropped, while g2's
        // z2, which sat between them, goes out at once. The late "ra" and 20 ticks then bring
        // neither a resend nor the dropped messages.
        assertEquals(Arrays.asList("a1", "z2"), log);
        assertEquals(false, dil.GetNordicCodeSending(g1.getDevice()));
        reply(g1, "ra");
        tick(20);
        assertEquals("nothing is left in flight or queued", Arrays.asList("a1", "z2"), log);
    }

    @Test
    public void aDiscoveryQueuedNextAfterAPurgeIsCarriedOutNotWritten() {
        BluetoothGatt g1 = link(svc, "C4:00:00:00:00:01"), g2 = link(svc, "C4:00:00:00:00:02");
        send(g1, "a1", "ra", "");
        send(g2, "DISCOVERSERVICES", "", "");
        send(g2, "z2", "", "");
        // The purge leaves DISCOVERSERVICES first in line; it is carried out as a discovery on g2
        // rather than logged as a written message, and z2 follows only after the discovery
        // callback.
        svc.Empty_Message_Queue(dil, g1.getDevice());
        // Robolectric reports the discovery inside discoverServices(); a phone reports it once the call has returned
        shadowOf(g2).getGattCallback().onServicesDiscovered(g2, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("services discovered, then the next message sent", Arrays.asList("a1", "z2"), log);
    }
}
