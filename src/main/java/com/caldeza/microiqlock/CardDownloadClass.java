/*
 * Serializable record of one card download: an ID, an operation and a target, all starting as
 * empty strings, plus an index starting at 1.
 */
package com.caldeza.microiqlock;

import java.io.Serializable;

class CardDownloadClass implements Serializable {
    private String cardid;
    private String cardoperation;
    private String cardtarget;
    Integer index;

    CardDownloadClass() {
        index = 1;
        cardid = "";
        cardoperation = "";
        cardtarget = "";
    }

    /**
     * Compares the three strings and ignores index; the parameter type makes this an overload of
     * Object.equals, so collections and Object-typed calls still use identity.
     */
    public boolean equals(CardDownloadClass cdc) {
        return (cardid.equals(cdc.getCardID()) && cardoperation.equals(cdc.getOp()) && cardtarget.equals(cdc.getTarget()));
    }

    String getCardID() {
        return cardid;
    }

    void setCardID(final String newid) {
        cardid = newid;
    }

    String getOp() {
        return cardoperation;
    }

    void setOp(String newop) {
        cardoperation = newop;
    }

    String getTarget() {
        return cardtarget;
    }

    void setTarget(String newtarg) {
        cardtarget = newtarg;
    }

}
