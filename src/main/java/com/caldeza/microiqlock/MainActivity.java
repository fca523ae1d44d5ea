package com.caldeza.microiqlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.SQLDataException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Per-lock state lives in HashMaps keyed by BluetoothDevice or by MAC string, so several locks can
 * be tracked at once; the disconnect handler clears the decoded code maps, and Entry_Number is
 * reset on the next connect.
 */
public class MainActivity extends Activity
{
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext, ahead of onCreate, so classes packed in
        // secondary dex files can be loaded by the time the activity starts using them.
        MultiDex.install(this);
    }

    /**
     * Stored history that the history screen shows; it is created only once WRITE_EXTERNAL_STORAGE
     * is granted, in onCreate or in onRequestPermissionsResult, and stays null until then.
     */
    private HistDBHelper histdb;
    /**
     * Second HistDBHelper used as an outbound queue: Update and UpdateCardName add to it, and the
     * upload thread in DoOneSecondEvents removes each entry only after the cloud accepted it.
     */
    private HistDBHelper sendlistdb;
    /**
     * Queue of lock records and keys waiting for the cloud; the upload thread drains both parts,
     * while the save step of the dialog, a "tk" reply and a decommission all write to it.
     */
    private LockLocationsDBHelper locklocationsendlistdb;
    /**
     * Card operations a lock has confirmed; DoOtherDeviceResponse inserts them, the upload thread
     * deletes each from the cloud and then from here, and the assignment menu skips cards found
     * here.
     */
    private CardUploadsDBHelper carduploadsendlistdb;
    /**
     * Local copy of the cloud tables, refreshed by Database_Helper.DoUpdateTables and read for
     * locks, groups, cards, keys and the display settings bit mask.
     */
    private LocalTablesDBHelper localtablesdb;

    /**
     * Three progress bars shown together when scanning starts with an empty first list slot, and
     * hidden together when scanning stops.
     */
    private ProgressBar spinner;
    private ProgressBar spinner2;
    private ProgressBar spinner3;

    /**
     * Upload worker; DoOneSecondEvents replaces it only when the previous one has ended, so at
     * most one drain of the send lists runs at a time.
     */
    private Thread uploadstuffthread;

    /**
     * In-memory history kept sorted by date, oldest first, and trimmed to 50 entries by Update; it
     * is loaded from histdb once the storage permission is present.
     */
    private ArrayList <HistoryResults> HistoryInfoList;

    private static final String TAG = "MicroIQ_MainActivity";
    private final Context context = this;

    /**
     * Last 16-byte key placed in a "kt" command; when a lock answers "tk", DoOtherDeviceResponse
     * stores this array for that lock, so it holds only the most recent key sent to any lock.
     */
    private byte [] KeyToSend = new byte[16];
    /**
     * Codes decoded from a "pf" reply, one ten-byte array per lock: each byte is an ASCII digit
     * and the first zero byte ends the code.
     */
    private HashMap <BluetoothDevice, byte []  /* master code */> read_master_code = new HashMap<BluetoothDevice, byte []>();
    /**
     * Digit count of the master code, 3 to 10, found by scanning for the first zero from index 3;
     * the dialog sends a new master code only when its length equals this count.
     */
    private HashMap <BluetoothDevice, Integer  /*master code length*/ > read_master_code_size = new HashMap<BluetoothDevice, Integer>();
    private HashMap <BluetoothDevice, byte []  /* supervisor code  */> read_super_code = new HashMap<BluetoothDevice, byte []>();
    private HashMap <BluetoothDevice, byte []  /* user code  */> read_user_code = new HashMap<BluetoothDevice, byte []>();
    /**
     * Set from bit 0 of the flags byte in the "pf" reply; it selects how the user code bytes are
     * decoded and whether the dialog hides the supervisor code and the erase checkbox.
     */
    private HashMap <BluetoothDevice, Boolean /* IsLockerMode */> lock_in_locker_mode = new HashMap<BluetoothDevice, Boolean>();

    /**
     * Set when the service binds and cleared when it drops; it is also carried across recreation
     * in the fragment, and it stays null until onServiceConnected has run.
     */
    private BTLE_Service btService = null;
    private IBinder btBinder = null;
    /**
     * ListView adapter that also stores most per-lock state, such as connection state, modes,
     * firmware numbers, auth stage and timers, and is handed to BTLE_Service every second.
     */
    private DeviceInfoList area_device_list = null;
    /**
     * MAC to key map rebuilt together with lock_locations on each table refresh; its key is handed
     * to the adapter on connect and compared with the database key afterwards.
     */
    private Lock_Library lockLibrary = new Lock_Library();
    private int rssichecknum = 0;
    /**
     * One RSSI_Calculator per connected lock, added on connect and removed on disconnect; like
     * rssichecknum it is saved in the fragment across recreation.
     */
    private HashMap <String,RSSI_Calculator> /* MAC address, RSSI */ rssi_calc = new HashMap<>();

    /**
     * These lists mirror localtablesdb and are read by the UI thread, so refills go through
     * runOnUiThread; lock_locations also decides which locks count as commissioned.
     */
    private ArrayList <LockLocationsClass> lock_locations = new ArrayList<>();
    private ArrayList <LockGroupsClass> lock_groups = new ArrayList<>();
    private ArrayList <CardUserClass> lock_cardusermap = new ArrayList<>();
    private ArrayList <CardUserClass> lock_backupcardusermap = new ArrayList<>();
    /**
     * Card operations waiting to be written to locks; DoUploadCards walks it after an event
     * download and the assignment menu lists their target locks.
     */
    private ArrayList <CardDownloadClass> card_uploads = new ArrayList<>();

    /**
     * Both flags are read from TinyDB on create and after the settings screen returns; with either
     * set, advertisements start connections without a long press.
     */
    private boolean auto_unlock = false;
    private boolean auto_conn = false;
    /**
     * The lock dialog last built by doSetNameStuff; the "pf" and "sn" reply handlers refresh its
     * fields only while it is showing.
     */
    private AlertDialog setNamesDialog=null;
    /**
     * Lock uptime in seconds from the last "tu" reply and the phone time in milliseconds when it
     * arrived; the initializer below sets both to zero, and they turn uptime-based timestamps into
     * dates.
     */
    private Long device_uptime, device_uptime_corresponding_time;

    /**
     * Authentication state machine, restored from the fragment on recreation; its retry flags are
     * reset on each connect and disconnect.
     */
    private Authentication auth_tool;

    {device_uptime = device_uptime_corresponding_time = (long) 0;}
    /**
     * Collects ":xx" hex pairs from 0xFE extension entries; the next regular entry appends them to
     * its address text, and they are cleared once a record completes.
     */
    private HashMap <BluetoothDevice, String>  /* extended address bytes */ scratch_info = new HashMap<>();
    /**
     * True when the last entry finished a record, so the next in-sequence entry starts with an
     * empty scratch; false right after an 0xFE extension.
     */
    private HashMap <BluetoothDevice, Boolean>  /* IsLastACompletedTimestampType */ IsLastACompletedTimestampType = new HashMap<>();
    /**
     * Type byte of the latest event entry, read fresh from byte 3 of each entry; after a regular
     * entry it is set to 15.
     */
    private HashMap <BluetoothDevice, Long>  /* type */ type = new HashMap<>();
    /**
     * Last accepted entry number per lock; set to 0 on connect and used both for the sequence
     * check and for the "pt" acknowledgement.
     */
    private HashMap <BluetoothDevice, Long>  /* Entry_Number */ Entry_Number = new HashMap<>();
    private HashMap <BluetoothDevice, Long>  /* Audit Flags */ Audit_Flags = new HashMap<>();
    /**
     * Card commands awaiting the lock's reply, keyed by nine bytes: the index byte, the length
     * byte and the first seven card ID bytes, which the lock echoes at resp[2..10].
     */
    private HashMap <ByteArrayWrapper, CardDownloadClass> CardOperationsWaitingToGetResponse = new
            HashMap<>();

    /**
     * Java arrays compare and hash by identity, so a raw byte[] key would never match a freshly
     * copied reply; this wrapper gives content-based equals and hashCode for the HashMap.
     */
    final class ByteArrayWrapper {
        private final byte[] data;

        /**
         * A null array is refused so equals and hashCode always work on real content.
         */
        ByteArrayWrapper(byte[] data) {
            if (data == null) {
                throw new NullPointerException();
            }
            this.data = data;
        }

        @Override
        public boolean equals(Object other) {
            return
                    (other instanceof ByteArrayWrapper)
                            && (Arrays.equals(data, ((ByteArrayWrapper)other).data));
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }
    }

    /**
     * The service reports everything through the handler given here, so no lock event is processed
     * until this callback has run; area_device_list is built in onCreate before bindService, so it
     * can take the service reference.
     */
    private ServiceConnection onMainServiceBind = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Log.d(TAG, "MainActivity connected to the BTLE Service");
            btBinder = serviceBinder;
            // The binder is cast to BTLE_Service.LocalBinder, which works only because the service
            // runs in this process.
            btService = ((BTLE_Service.LocalBinder)btBinder).getService();
            // The handler is created here on the main thread, so every service event is handled
            // there; it keeps this activity only through a weak reference.
            btService.setMainHandler(new serviceHandler_Main(MainActivity.this));
            area_device_list.SetbtService(btService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the references are cleared; the scanning switch and DoOneSecondEvents check
            // btService for null before using it.
            Log.d(TAG, "MainActivity disconnected from the BTLE Service");
            btService = null;
            btBinder = null;
        }
    };

    /**
     * Refreshes the cloud tables and rebuilds the in-memory lists. It runs on a new Thread each
     * time (onCreate, the settings result, a confirmed card operation and about once a minute),
     * never on the UI thread, because its refill step blocks on a FutureTask that the UI thread
     * must run.
     */
    private Runnable getDBItemsRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Helpers are created per run from the application context, so the runnable keeps no
            // database or preference object between runs.
            Database_Helper dbHelper = new Database_Helper(getBaseContext());
            TinyDB tinyDB = new TinyDB(getBaseContext());

            /********* Update the local tables from the cloud. *******************/
            if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {/* dont do it if we don't have permission */}
            else if(isConnectingToInternet())
            {
                // The stored temporary credentials are used; a true result hides the login warning
                // and false shows it, with the view change posted to the UI thread because this
                // runs on a worker.
                if (dbHelper.DoUpdateTables(tinyDB.getString("tempuser"), tinyDB.getString("temppass"), localtablesdb))
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            TextView unabletoLogin = MainActivity.this.findViewById(R.id.unabletoLogin);
                            unabletoLogin.setVisibility(View.GONE);
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            TextView unabletoLogin = MainActivity.this.findViewById(R.id.unabletoLogin);
                            unabletoLogin.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            // The UI thread reads these lists and the key library, so they are refilled there, while this
            // thread waits before it syncs again.
            FutureTask<Void> refillLists = new FutureTask<>(new Runnable() { public void run() {
            // The key library and lock_locations are cleared together and refilled from the same
            // rows, so a lock's key is known exactly when the lock is listed; without
            // READ_PHONE_STATE these two stay empty while the other lists keep their old contents.
            lock_locations.clear();
            lockLibrary.ClearLockLibrary();
            if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {/* dont do it if we don't have permission */}
            else
            {
                // Each helper may return null, in which case the matching list is left empty after
                // its clear.
                ArrayList<LockLocationsClass> lockLocationsArrayList = dbHelper.getLockLocations(localtablesdb);

                if (lockLocationsArrayList != null)
                {
                    // Each stored lock adds its MAC and key to the library, which later decides on
                    // advertisement whether the lock may be listed.
                    for (LockLocationsClass platelist : lockLocationsArrayList) {
                        lockLibrary.AddLockToLibrary(platelist.getMac(), platelist.getLockKey());
                        lock_locations.add(platelist);
                    }
                }

                /***** Groups *****/
                lock_groups.clear();
                ArrayList<LockGroupsClass> lock_groupsArrayList = dbHelper.getLockGroups(localtablesdb);
                if (lock_groupsArrayList != null) lock_groups.addAll(lock_groupsArrayList);

                /***** Cards *****/
                lock_cardusermap.clear();
                ArrayList<CardUserClass> lock_cardusermapArrayList = dbHelper.getCardCodeUserNameTable(localtablesdb);
                if (lock_cardusermapArrayList != null) lock_cardusermap.addAll(lock_cardusermapArrayList);

                /***** Backup Cards ****/
                lock_backupcardusermap.clear();
                ArrayList<CardUserClass> lock_backupcardusermapArrayList = dbHelper.getBackupCardCodeUserNameTable(localtablesdb);
                if (lock_backupcardusermapArrayList != null) lock_backupcardusermap.addAll(lock_backupcardusermapArrayList);

                /***** Uploaded cards */
                card_uploads.clear();
                ArrayList<CardDownloadClass> carduploadsArrayList = dbHelper.getCardUploads(localtablesdb);
                if (carduploadsArrayList != null) card_uploads.addAll(carduploadsArrayList);

            }
            }}, null);
            // get() blocks this worker until the UI thread has run the refill; a failure inside
            // the refill is rethrown as a RuntimeException, ending this run.
            runOnUiThread(refillLists);
            try { refillLists.get(); } catch (Exception e) { throw new RuntimeException(e); }

            // The sync runs again after the refill, with the same login warning update; the lists
            // just rebuilt hold the data from the first sync.
            if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {/* dont do it if we don't have permission */}
            else if(isConnectingToInternet())
            {
                if (dbHelper.DoUpdateTables(tinyDB.getString("tempuser"), tinyDB.getString("temppass"), localtablesdb))
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            TextView unabletoLogin = MainActivity.this.findViewById(R.id.unabletoLogin);
                            unabletoLogin.setVisibility(View.GONE);
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            TextView unabletoLogin = MainActivity.this.findViewById(R.id.unabletoLogin);
                            unabletoLogin.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    /**
     * Joins two bytes into an unsigned 16-bit value with b0 as the low byte; negative Java bytes
     * are lifted by 256 first. Example: Sums2(0x34, 0x12) gives 0x34 + 0x12*256 = 4660 (0x1234),
     * and Sums2(-1, 0) gives 255.
     */
    private Integer Sums2(byte b0, byte b1)
    {
        Integer sum=0;
        int v0 = b0, v1 = b1;
        if (v0<0)v0=256+v0;
        sum+=v0;
        if (v1<0)v1=256+v1;
        sum+=v1*256;
        return sum;
    }

    /**
     * Same as Sums2 for four bytes, b0 lowest: Sums4(0x78, 0x56, 0x34, 0x12) is 0x12345678. A top
     * byte of 0x80 or more pushes the int sum past Integer.MAX_VALUE, so the result wraps to a
     * negative value.
     */
    private Integer Sums4(byte b0, byte b1, byte b2, byte b3)
    {
        Integer sum=0;
        int v0 = b0, v1 = b1, v2 = b2, v3 = b3;
        if (v0<0)v0=256+v0;
        sum+=v0;
        if (v1<0)v1=256+v1;
        sum+=v1*256;
        if (v2<0)v2=256+v2;
        sum+=v2*256*256;
        if (v3<0)v3=256+v3;
        sum+=v3*256*256*256;
        return sum;
    }

    /**
     * Reads bytes as one big-endian unsigned number, first byte most significant. Example {0x01,
     * 0xFF}: 1 is shifted to 256, then 0xFF arrives as -1, is lifted to 255 and added, giving 511.
     * Callers pass one to four bytes.
     */
    private long GetLongFromString(byte [] sub)
    {
        int base =sub.length;
        if (base > 4)
        {
            finish();   // Dont even deal with it.
        }
        long number=0;
        // The shift happens after each byte but the last, so n bytes give n-1 shifts of eight
        // bits.
        for (int i=0; i< base; i++)
        {
            if (sub[i]<0) number+=256; // This is here becuse the byte values are signed and we are dealing with unsigned values.
            number+=sub[i];
            if (i<base-1) // Dont shift on last iteration
                number <<= 8;
        }
        return number;
    }

    /**
     * Handles every non-authentication reply from a lock, chosen by its first two bytes. The
     * checks are separate ifs rather than an else chain, so one reply can run several blocks, and
     * a few blocks return early. It runs on the main thread through serviceHandler_Main, which
     * lets it show Toasts and touch the adapter directly.
     */
    private void DoOtherDeviceResponse(byte [] resp, final BluetoothDevice device)
    {
        // Several blocks below read resp[0] and resp[1] without their own length check, so this
        // guard keeps those reads in range; blocks that read further check a larger minimum.
        if (resp.length < 2)
            return;

        // A "tg" reply starts an event download: the record flag is set and the scratch emptied so
        // the first entry does not inherit bytes from an earlier download.
        if (resp[0] == 't' && resp[1] == 'g')   // timestamp get (possibly with no entries previously)
        {
            IsLastACompletedTimestampType.put(device, true);
            scratch_info.put(device, "");
        }

        // Debug variable in resp[2], read unsigned, and firmware version with resp[3] as the high
        // byte: resp[3]=0x03 and resp[4]=0x12 give Sums2(0x12, 0x03) = 0x0312 = 786.
        if (resp.length >= 5 && resp[0] == 'g' && resp[1] == 'd')
        {
            // Set both the Lock version and the Debug status
            area_device_list.Set_Debug_Variable(device, resp[2] & 0xff);   // Debug Variable
            area_device_list.SetPSOCFirmwareVersion(device.getAddress(), Sums2(resp[4],resp[3]));// Set the PSOC FW Version Number in the list
            area_device_list.notifyDataSetChanged();
        }

        // Reply to "rm", sent by the dialog's delete-cards button; '0' means the lock was learning
        // and kept its cards, '1' that all cards were deleted.
        if (resp.length >= 3 && resp[0] == 'm' && resp[1] == 'r')
        {
            if (resp[2] == '0')
            {
                Toast.makeText(MainActivity.this, R.string.currently_learning_not_deleted, Toast.LENGTH_SHORT).show();
            }
            if (resp[2] == '1')
            {
                Toast.makeText(MainActivity.this, R.string.all_cards_deleted, Toast.LENGTH_SHORT).show();
            }
        }

        // Reply to "ol", the open command sent by the Open button and by auto unlock; '0' reports
        // the lock already open, '1' opened now.
        if (resp.length >= 3 && resp[0] == 'l' && resp[1] == 'o')
        {
            if (resp[2] == '0')
            {
                Toast.makeText(MainActivity.this, R.string.already_unlocked, Toast.LENGTH_SHORT).show();
            }
            else if (resp[2] == '1')
            {
                Toast.makeText(MainActivity.this, R.string.unlocked_successfully, Toast.LENGTH_SHORT).show();
            }
        }

        // Reply to "lf2" and "lf0"; '1' and '2' set the adapter's erase flag, which the dialog's
        // Cancel handler reads to send "lf0" so the lock is not left in erase mode.
        if (resp.length >= 3 && resp[0] == 'f' && resp[1] == 'l')
        {
            if (resp[2] == '0')
            {
                Toast.makeText(MainActivity.this, R.string.lock_is_attempting_learn_master, Toast.LENGTH_SHORT).show();
            }
            // The 'A' test starts a new if, so a '0' reply shows its Toast and then runs through
            // the remaining else chain without another match.
            if (resp[2] == 'A')
            {
                Toast.makeText(MainActivity.this, R.string.lock_in_learn_mode, Toast.LENGTH_SHORT).show();
            }
            else if (resp[2] == '1')
            {
                area_device_list.SetEraseMode(device, true);
                Toast.makeText(MainActivity.this, R.string.erase_cards_mode, Toast.LENGTH_SHORT).show();
            }
            else if (resp[2] == '2')
            {
                area_device_list.SetEraseMode(device, false);
                Toast.makeText(MainActivity.this, R.string.leave_erase_cards_mode, Toast.LENGTH_SHORT).show();
            }
        }

        // Reply to "lm2" and "lm0", the learn mode commands; like "fl", '1' and '2' set the learn
        // flag that the Cancel handler checks before sending "lm0".
        if (resp.length >= 3 && resp[0] == 'm' && resp[1] == 'l')
        {
            if (resp[2] == '0')
            {
                Toast.makeText(MainActivity.this, R.string.lock_is_attempting_learn_master, Toast.LENGTH_SHORT).show();
            }
            if (resp[2] == 'A')
            {
                Toast.makeText(MainActivity.this, "Error: Lock is attempting to remove cards. ", Toast.LENGTH_SHORT).show();
            }
            else if (resp[2] == '1')
            {
                area_device_list.SetLearnMode(device, true);
                Toast.makeText(MainActivity.this, R.string.put_learn_mode, Toast.LENGTH_SHORT).show();
            }
            else if (resp[2] == '2')
            {
                area_device_list.SetLearnMode(device, false);
                Toast.makeText(MainActivity.this, R.string.taken_out_of_learn, Toast.LENGTH_SHORT).show();
            }
        }

        // Reply to "rn", removal of the master card: '0' lock busy learning, '1' removed, '2' no
        // master card stored.
        if (resp.length >= 3 && resp[0] == 'n' && resp[1] == 'r')
        {
            if (resp[2] == '0')
            {
                Toast.makeText(MainActivity.this, R.string.currently_learning_master_not_deleted, Toast.LENGTH_SHORT).show();
            }
            if (resp[2] == '1')
            {
                Toast.makeText(MainActivity.this, R.string.master_card_removed, Toast.LENGTH_SHORT).show();
            }
            if (resp[2] == '2')
            {
                Toast.makeText(MainActivity.this, R.string.no_master_card, Toast.LENGTH_SHORT).show();
            }
        }

        // Reply to "ln2" and "ln0" for learning a master card; '1' and '2' set the flag the Cancel
        // handler uses to send "ln0", and '3' reports a master card already learned.
        if (resp.length >= 3 && resp[0] == 'n' && resp[1] == 'l')
        {
            if (resp[2] == '0')
            {
                Toast.makeText(MainActivity.this, R.string.lock_in_learn_mode, Toast.LENGTH_SHORT).show();
            }
            if (resp[2] == 'A')
            {
                Toast.makeText(MainActivity.this, "Error: Lock is attempting to remove cards. ", Toast.LENGTH_SHORT).show();
            }
            else if (resp[2] == '1')
            {
                area_device_list.SetLearnMasterMode(device, true);
                Toast.makeText(MainActivity.this, R.string.attempt_to_learn_master_card, Toast.LENGTH_SHORT).show();
            }
            else if (resp[2] == '2')
            {
                area_device_list.SetLearnMasterMode(device, false);
                Toast.makeText(MainActivity.this, R.string.stopped_trying_to_learn_master_card, Toast.LENGTH_SHORT).show();
            }
            else if (resp[2] == '3')
            {
                // '3' changes no flag, so a later Cancel sends no "ln0" for it.
                Toast.makeText(MainActivity.this, R.string.master_card_already_learned, Toast.LENGTH_SHORT).show();
            }
        }

        // Reply to "sm", the mode switch; resp[2] of '1' picks the switched message and any other
        // value the unlock-to-switch message, and with the mode still unread (-1) a generic ending
        // is added.
        if (resp.length >= 3 && resp[0] == 'm' && resp[1] == 's')
        {
            if (area_device_list.GetLockerMode(device) == -1) // -1 means the mode has not been read
            {
                if (resp[2] == '1')
                {
                    Toast.makeText(MainActivity.this, getString(R.string.lock_switched_to_st_or_lo)+getString(R.string._the_other_mode_the_mode_has_not_been_read), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(MainActivity.this, getString(R.string.unlocked_to_switch_to_st_or_lo)+getString(R.string._the_other_mode_the_mode_has_not_been_read), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                String pass_string;
                // Mode 0 is the mode whose dialog shows the card buttons and offers a switch to
                // locker mode, so the Toast names the target mode: locker when the last read mode
                // was 0, station otherwise.
                if (area_device_list.GetLockerMode(device) == 0)
                    pass_string = getString(R.string.locker_mode);
                else
                    pass_string = getString(R.string.station_mode);

                if (resp[2] == '1')
                {
                    Toast.makeText(MainActivity.this, getString(R.string.lock_switched_to_st_or_lo)+" "+pass_string+".", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(MainActivity.this, getString(R.string.unlocked_to_switch_to_st_or_lo)+" "+pass_string+".", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Reply to "xx", decommissioning. resp[2] of 0x04 reports failure; 0x00, 0x05 and 0x07
        // report success, 0x07 with data left behind; any other value is shown and logged with its
        // number. Every path queues an "rd" command.
        if (resp.length >= 3 && resp[0] == 'X' && resp[1] == 'X')
        {
            if (resp[2] == 0x04)
            {
                Do_Toast("An attempt was made to decommission the lock but failed. Please try again.");
                Log.e(TAG, "An attempt was made to decommission the lock but failed. Please try again.");
                btService.SendMessageToDeviceRegulator(device, "rd", "", "");
                return;
            }
            // On success the lock's MAC is dropped from lock_locations, from both local databases
            // and from the key library, so it no longer counts as commissioned and its next
            // advertisement is listed only when allowall is set.
            if (resp[2] == 0x00 || resp[2] == 0x05 || resp[2] == 0x07)
            {
                // Remove the lock from the lists and the local databases.
                for (int i = 0; i < lock_locations.size(); i++)
                    if (lock_locations.get(i).getMac().equals(device.getAddress())) lock_locations.remove(i);

                locklocationsendlistdb.Decommission(device.getAddress());
                localtablesdb.DecommissionLock(device.getAddress());

                LockLocationsClass platetoremove = null;

                for (LockLocationsClass platelist : lock_locations)
                    if (platelist.getMac().equals(device.getAddress())) platetoremove = platelist;
                if (platetoremove != null) lock_locations.remove(platetoremove);

                lockLibrary.RemoveLockFromLibrary(device.getAddress());
                locklocationsendlistdb.get_all();

                if (resp[2] == 0x07) Do_Toast("The lock has been decommisioned, but some of the data was left over." +
                        " Please recommission and decommission again to get rid of this data.");
                else Do_Toast("The lock has been decommisioned.");

                btService.SendMessageToDeviceRegulator(device, "rd", "", "");
            }
            else    // An undocumented error occurred.
            {
                Do_Toast("Strange Behavior regarding decommissioning. Please call Examplecorp with code: '" + resp[2] + "'.");
                Log.e(TAG, "Strange Behavior regarding decommissioning. Please call Examplecorp with code: '" + resp[2] + "'.");
                btService.SendMessageToDeviceRegulator(device, "rd", "", "");
            }
        }

		// A "tk" reply confirms a "kt" key command; the key held in KeyToSend is queued for the
		// cloud and copied into the matching lock entry on a worker thread.
		if (resp[0] == 't' && resp[1] == 'k')
		{
			Runnable runInsertKeys = new Runnable() {
				public void run()
				{
					locklocationsendlistdb.InsertKeys(device.getAddress(), KeyToSend);
					for (int i=0; i<lock_locations.size(); i++)
					{
						if (lock_locations.get(i).getMac().equals(device.getAddress()))
						{
							lock_locations.get(i).setLockKey(KeyToSend);
							break;
						}
					}
				}
			};
			Thread thread = new Thread(runInsertKeys);
			thread.start();
		}

        // Any reply whose second byte is 'c' is tried as a card operation answer; copyOfRange pads
        // with zero bytes when the reply ends before byte 11, so a short reply simply finds no
        // match.
        if (resp[1] == 'c')     // Card operation response
        {
            byte [] input_in_question = Arrays.copyOfRange(resp, 2, 11);
            // A match needs both the nine-byte key registered by DoUploadCards and a first byte
            // equal to the first character of that card's operation, so a reply for a different
            // operation on the same card is ignored.
            if (CardOperationsWaitingToGetResponse.containsKey(new ByteArrayWrapper(input_in_question)) &&
                (CardOperationsWaitingToGetResponse.get(new ByteArrayWrapper(input_in_question)).getOp().getBytes()[0] == resp[0]))
            {
                CardDownloadClass dcdc = CardOperationsWaitingToGetResponse.get(new ByteArrayWrapper(input_in_question));
                // The confirmation is recorded on a worker: it goes into carduploadsendlistdb for
                // the cloud, leaves the local download table and stops waiting, and a table
                // refresh then rebuilds card_uploads without it.
                Runnable runRemoveToDB = new Runnable() {
                    public void run() {
                        try {
                            carduploadsendlistdb.Insert(dcdc.getCardID(), dcdc.getOp(), dcdc.getTarget());
                            localtablesdb.RemoveFromDownloads(dcdc);
                            CardOperationsWaitingToGetResponse.remove(new ByteArrayWrapper(input_in_question));
                            try
                            {
                                // The refresh gets its own thread, so this worker ends without
                                // waiting for the sync and the UI-thread refill.
                                new Thread(getDBItemsRunnable).start();

                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "Exception in getDBITemsrunnable: " + e.getMessage());
                            }
                        }
                        catch (java.lang.Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
                Thread thread = new Thread(runRemoveToDB);
                thread.start();
            }
        }

        // End-of-events marker: "te" followed by three 'F' bytes and 0x30. The order matters: "et"
        // is queued first, and writing it triggers DoAfterTimestampStuff; then card operations,
        // then "sd", and only then the finished flag that lets a click open the dialog.
        if (resp.length >= 6 && resp[0] == 't' && resp[1] == 'e' &&
                resp[2] == 'F' && resp[3] == 'F' && resp[4] == 'F' && resp[5] == (byte) 0x30)
        {
            //Do the event to signal that we have finished this type get
            area_device_list.SetNumberTimeStamps(device, 0);
            Toast.makeText(MainActivity.this, "Event Download Finished.", Toast.LENGTH_SHORT).show();
            btService.SendMessageToDeviceRegulator(device, "et", "fe", "");
            // Card operations for this lock are handed to the service after the "et"
            // acknowledgement.
            DoUploadCards(device);
            btService.SendMessageToDeviceRegulator(device, "sd", "", "");
            /***** When it is all finished, do this. ******/
            area_device_list.Set_IsFinishedDownloading(device, true);
            // Returning here keeps the marker away from the blocks below.
            return;
        }

        /* Timestamp entry */
        if (resp.length >= 19 && (resp[0] & 0xFF) == 0x80)
        {
            // Event entry layout used below: byte 0 is 0x80, bytes 1-2 the entry number
            // big-endian, byte 3 the type, byte 5 the address length in bytes, byte 6 audit flags,
            // bytes 7-10 the time in seconds and bytes 11-18 the first eight address bytes; for
            // type 0xFE, bytes 4-18 are extension bytes instead.
            long entry_number = GetLongFromString(Arrays.copyOfRange(resp, 1, 3));

            /* Our rudamentary way of following the sequence of calls */
            if (entry_number >= 0 && Entry_Number != null && Entry_Number.containsKey(device))
            {
                // An entry is in sequence when it is one past the last accepted number, e.g. last
                // 4 and new 5; entry 0 never warns. An out-of-order entry only logs and leaves the
                // scratch flags unchanged.
                if (entry_number - 1 != Entry_Number.get(device) && entry_number > 0)
                {
                    Log.w(TAG, "Warning: The timestamp entries appear not to be in sequence.");
                }
                else
                {
                    // A completed previous record means this entry starts a new one, so leftover
                    // extension bytes are dropped; the flag is then set false for an 0xFE entry
                    // because more bytes follow.
                    if (IsLastACompletedTimestampType.get(device) == true)
                        scratch_info.put(device, "");

                    // A single byte through GetLongFromString gives its unsigned value, so 0xFE
                    // compares as 254 rather than -2.
                    if(GetLongFromString(Arrays.copyOfRange(resp, 3, 4)) == 0xFE)
                        IsLastACompletedTimestampType.put(device, false);
                    else
                        IsLastACompletedTimestampType.put(device, true);
                }
            }

            try
            {
                type.put(device, (GetLongFromString(Arrays.copyOfRange(resp, 3, 4))));
            }
            catch (Exception e)
            {
                type.put(device, (long) 1);
            }

            /* Extended entry: collect its bytes for the entry that follows */
            if(type.get(device) == 0xFE)
            {
				// Extension bytes 4-18 are appended as ":xx" pairs, 15 pairs or 45 characters per
				// entry, only when this entry follows the last accepted one; entry 0 is taken when
				// Entry_Number has been set for the lock since connect.
				if (entry_number > 0)
				{
					if(Entry_Number != null && Entry_Number.containsKey(device))
					{
						if(entry_number-1 == Entry_Number.get(device))
						{
							for(int i=4; i< 19; i++)
							{
								if(scratch_info.get(device) == null)
									scratch_info.put(device, ":"+String.format("%02x", resp[i]));
								else
									scratch_info.put(device, scratch_info.get(device)+":"+String.format("%02x", resp[i]));
							}
							if (scratch_info.get(device).length() > 96)
							{
								scratch_info.put(device, scratch_info.get(device).substring(0,32));  // Make sure the source info is truncated correctly.
							}
						}
					}
				}
				else if (entry_number == 0)
				{
					if(Entry_Number != null && Entry_Number.containsKey(device))
					{
						for (int i = 4; i < 19; i++)
						{
							if (scratch_info.get(device) == null)
								scratch_info.put(device, ":" + String.format("%02x", resp[i]));
							else
								scratch_info.put(device, scratch_info.get(device) + ":" + String.format("%02x", resp[i]));
						}
						if (scratch_info.get(device).length() > 96)
						{
							scratch_info.put(device, scratch_info.get(device).substring(0,32));  // Make sure the source info is truncated correctly.
						}
					}
				}
				// The entry number is stored and acknowledged with "pt" plus four uppercase hex
				// digits, so entry 26 sends "pt001A".
				Entry_Number.put(device, entry_number);
                btService.SendMessageToDeviceRegulatorNow(device, "pt" + String.format("%04X", Entry_Number.get(device)), "", "");
            }
            else if (type.get(device) == 0xFD)
            {
                // Type 0xFD cancels a pending extension: the collected bytes are discarded, the
                // record counts as complete and progress moves past this entry; the
                // acknowledgement reuses the last stored entry number, since this branch does not
                // store the new one.
                scratch_info.put(device, "");
                IsLastACompletedTimestampType.put(device, true);
                Log.i(TAG, "Entry " + String.valueOf(Entry_Number.get(device)) + ": Device: " + device.getAddress() +
                        " Type: *EXTENDED TIMESTAMP CANCELLED*");
                btService.SendMessageToDeviceRegulatorNow(device, "pt" + String.format("%04X", Entry_Number.get(device)), "", "");
                area_device_list.SetTimeStampNumber(device, (int)(entry_number + 1));
                area_device_list.notifyDataSetChanged();

            }
            else
            {
				// A regular entry stores its number first, because the log line, the "pt"
				// acknowledgement and Update all read it from Entry_Number.
				Entry_Number.put(device, entry_number);
                // Bytes 7-10 are seconds in big-endian order; values that fall before 1974 are
                // treated as lock uptime below.
                Long time = GetLongFromString(Arrays.copyOfRange(resp, 7, 11));
                // Eight address bytes become 23 characters: two lowercase hex digits each, joined
                // by seven colons.
                String scratch = String.format("%02x", resp[11]) + ":" + String.format("%02x", resp[12]) + ":" + String.format("%02x", resp[13]) + ":" + String.format("%02x", resp[14]) + ":" + String.format("%02x", resp[15]) + ":" + String.format("%02x", resp[16]) + ":" + String.format("%02x", resp[17]) + ":" + String.format("%02x", resp[18]);
                if (scratch_info.get(device) != null)
                {
                    scratch = scratch + scratch_info.get(device);
                    // Extension text starts with ':', so appending keeps the colon pattern.
                    // resp[5] gives the total byte count and n bytes take 3n-1 characters:
                    // resp[5]=10 keeps 29 characters. The trim applies only when extension bytes
                    // were appended and resp[5] is positive.
                    if (scratch_info.get(device).length() > 0 && resp[5] > 0 && scratch.length() > (resp[5] * 3) - 1)
                        scratch = scratch.substring(0, (resp[5] * 3) - 1); // Truncate it to have the correct number of bytes.
                }
                try
                {
                    // Masking with 0xFFL gives the unsigned flag byte as a long, 0 to 255.
                    Audit_Flags.put(device, (resp[6] & 0xFFL));
                }
                catch (Exception e)
                {
                    Audit_Flags.put(device, (long) 0x80);
                }
                // Seconds are turned into milliseconds for Date.
                Date d = new Date(time * 1000);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                // Times before 1974 are taken as lock uptime seconds and mapped to phone time
                // using the last "tu" reply. Example: uptime 5000 reported at phone time T ms and
                // entry time 4000, so the event was 1000 s earlier and becomes T - 1,000,000 ms.
                if (calendar.get(Calendar.YEAR) < 1974)
                {
                    Long uptime_seconds = (device_uptime - time);
                    Long corrected_time = device_uptime_corresponding_time - uptime_seconds * 1000;
                    d = new Date(corrected_time);
                }

                // The GMT pattern here must match the one Update and SortByDate parse, or their
                // parsing of the stored text would fail and duplicate detection and sorting would
                // lose their times.
                SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                String dateText = df.format(d);
                Log.i(TAG, "Entry " + Entry_Number.get(device).toString() + ": Device: " + device.getAddress() +
                        " Type:" + type.get(device).toString() + " Timestamp: "
                        + dateText + " Address: " + scratch);

                // The acknowledgement is queued before the entry is stored.
                btService.SendMessageToDeviceRegulatorNow(device, "pt" + String.format("%04X", Entry_Number.get(device)), "", "");
                // Update gets the entry number, time text, type, address text, the lock name from
                // the adapter, the MAC and the audit flags.
                Update(Entry_Number.get(device), dateText, type.get(device).intValue(),
                        scratch, area_device_list.Get_Device_Name(device), device.getAddress(),
                        Audit_Flags.get(device));
                // The progress count is the entry number plus one, so entry 41 shows 42 received.
                area_device_list.SetTimeStampNumber(device, (int) entry_number + 1 );
                area_device_list.notifyDataSetChanged();
                type.put(device, (long) 15);

            }
        }

        // Reply to a "pf" request carrying the three codes: codesAsBytes 0-4 (resp 4-8) hold the
        // master code, 5-9 the supervisor code and 10-14 the user code, two digits per byte, and
        // byte 15 holds mode flags. copyOfRange pads with zeros when the reply is shorter than 20
        // bytes.
        if (resp.length >= 16 && resp[0] == 'f' && resp[1] == 'p')
        {
            // Ten ASCII slots, two digits from each of five code bytes; slots left unset stay zero
            // and mark the end of the code.
            byte todecode[]=new byte[10];
            byte [] codesAsBytes = Arrays.copyOfRange(resp, 4, 20);

            for (int i=0;i<5;i++)
            {
                // Each nibble becomes an ASCII digit and a zero nibble stays 0. Nibbles 1-5 map to
                // '1'-'5', 7-10 are moved down one to '6'-'9', and 11 lands on ';', which becomes
                // '0'; this reverses convertG4chars. Example: byte 0x7B gives '6' then '0'.
                if ((codesAsBytes[i]&0x0F0) != 0) todecode[i*2] = (byte) (48+((codesAsBytes[i]&0xF0)>>4));
                if (todecode[i*2]>'5' && todecode[i*2]<';') // Now remove lower case letters
                    todecode[i*2]--;
                if (todecode[i*2] ==';') //Also 'disallow' :
                    todecode[i*2] ='0'-0;
                if ((codesAsBytes[i]&0x0F) != 0) todecode[i*2+1]=(byte) (48+(codesAsBytes[i]&0x0F));
                if (todecode[i*2+1]>'5' && todecode[i*2+1]<';') // Now remove lower case letters
                    todecode[i*2+1]--;
                if (todecode[i*2+1] ==';') //Also 'disallow' :
                    todecode[i*2+1] ='0'-0;
            }
            // The array is stored as is; its first zero byte defines the code length wherever it
            // is read.
            read_master_code.put(device, todecode);

            // Master length: the first zero at or after index 3, capped at 10, so a code always
            // counts at least three digits; "1234" followed by a zero gives 4.
            int mastersize = 3;
            while(mastersize < 10)
            {
                if(read_master_code.get(device)[mastersize] == 0)
                    break;
                mastersize=mastersize + 1;
            }
            read_master_code_size.put(device, mastersize);

            // Same nibble decoding for the supervisor code, from bytes 5-9 of codesAsBytes.
            todecode = new byte[10];
            for (int i=5; i < 10; i++)
            {
                if ((codesAsBytes[i]&0x0F0) != 0) todecode[(i - 5) * 2] = (byte) (48 + ((codesAsBytes[i] & 0xF0) >> 4));
                if (todecode[(i-5)*2]>'5' && todecode[(i-5)*2]<';') // Now remove lower case letters
                    todecode[(i-5)*2]--;
                if (todecode[(i-5)*2] ==';') //Also 'disallow' :
                    todecode[(i-5)*2] ='0'-0;

                if ((codesAsBytes[i]&0x0F) != 0) todecode[(i - 5) * 2 + 1] = (byte) (48 + (codesAsBytes[i] & 0x0F));
                if (todecode[(i-5)*2+1]>'5' && todecode[(i-5)*2+1]<';') // Now remove lower case letters
                    todecode[(i-5)*2+1]--;
                if (todecode[(i-5)*2+1] ==';') //Also 'disallow' :
                    todecode[(i-5)*2+1] ='0'-0;
            }
            read_super_code.put(device, todecode);

            // Bit 0 of the flags byte picks the user code format below; bit 1 is the mode stored
            // in the adapter for the dialog buttons.
            if ((codesAsBytes[15]&0x01) != 0)
                lock_in_locker_mode.put(device,true);
            else
                lock_in_locker_mode.put(device,false);

            // Bit 1 shifted down gives 0 or 1 for the adapter's mode.
            area_device_list.SetLockerMode(device, (codesAsBytes[15]&0x02)>>1);

            todecode = new byte[10];
            // Outside locker format the user code uses the same nibble digits as the other codes.
            if (lock_in_locker_mode.get(device) == false)
            {
                for (int i = 10; i < 15; i++) {
                    if ((codesAsBytes[i] & 0x0F0) != 0)
                        todecode[(i - 10) * 2] = (byte) (48 + ((codesAsBytes[i] & 0xF0) >> 4));
                    if (todecode[(i - 10) * 2] > '5' && todecode[(i - 10) * 2] < ';') // Now remove lower case letters
                        todecode[(i - 10) * 2]--;
                    if (todecode[(i - 10) * 2] == ';') //Also 'disallow' :
                        todecode[(i - 10) * 2] = '0' - 0;

                    if ((codesAsBytes[i] & 0x0F) != 0)
                        todecode[(i - 10) * 2 + 1] = (byte) (48 + (codesAsBytes[i] & 0x0F));
                    if (todecode[(i - 10) * 2 + 1] > '5' && todecode[(i - 10) * 2 + 1] < ';') // Now remove lower case letters
                        todecode[(i - 10) * 2 + 1]--;
                    if (todecode[(i - 10) * 2 + 1] == ';') //Also 'disallow' :
                        todecode[(i - 10) * 2 + 1] = '0' - 0;
                }
            }
            else
            {
                // Locker format keeps one digit per byte in codesAsBytes 10-13 instead of two per
                // byte.
                byte hexnibbles[] = Arrays.copyOfRange(codesAsBytes, 10, 14);

                byte zeros []={0,0,0,0};
                byte codeofrow []={0x43,0x61,0x72,0x64};
                // Four zero bytes mean no user code and give six zero bytes, which read as an
                // empty code.
                if (Arrays.equals(hexnibbles, zeros))
                    todecode = new byte[] {0,0,0,0,0,0};
                else
                {
                    for (int i = 10; i < 14; i++)
                    {
                        // The nested tests split values into 1-5, 7-10 and 11: 1-5 give '1'-'5',
                        // 7-10 give '6'-'9' through 47+v, 11 gives '0', and any other value such
                        // as 0 or 6 leaves its slot zero, ending the code there.
                        if (codesAsBytes[i]<1 || codesAsBytes[i] > 5)
                        {
                            if (codesAsBytes[i]<7 || codesAsBytes[i] > 10)
                            {
                                if (codesAsBytes[i]==11)
                                    todecode[i - 10]= (byte) (48+0);
                            }
                            else
                                todecode[i - 10]= (byte) (47+codesAsBytes[i]);
                        }
                        else
                            todecode[i - 10]= (byte) (48+codesAsBytes[i]);
                    }
                    // Four bytes equal to the ASCII letters of "Card" replace the digits with that
                    // word.
                    if (Arrays.equals(Arrays.copyOfRange(codesAsBytes, 10, 14), codeofrow))
                        todecode = new byte[] {'C','a','r','d',0,0};
                }
            }
            // The user code is stored even when all bytes are zero, so later length scans find
            // zero characters.
            read_user_code.put(device, todecode);

            // The Codes tab set these fields to a placeholder and disabled them when it sent "pf";
            // with the dialog still open the decoded codes are written back and the fields
            // re-enabled.
            if (setNamesDialog != null && setNamesDialog.isShowing())
            {
                final EditText et_mastercode = (EditText) setNamesDialog.findViewById(R.id.master_code_text);
                if (read_master_code.get(device) != null)
                {
                    // Recounts the master length the same way as above, so the shown text and the
                    // length filter agree with read_master_code_size.
                    int mastersize2 = 3;
                    while (mastersize2 < 10)
                    {
                        if (read_master_code.get(device)[mastersize2] == 0)
                            break;
                        mastersize2 = mastersize2 + 1;
                    }
                    et_mastercode.setText(new String(read_master_code.get(device)).toCharArray(), 0, mastersize2);
                    // The master field cannot grow past the decoded digit count.
                    et_mastercode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mastersize2)});
                    et_mastercode.setEnabled(true);
                }
                final EditText et_supervisorcode = (EditText) setNamesDialog.findViewById(R.id.supervisor_code_text);
                if (read_super_code.get(device) != null)
                {
                    int supersize = 3;
                    while (supersize < 10)
                    {
                        if (read_super_code.get(device)[supersize] == 0)
                            break;
                        supersize = supersize + 1;
                    }
                    et_supervisorcode.setText(new String(read_super_code.get(device)).toCharArray(), 0, supersize);
                    // Supervisor and user fields allow up to six characters, the most the save
                    // step accepts.
                    et_supervisorcode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    et_supervisorcode.setEnabled(true);
                }
                final EditText et_usercode = (EditText) setNamesDialog.findViewById(R.id.user_code_text);
                if(read_user_code.get(device) != null)
                {
                    // The user code scan starts at index 0, so an all-zero user code shows as
                    // empty.
                    int usersize = 0;
                    while (usersize < 10)
                    {
                        if (read_user_code.get(device)[usersize] == 0)
                            break;
                        usersize = usersize + 1;
                    }
                    et_usercode.setText(new String(read_user_code.get(device)).toCharArray(), 0, usersize);
                    et_usercode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    // The user field becomes editable only when the lock reports mode 0; in other
                    // modes it stays disabled.
                    if(area_device_list.GetLockerMode(device) == 0)
                        et_usercode.setEnabled(true);
                }
            }
        }

        // Card name for one event: bytes 2-3 give the event number and bytes 4-18 the name text.
        if (resp.length >= 4 && resp[0] == 't' && resp[1] == 'x')
        {
            byte ccardcode [] = Arrays.copyOfRange(resp, 4, 19);
            for (int i=0; i<ccardcode.length; i++)
            {
                // 0x5c bytes are zeroed before the bytes become the name string.
                if (ccardcode[i] == 0x5c) ccardcode[i] = 0x00;
            }
            // Masking each byte with 0xFF keeps the number unsigned: 0x01, 0x02 gives 258, and
            // 0x80, 0x00 gives 32768 rather than a negative value.
            UpdateCardName((resp[2] & 0xFF) * 256 + (resp[3] & 0xFF), ccardcode);
        }

        // Reply to "ts", the clock setting sent after connecting.
        if (resp.length >= 10 && resp[0] == 't' && resp[1] == 'u')
        {
            // Bytes 2-5 are the lock's uptime in seconds; the phone time is taken at the same
            // moment for the pre-1974 correction.
            device_uptime = GetLongFromString(Arrays.copyOfRange(resp, 2, 6));
            device_uptime_corresponding_time = System.currentTimeMillis();
            Log.i(TAG, "Device Uptime : " + device_uptime.toString() + "s");
            // Bytes 6-9 are the lock's clock in seconds, used only for the log line.
            Long time = GetLongFromString(Arrays.copyOfRange(resp, 6, 10));
            Date d = new Date(time * 1000);
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            String dateText = df.format(d);
            TinyDB tinyDB = new TinyDB(getBaseContext());

            /* if the timestamp button is clicked, then no scroll bar should occur in the device list */
            if (tinyDB.getBoolean("disableTimestampsBtn") == false)
            {
                // Bytes 10-11 give the number of stored events as the progress total; with
                // timestamps disabled it is skipped so no progress bar appears.
                area_device_list.SetNumberTimeStamps(device, (int) GetLongFromString(Arrays.copyOfRange(resp, 10, 12)));
                area_device_list.notifyDataSetChanged();
            }
            Log.i(TAG, "Current Time : " + dateText);
        }

        // PSOC firmware report: bytes 2-3 stored version, 4-7 stored size, 8-11 expected size,
        // 12-13 running version, each big-endian since the argument order passes the last byte as
        // the low byte.
        if (resp.length >= 14 && resp[0] == 's' && resp[1] == 'p'/* PSOC version */)
        {
            area_device_list.SetPSOCStoredVersion(device.getAddress(), Sums2(resp[3],resp[2]));// Set the stored PSOC FW Version Number in the list
            area_device_list.SetPSOCStoredSize(device.getAddress(), Sums4(resp[7],resp[6],resp[5],resp[4]));// Set the stored PSOC FW Size Number in the list
            area_device_list.SetPSOCExpectedSize(device.getAddress(), Sums4(resp[11],resp[10],resp[9],resp[8]));// Set the PSOC FW Size Number in the list
            area_device_list.SetPSOCFirmwareVersion(device.getAddress(), Sums2(resp[13],resp[12]));// Set the PSOC FW Version Number in the list

            // Version text is major.minor with the minor in two hex digits: 0x0312 gives "3.12"
            // and 0x030A gives "3.0a".
            String PSOC_version_string = String.format(Locale.US, "%d.%s", area_device_list.GetPSOCFirmwareVersion(device) / 256, String.format(Locale.US, "%02x",
                    area_device_list.GetPSOCFirmwareVersion(device) & 0xFF));
            // Nothing is written unless a local record exists for this MAC and its stored version
            // text differs.
            if(localtablesdb.GetLockDevices(device.getAddress()) != null)
            {
                if (!PSOC_version_string.equals(localtablesdb.GetLockDevices(device.getAddress()).getPSOCVer()))
                {

                    // The cloud update and the local record update run on a worker since they use
                    // network and database.
                    Runnable runFWNumberChange = new Runnable() {
                        public void run()
                        {
                            Database_Helper dbHelper = new Database_Helper(getBaseContext());
                            TinyDB tinyDB = new TinyDB(getBaseContext());

                            // A failed cloud update is only logged; the local record is updated
                            // regardless.
                            if (!dbHelper.UpdateFWVersion(PSOC_version_string, false, device.getAddress(), tinyDB.getString("tempuser"), tinyDB.getString("temppass")))
                                Log.e(TAG, "Updating PSOC firmware version failed.");
                            LockLocationsClass templock = localtablesdb.GetLockDevices(device.getAddress());
                            templock.setPSOCVer(PSOC_version_string);
                            localtablesdb.PutLockInLocalDB(templock);
                        }
                    };
                    Thread thread = new Thread(runFWNumberChange);
                    thread.start();
                }
            }
            area_device_list.notifyDataSetChanged();
        }

        // Nordic firmware report with the PSOC layout for bytes 2-13, plus a flags byte 14.
        if (resp.length >= 15 && resp[0] == 's' && resp[1] == 'n'/* Nordic version */)
        {
            area_device_list.SetNordicStoredVersion(device.getAddress(), Sums2(resp[3],resp[2]));// Set the stored Nordic FW Version Number in the list
            area_device_list.SetNordicStoredSize(device.getAddress(), Sums4(resp[7],resp[6],resp[5],resp[4]));// Set the stored Nordic FW Size Number in the list
            area_device_list.SetNordicExpectedSize(device.getAddress(), Sums4(resp[11],resp[10],resp[9],resp[8]));// Set the Nordic FW Size Number in the list
            area_device_list.SetNordicFirmwareVersion(device.getAddress(), Sums2(resp[13],resp[12]));// Set the Nordic FW Version Number in the list

            // The Nordic minor is printed as two decimal digits, unlike PSOC: 0x0312 gives "3.18".
            String Nordic_version_string = String.format(Locale.US, "%d.%s", area_device_list.GetNordicFirmwareVersion(device) / 256, String.format(Locale.US, "%02d",
                    area_device_list.GetNordicFirmwareVersion(device) & 0xFF));
            if(localtablesdb.GetLockDevices(device.getAddress()) != null)
            {
                if (!Nordic_version_string.equals(localtablesdb.GetLockDevices(device.getAddress()).getNordicVer())) {

                    Runnable runFWNumberChange = new Runnable() {
                        public void run() {
                            Database_Helper dbHelper = new Database_Helper(getBaseContext());
                            TinyDB tinyDB = new TinyDB(getBaseContext());

                            if (!dbHelper.UpdateFWVersion(Nordic_version_string, true, device.getAddress(), tinyDB.getString("tempuser"), tinyDB.getString("temppass")))
                                Log.e(TAG, "Updating Nordic firmware version failed.");
                            LockLocationsClass templock = localtablesdb.GetLockDevices(device.getAddress());
                            templock.setNordicVer(Nordic_version_string);
                            localtablesdb.PutLockInLocalDB(templock);
                        }
                    };
                    Thread thread = new Thread(runFWNumberChange);
                    thread.start();
                }
            }

            // Bit 0x04 marks a G4 lock (2), otherwise 1; the dialog's code changes use
            // convertG4chars for 2, plain packing for 1, and throw for any other value.
            if ((resp[14]&0x04) == 0x04)
            {
                area_device_list.SetG4Lock(device,2);
            }
            else
            {
                area_device_list.SetG4Lock(device,1);
            }
            // Bit 0x08 is the mode used for the dialog buttons; mode 0 shows the card buttons.
            area_device_list.SetLockerMode(device, (resp[14]&0x08)>>3);

            area_device_list.notifyDataSetChanged();

            Log.e(TAG, "setNamesDialog:"+setNamesDialog+":");
            Log.e(TAG, "area_device_list.GetLockerMode(device):"+area_device_list.GetLockerMode(device)+":");
            // An open dialog is updated in place to match the mode, with the same three cases
            // doSetNameStuff applies when it builds the dialog.
            if (setNamesDialog != null && setNamesDialog.isShowing())
            {
                Button removecardsbutton = (Button) setNamesDialog.findViewById(R.id.remove_cards_button);
                Button removeonebutton = (Button) setNamesDialog.findViewById(R.id.remove_one_button);
                Button learnthisbutton = (Button) setNamesDialog.findViewById(R.id.learn_mode_button);
                Button lockermodebutton = (Button) setNamesDialog.findViewById(R.id.locker_mode_button);
                final LinearLayout seconduparrow = (LinearLayout) setNamesDialog.findViewById(R.id.oper_second_line);
                EditText et_usercode = (EditText) setNamesDialog.findViewById(R.id.user_code_text);

                // Mode 1 hides the card learning controls and disables the user field, mode 0
                // shows and enables them, and any other value hides them behind a generic switch
                // label.
                if (area_device_list.GetLockerMode(device) == 1)
                {
                    seconduparrow.setVisibility(View.GONE);
                    learnthisbutton.setVisibility(View.GONE);
                    removecardsbutton.setVisibility(View.GONE);
                    removeonebutton.setVisibility(View.GONE);

                    lockermodebutton.setText(R.string.switch_to_station_mode);
                    et_usercode.setEnabled(false);
                }
                else
                if (area_device_list.GetLockerMode(device) == 0)
                {
                    seconduparrow.setVisibility(View.VISIBLE);
                    learnthisbutton.setVisibility(View.VISIBLE);
                    removecardsbutton.setVisibility(View.VISIBLE);
                    removeonebutton.setVisibility(View.VISIBLE);

                    lockermodebutton.setText(R.string.switch_to_locker_mode);
                    et_usercode.setEnabled(true);
                }
                else
                {
                    seconduparrow.setVisibility(View.GONE);
                    learnthisbutton.setVisibility(View.GONE);
                    removecardsbutton.setVisibility(View.GONE);
                    removeonebutton.setVisibility(View.GONE);

                    lockermodebutton.setText("Switch to \nOther Mode.");
                    et_usercode.setEnabled(false);
                }

            }

            // With auto unlock on, a lock in mode 0 is sent "ol" as soon as its report arrives.
            if(area_device_list.GetLockerMode(device) == 0)
                if (auto_unlock)
                    if (!btService.SendMessageToDeviceRegulator(device, "ol", "lo", ""))
                        Log.e(TAG, "There was a problem sending the 'ol' message to the regulator.");
            // A lock is flagged as default until a lock_locations entry with its MAC is found;
            // DoAfterTimestampStuff then opens the defaults dialog for flagged locks.
            area_device_list.Set_IsLockNameOrLocSetToDefault(device, true);
            for (LockLocationsClass platelist : lock_locations)
            {
                if (platelist.getMac().equals(device.getAddress())) area_device_list.Set_IsLockNameOrLocSetToDefault(device, false);
            }
        }

        // Nordic echo reply: bytes 2-4 form a number with byte 2 highest and byte 5 a count from
        // which 3 is subtracted; 0x00, 0x01, 0x00 and 19 give 256 + 16 = 272 as the stored size.
        if (resp.length >= 6 && resp[0] == 'n' && resp[1] == 'q'/* Nordic echo */)
        {
            area_device_list.SetNordicStoredSize(device.getAddress(), Sums4(resp[4],resp[3],resp[2],(byte) 0) + (resp[5]-3));// Update the stored Nordic FW Size Number in the list
            area_device_list.notifyDataSetChanged();
        }

        // PSOC echo with a two-byte number, byte 2 high: 0x01, 0x00 and 19 give 256 + 16 = 272.
        if (resp.length >= 5 && resp[0] == 'p' && resp[1] == 'y'/* PSOC echo */)
        {
            area_device_list.SetPSOCStoredSize(device.getAddress(), Sums2(resp[3],resp[2]) + (resp[4]-3));// Update the stored PSOC FW size Number in the list
            area_device_list.notifyDataSetChanged();
        }
    }

    /**
     * Marks this lock's row as busy in the adapter; it is paired with a 20-second timeout, and
     * Enable_Buttons or disableButtonsRunnableClass undoes it.
     */
    private void Disable_Buttons(BluetoothDevice passed_device)
    {
        area_device_list.Set_Enabled(passed_device, false);
    }

    private void Enable_Buttons(BluetoothDevice passed_device)
    {
        area_device_list.Set_Enabled(passed_device, true);
    }

    /**
     * Shows a long Toast; worker threads reach it through runOnUiThread, since a Toast must be
     * made on a Looper thread.
     */
    private void Do_Toast(String passed_string)
    {
        Toast toast = Toast.makeText(MainActivity.this, passed_string, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Restores or creates the shared state first, because the list adapter and service binding
     * below need area_device_list; then starts the one-second loop, checks Bluetooth and
     * permissions, opens databases, binds the service and starts the first table refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // find the retained fragment on activity restarts
        FragmentManager fm = getFragmentManager();
        // The fragment found by this tag holds the service, adapter, authentication object and
        // RSSI data across recreation; onDestroy stores them into it.
        dataFragment = (MicroIQ_Fragment) fm.findFragmentByTag("prevdata");

        // create the Fragment the first time the activity is loaded
        // and retain it for the activity recreating (e.g. configuration change)
        if (dataFragment == null)
        {
            // First start: the fragment is added under the same tag the lookup uses, and a new
            // adapter is built.
            dataFragment = new MicroIQ_Fragment();
            FragmentTransaction fragtransaction = fm.beginTransaction();
            fragtransaction.add(dataFragment, "prevdata");
            fragtransaction.commit();

            area_device_list = new DeviceInfoList(MainActivity.this, R.id.deviceName);

            // saves the state of the area_device_list to the Fragment
            dataFragment.setData((byte)0, btService, area_device_list, auth_tool, rssichecknum, rssi_calc);

            // A new Authentication is made on first start; on recreation it comes from the
            // fragment instead.
            auth_tool = new Authentication();
        }
        else
        {
            // Bit 0 of the saved byte records whether the scanning switch was on.
            if ((dataFragment.get_data() & 1) == 1)
                findViewById(R.id.switch1).setSelected(true);
            else
                findViewById(R.id.switch1).setSelected(false);

            // Service, adapter, authentication object and RSSI state come back from the fragment.
            btService= dataFragment.get_btService();
            area_device_list = dataFragment.get_areaDeviceList();

            // The return of the activity happened before the creation of the fragment.
            // Recreate it and save it to the fragment.
            if(area_device_list == null)
            {
                area_device_list = new DeviceInfoList(MainActivity.this, R.id.deviceName);

                byte dummybyte;
                if(findViewById(R.id.switch1).isEnabled())
                    dummybyte = (byte) 1;
                else
                    dummybyte = (byte) 0;
                dataFragment.setData(dummybyte, btService, area_device_list, auth_tool, rssichecknum, rssi_calc);
            }

            // The restored adapter is pointed at the restored service reference, which
            // onServiceConnected replaces once the new binding completes.
            area_device_list.SetbtService(btService);

            auth_tool = dataFragment.get_authtool();
            //anything else added to setData must be retrieved here as well.
            rssichecknum = dataFragment.get_rssichecknum();
            rssi_calc = dataFragment.get_rssi_calc();
        }

        // Each instance runs its own one-second events, and stops them in onDestroy.
        final Handler handler = oneSecondHandler;
        // The runnable reposts itself every 1000 ms; onDestroy clears oneSecondHandler, so an old
        // instance's loop stops with it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DoOneSecondEvents();
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        /********* Make sure Bluetooth is available and enabled ***********/
        CheckBTLERunning();

        /*-----------ask for permissions----------------*/
        String[] permissions = new String[]{ ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, READ_SMS, READ_PHONE_STATE};

        // check if we have all permissions
        for (String p : permissions)
        {
            // The loop stops at the first missing permission and asks for all five together under
            // request code 1; with every permission granted it finishes without a request.
            if (ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED)
            {
            }
            else
            {
                // When the platform says a rationale should be shown, the request is made only
                // after the user taps Retry, and only on API 23 or later where
                // Activity.requestPermissions exists.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, p))
                {
                    showMessageOKCancel(getString(R.string.permissions_reason_dialog),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    {
                                        requestPermissions(permissions, 1);
                                    }
                                }
                            });
                }
                else
                {
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }
                break;
            }
        }

        /****** Make sure that we can do permissions *******/
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Databases are opened only with storage permission; otherwise
            // onRequestPermissionsResult opens them once permission arrives, and the fields stay
            // null until then.
            histdb = new HistDBHelper(this, "HistList.db", true);
            HistoryInfoList = histdb.GetAllEntries();
            Log.e(TAG, "histdb get all entries");

            sendlistdb = new HistDBHelper(this, "SendList.db", false);
            locklocationsendlistdb = new LockLocationsDBHelper(this, "LockLocationSendList.db");
            carduploadsendlistdb = new CardUploadsDBHelper(this, "CardUploadSendList.db");
            localtablesdb = new LocalTablesDBHelper(this, "LocalTables.db");
        }
        /*******************/

        Intent gattServiceIntent = new Intent(this, BTLE_Service.class);
        // Starting before binding keeps the service alive apart from this binding; btService stays
        // null until onServiceConnected runs later on the main thread.
        startService(gattServiceIntent);
        bindService(gattServiceIntent, onMainServiceBind, BIND_AUTO_CREATE);

        ListView deviceList = (ListView) findViewById(R.id.listView1);
        // The adapter is also the ListView's data source, so notifyDataSetChanged after a state
        // change redraws the rows.
        deviceList.setAdapter(area_device_list);
        deviceList.setOnItemClickListener(new lockOnItemClickListener());
        deviceList.setOnItemLongClickListener(new lockOnItemLongClickListener());

        area_device_list.notifyDataSetChanged();

        Switch scanningSwitch = (Switch) findViewById(R.id.switch1);
        // The switch listener drives scanning; its checked state is also what onDestroy saves.
        scanningSwitch.setOnCheckedChangeListener(new scanningOnCheckChangedListener());

        String lockprivateid = "12345678901234567890";
        String lockkey = "ABCDEFGHIJKLMNOPQRST";
        // A generic test-mode key pair is registered in the key library at every start.
        lockLibrary.TestModeAddGenericKey(lockprivateid.getBytes(), lockkey.getBytes());

        spinner = (ProgressBar)findViewById(R.id.progressBar);
        spinner2 = (ProgressBar)findViewById(R.id.progressBar2);
        spinner3 = (ProgressBar)findViewById(R.id.progressBar3);

        // The bars start hidden; the scanning switch shows them.
        spinner.setVisibility(View.INVISIBLE);
        spinner2.setVisibility(View.INVISIBLE);
        spinner3.setVisibility(View.INVISIBLE);

        // The switch thumb starts red, matching the off state.
        switchColor(false);

        numLocksUpdate();

        TinyDB tinyDB = new TinyDB(getBaseContext());

        /* Read the buttons to enable auto unlock, and auto connect */
        auto_unlock = tinyDB.getBoolean("autoUnlockBtn");
        auto_conn = tinyDB.getBoolean("autoConnBtn");
        // The adapter keeps its own copy of auto_conn, so every place that rereads the flag also
        // copies it there.
        area_device_list.auto_conn = auto_conn;

        // First table refresh on a worker, since it does network and database work and waits on
        // the UI thread.
        new Thread(getDBItemsRunnable).start();

        TinyDB tinydb = new TinyDB(getBaseContext());
        // The stored start flag is cleared at once, so the name and login prompts appear only on
        // the first create after it is set.
        if (tinydb.getBoolean("appstarting") == true)
        {
            tinydb.putBoolean("appstarting", false);

            /* Ask for the owner name, phone number and login if they are not there */
            TinyDB appuser = new TinyDB(getBaseContext());
            // Both owner and number must be empty for the prompt to appear.
            if ( appuser.getString("owner").equals("")
                    && appuser.getString("number").equals(""))
            {
                NameAndPhoneNumberDialog nandndg = new NameAndPhoneNumberDialog();
                nandndg.ShowNameAndPhoneNumberDialog(context, getBaseContext(), this);
            }
            if ( appuser.getString("user").equals("")
                    && appuser.getString("pass").equals(""))
            {
                // The credential dialog receives the refresh runnable, and a refresh also starts
                // right away with whatever credentials are stored.
                UserAndPasswordDialog uapdg = new UserAndPasswordDialog(getDBItemsRunnable);
                uapdg.ShowUserAndPasswordDialog(context, getBaseContext());
                new Thread(getDBItemsRunnable).start();
            }
        }

        // Both warnings start hidden; the refresh and the one-second loop show them when login or
        // network fails.
        TextView unabletoLogin = (TextView) findViewById(R.id.unabletoLogin);
        unabletoLogin.setVisibility(View.GONE);

        TextView noNetworkWarning = (TextView) findViewById(R.id.noNetworkWarning);
        noNetworkWarning.setVisibility(View.GONE);
    }

    // asks for permissions again
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener)
    {
        // Retry runs the given listener; Ignore only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Retry", onClickListener)
                .setNegativeButton("Ignore", null)
                .create()
                .show();
    }

    /**
     * True while a network is connected or connecting; no ConnectivityManager or no active network
     * gives false. Worker threads call it too.
     */
    private boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (networkInfo != null)
                if (networkInfo.isConnectedOrConnecting())
                    return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 1:
                // Results count only when at least three came back and the first, coarse location
                // in onCreate's order, was granted; each database is opened only if still null, so
                // a second grant does not replace helpers already open.
                if (grantResults.length > 2)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        /****** Make sure that we can do permissions  now that everything THAT MATTERS is accepted *******/
                        if (histdb==null)
                        {
                            histdb = new HistDBHelper(this, "HistList.db", true);
                            HistoryInfoList = histdb.GetAllEntries();
                            Log.e(TAG, "histdb Get all 2");
                        }
                        if (sendlistdb==null)
                            sendlistdb = new HistDBHelper(this, "SendList.db", false);
                        if (locklocationsendlistdb==null)
                            locklocationsendlistdb = new LockLocationsDBHelper(this, "LockLocationSendList.db");
                        // Keys still queued for upload are added to the library, so locks
                        // commissioned before the cloud saw them are recognised.
                        ArrayList<LockLocationsClass> locklocationsendlist = locklocationsendlistdb.get_all();
                        for (LockLocationsClass plate : locklocationsendlist)
                        {
                            lockLibrary.AddLockToLibrary(plate.getMac(), plate.getLockKey());
                        }
                        if (carduploadsendlistdb==null)
                            carduploadsendlistdb = new CardUploadsDBHelper(this, "CardUploadSendList.db");
                        if (localtablesdb==null)
                            localtablesdb = new LocalTablesDBHelper(this, "LocalTables.db");
                        /*******************/

                        if (HistoryInfoList==null)
                        {
                            HistoryInfoList = histdb.GetAllEntries();
                            Log.e(TAG, "histdb Get all 3");
                        }

                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows how many locks the adapter currently lists.
     */
    private void numLocksUpdate()
    {
        TextView numLocks = (TextView) findViewById(R.id.numLocks);
        numLocks.setText(String.valueOf(area_device_list.GetDeviceCount()));
    }

    /*-------- Device list click listeners ---------*/
    private class lockOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Only a connected lock that has finished its event download opens the lock dialog;
         * otherwise the user is asked to wait.
         */
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long l) {
            final BluetoothDevice clicked_device = area_device_list.GetBluetoothDevice(i);
            // Any state from DEVICE_STATE_CONNECTED upward counts as connected.
            if (area_device_list.GetState(i) >= DeviceInfoList.DEVICE_STATE_CONNECTED)
            {
				if(area_device_list.Get_IsFinishedDownloading(clicked_device))
				{
					doSetNameStuff(getResources().getString(R.string.set_lock_info), clicked_device, false);

				}
				else
					Toast.makeText(MainActivity.this, R.string.please_wait, Toast.LENGTH_LONG).show();
			}
        }
    }

    private class lockOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> a, View v, int i, long l)
        {
            // A manual connect works only for a bindable lock with both auto modes off, since the
            // auto modes connect on advertisement instead.
            if (area_device_list.GetState(i) == DeviceInfoList.DEVICE_STATE_BINDABLE && auto_unlock == false && auto_conn == false)
            {
                // When the adapter's check passes, the row is disabled and a 20-second timeout
                // posted, whose runnable disconnects and re-enables the row unless authentication
                // cancels it first.
                if (area_device_list.IsAnyDeviceNotConnecting())
                {
                    Disable_Buttons(area_device_list.GetBluetoothDevice(i));
                    // The timeout is posted on this lock's own Handler, so the disconnect and
                    // authentication paths can cancel exactly this runnable.
                    disableButtonsHandlers.get(area_device_list.GetBluetoothDevice(i)).postDelayed(disableButtonsRunnables.get(area_device_list.GetBluetoothDevice(i)), 20000);
                    Toast.makeText(MainActivity.this, getString(R.string.connecting) + area_device_list.Get_Device_Name(area_device_list.GetBluetoothDevice(i)) + getString(R.string.plswait), Toast.LENGTH_SHORT).show();
                    // The connect starts only if the service is idle, but the row is marked
                    // connecting either way; the 20-second timeout returns it to bindable if no
                    // connection follows.
                    if (!btService.stillBusy()) {
                        btService.StartConnect(area_device_list.GetBluetoothDevice(i));
                    }
                    area_device_list.SetState(area_device_list.GetBluetoothDevice(i).getAddress(), DeviceInfoList.DEVICE_STATE_CONNECTING);
                }
                else
                {
                    Do_Toast("Please connect to one lock at a time.");
                }
            }
            // Returning true consumes the long press, so no click event follows it.
            return true;
        }
    }

    private class scanningOnCheckChangedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Scanning needs coarse location; without it, turning the switch on is undone with a
            // Toast.
            if (ContextCompat.checkSelfPermission(MainActivity.this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                // The service binds asynchronously, so a very early tap can find it null.
                if(btService==null)
                {
                    Do_Toast("Error: The service that handles Bluetooth was not ready when you started scanning. Please report this problem.");
                    Log.e(TAG, "btservice was null in checkchanged");
                }
                else
                {
                    switchColor(isChecked);
                    // CheckBTLEEnabled finishes the activity when Bluetooth is absent or off, so
                    // the else branch only shows a Toast before that happens.
                    if (CheckBTLEEnabled()) {
                        if (isChecked) {
                            btService.StartScan();
                            Toast toast = Toast.makeText(MainActivity.this, getString(R.string.wakeUp), Toast.LENGTH_SHORT);
                            toast.show();
                            // The progress bars show only while the list's first slot is empty.
                            if (area_device_list.hasFirstSpaceEmpty()) {
                                spinner.setVisibility(View.VISIBLE);
                                spinner2.setVisibility(View.VISIBLE);
                                spinner3.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Turning off stops scanning, drops every connection, clears the busy
                            // flag so later commands are not held, and empties the list.
                            btService.StopScan();
                            btService.DisconnectAll();
                            btService.clearBusy();
                            area_device_list.ClearItems();
                            spinner.setVisibility(View.INVISIBLE);
                            spinner2.setVisibility(View.INVISIBLE);
                            spinner3.setVisibility(View.INVISIBLE);
                            numLocksUpdate();
                        }
                    } else {
                        Toast toast = Toast.makeText(MainActivity.this, R.string.need_ble_enabled, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
            else
            {
                // Resetting the switch calls this listener again with isChecked false, which does
                // nothing in this branch.
                if(isChecked)
                {
                    Toast toast = Toast.makeText(MainActivity.this, getString(R.string.permissions_for_switch), Toast.LENGTH_SHORT);
                    toast.show();
                    ((Switch) findViewById(R.id.switch1)).setChecked(false);
                }
            }
        }
    }

    /**
     * Turns hex text into a String with one char per byte value 0-255, used to embed raw bytes in
     * command strings. Odd length gets a leading zero: "1a2" becomes "01a2", giving chars 0x01 and
     * 0xA2.
     */
    private static String hexStringToBinaryString(String s)
    {
        StringBuilder output = new StringBuilder();
        int len = s.length();
        // len/2*2 differs from len only for an odd length.
        if (len/2 * 2 != len)
        {
            s = "0"+s;
            len++;
        }
        for (int i = 0; i < len; i+= 2)
            output.append((char) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16)));
        return output.toString();
    }

    /**
     * Recodes digit bytes for G4 locks nibble by nibble: 6-9 become 7-A, 0 becomes B, and 1-5 and
     * A-F stay. Example: 0x60 becomes 0x7B, which the "pf" decoder maps back to '6' and '0'.
     */
    private static byte[] convertG4chars(byte[] inputstring)
    {
        byte [] returnarray = new byte[inputstring.length];
        int i;
        for (i=0; i < inputstring.length; i++)
        {
            // High and low nibbles are adjusted separately and rejoined with OR.
            byte tempA = (byte)(inputstring[i] & 0xF0);
            byte tempB = (byte)(inputstring[i] & 0x0F);
            if (tempB >= 0x06 && tempB <= 0x09) tempB++;
            else
            if (tempB == 0x00) tempB = (byte)0x0B;

            // tempA is a signed byte, so high nibbles 6 and 7 are 0x60 and 0x70 while 8 and 9 are
            // -0x80 and -0x70; the two tests together select exactly nibbles 6-9.
            if (tempA >= 0x60 || tempA <= -0x70)
                tempA += 0x10;
            else
            if (tempA == 0x00) tempA = (byte)0xB0;
            returnarray[i] = (byte) (tempA | tempB);
        }
        return returnarray;
    }

    /**
     * Packs hex digits two per byte; odd length gets a trailing zero: "12345" becomes "123450",
     * giving 0x12, 0x34, 0x50.
     */
    private static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        if (len/2 * 2 != len)
        {
            s = s+"0";
            len++;
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i+= 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Sends every pending card operation aimed at this lock. Each command whose
     * SendMessageToDeviceRegulator call returns true registers the card in
     * CardOperationsWaitingToGetResponse, and the lock's reply is matched there by
     * DoOtherDeviceResponse.
     */
    private void DoUploadCards(final BluetoothDevice thisdevice)
    {
        for (CardDownloadClass card : card_uploads)
        {
            // The target is split on commas, so it can name several locks by name; a MAC target
            // matches directly.
            String[] SARRlocking_arry = card.getTarget().split(",");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(SARRlocking_arry));
            if ( card.getTarget().equals(thisdevice.getAddress()) || list.contains(area_device_list.Get_Device_Name(thisdevice)))
            {
                String MessageToSend = "";

                // The completion text rides only on the command for the last element of
                // card_uploads, so it appears once, after the final transfer.
                if (card.equals(card_uploads.get(card_uploads.size()-1)))
                    MessageToSend = getString(R.string.all_card_transfers_have_been_completed);
                // IDs over 32 hex characters (16 bytes) are split: the tail goes first in "c+"
                // chunks, then the header command with the first 16 bytes.
                if (card.getCardID().length() > 32)
                {
                    final CardDownloadClass fCard = card;
                    String toshow;
                    // Index and byte length as two lowercase hex digits each, keeping the low
                    // byte: index 5 gives "05", index 0x1A5 gives "a5", and an ID of 40 hex
                    // characters is 20 bytes, "14".
                    toshow="0"+Integer.toHexString(card.index);
                    toshow = toshow.substring(toshow.length()-2);
                    String lengthtoshow;
                    lengthtoshow = "0"+Integer.toHexString(card.getCardID().length()/2);
                    lengthtoshow = lengthtoshow.substring(lengthtoshow.length()-2);

                    /* Send the remaining parts of the card ID first */
                    for (int i = 32; i < card.getCardID().length(); i = i + 32)
                    {
                        // Each chunk is 32 hex characters from offset i, padded with zeros when
                        // short: for a 48-character ID the single pass at i=32 takes 16 characters
                        // and pads them to 32.
                        String smallcard = "";
                        smallcard = card.getCardID().substring(i);
                        if (smallcard.length() > 32)
                        {
                            smallcard = smallcard.substring(0,32);  // Make sure the source info is truncated correctly.
                        }
                        else
                        {   // Make sure it is padded with zeros.
                            smallcard = smallcard + "00000000000000000000000000000000";
                            smallcard = smallcard.substring(0,32);
                        }
                        // A chunk carries the index and the hex-character offset i as single chars
                        // before 16 raw bytes; the second argument is the same prefix reversed to
                        // "+c" with only the first 8 bytes.
                        btService.SendMessageToDeviceRegulator(thisdevice, "c+" + (char)(fCard.index & 0xFF) + (char)i + hexStringToBinaryString(smallcard), "+c" + (char)(fCard.index & 0xFF) + (char)i +hexStringToBinaryString(smallcard.substring(0, 16)), MessageToSend);
                    }

                    // Header command: "c", the operation, index and byte length as chars, then the
                    // first 16 bytes; the second argument reverses the prefix and keeps 8 bytes.
                    if(btService.SendMessageToDeviceRegulator(thisdevice, "c" + card.getOp() + (char)(fCard.index & 0xFF) + (char)(fCard.getCardID().length()/2) + hexStringToBinaryString(fCard.getCardID().substring(0,32)), fCard.getOp() + "c" + (char)(fCard.index & 0xFF) + (char)(fCard.getCardID().length()/2) + hexStringToBinaryString(fCard.getCardID().substring(0, 16)), MessageToSend))
                    {
                        // The row is flagged as having an action sent; connect and disconnect
                        // reset this flag.
                        area_device_list.Set_ActionWasSent(thisdevice.getAddress(), true);

                        // The wait key is the first nine bytes of index, length and ID: for "05",
                        // "14" and an ID starting 0A0B0C0D0E0F10 it is 05 14 0A 0B 0C 0D 0E 0F 10,
                        // the bytes the lock echoes at resp[2..10].
                        CardOperationsWaitingToGetResponse.put(new ByteArrayWrapper(Arrays.copyOfRange(hexStringToByteArray(toshow+lengthtoshow+card.getCardID()), 0, 9)),card);
                    }
                }
                else
                {
                    final CardDownloadClass fCard = card;
                    String toshow;
                    toshow="0"+Integer.toHexString(card.index);
                    toshow = toshow.substring(toshow.length()-2);
                    String lengthtoshow;
                    lengthtoshow = "0"+Integer.toHexString(card.getCardID().length()/2);
                    lengthtoshow = lengthtoshow.substring(lengthtoshow.length()-2);
                    // Short IDs go in a single header command with the whole ID and are registered
                    // the same way.
                    if(btService.SendMessageToDeviceRegulator(thisdevice, "c" + card.getOp() + (char)(fCard.index & 0xFF) + (char)(fCard.getCardID().length()/2) + hexStringToBinaryString(fCard.getCardID()), fCard.getOp() + "c" + (char)(fCard.index & 0xFF) + (char)(fCard.getCardID().length()/2) + hexStringToBinaryString(fCard.getCardID().substring(0, 16)), MessageToSend))
                    {
                        area_device_list.Set_ActionWasSent(thisdevice.getAddress(), true);

                        CardOperationsWaitingToGetResponse.put(new ByteArrayWrapper(Arrays.copyOfRange(hexStringToByteArray(toshow+lengthtoshow+card.getCardID()), 0, 9)),card);
                    }
                }
            }
        }
    }

    /**
     * Runs once the "et" acknowledgement has been written, or right after connect when timestamps
     * are disabled. An unnamed, unknown or unlocated lock gets the defaults dialog; otherwise the
     * library key is compared with the database key and sent with "kt" when they differ.
     */
    private void DoAfterTimestampStuff(final BluetoothDevice passed_device)
    {
        LockLocationsClass thisplate = null;
        // The first stored record with this MAC is used; null entries are skipped.
        for (LockLocationsClass plate : lock_locations)
            if (plate != null && plate.getMac().equals(passed_device.getAddress()))
            {
                thisplate = plate;
                break;
            }
/* If no key and no name found */
        if (area_device_list.Get_IsLockNameOrLocSetToDefault(passed_device) != false || thisplate == null || Double.isNaN(thisplate.getLat()))
        {
            /* Turn on the dialog and fix this */
            if (setNamesDialog != null && setNamesDialog.isShowing())
                setNamesDialog.dismiss();
            // Any open dialog is dismissed first so setNamesDialog refers to the new one; true
            // asks for a disconnect after it closes when an auto mode is on. A NaN latitude counts
            // here the same as an unknown lock.
            doSetNameStuff(getResources().getString(R.string.defaults_set_lock_info), passed_device, true);
        }
        else
        {
            for (final LockLocationsClass plate : lock_locations)
            {
                if (plate.getMac().equals(passed_device.getAddress()))
                {
                    Database_Helper dbHelper = new Database_Helper(getBaseContext());
                    // getLockKeys returns the database key rows for this lock; only the first is
                    // used.
                    ArrayList <byte []> keyentry = dbHelper.getLockKeys(localtablesdb, plate);
                    // A mismatch with the library overwrites the lock entry's key with the
                    // database key before it is sent.
                    if (!Arrays.equals(lockLibrary.GetLockKey(passed_device.getAddress()), keyentry.get(0)))
                    {
                        plate.setLockKey((keyentry.get(0)));

                        StringBuilder temp_locked_string_with_lock_id_length;
                        temp_locked_string_with_lock_id_length = new StringBuilder();
                        temp_locked_string_with_lock_id_length.append("kt");

                        // The key travels as 16 chars, one per byte, and KeyToSend keeps a copy so
                        // the "tk" reply can store it.
                        for (int i = 0; i < 16; i++)
                        {
                            temp_locked_string_with_lock_id_length.append((char) (plate.getLockKey()[i]));
                            KeyToSend[i] = (plate.getLockKey()[i]);
                        }

                        // Arguments are evaluated left to right, so the first is the "kt" string
                        // before replace turns the same builder into the "tk" form for the second.
                        btService.SendMessageToDeviceRegulator(passed_device, temp_locked_string_with_lock_id_length.toString(), temp_locked_string_with_lock_id_length.replace(0,2, "tk").toString(), "");
                    }
                }
            }

        }
    }

    /**
     * Sent once the lock answers "ru3" during authentication: the "pf" code read, the "ns" and
     * "ps" requests whose "sn" and "sp" replies carry the firmware reports, the "ts" clock
     * setting, then the start or skip of the event download.
     */
    private void DoAfterConnectStuff(final BluetoothDevice passed_device)
    {
// Setup password
        StringBuilder SB = new StringBuilder();
        SB.setLength(0);

        // The "pf" request carries two parameter chars: 0xFF and p4.
        SB.append("pf");
        char p3 = (char)(0xFF);
        char p4;
        // p4 starts at 0xEC with display bit 0x0080 set, else 0xED, and gains 0x10 unless bit
        // 0x0200 is set: with 0x0080 set and 0x0200 clear it is 0xFC.
        if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0080) == 0x0080)
            p4 = 0xEC;
        else
            p4 = 0xED;
        if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0200) == 0x0200) { /* do not do anything here */}
        else p4 |= 0x10;

        char [] params;
        params = new char[2];
        params[0] = p3;
        params[1] = p4;
        SB.append(new String(params));
        // The second argument is "fp" followed by the same two parameter chars.
        btService.SendMessageToDeviceRegulator(passed_device, SB.toString(), "f"+"p"+new String(params), "");
// Done Setting up password

// Setup name and serial
        btService.SendMessageToDeviceRegulator(passed_device, "ns", "sn", "");
        btService.SendMessageToDeviceRegulator(passed_device, "ps", "sp", "");
// Done Setting up name and serial
// Setup time
        String StringInHex = String.format("%08x", System.currentTimeMillis()/1000);
        // Offset in half hours: UTC+5:30 gives 11, "0b"; UTC-5 gives -10, which %02x prints as
        // "fffffff6", trimmed below to "f6", the low byte in two's complement.
        String TimeZoneOffset = String.format("%02x", TimeZone.getDefault().getRawOffset()/(1000*60*30));
        // Keep only the last byte of the offset
        if (TimeZoneOffset.length() > 2) TimeZoneOffset = TimeZoneOffset.substring(TimeZoneOffset.length()-2);
        // The command is "ts", eight hex digits of time and two of offset; "tu" is the reply
        // handled in DoOtherDeviceResponse.
        btService.SendMessageToDeviceRegulator(passed_device, "ts" + StringInHex.toUpperCase() + TimeZoneOffset.toUpperCase(), "tu", "");
// Done Setting up time

// Setup timestamps
        /* Download the events only if we are allowed to store them. */
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Events are downloaded only with storage permission, because Update writes them to
            // local databases.
            final TinyDB tinyDB = new TinyDB(getBaseContext());

            /* if the timestamp button is clicked, then no timestamps should not be get commanded */
            if (tinyDB.getBoolean("disableTimestampsBtn") == false)
            {
                // The "tg" reply starts the download; entries then arrive as 0x80 replies until
                // the end marker.
                btService.SendMessageToDeviceRegulator(passed_device, "gt", "tg", "");
            }
            else
            {
                // With timestamps disabled the download is skipped: "sd" is queued, the name and
                // key checks run at once, and the lock counts as finished.
                btService.SendMessageToDeviceRegulator(passed_device, "sd", "", "");

                DoAfterTimestampStuff(passed_device);

                area_device_list.Set_IsFinishedDownloading(passed_device, true);
            }
        }
