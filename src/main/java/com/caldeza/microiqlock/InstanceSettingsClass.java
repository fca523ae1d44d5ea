/*
 * Holds one instance's settings as a serializable object: five table timestamps, a backup-card
 * expiry setting, a key-rules string, a display-items value and a raw instance ID. Unset
 * timestamps read back as Date(500) through their getters, which lets dates_equal compare two
 * settings objects without null handling on either side. Setters store the given reference as is.
 */
package com.caldeza.microiqlock;

import java.io.Serializable;
import java.util.Date;

class InstanceSettingsClass implements Serializable {

    private Date lockdevicestable, groupstable, downloadstable, cardusertable, backupcardusertable;
    private Integer backupcardsexpiresetting, phoneappdisplayitems;
    private String keyrules;
    private byte [] instid;

    /**
     * Defaults for a fresh object are expiry 3, a 16-character key-rules string and display items
     * 0x7B, while the five dates and the instance ID start null.
     */
    InstanceSettingsClass(){
        backupcardsexpiresetting = 3;
        keyrules = "IIIIIIIIIIIIIIII";
        phoneappdisplayitems = 0x7B;
    }

    /**
     * Both sides are read through the getters, so a date unset on both sides reads as Date(500)
     * on each and compares equal.
     */
    boolean dates_equal(InstanceSettingsClass isc){
        // Returns false for a null argument; otherwise all five dates must match by Date.equals,
        // so one stored date differing by a single millisecond gives false.
        return (isc != null) && (isc.getLockdevicestable() != null) && (isc.getGroupstable() != null) && (isc.getDownloadstable() != null) && (isc.getCardUsertable() != null) && (isc.getBackupCardUsertable() != null) &&
                isc.getLockdevicestable().equals(getLockdevicestable()) && isc.getGroupstable().equals(getGroupstable()) && isc.getDownloadstable().equals(getDownloadstable()) && isc.getCardUsertable().equals(getCardUsertable()) && isc.getBackupCardUsertable().equals(getBackupCardUsertable());
    }

    /**
     * Returns the stored Date itself when set, so mutating the result changes this object; when
     * unset, a new Date(500) is built on each call. The other four date getters follow the same
     * rule.
     */
    Date getLockdevicestable() {
        if(lockdevicestable != null)
            return lockdevicestable;
        else
            return new Date(500);
    }

    void setLockdevicestable(Date ld) {
        lockdevicestable = ld;
    }

    Date getGroupstable() {
        if(groupstable != null)
            return groupstable;
        else
            return new Date(500);
    }

    void setGroupstable(Date gt) {
        groupstable = gt;
    }

    Date getDownloadstable() {
        if(downloadstable != null)
            return downloadstable;
        else
            return new Date(500);
    }

    void setDownloadstable(Date dt) {
        downloadstable = dt;
    }

    Date getCardUsertable() {
        if(cardusertable != null)
            return cardusertable;
        else
            return new Date(500);
    }

    void setCardUsertable(Date cut) {
        cardusertable = cut;
    }

    Date getBackupCardUsertable() {
        if(backupcardusertable != null)
            return backupcardusertable;
        else
            return new Date(500);
    }

    void setBackupCardUsertable(Date bcut) {
        backupcardusertable = bcut;
    }

    Integer getBackupcardsexpiresetting() {
        return backupcardsexpiresetting;
    }

    void setBackupcardsexpiresetting(Integer bcee) {
        backupcardsexpiresetting = bcee;
    }

    String getKeyRulessetting() {
        return keyrules;
    }

    void setKeyRulessetting(String kr) {
        keyrules = kr;
    }

    /**
     * Null until setInstanceID is called; returns the stored array reference rather than a copy.
     */
    byte [] getInstanceID(){
        return instid;
    }

    void setInstanceID(byte [] id) {
        instid = id;
    }

    Integer getPhoneAppDisplayItems(){
        return phoneappdisplayitems;
    }

    void setPhoneAppDisplayItems(Integer dis){
        phoneappdisplayitems = dis;
    }
}
