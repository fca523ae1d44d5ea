/*
 * Stores lock event history in one SQLite table, events, and reads it back as HistoryResults.
 * Insert converts the event's own time to milliseconds for timestampnumber, stores the current GMT
 * time as entereddate, and may trim the table to the newest entries. InsertName later fills in
 * cardname for rows of the most recently inserted batch. get_earliest and GetAllEntries both sort
 * by timestampnumber descending and map columns to setters by position, so the column order in
 * onCreate must stay as is.
 */
package com.caldeza.microiqlock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class HistDBHelper extends SQLiteOpenHelper {

	private SQLiteDatabase db;

	/**
	 * When true, every Insert trims the table to the 50 largest timestampnumber values; a null
	 * here throws a NullPointerException on unboxing in Insert.
	 */
	private Boolean LimitSize;

	private static final int DATABASE_VERSION = 10;


	HistDBHelper(Context ctx,String dbName,Boolean use_limitsize) {

		super(ctx, dbName, null, DATABASE_VERSION);

		LimitSize=use_limitsize;

		db = getWritableDatabase();

	}


	@Override
	public void onCreate(SQLiteDatabase database) {

		String query = "CREATE TABLE IF NOT EXISTS events(name VARCHAR,type INTEGER,timestamp DATETIME, lockname VARCHAR, mac VARCHAR, entrynumber Integer, cardname VARCHAR, entereddate DATETIME, flags INTEGER, timestampnumber LONG);";
		database.execSQL(query);

	}



	@Override
	public void onUpgrade(SQLiteDatabase database, int old_version, int new_version) {

		String query = "DROP TABLE IF EXISTS events";
		database.execSQL(query);

		query = "DROP TABLE IF EXISTS settings";
		database.execSQL(query);


		onCreate(database);
	}


	@Override
	public void onDowngrade(SQLiteDatabase database, int old_version, int new_version) {
		onUpgrade(database, old_version, new_version);

	}


	void Insert(String openName,Integer type,String time,String lockName, String mac, Long entryNumber, Long flags)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z", Locale.US);
		TimeZone tz=TimeZone.getTimeZone("GMT+0");
		sdf.setTimeZone(tz);

		//now time
		String strDate = sdf.format(new Date());

		//time in ms
		long itime=0;

		try{
			// time must match the pattern above, month-day-year then hour:minute:second and a
			// zone; on a ParseException itime stays 0, so the row sorts as the oldest.
			Date date = sdf.parse(time);

			itime=date.getTime();
		}
		catch (ParseException e){e.printStackTrace();}


		// The literal '' fills cardname, the seventh column, so parameters 7, 8 and 9 land in
		// entereddate, flags and timestampnumber.
		String s = "INSERT INTO events VALUES(?,?,?,?,?,?,'',?,?,?);";

		SQLiteStatement sqls = db.compileStatement(s);

		sqls.bindString(1, openName);
		// Text bound into the INTEGER-affinity type and entrynumber columns is stored as a number
		// when it looks like one, and the same affinity lets Delete and InsertName match on
		// text-bound values.
		sqls.bindString(2, type.toString());
		sqls.bindString(3, time);
		sqls.bindString(4, lockName);
		sqls.bindString(5, mac);
		sqls.bindString(6, entryNumber.toString());
		sqls.bindString(7, strDate);
		sqls.bindLong(8, flags);
		sqls.bindLong(9, itime);



		sqls.execute();
		sqls.close();

		if(LimitSize)
		{//delete too old entries
			// Rows that tie on a kept timestampnumber all survive, so the table can hold more than
			// 50 rows; with 50 or fewer distinct values nothing is removed.
			String delq="DELETE FROM events WHERE timestampnumber NOT IN (SELECT timestampnumber FROM events ORDER BY timestampnumber DESC LIMIT 50);";

			SQLiteStatement delsqls = db.compileStatement(delq);

			delsqls.execute();
			delsqls.close();
		}
	}


	void InsertName(Long entryNumber, String cardName) {

		// Only rows whose entereddate equals that of the last inserted row get the name. The last
		// row is found by insertion order, as the month-first entereddate text does not sort by
		// date. cardName is trimmed first.
		String query = "UPDATE events SET cardname=? WHERE entrynumber = ? AND entereddate = (SELECT entereddate FROM events ORDER BY rowid DESC LIMIT 1);";

		SQLiteStatement sqls = db.compileStatement(query);

		sqls.bindString(1, cardName.trim());

		sqls.bindString(2, entryNumber.toString());

		sqls.execute();
		sqls.close();

	}


	void Delete(String openName,Integer type,String time,String lockName, String mac)
	{
		String query = "DELETE FROM events WHERE name=? AND type=? AND timestamp=? AND lockname=? AND mac=?;";
		SQLiteStatement sqls = db.compileStatement(query);

		sqls.bindString(1,  openName);
		sqls.bindString(2, type.toString());
		sqls.bindString(3, time);
		sqls.bindString(4, lockName);
		sqls.bindString(5, mac);

		sqls.execute();
		sqls.close();
	}


	void DeleteAll() {

		String query = "DELETE FROM events;";

		db.execSQL(query);
	}


	public int size() {

		String s = "select count(*) from events";

		Cursor mcursor = db.rawQuery(s, null);
		mcursor.moveToFirst();

		int icount = mcursor.getInt(0);
		mcursor.close();

		return icount;
	}


	HistoryResults get_earliest()
	{
		HistoryResults hr=new HistoryResults();

		// DESC makes this the row with the largest timestampnumber; DISTINCT only drops rows equal
		// in all ten columns.
		String query = "SELECT DISTINCT * FROM events ORDER BY timestampnumber DESC LIMIT 1";
		Cursor cur = db.rawQuery(query, null);

		cur.moveToFirst();


		if(cur.getCount()==0)
		{
			cur.close();
			return hr;
		}


		// Column indexes follow onCreate: column 0 (name) goes to setOpenName and column 3
		// (lockname) to setName; entereddate (7) and timestampnumber (9) are not read.
		hr.setName(cur.getString(3));
		hr.setType(cur.getInt(1));
		hr.setTime(cur.getString(2));

		hr.setOpenName(cur.getString(0));
		hr.setMac(cur.getString(4));
		hr.setEntryNumber(cur.getInt(5));
		hr.setCardName(cur.getString(6));

		hr.setFlags(cur.getInt(8));

		cur.close();

		return hr;
	}



	ArrayList<HistoryResults> GetAllEntries()
	{
		ArrayList<HistoryResults> all=new ArrayList<>();

		String query = "SELECT DISTINCT * FROM events ORDER BY timestampnumber DESC";
		Cursor cur = db.rawQuery(query, null);

		cur.moveToFirst();


		if(cur.getCount()==0)
		{
			cur.close();
			return all;
		}

		// moveToFirst has already placed the cursor on the first row, so the do-while reads it
		// before advancing and stops once moveToNext returns false.
		do
		{
			HistoryResults hr=new HistoryResults();

			hr.setName(cur.getString(3));
			hr.setType(cur.getInt(1));
			hr.setTime(cur.getString(2));

			hr.setOpenName(cur.getString(0));
			hr.setMac(cur.getString(4));
			hr.setEntryNumber(cur.getInt(5));
			hr.setCardName(cur.getString(6));

			hr.setFlags(cur.getInt(8));

			all.add(hr);
		}
		while(cur.moveToNext());

		cur.close();

		return all;
	}
}
