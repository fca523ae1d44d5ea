/*
 * Serializable holder of a card code, user name and card name, so lists of it can travel in Intent
 * extras; each field starts as an empty string.
 */
package com.caldeza.microiqlock;

import java.io.Serializable;

class CardUserClass implements Serializable {

	private String  CardCode="";

	private String  UserName="";

	private String  CardName="";


	String getCardCode() {
		return CardCode;
	}

	void setCardCode(String Data) {
		this.CardCode = Data;
	}


	String getUserName() {
		return UserName;
	}

	void setUserName(String Data) {
		this.UserName = Data;
	}

	String getCardName() {
		return CardName;
	}

	void setCardName(String Data) {
		this.CardName = Data;
	}
}
