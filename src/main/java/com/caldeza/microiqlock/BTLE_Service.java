/*
 * Runs as a bound Android service that scans for BLE advertisers, keeps one GATT connection per
 * device address, and moves text commands to and from the lock service's two characteristics.
 * Outgoing commands are handed to BLE_Regulator, while SendMessageToDevice_Base posts a runnable
 * that does the characteristic write itself, one at a time under a shared busy flag that the GATT
 * callbacks clear. Every scan result, connection change, discovery, write, notification, bond
 * change, toast and regulator error becomes a Message for the Handler given to setMainHandler, so
 * that handler must be set before scanning or connecting. One_Second_Events counts down the
 * per-device "ol" timers and the regulator's timer. The two firmware checks split an image file
 * from external storage into 15-byte checksummed packets and queue them in order.
 */
package com.caldeza.microiqlock;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

//This is one of the core pieces of code for the app. It talks to the devices and is consequently
//complicated. 
//Whenever talking to the devices, if it is giving the lock a direct command that gets used immediately
//you can usually just use a function like SendMessageToDeviceRegulatorNow. 
//However, sometimes there are long sequences of messages you want to send all at once for which ordering
//is important, for example a firmware update. In these cases, call SendMessageToDeviceRegulator
//for each message so that they are queued in order by the regulator.

public class BTLE_Service extends Service {
    /**
     * Created in onCreate as BLE_Regulator(this, 2, 5); every queueing method and several GATT
     * callbacks call into it, so none of them may run before onCreate.
     */
    private BLE_Regulator btRegulator; // Regulates the byte flow

    /**
     * Starts null and is read here by pairDevice, the discovery receiver and the send path, so it
     * must be assigned from outside before those run.
     */
    public DeviceInfoList area_device_list = null;
    private static final String TAG = "MicroIQ_BTLE_Service";
    /**
     * Stays null when onCreate finds no BluetoothManager; StartScan dereferences it without a
     * check.
     */
    private BluetoothAdapter btAdapter = null;
    private BluetoothManager btManager = null;
    /**
     * Set only in StartScan and used by StopScan, so StopScan before any StartScan has no scanner
     * to stop.
     */
    private BluetoothLeScanner mLEScanner;
    private BroadcastReceiver LockMessageReceiver;
    /**
     * Target of every event Message; with no handler set, Message.obtain gives a message with no
     * target and sendToTarget cannot deliver it.
     */
    private Handler mainHandler = null;
    /**
     * One BluetoothGatt per device MAC address string. StartConnect adds entries, the disconnect
     * callback closes and removes them, and DisconnectAll clears the map. The send methods treat a
     * key being present as meaning the device can be written to.
     */
    private HashMap<String, BluetoothGatt> btGatt = new HashMap<>();


    /**
     * Message.what codes posted to mainHandler. Each is built with a Bundle that carries
     * EXTRA_DEVICE for device events, plus keys such as "rssi", "displayit", "status",
     * "FROM_DEVICE" or "sent" depending on the event.
     */
    public final static int MSG_FOUND_DEVICE = 1;
    public final static int MSG_DEVICE_CONNECTED = 2;
    public final static int MSG_DEVICE_DISCONNECTED = 3;
    public final static int MSG_SERVICES_DISCOVERED = 4;
    public final static int MSG_WROTE_CHARACTERISTIC = 5;
    private final static int MSG_RSSI_READ = 6;
    public final static int MSG_CHARACTERISTIC_READ_OR_CHANGED = 9;
    public final static int MSG_WROTE_DESCRIPTOR = 8;
    public final static int MSG_BOND_STATE_CHANGED = 10;
    private final static int MSG_REGULATOR_ERROR = 11;
    public final static int MSG_DO_TOAST = 12;

    /**
     * TO_LOCK is the characteristic the send runnable writes. FROM_LOCK is the one
     * enableNotifications subscribes to, whose changes arrive in onCharacteristicChanged. A scan
     * result gets displayit only when it advertises LOCK_SERVICE_UUID.
     */
    private final static UUID LOCK_SERVICE_UUID = UUID.fromString("20dd0000-655a-4b76-a76e-1f093c19482c");
    private final static UUID TO_LOCK_CHAR_UUID = UUID.fromString("20dd0001-655a-4b76-a76e-1f093c19482c");
    private final static UUID FROM_LOCK_CHAR_UUID = UUID.fromString("20dd0002-655a-4b76-a76e-1f093c19482c");
    /**
     * The standard Client Characteristic Configuration Descriptor (0x2902); writing
     * ENABLE_NOTIFICATION_VALUE into it makes the remote side start sending notifications.
     */
    private final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Set just before each characteristic write and cleared by the GATT callbacks, so at most one
     * write is in flight. Outside the send runnable it is read and written through the
     * synchronized accessors below.
     */
    private boolean IsBusy = false;
    /**
     * Text of the most recent write; Regulator_Error reads it to choose its toast and to log the
     * failing message.
     */
    private String LastMessage = "";
    /**
     * Seconds left per MAC address during which a further "ol" is refused. An accepted "ol" sets
     * 7, and One_Second_Events takes one off per tick. Example: accepted at tick 0 gives 7; after
     * seven ticks it reads 0 and the next "ol" is accepted.
     */
    private HashMap<String, Integer> OpenLockTimer = new HashMap<>();

