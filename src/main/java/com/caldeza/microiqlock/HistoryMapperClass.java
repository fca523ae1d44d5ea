/*
 * Holds one history entry as a plain mutable holder: each field has its own getter and setter, and
 * no method reads or changes any other field. Every String field starts as an empty string except
 * id, and both Integer fields start at 0, so a getter on a fresh object returns those defaults.
 */
package com.caldeza.microiqlock;

class HistoryMapperClass
{
	/**
	 * The only field without an initializer, so getId returns null until setId is called.
	 */
	private String id;
	private String timestamp = "";
	private String lockName = "";
	private String openName = "";
	private String phone_user_name = "";
	private String phone_user_phone_number = "";
	private String phone_user_imei = "";
	private String phone_user_mac = "";
	private String phone_ver = "";
	private String mac_address = "";
	private String card_name = "";

	/**
	 * Read and written through getType and setType; no accessor carries the lockType name.
	 */
	private Integer lockType  = 0;
	private Integer flags  = 0;

    HistoryMapperClass()
    {

    }

    // GET
	public String getId()
    {
        return id;
	}
    // SET
	public void setId(String id)
    {
        this.id = id;
	}

	// SET
	public void setTime(String time)
	{
		this.timestamp = time;
	}

	// GET
	public String getTime()
	{
		return timestamp;
	}

	// GET
	public String getName()
    {
        // The Name accessors map to lockName, not to card_name or phone_user_name.
        return lockName;
	}
    // SET
	public void setName(String name)
    {
        this.lockName = name;
	}

	//GET
	public String getMac()
	{
		return mac_address;
	}

	// SET
	public void setMac(String mac)
	{
		this.mac_address = mac;
	}

	//GET
	String getOpenName()
	{
		return openName;
	}

	// SET
	void setOpenName(String openName)
	{
		this.openName = openName;
	}

	// GET
	public Integer getType()
    {
        return lockType;
	}
    // SET
	public void setType(Integer type)
    {
        this.lockType = type;
	}

	//GET
	String getCardName()
	{
		return card_name;
	}

	// SET
	void setCardName(String cardName)
	{
		this.card_name = cardName;
	}

	//GET
	Integer getFlags()
	{
		return flags;
	}

	// SET
	void setFlags(Integer flag)
	{
		this.flags = flag;
	}

	//GET
	String getPhoneUserName()
	{
		return phone_user_name;
	}

	// SET
	void setPhoneUserName(String name)
	{
		this.phone_user_name = name;
	}

	// GET
	String getPhoneUserPhoneNumber()
	{
		return phone_user_phone_number;
	}

	// SET
	void setPhoneUserPhoneNumber(String number)
	{
		this.phone_user_phone_number = number;
	}

	// GET
	String getPhoneUserIMEI()
	{
		return phone_user_imei;
	}

	// SET
	void setPhoneUserIMEI(String imei)
	{
		this.phone_user_imei = imei;
	}

	// GET
	String getPhoneUserMAC()
	{
		return phone_user_mac;
	}

	// SET
	void setPhoneUserMAC(String mac)
	{
		this.phone_user_mac = mac;
	}

	// GET
	String getPhoneVer()
	{
		return phone_ver;
	}

	// SET
	void setPhoneVer()
	{
		// Takes no argument and always stores this fixed literal, replacing any earlier value.
		this.phone_ver = "3.76";
	}
}
