/*
 * Drives Authentication through the per-device stage values kept in a DeviceInfoList, with a local
 * tables database supplying alternate keys. Each test sends the requests Authentication builds and
 * feeds back the replies a lock holding a given key would give. It then checks the stage, the
 * device state and the key now held for the device. The tests cover a correct exchange, a wrong
 * key, an "rx" reply, and repeated "ru0" replies that retry, switch keys and finally give up.
 */
package com.caldeza.microiqlock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Authentication's stage machine, answered as a lock holding the given key would answer. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private static final String MAC = "C4:00:00:00:00:07";
    /**
     * This key is 20 bytes long; aes() uses only its first 16, as AES-128 needs.
     */
    private static final byte[] DEFAULT_KEY = "12345678901234567890".getBytes();
    /**
     * The challenge is 16 characters, exactly one AES block, so NoPadding accepts it and the
     * expected a3 request is 2 + 16 = 18 characters.
     */
    private static final String LOCK_CHALLENGE = "0123456789abcdef";
    private final Authentication auth = new Authentication();
    private DeviceInfoList dil;
    private BluetoothDevice dev;
    private LocalTablesDBHelper tables;

    @Before
    public void setUp() {
        dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        dil = new DeviceInfoList(RuntimeEnvironment.getApplication(), R.id.deviceName);
        dil.AddItem(DeviceInfoList.DEVICE_STATE_CONNECTED, MAC, "lock", dev, false, "", "");
        dil.SetAuthKeyDevice(dev, DEFAULT_KEY);
        // The instance id given here is the key the tests later expect as the alternate key of a
        // lock that is not in the local database.
        tables = LockKeyRulesTest.tables("IIIIIIIIIIIIIIII", LockKeyRulesTest.hex("A0340E142F4991D7C39F7F2044B543E8"));
    }

    /**
     * ISO-8859-1 maps each byte to one char and back, so the ciphertext survives the trip through
     * String unchanged; the text must be a whole number of 16-byte blocks because NoPadding adds
     * none.
     */
    private static String aes(byte[] key, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return new String(c.doFinal(text.getBytes(ISO_8859_1)), ISO_8859_1);
    }

    private boolean lockSays(String reply) {
        return auth.CheckAuthenticationResponse(dil, dev, reply.getBytes(ISO_8859_1), tables, RuntimeEnvironment.getApplication(), tables);
    }

    private int stage() {
        return dil.GetAuthStage(MAC);
    }

    @Test
    public void rightRepliesAuthenticate() throws Exception {
        String a1 = auth.AuthenticateStart(dil, dev);
        // "a1" plus a 16-character challenge makes 18; the right answer is that challenge
        // encrypted under the device key, prefixed "ra".
        assertEquals(18, a1.length());
        assertTrue(a1.startsWith("a1"));
        assertTrue(lockSays("ra" + aes(DEFAULT_KEY, a1.substring(2))));
        assertEquals(1, stage());
        String a2 = auth.AuthenticateStageResponse(dil, dev);
        assertTrue(a2.startsWith("a2") && a2.length() == 18);
        assertTrue(lockSays("rb" + LOCK_CHALLENGE));
        assertEquals(2, stage());
        assertEquals(5, dil.GetState(MAC));
        assertEquals("a3" + aes(DEFAULT_KEY, LOCK_CHALLENGE), auth.AuthenticateStageResponse(dil, dev));
        assertEquals(3, stage());
        assertFalse("ra counts only in stage 0", lockSays("ra" + aes(DEFAULT_KEY, a1.substring(2))));
    }

    @Test
    public void wrongReplyGetsAWrongAnswer() throws Exception {
        String a1 = auth.AuthenticateStart(dil, dev);
        assertTrue(lockSays("ra" + aes("another key 4567".getBytes(), a1.substring(2))));
        // A wrong answer still counts as a handled reply (true), but it sends the stage to 17 and
        // keeps the state at connected; the exchange then runs on through 18 and 19 without
        // yielding the right a3.
        assertEquals(17, stage());
        assertEquals(DeviceInfoList.DEVICE_STATE_CONNECTED.intValue(), dil.GetState(MAC));
        assertTrue(auth.AuthenticateStageResponse(dil, dev).startsWith("a2"));
        assertTrue(lockSays("rb" + LOCK_CHALLENGE));
        assertEquals(18, stage());
        assertNotEquals("a3" + aes(DEFAULT_KEY, LOCK_CHALLENGE), auth.AuthenticateStageResponse(dil, dev));
        assertEquals(19, stage());
    }

    @Test
    public void rxMeansAlreadyAuthenticated() {
        // "rx" with no a1 sent first lands on the same stage 2 and state 5 that a full exchange
        // reaches after "rb".
        assertTrue(lockSays("rx"));
        assertEquals(2, stage());
        assertEquals(5, dil.GetState(MAC));
    }

    @Test
    public void ruRetriesThenTriesTheAlternateKeyThenGivesUp() {
        LockLocationsClass stored = new LockLocationsClass();
        stored.setMac(MAC);
        stored.setInstanceID(LockKeyRulesTest.hex("B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"));
        tables.PutLockInLocalDB(stored);
        // From stage 2, four "ru0" replies: the first retries with the default key, the second
        // switches to the stored lock's instance id, the third stays at stage 6, and the fourth
        // gives up at stage 8.
        dil.SetAuthStage(MAC, 2);
        assertTrue(lockSays("ru0"));
        assertEquals(6, stage());
        assertEquals(DeviceInfoList.DEVICE_STATE_CONNECTED.intValue(), dil.GetState(MAC));
        assertArrayEquals(DEFAULT_KEY, dil.GetAuthKeyDevice(dev));
        assertTrue(lockSays("ru0"));
        assertEquals(6, stage());
        assertArrayEquals("the stored lock's derived key", stored.getInstanceID(), dil.GetAuthKeyDevice(dev));
        assertTrue(lockSays("ru0"));
        assertEquals(6, stage());
        assertTrue(lockSays("ru0"));
        assertEquals(8, stage());
    }

    @Test
    public void alternateKeyOfAnUnknownLockOrBackToTheDefault() {
        lockSays("ru0");
        lockSays("ru0");
        assertArrayEquals("unknown lock: key from the instance id", LockKeyRulesTest.hex("A0340E142F4991D7C39F7F2044B543E8"), dil.GetAuthKeyDevice(dev));
        // retried_before and try_alternate make the first ru0 a retry and the second a key switch;
        // once both are false again, the switch goes from the current alternate key back to
        // DEFAULT_KEY.
        auth.retried_before = false; // as on the next connection
        auth.try_alternate = false;
        lockSays("ru0");
        lockSays("ru0");
        assertArrayEquals("a lock's own key falls back to the default", DEFAULT_KEY, dil.GetAuthKeyDevice(dev));
    }

    @Test
    public void anotherLocksSessionRetriesAndSwitchesKeyAfresh() {
        lockSays("ru0");
        lockSays("ru0");   // this lock went on with its alternate key
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:00:00:00:00:08");
        dil.AddItem(DeviceInfoList.DEVICE_STATE_CONNECTED, other.getAddress(), "other", other, false, "", "");
        dil.SetAuthKeyDevice(other, DEFAULT_KEY);
        // Both flags sit on the one Authentication object, so this checks that a session with a
        // second device begins with a retry again instead of carrying over the first lock's key
        // switch.
        auth.AuthenticateStart(dil, other);
        byte[] ru0 = "ru0".getBytes(ISO_8859_1);
        auth.CheckAuthenticationResponse(dil, other, ru0, tables, RuntimeEnvironment.getApplication(), tables);
        assertArrayEquals("a retry first", DEFAULT_KEY, dil.GetAuthKeyDevice(other));
        auth.CheckAuthenticationResponse(dil, other, ru0, tables, RuntimeEnvironment.getApplication(), tables);
        assertEquals(6, dil.GetAuthStage(other.getAddress()));
        assertArrayEquals("then the alternate key", LockKeyRulesTest.hex("A0340E142F4991D7C39F7F2044B543E8"), dil.GetAuthKeyDevice(other));
    }
}
