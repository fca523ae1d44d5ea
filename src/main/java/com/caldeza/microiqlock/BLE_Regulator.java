/*
 * Serialises outgoing Bluetooth messages so only one is in flight at a time, across all devices,
 * and holds later ones in four parallel lists: device, text, expected reply prefix and done
 * message, kept in step at the same index. A message finishes through one of three events:
 * lockMetaEvent for DISCONNECT or DISCOVERSERVICES, messageSentEvent when no reply is expected, or
 * messageReceivedEvent when the reply starts with the expected prefix. Each of these shows the
 * done message and starts the head of the queue. advance_timer_one_second counts ticks, resends on
 * timeout, and after regulator_totalchances timeouts reports an error and drops that device's
 * messages.
 */
package com.caldeza.microiqlock;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

class BLE_Regulator {
    private final String TAG = "MicroIQ_BLE_Regulator";
    private BTLE_Service btService;
    private ArrayList<BluetoothDevice> btMessageBtdevList;
    private ArrayList<String> btMessageStringList;
    private ArrayList<String> btMessageLookForList;
    private ArrayList<String> btDoneMessage;
    /**
     * True from the moment a message is taken on until a completion event finds the queue empty;
     * the current message lives in the fields below, not in the lists.
     */
    private boolean SendingInProgress;

    /**
     * regulator_time counts ticks since the current message was sent, and regulator_chances counts
     * its timeouts against regulator_totalchances.
     */
    private int regulator_time;
    private int regulator_timeout;
    private int regulator_totalchances;
    private int regulator_chances;
    /**
     * Expected reply prefix of the current message; empty means no reply is awaited, which lets
     * messageSentEvent finish it.
     */
    private String current_look_for;
    private String Current_Done_Message;

    /**
     * Device and text of the current message, kept for resends and for matching meta events.
     */
    private BluetoothDevice LastDevice;
    private String LastDeviceMessage;

    /**
     * to_regulator_time is the number of ticks allowed before a resend, and to_regulator_tries the
     * number of timeouts before giving up.
     */
    BLE_Regulator(BTLE_Service in_btService,int to_regulator_time,int to_regulator_tries) {
        // Set up the arrays and parameters of the bluetooth messaging stack's packet
        // semaphore.
        btMessageBtdevList = new ArrayList<>();
        btMessageStringList = new ArrayList<>();
        btMessageLookForList = new ArrayList<>();
        btDoneMessage = new ArrayList<>();
        SendingInProgress = false;

        regulator_time = 0;
        regulator_chances = 0;
        current_look_for = "";
        Current_Done_Message = "";

        LastDevice = null;
        LastDeviceMessage = "";

        btMessageBtdevList.clear();
        btMessageStringList.clear();
        btMessageLookForList.clear();

        btService = in_btService;
        regulator_timeout = to_regulator_time;
        regulator_totalchances = to_regulator_tries;
    }

    /**
     * Handles the two command texts locally instead of sending them and returns true when one was
     * handled; DISCONNECT also clears the service's busy state.
     */
    private boolean DoMetaCheck(BluetoothDevice btdev, String send_message) {
        if (send_message.equals("DISCONNECT")) {
            btService.Disconnect(btdev);
            btService.clearBusy();
            return (true);
        }
        else if (send_message.equals("DISCOVERSERVICES")) {
            btService.FindServices(btdev);
            return (true);
        }
        return (false);
    }


    /**
     * When idle the message becomes current at once; when busy it joins the tail of the queue. A
     * meta command still marks the regulator busy, so it waits for lockMetaEvent from that device.
     */
    void sendMessage(BluetoothDevice btdev, String send_message, String look_for_message, String done_message) {
        synchronized (this) {
            if (!SendingInProgress) {
                SendingInProgress = true;
                LastDeviceMessage = send_message;
                LastDevice = btdev;
                Current_Done_Message = done_message;
                current_look_for = look_for_message;
                if (DoMetaCheck(btdev, send_message)) {
                    return;
                }
                btService.SendMessageToDevice_Base(btdev, send_message);
            } else {
                btMessageBtdevList.add(btdev);
                btMessageStringList.add(send_message);
                btMessageLookForList.add(look_for_message);
                btDoneMessage.add(done_message);
            }
        }
    }


