/*
 * Runs a challenge-response exchange with a lock over Bluetooth, keeping each device's progress as
 * a stage number in DeviceInfoList. AuthenticateStart sends an "a1" challenge of random bytes, and
 * CheckAuthenticationResponse checks the lock's "ra" AES answer against it, encrypts the lock's
 * "rb" challenge, and handles "rx" and "ru" replies. AuthenticateStageResponse then builds the
 * "a2" and "a3" messages from the stage. Stages 17, 18 and 19 share their low four bits with 1, 2
 * and 3 but carry the 0x10 bit: they mark a failed check that still runs the later steps, with
 * random bytes in place of the real answer. The two retry flags are one pair for all devices, not
 * kept per device.
 */
package com.caldeza.microiqlock;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Authentication {
    /**
     * Length in bytes of the challenge, of the single AES block and of the key slice, since
     * AES-128 takes a 16-byte key.
     */
    private final int KEYSIZE = 16;
    private static final String TAG = "MicroIQ_Authentication";
    /**
     * Per-device "a3" payload worked out on the "rb" reply and read by AuthenticateStageResponse;
     * entries are only ever replaced in this class.
     */
    private HashMap<BluetoothDevice,String> encoded_strings;
    /**
     * retried_before and try_alternate step through the "ru" retry ladder, shared by every device
     * this instance serves.
     */
    boolean retried_before;
    boolean try_alternate;

    Authentication(){
        retried_before=false;
        try_alternate=false;
        encoded_strings = new HashMap<>();
    }

    /**
     * Each char holds a value from 0 to 255 taken from SecureRandom, so its UTF-16LE encoding is
     * that value followed by a 0 byte, which the stage-1 check relies on.
     */
    private String GenerateRandomString(){
        // Generate random string of KEYSIZE characters, each 0-255
        StringBuilder stringBuilder = new StringBuilder();
        Random rand = new SecureRandom();
        int int_random;
        for(int i=0;i<KEYSIZE;i++) {
            int_random = rand.nextInt(256)&0xFF;
            stringBuilder.append((char)int_random);
        }
        return stringBuilder.toString();
    }


    String AuthenticateStart(DeviceInfoList dil, BluetoothDevice btdev) {
        if (dil.GetAuthStage(btdev.getAddress()) != 6) {
            // A new session, not a retry (stage 6): start with fresh retry flags
            retried_before = false;
            try_alternate = false;
        }
        // The challenge is stored per device so that CheckAuthenticationResponse can later compare
        // the lock's "ra" answer with its encryption.
        String rand_string = GenerateRandomString();
        dil.SetAuthenticationBuffer(btdev,rand_string);
        Log.e(TAG,"Sending Auth Stage 1");
        return "a1" + dil.GetAuthenticationBuffer(btdev);
    }

    /**
     * Encrypts one 16-byte block with AES in ECB mode without padding, using the first 16 key
     * bytes; copyOfRange pads a shorter key with zeros. Input whose length is not a multiple of 16
     * makes doFinal throw, and any exception is logged and yields null.
     */
    private byte[] Encrypt (byte[] strToEncrypt, byte[] secret_key)
    {
        byte[] key = Arrays.copyOfRange(secret_key, 0, KEYSIZE);

        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = null;

        try
        {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(strToEncrypt);
        }
        catch (Exception e)
        {
            // REWORK STRING RETURN TO ERROR CODE
            Log.e(TAG, "Key Exception. Error: "+e.getMessage());
        }

        return null;
    }

    /**
     * Dispatches on the first two bytes of b, 'r' plus a letter, and returns true when b was one
     * of the four authentication replies, false otherwise; b needs at least two bytes, and the
     * "ra" and "ru" checks also read from b[2] on.
     */
    boolean CheckAuthenticationResponse(DeviceInfoList dil, BluetoothDevice btdev, byte[] b,
                                        LocalTablesDBHelper SettingsDB, Context cont,
                                        LocalTablesDBHelper locksDB) {
        boolean did_auth_reply = false;
        // "rx" response: move to stage 2
        if (b[0] == 0x72 && b[1] == 0x78) {
            // Jumping straight to stage 2 makes the next AuthenticateStageResponse skip "a2" and
            // send "a3".
            dil.SetAuthStage(btdev.getAddress(), 2);
            did_auth_reply = true;
            return(did_auth_reply);
        }

        // "ra" response
        // Authentication stage 1
        if (b[0] == 0x72 && b[1] == 0x61 && dil.GetAuthStage(btdev.getAddress()) == 0) {
            Log.e(TAG, "Receiving Auth Stage 1");
            // Take the low byte of each character of the challenge sent in stage 1
            byte[] enc_input = new byte[dil.GetAuthenticationBuffer(btdev).length()];
            for (int i = 0; i < dil.GetAuthenticationBuffer(btdev).length(); i++) {
                enc_input[i] = (byte) dil.GetAuthenticationBuffer(btdev).getBytes(StandardCharsets.UTF_16LE)[i * 2];
            }

            enc_input = Arrays.copyOfRange(enc_input, 0, KEYSIZE);
            byte[] encoded_bytes = Encrypt(enc_input, dil.GetAuthKeyDevice(btdev));

            boolean first_random_valid = true;
            for (int i = 0; i < KEYSIZE; i++) {
                if (encoded_bytes != null) {
                    // The lock's answer must match all 16 encrypted bytes at b[2] to b[17]; a null
                    // result from Encrypt also counts as a mismatch.
                    if (encoded_bytes[i] != b[i+2]) {
                        first_random_valid = false;
                        break;
                    }
                }else{
                    first_random_valid=false;
                    break;
                }
            }
            if (first_random_valid) {
                did_auth_reply = true;
                dil.SetAuthStage(btdev.getAddress(), 1);
            } else {
                did_auth_reply = true;
                // 17 is 0x11: the low nibble 1 lets "a2" and "rb" proceed as usual, while the 0x10
                // bit makes the "rb" branch store random bytes instead of a real answer.
                dil.SetAuthStage(btdev.getAddress(), 17);
            }
            return(did_auth_reply);
        }


        // "rb" response
        // Authentication stage 2
        if (b[0] == 0x72 && b[1] == 0x62 && (dil.GetAuthStage(btdev.getAddress()) & 0x0F)  == 1) {
            if (dil.GetAuthStage(btdev.getAddress()) == 1) {
                // copyOfRange pads with zeros past the end of b; only b[2] to b[17] is then kept
                // as the block to encrypt.
                byte[] enc_input = Arrays.copyOfRange(b, 2, 34);
                enc_input = Arrays.copyOfRange(enc_input, 0, KEYSIZE);
                byte[] encoded_bytes = Encrypt(enc_input, dil.GetAuthKeyDevice(btdev));
                StringBuilder binary_string = new StringBuilder(KEYSIZE);
                if (encoded_bytes!=null) {
                    for (int i = 0; i < KEYSIZE; i++) {
                        // Masking with 0xFF turns each signed byte into a char from 0 to 255, e.g.
                        // byte -56 becomes char 0xC8.
                        binary_string.append((char) (encoded_bytes[i] & 0xFF));
                    }
                    encoded_strings.put(btdev, binary_string.toString());
                    dil.SetAuthStage(btdev.getAddress(), 2);
                    dil.notifyDataSetChanged();
                }else{
                    // A failed encryption marks the check as failed and leaves this device's
                    // stored payload unchanged.
                    dil.SetAuthStage(btdev.getAddress(), 17);
                    did_auth_reply = true;
                    return(did_auth_reply);
                }
            } else {
                // After a failed "ra" check the "a3" payload is 16 random chars; stage 18 keeps
                // low nibble 2, so "a3" is still sent.
                encoded_strings.put(btdev, GenerateRandomString());
                dil.SetAuthStage(btdev.getAddress(), 18);
                dil.notifyDataSetChanged();
            }
            did_auth_reply = true;
            Log.e(TAG,"Receiving Auth Stage 2");
            return(did_auth_reply);
        }


        // "ru" response: retry, switch to the other key, or give up
        if (b[0] == 0x72 && b[1] == 0x75) {
            Log.w(TAG,String.format("Authentication State is now:%x", b[0]));
            // With b[2] equal to ASCII '0', successive "ru" replies go: first, stage 6 and
            // retried_before set; second, stage 6 with the key swapped and try_alternate set;
            // third, stage 6 again; fourth, stage 8. Any other b[2] changes no stage but still
            // returns true.
            if ((b[2] == 0x30) && (retried_before!=true)&(try_alternate!=true)) {
                dil.SetAuthStage(btdev.getAddress(), 6);
                retried_before = true;
            }else if ((b[2] == 0x30)&&(try_alternate != true)){
                dil.SetAuthStage(btdev.getAddress(), 6);
                retried_before = false;
                try_alternate = true;
                // Check to see if we can set the auth key here.
                byte [] compare_key = "12345678901234567890".getBytes();
                if (Arrays.equals(dil.GetAuthKeyDevice(btdev),compare_key)){// Using the default key: switch to the lock's stored key
                    // When no stored record exists for this MAC, a new one carrying the MAC and
                    // the settings' instance ID is passed to getLockKeys, and the first key it
                    // returns is used.
                    LockLocationsClass llc = locksDB.GetLockDevices(btdev.getAddress());
                    if(llc==null){
                        llc = new LockLocationsClass();
                        llc.setMac(btdev.getAddress());
                        llc.setInstanceID(SettingsDB.GetSettings().getInstanceID());
                        Log.e(TAG,"Null lock retrieved while trying to get the alternate keys.");
                    }
                    dil.SetAuthKeyDevice(btdev, new Database_Helper(cont).getLockKeys(locksDB,llc).get(0));
                }else{
                    // Going back to the fixed byte string means each swap toggles between the two
                    // keys.
                    dil.SetAuthKeyDevice(btdev, "12345678901234567890".getBytes());
                }
            } else if ((b[2] == 0x30) && (retried_before != true)) {
                dil.SetAuthStage(btdev.getAddress(), 6);
                retried_before = true;
            } else if (b[2] == 0x30) {
                dil.SetAuthStage(btdev.getAddress(), 8);
            }
            did_auth_reply = true;

            return (did_auth_reply);
        }

        return(did_auth_reply);
    }

    // Builds the next outgoing authentication message for the current stage.
    String AuthenticateStageResponse(DeviceInfoList dil, BluetoothDevice btdev) {
        String message = "";
        // Stages 1 and 17 send "a2" with a new random challenge; the stage is left as is here, and
        // the lock's "rb" reply moves it.
        if ((dil.GetAuthStage(btdev.getAddress()) & 0x0F)  == 1) {
            Log.e(TAG,"Sending Auth Stage 2");
            String rand_string = GenerateRandomString();
            message+= "a2" + rand_string;
            return(message);
        }
        if ((dil.GetAuthStage(btdev.getAddress()) & 0x0F) == 2) {
            Log.e(TAG,"Sending Auth Stage 3");
            // The increment turns 2 into 3 and 18 into 19, so the low nibble leaves 2 and "a3" is
            // built only once per pass.
            dil.SetAuthStage(btdev.getAddress(),
                    (dil.GetAuthStage(btdev.getAddress()) + 1));
            if (encoded_strings.containsKey(btdev)) {
                message += "a3" + encoded_strings.get(btdev);
            }else{
                // Fallback payload when no "rb" answer has been stored for this device.
                message += "a3" + "0000000000000000";
            }
            return(message);
        }
        return(message);
    }

    /**
     * Resetting to 0 makes the next "ra" reply be checked as stage 1 and makes AuthenticateStart
     * reset the retry flags.
     */
    void ClearAuthentication(DeviceInfoList dil,BluetoothDevice btdev){
        // If there is a pending authentication packet, but we are trying to authenticate
        // again. We need to throw away the old authentication.
        dil.SetAuthStage(btdev.getAddress(),0);
    }
}