// Done Setting up Timestamps
    }

    /**
     * Records one event: builds a HistoryResults, keeps it out of local history when it duplicates
     * a stored event within one second or has type 0x41, 0x46 or 0x47, keeps the newest 50, and
     * always queues it for the cloud.
     */
    private void Update(Long entrynumber, final String date, Integer type, String address, final String name, final String mac, final Long audit_flags)
    {
        // Without storage permission nothing is recorded, locally or for the cloud.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            Long calendardate = null;
            HistoryResults Results = new HistoryResults();
            Results.setName(name);
            Results.setOpenName(address);
            Results.setType(type);
            Results.setTime(date);
            Results.setEntryNumber(entrynumber);
            Results.setFlags(audit_flags);

            // Same pattern and zone as the time text built in DoOtherDeviceResponse, so the parse
            // below reads it back.
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            // Only a warning; the trim below keeps the list at 50 after each addition.
            if (HistoryInfoList.size() > 200)
                Log.e(TAG, "There seems to be a *lot* of timestamps in the buffer");

            boolean found = false;
            // These three types are marked found up front, so they never enter local history but
            // still reach sendlistdb below.
            if ((Results.getType() == 0x41/*"A" Open*/) || (Results.getType() == 0x46/*F - Forget*/) || (Results.getType() == 0x47/*G - Got*/))
            {
                found = true;
            }
            for (HistoryResults Iteratehist : HistoryInfoList)
            {
                try
                {
                    calendardate = df.parse(Iteratehist.getTime()).getTime();
                    Long calendardate2 = df.parse(Results.getTime()).getTime();
                    // Two events are the same when lock type, MAC and open name match and their
                    // times differ by at most 1000 ms; an unparsable time skips that comparison.
                    if (Iteratehist.lockType.equals(Results.lockType) && Iteratehist.getMac().equals(Results.getMac()) && Iteratehist.getOpenName().equals(Results.getOpenName()) && (Math.abs(calendardate - calendardate2) <= 1000 /* 1 second */))
                    {
                        found = true;
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }

            if (!found)
            {
                HistoryInfoList.add(Results);

                // SortByDate orders oldest first, so the trim removes the oldest: with 53 entries,
                // removeFrom is 3 and entries 0-2 go.
                Collections.sort(HistoryInfoList, new SortByDate());

                if (HistoryInfoList.size() >= 50)
                {
                    int removeFrom = (HistoryInfoList.size() - 50);
                    if (removeFrom > 0) HistoryInfoList.subList(0, removeFrom).clear();
                }

                Collections.sort(HistoryInfoList, new SortByDate()); // Sort by date again in case of readjustments

                // Only new events reach histdb, while sendlistdb gets every event, duplicates
                // included.
                histdb.Insert(address, type, date, name, mac, entrynumber, audit_flags);
            }
            Log.e(TAG, "histdb Insert");
            sendlistdb.Insert(address, type, date, name, mac, entrynumber, audit_flags);
        }
    }

    /**
     * Attaches a card name to the event with this entry number. Reversing puts the newest first so
     * the most recent match wins, and the second reverse restores oldest-first order.
     */
    private void UpdateCardName(long eventDID, byte [] cardCode)
    {
        Collections.reverse(HistoryInfoList);
        for (HistoryResults Iteratehist : HistoryInfoList)
        {
            // EntryNumber is compared with the event number decoded from the "tx" reply.
            if (Iteratehist.EntryNumber == eventDID)
            {
                Iteratehist.setCardName(new String(cardCode));
                break;
            }
        }
        // Both databases are updated by event number even when no list entry matched.
        histdb.InsertName(eventDID, new String(cardCode));
        Log.e(TAG, "histdb Insertname");
        sendlistdb.InsertName(eventDID, new String(cardCode));
        Collections.reverse(HistoryInfoList);
    }

    /*------ Main Menu ---------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates menu_main; onPrepareOptionsMenu then enables or disables its items.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Every item is disabled while the lock dialog is showing and enabled otherwise;
     * doSetNameStuff and its listeners call invalidateOptionsMenu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (setNamesDialog != null) {
            if (setNamesDialog.isShowing()) {
                menu.findItem(R.id.action_assignment).setEnabled(false);
                menu.findItem(R.id.action_settings).setEnabled(false);
                menu.findItem(R.id.action_history).setEnabled(false);
                menu.findItem(R.id.action_instructions).setEnabled(false);
                menu.findItem(R.id.activity_maps).setEnabled(false);
            } else {
                menu.findItem(R.id.action_assignment).setEnabled(true);
                menu.findItem(R.id.action_settings).setEnabled(true);
                menu.findItem(R.id.action_history).setEnabled(true);
                menu.findItem(R.id.action_instructions).setEnabled(true);
                menu.findItem(R.id.activity_maps).setEnabled(true);
            }
        } else {
            menu.findItem(R.id.action_assignment).setEnabled(true);
            menu.findItem(R.id.action_settings).setEnabled(true);
            menu.findItem(R.id.action_history).setEnabled(true);
            menu.findItem(R.id.action_instructions).setEnabled(true);
            menu.findItem(R.id.activity_maps).setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Lists locks still owed card operations, once per name, then locks whose stored key
            // differs from the database key, shown as not properly commissioned.
            case R.id.action_assignment:
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> items2 = new ArrayList<>();

                for (CardDownloadClass cardstoup : card_uploads)
                {
                    // Cards already in carduploadsendlistdb have been confirmed by a lock and are
                    // skipped.
                    if (!carduploadsendlistdb.Contains(cardstoup))
                    {
                        for (LockLocationsClass plate : lock_locations)
                        {
                            // Don't add a locks name more than once.
                            if (plate.getMac().equals(cardstoup.getTarget()) && !items.contains(plate.getName()))
                            {
                                items.add(plate.getName());
                                items2.add(plate.getLocation());
                                break;
                            }
                        }
                    }
                }
                // This loop does not check items, so a lock listed above for pending cards can
                // appear a second time here.
                for (LockLocationsClass plate : lock_locations)
                {
                    Database_Helper dbHelper = new Database_Helper(getBaseContext());
                    ArrayList <byte []> keyentry = dbHelper.getLockKeys(localtablesdb, plate);
                    if (!Arrays.equals(plate.getLockKey(),keyentry.get(0)))
                    {
                        items.add(plate.getName());
                        items2.add("Not or improperly commissioned.");
                    }
                }

                // Final arrays let the adapter subclass read the names and second lines by
                // position.
                final String[] items_array = items.toArray(new String[0]);
                final String[] items_array2 = items2.toArray(new String[0]);

                final Dialog FWVersions = new Dialog(context);
                FWVersions.setTitle("Locks to be updated:");

                final LayoutInflater inflater = LayoutInflater.from(context);
                final View FirmwareView = inflater.inflate(R.layout.listedinstructions_layout,
                        null);

                ListView lv = FirmwareView.findViewById(R.id.list_instructions);

                // items_array and items_array2 are parallel, so position n shows the lock name
                // over its location or status.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_list_item_2, android.R.id.text1, items_array)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        TextView text2 = null;
                        TextView text = null;
                        /// Get The Current Item from ListView
                        View view = super.getView(position, convertView, parent);


                        text = view.findViewById(android.R.id.text1);
                        text2 = view.findViewById(android.R.id.text2);
                        text.setTextColor(ContextCompat.getColor(MainActivity.this, android.R.color.black));
                        text2.setTextColor(ContextCompat.getColor(MainActivity.this, android.R.color.black));

                        String firstrow = items_array[position];
                        text.setText(firstrow);

                        String secondrow = items_array2[position];
                        text2.setText(secondrow);

                        return view;
                    }
                };
                lv.setAdapter(adapter);

                FWVersions.setContentView(FirmwareView);
                FWVersions.show();

                return true;

            case R.id.action_history:

            if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                Intent histintent = new Intent(this, HistoryActivity.class);
                // The lists go to HistoryActivity as extras; a RESULT_OK return under request code
                // 2 clears stored history.
                histintent.putExtra("HistoryInfoList", HistoryInfoList);
                histintent.putExtra("card_uploads", card_uploads);
                histintent.putExtra("carduser_map", lock_cardusermap);
                histintent.putExtra("backup_carduser_map", lock_backupcardusermap);
                startActivityForResult(histintent, 2);   // This will take you to History intent
            }
            else
                Toast.makeText(MainActivity.this, getString(R.string.permissions_for_history), Toast.LENGTH_SHORT).show();

                return true;

            case R.id.action_settings:
                Intent settingsintent = new Intent(this, SettingsActivity.class);
                // Request code 3 makes onActivityResult reread the auto flags when settings close.
                startActivityForResult(settingsintent, 3);   // This will take you to Options intent
                return true;

            case R.id.action_instructions:
                Intent instructionsIntent = new Intent(this, InstructionsActivity.class);
                startActivity(instructionsIntent);
                return true;

            case R.id.activity_maps:
                Intent mapsIntent = new Intent(this, MapsActivity.class);
                mapsIntent.putExtra("locklocations", lock_locations);
                // The intent is filled with the current list before the reload below, so an empty
                // list reaches MapsActivity this time and a later open sees the reloaded one.
                if(lock_locations.size() == 0)
                {
                    Toast.makeText(MainActivity.this, getString(R.string.no_locations_could_be_downloaded), Toast.LENGTH_SHORT).show();
                    Runnable runGetLockLocations = new Runnable() {
                        public void run() {
                            try {
                                if (ContextCompat.checkSelfPermission(
                                        MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) { /* dont do it if we don't have permission */ }
                                else if (isConnectingToInternet()) {
                                    Database_Helper dbHelper = new Database_Helper(getBaseContext());
                                    // The rows are fetched on this worker, while the list and key
                                    // library are replaced on the UI thread where they are read.
                                    final ArrayList<LockLocationsClass> lockLocationsArrayList = dbHelper.getLockLocations(localtablesdb);

                                    runOnUiThread(new Runnable() { public void run() {   // where the lists are read
                                    lock_locations.clear();
                                    lockLibrary.ClearLockLibrary();

                                    for (LockLocationsClass platelist : lockLocationsArrayList) {
                                        lockLibrary.AddLockToLibrary(platelist.getMac(), platelist.getLockKey());
                                        lock_locations.add(platelist);
                                    }
                                    }});
                                }
                            } catch (Exception e)
                            {
                                Log.e(TAG, "Error checking for the read phone state permission.");
                            }
                        }
                    };
                    Thread thread = new Thread(runGetLockLocations);
                    thread.start();
                }
                startActivity(mapsIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 2: stored history is cleared when the history screen returns OK.
        if (requestCode == 2/*from History Activity*/)
        {
            if (resultCode == RESULT_OK/*Clear SAVED History*/)
            {
                if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    // Both the database and the in-memory list are emptied, so the next history
                    // screen starts blank.
                    histdb.DeleteAll();
                    HistoryInfoList.clear();
                }
            }
        }

        // Code 3: an OK result refreshes the tables, and the auto flags are reread on any result.
        if (requestCode == 3 /*from Settings Activity*/)
        {
            if (resultCode == RESULT_OK)
            {
                /* Call in so a user will not have to restart their app. */
                new Thread(getDBItemsRunnable).start();

            }

            TinyDB tinyDB = new TinyDB(this.getBaseContext());

            /* Read the buttons to enable auto unlock, and auto connect */
            auto_unlock = tinyDB.getBoolean("autoUnlockBtn");
            auto_conn = tinyDB.getBoolean("autoConnBtn");
            area_device_list.auto_conn = auto_conn;

        }

        // Code 4: refusing to enable Bluetooth ends the activity.
        if (requestCode == 4) // User has chosen to enable BLE
        {
            if (resultCode != Activity.RESULT_OK)    // The user does not want to enable BTLE
            {
                Toast toast = Toast.makeText(MainActivity.this, R.string.need_ble_enabled, Toast.LENGTH_SHORT);
                toast.show();
                finish();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back moves the task behind others instead of finishing, so connections, the one-second
        // loop and the service binding stay active.
        moveTaskToBack(true);
    }

    /**
     * Fragment found or added in onCreate and refilled in onDestroy.
     */
    private MicroIQ_Fragment dataFragment;
    /**
     * Created while the activity is constructed on the main thread, so its callbacks run there;
     * onDestroy removes them.
     */
    private final Handler oneSecondHandler = new Handler();

    @Override
    protected void onDestroy()
    {
        // The loop stops before anything else is torn down, so no later tick runs for this
        // instance.
        oneSecondHandler.removeCallbacksAndMessages(null);
        // Only this instance's binding is dropped; the service was also started with startService.
        unbindService(onMainServiceBind);

        //anything that needs to be saved must be made part of the Fragment.
        byte dummybyte;
        if(((Switch) findViewById(R.id.switch1)).isChecked())
            dummybyte = (byte) 1;
        else
            dummybyte = (byte) 0;
        // Everything the next instance needs must go through setData here; onCreate reads the same
        // items back.
        dataFragment.setData(dummybyte, btService, area_device_list, auth_tool, rssichecknum, rssi_calc);
        super.onDestroy();
    }

    private void switchColor(boolean on)
    {
        Switch temp =  (Switch) findViewById(R.id.switch1);
        // Opaque green when on and opaque red when off, applied to the thumb with MULTIPLY.
        int color = (on ? 0xFF00FF00 : 0xFFFF0000);
        temp.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Static with a weak reference, so the service's handler does not keep a destroyed activity
     * reachable; every BTLE_Service event arrives here on the main thread, chosen by msg.what,
     * with the device in the bundle.
     */
    private static class serviceHandler_Main extends Handler {

        private final WeakReference<MainActivity> mActivity;
        serviceHandler_Main(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity a_activity = mActivity.get();
            Bundle data = msg.getData();
            // The key string is the value of BluetoothDevice.EXTRA_DEVICE.
            final BluetoothDevice passed_device = (BluetoothDevice) data.getParcelable("android.bluetooth.device.extra.DEVICE");
            DeviceInfoList a_area_device_list = a_activity.area_device_list;
            BTLE_Service a_btService = a_activity.btService;
            Authentication a_auth_tool = a_activity.auth_tool;

            switch (msg.what)
            {
            // On connect the lock gets a fresh RSSI tracker, its key from the library and cleared
            // flags; an unbonded lock is paired first and discovery waits for the bond event,
            // while a bonded one starts discovery after 30 ms.
            case BTLE_Service.MSG_DEVICE_CONNECTED: // GATT connected
                if(passed_device != null)
                {
                    a_activity.rssi_calc.put(passed_device.getAddress(), new RSSI_Calculator());
                    a_activity.area_device_list.SetAuthKeyDevice(passed_device, a_activity.lockLibrary.GetLockKey(passed_device.getAddress()));
                    a_activity.area_device_list.Set_ActionWasSent(passed_device.getAddress(), false);  //just a failsafe in case it was interrupted.
                    a_activity.area_device_list.AlreadyExists(passed_device.getAddress());
                    a_activity.area_device_list.Set_IsFinishedDownloading(passed_device, false);

                    /* reset these here because might be doing multiple locks */
                    a_auth_tool.retried_before = false;
                    a_auth_tool.try_alternate = false;
                    // Event sequence checks start from 0 for each connection.
                    a_activity.Entry_Number.put(passed_device, (long) 0);
                    // Pairing first; MSG_BOND_STATE_CHANGED with BOND_BONDED later starts
                    // discovery.
                    if (passed_device.getBondState() != BluetoothDevice.BOND_BONDED)
                    {
                        a_btService.pairDevice(passed_device);
                    }
                    else
                    {
                        // The bonded path waits 30 ms before discovery, the same delay the
                        // BOND_BONDED branch uses.
                        Handler temphandler = new Handler();
                        temphandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                a_btService.SendMessageToDeviceRegulator(passed_device, "DISCOVERSERVICES", "", "");
                            }
                        }, 30);
                    }
                }
                break;

            // Disconnect undoes what connect and authentication set: the queue, flags, state, code
            // maps and timeout are cleared, the row is removed and any open dialog closed.
            case BTLE_Service.MSG_DEVICE_DISCONNECTED: // GATT disconnected
                if(passed_device!=null)
                {
                    if(a_btService.btRegDevCount() > 0)
                        a_btService.Empty_Message_Queue(a_activity.area_device_list, passed_device);
                    a_activity.area_device_list.Set_IsFinishedDownloading(passed_device, false);
                    a_activity.area_device_list.Set_ActionWasSent(passed_device.getAddress(), false);  //just a failsafe in case it was interrupted.
                    a_activity.rssi_calc.put(passed_device.getAddress(), null);
                    a_activity.rssi_calc.remove(passed_device.getAddress());
                    // The row returns to bindable before RemoveItem takes it out; a later
                    // advertisement adds it again.
                    a_activity.area_device_list.SetState(passed_device.getAddress(), DeviceInfoList.DEVICE_STATE_BINDABLE);
                    a_activity.area_device_list.SetPsocCodeSending(passed_device, false);
                    a_activity.area_device_list.SetNordicCodeSending(passed_device, false);
                    a_activity.area_device_list.notifyDataSetChanged();
                    a_auth_tool.ClearAuthentication(a_activity.area_device_list, passed_device);
                    a_activity.btService.Empty_Message_Queue(a_activity.area_device_list, passed_device);
                    a_activity.Enable_Buttons(passed_device);
                    a_activity.area_device_list.RemoveItem(passed_device.getAddress());
                    // Cancels the 20-second connection timeout so it cannot disconnect a later
                    // connection of the same lock.
                    a_activity.disableButtonsHandlers.get(passed_device).removeCallbacks(a_activity.disableButtonsRunnables.get(passed_device));
                    // Decoded codes are forgotten, so a later connection's dialog shows only
                    // freshly read codes.
                    a_activity.lock_in_locker_mode.remove(passed_device);
                    a_activity.read_master_code.remove(passed_device);
                    a_activity.read_super_code.remove(passed_device);
                    a_activity.read_user_code.remove(passed_device);

                    if (a_activity.setNamesDialog != null && a_activity.setNamesDialog.isShowing())
                        a_activity.setNamesDialog.dismiss();

                    if(a_activity.auto_unlock==true || a_activity.auto_conn==true)
                    {   //now I should let the device set the "do not disconnect" to true
                        // With an auto mode on, a hold-off is set; the advertisement handler does
                        // not re-add the lock while Get_autoUnlock_Holdoff_Seconds returns true,
                        // so it is not reconnected at once.
                        a_activity.area_device_list.Set_autoUnlock_Holdoff_Seconds(passed_device);

                    }
                    a_activity.auth_tool.retried_before = false;
                    a_activity.auth_tool.try_alternate = false;
                    // The menu is refreshed because the dialog may have just closed.
                    a_activity.invalidateOptionsMenu();
                }
                break;

            // Discovery done: the row shows connected and notifications are enabled; the resulting
            // descriptor write arrives as MSG_WROTE_DESCRIPTOR and starts authentication.
            case BTLE_Service.MSG_SERVICES_DISCOVERED: // GATT services discovered
                if(passed_device != null)
                {
                    a_activity.area_device_list.SetState(passed_device.getAddress(), DeviceInfoList.DEVICE_STATE_CONNECTED);
                    a_activity.area_device_list.notifyDataSetChanged();
                    a_activity.btService.enableNotifications(passed_device);
                }
                break;

            case BTLE_Service.MSG_DO_TOAST:/*toast message*/
                // The bundle is read inside the posted runnable, and the Toast is made on the main
                // thread.
                a_activity.runOnUiThread(new Runnable() {

                    public void run() {
                        String totoast = data.getString("totoast");
                        Toast.makeText(a_activity, totoast, Toast.LENGTH_LONG).show();

                    }
                });
                break;

            case BTLE_Service.MSG_FOUND_DEVICE: // advertisement packet
            {
                // allowall above zero lists a lock even when it is not commissioned.
                byte allowall = data.getByte("allowall");
                String name = data.getString("devname");
                String group = null;
                String location = null;

                if(passed_device!=null && name!=null)
                {

                    // A default advertised name made of a fixed seven-character prefix and twelve
                    // hex characters, 19 in all, is shown as uncommissioned; a stored lock record
                    // below replaces the name and adds group and location.
                    if (name.startsWith("MicroIQ") && name.length() == 19 && name.substring(7, 19).matches("-?[0-9a-fA-F]+"))
                        name = "Uncommissioned MicroIQ Lock";

                    // When several records share the MAC, the last one wins.
                    for (LockLocationsClass platelist : a_activity.lock_locations)
                        if (platelist.getMac().equals(passed_device.getAddress()))
                        {
                            name = platelist.getName();
                            group = platelist.getGroup();
                            location = platelist.getLocation();
                        }
                }

                // Only advertisements the service marks for display go further.
                if (passed_device!=null &&
                        name != null &&
                        data.getBoolean("displayit"))
                {
                    Log.i(TAG, "Advertising Packet :" + name + " allowall:" + allowall);

                    // In an auto mode, a lock stuck connecting or bindable but disconnected at the
                    // radio level is reconnected from its advertisement, subject to
                    // check_connect_hyst and the adapter's connecting check.
                    if(
                            (a_activity.area_device_list.GetState(passed_device.getAddress()) == DeviceInfoList.DEVICE_STATE_CONNECTING
                                    || a_activity.area_device_list.GetState(passed_device.getAddress()) == DeviceInfoList.DEVICE_STATE_BINDABLE)
                                    && a_activity.btService.GetDeviceConnectionState(passed_device) == BluetoothProfile.STATE_DISCONNECTED
                                    && a_activity.btService.check_connect_hyst()
                                    && (a_activity.auto_unlock==true || a_activity.auto_conn==true)
                                    && a_activity.area_device_list.IsAnyDeviceNotConnecting())
                    {
                        Log.e(TAG, "Reconnect on a advertise packet when connecting (" + passed_device.getAddress() +")");
                        a_btService.Disconnect(passed_device);
                        a_btService.StartConnect(passed_device);
                    }

                    // Stored record for the listing test below; the first match is taken.
                    LockLocationsClass thisplate = null;
                    for (LockLocationsClass plate : a_activity.lock_locations)
                        if (plate.getMac().equals(passed_device.getAddress()))
                        {
                            thisplate = plate;
                            break;
                        }

                    // Each lock gets its own timeout runnable and Handler on its first
                    // advertisement; the long-press and auto-connect paths post to these.
                    if (a_activity.disableButtonsHandlers.get(passed_device) == null)
                    {
                        a_activity.disableButtonsRunnables.put(passed_device, a_activity.new disableButtonsRunnableClass());
                        a_activity.disableButtonsRunnables.get(passed_device).Set_address(passed_device.getAddress());
                        a_activity.disableButtonsHandlers.put(passed_device, new Handler());
                    }

                    // A new row needs a commissioned lock (key in the library and a stored record
                    // with a location) or allowall, and no hold-off after a recent disconnect.
                    if (!a_activity.area_device_list.AlreadyExists(passed_device.getAddress()))
                    {
                        if( (a_activity.lockLibrary.Contains(passed_device.getAddress()) && thisplate != null && !Double.isNaN(thisplate.getLat())) || allowall > 0)
                        {
                            if (a_activity.area_device_list.Get_autoUnlock_Holdoff_Seconds(passed_device) == false) // as long as this is false
                            {

                                for (LockLocationsClass platelist : a_activity.lock_locations)
                                    if (platelist.getMac().equals(passed_device.getAddress()))
                                    {
                                        name = platelist.getName();
                                        group = platelist.getGroup();
                                        location = platelist.getLocation();
                                    }

                                Integer DevicelocationState = a_activity.lockLibrary.GetLockState(passed_device.getAddress());

                                Log.i(TAG, "Lock found, adding to list...");
                                // The row's initial state is the library state plus one.
                                a_activity.area_device_list.AddItem(DevicelocationState + 1, passed_device.getAddress(), name, passed_device, a_btService.isDeviceBonded(passed_device.getAddress()), group, location);
                                a_activity.numLocksUpdate();
                                // Auto modes connect straight away, or, if the service is busy,
                                // retry every second until it is free.
                                if ((a_activity.auto_unlock || a_activity.auto_conn) &&
                                        a_activity.area_device_list.IsAnyDeviceNotConnecting())
                                {
                                    a_activity.Disable_Buttons(passed_device);
                                    a_activity.disableButtonsHandlers.get(passed_device).postDelayed(a_activity.disableButtonsRunnables.get(passed_device), 20000);
                                    Toast.makeText(a_activity, a_activity.getString(R.string.connecting) + a_activity.area_device_list.Get_Device_Name(passed_device) + a_activity.getString(R.string.plswait), Toast.LENGTH_SHORT).show();
                                    if (!a_btService.stillBusy()) {
                                        a_btService.StartConnect(passed_device);
                                        a_activity.area_device_list.SetState(passed_device.getAddress(), DeviceInfoList.DEVICE_STATE_CONNECTING);
                                    }
                                    else
                                    {
                                        // The retry runnable reposts itself on its own Handler
                                        // every second until the service is free.
                                        final Handler conn_handler = new Handler();
                                        conn_handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!a_btService.stillBusy())
                                                {
                                                    a_btService.StartConnect(passed_device);
                                                    a_area_device_list.SetState(passed_device.getAddress(), DeviceInfoList.DEVICE_STATE_CONNECTING);
                                                }
                                                else
                                                {
                                                    Log.e(TAG, "BT on autoconnect was still busy...");
                                                    conn_handler.postDelayed(this, 1000);
                                                }
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break;

            case BTLE_Service.MSG_WROTE_DESCRIPTOR: // characteristic error
                int status = data.getInt("status");
                if(passed_device == null)
                    Log.e(TAG, "Device is null");
                if (a_activity.auth_tool == null)
                    Log.e(TAG, "Auth_tool is null");
                // Unless the write failed for insufficient authentication, the first
                // authentication message is sent with "r" as the reply prefix.
                if (status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                    a_btService.SendMessageToDeviceRegulator(passed_device, a_auth_tool.AuthenticateStart(a_area_device_list, passed_device), "r", "");
                break;

            case BTLE_Service.MSG_CHARACTERISTIC_READ_OR_CHANGED: // data received from the device
            {
                byte[] Auth_Response = data.getByteArray("FROM_DEVICE");

                // Any data from the lock postpones its idle disconnect once.
                a_activity.area_device_list.KeepLockFromDisconnectingOnce(passed_device);

                // Authentication replies are handled in this branch; anything else goes to
                // DoOtherDeviceResponse.
                if (a_activity.auth_tool.CheckAuthenticationResponse(a_activity.area_device_list, passed_device, Auth_Response, a_activity.localtablesdb, a_activity.getBaseContext(), a_activity.localtablesdb))
                {
                    if (passed_device != null)
                    {
                        // The busy flag may be cleared only by a later message on this same thread, so
                        // the rest waits posted again instead of spinning here.
                        new Runnable() { public void run() {
                        // While the service is busy the runnable reposts itself on this handler
                        // every 10 ms and returns, letting queued messages clear the flag.
                        if(a_btService.stillBusy())
                        {
                            postDelayed(this, 10);
                            return;
                        }

                        // The next authentication message for the current stage; an empty string
                        // means nothing to send.
                        String temp_string = a_activity.auth_tool.AuthenticateStageResponse(a_activity.area_device_list, passed_device);
                        if (!temp_string.isEmpty())
                        {
                            // The low nibble of the auth stage picks the step: stage 1 sends with
                            // "rb" as the reply prefix, and stage 3 sends with none, cancels the
                            // 20-second timeout and re-enables the row.
                            if((a_activity.area_device_list.GetAuthStage(passed_device.getAddress())&0x0F) == 1)
                                a_btService.SendMessageToDeviceRegulator(passed_device, temp_string, "rb", "");
                            else
                                if ((a_activity.area_device_list.GetAuthStage(passed_device.getAddress())&0x0F) == 3) {
                                    a_btService.SendMessageToDeviceRegulator(passed_device, temp_string, "", "");
// At this point this is probably a clean exit
                                    if (a_activity.disableButtonsHandlers != null && a_activity.disableButtonsHandlers.get(passed_device) != null)
                                        a_activity.disableButtonsHandlers.get(passed_device).removeCallbacks(a_activity.disableButtonsRunnables.get(passed_device));
                                    a_activity.Enable_Buttons(passed_device);
                                }
                        }

                        // The bundle is read again because the runnable may run well after the
                        // message arrived.
                        byte[] Auth_Response1 = data.getByteArray("FROM_DEVICE");
                        if (Auth_Response1 != null && (Auth_Response1.length > 2))
                        {
                            // An "rx" reply is answered with "au" plus the phone's Bluetooth MAC
                            // and ends the connection timeout.
                            if (Auth_Response1[0] == 'r' && Auth_Response1[1] == 'x')
                            {
                                a_btService.SendMessageToDeviceRegulator(passed_device, "au" + a_btService.GetLocalMacAddress(), "", "");
                                a_activity.disableButtonsHandlers.get(passed_device).removeCallbacks(a_activity.disableButtonsRunnables.get(passed_device));
                                a_activity.Enable_Buttons(passed_device);
                            }
                            // An "ru3" reply starts the post-connect requests in
                            // DoAfterConnectStuff.
                            if (Auth_Response1[0] == 'r' && Auth_Response1[1] == 'u'
                                    && Auth_Response1[2] == '3')
                            {
                                a_activity.DoAfterConnectStuff(passed_device);
                            }
                        }
                        // Stage 6 restarts authentication after a second, retrying every second
                        // while busy, and resets the stage to 0.
                        if(a_activity.area_device_list.GetAuthStage(passed_device.getAddress()) == 6)
                        {
                            Log.d(TAG, "Starting *timer* to reconnect " + passed_device.getAddress());
                            // 1sec delay
                            final Handler tmphandler = new Handler();
                            tmphandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!a_btService.stillBusy())
                                    {
                                        a_btService.SendMessageToDeviceRegulator(passed_device, a_auth_tool.AuthenticateStart(a_area_device_list, passed_device), "r", "");
                                        a_area_device_list.SetAuthStage(passed_device.getAddress(), 0);
                                        Log.d(TAG, "Starting authentication again " + passed_device.getAddress());
                                    }
                                    else
                                    {
                                        Log.e(TAG, "BT was still busy...");
                                        tmphandler.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);
                        }
                        // Stage 8 gives up: after a second the lock is disconnected, the stage
                        // reset and the user told.
                        if(a_activity.area_device_list.GetAuthStage(passed_device.getAddress()) == 8)
                        {
                            Log.d(TAG, "Reconnect didn't work to" + passed_device.getAddress() + ". Disconnecting.");
                            // 1sec delay
                            final Handler tmphandler = new Handler();
                            tmphandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    a_btService.Disconnect(passed_device);
                                    a_area_device_list.SetAuthStage(passed_device.getAddress(), 0);
                                    Toast.makeText(a_activity, R.string.could_not_connect_to_lock, Toast.LENGTH_SHORT).show();
                                }
                            }, 1000);
                        }
                        }}.run();
                    }
                }
                else
                {
                    /* Not an authentication message: handle it as a normal response */
                    a_activity.DoOtherDeviceResponse(Objects.requireNonNull(data.getByteArray("FROM_DEVICE")), passed_device);
                }
            }
            break;

            case BTLE_Service.MSG_BOND_STATE_CHANGED: // state change from the service

                // BOND_BONDING sets the service busy so queued commands wait, BOND_NONE clears it,
                // and BOND_BONDED clears it after 30 ms and starts service discovery, which
                // continues the connect path.
                int dataAck = data.getInt("state");
                if(dataAck == BluetoothDevice.BOND_NONE)
                    a_btService.clearBusy();
                if (dataAck == BluetoothDevice.BOND_BONDING)
                    a_btService.setBusy();
                if(dataAck == BluetoothDevice.BOND_BONDED)
                {
                    /* discover services */
                    Handler tempHandler = new Handler();
                    tempHandler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            a_btService.clearBusy();
                            a_btService.SendMessageToDeviceRegulator(passed_device, "DISCOVERSERVICES", "", "");
                        }
                    }, 30);
                }

                break;

            case BTLE_Service.MSG_WROTE_CHARACTERISTIC: // message sent
                byte sent[] = data.getByteArray("sent");
                if(sent!=null && sent.length >= 2)
                {
                    // Once "a3" has been written, "au" with the phone's MAC follows.
                    if (sent[0] == 'a' && sent[1] == '3')
                    {
                        a_btService.SendMessageToDeviceRegulator(passed_device, "au" + a_btService.GetLocalMacAddress(), "", "");
                    }
                    // Once "et" has been written, the download is over and DoAfterTimestampStuff
                    // runs.
                    if (sent[0] == 'e' && sent[1] == 't')
                    {
                        a_activity.DoAfterTimestampStuff(passed_device);
                    }
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * No adapter ends the activity; a disabled adapter starts the system enable request, answered
     * under code 4.
     */
    private void CheckBTLERunning()
    {
        BluetoothAdapter BTLEAdapter = BluetoothAdapter.getDefaultAdapter();

        if (BTLEAdapter == null)
        {
            // IF we have no bluetooth, we can't do anything.  Craps out.
            Toast.makeText(this, getString(R.string.BLEnotavail), Toast.LENGTH_LONG).show();
            finish();
        }
        else
        if (!BTLEAdapter.isEnabled()) // if bt is not enabled
        {
            // Get enable BTLE dialog box going
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 4);
        }
    }

    /**
     * Returns true only when an adapter exists and is on; in either failing case the activity is
     * finished.
     */
    private boolean CheckBTLEEnabled()
    {
        BluetoothAdapter BTLEAdapter = BluetoothAdapter.getDefaultAdapter();

        if (BTLEAdapter == null)
        {
            // IF we have no bluetooth, we can't do anything.  Craps out.
            Toast.makeText(this, getString(R.string.BLEnotavail), Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        else if (!BTLEAdapter.isEnabled()) // if bt is not enabled
        {
            // then close the application.
            finish();
            return false;
        }
        return true;
    }

    /**
     * Called every second by the loop from onCreate: updates the network warning, hands the
     * current adapter to the service, refreshes tables and drains the upload queues about once a
     * minute, and runs the service's per-second and firmware checks.
     */
    private void DoOneSecondEvents()
    {
        // Without READ_PHONE_STATE the network warning is left as it is.
        if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {/* dont do it if we don't have permission */}
        /* only if connecting to internet */
        else if(!isConnectingToInternet())
        {
            TextView noNetworkWarning = (TextView) findViewById(R.id.noNetworkWarning);
            noNetworkWarning.setVisibility(View.VISIBLE);

        }
        else
        {
            TextView noNetworkWarning = (TextView) findViewById(R.id.noNetworkWarning);
            noNetworkWarning.setVisibility(View.GONE);
        }

        // The adapter reference is copied to the service each tick, so a recreated activity's list
        // replaces the old one there.
        if(btService != null && area_device_list != null)
            btService.area_device_list = this.area_device_list;

        // Starting at 60 makes the first tick exceed 60, so tables refresh one second after start
        // and then every 61 ticks.
        DB_check_counter = DB_check_counter + 1;
        if(DB_check_counter > 60)
        {
            try
            {
                    new Thread(getDBItemsRunnable).start();

            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception in getDBITemsrunnable: "+e.getMessage());
            }

            DB_check_counter = 0;
        }
/***** Upload stuff to the DB again *********/
        One_Minute_Counter = One_Minute_Counter + 1;
        // Starting at 0, the first upload round comes at tick 61.
        if(One_Minute_Counter>60)
        {
            One_Minute_Counter = 0;
            // The service's minute tasks run on the main thread, before the upload worker starts.
            if(btService != null)
                btService.One_Minute_Events(area_device_list);

            // Drains four queues in order: lock records, confirmed card operations, keys and
            // history entries. A loop stops when permission or network is missing; any other
            // failure throws, is logged by the catch at the end, and leaves the remaining queues
            // for the next round.
            Runnable runUploadCloud = new Runnable() {
                public void run()
                {
                    try
                    {
                        // Each loop reads the head of its queue again after every success, so it
                        // ends when the queue is empty or a step fails.
                        while (locklocationsendlistdb.size() > 0)
                        {
                            // The lock name is captured final for the Toast runnable.
                            LockLocationsClass plate = locklocationsendlistdb.get(0);
                            final String NameOfLock = plate.getName();

                            if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || !isConnectingToInternet()) break; /* no permission or no network: the next round tries again */
                            else
                            {
                                Database_Helper dbHelper = new Database_Helper(getBaseContext());
                                TinyDB tinyDB = new TinyDB(getBaseContext());

                                // 1 means stored; 1062 means the name is taken, so the queued
                                // record is renamed with "-copy" and stays queued; any other code
                                // ends the round.
                                int res = dbHelper.setLockLocation(plate, tinyDB.getString("tempuser"), tinyDB.getString("temppass"));
                                if (res == 1 /*DB operation was successful*/)
                                    locklocationsendlistdb.Delete(plate.getName(), plate.getMac());
                                else if (res == 1062 /*Insert failed, because there was the same name for that lock*/)
                                {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Do_Toast(getString(R.string.There_was_an_attempt_to_send_a_duplicate_lock_name_to_cloud) + NameOfLock + "-copy'.");
                                        }
                                    });
                                    locklocationsendlistdb.UpdateName(NameOfLock, plate.getMac(), NameOfLock+"-copy");
                                }
                                else /*Insert failed, like some random eror*/
                                {
                                    throw new SQLDataException("There was a problem connecting to the database 1. res = " + res);
                                }
                            }
                        }
                        // Card confirmations go earliest first; success removes the cloud's card
                        // download, then the queue entry.
                        while (carduploadsendlistdb.size() > 0)
                        {
                            CardDownloadClass carddownloads = carduploadsendlistdb.get_earliest();
                            if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || !isConnectingToInternet()) break; /* no permission or no network: the next round tries again */
                            else
                            {
                                Database_Helper dbHelper = new Database_Helper(getBaseContext());
                                TinyDB tinyDB = new TinyDB(getBaseContext());

                                boolean res = dbHelper.deleteCardDownload(carddownloads, tinyDB.getString("tempuser"), tinyDB.getString("temppass"));
                                if (res/*DB operation was successful*/)
                                    carduploadsendlistdb.Delete(carddownloads.getCardID(), carddownloads.getOp(), carddownloads.getTarget());
                                else /*Insert failed, like some random eror*/
                                {
                                    throw new SQLDataException("There was a problem connecting to the database 2.");
                                }
                            }
                        }
                        while (locklocationsendlistdb.size_keys() > 0)
                        {
                            KeyListClass keyListClass = locklocationsendlistdb.get_earliest_keys();
                            if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || !isConnectingToInternet()) break; /* no permission or no network: the next round tries again */
                            else
                            {
                                Database_Helper dbHelper = new Database_Helper(getBaseContext());
                                TinyDB tinyDB = new TinyDB(getBaseContext());

                                boolean res = dbHelper.setLockKey(keyListClass.getKey(), true, keyListClass.getMac(), tinyDB.getString("tempuser"), tinyDB.getString("temppass"));
                                if (res/*DB operation was successful*/)
                                {
                                    // For the one key value tested on this line a second
                                    // setLockKey call with false follows; the queued key is
                                    // deleted only after the calls succeed.
                                    if(Arrays.equals(keyListClass.getKey(), "0000000000000000".getBytes()))
                                    {
                                        res = dbHelper.setLockKey(keyListClass.getKey(), false, keyListClass.getMac(), tinyDB.getString("tempuser"), tinyDB.getString("temppass"));
                                        if (!res) /*Insert failed, like some random eror*/
                                        {
                                            throw new SQLDataException("There was a problem connecting to the database 3.");
                                        }
                                    }
                                    locklocationsendlistdb.DeleteKeys(keyListClass.getMac(), keyListClass.getKey());
                                    Log.d(MainActivity.TAG, "DeleteKeys: This is called everytime a key is deleted. If you see this message happening ad infinitum, this is a bug.");
                                }
                                else /*Insert failed, like some random eror*/
                                {
                                    throw new SQLDataException("There was a problem connecting to the database 3.");
                                }
                            }
                        }
                        // History entries go up earliest first, each with the phone's identity,
                        // owner name and number from TinyDB.
                        while (sendlistdb.size() > 0)
                        {
                            HistoryResults entry = sendlistdb.get_earliest();
                            if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || !isConnectingToInternet()) break; /* no permission or no network: the next round tries again */
                            else
                            {
                                Database_Helper dbHelper = new Database_Helper(getBaseContext());
                                HistoryMapperClass mapper = new HistoryMapperClass();

                                // Uses the telephony device ID, falling back to ANDROID_ID when it
                                // is null or empty; without the permission the mapper gets no ID.
                                String phoneIMEI = null;
                                if(ContextCompat.checkSelfPermission(MainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {/* dont do it if we don't have permission */}
                                else {
                                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                    if (telephonyManager != null)
                                        phoneIMEI = telephonyManager.getDeviceId();
                                    if (phoneIMEI == null || phoneIMEI.length() == 0)
                                    {
                                        phoneIMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                                    }
                                    mapper.setPhoneUserIMEI(phoneIMEI);
                                }

                                TinyDB tinyDB = new TinyDB(getBaseContext());

                                String phoneMac = btService.GetLocalMacAddress();
                                // A bare twelve-digit MAC gets colons: "AABBCCDDEEFF" becomes
                                // "AA:BB:CC:DD:EE:FF".
                                if (phoneMac.indexOf(':') == -1 && phoneMac.length() >= 12)
                                    phoneMac = phoneMac.substring(0, 2) + ":"
                                            + phoneMac.substring(2, 4) + ":"
                                            + phoneMac.substring(4, 6) + ":"
                                            + phoneMac.substring(6, 8) + ":"
                                            + phoneMac.substring(8, 10) + ":"
                                            + phoneMac.substring(10, 12);

                                mapper.setPhoneUserMAC(phoneMac);
                                mapper.setPhoneUserName(tinyDB.getString("owner"));
                                mapper.setPhoneUserPhoneNumber(tinyDB.getString("number"));
                                mapper.setMac(entry.getMac());
                                mapper.setTime(entry.getTime());
                                mapper.setName(entry.getName());
                                mapper.setOpenName(entry.getOpenName());
                                mapper.setType(entry.getType());
                                mapper.setCardName(entry.getCardName());
                                mapper.setFlags((int) entry.getFlags());
                                mapper.setPhoneVer();

                                TinyDB tinyDB2 = new TinyDB(getBaseContext());
                                boolean res = dbHelper.sendAuditEntry(mapper, tinyDB2.getString("tempuser"), tinyDB2.getString("temppass"));
                                if (res)
                                {
                                    // The entry is removed by its fields only after the cloud
                                    // accepted it.
                                    sendlistdb.Delete(
                                            entry.getOpenName(),
                                            entry.getType(),
                                            entry.getTime(),
                                            entry.getName(),
                                            entry.getMac());
                                }
                                else
                                {
                                    throw new SQLDataException("There was a problem connecting to the database 4.");
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Logging the message ends this round; queued items stay for the next.
                        Log.e(TAG,ex.getMessage());
                    }
                }
            };
            // A new thread starts only when the previous one has ended, so rounds never overlap.
            if (uploadstuffthread == null)
                uploadstuffthread = new Thread(runUploadCloud);
            if(uploadstuffthread.isAlive() == false)
            {
                uploadstuffthread = new Thread(runUploadCloud);
                uploadstuffthread.start();
            }
        }
/**** Done Uploading stuff to the DB again ******/

        if (btService != null)
        {
            // Service housekeeping and adapter timers; the idle disconnect uses the per-lock time
            // that doSetNameStuff raises to 300 while the dialog is open and sets to 20 on close.
            btService.One_Second_Events(area_device_list);
            btService.CheckIfNewPSOCFirmware(area_device_list);
            btService.CheckIfNewNordicFirmware(area_device_list);
            area_device_list.DisconnectDevicesAfterAWhile(btService);
            area_device_list.RemoveStaleDevices(btService);
            area_device_list.Advance_autoUnlock_Holdoff_Seconds_all();
            numLocksUpdate();
        }
    }

    /**
     * Connection timeout for one lock, posted 20 s after a connect starts. It looks the device up
     * by address when it runs, re-enables the row and, unless bonding is in progress, disconnects
     * and reports failure; authentication progress and disconnects cancel it first.
     */
    class disableButtonsRunnableClass implements Runnable
    {
        String passed_address = "";
        void Set_address(String address)
        {
            passed_address = address;
        }

        @Override
        public void run()
        {
            // A lock no longer in the list makes this run do nothing.
            BluetoothDevice temp_device = area_device_list.GetBluetoothDevice(passed_address);
            if(temp_device != null)
            {
                Enable_Buttons(temp_device);

                // During bonding the disconnect is skipped and the row is only re-enabled.
                if(temp_device.getBondState() != BluetoothDevice.BOND_BONDING) // not in the middle of bonding
                {
                    btService.Disconnect(temp_device);
                    area_device_list.SetState(passed_address, DeviceInfoList.DEVICE_STATE_BINDABLE);
                    area_device_list.notifyDataSetChanged();
                    Toast.makeText(MainActivity.this, getString(R.string.connectionTo)+area_device_list.Get_Device_Name(temp_device)+getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Both maps are filled on a lock's first advertisement and reused after that.
     */
    private HashMap <BluetoothDevice, Handler> disableButtonsHandlers = new HashMap<>();
    private HashMap <BluetoothDevice, disableButtonsRunnableClass> disableButtonsRunnables = new HashMap<>();   // one per lock, each for its own lock

    /**
     * Tick counters for DoOneSecondEvents, which explains why they start at different values.
     */
    private int One_Minute_Counter = 0;
    private int DB_check_counter = 60;

    /**
     * Builds and shows the lock dialog with Name, Codes and Ops tabs. title appears on the first
     * two tabs; disconnectafterward asks for a disconnect one second after the dialog closes when
     * an auto mode is on.
     */
    private void doSetNameStuff(final String title, final BluetoothDevice thisdevice, boolean disconnectafterward)
    {
        // Refreshes the menu so its items are disabled while the dialog shows.
        invalidateOptionsMenu();
        final boolean Disconnect_Afterward = disconnectafterward;
        // 300 while open and 20 on close, with KeepLockFromDisconnectingOnce postponing the next
        // idle check.
        area_device_list.SetDisconnectTime(thisdevice.getAddress(), 300);
        area_device_list.KeepLockFromDisconnectingOnce(thisdevice);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.myDialog);
        builder.setTitle(title);
        // Cancelling by back or an outside tap only refreshes the menu; the Cancel button's
        // listener does the lock cleanup.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                invalidateOptionsMenu();
            }
        });

        final LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.set_names_layout, null);
        final CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.checkbox_location);
        final Spinner spg = (Spinner) textEntryView.findViewById(R.id.group_spinner);
        final EditText et_mastercode = (EditText) textEntryView.findViewById(R.id.master_code_text);
        final EditText et_supervisorcode = (EditText) textEntryView.findViewById(R.id.supervisor_code_text);
        final TextView et_supervisorcode_item = (TextView) textEntryView.findViewById(R.id.super_code_item);
        final EditText et_usercode = (EditText) textEntryView.findViewById(R.id.user_code_text);
        final CheckBox checkbox_eraseUser = (CheckBox) textEntryView.findViewById(R.id.checkbox_eraseusercode);
        final TextView et_usercode_item = (TextView) textEntryView.findViewById(R.id.user_code_item);

        Button openlockbutton = (Button) textEntryView.findViewById(R.id.open_lock_button);
        Button learnthisbutton = (Button) textEntryView.findViewById(R.id.learn_mode_button);
        Button removecardsbutton = (Button) textEntryView.findViewById(R.id.remove_cards_button);
        Button removeonebutton = (Button) textEntryView.findViewById(R.id.remove_one_button);
        Button learnmasterbutton = (Button) textEntryView.findViewById(R.id.learn_master_cards_button);
        Button removemasterbutton = (Button) textEntryView.findViewById(R.id.remove_master_cards_button);
        Button deletelockbutton = (Button) textEntryView.findViewById(R.id.delete_lock_button);
        Button lockermodebutton = (Button) textEntryView.findViewById(R.id.locker_mode_button);
        LinearLayout seconduparrow = (LinearLayout) textEntryView.findViewById(R.id.oper_second_line);

        // Mode 1 hides the card learning buttons, 0 shows them, and an unread mode hides them and
        // offers a generic switch.
        if (area_device_list.GetLockerMode(thisdevice) == 1)
        {
            seconduparrow.setVisibility(View.GONE);
            learnthisbutton.setVisibility(View.GONE);
            removecardsbutton.setVisibility(View.GONE);
            removeonebutton.setVisibility(View.GONE);

            lockermodebutton.setText(R.string.switch_to_station_mode);
        }
        else
        if (area_device_list.GetLockerMode(thisdevice) == 0)
        {
            seconduparrow.setVisibility(View.VISIBLE);
            learnthisbutton.setVisibility(View.VISIBLE);
            removecardsbutton.setVisibility(View.VISIBLE);
            removeonebutton.setVisibility(View.VISIBLE);

            lockermodebutton.setText(R.string.switch_to_locker_mode);
        }
        else
        {
            seconduparrow.setVisibility(View.GONE);
            learnthisbutton.setVisibility(View.GONE);
            removecardsbutton.setVisibility(View.GONE);
            removeonebutton.setVisibility(View.GONE);

            lockermodebutton.setText("Switch to \nOther Mode.");
        }

        final EditText nameText = (EditText) textEntryView.findViewById(R.id.lock_Name);
        final EditText locText = (EditText) textEntryView.findViewById(R.id.lock_location);

        // Ops buttons only queue commands; the lock's replies come back through
        // DoOtherDeviceResponse, and the second argument is the reply prefix that method handles.
        openlockbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btService.SendMessageToDeviceRegulator(thisdevice, "ol", "lo", "");
            }
        });

        // Remove one card: "lf2" with "fl" as reply prefix, which sets the erase flag.
        removeonebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btService.SendMessageToDeviceRegulator(thisdevice, "lf2", "fl", "");
            }
        });

        // Learn mode: "lm2" with "ml" as reply prefix.
        learnthisbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btService.SendMessageToDeviceRegulator(thisdevice, "lm2", "ml", "");
            }
        });

        // Switching mode, deleting cards, deleting the master card and decommissioning each ask
        // for confirmation first.
        lockermodebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// Prompt for verification.
                new AlertDialog.Builder(context)
                        .setTitle("Switch Mode")
                        .setMessage("Are you sure you want to switch modes?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                btService.SendMessageToDeviceRegulator(thisdevice, "sm", "ms", "");
                            }
                        })

                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        removecardsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// Prompt for verification.
                new AlertDialog.Builder(context)
                        .setTitle("Delete Cards")
                        .setMessage("Are you sure you want to delete all the cards?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                btService.SendMessageToDeviceRegulator(thisdevice, "rm", "mr", "");
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Learn master card: "ln2" with "nl" as reply prefix.
        learnmasterbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btService.SendMessageToDeviceRegulator(thisdevice, "ln2", "nl", "");
            }
        });

        removemasterbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("Delete Master Card")
                        .setMessage("Are you sure you want to delete the master card?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                btService.SendMessageToDeviceRegulator(thisdevice, "rn", "nr", "");
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        deletelockbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("Decommision the Lock")
                        .setMessage("Are you sure you want to decommission the lock?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The dialog closes right away; the "XX" reply reports the result
                                // and queues a reset.
                                btService.SendMessageToDeviceRegulator(thisdevice, "xx", "XX", "");
                                setNamesDialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Name and location come from the stored record, if the lock has one.
        for (int iii=0; iii<lock_locations.size(); iii++)
        {
            if (thisdevice.getAddress().equals(lock_locations.get(iii).getMac()))
            {
                nameText.setText(lock_locations.get(iii).getName());
                if (lock_locations.get(iii).getLocation() != null)
                    locText.setText(lock_locations.get(iii).getLocation());
                break;
            }
        }

        // The master field is limited to the decoded length and shows that many digits.
        if (read_master_code.get(thisdevice) != null)
        {
            et_mastercode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(read_master_code_size.get(thisdevice))});
            et_mastercode.setText(new String(read_master_code.get(thisdevice)).toCharArray(), 0, read_master_code_size.get(thisdevice));
        }

        // A lock in locker format has no supervisor code or erasable user code, and its user code
        // is read-only.
        if(lock_in_locker_mode.get(thisdevice) != null && lock_in_locker_mode.get(thisdevice) == true)
        {
            et_supervisorcode_item.setVisibility(View.GONE);
            et_supervisorcode.setVisibility(View.GONE);
            checkbox_eraseUser.setVisibility(View.GONE);

            et_usercode.setEnabled(false);
            et_usercode_item.setText(getString(R.string.user_code));
        }
        else
        {
            et_supervisorcode.setVisibility(View.VISIBLE);
            et_supervisorcode_item.setVisibility(View.VISIBLE);
            checkbox_eraseUser.setVisibility(View.VISIBLE);

            et_usercode.setEnabled(true);

            if (read_super_code.get(thisdevice) != null)
            {
                int supersize_bounded = 3;
                while (supersize_bounded < 6)
                {
                    if (read_super_code.get(thisdevice)[supersize_bounded] == 0)
                        break;
                    supersize_bounded = supersize_bounded + 1;
                }
                et_supervisorcode.setText(new String(read_super_code.get(thisdevice)).toCharArray(), 0, supersize_bounded);

                et_usercode_item.setText(getString(R.string.user_code));
            }
        }

        if(read_user_code.get(thisdevice) != null)
        {
            int usersize_bounded = 0;
            while (usersize_bounded < 6)
            {
                if (read_user_code.get(thisdevice)[usersize_bounded] == 0)
                    break;
                usersize_bounded = usersize_bounded + 1;
            }
            et_usercode.setText(new String(read_user_code.get(thisdevice)).toCharArray(), 0, usersize_bounded);
        }

        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichbutton) {
                area_device_list.SetDisconnectTime(thisdevice.getAddress(), 20);
                area_device_list.KeepLockFromDisconnectingOnce(thisdevice);
                if(Disconnect_Afterward && (auto_unlock==true || auto_conn==true))
                {
                    Handler disconnectHandler = new android.os.Handler();
                    disconnectHandler.postDelayed(new Runnable() {
                        public void run() {
                            btService.SendMessageToDeviceRegulator(thisdevice, "DISCONNECT", "", "");
                        }
                    }, 1000);//delay of 1000 ms
                }
                if (area_device_list.GetLearnMode(thisdevice))
                    btService.SendMessageToDeviceRegulator(thisdevice, "lm0", "ml", "");

                if (area_device_list.GetLearnMasterMode(thisdevice))
                    btService.SendMessageToDeviceRegulator(thisdevice, "ln0", "nl", "");

                if (area_device_list.GetEraseMode(thisdevice))
                    btService.SendMessageToDeviceRegulator(thisdevice, "lf0", "fl", "");

                dialog.cancel();
                //Exiting dialog
                invalidateOptionsMenu();
            }
        };

        DialogInterface.OnClickListener OnOKClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Dialog dialogbox = (Dialog) dialog;
                EditText execute_deviceName = (EditText) dialogbox.findViewById(R.id.lock_Name);
                EditText execute_group_text = (EditText) dialogbox.findViewById(R.id.group_text);
                EditText execute_deviceLocation = (EditText) dialogbox.findViewById(R.id.lock_location);
                CheckBox execute_cb = (CheckBox) dialogbox.findViewById(R.id.checkbox_eraseusercode);
                final EditText execute_mastercode = (EditText) dialogbox.findViewById(R.id.master_code_text);
                final EditText execute_supervisorcode = (EditText) dialogbox.findViewById(R.id.supervisor_code_text);
                final EditText execute_usercode = (EditText) dialogbox.findViewById(R.id.user_code_text);

                // define the location manager to access the location stuff, the lat and long
                LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // If we have permissions!
                if (ActivityCompat.checkSelfPermission(MainActivity.this.context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this.context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // try to get a rough location and add it to the db, otherwise log it
                    Location lastknownloc = null;
                    if (lman != null) {
                        lastknownloc = lman.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                    if (lastknownloc == null && cb.isChecked())
                    {
                        Toast toast = Toast.makeText(MainActivity.this, getString(R.string.noLocation), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    final Location lastloc = lastknownloc; // Make this a constant so it can be passed to a runnable.
                    Runnable saveLock = new Runnable()
                    {
                        public void run()
                        {
                            Database_Helper dbHelper = new Database_Helper(getBaseContext());
                            try
                            {
                                boolean found_existing = false;

                                LockLocationsClass oldplate = new LockLocationsClass();
                                oldplate.setName(area_device_list.Get_Device_Name(thisdevice));
                                oldplate.setGroup(area_device_list.Get_Device_Group(thisdevice));
                                oldplate.setLocation(area_device_list.Get_Device_Location(thisdevice));
                                oldplate.setMac(thisdevice.getAddress());
                                oldplate.setLat(0);
                                oldplate.setLon(0);
                                oldplate.setLockKey("12345678901234567890".getBytes());

                                LockLocationsClass newplate = new LockLocationsClass();
                                newplate.setName(area_device_list.Get_Device_Name(thisdevice));
                                newplate.setGroup(area_device_list.Get_Device_Group(thisdevice));
                                newplate.setLocation(area_device_list.Get_Device_Location(thisdevice));
                                newplate.setMac(thisdevice.getAddress());
                                newplate.setLat(0);
                                newplate.setLon(0);

                                for(int iii=0; iii<lock_locations.size(); iii++)
                                {
                                    if (thisdevice.getAddress().equals(lock_locations.get(iii).getMac()))
                                    {
                                        oldplate.setLockKey(lock_locations.get(iii).getLockKey());
                                        oldplate.setLat(lock_locations.get(iii).getLat());
                                        oldplate.setLon(lock_locations.get(iii).getLon());

                                        newplate.setLat(lock_locations.get(iii).getLat());
                                        newplate.setLon(lock_locations.get(iii).getLon());
                                    }
                                }

                                // Build database entries, storing all the data.
                                if (execute_deviceName.getText().toString().length() > 0) newplate.setName(execute_deviceName.getText().toString());
                                if (String.valueOf(spg.getSelectedItem()).length() > 0 && String.valueOf(spg.getSelectedItem()).equals("->"))
                                    newplate.setGroup(execute_group_text.getText().toString());
                                else if (String.valueOf(spg.getSelectedItem()).length() > 0 && !String.valueOf(spg.getSelectedItem()).equals("[Do Not Change]"))
                                    newplate.setGroup(lock_groups.get(spg.getSelectedItemPosition() - 1).getGroupName());
                                if (execute_deviceLocation.getText().toString().length() > 0) newplate.setLocation(execute_deviceLocation.getText().toString());
                                if (cb.isChecked() && lastloc != null && lastloc.getAccuracy() < 200)
                                {
                                    newplate.setLat(lastloc.getLatitude());
                                    newplate.setLon(lastloc.getLongitude());
                                }
                                newplate.setInstanceID(localtablesdb.GetSettings().getInstanceID());

                                area_device_list.SetDeviceName(thisdevice, newplate.getName());

                                area_device_list.SetDeviceLocation(thisdevice, newplate.getLocation());
                                // Send the data off to the database
                                boolean putinlockdb = false;

                                if(!newplate.equals(oldplate))
                                {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Do_Toast("Sending information to the lock.");
                                            area_device_list.notifyDataSetChanged();
                                        }
                                    });

                                    newplate.setNordicVer(String.format(Locale.US, "%d.%s", area_device_list.GetNordicFirmwareVersion(thisdevice) / 256, String.format(Locale.US, "%02d", area_device_list.GetNordicFirmwareVersion(thisdevice) & 0xFF)));
                                    newplate.setPSOCVer(String.format(Locale.US, "%d.%s", area_device_list.GetPSOCFirmwareVersion(thisdevice) / 256, String.format(Locale.US, "%02x", area_device_list.GetPSOCFirmwareVersion(thisdevice) & 0xFF)));
                                    locklocationsendlistdb.Insert(newplate.getName(), newplate.getLat(), newplate.getLon(), newplate.getMac(), newplate.getGroup(), newplate.getInstanceID(), newplate.getLockKey(), newplate.getLocation(), newplate.getNordicVer(), newplate.getPSOCVer());
                                    putinlockdb=true;
                                }

                                newplate.setLockKey(dbHelper.getLockKeys(localtablesdb, newplate).get(0));
                                for(int iii=0; iii<lock_locations.size(); iii++)
                                {
                                    if (lock_locations.get(iii).getMac().equals(newplate.getMac()))
                                    {
                                        lock_locations.set(iii, newplate);
                                        found_existing = true;
                                        break;
                                    }
                                }

                                if (found_existing == false)
                                    runOnUiThread(new Runnable() { public void run() { lock_locations.add(newplate); }});   // where the list is read

                                if (!newplate.equals(oldplate))
                                    localtablesdb.PutLockInLocalDB(newplate);

                                if (putinlockdb == false && !Arrays.equals(oldplate.getLockKey(), newplate.getLockKey()))
                                {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Do_Toast("Sending some authentication information.");
                                            area_device_list.notifyDataSetChanged();
                                        }
                                    });
                                }

                                StringBuilder temp_locked_string_with_lock_id_length;

                                temp_locked_string_with_lock_id_length = new StringBuilder();
                                temp_locked_string_with_lock_id_length.setLength(0);

                                // Send update key command if we have internet
                                if (isConnectingToInternet() && (!Arrays.equals(oldplate.getLockKey(), newplate.getLockKey()) && !newplate.equals(oldplate)))
                                {
                                    temp_locked_string_with_lock_id_length.append("kt");
                                    for (int i = 0; i < 16; i++)
                                    {
                                        temp_locked_string_with_lock_id_length.append((char) (newplate.getLockKey()[i]));
                                        KeyToSend[i] = (newplate.getLockKey()[i]);

                                    }

                                    btService.SendMessageToDeviceRegulator(thisdevice, temp_locked_string_with_lock_id_length.toString(), temp_locked_string_with_lock_id_length.replace(0,2, "tk").toString(), "");
                                }

                                byte oldmaster[];
                                oldmaster = new byte[]{};
                                if (read_master_code.get(thisdevice) != null)
                                    oldmaster = Arrays.copyOf(read_master_code.get(thisdevice), read_master_code_size.get(thisdevice));

                                byte oldsuper[];
                                oldsuper = new byte[]{};
                                if (read_super_code.get(thisdevice) != null)
                                {
                                    int sizeofsuper = 0;
                                    while (sizeofsuper < 6)
                                    {
                                        if (read_super_code.get(thisdevice)[sizeofsuper] == 0) break;
                                        sizeofsuper = sizeofsuper + 1;
                                    }
                                    oldsuper = Arrays.copyOf(read_super_code.get(thisdevice), sizeofsuper);
                                }

                                byte oldUser[];
                                oldUser = new byte[]{};
                                if (lock_in_locker_mode.get(thisdevice) == null || lock_in_locker_mode.get(thisdevice) == false) // station mode
                                {
                                    if (read_user_code.get(thisdevice) != null) {
                                        int sizeofuser = 0;
                                        while (sizeofuser < 6)
                                        {
                                            if (read_user_code.get(thisdevice)[sizeofuser] == 0) break;
                                            sizeofuser = sizeofuser + 1;
                                        }
                                        oldUser = Arrays.copyOf(read_user_code.get(thisdevice), sizeofuser);
                                    }
                                }

                                boolean userresetatall = false;
                                if ((execute_mastercode.getText().length() == read_master_code_size.get(thisdevice)) &&
                                        !Arrays.equals(execute_mastercode.getText().toString().getBytes(), oldmaster))
                                {
                                    temp_locked_string_with_lock_id_length.setLength(0);
                                    temp_locked_string_with_lock_id_length.append("cm" + execute_mastercode.getText().toString());
                                    if (area_device_list.GetG4Lock(thisdevice) == 2)
                                    {
                                        btService.SendMessageToDeviceRegulator(thisdevice, temp_locked_string_with_lock_id_length.toString(), "mc" + new String(convertG4chars(hexStringToByteArray(execute_mastercode.getText().toString())), StandardCharsets.ISO_8859_1), getString(R.string.The_master_code_has_been_updated_to) + " '" + execute_mastercode.getText().toString() + "'.");
                                    }
                                    else
                                    if (area_device_list.GetG4Lock(thisdevice) == 1)
                                    {
                                        btService.SendMessageToDeviceRegulator(thisdevice, temp_locked_string_with_lock_id_length.toString(), "mc" + new String(hexStringToByteArray(execute_mastercode.getText().toString()), StandardCharsets.ISO_8859_1), getString(R.string.The_master_code_has_been_updated_to) + " '" + execute_mastercode.getText().toString() + "'.");
                                    }
                                    else throw new Exception("Lock has not been set to G2 or G4.");
                                    userresetatall = true;
                                }

                                if ((execute_supervisorcode.getText().length() >= 3 && execute_supervisorcode.getText().length() <= 6) &&
                                        !Arrays.equals(execute_supervisorcode.getText().toString().getBytes(), oldsuper))
                                {
                                    temp_locked_string_with_lock_id_length.setLength(0);
                                    temp_locked_string_with_lock_id_length.append("cs" + execute_supervisorcode.getText().toString());
                                    if (area_device_list.GetG4Lock(thisdevice) == 2)
                                    {
                                        btService.SendMessageToDeviceRegulator(thisdevice, temp_locked_string_with_lock_id_length.toString(), "sc" + new String(convertG4chars(hexStringToByteArray(execute_supervisorcode.getText().toString())), StandardCharsets.ISO_8859_1), getString(R.string.The_supervisor_code_has_been_updated_to) + " '" + execute_supervisorcode.getText().toString() + "'.");
                                    }
                                    else
                                    if (area_device_list.GetG4Lock(thisdevice) == 1)
                                    {
                                        btService.SendMessageToDeviceRegulator(thisdevice, temp_locked_string_with_lock_id_length.toString(), "sc" + new String(hexStringToByteArray(execute_supervisorcode.getText().toString()), StandardCharsets.ISO_8859_1), getString(R.string.The_supervisor_code_has_been_updated_to) + " '" + execute_supervisorcode.getText().toString() + "'.");
                                    }
                                    else throw new Exception("Lock has not been set to G2 or G4.");
                                    userresetatall = true;
                                }

                                if (lock_in_locker_mode.get(thisdevice) == null || lock_in_locker_mode.get(thisdevice) == false) // station mode
                                {
                                    if (execute_cb.isChecked() == false) {
                                        if ((execute_usercode.getText().length() >= 3 && execute_usercode.getText().length() <= 6) &&
                                                !Arrays.equals(execute_usercode.getText().toString().getBytes(), oldUser))
                                        {
                                            temp_locked_string_with_lock_id_length.setLength(0);
                                            temp_locked_string_with_lock_id_length.append("cp" + execute_usercode.getText().toString());
                                            if (area_device_list.GetG4Lock(thisdevice) == 2)
                                            {
                                                btService.SendMessageToDeviceRegulator(thisdevice, temp_locked_string_with_lock_id_length.toString(), "pc" + new String(convertG4chars(hexStringToByteArray(execute_usercode.getText().toString())), StandardCharsets.ISO_8859_1), getString(R.string.The_user_code_has_been_updated_to) + " '" + execute_usercode.getText().toString() + "'.");
                                            }
                                            else
                                            if (area_device_list.GetG4Lock(thisdevice) == 1)
                                            {
                                                btService.SendMessageToDeviceRegulator(thisdevice, temp_locked_string_with_lock_id_length.toString(), "pc" + new String(hexStringToByteArray(execute_usercode.getText().toString()), StandardCharsets.ISO_8859_1), getString(R.string.The_user_code_has_been_updated_to) + " '" + execute_usercode.getText().toString() + "'.");
                                            }
                                            else throw new Exception("Lock has not been set to G2 or G4.");
                                            userresetatall = true;
                                        } else if ((execute_usercode.getText().length() > 0 && execute_usercode.getText().length() < 3) || execute_usercode.getText().length() > 6) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Do_Toast("User Code must be between 3 and 6 characters.");
                                                }
                                            });
                                        }
                                    }
                                    else
                                    {
                                        temp_locked_string_with_lock_id_length.setLength(0);
                                        temp_locked_string_with_lock_id_length.append("cp" + "XXXXXX");
                                        btService.SendMessageToDeviceRegulator(thisdevice, temp_locked_string_with_lock_id_length.toString(), "pc" + new String(hexStringToByteArray("000000")), "The User Code has been erased.");
                                        userresetatall = true;
                                    }
                                }

                                lockLibrary.AddLockToLibrary(newplate.getMac(), newplate.getLockKey());

                                // Rename the device whether disconnected or connected.
                                if (execute_deviceName.getText().toString().length() > 0)
                                {
                                    try
                                    {
                                        Method chosenmethod = thisdevice.getClass().getMethod("setAlias", (Class<?>[]) new Class[] { String.class });
                                        if (chosenmethod != null)
                                            chosenmethod.invoke(thisdevice, execute_deviceName.getText().toString());

                                    }
                                    catch (NoSuchMethodException e)
                                    {
                                        Log.e(TAG, "No such method. Msg = " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                    catch (InvocationTargetException e)
                                    {
                                        Log.e(TAG, "Illegal Target. Msg = " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                    catch (IllegalAccessException e)
                                    {
                                        Log.e(TAG, "Illegal Access. Msg = " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }

                                //Send Reset Command
                                if (!newplate.equals(oldplate))
                                    btService.SendMessageToDeviceRegulator(thisdevice, "rd", "", "Lock Commissioning has finished.");
                                else
                                if (userresetatall)
                                {
                                    /* Send a message and a reset */
                                    btService.SendMessageToDeviceRegulator(thisdevice, "rd", "", "The codes have been updated.");
                                }

                                final ArrayList<LockLocationsClass> locks = dbHelper.getLockLocations(localtablesdb);
                                runOnUiThread(new Runnable() { public void run() {   // where the list is read
                                lock_locations.clear();
                                lock_locations.addAll(locks);
                                }});
                            }
                            catch (Exception e)
                            {
                                Log.e(MainActivity.TAG, "Exception: " + e.getMessage());
                            }
                        }
                    };
                    Thread thread = new Thread(saveLock);
                    thread.start();

                }
                else
                {
                    Toast toast = Toast.makeText(MainActivity.this, getString(R.string.noLocationPermission),Toast.LENGTH_SHORT);
                    toast.show();
                }

                if(Disconnect_Afterward && (auto_unlock==true || auto_conn==true))
                {
                    Handler disconnectHandler = new android.os.Handler();
                    disconnectHandler.postDelayed(new Runnable() {
                        public void run() {
                            btService.SendMessageToDeviceRegulator(thisdevice, "DISCONNECT", "", "");
                        }
                    }, 1000);//delay of 1000 ms
                }
                invalidateOptionsMenu();
            }
        };

