/*
 * Holds one lock group's name and code as a serializable pair, both starting as empty strings;
 * LocalTablesDBHelper stores them in and reloads them from groupstable.
 */
package com.caldeza.microiqlock;

import java.io.Serializable;

class LockGroupsClass implements Serializable {
    private String GroupName;
    private String GroupCode;

    LockGroupsClass() {

        GroupName = "";
        GroupCode = "";
    }

    String getGroupName() {
        return GroupName;
    }

    void setGroupName(String name) {
        GroupName = name;
    }

    String getGroupCode() {
        return GroupCode;
    }

    void setGroupCode(String code) {
        GroupCode = code;
    }
}
