package com.caldeza.microiqlock;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One history entry. Natural order is by timestamp, oldest first, compared to the whole second.
 */
class HistoryResults implements Serializable, Comparable<HistoryResults>
{
	private String lockName = "";
	private String openName = "";
	Integer lockType  = 0;
	private String timestamp = "";
	private String mac = "";
	private String card_name = "";

	long EntryNumber = 0;
	/**
	 * HistoryList highlights a row when bit 0 of these flags is set.
	 */
	private long Audit_Flags = 0;

	// oldest to newest comparator method
	@Override
	public int compareTo(HistoryResults r)
	{
		// need to convert the timestamp format down to something a computer can more easily digest and use
		SimpleDateFormat unix_sortable_format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z", Locale.US);
		// The pattern requires a zone in the string, and that parsed zone decides the instant.
		unix_sortable_format.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		// now we can convert the time-stamp into unix epoch time
		try
		{
			// value will convert to unix epoch time minus the milliseconds, or just passing UNIX Time
			long this_ts_unix_epoch = unix_sortable_format.parse(this.getTime()).getTime() / 1000;

			// value will convert to unix epoch time minus the milliseconds, or just passing UNIX Time
			long compared_ts_unix_epoch = unix_sortable_format.parse(r.getTime()).getTime() / 1000;

			// oldest to newest formatting
			if(this_ts_unix_epoch < compared_ts_unix_epoch)
			{
				return -1;
			}
			else if(this_ts_unix_epoch > compared_ts_unix_epoch)
			{
				return 1;
			}
		}
		catch(ParseException pe)
		{
			pe.printStackTrace();
		}
		// Reached when the seconds are equal or either timestamp fails to parse. An unparsable
		// entry therefore compares equal to every other entry.
		return 0;
	}

    // SET
	public void setName(String name)
	{
		this.lockName = name;
	}

	// SET
	void setCardName(String name)
	{
		this.card_name = name;
	}

	// SET
    void setOpenName(String openName)
    {
        this.openName = openName;
    }

	// SET
	public void setType(Integer type)
	{
		this.lockType = type;
	}

	void setEntryNumber(long entryNumber)
	{
		EntryNumber = entryNumber;
	}

	void setFlags(long flags)
	{
		Audit_Flags = flags;
	}

	// SET
	public void setTime(String timestamp)
	{
		this.timestamp = timestamp;
	}

	// SET
	public void setMac(String mac)
	{
		this.mac = mac;
	}

	// GET
	public String getName()
	{
		return lockName;
	}

	String getCardName()
	{
		return card_name;
	}

	// GET
	String getOpenName()
	{
		return openName;
	}

	// GET
	public Integer getType()
	{
		return lockType;
	}

	long getFlags()
	{
		return Audit_Flags;
	}

	// GET
	public String getTime()
	{
		return timestamp;
	}

	// GET
	public String getMac()
	{
		return mac;
	}

	// GET
	String getHashCode()
	{
		// Dedup key used by HistoryList. Parts are joined without separators, and flags, entry
		// number and card name are left out.
		return timestamp + lockType + lockName + openName + mac;
	}
}
