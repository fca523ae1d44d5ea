package com.caldeza.microiqlock;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter whose items are the lock MAC strings. Every other per-lock field is kept in a parallel
 * list at the same index. AddItem, RemoveItem and ClearItems must each touch every list, or later
 * lookups by index read another lock's data or run past the end.
 */
public class DeviceInfoList extends ArrayAdapter<String>{

    private static final String TAG = "MicroIQ_DeviceInfoList";
    boolean auto_conn = false;
    private ArrayList<String> MacIDList = new ArrayList<>();
    private ArrayList<Integer> stateList = new ArrayList<>(); //state of the lock
    private ArrayList<String> NameList = new ArrayList<>();
    private ArrayList<String> GroupList = new ArrayList<>();
    private ArrayList<String> LocationList = new ArrayList<>();
    private ArrayList<BluetoothDevice> BTDeviceList = new ArrayList<>();
    private ArrayList<Integer> AuthStage = new ArrayList<>();
    private ArrayList<Integer> PSOC_Version_Number = new ArrayList<>();
    private ArrayList<Integer> PSOC_Stored_Size = new ArrayList<>();
    private ArrayList<Integer> PSOC_Expected_Size = new ArrayList<>();
    private ArrayList<Integer> PSOC_Stored_Version = new ArrayList<>();
    private ArrayList<Integer> Nordic_Version_Number = new ArrayList<>();
    private ArrayList<Integer> Nordic_Stored_Size = new ArrayList<>();
    private ArrayList<Integer> Nordic_Expected_Size = new ArrayList<>();
    private ArrayList<Integer> Nordic_Stored_Version = new ArrayList<>();
    private ArrayList<Boolean> isNordicCodeSending = new ArrayList<>(); //indicates that we need to send code to the reg
    private ArrayList<Boolean> isPsocCodeSending = new ArrayList<>(); //indicates that we need to send code to the psoc
    private ArrayList<Integer> SecondsOnAdvertisingListWithoutRefresh = new ArrayList<>();
    private ArrayList<Integer> SecondsConnectedTillDisconnect = new ArrayList<>();
    private ArrayList<Integer> SecondsToWaitForDisconnect = new ArrayList<>();
    private ArrayList<Boolean> isDeviceBonded = new ArrayList<>();
    /**
     * Entries here are not removed by RemoveItem or ClearItems, so a device that comes back keeps
     * its remaining holdoff.
     */
    private HashMap<BluetoothDevice, Integer> autoUnlockHoldoffSeconds = new HashMap<>(); //kept in a hashmap, keyed by device rather than by list position
    private ArrayList<Integer> number_of_timestamps = new ArrayList<>(); //number of timestamps which locks currently contain
    private ArrayList<Integer> current_timestamp = new ArrayList<>(); //number of timestamp which we are currently displaying
    //the following array does not check if it is actually the lock which we intend to know. Other locks could also be default name and we don't care.
    private ArrayList<Boolean> IsLockNameOrLocSetToDefault = new ArrayList<>(); //if name or location is unchanged
    //used to detect g4/g5 locks
    private ArrayList<Integer> IsG4Lock = new ArrayList<>();
    private ArrayList<Integer> Debug_Variable = new ArrayList<>(); //generic variable for debugging
    //the following variable indicates that the locker is in certain modes - set to -1 when nothing
    private ArrayList<Integer> IsLockerMode = new ArrayList<>();
    //there is a separate flag indicating that learn mode was sent to the device
    private ArrayList<Boolean> IsNowLearnMode = new ArrayList<>();
    private ArrayList<Boolean> IsNowLearnMasterMode = new ArrayList<>();
    //this is true when we have finished downloading the audit data from the lock, false when we are downloading it.
    private ArrayList<Boolean> IsFinishedDownloading = new ArrayList<>();
    //this list contains the received authentication strings from any devices which are being connected now
    private ArrayList<String> AuthenticationBuffer = new ArrayList<>();
    private ArrayList<byte[]> AuthKeyDevice = new ArrayList<>(); //this buffer is used when pairing
    private ArrayList<Boolean> IsListItemEnabled = new ArrayList<>(); //if false, list item disabled
    //this variable indicates that we were erasing the master keys
    private ArrayList<Boolean> IsNowEraseMode = new ArrayList<>();
    //This variable indicated that we sent the lock an action such as authenticating / unlocking the door / adding a user - we use this to restart (regulator) on disconnect
    private ArrayList<Boolean> ActionWasSent = new ArrayList<>();
    private BTLE_Service btService;