    /**
     * Same as sendMessage, except that a busy regulator inserts the message near the front of the
     * queue.
     */
    void sendMessageNow(BluetoothDevice btdev, String send_message, String look_for_message, String done_message) {
        synchronized (this) {
            if (!SendingInProgress) {
                SendingInProgress = true;
                LastDeviceMessage = send_message;
                LastDevice = btdev;
                Current_Done_Message = done_message;
                current_look_for = look_for_message;
                if (DoMetaCheck(btdev, send_message)) {
                    return;
                }
                btService.SendMessageToDevice_Base(btdev, send_message);
            } else {
                // The insert index is size-1 clamped to 0..2: with 0 or 1 queued it goes first,
                // with 3 queued it lands at index 2 ahead of the last, and with 10 queued it also
                // lands at 2.
                int idx = btMessageBtdevList.size() - 1;
                if (idx < 0)idx = 0;
                if (idx > 2)idx = 2;
                btMessageBtdevList.add(idx, btdev);
                btMessageStringList.add(idx, send_message);
                btMessageLookForList.add(idx, look_for_message);
                btDoneMessage.add(idx, done_message);
            }
        }
    }

    /**
     * Counts the in-flight message plus the queue, e.g. 2 queued while sending gives 3; an idle
     * regulator gives 0.
     */
    int Get_Regulator_Size() {
        if (SendingInProgress) {
            return (btMessageBtdevList.size() + 1);
        } else {
            return (0);
        }
    }

    /**
     * Completes the current message only when it is a meta command aimed at btdev; any other call
     * does nothing.
     */
    synchronized void lockMetaEvent(BluetoothDevice btdev) {
        if (LastDeviceMessage.equals("DISCONNECT") || LastDeviceMessage.equals("DISCOVERSERVICES")) {
            if (LastDevice.equals(btdev)) {
                // Reset regulator timer
                regulator_chances = 0;
                if (btMessageBtdevList.size() == 0) {
                    // End message
                    SendingInProgress = false;
                    current_look_for = "";
                    if (Current_Done_Message.length() > 0) {
                        btService.DoToast(Current_Done_Message);
                    }
                } else {
                    // Publish message and send on
                    if (Current_Done_Message.length() > 0) {
                        btService.DoToast(Current_Done_Message);
                    }
                    // The next message may itself be a meta command, which is run locally instead
                    // of sent.
                    if (!DoMetaCheck(btMessageBtdevList.get(0), btMessageStringList.get(0)))
                        btService.SendMessageToDevice_Base(btMessageBtdevList.get(0), btMessageStringList.get(0));
                    current_look_for = btMessageLookForList.get(0);
                    Current_Done_Message = btDoneMessage.get(0);
                    LastDevice = btMessageBtdevList.get(0);
                    LastDeviceMessage = btMessageStringList.get(0);

                    // Splice messages
                    btDoneMessage.remove(0);
                    btMessageBtdevList.remove(0);
                    btMessageStringList.remove(0);
                    btMessageLookForList.remove(0);

                    // Reset regulator timer
                    regulator_time = 0;
                }
            }
        }

    }