    /*******************
     * Start a scanning process to find devices
     *******************/
    public void StartScan() {
        // Fetched anew on each start and kept in the field so StopScan can use the same scanner.
        mLEScanner = btAdapter.getBluetoothLeScanner();

        ScanSettings settings;
        // CALLBACK_TYPE_ALL_MATCHES is only set on M and later; both branches use low-latency
        // mode, which reports results quickly at higher power use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings = new ScanSettings.Builder()
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        } else {
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }
        // An empty filter list means the platform filters nothing: every advertiser is reported,
        // and onScanResult marks lock devices through displayit.
        List<ScanFilter> filters;
        filters = new ArrayList<>();
        // Results arrive in mScanCallback until StopScan is called with the same callback object.
        mLEScanner.startScan(filters, settings, mScanCallback);
        Log.i(TAG, "BTLE Scan start was successful.");
    }

    /*******************
     * Stop a scanning process
     *******************/
    public void StopScan() {
        // The platform matches the scan to stop by this callback object, so it must be the one
        // given to startScan.
        mLEScanner.stopScan(mScanCallback);
        Log.d(TAG, "BTLE Scan stopped.");
    }

    public int btRegDevCount() {
        // Pass-through to the regulator's count.
        return (btRegulator.btRegDevCount());
    }

    /*******************
     * Scan callback
     *******************/
    @SuppressLint("MissingPermission")
    private ScanCallback mScanCallback = new ScanCallback() {
        //Every scanned device is passed on to the main handler, flagged with whether it advertises the lock service.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // Scan results arrive off the main thread; everything is copied into a Bundle on a
            // Message so the handler processes it on its own looper.
            final Bundle b = new Bundle();
            final Message m = Message.obtain(mainHandler, MSG_FOUND_DEVICE);

            b.putInt("callbacktype", callbackType);
            b.putParcelable(BluetoothDevice.EXTRA_DEVICE, result.getDevice());
            b.putInt("rssi", result.getRssi());
            // "allowall" is byte index 7 of the raw advertisement record. It is 0 when there is no
            // record or the record is shorter than 8 bytes, so the key is always present. Example:
            // a 20-byte record gives msd[7]; a 5-byte record gives 0.
            if (result.getScanRecord() == null) {
                b.putByte("allowall", (byte) 0);
            } else {
                final byte[] msd = result.getScanRecord().getBytes();
                if ((msd == null) || (msd.length < 8)) {
                    b.putByte("allowall", (byte) 0);
                } else {
                    b.putByte("allowall", msd[7]);
                }
            }
            List<ParcelUuid> ums_list;
            // With no scan record, both the UUID list and devname are null; devname can also be
            // null when the record carries no name.
            ums_list = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();
            b.putString("devname", result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName());

            boolean display_it;
            display_it = false;
            // True if any advertised UUID equals the lock service UUID; devices with no UUID list
            // are still posted, flagged false.
            if (ums_list != null) {
                for (ParcelUuid thingie : ums_list) {
                    if (thingie.getUuid().equals(LOCK_SERVICE_UUID)) {
                        display_it = true;
                    }
                }
            }
            b.putBoolean("displayit", display_it);
            m.setData(b);
            m.sendToTarget();
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged; no Message goes to the handler, so the handler is not told that no
            // results will come.
            Log.w(TAG, "LE Scan Failed: " + errorCode);
        }
    };

    /**
     * True while a 3-second window opened by check_connect_hyst is running; only
     * connect_hyster_runnable sets it back to false.
     */
    private boolean connect_hyster = false;
    /**
     * Built in the field initializer, so it posts to the looper of the thread that constructs the
     * service, the main thread for a Service.
     */
    private final Handler connect_hyster_handler = new Handler();
    private final Runnable connect_hyster_runnable = new Runnable() {
        public void run() {
            connect_hyster = false;
        }
    };

    /**
     * Lets at most one call through per 3000 ms. The first call returns true and schedules the
     * reset; calls inside the window return false and do not extend it. Example: calls at 0 s, 1 s
     * and 3.1 s return true, false, true.
     */
    public boolean check_connect_hyst() {
        if (connect_hyster == true) return false;
        connect_hyster = true;
        connect_hyster_handler.postDelayed(connect_hyster_runnable, 3000);
        return true;
    }

    /********************************
     * Start connection to a BT device
     *******************************/
    @SuppressLint("MissingPermission")
    public void StartConnect(final BluetoothDevice device) {
        //Add the GATT property of the device to the GATT list
        if (!btGatt.containsKey(device.getAddress())) {
            // autoConnect false asks for a direct connection, and the result arrives in
            // onConnectionStateChange. The gatt is stored at once, so a second call before that
            // callback takes the else branch and does not open another one.
            btGatt.put(device.getAddress(), device.connectGatt(this, false, btGattCallbacks));
            Log.i(TAG, "Connecting to device " + device.getAddress());
        } else {
            // The entry still exists, so it is reused. It reconnects only when the manager reports
            // DISCONNECTED, leaving a connected or connecting device alone. Entries removed by the
            // disconnect callback make the next call take the first branch instead.
            Log.w(TAG, device.getAddress() + " already connected to once before");
            //Reconnect if disconnected.
            int connstate = btManager.getConnectionState(device, BluetoothProfile.GATT);
            if (connstate == BluetoothProfile.STATE_DISCONNECTED) {
                boolean result;
                result = btGatt.get(device.getAddress()).connect();
                Log.i(TAG, "Reconnecting to device " + device.getAddress() + "result = " + result);
            }
        }
    }

    /******************
     * Pair with a device we have a connection to
     ******************/
    @SuppressLint("MissingPermission")
    public void pairDevice(BluetoothDevice dev) {
        try {
            // area_device_list must be set, or this throws inside the try; any exception here is
            // caught and only logged.
            Log.d(TAG, "Start Pairing... with: " + area_device_list.Get_Device_Name(dev));
            IntentFilter filter = new IntentFilter();

            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            // The flag keeps later calls from registering myreceiver a second time, and lets
            // onDestroy know whether to unregister it.
            if (!myreceiverRegistered) registerReceiver(myreceiver, filter);
            myreceiverRegistered = true;
            // Runs classic discovery for one second before bonding; Thread.sleep blocks the
            // calling thread for that second. createBond returns at once, and the outcome arrives
            // as ACTION_BOND_STATE_CHANGED, which the receiver from onCreate forwards as
            // MSG_BOND_STATE_CHANGED.
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
            Thread.sleep(1000);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            dev.createBond();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    // The firmware expects one message at a time, so this flag serializes transmits.
    synchronized public boolean stillBusy() {
        return IsBusy;
    }

    /**
     * Called from the write, read, notify and RSSI callbacks, from DisconnectAll and
     * Regulator_Error, and from the runnable's early exits. The callbacks run on a Bluetooth
     * binder thread, so access goes through the service's monitor.
     */
    synchronized public void clearBusy() {
        IsBusy = false;
    }

    /**
     * Only the send runnable calls this, immediately before it writes the characteristic.
     */
    synchronized public void setBusy() {
        IsBusy = true;
    }

    /****************
     * Find the services of device we have a connection to
     ***************/
    @SuppressLint("MissingPermission")
    public void FindServices(BluetoothDevice device) {
        // Discovery is asynchronous and reports in onServicesDiscovered. enableNotifications and
        // the send runnable both depend on it, since getService returns null before discovery
        // completes.
        if (btGatt.get(device.getAddress()) != null) {
            btGatt.get(device.getAddress()).discoverServices();
        }
    }

    /***************
     * Fully disconnect from all devices
     ***************/
    @SuppressLint("MissingPermission")
    public void DisconnectAll() {
        // Works from a snapshot of the gatt objects, so the loop does not walk btGatt itself while
        // disconnect callbacks may remove entries from it.
        ArrayList<BluetoothGatt> l = new ArrayList<>();
        for (Map.Entry<String, BluetoothGatt> entry : btGatt.entrySet()) {
            l.add(entry.getValue());
        }
        for (BluetoothGatt gatt : l) {
            // Each device is also unbonded. The map is then cleared at once rather than waiting
            // for every callback, and busy is cleared so the next write is not refused.
            gatt.disconnect();
            Depair(gatt.getDevice());
        }
        btGatt.clear();
        clearBusy();
    }

    @SuppressLint("MissingPermission")
    public void Disconnect(BluetoothDevice device) {
        // Only asks the stack to disconnect. Closing, unbonding, emptying the queue and removing
        // the entry all happen in onConnectionStateChange when DISCONNECTED arrives.
        if (btGatt.containsKey(device.getAddress())) {
            btGatt.get(device.getAddress()).disconnect();
        }
    }

    /*************************
     * Subscribe to notifications on the lock messages
     ************************/
//Notifications are a way of allowing you to update the android's state machine when the state of the lock changes
    @SuppressLint("MissingPermission")
    public void enableNotifications(BluetoothDevice device) {
        // Each lookup depends on the one before it: the gatt, then the lock service (found only
        // after discovery), then the FROM_LOCK characteristic. Each early return logs and leaves
        // notifications off.
        if (device == null) {
            Log.e(TAG, "Enable Notifications failed because 'device' was null.");
            return;
        }

        if (btGatt.get(device.getAddress()) == null) {
            Log.e(TAG, "Enable Notifications failed because 'device' was not in the btGatt list.");
            return;
        }

        // Grab the Lock Service property
        BluetoothGattService locksvc = btGatt.get(device.getAddress()).getService(LOCK_SERVICE_UUID);
        if (locksvc == null) {
            Log.e(TAG, "Lock Service was not found on the device");
            return;
        }

        // Grab the Lock Message Characteristic property
        BluetoothGattCharacteristic lockmsgchar = locksvc.getCharacteristic(FROM_LOCK_CHAR_UUID);
        if (lockmsgchar == null) {
            Log.e(TAG, "Data link from lock charateristic was not found.");
            return;
        }

        // Enable notification for writes for the lock messages
        btGatt.get(device.getAddress()).setCharacteristicNotification(lockmsgchar, true);

        // Enable notification on the descriptor
        BluetoothGattDescriptor descriptor = lockmsgchar.getDescriptor(CCCD);

        if (descriptor == null) {
            descriptor = lockmsgchar.getDescriptor(CCCD);
            if (descriptor == null) { return; }
        }
        // setCharacteristicNotification above only turns on local delivery; the lock starts
        // sending only after this CCCD write. The write's result comes back through
        // onDescriptorWrite as MSG_WROTE_DESCRIPTOR.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        btGatt.get(device.getAddress()).writeDescriptor(descriptor);
    }

    synchronized public boolean SendMessageToDeviceRegulator(
            String dev,
            String str,
            String look_for_message,
            String done_message) {
        // The address must be a key in btGatt, because its gatt is dereferenced here before the
        // other overload gets to check the connection.
        return (SendMessageToDeviceRegulator(btGatt.get(dev).getDevice(), str, look_for_message, done_message));
    }

    //Queues a message for the device in the BLE regulator.
    //Open lock requests ("ol") are ignored while the device's open lock timer is still running.
    synchronized public boolean SendMessageToDeviceRegulator(
            BluetoothDevice d,
            String str,
            String look_for_message,
            String done_message) {

        // Returns true when the message is queued, and false when an "ol" is refused by its timer
        // or the device has no gatt entry. Synchronized on the service, so two callers cannot
        // interleave the timer check and the queue step.
        String mac_address;
        mac_address = d.getAddress();
        Log.d(TAG, "Device(" + d.getAddress() + ") Adding to the device regulator :" + str + " size: " + btRegulator.Get_Regulator_Size());
        // Gate for "ol" only: refused while the device's timer is above 0; otherwise the timer
        // restarts at 7. Both branches of the containsKey test store 7, so a first "ol" always
        // passes. Other texts skip the timer.
        if (str.equals("ol")) {
            if (OpenLockTimer.containsKey(mac_address)) {
                if (OpenLockTimer.get(mac_address) > 0) {
                    return false;
                }
                OpenLockTimer.put(mac_address, 7);
            } else {
                OpenLockTimer.put(mac_address, 7);
            }
        }

        if (btGatt.containsKey(mac_address)) {
            // The regulator receives the device object held by the gatt rather than the caller's
            // d; both have the same address.
            btRegulator.sendMessage(btGatt.get(mac_address).getDevice(), str, look_for_message, done_message);
            Log.d(TAG, "Device(" + d.getAddress() + ") Added to the device regulator :" + str + " size: " + btRegulator.Get_Regulator_Size());
            return true;
        } else {
            return false;
        }
    }


    //Hands a message to the regulator to be sent to the lock right away.
    public void SendMessageToDeviceRegulatorNow(
            final BluetoothDevice d,
            final String str,
            final String look_for_message,
            final String done_message) {
        // Same "ol" gate as the queued version, but with no return value, so a refused message is
        // dropped without any sign; a null device is ignored.
        if (d == null) return;

        final String mac_address = d.getAddress();
        if (str.equals("ol")) {
            if (OpenLockTimer.containsKey(mac_address)) {
                if (OpenLockTimer.get(mac_address) > 0) {
                    return;
                }
                OpenLockTimer.put(mac_address, 7);
            } else {
                OpenLockTimer.put(mac_address, 7);
            }
        }
        // A message for an address with no gatt entry is dropped with nothing logged.
        if (btGatt.containsKey(mac_address)) {
            btRegulator.sendMessageNow(btGatt.get(mac_address).getDevice(), str, look_for_message, done_message);
        }
    }

    //This is the base level function used to send messages to the lock. 
    //The message is posted to a runnable, which writes the low byte of each
    //UTF-16LE character to the lock.
    public void SendMessageToDevice_Base(
            final BluetoothDevice d,
            final String str
    ) {
        // The single shared runnable records the device and text first. Posting then runs it on
        // the looper that sendMessagesHandler was built on, one message per run.
        sendMessagesRunnable.Set_info(d, str, area_device_list);
        sendMessagesHandler.post(sendMessagesRunnable);
    }


    /**
     * Both are created when the service object is constructed, so the handler uses the
     * constructing thread's looper.
     */
    private Handler sendMessagesHandler = new Handler();
    private sendMessagesRunnableClass sendMessagesRunnable = new sendMessagesRunnableClass();

    /**
     * Each Set_info appends one device and each run consumes the first. passed_texts holds one
     * text per device, so if the same device is set twice before its run, both runs send the later
     * text.
     */
    class sendMessagesRunnableClass implements Runnable {
        ArrayList<BluetoothDevice> passed_devices = new ArrayList<>();
        HashMap<BluetoothDevice, String> passed_texts = new HashMap<>();
        DeviceInfoList area_device_list = null;
        synchronized void Set_info(
                BluetoothDevice in_d,
                String in_str,
                DeviceInfoList in_area_device_list) {
            // Overwritten on every call with the list passed by SendMessageToDevice_Base; run uses
            // it only to empty a device's queue when its gatt is gone.
            if (in_d == null) return;
            passed_devices.add(in_d);
            passed_texts.put(in_d, in_str);
            area_device_list = in_area_device_list;
            return;
        }

        @SuppressLint("MissingPermission")
        public synchronized void run() {
            // Needs at least one device added by Set_info. Every exit path of run removes
            // passed_devices[0]; passed_texts entries are only overwritten, never removed.
            BluetoothDevice  d = passed_devices.get(0);
            BluetoothGatt g = btGatt.get(passed_devices.get(0).getAddress());
            Log.i(TAG, "Message Sent (Device = " + d.getAddress() + "): " + passed_texts.get(d));

            //Debug Packet info print
            if( passed_texts.get(d).startsWith("pw")){
                // For "pw" packets, characters 2 and 3 are the packet number's high and low bytes,
                // and the logged value is hi*16 + lo/16. Example: locator 300 gives hi 1 and lo
                // 44, so 16 + 2 = 18. The text must be at least 4 characters long.
                byte[] byte_array = passed_texts.get(d).substring(0,4).getBytes(StandardCharsets.ISO_8859_1);
                Integer value = (int) byte_array[3];
                if (value < 0) { // If it's negative, convert it to unsigned
                    value += 256;
                }
                value = value / 16;
                Integer high = (int) byte_array[2];
                if (high < 0) { // If it's negative, convert it to unsigned
                    high += 256;
                }
                value += high * 16;
                Log.i(TAG,"Psoc write packet: " + value.toString());
            }
            if((passed_texts.get(d).startsWith("nw")) | (passed_texts.get(d).startsWith("nx")) | (passed_texts.get(d).startsWith("ny")) | (passed_texts.get(d).startsWith("nz"))){
                // Characters 2 and 3 are read as a big-endian 16-bit value, the offset for the
                // prefix's bank is added, and the sum divided by 15 is logged. Example: "nx" with
                // chars 0x01 and 0x02 gives 258 + 65536 = 65794, logged as 4386.
                byte[] byte_array = passed_texts.get(d).substring(0,4).getBytes(StandardCharsets.ISO_8859_1);
                Integer value = (int) byte_array[2];
                if (value < 0) { // If it's negative, convert it to unsigned
                    value += 256;
                }
                value = value * 256;
                Integer low = (int) byte_array[3];
                if (low < 0) { // If it's negative, convert it to unsigned
                    low += 256;
                }
                value += low;
                int offset = 0;
                if(passed_texts.get(d).startsWith("nw")) offset=0;
                if(passed_texts.get(d).startsWith("nx")) offset=0x10000;
                if(passed_texts.get(d).startsWith("ny")) offset=0x20000;
                if(passed_texts.get(d).startsWith("nz")) offset=0x30000;
                value += offset;
                value = value / 15;
                Log.i(TAG,"Nordic write packet: " + value.toString());
            }

            // Without a gatt the device is treated as gone. The handler gets
            // MSG_DEVICE_DISCONNECTED, the regulator gets lockMetaEvent and that device's queue is
            // emptied, and the message is dropped. Busy was never set, so it is left as it is.
            if (g == null) {
                Log.e(TAG, "Gatt was null (dev:" + passed_devices.get(0) + ")");
                final Bundle bundle = new Bundle();
                final Message msg = Message.obtain(mainHandler, MSG_DEVICE_DISCONNECTED);
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, passed_devices.get(0));
                msg.setData(bundle);
                msg.sendToTarget();
                btRegulator.lockMetaEvent(d);
                btRegulator.Empty_Message_Queue_for_One_Device(area_device_list, d);
                //Kill device off.
                passed_devices.remove(0);
                return;
            }
            // A message arriving while a write is in flight is dropped, not retried, and the
            // regulator is not called.
            if (IsBusy) {
                Log.e(TAG, "Attempt to transmit to device, but there is already a transmit in progress. Device = " + d.getAddress());
                passed_devices.remove(0);
                return;
            }
            setBusy();

            // Grab the lock message service property
            BluetoothGattService locksvc = g.getService(LOCK_SERVICE_UUID);
            // Both lookups fail before service discovery. Busy is released on these exits so the
            // next message is not refused.
            if (locksvc == null) {
                Log.e(TAG, "Lock service not found");
                clearBusy();
                passed_devices.remove(0);
                return;
            }

            // Grab the lock message characteristic property
            BluetoothGattCharacteristic to_device = locksvc.getCharacteristic(TO_LOCK_CHAR_UUID);
            if (to_device == null) {
                Log.e(TAG, "Transmit to device characteristic not found!");
                clearBusy();
                passed_devices.remove(0);
                return;
            }

            // Take the low byte of each character's UTF-16LE encoding
            byte[] data = new byte[passed_texts.get(d).length()];
            for (int i = 0; i < passed_texts.get(d).length(); i++) {
                data[i] = passed_texts.get(d).getBytes(StandardCharsets.UTF_16LE)[i * 2];
            }

            // For debugging purposes
            StringBuilder sb = new StringBuilder();
            // Integer.toHexString sign-extends negative bytes to eight digits. Stripping the first
            // "ffffff" leaves two digits, and single digits get a leading 0. Example: -1 gives
            // "ffffffff", then "ff"; 10 gives "a", then "0a".
            for (byte b : data) {
                if (Integer.toHexString(b).replaceFirst("ffffff", "").length() == 2) {
                    sb.append(Integer.toHexString(b).replaceFirst("ffffff", ""));
                } else {
                    sb.append("0").append(Integer.toHexString(b).replaceFirst("ffffff", ""));
                }
            }

            final String hexvalue = sb.toString();

            // Set the characteristic value
            to_device.setValue(data);
            // Write the characteristic message to the device
            Log.d(TAG, "DEV: " + d.getAddress() + " TX: " + hexvalue);
            // writeCharacteristic sends whatever value is on the characteristic object, so
            // setValue must come first. Completion arrives in onCharacteristicWrite, which clears
            // busy and notifies the regulator.
            g.writeCharacteristic(to_device);

            // Populate the last message variable in case a fault happens and the regulator
            // needs to be restarted
            LastMessage = passed_texts.get(d);

            // LastMessage is recorded only for messages that reached the write call; the early
            // exits above leave the previous value.
            passed_devices.remove(0);
        }

    }


    private boolean myreceiverRegistered = false;
    /**
     * Only logs discovery events. The ACTION_FOUND branch reads area_device_list, which must be
     * set by then.
     */
    private final BroadcastReceiver myreceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String messagestr = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(messagestr)) {
                Log.i(TAG, "Disc start");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(messagestr)) {
                Log.i(TAG, "Disc finished");
            }
            if (BluetoothDevice.ACTION_FOUND.equals(messagestr)) {
                BluetoothDevice currentdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG, area_device_list.Get_Device_Name(currentdevice) + "\n" + currentdevice.getAddress());
            }
        }
    };


    /*****************
     * Callback for all our BT stuff.
     *****************/
    @SuppressLint("MissingPermission")
    private BluetoothGattCallback btGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is only logged; the branch is chosen from newState alone.
            super.onConnectionStateChange(gatt, status, newState);

            // Connected to the lock
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, gatt.getDevice().getAddress() + " connected. status=" + status);
                final Bundle bundle = new Bundle();
                final Message msg = Message.obtain(mainHandler, MSG_DEVICE_CONNECTED);
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                msg.setData(bundle);
                msg.sendToTarget();
            }

            // Disconnected to the lock
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, gatt.getDevice().getAddress() + " disconnected. status=" + status);
                final Bundle bundle = new Bundle();
                final Message msg = Message.obtain(mainHandler, MSG_DEVICE_DISCONNECTED);
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                msg.setData(bundle);
                msg.sendToTarget();

                // Teardown order: unbond, close the gatt to release it, give the regulator the
                // event, drop the device's queued messages, then remove the entry so a later
                // StartConnect builds a new gatt. The closed object is not used again.
                Depair(gatt.getDevice());
                gatt.close();
                btRegulator.lockMetaEvent(gatt.getDevice());
                btRegulator.Empty_Message_Queue_for_One_Device(area_device_list, gatt.getDevice());
                btGatt.remove(gatt.getDevice().getAddress());
            }
        }

        /***
         * Converts the characters after the two-character prefix into hex.
         * Returns "***" unless the second character is 'c'.
         * @return a String object with the hex equivalent
         */
        String binaryToHex(String binaryString) {
            // charAt(1) is read first, so the string needs at least two characters. Each later
            // char becomes the last two digits of its hex form, so chars above 0xFF lose their
            // upper digits. The result is left-padded with zeros to ceil(length/4) characters,
            // which is usually shorter than what is already produced. Example: a prefix ending in
            // 'c' followed by 0x41 and 0x0B gives "410B".
            if (binaryString.charAt(1) != 'c') return "***";
            StringBuilder hexString = new StringBuilder();

            try {
                for (int i = 2; i < binaryString.length(); i += 1) {
                    hexString.append(String.format("%02X", (long) binaryString.charAt(i)).substring(String.format("%02X", (long) binaryString.charAt(i)).length() - 2));
                }
            } catch (NumberFormatException e) {
                // Keep whatever was converted so far.
            }

            return String.format("%" + (int) Math.ceil(binaryString.length() / 4.) + "s", hexString.toString()).replace(' ', '0');
        }

        /***
         * When the lock indicates it is changing state (ie: wants to lock/unlock)
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Final init of variables and objects within this function.
            final Message msg;
            final Bundle bundle;

            // A notification is treated as the answer to the last write, so busy is cleared before
            // anything is forwarded.
            clearBusy();
            Log.i(TAG, "Lock " + gatt.getDevice().getAddress() + " had a characteristic changed (sending to phone.):" + characteristic.getStringValue(0) + "(" + binaryToHex(characteristic.getStringValue(0)) + ")");

            StringBuilder sb = new StringBuilder();
            // The same sign-stripping hex dump as in the send runnable, used only for the RX log
            // line.
            for (int i = 0; i < characteristic.getValue().length; i++) {
                if (Integer.toHexString(characteristic.getValue()[i]).replaceFirst("ffffff", "").length() == 2) {
                    sb.append(Integer.toHexString(characteristic.getValue()[i]).replaceFirst("ffffff", ""));
                } else {
                    sb.append("0").append(Integer.toHexString(characteristic.getValue()[i]).replaceFirst("ffffff", ""));
                }
            }

            final String hexvalue = sb.toString();
            Log.d(TAG, "DEV: " + gatt.getDevice().getAddress() + " RX: " + hexvalue);
            msg = Message.obtain(mainHandler, MSG_CHARACTERISTIC_READ_OR_CHANGED);
            bundle = new Bundle();
            bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
            bundle.putByteArray("FROM_DEVICE", characteristic.getValue());
            msg.setData(bundle);
            msg.sendToTarget();

            // ISO-8859-1 maps each byte to one char 0-255, so the string passed to the regulator
            // matches the raw bytes one to one, the same encoding the firmware packets are built
            // with.
            final String rxresult_str = new String(characteristic.getValue(), StandardCharsets.ISO_8859_1);
            btRegulator.messageReceivedEvent(rxresult_str);
            super.onCharacteristicChanged(gatt, characteristic);
        }


        @Override
        public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Final init of variables and objects within this function.
            final Message msg;
            final Bundle bundle;

            // Only a successful read clears busy and is forwarded, using the same message code as
            // notifications; a failed read changes nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, gatt.getDevice().getAddress() + " read a characteristic. Status = " + status);
                clearBusy();
                msg = Message.obtain(mainHandler, MSG_CHARACTERISTIC_READ_OR_CHANGED);
                bundle = new Bundle();
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                bundle.putByteArray("FROM_DEVICE", characteristic.getValue());
                msg.setData(bundle);
                msg.sendToTarget();
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        synchronized public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final Message msg;
            final Bundle bundle;

            // Posted whatever the status; the handler gets the status int and the descriptor's
            // toString text.
            Log.i(TAG, "The descriptor was written. Descriptor=" + descriptor.toString() + " Status=" + status + ".");
            super.onDescriptorWrite(gatt, descriptor, status);
            bundle = new Bundle();
            msg = Message.obtain(mainHandler, MSG_WROTE_DESCRIPTOR);
            bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
            bundle.putInt("status", status);
            bundle.putString("descriptor", descriptor.toString());
            msg.setData(bundle);
            msg.sendToTarget();
        }

        /****************
         * The services of the lock have been discovered.
         ***************/
        @Override
        synchronized public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Posted with its status before the regulator's lockMetaEvent; the same event also
            // goes to the regulator on disconnect and when the send runnable finds no gatt.
            Log.d(TAG, "Services have been discovered. Status=" + status + ".");
            super.onServicesDiscovered(gatt, status);

            final Bundle bundle = new Bundle();
            final Message msg = Message.obtain(mainHandler, MSG_SERVICES_DISCOVERED);
            bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
            bundle.putInt("status", status);
            msg.setData(bundle);
            msg.sendToTarget();
            btRegulator.lockMetaEvent(gatt.getDevice());

        }

        /*************
         * Callback for: The message was written to the lock. Display the characteristic
         ************/
        @Override
        synchronized public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final Message msg;
            final Bundle bundle;

            Log.d(TAG, "Device " + gatt.getDevice().getAddress() + " To lock characteristic (" + characteristic.getStringValue(0) + ") has been written (to the lock.) Status=" + status + ".");
            // Busy is cleared whatever the status. The handler then gets the bytes actually
            // written under "sent", and only after that message is queued does the regulator get
            // messageSentEvent.
            clearBusy();
            super.onCharacteristicWrite(gatt, characteristic, status);

            bundle = new Bundle();
            msg = Message.obtain(mainHandler, MSG_WROTE_CHARACTERISTIC);
            bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
            bundle.putInt("status", status);
            bundle.putByteArray("sent", characteristic.getValue());
            msg.setData(bundle);
            msg.sendToTarget();

            btRegulator.messageSentEvent();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            final Message m;
            final Bundle b;
            Log.d(TAG, "To lock characteristic has been written. Status=" + status + ".");
            super.onReadRemoteRssi(gatt, rssi, status);

            // Forwarded only on success, under MSG_RSSI_READ; busy is cleared either way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                b = new Bundle();
                m = Message.obtain(mainHandler, MSG_RSSI_READ);
                b.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                b.putInt("rssi", rssi);
                m.setData(b);
                m.sendToTarget();
            }
            clearBusy();
        }
    };

    /*********************
     * Get the MAC address of the phone's Bluetooth adapter, without colons.
     ********************/
    @SuppressLint("MissingPermission")
    String GetLocalMacAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address;
        // Three platform paths. P and later return a constant without touching the adapter. M up
        // to P reads the address through reflection on the adapter's private mService field and
        // that object's getAddress method. Earlier versions call getAddress directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            address = "000000000000";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Read the address through the adapter's hidden service object.
            try {
                Field serviceField = adapter.getClass().getDeclaredField("mService");
                serviceField.setAccessible(true);
                Object service = serviceField.get(adapter);
                if (service != null) {
                    address = (String) service.getClass().getMethod("getAddress").invoke(service);
                } else {
                    address = "";
                }
            } catch (NoSuchFieldException e) {
                // Each reflection failure is logged and yields an empty string, which is returned
                // as is; only a null address takes the constant below.
                Log.e(TAG, "No such field. Msg = " + e.getMessage());
                e.printStackTrace();
                address = "";
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "The Get Address method is no longer working. Msg = " + e.getMessage());
                e.printStackTrace();
                address = "";
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Illegal Access. Msg = " + e.getMessage());
                e.printStackTrace();
                address = "";
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Invocation Target. Msg = " + e.getMessage());
                e.printStackTrace();
                address = "";
            }
        } else {
            address = adapter.getAddress();
        }
        if (address == null) {
            return "000000000000";
        }
        // A colon-separated address of six hex pairs comes back as twelve characters with no
        // separators.
        return address.replace(":", "");
    }

    /***********************
     * Call whenever some units have counted down a minute
     **********************/
    public void One_Minute_Events(DeviceInfoList list) {
        // For every authenticated device and every firmware file present, the matching start
        // command is sent right away. GetG4Lock value 1 pairs with the _G2 files and 2 with the
        // _G4 files; other values send nothing. The files are only checked for existence, not
        // read, and a device whose type has both files present gets both "ps" and "ns".
        for (BluetoothDevice mine : list.GetArrayOfAuthenticatedDevices()) {
            //Update capsense
            File myfile;
            myfile = GetFWFile("LowPowerCapsenseChip_G2.bin");
            if (myfile.exists()) {
                if (list.GetG4Lock(mine) == 1) {
                    SendMessageToDeviceRegulatorNow(mine, "ps", "sp", "");
                }
            }

            //Update capsense
            myfile = GetFWFile("LowPowerCapsenseChip_G4.bin");
            if (myfile.exists()) {
                if (list.GetG4Lock(mine) == 2) {
                    SendMessageToDeviceRegulatorNow(mine, "ps", "sp", "");
                }
            }

            //Update Nordic
            myfile = GetFWFile("lock_project_G2.bin");
            if (myfile.exists()) {
                if (list.GetG4Lock(mine) == 1) {
                    SendMessageToDeviceRegulatorNow(mine, "ns", "sn", "");
                }
            }

            //Update Nordic
            myfile = GetFWFile("lock_project_G4.bin");
            if (myfile.exists()) {
                if (list.GetG4Lock(mine) == 2) {
                    SendMessageToDeviceRegulatorNow(mine, "ns", "sn", "");
                }
            }

        }
        return;
    }

    /*********************
     * One second events
     * Mostly we want to have timers counting down here.
     ********************/
    public void One_Second_Events(DeviceInfoList list) {
        // Runs in order: the regulator's timer, then each authenticated device's bonded flag from
        // the platform's bonded set, then the "ol" timers.
        btRegulator.advance_timer_one_second(list);
        for (BluetoothDevice mine : list.GetArrayOfAuthenticatedDevices()) {
            Boolean bonded = isDeviceBonded(mine.getAddress());
            list.SetDeviceBonded(mine, bonded);
        }
        // Decrement the Open Lock Timer
        for (Map.Entry<String, Integer> pair : OpenLockTimer.entrySet()) {
            // Only positive values are decremented, so timers stop at 0. Putting a new value for a
            // key that already exists is not a structural change, so updating inside the entrySet
            // loop does not throw ConcurrentModificationException.
            if (pair.getValue() > 0) {
                OpenLockTimer.put(pair.getKey(), pair.getValue() - 1);
            }
        }
        return;
    }


    /*******************************************************
     * Used when the BLE Regulator finds some major problem. Informs the user of the lock (if possible)
     * and disconnects.
     ******************************************************/
    public void Regulator_Error(BluetoothDevice dev_in) {
        // Tell the user whether a firmware download or an ordinary message sequence failed.
        if (LastMessage.startsWith("pw") || LastMessage.startsWith("nw") ||
                LastMessage.startsWith("nx") || LastMessage.startsWith("ny") || LastMessage.startsWith("nz")
        ) {
            DoToast("Touchpad firmware download failed. The app will restart once a valid connection to the device is completed.");
        } else {
            DoToast("The sequence of messages to the lock failed. The lock will disconnect.");
        }

        // Only requests the disconnect; cleanup follows in the disconnect callback. Busy is
        // cleared below so later writes are accepted.
        Disconnect(dev_in);

        Log.e(TAG, "There was a problem with the BLE messaging regulator. Device = " + dev_in.getAddress());
        Log.e(TAG, "Last message: [" + LastMessage + "]");
        clearBusy();
        if (LastMessage.length() > 4) {
            // Logs chars 2 and 3 as signed ints, so a byte of 0xC8 prints as -56. For "pw" text
            // these are the packet number bytes; for Nordic packets they are the bank byte and the
            // high byte.
            byte[] bytes = LastMessage.substring(2, 4).getBytes(StandardCharsets.ISO_8859_1);
            Log.e(TAG, "bytes: [" + (int) bytes[0] + "],[" + (int) bytes[1] + "]");
        }
        Log.e(TAG, "bytes: [NA],[NA]");

        final Bundle errbundle = new Bundle();
        // The bundle is empty, so the handler learns of the error but not which device failed.
        final Message errmsg = Message.obtain(mainHandler, MSG_REGULATOR_ERROR);
        errmsg.setData(errbundle);
        errmsg.sendToTarget();
    }


    /**
     * Big-endian unsigned 16-bit value of two bytes; a negative byte is raised by 256 first.
     * Example: 0x01 and 0xF4 (-12) give 1*256 + 244 = 500.
     */
    private Integer Sums2(byte in1, byte in2) {
        Integer result = 0;
        if (in1 < 0) {
            result += (int) in1 + 256;
            result *= 256;
        } else {
            result += (int) in1;
            result *= 256;
        }
        if (in2 < 0) {
            result += (int) in2 + 256;
        } else {
            result += (int) in2;
        }
        return result;
    }

    /**
     * The same conversion for four bytes, big-endian. Example: 0x00, 0x01, 0x00, 0x10 give 65536 +
     * 16 = 65552. A first byte of 0x80 or more pushes the result past int range and it wraps to a
     * negative value.
     */
    private Integer Sums4(byte in1, byte in2, byte in3, byte in4) {
        Integer result = 0;
        if (in1 < 0) {
            result += (int) in1 + 256;
            result *= 256;
        } else {
            result += (int) in1;
            result *= 256;
        }
        if (in2 < 0) {
            result += (int) in2 + 256;
            result *= 256;
        } else {
            result += (int) in2;
            result *= 256;
        }
        if (in3 < 0) {
            result += (int) in3 + 256;
            result *= 256;
        } else {
            result += (int) in3;
            result *= 256;
        }
        if (in4 < 0) {
            result += (int) in4 + 256;
        } else {
            result += (int) in4;
        }
        return result;
    }

    void DoToast(String str){
        // Only posts the text under "totoast"; showing it is left to whoever handles MSG_DO_TOAST.
        final Bundle b = new Bundle();
        final Message m = Message.obtain(mainHandler, MSG_DO_TOAST);
        b.putString("totoast",str);
        m.setData(b);
        m.sendToTarget();
    }


    /************************************************************
     * Check to see if firmware of the touchpad (PSOC) chip needs to be updated
     ***********************************************************/
    public void CheckIfNewPSOCFirmware(DeviceInfoList list) {
        // For each authenticated device, a chain of skips decides whether to stream the touchpad
        // image. A device is skipped if it is already sending, has an unknown lock type, has no
        // file, reports a running version of 0 or less, already runs the file's version, has never
        // stored anything, or already holds the whole file. Only after all of these is the sending
        // flag set, which stops later calls from starting a second stream for that device.
        for (BluetoothDevice mine : list.GetArrayOfAuthenticatedDevices()) {
            //Skip it if we are already sending code.
            if (list.GetPsocCodeSending(mine)) continue;

            //Pick the firmware file for this lock type, skip unknown types.
            File myfile;
            if (list.GetG4Lock(mine) == 2) {
                myfile = GetFWFile("LowPowerCapsenseChip_G4.bin");
            } else if (list.GetG4Lock(mine) == 1) {
                myfile = GetFWFile("LowPowerCapsenseChip_G2.bin");
            } else {
                continue;
            }
            if (!(myfile.exists())) continue;

            // If we don't know the running version. Skip.
            if (list.GetPSOCFirmwareVersion(mine) <= 0) continue;

            //Try to read in the firmware.
            try {
                // The buffer and read length come from available(), with a single read call.
                // Header layout used below: bytes 0-3 are the expected size and bytes 4-5 the
                // version, so the file needs at least 6 bytes. An IOException skips only the rest
                // of this device.
                FileInputStream fis = new FileInputStream(myfile);
                byte[] bytes = new byte[fis.available()];
                int readstatus = fis.read(bytes, 0, fis.available());
                if (readstatus == -1) {
                    Log.e(TAG, "There was a problem reading the bytes.");
                }
                fis.close();

                //If we are already running the firmware version available here, skip it
                if (list.GetPSOCFirmwareVersion(mine) == Sums2(bytes[4], bytes[5])) {
                    continue;
                }

                //If lock has never stored software, don't attempt to update.
                if (list.GetPSOCStoredVersion(mine) == 0)
                {
                    continue;
                }

                //If we have already stored the firmware version available here, skip it
                if ((list.GetPSOCExpectedSize(mine) == Sums4(bytes[0], bytes[1], bytes[2], bytes[3])) &&
                        (list.GetPSOCStoredVersion(mine) == Sums2(bytes[4], bytes[5])) &&
                        ((list.GetPSOCStoredSize(mine) >= list.GetPSOCExpectedSize(mine)))) {
                    continue;
                }

                //Start up a sending process.
                list.SetPsocCodeSending(mine, true);

                DoToast("Now starting the download of new touchpad software. The software will be stored on the device in a couple minutes.");

                //Start up a write process. start with a "setup bootloader" command
                SendMessageToDeviceRegulator(mine, "se", "", "");

                // If the lock's expected size or stored version differs from the file header, it
                // holds part of another image, so "pe" is queued and the stored size reset to 0 to
                // stream from the first byte. If both match, streaming resumes at the stored size.
                // Example: same image with 150 of 1000 bytes stored, so the first packet is at
                // offset 150.
                if ((list.GetPSOCExpectedSize(mine) != Sums4(bytes[0], bytes[1], bytes[2], bytes[3])) ||
                        (list.GetPSOCStoredVersion(mine) != Sums2(bytes[4], bytes[5]))) {
                    //We are starting a new process. Send a message to start the bootloader over.
                    SendMessageToDeviceRegulator(mine, "pe", "pz", "");
                    list.SetPSOCStoredSize(mine.getAddress(), 0);
                }

                // ISO-8859-1 turns each byte into one char 0-255, so string offsets equal byte
                // offsets and the send runnable's low-byte conversion gives back the original
                // bytes.
                String fwstr = new String(bytes, StandardCharsets.ISO_8859_1);
                int locator = list.GetPSOCStoredSize(mine);
                // Full 15-byte packets are sent while more than 15 bytes remain; the packet after
                // the loop carries the rest. Example: a 40-byte file from 0 gives packets at 0 and
                // 15 and a last one at 30 with 10 bytes; a 45-byte file ends with 15 bytes at 30.
                while (locator < bytes.length - 15) {
                    byte[] packetnum = new byte[1];
                    // The packet number is the byte offset split into a high and a low byte, with
                    // the high byte wrapping past 0xFF. Example: offset 300 gives 0x01 and 0x2C.
                    packetnum[0] = (byte) ((locator / 256) & 0xFF);
                    String pn_str = new String(packetnum, StandardCharsets.ISO_8859_1);
                    packetnum[0] = (byte) ((locator) & 0xFF);
                    String pn_str2 = new String(packetnum, StandardCharsets.ISO_8859_1);
                    String data_str = fwstr.substring(locator, locator + 15);

                    byte[] checksum = new byte[1];
                    checksum[0] = 0;
                    // The checksum is the two's complement of the byte sum of the data and both
                    // packet number bytes, so all of them plus the checksum add to 0 mod 256.
                    // Example: a sum of 0x1F3 keeps 0xF3, inverted 0x0C, plus 1 gives 0x0D; 0xF3 +
                    // 0x0D = 0x100.
                    for (int j = 0; j < data_str.length(); j++) {
                        checksum[0] += data_str.charAt(j);
                    }
                    checksum[0] += pn_str.charAt(0);
                    checksum[0] += pn_str2.charAt(0);
                    checksum[0] = (byte) ~checksum[0];
                    checksum[0] = (byte) (checksum[0] + 1);
                    // Layout: "pw", high byte, low byte, data, checksum. The third argument, "py"
                    // plus the same two packet bytes, gives each packet its own look_for_message.
                    SendMessageToDeviceRegulator(mine, "pw" + pn_str + pn_str2 + data_str + (new String(checksum, StandardCharsets.ISO_8859_1)), "py" + pn_str + pn_str2, "");
                    locator += 15;

                    // locator is 15 only right after the first packet of a stream that started at
                    // 0, so "ps" is queued once, after that packet; a resumed stream does not
                    // queue it.
                    if (locator == 15) {
                        //Start up capsense
                        SendMessageToDeviceRegulator(mine, "ps", "sp", "");
                    }
                }
                byte[] packetnum = new byte[1];
                packetnum[0] = (byte) ((locator / 256) & 0xFF);
                String pn_str = new String(packetnum, StandardCharsets.ISO_8859_1);
                packetnum[0] = (byte) ((locator) & 0xFF);
                String pn_str2 = new String(packetnum, StandardCharsets.ISO_8859_1);
                String data_str = fwstr.substring(locator);
                byte[] checksum = new byte[1];
                checksum[0] = 0;
                for (int j = 0; j < data_str.length(); j++) {
                    checksum[0] += data_str.charAt(j);
                }
                checksum[0] += pn_str.charAt(0);
                checksum[0] += pn_str2.charAt(0);
                checksum[0] = (byte) (~checksum[0]);
                checksum[0] = (byte) (checksum[0] + 1);
                // Only the final packet carries a done_message, and "sd" is queued after it in the
                // same ordered queue.
                SendMessageToDeviceRegulator(mine, "pw" + pn_str + pn_str2 + data_str + (new String(checksum, StandardCharsets.ISO_8859_1)), "py" + pn_str + pn_str2, "Touchpad firmware download finished. Now flashing the touchpad.");

                //Tell the bootloader to flash.
                SendMessageToDeviceRegulator(mine, "sd", "ds", "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return;
    }

    private File GetFWFile(String fname) {
        // Only builds the path under a fixed folder at the root of external storage; callers check
        // whether the file exists.
        String sdCard = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(sdCard + "/caldeza_app");
        return (new File(myDir, fname));
    }

    /**
     * Follows the same steps as CheckIfNewPSOCFirmware, using the Nordic getters and setters. The
     * header is shifted: bytes 4-7 are the expected size and bytes 8-9 the version, so the file
     * needs at least 10 bytes. A mismatch queues "ne" instead of "pe".
     */
    public void CheckIfNewNordicFirmware(DeviceInfoList list) {
        for (BluetoothDevice mine : list.GetArrayOfAuthenticatedDevices()) {
            //Already sending code. Skip.
            if (list.GetNordicCodeSending(mine)) continue;

            //Pick the firmware file for this lock type, skip unknown types.
            File myfile;
            if (list.GetG4Lock(mine) == 2) {
                myfile = GetFWFile("lock_project_G4.bin");
            } else if (list.GetG4Lock(mine) == 1) {
                myfile = GetFWFile("lock_project_G2.bin");
            } else {
                continue;
            }
            if (!(myfile.exists())) continue;

            //Skip if the running firmware version is not known yet.
            if (list.GetNordicFirmwareVersion(mine) <= 0) continue;

            try {
                FileInputStream fis = new FileInputStream(myfile);
                byte[] bytes = new byte[fis.available()];
                int readstatus = fis.read(bytes, 0, fis.available());
                if (readstatus == -1) {
                    Log.e(TAG, "There was a problem reading the bytes.");
                }
                fis.close();

                //If we are already running the firmware version available here, skip it
                if ((list.GetNordicFirmwareVersion(mine) == Sums2(bytes[8], bytes[9]))) {
                    continue;
                }

                if (list.GetNordicStoredVersion(mine) == 0)
                {
                    continue;
                }
                if ((list.GetNordicExpectedSize(mine) == Sums4(bytes[4], bytes[5], bytes[6], bytes[7])) &&
                        (list.GetNordicStoredVersion(mine) == Sums2(bytes[8], bytes[9])) &&
                        ((list.GetNordicStoredSize(mine) >= list.GetNordicExpectedSize(mine)))) {
                    continue;
                }

                //Start up a sending process.
                list.SetNordicCodeSending(mine, true);
                //Start up a write process. start with a "setup bootloader" command
                DoToast("Now starting the download of the new software. The software will be stored on the device in a 10 to 20 minutes.");
                SendMessageToDeviceRegulator(mine, "se", "", "");

                //Verify if we are starting a new process.
                if (!((list.GetNordicExpectedSize(mine) == Sums4(bytes[4], bytes[5], bytes[6], bytes[7])) &&
                        (list.GetNordicStoredVersion(mine) == Sums2(bytes[8], bytes[9])))) {
                    SendMessageToDeviceRegulator(mine, "ne", "nz", "");
                    list.SetNordicStoredSize(mine.getAddress(), 0);
                }
                //Send the firmware to the lock in 15 byte packets, each with a checksum.
                //The write command tells which 64k bank the packet belongs to.
                int index;
                String fwstr = new String(bytes, StandardCharsets.ISO_8859_1);

                // Above the 16-bit packet number, each message carries the offset's bits 16-17 as
                // a bank byte, and the prefix names the bank: 0 gives "nw", 1 "nx", 2 "ny", and 3
                // keeps "nz". Example: offset 70000 = 0x11170 gives bank 1, "nx", and packet bytes
                // 0x11 and 0x70.
                for (index = list.GetNordicStoredSize(mine); index < bytes.length - 15; ) {
                    byte[] packetnum = new byte[1];
                    packetnum[0] = (byte) ((index / 256) & 0xFF);
                    String pn_str = new String(packetnum, StandardCharsets.ISO_8859_1);
                    packetnum[0] = (byte) ((index) & 0xFF);
                    String pn_str2 = new String(packetnum, StandardCharsets.ISO_8859_1);
                    String data_str = fwstr.substring(index, index + 15);
                    String write_msg = "nz";
                    byte[] numbytes = new byte[1];
                    numbytes[0] = (byte) ((index & 0x30000) >> 16);
                    if ((index & 0x30000) == 0) {
                        write_msg = "nw";
                    } else if ((index & 0x30000) == 0x10000) {
                        write_msg = "nx";
                    } else if ((index & 0x30000) == 0x20000) {
                        write_msg = "ny";
                    } else if ((index & 0x30000) != 0x30000) {
                        write_msg = "00";
                    }
                    String numbytes_str = new String(numbytes, StandardCharsets.ISO_8859_1);

                    byte[] checksum = new byte[1];
                    checksum[0] = 0;
                    for (int j = 0; j < data_str.length(); j++) {
                        checksum[0] += data_str.charAt(j);
                    }
                    // As for the touchpad, the checksum covers the data and both packet number
                    // bytes; the bank byte is left out of the sum.
                    checksum[0] += pn_str.charAt(0);
                    checksum[0] += pn_str2.charAt(0);
                    checksum[0] = (byte) ~checksum[0];
                    checksum[0] = (byte) (checksum[0] + 1);

                    // Layout: prefix, bank byte, high byte, low byte, data, checksum. The
                    // look_for_message is "nq" followed by the bank byte and both packet bytes.
                    SendMessageToDeviceRegulator(mine, write_msg + numbytes_str + pn_str + pn_str2 + data_str + (new String(checksum, StandardCharsets.ISO_8859_1)), "nq" + numbytes_str + pn_str + pn_str2, "");

                    // index is 0 only for the very first packet of a stream starting from 0, so
                    // "ns" is queued once, right after it.
                    if (index == 0) {
                        //Start things up.
                        SendMessageToDeviceRegulator(mine, "ns", "sn", "");
                    }

                    index += 15;
                } //--for loop

//Write the last packet (up to 15 bytes).
                byte[] packetnum = new byte[1];
                packetnum[0] = (byte) ((index / 256) & 0xFF);
                String pn_str = new String(packetnum, StandardCharsets.ISO_8859_1);
                packetnum[0] = (byte) ((index) & 0xFF);
                String pn_str2 = new String(packetnum, StandardCharsets.ISO_8859_1);
                String data_str = fwstr.substring(index);

                String write_msg = "nz";
                byte[] numbytes = new byte[1];
                numbytes[0] = (byte) ((index & 0x30000) >> 16);
                if ((index & 0x30000) == 0) {
                    write_msg = "nw";
                } else if ((index & 0x30000) == 0x10000) {
                    write_msg = "nx";
                } else if ((index & 0x30000) == 0x20000) {
                    write_msg = "ny";
                } else if ((index & 0x30000) != 0x30000) {
                    write_msg = "00";
                }
                String numbytes_str = new String(numbytes, StandardCharsets.ISO_8859_1);


                byte[] checksum = new byte[1];
                checksum[0] = 0;
                for (int j = 0; j < data_str.length(); j++) {
                    checksum[0] += data_str.charAt(j);
                }
                checksum[0] += pn_str.charAt(0);
                checksum[0] += pn_str2.charAt(0);
                checksum[0] = (byte) (~checksum[0]);
                checksum[0] = (byte) (checksum[0] + 1);
                // The final packet is built the same way and holds the remaining 1 to 15 bytes; it
                // carries the done_message, and "sd" follows in the queue.
                SendMessageToDeviceRegulator(mine, write_msg + numbytes_str + pn_str + pn_str2 + data_str + (new String(checksum, StandardCharsets.ISO_8859_1)), "nq" + numbytes_str + pn_str + pn_str2, "Device firmware download finished. Now flashing the touchpad.");

                SendMessageToDeviceRegulator(mine, "sd", "ds", "");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return;
    }

    /*********************
     * Depair a device
     ********************/
    @SuppressLint("MissingPermission")
    private void Depair(BluetoothDevice device) {
        try {
            // removeBond is not part of the public BluetoothDevice API, so it is called by
            // reflection; any failure, including a missing method, is only logged.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /******************
     * OVERRIDES
     ******************/

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {

        // If the system returns no BluetoothManager, btAdapter stays null and btManager is null
        // for later calls that use it.
        this.btManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            btAdapter = btManager.getAdapter();
        }

        //Register for receiving bond state change events (Pairing events and such)
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Forwards every ACTION_BOND_STATE_CHANGED with its device and the device's current bond
        // state under "state". The filter admits only that action, and the action check inside
        // repeats it.
        LockMessageReceiver = new BroadcastReceiver() {
            @SuppressLint("MissingPermission")
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice devicePaired = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ((action != null) && (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))) {
                    Log.i(TAG, "Bond State Changed. State = "+devicePaired.getBondState());
                    final Bundle bundle = new Bundle();
                    final Message msg = Message.obtain(mainHandler, MSG_BOND_STATE_CHANGED);
                    bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, devicePaired);
                    bundle.putInt("state", devicePaired.getBondState());
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        };
        // Stays registered for the service's lifetime; onDestroy unregisters it.
        registerReceiver(LockMessageReceiver, filter);

        //Register the BLE Regulator instance
        btRegulator = new BLE_Regulator(this, 2, 5);
        super.onCreate();
    }

    public void Empty_Message_Queue(DeviceInfoList in_list, BluetoothDevice d)
    {
        // Pass-through that lets outside code empty one device's regulator queue.
        btRegulator.Empty_Message_Queue_for_One_Device(in_list, d);
    }

    @SuppressLint("MissingPermission")
    public int GetDeviceConnectionState(BluetoothDevice dev){
        // Returns a BluetoothProfile state constant, such as STATE_CONNECTED, for the GATT profile
        // of that device.
        return(btManager.getConnectionState(dev, BluetoothProfile.GATT));
    }


    @Override
    public void onDestroy() {
        try {
            // Both unregistrations share one try. myreceiver is unregistered only if pairDevice
            // registered it.
            unregisterReceiver(LockMessageReceiver);
            if (myreceiverRegistered) unregisterReceiver(myreceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Local binding: a client casts the result to LocalBinder and calls getService to get this
        // instance, then calls its methods directly in the same process.
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Hands bound clients the running service object itself.
     */
    class LocalBinder extends Binder {
        BTLE_Service getService() {
            return BTLE_Service.this;
        }
    }



    public void setMainHandler(Handler mainHandler) {
        // Must be called before any scan, connection or send, since every event Message the
        // service builds is aimed at this handler.
        this.mainHandler = mainHandler;
    }

    @SuppressLint("MissingPermission")
    public Boolean isDeviceBonded(String devid){
        // Linear search of the bonded set by exact address string. One_Second_Events calls it for
        // each authenticated device every tick.
        for ( BluetoothDevice tmp :  BluetoothAdapter.getDefaultAdapter().getBondedDevices()){
            if(tmp.getAddress().contentEquals(devid)){
                return true;
            }
        }
        return(false);
    }

}
