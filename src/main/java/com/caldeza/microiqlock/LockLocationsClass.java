/*
 * Holds one lock's saved record: its name, coordinates, MAC, group, location text, instance ID and
 * key bytes, and two firmware version strings. Fields start as empty strings, empty arrays or
 * zero, and the package-level setters store whatever is passed, null included. The class is
 * Serializable so a list of these can travel in an Intent extra, which is how MapsActivity reads
 * it. LockLocationsDBHelper fills instances from table columns.
 */
package com.caldeza.microiqlock;

import java.io.Serializable;

class LockLocationsClass implements Serializable {
    private String LockName = "";
    private double Lat = 0.0d;
    private double Lon = 0.0d;
    private String MacAddress = "";
    private String LockGroup = "";
    private String LockLocation = "";
    private byte[] inst_id = new byte[0];
    private byte[] lockkey = new byte[0];
    private String NordicVer = "";
    private String PSOCVer = "";

    byte[] getLockKey() {
        return this.lockkey;
    }

    void setLockKey(byte[] lockkey) {
        this.lockkey = lockkey;
    }

    byte[] getInstanceID() {
        return this.inst_id;
    }

    void setInstanceID(byte[] inst_id) {
        this.inst_id = inst_id;
    }

    String getName() {
        return this.LockName;
    }

    void setName( String name) {
        this.LockName = name;
    }

    String getLocation() {
        return this.LockLocation;
    }

    void setLocation( String LL) {
        this.LockLocation = LL;
    }

    String getGroup() {
        return this.LockGroup;
    }

    void setGroup( String LG) {
        this.LockGroup = LG;
    }

    String getNordicVer() {
        return this.NordicVer;
    }

    void setNordicVer( String NV) {
        this.NordicVer = NV;
    }

    String getPSOCVer() {
        return this.PSOCVer;
    }

    void setPSOCVer( String PV) {
        this.PSOCVer = PV;
    }

    public String getMac() {
        return this.MacAddress;
    }

    public void setMac( String mac) {
        this.MacAddress = mac;
    }

    double getLat() {
        return this.Lat;
    }

    void setLat( double lat) {
        this.Lat = lat;
    }

    double getLon() {
        return this.Lon;
    }

    void setLon( double lng) {
        this.Lon = lng;
    }

    /**
     * Compares name, latitude, longitude, group and location only; MAC, keys, instance ID and
     * versions are not compared. llc must not be null. Each string counts as equal when both sides
     * are null or equal() holds, and the XOR checks return false when just one side is null.
     */
    public boolean equals( LockLocationsClass llc) {
        if ((this.LockName == null) ^ (llc.getName() == null)) {
            return false;
        }
        if ((this.LockGroup == null) ^ (llc.getGroup() == null)) {
            return false;
        }
        if ((this.LockLocation == null) ^ (llc.getLocation() == null)) {
            return false;
        }
        if (this.LockName != null && !this.LockName.equals(llc.getName())) {
            return false;
        }
        // Plain double comparison: NaN never matches itself, while 0.0 and -0.0 do match.
        if (this.Lat != llc.getLat()) {
            return false;
        }
        if (this.Lon != llc.getLon()) {
            return false;
        }
        if (this.LockGroup != null && !this.LockGroup.equals(llc.getGroup())) {
            return false;
        }
        if (this.LockLocation == null || this.LockLocation.equals(llc.getLocation())) {
            return true;
        }
        return false;
    }
}
