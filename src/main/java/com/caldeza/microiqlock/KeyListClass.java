/*
 * Pairs a key byte array, stored as a clone of the caller's array, with a MAC string.
 */
package com.caldeza.microiqlock;

class KeyListClass {
    private byte [] key;
    private String mac;

    void setKey(byte [] k) {
        key = k.clone();
    }

    void setMac(String m) {
        mac = m;
    }

    byte [] getKey() {
        return key;
    }

    String getMac() { return mac; }

}