    /**
     * A message that expects a reply is not finished here; it waits for messageReceivedEvent or a
     * timeout.
     */
    synchronized void messageSentEvent() {
        if (current_look_for.equals("")) {
            // Reset regulator timer
            regulator_chances = 0;
            if (btMessageBtdevList.size() == 0) {
                // End message
                SendingInProgress = false;
                current_look_for = "";
                if (Current_Done_Message.length() > 0) {
                    btService.DoToast(Current_Done_Message);
                }
            } else {
                // Publish message and send on
                if (Current_Done_Message.length() > 0) {
                    btService.DoToast(Current_Done_Message);
                }
                if (!DoMetaCheck(btMessageBtdevList.get(0), btMessageStringList.get(0)))
                    btService.SendMessageToDevice_Base(btMessageBtdevList.get(0), btMessageStringList.get(0));
                current_look_for = btMessageLookForList.get(0);
                Current_Done_Message = btDoneMessage.get(0);
                LastDevice = btMessageBtdevList.get(0);
                LastDeviceMessage = btMessageStringList.get(0);

                // Splice messages
                btDoneMessage.remove(0);
                btMessageBtdevList.remove(0);
                btMessageStringList.remove(0);
                btMessageLookForList.remove(0);

                // Reset regulator timer
                regulator_time = 0;
            }
        }
    }

    /**
     * An empty expected prefix ignores every message, and a mismatch only logs, leaving the timer
     * to resend.
     */
    synchronized void messageReceivedEvent(String message) {
        StringBuilder binary_string = new StringBuilder();
        String look_for_message = current_look_for;
        // Each expected char is cut to its low 8 bits, so a char 0xFFC8 is compared as 0x00C8.
        for (int i = 0; i < look_for_message.length(); i++)
            binary_string.append((char) (look_for_message.charAt(i) & 0xFF));
        if (binary_string.length() > 0) {
            if (message.startsWith(binary_string.toString())) {
                // Reset regulator timer
                regulator_chances = 0;
                if (btMessageBtdevList.size() == 0) {
                    // End message
                    SendingInProgress = false;
                    current_look_for = "";
                    if (Current_Done_Message != null) {
                        if (Current_Done_Message.length() > 0) {
                            btService.DoToast(Current_Done_Message);
                        }
                    }
                } else {
                    // Publish message and send on
                    if (Current_Done_Message != null) {
                        if (Current_Done_Message.length() > 0) {
                            btService.DoToast(Current_Done_Message);
                        }
                    }
                    if (!DoMetaCheck(btMessageBtdevList.get(0), btMessageStringList.get(0)))
                        btService.SendMessageToDevice_Base(btMessageBtdevList.get(0), btMessageStringList.get(0));
                    current_look_for = btMessageLookForList.get(0);
                    Current_Done_Message = btDoneMessage.get(0);
                    LastDevice = btMessageBtdevList.get(0);
                    LastDeviceMessage = btMessageStringList.get(0);

                    // Splice messages
                    btDoneMessage.remove(0);
                    btMessageBtdevList.remove(0);
                    btMessageStringList.remove(0);
                    btMessageLookForList.remove(0);

                    // Reset regulator timer
                    regulator_time = 0;
                }
            }
            else {
                Log.e(TAG,"The response from the lock did not match what was expected.");
                StringBuilder string_builder = new StringBuilder();
                // Builds a hex dump for the log: a one-digit value such as 0x7 gets a leading 0 as
                // 07, and any other length besides 2 gets one too, e.g. 0x1a3 as 01a3.
                for(int i=0;i<look_for_message.length();i++) {
                    if (Integer.toHexString(look_for_message.charAt(i)).replaceFirst("ffffff", "").length() == 2) {
                        string_builder.append(Integer.toHexString(look_for_message.charAt(i)).replaceFirst("ffffff", ""));
                    }else{
                        string_builder.append("0");
                        string_builder.append(Integer.toHexString(look_for_message.charAt(i)).replaceFirst("ffffff", ""));
                    }
                }
                Log.d(TAG,"DEV: "+LastDevice.getAddress()+" EXP: "+string_builder);
            }
        }
    }

