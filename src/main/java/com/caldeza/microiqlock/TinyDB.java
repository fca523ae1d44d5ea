package com.caldeza.microiqlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Thin wrapper over the default SharedPreferences file; every instance in the app reads and writes
 * the same keys.
 */
class TinyDB {

    private SharedPreferences preferences;

    TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Get int value from SharedPreferences at 'key'. If key not found, 0 is returned.
     * @param key SharedPreferences key
     * @return int value at 'key' or 0 if key not found
     */
    int getInt(String key) {
        // A stored 0 and a missing key cannot be told apart; the splash timeout relies on this.
        return preferences.getInt(key, 0);
    }

    /**
     * Get String value from SharedPreferences at 'key'. If key not found, empty string is returned.
     * @param key SharedPreferences key
     * @return String value at 'key' or empty string if key not found
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Get boolean value from SharedPreferences at 'key'. If key not found, false is returned.
     * @param key SharedPreferences key
     * @return Boolean value at 'key' or false if key not found
     */
    boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Put int value into SharedPreferences with 'key' and save
     * @param key SharedPreferences key
     * @param value int value to be added
     */
    void putInt(String key, int value) {
        checkForNullKey(key);
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Put String value into SharedPreferences with 'key' and save
     * @param key SharedPreferences key
     * @param value String value to be added
     */
    void putString(String key, String value) {
        checkForNullKey(key);
        // A null value is rejected with an exception, so this method never writes a null.
        checkForNullValue(value);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Put boolean value into SharedPreferences with 'key' and save
     * @param key SharedPreferences key
     * @param value boolean value to be added
     */
    void putBoolean(String key, boolean value) {
        checkForNullKey(key);
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Throws a NullPointerException if the given key is null.
     * @param key key string
     */
    private void checkForNullKey(String key){
        if (key == null){
            throw new NullPointerException();
        }
    }

    /**
     * Throws a NullPointerException if the given value is null.
     * @param value value for given key
     */
    private void checkForNullValue(String value){
        if (value == null){
            throw new NullPointerException();
        }
    }

}