// *********************************************************************************************
        List<String> list = new ArrayList<String>();
        list.add("[Do Not Change]");
        for (LockGroupsClass group : lock_groups)
        {
            list.add(group.getGroupName());
        }
        list.add("[Add Your Own]");

        if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0008) != 0x0008)
            cb.setVisibility(View.GONE);

        if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0004) != 0x0004)
        {
            locText.setVisibility(View.GONE);
            ((TextView) textEntryView.findViewById(R.id.lock_location_item)).setVisibility(View.GONE);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, list);

        spg.setAdapter(dataAdapter);

        if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0002) != 0x0002)
        {
            spg.setVisibility(View.GONE);
            ((TextView) textEntryView.findViewById(R.id.lock_group_item)).setVisibility(View.GONE);
        }

        TabHost host = (TabHost) textEntryView.findViewById(R.id.tabHost);
        host.setup();

        final TabHost.TabSpec spec1 = host.newTabSpec("tab one");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Name");
        host.addTab(spec1);

        final TabHost.TabSpec spec2 = host.newTabSpec("tab two");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Codes");
        host.addTab(spec2);

        final TabHost.TabSpec spec3 = host.newTabSpec("tab three");
        spec3.setContent(R.id.tab3);
        spec3.setIndicator("Ops");
        host.addTab(spec3);

        TabHost.OnTabChangeListener l = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                final TabHost.TabSpec specs[]={spec1,spec2,spec3};
                // Ops tab
                if (specs[2].getTag().equals(tabId))
                {
                    setNamesDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(R.string.exit));
                    setNamesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                    setNamesDialog.setTitle("");
                    View curview = host.getCurrentView();
                    if(curview!=null)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if(imm!=null)
                            imm.hideSoftInputFromWindow(curview.getWindowToken(), 0);
                    }
                }
                // Name tab
                if (specs[0].getTag().equals(tabId))
                {
                    setNamesDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(R.string.cancel));
                    setNamesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    setNamesDialog.setTitle(title);
                }
                // Codes tab: ask the lock for its codes again
                if (specs[1].getTag().equals(tabId))
                {
                    setNamesDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(R.string.cancel));
                    setNamesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    setNamesDialog.setTitle(title);

                    EditText mastercode_text = (EditText) host.findViewById(R.id.master_code_text);
                    mastercode_text.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15) });
                    mastercode_text.setText(getString(R.string.retreiving));
                    mastercode_text.setEnabled(false);

                    EditText supervisorcode_text = (EditText) host.findViewById(R.id.supervisor_code_text);
                    supervisorcode_text.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15) });
                    supervisorcode_text.setText(getString(R.string.retreiving));
                    supervisorcode_text.setEnabled(false);

                    EditText usercode_text = (EditText) host.findViewById(R.id.user_code_text);
                    usercode_text.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15) });
                    usercode_text.setText(getString(R.string.retreiving));

                    if (area_device_list.GetLockerMode(thisdevice) == 1 || area_device_list.GetLockerMode(thisdevice) == -1)
                    {
                        usercode_text.setEnabled(false);
                    }

                    StringBuilder SB = new StringBuilder();
                    SB.setLength(0);

                    SB.append("pf");
                    char p3 = (char)(0xFF);
                    char p4;
                    if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0080) == 0x0080)
                        p4 = 0xEC;
                    else
                        p4 = 0xED;
                    if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0200) == 0x0200)
                    {/* do not do anything here */}
                    else p4 |= 0x10;

                    char [] params;
                    params = new char[2];
                    params[0] = p3;
                    params[1] = p4;
                    SB.append(new String(params));
                    btService.SendMessageToDeviceRegulator(thisdevice, SB.toString(), "f"+"p"+new String(params), "");
                }
            }
        };

        host.setOnTabChangedListener(l);

        host.getTabWidget().getChildAt(0).setBackgroundColor(0xFFC0C0C0); // Set the background color to silver

        TextView tv = (TextView) host.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tv.setTextSize(18);

        host.getTabWidget().getChildAt(1).setBackgroundColor(0xFFD0D0D0); // Set the background color to light silver

        tv = (TextView) host.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tv.setTextSize(18);

        host.getTabWidget().getChildAt(1).setBackgroundColor(0xFFD0D0D0); // Set the background color to light silver

        tv = (TextView) host.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        tv.setTextSize(18);

        ((EditText) textEntryView.findViewById(R.id.group_text)).setVisibility(View.GONE);

        if (area_device_list.GetG4Lock(thisdevice) == 1)
        {
            et_mastercode.setKeyListener(DigitsKeyListener.getInstance("12345"));
            et_supervisorcode.setKeyListener(DigitsKeyListener.getInstance("12345"));
            et_usercode.setKeyListener(DigitsKeyListener.getInstance("12345"));
        }

        // Hide the master code if it is not to be served.
        if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0010) != 0x0010)
        {
            et_mastercode.setVisibility(View.GONE);
            ((TextView) textEntryView.findViewById(R.id.master_code_item)).setVisibility(View.GONE);
        }

        // Hide the super code if it is not to be served.
        if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0020) != 0x0020)
        {
            et_supervisorcode.setVisibility(View.GONE);
            ((TextView) textEntryView.findViewById(R.id.super_code_item)).setVisibility(View.GONE);
        }

        // Hide the user code if it is not to be served.
        if ((localtablesdb.GetSettings().getPhoneAppDisplayItems() & 0x0040) != 0x0040)
        {
            et_usercode.setVisibility(View.GONE);
            ((TextView) textEntryView.findViewById(R.id.user_code_item)).setVisibility(View.GONE);
            ((CheckBox) textEntryView.findViewById(R.id.checkbox_eraseusercode)).setVisibility(View.GONE);
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        spg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                EditText group_text = (EditText) textEntryView.findViewById(R.id.group_text);
                if (position == (parent.getCount()-1))
                {
                    dataAdapter.remove("->");
                    dataAdapter.remove("[Add Your Own]");
                    dataAdapter.add("->");
                    group_text.setVisibility(View.VISIBLE);
                    group_text.requestFocus();
                    ViewGroup.LayoutParams params = spg.getLayoutParams();
                    params.width = 70;
                    spg.setLayoutParams(params);
                }
                else
                {
                    dataAdapter.remove("[Add Your Own]");
                    dataAdapter.remove("->");
                    dataAdapter.add("[Add Your Own]");
                    group_text.setVisibility(View.GONE);
                    ViewGroup.LayoutParams params = spg.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    spg.setLayoutParams(params);
                }
            }

            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        builder.setView(textEntryView)
                .setPositiveButton(R.string.Okay, OnOKClickListener)
                .setNegativeButton(R.string.cancel, cancelClickListener);
        setNamesDialog = builder.show();

        Button ButtonOkaySetName = setNamesDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ButtonOkaySetName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                EditText execute_mastercode = (EditText) setNamesDialog.findViewById(R.id.master_code_text);
                EditText execute_supervisorcode = (EditText) setNamesDialog.findViewById(R.id.supervisor_code_text);
                EditText execute_usercode = (EditText) setNamesDialog.findViewById(R.id.user_code_text);
                EditText execute_deviceName = (EditText) setNamesDialog.findViewById(R.id.lock_Name);
                boolean duplicate = false;

                area_device_list.SetDisconnectTime(thisdevice.getAddress(), 20);
                area_device_list.KeepLockFromDisconnectingOnce(thisdevice);

                for (LockLocationsClass plate : lock_locations)
                {
                    if (plate.getName().equals(execute_deviceName.getText().toString()) && !plate.getMac().equals(thisdevice.getAddress()))
                        duplicate = true;
                }

                if (execute_mastercode.getText().length() > 0 &&
                        execute_mastercode.getText().length() < read_master_code_size.get(thisdevice)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Do_Toast(getString(R.string.Master_code_must_be_)+read_master_code_size.get(thisdevice)+getString(R.string._characters));
                        }
                    });
                }
                else
                if ((execute_supervisorcode.getText().length() > 0 && execute_supervisorcode.getText().length() < 3) || execute_supervisorcode.getText().length() > 6 ) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Do_Toast(getString(R.string.Supervisor_code_must_be_between_3_and_6_characters));
                        }
                    });
                }
                else
                    if ((execute_usercode.getText().length()      > 0 && execute_usercode.getText().length()      < 3) || execute_usercode.getText().length()      > 6 ) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Do_Toast(getString(R.string.User_code_must_be_between_3_and_6_characters));
                            }
                        });
                    }
                    else
                        if (duplicate)
                        {
                            Do_Toast(getString(R.string.Name_already_exists_in_cloud));
                        }
                        else
                        {
                            OnOKClickListener.onClick(setNamesDialog, DialogInterface.BUTTON_POSITIVE);
                            setNamesDialog.dismiss();
                        }
            }
        });
    }

/*************************************HISTORY SORT**************************************************/
    class SortByDate implements Comparator<HistoryResults>
    {
        public int compare(HistoryResults first, HistoryResults second)
        {
            int sortResult = 0;
            try
            {
                SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                Long first_in_millis = df.parse(first.getTime()).getTime();
                Long second_in_millis = df.parse(second.getTime()).getTime();
                sortResult = Long.compare(first_in_millis, second_in_millis);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            return sortResult;
        }
    }
}
