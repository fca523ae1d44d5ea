/*
 * Holds a BTLE_Service, a DeviceInfoList, an Authentication, an RSSI check count, an
 * RSSI_Calculator map and a data byte across activity recreation. setRetainInstance(true) makes
 * Android reuse this instance after a configuration change such as rotation, so the new activity
 * can read back through the getters whatever was stored with setData.
 */
package com.caldeza.microiqlock;

import android.app.Fragment;
import android.os.Bundle;

import java.util.HashMap;

public class MicroIQ_Fragment extends Fragment {

    private BTLE_Service btService;
    private DeviceInfoList area_list;
    private Authentication auth_tool;
    private byte data;
    private int rssichecknum;
    private HashMap<String, RSSI_Calculator> rssi_calc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);
    }

    /**
     * Overwrites all six values at once; only references are stored, so the caller and the
     * fragment share the same objects.
     */
    public void setData(byte data, BTLE_Service btService, DeviceInfoList area_list, Authentication auth_tool, int rssichecknum, HashMap<String, RSSI_Calculator> rssi_calc) {
        this.data = data;
        this.btService = btService;
        this.area_list = area_list;
        this.auth_tool = auth_tool;
        this.rssichecknum = rssichecknum;
        this.rssi_calc = rssi_calc;
    }

    public BTLE_Service get_btService() {
        return btService;
    }

    public byte get_data() {
        return data;
    }

    public DeviceInfoList get_areaDeviceList() {
        return area_list;
    }

    public Authentication get_authtool() {
        return auth_tool;
    }

    public int get_rssichecknum() {
        return rssichecknum;
    }

    public HashMap<String, RSSI_Calculator> get_rssi_calc() {
        return rssi_calc;
    }
}