    //device states value - we use this to decide which color to show on the listview entries
    //We want these constants to be available to other classes.
    static final Integer DEVICE_STATE_NOT_BINDED = 1;
    static final Integer DEVICE_STATE_BINDABLE = 2;
    static final Integer DEVICE_STATE_CONNECTING = 3;
    static final Integer DEVICE_STATE_CONNECTED = 4;
    private static final Integer DEVICE_STATE_AUTHENTICATED = 5;


    DeviceInfoList(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (vi != null) {
                view = vi.inflate(R.layout.progress_row, parent, false);
            }
        }
        // Reached only when no view was recycled and the inflater service was unavailable.
        if (view == null) {
            Log.e(TAG, "The get view method in DeviceInfoList could not get a view to show a lock. MAC = " + MacIDList.get(position));
            //returning a blank view instead.
            return new View(getContext());
        }


        Button button = view.findViewById(R.id.open_lock_button);
        // The listener reads BTDeviceList when it is clicked, so it targets whatever device then
        // sits at this position.
        button.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Throws if SetbtService has not been called before the first click.
                btService.SendMessageToDeviceRegulator(BTDeviceList.get(position), "ol", "lo", "");
            } });

        ProgressBar Nordic_pb = view.findViewById(R.id.downloadProgressBar);
        ProgressBar PSoC_pb = view.findViewById(R.id.downloadProgressBar2);
        ProgressBar Audit_pb = view.findViewById(R.id.auditProgressBar);
        TextView version = view.findViewById(R.id.Version);
        TextView locname = view.findViewById(R.id.deviceName);
        TextView location = view.findViewById(R.id.locationName);
        locname.setText(NameList.get(position));
        location.setText(LocationList.get(position));
        Nordic_pb.setMax(Nordic_Expected_Size.get(position));
        Nordic_pb.setProgress(Nordic_Stored_Size.get(position));
        PSoC_pb.setMax(PSOC_Expected_Size.get(position));
        PSoC_pb.setProgress(PSOC_Stored_Size.get(position));
        //the max number of stamps is the number of stamps + the zeroth option
        Audit_pb.setMax(number_of_timestamps.get(position) + 1);
        Audit_pb.setProgress(current_timestamp.get(position));

        //we do not display the Nordic progress bar if it is either already updated, or we are not currently sending code
        //we also need to always check that we are not above or equal to the maximal progress, because this will cause the progress to always be showed.
        if ((!isNordicCodeSending.get(position)) || (Nordic_Expected_Size.get(position) == 0)
                || (Nordic_Stored_Size.get(position).equals(Nordic_Expected_Size.get(position)))
                || (!stateList.get(position).equals(DEVICE_STATE_AUTHENTICATED))) {
            Nordic_pb.setVisibility(View.GONE);
        }
        else
        {
            Nordic_pb.setVisibility(View.VISIBLE);
        }
        //do the same thing for the PSoC progress bar
        if ((!isPsocCodeSending.get(position)) || (PSOC_Expected_Size.get(position) == 0)
                || (PSOC_Stored_Size.get(position).equals(PSOC_Expected_Size.get(position)))
                || (!stateList.get(position).equals(DEVICE_STATE_AUTHENTICATED))) {
            PSoC_pb.setVisibility(View.GONE);
        }
        else
        {
            PSoC_pb.setVisibility(View.VISIBLE);
        }

        //check if the audit progress should be displayed or hidden
        //we check 3 things
        //number of timestamps is not 0
        //current timestamp is not equal to number of timestamps (that is, we finished downloading)
        //the lock is authenticated - otherwise we may display this when the lock is just listed on the main list
        if ((number_of_timestamps.get(position) == 0)
            || (current_timestamp.get(position).equals(number_of_timestamps.get(position)))
            || (current_timestamp.get(position).equals(number_of_timestamps.get(position) + 1))
            || (!stateList.get(position).equals(DEVICE_STATE_AUTHENTICATED))
            )
        {
            Audit_pb.setVisibility(View.GONE);
        }
        else
        {
            Audit_pb.setVisibility(View.VISIBLE);
        }
        //don't show the version numbers on the main list.
        version.setText("");
        // Version text is always hidden in this list.
        version.setVisibility(View.GONE);

        Nordic_pb.invalidate();
        PSoC_pb.invalidate();
        view.invalidate();


        // This is the same button as above, found again by id on the same view.
        button = view.findViewById(R.id.open_lock_button);
        //finally, set the view appearance.
        if (stateList.get(position).equals(DEVICE_STATE_NOT_BINDED))
        {
            view.setBackgroundColor(Color.RED);
            button.setVisibility(View.GONE);
        }
        else if (stateList.get(position).equals(DEVICE_STATE_BINDABLE) || stateList.get(position).equals(DEVICE_STATE_CONNECTING))
        {
            if (isDeviceBonded.get(position))
            {
                view.setBackgroundResource(R.drawable.bonded_not_connected_background_color);
                button.setVisibility(View.GONE);
            }
            else
            {
                view.setBackgroundResource(R.drawable.not_connected_background_color);
                button.setVisibility(View.GONE);
            }
        }
        else if (stateList.get(position).equals(DEVICE_STATE_CONNECTED))
        {
            view.setBackgroundResource(R.drawable.connected_background_color);
            button.setVisibility(View.GONE);
        }
        else if (stateList.get(position).equals(DEVICE_STATE_AUTHENTICATED))
        {
            view.setBackgroundResource(R.drawable.authenticated_background_color);
            // The open-lock button appears only for an authenticated lock while auto_conn is set.
            if (auto_conn)
            {
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
        return view;
    }


    private int GetIndex(String BluetootMacAddress){
        return MacIDList.indexOf(BluetootMacAddress);
    }

    /**
     * The flag defaults to true in AddItem, and only Set_Enabled changes it.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return IsListItemEnabled.get(position);
    }

    void AddItem (Integer State, String BluetootMacAddress, String DeviceNameAndInfo, BluetoothDevice BTDevice, Boolean isBonded, String Group, String Location)
    {
        // The adapter's own item is the MAC string. Each list below must receive exactly one entry
        // so that indexes stay aligned.
        this.add(BluetootMacAddress);
        stateList.add(State);
        MacIDList.add(BluetootMacAddress);
        NameList.add(DeviceNameAndInfo);
        GroupList.add(Group);
        LocationList.add(Location);
        BTDeviceList.add(BTDevice);
        AuthStage.add(0);
        PSOC_Version_Number.add(0);
        PSOC_Stored_Size.add(0); //Number downloaded successfully
        PSOC_Stored_Version.add(0); //version of the code which is included in the binary file
        PSOC_Expected_Size.add(0); //Number actually in the firmware file of the upgrade
        Nordic_Version_Number.add(0);
        Nordic_Stored_Size.add(0); //Number downloaded successfully
        Nordic_Stored_Version.add(0); //version of the code which is included in the binary file
        Nordic_Expected_Size.add(0); //Number actually in the firmware file of the upgrade
        isNordicCodeSending.add(false); //indicates that we need to send code to the reg
        isPsocCodeSending.add(false); //indicates that we need to send code to the psoc
        SecondsOnAdvertisingListWithoutRefresh.add(0);
        SecondsConnectedTillDisconnect.add(0);
        // Default wait: 20 calls of DisconnectDevicesAfterAWhile while authenticated.
        SecondsToWaitForDisconnect.add(20);
        isDeviceBonded.add(isBonded);
        number_of_timestamps.add(0);
        current_timestamp.add(0);
        IsLockNameOrLocSetToDefault.add(false);
        IsG4Lock.add(0);
        Debug_Variable.add(0);
        //add default values for locker mode. -1 means no mode.
        IsLockerMode.add(-1);
        IsNowLearnMode.add(false);
        IsNowLearnMasterMode.add(false);
        IsFinishedDownloading.add(false);
        AuthenticationBuffer.add("");
        AuthKeyDevice.add(new byte[0]);
        IsListItemEnabled.add(true); //by default, list items are enabled and only disabled when requested
        IsNowEraseMode.add(false);
        ActionWasSent.add(false);
    }

    /**
     * Unknown addresses are ignored.
     */
    void RemoveItem (String BluetootMacAddress)
    {
        int Index = MacIDList.indexOf(BluetootMacAddress);
        if (Index > -1) {
            // This removes the adapter item by value. It matches Index only while the adapter
            // holds the same MACs in the same order as MacIDList.
            this.remove(this.getItem(Index));
            stateList.remove(Index);
            MacIDList.remove(Index);
            NameList.remove(Index);
            GroupList.remove(Index);
            LocationList.remove(Index);
            BTDeviceList.remove(Index);
            AuthStage.remove(Index);
            PSOC_Version_Number.remove(Index);
            PSOC_Stored_Size.remove(Index);
            PSOC_Expected_Size.remove(Index);
            PSOC_Stored_Version.remove(Index);
            Nordic_Version_Number.remove(Index);
            Nordic_Stored_Size.remove(Index);
            Nordic_Expected_Size.remove(Index);
            Nordic_Stored_Version.remove(Index);
            isNordicCodeSending.remove(Index);
            isPsocCodeSending.remove(Index);
            SecondsOnAdvertisingListWithoutRefresh.remove(Index);
            SecondsConnectedTillDisconnect.remove(Index);
            SecondsToWaitForDisconnect.remove(Index);
            isDeviceBonded.remove(Index);
            number_of_timestamps.remove(Index);
            current_timestamp.remove(Index);
            IsLockNameOrLocSetToDefault.remove(Index);
            IsLockerMode.remove(Index);
            IsG4Lock.remove(Index);
            Debug_Variable.remove(Index);
            IsNowLearnMode.remove(Index);
            IsNowLearnMasterMode.remove(Index);
            IsFinishedDownloading.remove(Index);
            AuthenticationBuffer.remove(Index);
            AuthKeyDevice.remove(Index);
            IsListItemEnabled.remove(Index);
            IsNowEraseMode.remove(Index);
            ActionWasSent.remove(Index);
        }
    }

    void ClearItems()
    {
        // autoUnlockHoldoffSeconds is left untouched.
        this.clear();
        stateList.clear();
        MacIDList.clear();
        NameList.clear();
        GroupList.clear();
        LocationList.clear();
        BTDeviceList.clear();
        AuthStage.clear();
        PSOC_Version_Number.clear();
        PSOC_Stored_Size.clear();
        PSOC_Stored_Version.clear();
        PSOC_Expected_Size.clear();
        Nordic_Version_Number.clear();
        Nordic_Stored_Size.clear();
        Nordic_Stored_Version.clear();
        Nordic_Expected_Size.clear();
        isNordicCodeSending.clear();
        isPsocCodeSending.clear();
        SecondsOnAdvertisingListWithoutRefresh.clear();
        SecondsConnectedTillDisconnect.clear();
        SecondsToWaitForDisconnect.clear();
        isDeviceBonded.clear();
        number_of_timestamps.clear();
        current_timestamp.clear();
        IsLockNameOrLocSetToDefault.clear();
        IsG4Lock.clear();
        IsLockerMode.clear();
        Debug_Variable.clear();
        IsNowLearnMode.clear();
        IsNowLearnMasterMode.clear();
        IsFinishedDownloading.clear();
        AuthenticationBuffer.clear();
        AuthKeyDevice.clear();
        IsListItemEnabled.clear();
        IsNowEraseMode.clear();
        ActionWasSent.clear();
    }

    /**
     * stateList's size stands for the size of every parallel list.
     */
    int GetDeviceCount(){return stateList.size();}


    boolean AlreadyExists(String BluetootMacAddress)
    {
        // Being seen again resets the stale counter, so a lock that keeps advertising is never
        // removed by RemoveStaleDevices.
        if (MacIDList.contains(BluetootMacAddress))
        {
            int MacIndex = MacIDList.indexOf(BluetootMacAddress);
            SecondsOnAdvertisingListWithoutRefresh.set(MacIndex, 0);
        }
        return MacIDList.contains(BluetootMacAddress);
    }

    BluetoothDevice GetBluetoothDevice(int Index){
        // Only negative indexes are guarded. An index at or past the count throws.
        if (Index > -1) return BTDeviceList.get(Index);
        else return null;
    }
    BluetoothDevice GetBluetoothDevice(String Address)
    {
        int index = MacIDList.indexOf(Address);
        if (index > -1) return BTDeviceList.get(index);
        else return null;
    }

    void SetState (String address, int new_state)
    {
        int loc = MacIDList.indexOf(address);
        if (loc > -1) {
            stateList.set(loc, new_state);
            // Dropping below CONNECTED clears the auth stage and the disconnect counter, so a
            // later connection starts from zero.
            if (new_state < DEVICE_STATE_CONNECTED) {
                AuthStage.set(loc, 0);
                SecondsConnectedTillDisconnect.set(loc, 0);
            }
            if (new_state == DEVICE_STATE_CONNECTED) {
                // 10 is already past the stale limit of 5 used in RemoveStaleDevices. If the lock
                // later falls back to BINDABLE and AlreadyExists has not reset this counter, the
                // next sweep removes it.
                SecondsOnAdvertisingListWithoutRefresh.set(loc, 10);
                SecondsConnectedTillDisconnect.set(loc, 0); //start counting down for the auto disconnect.
            }
        }
    }
    int GetState(int index){
        // Only negative indexes are guarded. -1 means not listed.
        if (index > -1){
            return stateList.get(index);
        }
        return -1;
    }

    int GetState(String address){
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            return stateList.get(index);
        }
        return -1;
    }

    /**
     * This moves the lock's state directly, without the counter resets done in SetState.
     */
    void SetAuthStage(String address, Integer AuthStage_val)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            AuthStage.set(index, AuthStage_val); //add the authentication stage to the list
            // Only the low nibble is checked, so 0x02 and 0x12 both mark the lock authenticated. 6
            // has low bits 6, so the two checks never both fire.
            if ((AuthStage_val & 0xF) == 2) { //low 4 bits tell us if we are authenticated
                stateList.set(index, DEVICE_STATE_AUTHENTICATED); //update list
            }
            if (AuthStage_val == 6)
            {
                //stage 6 puts the device back to connected
                stateList.set(index, DEVICE_STATE_CONNECTED);
            }
        }
    }
    int GetAuthStage(String address)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            return AuthStage.get(index);
        }
        return -1;
    }

    /**
     * Address-keyed setters like this do nothing for unlisted locks. The matching getters look up
     * by BluetoothDevice instead.
     */
    void SetPSOCFirmwareVersion(String address, Integer version)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            PSOC_Version_Number.set(index, version);
        }
    }
    /**
     * Getters in this class return -1, false or null when the device is not listed.
     */
    int GetPSOCFirmwareVersion(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return PSOC_Version_Number.get(index);
        }
        return -1;
    }

    void SetPSOCExpectedSize(String address, Integer size)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            PSOC_Expected_Size.set(index, size);
        }
    }
    int GetPSOCExpectedSize(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return PSOC_Expected_Size.get(index);
        }
        return -1;
    }

    void SetPSOCStoredSize(String address, Integer size)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            PSOC_Stored_Size.set(index, size);
        }
    }
    int GetPSOCStoredSize(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return PSOC_Stored_Size.get(index);
        }
        return -1;
    }
    void SetPSOCStoredVersion(String address, Integer version)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            PSOC_Stored_Version.set(index, version);
        }
    }
    int GetPSOCStoredVersion(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return PSOC_Stored_Version.get(index);
        }
        return -1;
    }

    void SetNordicFirmwareVersion(String address, Integer version)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            Nordic_Version_Number.set(index, version);
        }
    }
    int GetNordicFirmwareVersion(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return Nordic_Version_Number.get(index);
        }
        return -1;
    }

    void SetNordicExpectedSize(String address, Integer size)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            Nordic_Expected_Size.set(index, size);
        }
    }
    int GetNordicExpectedSize(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return Nordic_Expected_Size.get(index);
        }
        return -1;
    }

    void SetNordicStoredSize(String address, Integer size)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            Nordic_Stored_Size.set(index, size);
        }
    }
    int GetNordicStoredSize(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return Nordic_Stored_Size.get(index);
        }
        return -1;
    }
    void SetNordicStoredVersion(String address, Integer version)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            Nordic_Stored_Version.set(index, version);
        }
    }
    ///Set the number of audit stamps downloaded from the locker
    void SetNumberTimeStamps(BluetoothDevice btd, Integer NumberStamps)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1)
        {
            number_of_timestamps.set(index, NumberStamps);
        }
    }
    //set the current timestamp of the locker
    void SetTimeStampNumber(BluetoothDevice btd, Integer Number)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1)
        {
            current_timestamp.set(index, Number);
        }
    }


    int GetNordicStoredVersion(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return Nordic_Stored_Version.get(index);
        }
        return -1;
    }

    void SetNordicCodeSending(BluetoothDevice btd, Boolean val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            isNordicCodeSending.set(index, val);
        }
    }
    boolean GetNordicCodeSending(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return isNordicCodeSending.get(index);
        }
        return false;
    }

    void SetAuthenticationBuffer(BluetoothDevice btd, String val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            AuthenticationBuffer.set(index, val);
        }
    }
    String GetAuthenticationBuffer(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return AuthenticationBuffer.get(index);
        }
        return null;
    }

    void SetDeviceBonded(BluetoothDevice btd, Boolean val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            isDeviceBonded.set(index, val);
        }
    }

    void SetPsocCodeSending(BluetoothDevice btd, Boolean val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            isPsocCodeSending.set(index, val);
        }
    }

    boolean GetPsocCodeSending(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return isPsocCodeSending.get(index);
        }
        return false;
    }

    String Get_Device_Name (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return NameList.get(index);
        }
        return null;
    }

    String Get_Device_Group (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return GroupList.get(index);
        }
        return null;
    }

    String Get_Device_Location (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return LocationList.get(index);
        }
        return null;
    }

    void SetDeviceLocation (BluetoothDevice btd, String new_location)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            LocationList.set(index, new_location);
        }
    }

    void SetDeviceName (BluetoothDevice btd, String new_name)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            NameList.set(index, new_name);
        }
    }

    void SetG4Lock (BluetoothDevice btd, Integer val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            IsG4Lock.set(index, val);
        }
    }

    Integer GetG4Lock (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return IsG4Lock.get(index);
        }
        return null;
    }

    void SetLockerMode (BluetoothDevice btd, Integer mode_val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            IsLockerMode.set(index, mode_val);
        }
    }
    Integer GetLockerMode (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return IsLockerMode.get(index);
        }
        return null;
    }

    void SetLearnMode (BluetoothDevice btd, Boolean mode_val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            IsNowLearnMode.set(index, mode_val);
        }
    }
    Boolean GetLearnMode (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return IsNowLearnMode.get(index);
        }
        return null;
    }

    void SetAuthKeyDevice (BluetoothDevice btd, byte[] key)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            AuthKeyDevice.set(index, key);
        }
    }
    byte[] GetAuthKeyDevice (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return AuthKeyDevice.get(index);
        }
        return null;
    }

    void SetLearnMasterMode (BluetoothDevice btd, Boolean mode_val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            IsNowLearnMasterMode.set(index, mode_val);
        }
    }
    Boolean GetLearnMasterMode (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return IsNowLearnMasterMode.get(index);
        }
        return null;
    }

    void SetEraseMode (BluetoothDevice btd, Boolean mode_val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            IsNowEraseMode.set(index, mode_val);
        }
    }
    Boolean GetEraseMode (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return IsNowEraseMode.get(index);
        }
        return null;
    }

    Boolean Get_IsLockNameOrLocSetToDefault (BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            return IsLockNameOrLocSetToDefault.get(index);
        }
        return null;
    }
    void Set_IsLockNameOrLocSetToDefault (BluetoothDevice btd, Boolean val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            IsLockNameOrLocSetToDefault.set(index, val);
        }
    }



    /**
     * Holds the device off for 60 seconds: until then Get_autoUnlock_Holdoff_Seconds reports true,
     * so the device is not listed, connected or unlocked again.
     */
    void Set_autoUnlock_Holdoff_Seconds (BluetoothDevice btd){
        autoUnlockHoldoffSeconds.put(btd, 60);
    }
    boolean Get_autoUnlock_Holdoff_Seconds (BluetoothDevice btd)
    {
        Integer holdoffval = autoUnlockHoldoffSeconds.get(btd);
        // True only while a positive count is stored. Unknown devices give false.
        return (holdoffval != null && holdoffval > 0);
    }

    void Set_Enabled(BluetoothDevice btd, Boolean val)
    {
        // Unlike the other device-keyed setters, this looks up by address, so a null btd throws
        // here.
        int index = GetIndex(btd.getAddress());
        if (index >= 0) {
            IsListItemEnabled.set(index, val);
        }
    }


    void Set_IsFinishedDownloading (BluetoothDevice btd, boolean FinishedDownloading)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            IsFinishedDownloading.set(index, FinishedDownloading);
        }
    }
    boolean Get_IsFinishedDownloading(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1)
        {
            return IsFinishedDownloading.get(index);
        }
        return false;
    }

    void Set_ActionWasSent (String address, boolean ActionSent)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            ActionWasSent.set(index, ActionSent);
        }
    }
    boolean Get_ActionWasSent(BluetoothDevice btd)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1)
        {
            return ActionWasSent.get(index);
        }
        return false;
    }

    void Advance_autoUnlock_Holdoff_Seconds_all(){
        for (Map.Entry<BluetoothDevice, Integer> entry : autoUnlockHoldoffSeconds.entrySet())
        {
            // Calling setValue while iterating is allowed on a HashMap because it is not a
            // structural change. Counts stop at 0 and never go negative.
            if (entry.getValue() > 0){
                entry.setValue(entry.getValue() - 1);
            }
        }
    }

    void Set_Debug_Variable (BluetoothDevice btd, Integer val)
    {
        int index = BTDeviceList.indexOf(btd);
        if (index > -1) {
            Debug_Variable.set(index, val);
        }
    }
    void SetDisconnectTime(String address, Integer seconds)
    {
        int index = MacIDList.indexOf(address);
        if (index > -1) {
            SecondsToWaitForDisconnect.set(index, seconds);
        }
    }


    //Creates an array of all the authenticated devices.
    ArrayList<BluetoothDevice> GetArrayOfAuthenticatedDevices()
    {
        ArrayList<BluetoothDevice> OutputDevices = new ArrayList<>();
        // Returns a new list, which is empty when nothing is authenticated.
        for (int i = 0; i < stateList.size(); i++)
        {
            if (stateList.get(i).equals(DEVICE_STATE_AUTHENTICATED))
            {
                OutputDevices.add(BTDeviceList.get(i));
            }
        }
        return OutputDevices;
    }

    //checks if there is nothing in the 1st spot of the device info list
    boolean hasFirstSpaceEmpty()
    {
        // True only when no lock is listed at all.
        return BTDeviceList.size() == 0;
    }



    void KeepLockFromDisconnectingOnce(BluetoothDevice btd)
    {
        //Reset the disconnect counter once. If there are timings where code which this is included in runs after disconnect event, the device will not be disconnected for a whole loop
        int index = BTDeviceList.indexOf(btd);
        if (index > -1)
        {
            // Gives the lock another full SecondsToWaitForDisconnect calls before
            // DisconnectDevicesAfterAWhile acts.
            SecondsConnectedTillDisconnect.set(index, 0);
        }
    }

    /**
     * Each call adds one to the counter of every authenticated lock. Locks in other states are not
     * counted.
     */
    void DisconnectDevicesAfterAWhile(BTLE_Service btle_service)
    {
        for (int i = 0; i < stateList.size(); i++)
        {
            if (stateList.get(i).equals(DEVICE_STATE_AUTHENTICATED))
            {
                SecondsConnectedTillDisconnect.set(i, SecondsConnectedTillDisconnect.get(i) + 1);
                // With the default wait of 20, the 20th call sends DISCONNECT. The counter keeps
                // rising, so the request repeats on every later call until the lock leaves
                // AUTHENTICATED.
                if (SecondsConnectedTillDisconnect.get(i) >= SecondsToWaitForDisconnect.get(i))
                {
                    //we need to check here if we need to trigger restart
                    if (ActionWasSent.get(i))
                    {
                        // The restart request is sent ahead of DISCONNECT, and only for locks that
                        // were sent an action.
                        btle_service.SendMessageToDeviceRegulator(BTDeviceList.get(i), "rd", "", "");
                    }
                    btle_service.SendMessageToDeviceRegulator(BTDeviceList.get(i), "DISCONNECT", "", "");
                }
            }
        }
    }

    //return true if not connecting/not connected with any devices
    boolean IsAnyDeviceNotConnecting(){
        // Authenticated locks do not count as connected here. An empty list returns true.
        return !((stateList.contains(DEVICE_STATE_CONNECTING)) || stateList.contains(DEVICE_STATE_CONNECTED));
    }

    void RemoveStaleDevices(BTLE_Service btService){
        ArrayList<BluetoothDevice> OldDeviceList = new ArrayList<>();
        // Only BINDABLE entries age, by one per call, so a lock not seen by AlreadyExists for 5
        // calls is removed.
        for (int i = 0; i < stateList.size(); i++)
        {
            if (stateList.get(i).equals(DEVICE_STATE_BINDABLE))
            {
                SecondsOnAdvertisingListWithoutRefresh.set(i, SecondsOnAdvertisingListWithoutRefresh.get(i) + 1);
                if (SecondsOnAdvertisingListWithoutRefresh.get(i) >= 5)
                {
                    OldDeviceList.add(BTDeviceList.get(i));
                }
            }
        }
        // Devices are gathered first because RemoveItem shifts the indexes of later entries.
        // Removing by address does not rely on those indexes.
        for (int x = OldDeviceList.size() - 1; x >= 0; x--)
        {
            // clearBusy runs once per removed device, before its entry goes.
            btService.clearBusy();
            RemoveItem(OldDeviceList.get(x).getAddress());
        }
    }

    void SetbtService(BTLE_Service btlservice)
    {
        btService = btlservice;
    }

}
