/*
 * Keeps a local SQLite table of pending card operations, each row holding a card id, an operation
 * and a target string. The constructor opens the writable database once, and every method reuses
 * that handle. Insert and Delete add and remove rows by exact match of all three strings, Contains
 * tests for a match, size counts the rows, and get_earliest hands back one row as a
 * CardDownloadClass.
 */
package com.caldeza.microiqlock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

class CardUploadsDBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;
	private SQLiteDatabase db;


	CardUploadsDBHelper(Context ctx,String dbName) {

		super(ctx, dbName, null, DATABASE_VERSION);
		// Opening the database here runs onCreate on a new file, or onUpgrade/onDowngrade when the
		// stored version differs from DATABASE_VERSION, before any query method can use db.
		db = getWritableDatabase();

	}


	@Override
	public void onCreate(SQLiteDatabase database) {

		String query = "CREATE TABLE IF NOT EXISTS carduploads(cardid VARCHAR,cardoperation VARCHAR,cardtarget VARCHAR);";
		database.execSQL(query);
	}


	@Override
	public void onUpgrade(SQLiteDatabase database, int old_version, int new_version) {

		String query = "DROP TABLE IF EXISTS locations";
		database.execSQL(query);

		// The table is recreated with IF NOT EXISTS, so running this on a database that already
		// holds carduploads leaves its rows in place.
		onCreate(database);
	}


	@Override
	public void onDowngrade(SQLiteDatabase database, int old_version, int new_version) {
		onUpgrade(database, old_version, new_version);

	}


	boolean Contains(CardDownloadClass cdc)
	{
		String s = "SELECT count(*) FROM carduploads WHERE cardid=? AND cardoperation=? AND cardtarget=?;";

		SQLiteStatement sqls = db.compileStatement(s);

		sqls.bindString(1, cdc.getCardID());
		sqls.bindString(2, cdc.getOp());
		sqls.bindString(3, cdc.getTarget());

		// count(*) counts duplicates too, so two identical rows give 2 and still return true;
		// bindString throws an IllegalArgumentException if a getter returns null.
		long i=sqls.simpleQueryForLong();
		sqls.close();

		return (i>0);
	}


	void Insert(String cardID,String operation,String target)
	{
		String s = "INSERT INTO carduploads VALUES(?,?,?);";

		SQLiteStatement sqls = db.compileStatement(s);

		sqls.bindString(1, cardID);
		sqls.bindString(2, operation);
		sqls.bindString(3, target);

		sqls.execute();
		sqls.close();

	}


	void Delete(String cardID,String operation,String target)
	{
		String query = "DELETE FROM carduploads WHERE cardid=? AND cardoperation=? AND cardtarget=?;";
		SQLiteStatement sqls = db.compileStatement(query);

		sqls.bindString(1, cardID);
		sqls.bindString(2, operation);
		sqls.bindString(3, target);

		sqls.execute();
		sqls.close();
	}


	public int size() {

		String s = "select count(*) from carduploads";

		Cursor mcursor = db.rawQuery(s, null);
		mcursor.moveToFirst();

		int icount = mcursor.getInt(0);
		mcursor.close();

		return icount;
	}


	CardDownloadClass get_earliest()
	{
		CardDownloadClass cdc=new CardDownloadClass();
		// With no ORDER BY, SQLite decides which row comes first; on an empty table the freshly
		// constructed object is returned unfilled.
		String query = "SELECT * FROM carduploads LIMIT 1";

		Cursor cur = db.rawQuery(query, null);

		cur.moveToFirst();

		if(cur.getCount()==0)
		{
			cur.close();
			return cdc;
		}

		cdc.setCardID(cur.getString(0));
		cdc.setOp(cur.getString(1));
		cdc.setTarget(cur.getString(2));

		cdc.index = 0;

		cur.close();
		return cdc;
	}
}