    /**
     * Each call is one tick; once regulator_time passes the timeout the message is resent, e.g.
     * with a timeout of 5 the resend happens on the sixth tick.
     */
    synchronized void advance_timer_one_second(DeviceInfoList dil) {
        if (SendingInProgress == true) {
            regulator_time = regulator_time + 1;
            int timeout_val = regulator_timeout;
            if (LastDeviceMessage.equals("xx")) {
                // Double timeout for the "xx" message
                timeout_val=2*regulator_timeout;
            }
            if (regulator_time > timeout_val) {
                // It's time to resend the message
                regulator_time = 0;
                regulator_chances = regulator_chances + 1;
                // With regulator_totalchances 3, the message is resent after the first and second
                // timeouts and the error is raised on the third.
                if (regulator_chances >= regulator_totalchances) {
                    btService.Regulator_Error(LastDevice);
                    Empty_Message_Queue_for_One_Device(dil, LastDevice);
                } else {
                    // Resend the message
                    Log.d(TAG, "This is a repeat of a message (" + LastDevice.getAddress() + "," + LastDeviceMessage + ")");
                    btService.SendMessageToDevice_Base(LastDevice, LastDeviceMessage);
                }
            }
        } else {
            // Nothing in flight: clear the code-sending flags
            for (BluetoothDevice btdev : dil.GetArrayOfAuthenticatedDevices()) {
                dil.SetNordicCodeSending(btdev, false);
                dil.SetPsocCodeSending(btdev, false);
            }
            // Reset timer
            regulator_time = 0;
            // Start the next queued message, if any
            if (btMessageBtdevList.size() > 0) {
                // While idle current_look_for is empty, since every path that ends sending clears
                // it, so messageSentEvent starts the queue head.
                SendingInProgress = true;
                messageSentEvent();
            }
        }
    }

    /**
     * Counts only queued messages, not the one in flight.
     */
    int btRegDevCount() {
        return(btMessageBtdevList.size());
    }

    /**
     * Removes every queued message for btdev, then either starts the new head, which may be for
     * another device, or goes idle; either way the in-flight message is abandoned, and btdev's
     * code-sending flags and the timeout count are reset.
     */
    void Empty_Message_Queue_for_One_Device(DeviceInfoList dil, BluetoothDevice btdev) {
        // Scrub everything from the queue associated with the one device.
        regulator_time=0;
        synchronized (this) {
            // indexOf is run again after each removal because the later entries shift down.
            int index = btMessageBtdevList.indexOf(btdev);
            while (index != -1) {
                // Delete the message
                if (btMessageBtdevList.size() > 0) {
                    btMessageBtdevList.remove(index);
                }
                if (btMessageStringList.size() > 0) {
                    btMessageStringList.remove(index);
                }
                if (btMessageLookForList.size() > 0) {
                    btMessageLookForList.remove(index);
                }
                if (btDoneMessage.size() > 0) {
                    btDoneMessage.remove(index);
                }
                index = btMessageBtdevList.indexOf(btdev);
            }

            if (btMessageBtdevList.size() == 0) {
                current_look_for = "";
                SendingInProgress = false;
            } else {
                // Sending commences...
                if (!DoMetaCheck(btMessageBtdevList.get(0), btMessageStringList.get(0)))
                    btService.SendMessageToDevice_Base(btMessageBtdevList.get(0), btMessageStringList.get(0));
                current_look_for = btMessageLookForList.get(0);
                Current_Done_Message = btDoneMessage.get(0);
                LastDevice = btMessageBtdevList.get(0);
                LastDeviceMessage = btMessageStringList.get(0);

                // Splice messages
                btDoneMessage.remove(0);
                btMessageBtdevList.remove(0);
                btMessageStringList.remove(0);
                btMessageLookForList.remove(0);

                // Stays busy because the new head is now in flight.
                SendingInProgress = true;
            }
            dil.SetNordicCodeSending(btdev, false);
            dil.SetPsocCodeSending(btdev, false);
            // Reset regulator timer
            regulator_chances = 0;
        }
    }
}
