/*
 * Keeps the app's local SQLite copy of lock devices, lock groups, pending card downloads, card
 * users and backup card users, plus one settings row holding a timestamp per table and some
 * instance settings. The constructor opens a single writable database kept in a field that every
 * method uses. The list Insert methods replace a whole table (delete all rows, then insert each
 * element), and the matching Get methods read it back in full, mapping columns by position.
 * Settings go through GetSettings, which writes a default row when the table is empty; the other
 * settings methods only update that row in place.
 */
package com.caldeza.microiqlock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class LocalTablesDBHelper extends SQLiteOpenHelper {
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the next open,
     * and both drop and recreate every table, so all locally stored data is lost.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String TAG = "LocalTablesDBHelper";
    /**
     * Opened once in the constructor and shared by every method below; none of them opens or
     * closes it again.
     */
    private SQLiteDatabase db;

    LocalTablesDBHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        // getWritableDatabase creates the file and runs onCreate, or onUpgrade/onDowngrade on a
        // version mismatch, before any method touches a table, so constructing the helper does
        // disk work on the calling thread.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order is a contract: GetSettings reads by index 0 to 9 and InsertSettings binds 1
        // to 10. The five table timestamps sit at 0 to 4 as text in the pattern yyyy-MM-dd
        // HH:mm:ss, the expiry setting at 5, the two lock-settings strings at 6 and 7, display
        // items at 8 and the instance id at 9.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings(" +
                "lockdevicestable DATETIME," +
                "groupstable DATETIME," +
                "downloadstable DATETIME," +
                "cardusertable DATETIME," +
                "backupcardusertable DATETIME," +
                "backupcardsexpiresetting INTEGER," +
                "tolocksettings VARCHAR," +
                "fromlocksettings VARCHAR," +
                "phoneappdisplayitems INTEGER," +
                "instanceid BINARY" +
                ");");
        // Every insert here binds all ten values positionally and GetLockDevices reads them by
        // index 0 to 9, so a new column has to go at the end and into every bind list and read. A
        // missing latitude or longitude is stored as NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS lockdevicestable(" +
                "device_name VARCHAR," +
                "device_group VARCHAR," +
                "device_mac VARCHAR," +
                "device_lat DOUBLE," +
                "device_lon DOUBLE," +
                "instance_id BINARY," +
                "auth_key BINARY," +
                "device_location VARCHAR," +
                "nor_ver VARCHAR," +
                "psoc_ver VARCHAR" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS groupstable(" +
                "groupname VARCHAR," +
                "groupcode VARCHAR" +
                ");");
        // There is no key column; RemoveFromDownloads identifies rows by matching all three
        // values.
        db.execSQL("CREATE TABLE IF NOT EXISTS downloadstable(" +
                "cardid VARCHAR," +
                "cardoperation VARCHAR," +
                "cardtarget VARCHAR" +
                ");");
        // Shares its layout with backupcardusertable, so both are read and written by code of the
        // same shape.
        db.execSQL("CREATE TABLE IF NOT EXISTS cardusertable(" +
                "cardcode VARCHAR," +
                "username VARCHAR," +
                "cardname VARCHAR" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS backupcardusertable(" +
                "cardcode VARCHAR," +
                "username VARCHAR," +
                "cardname VARCHAR" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table whatever oldVersion is, so any version change discards all locks,
        // groups, downloads, users and settings; the next GetSettings writes a fresh default row.
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS lockdevicestable");
        db.execSQL("DROP TABLE IF EXISTS groupstable");
        db.execSQL("DROP TABLE IF EXISTS downloadstable");
        db.execSQL("DROP TABLE IF EXISTS cardusertable");
        db.execSQL("DROP TABLE IF EXISTS backupcardusertable");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delegating replaces SQLiteOpenHelper's default onDowngrade, which throws, so opening
        // with a lower version also resets the database instead of failing.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Every UPDATE below has no WHERE clause and changes every row. This relies on settings
     * holding at most one row. With no row present, GetSettings first writes the default row. Any
     * exception is logged and swallowed, so earlier UPDATEs stay applied.
     */
    void InsertSettingsParameters(InstanceSettingsClass inst) {
        try {
            // IF NOT EXISTS makes this a no-op once onCreate has built the table, so this column
            // list does not change an existing table.
            db.execSQL("CREATE TABLE IF NOT EXISTS settings(" +
                    "lockdevicestable DATETIME," +
                    "groupstable DATETIME," +
                    "downloadstable DATETIME," +
                    "cardusertable DATETIME," +
                    "backupcardusertable DATETIME," +
                    "backupcardsexpiresetting INTEGER," +
                    "locksettings VARCHAR," +
                    "phoneappdisplayitems INTEGER," +
                    "instanceid BINARY);");
            GetSettings();
            SQLiteStatement statement = db.compileStatement("UPDATE settings SET phoneappdisplayitems=?;");
            // Null values are written as SQL NULL; unboxing a null Integer into bindLong would
            // throw instead.
            if (inst.getPhoneAppDisplayItems() == null)
                statement.bindNull(1);
            else
                statement.bindLong(1, inst.getPhoneAppDisplayItems());
            statement.execute();
            statement = db.compileStatement("UPDATE settings SET backupcardsexpiresetting=?;");
            if (inst.getBackupcardsexpiresetting() == null)
                statement.bindNull(1);
            else
                statement.bindLong(1, inst.getBackupcardsexpiresetting());
            statement.execute();
            // Only tolocksettings is written here; fromlocksettings keeps whatever the default row
            // put there.
            statement = db.compileStatement("UPDATE settings SET tolocksettings=?;");
            if (inst.getKeyRulessetting() == null)
                statement.bindNull(1);
            else
                statement.bindString(1, inst.getKeyRulessetting());
            statement.execute();
            statement = db.compileStatement("UPDATE settings SET instanceid=?;");
            if (inst.getInstanceID() == null)
                statement.bindNull(1);
            else
                statement.bindBlob(1, inst.getInstanceID());
            statement.execute();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Resets settings to exactly one row built from a fresh InstanceSettingsClass, deleting first
     * so the UPDATE-only setters keep changing a single row. The five timestamps and the instance
     * id are bound NULL, and parameter 8 (fromlocksettings) is left unbound, which SQLite stores
     * as NULL.
     */
    private void InsertSettings(InstanceSettingsClass inst) {
        db.execSQL("DELETE FROM settings;");
        SQLiteStatement statement = db.compileStatement("INSERT INTO settings VALUES(?,?,?,?,?,?,?,?,?,?);");
        statement.bindNull(1);
        statement.bindNull(2);
        statement.bindNull(3);
        statement.bindNull(4);
        statement.bindNull(5);
        // Requires the new object's expiry and display-item values to be non-null because they are
        // unboxed to long, and its key rules string to be non-null because bindString rejects
        // null.
        statement.bindLong(6, inst.getBackupcardsexpiresetting());
        statement.bindString(7, inst.getKeyRulessetting());
        statement.bindLong(9, inst.getPhoneAppDisplayItems());
        statement.bindNull(10);
        statement.execute();
    }

    /**
     * Records when the lockdevicestable copy was refreshed, as text in the device's default time
     * zone, so GetSettings can parse it back with the same pattern; null clears it. Milliseconds
     * are dropped, so a time of 12:00:00.750 reads back as 12:00:00.000. With no settings row yet,
     * nothing changes.
     */
    void InsertSettingsLockDevices(Date d) {
        try {
            SQLiteStatement statement = db.compileStatement("UPDATE settings SET lockdevicestable=?;");
            if (d == null)
                statement.bindNull(1);
            else
                statement.bindString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d));
            statement.execute();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Same as InsertSettingsLockDevices but stamps the groupstable column.
     */
    void InsertSettingsLockGroups(Date d) {
        try {
            SQLiteStatement statement = db.compileStatement("UPDATE settings SET groupstable=?;");
            if (d == null)
                statement.bindNull(1);
            else
                statement.bindString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d));
            statement.execute();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Same as InsertSettingsLockDevices but stamps the downloadstable column.
     */
    void InsertSettingsDownloads(Date d) {
        try {
            SQLiteStatement statement = db.compileStatement("UPDATE settings SET downloadstable=?;");
            if (d == null)
                statement.bindNull(1);
            else
                statement.bindString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d));
            statement.execute();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Same as InsertSettingsLockDevices but stamps the cardusertable column.
     */
    void InsertSettingsCardUsers(Date d) {
        try {
            SQLiteStatement statement = db.compileStatement("UPDATE settings SET cardusertable=?;");
            if (d == null)
                statement.bindNull(1);
            else
                statement.bindString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d));
            statement.execute();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Same as InsertSettingsLockDevices but stamps the backupcardusertable column.
     */
    void InsertSettingsBackupCardUsers(Date d) {
        try {
            SQLiteStatement statement = db.compileStatement("UPDATE settings SET backupcardusertable=?;");
            if (d == null)
                statement.bindNull(1);
            else
                statement.bindString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d));
            statement.execute();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns every row in table order as a new list, or an empty list for an empty table. The
     * loop is bounded by getCount and steps with moveToNext, so moveToFirst's return value is not
     * needed.
     */
    ArrayList<LockLocationsClass> GetLockDevices() {
        ArrayList<LockLocationsClass> list = new ArrayList<LockLocationsClass>();
        Cursor cr = db.rawQuery("SELECT * FROM lockdevicestable", null);
        cr.moveToFirst();
        for (int i = 0; i < cr.getCount(); i++) {
            LockLocationsClass llc = new LockLocationsClass();
            llc.setName(cr.getString(0));
            if (cr.getType(1) == Cursor.FIELD_TYPE_NULL)
                llc.setGroup(null);
            else
                llc.setGroup(cr.getString(1));
            llc.setMac(cr.getString(2));
            // NULL coordinates become NaN, the same sentinel InsertLockDevices turns back into
            // NULL, so a read-then-write round trip keeps them missing.
            if (cr.getType(3) == Cursor.FIELD_TYPE_NULL)
                llc.setLat(Double.NaN);
            else
                llc.setLat(cr.getDouble(3));
            if (cr.getType(4) == Cursor.FIELD_TYPE_NULL)
                llc.setLon(Double.NaN);
            else
                llc.setLon(cr.getDouble(4));
            llc.setInstanceID(cr.getBlob(5));
            llc.setLockKey(cr.getBlob(6));
            llc.setLocation(cr.getString(7));
            llc.setNordicVer(cr.getString(8));
            llc.setPSOCVer(cr.getString(9));

            cr.moveToNext();
            list.add(llc);
        }
        cr.close();
        return list;
    }

    /**
     * Returns the first row whose device_mac equals mac, or null when there is none; further rows
     * with the same MAC are ignored. Fields are mapped exactly as in the list version.
     */
    LockLocationsClass GetLockDevices(String mac) {
        Cursor cr = db.rawQuery("SELECT * FROM lockdevicestable WHERE device_mac=?", new String[]{mac});
        cr.moveToFirst();
        if (cr.getCount() > 0) {
            LockLocationsClass llc = new LockLocationsClass();
            llc.setName(cr.getString(0));
            if (cr.getType(1) == Cursor.FIELD_TYPE_NULL)
                llc.setGroup(null);
            else
                llc.setGroup(cr.getString(1));
            llc.setMac(cr.getString(2));
            if (cr.getType(3) == Cursor.FIELD_TYPE_NULL)
                llc.setLat(Double.NaN);
            else
                llc.setLat(cr.getDouble(3));
            if (cr.getType(4) == Cursor.FIELD_TYPE_NULL)
                llc.setLon(Double.NaN);
            else
                llc.setLon(cr.getDouble(4));
            llc.setInstanceID(cr.getBlob(5));
            llc.setLockKey(cr.getBlob(6));
            llc.setLocation(cr.getString(7));
            llc.setNordicVer(cr.getString(8));
            llc.setPSOCVer(cr.getString(9));

            cr.close();
            return llc;
        } else {
            cr.close();
            return null;
        }
    }

    /**
     * Replaces the whole table with list. The delete and each insert run as separate statements,
     * so an exception part way leaves only the rows inserted so far. Name and MAC must be non-null
     * for bindString, and instance id and lock key must be non-null for bindBlob.
     */
    void InsertLockDevices(ArrayList<LockLocationsClass> list) {
        db.execSQL("DELETE FROM lockdevicestable;");
        for (LockLocationsClass tempLoc : list) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO lockdevicestable VALUES(?,?,?,?,?,?,?,?,?,?);");
            statement.bindString(1, tempLoc.getName());
            if (tempLoc.getGroup() == null)
                statement.bindNull(2);
            else
                statement.bindString(2, tempLoc.getGroup());
            statement.bindString(3, tempLoc.getMac());
            if (Double.isNaN(tempLoc.getLat()))
                statement.bindNull(4);
            else
                statement.bindDouble(4, tempLoc.getLat());
            if (Double.isNaN(tempLoc.getLon()))
                statement.bindNull(5);
            else
                statement.bindDouble(5, tempLoc.getLon());
            statement.bindBlob(6, tempLoc.getInstanceID());
            statement.bindBlob(7, tempLoc.getLockKey());
            if (tempLoc.getLocation() == null)
                statement.bindNull(8);
            else
                statement.bindString(8, tempLoc.getLocation());
            if (tempLoc.getNordicVer() == null)
                statement.bindNull(9);
            else
                statement.bindString(9, tempLoc.getNordicVer());
            if (tempLoc.getPSOCVer() == null)
                statement.bindNull(10);
            else
                statement.bindString(10, tempLoc.getPSOCVer());
            statement.execute();
        }
    }

    /**
     * Returns all groups in table order, or an empty list when the table is empty.
     */
    ArrayList<LockGroupsClass> GetLockGroups() {
        ArrayList<LockGroupsClass> list = new ArrayList<LockGroupsClass>();
        Cursor cr = db.rawQuery("SELECT * FROM groupstable", null);
        cr.moveToFirst();
        for (int i = 0; i < cr.getCount(); i++) {
            LockGroupsClass lgc = new LockGroupsClass();
            lgc.setGroupName(cr.getString(0));
            lgc.setGroupCode(cr.getString(1));

            cr.moveToNext();
            list.add(lgc);
        }
        cr.close();
        return list;
    }

    /**
     * Replaces the whole table with list; each group's name and code must be non-null for
     * bindString.
     */
    void InsertLockGroups(ArrayList<LockGroupsClass> list) {
        db.execSQL("DELETE FROM groupstable;");
        for (LockGroupsClass lgc : list) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO groupstable VALUES(?,?);");
            statement.bindString(1, lgc.getGroupName());
            statement.bindString(2, lgc.getGroupCode());
            statement.execute();
        }
    }

    /**
     * Returns all pending downloads in table order and tags each with its position.
     */
    ArrayList<CardDownloadClass> GetDownloads() {
        ArrayList<CardDownloadClass> list = new ArrayList<CardDownloadClass>();
        Cursor cr = db.rawQuery("SELECT * FROM downloadstable", null);
        cr.moveToFirst();
        for (int i = 0; i < cr.getCount(); i++) {
            CardDownloadClass cdc = new CardDownloadClass();
            cdc.setCardID(cr.getString(0));
            cdc.setOp(cr.getString(1));
            cdc.setTarget(cr.getString(2));
            // Keeps only the low eight bits of the row position, so the tag wraps every 256 rows:
            // position 255 gives 255, 256 gives 0 and 300 gives 44.
            cdc.index = i & 0xFF;
            cr.moveToNext();
            list.add(cdc);
        }
        cr.close();
        return list;
    }

    /**
     * Deletes every row whose three columns all equal the given values, so duplicates go together
     * and a non-matching entry changes nothing. All three values must be non-null for bindString.
     */
    void RemoveFromDownloads(CardDownloadClass cdc) {
        SQLiteStatement statement = db.compileStatement("DELETE FROM downloadstable WHERE cardid=? AND cardoperation=? AND cardtarget=?;");
        statement.bindString(1, cdc.getCardID());
        statement.bindString(2, cdc.getOp());
        statement.bindString(3, cdc.getTarget());
        statement.execute();
    }

    /**
     * Replaces the whole download queue with list; each card id, operation and target must be
     * non-null.
     */
    void InsertDownloads(ArrayList<CardDownloadClass> list) {
        db.execSQL("DELETE FROM downloadstable;");
        for (CardDownloadClass cdc : list) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO downloadstable VALUES(?,?,?);");
            statement.bindString(1, cdc.getCardID());
            statement.bindString(2, cdc.getOp());
            statement.bindString(3, cdc.getTarget());
            statement.execute();
        }
    }

    /**
     * Returns all card users in table order, or an empty list when there are none.
     */
    ArrayList<CardUserClass> GetCardUsers() {
        ArrayList<CardUserClass> list = new ArrayList<CardUserClass>();
        Cursor cr = db.rawQuery("SELECT * FROM cardusertable", null);
        cr.moveToFirst();
        for (int i = 0; i < cr.getCount(); i++) {
            CardUserClass cuc = new CardUserClass();
            cuc.setCardCode(cr.getString(0));
            cuc.setUserName(cr.getString(1));
            cuc.setCardName(cr.getString(2));
            cr.moveToNext();
            list.add(cuc);
        }
        cr.close();
        return list;
    }

    /**
     * Replaces the whole table with list; code, user name and card name must each be non-null.
     */
    void InsertCardUsers(ArrayList<CardUserClass> list) {
        db.execSQL("DELETE FROM cardusertable;");
        for (CardUserClass cuc : list) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO cardusertable VALUES(?,?,?);");
            statement.bindString(1, cuc.getCardCode());
            statement.bindString(2, cuc.getUserName());
            statement.bindString(3, cuc.getCardName());
            statement.execute();
        }
    }

    /**
     * Same mapping as GetCardUsers, applied to the backup table.
     */
    ArrayList<CardUserClass> GetBackupCardUsers() {
        ArrayList<CardUserClass> list = new ArrayList<CardUserClass>();
        Cursor cr = db.rawQuery("SELECT * FROM backupcardusertable", null);
        cr.moveToFirst();
        for (int i = 0; i < cr.getCount(); i++) {
            CardUserClass cuc = new CardUserClass();
            cuc.setCardCode(cr.getString(0));
            cuc.setUserName(cr.getString(1));
            cuc.setCardName(cr.getString(2));
            cr.moveToNext();
            list.add(cuc);
        }
        cr.close();
        return list;
    }

    /**
     * Same as InsertCardUsers but replaces the backup table.
     */
    void InsertBackupCardUsers(ArrayList<CardUserClass> list) {
        db.execSQL("DELETE FROM backupcardusertable;");
        for (CardUserClass cuc : list) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO backupcardusertable VALUES(?,?,?);");
            statement.bindString(1, cuc.getCardCode());
            statement.bindString(2, cuc.getUserName());
            statement.bindString(3, cuc.getCardName());
            statement.execute();
        }
    }

    /**
     * Deletes every row with this MAC; an unknown MAC leaves the table unchanged.
     */
    void DecommissionLock(String mac) {
        SQLiteStatement statement = db.compileStatement("DELETE FROM lockdevicestable WHERE device_mac=?;");
        statement.bindString(1, mac);
        statement.execute();
    }

    /**
     * Upserts one lock keyed by MAC: when a row with that MAC exists, every such row is updated in
     * place with the other nine fields; otherwise a new row is added. Unlike InsertLockDevices,
     * null name, group, MAC, instance id and key are bound as NULL instead of throwing.
     */
    void PutLockInLocalDB(LockLocationsClass llcTemp) {
        String SQLCommand = "SELECT * FROM lockdevicestable WHERE device_mac=?";

        Cursor cursor = db.rawQuery(SQLCommand, new String[]{String.valueOf(llcTemp.getMac())});
        if ((cursor != null) && (cursor.moveToFirst())) {
            SQLiteStatement updateStatement = db.compileStatement(
                    "UPDATE lockdevicestable SET device_name=?,device_group=?,device_lat=?,device_lon=?,instance_id=?,auth_key=?,device_location=?," +
                            "nor_ver=?,psoc_ver=? WHERE device_mac=?;");
            if (llcTemp.getName() == null)
                updateStatement.bindNull(1);
            else
                updateStatement.bindString(1, llcTemp.getName());

            if (llcTemp.getGroup() == null)
                updateStatement.bindNull(2);
            else
                updateStatement.bindString(2, llcTemp.getGroup());

            updateStatement.bindDouble(3, llcTemp.getLat());
            updateStatement.bindDouble(4, llcTemp.getLon());

            if (llcTemp.getInstanceID() == null)
                updateStatement.bindNull(5);
            else
                updateStatement.bindBlob(5, llcTemp.getInstanceID());
            if (llcTemp.getLockKey() == null)
                updateStatement.bindNull(6);
            else
                updateStatement.bindBlob(6, llcTemp.getLockKey());

            if (llcTemp.getLocation() == null)
                updateStatement.bindNull(7);
            else
                updateStatement.bindString(7, llcTemp.getLocation());

            if (llcTemp.getNordicVer() == null)
                updateStatement.bindNull(8);
            else
                updateStatement.bindString(8, llcTemp.getNordicVer());
            if (llcTemp.getPSOCVer() == null)
                updateStatement.bindNull(9);
            else
                updateStatement.bindString(9, llcTemp.getPSOCVer());

            if (llcTemp.getMac() == null)
                updateStatement.bindNull(10);
            else
                updateStatement.bindString(10, llcTemp.getMac());

            updateStatement.execute();
            // Closed on this path because the method returns right after and the cursor is not
            // used again.
            cursor.close();
        } else {
            SQLiteStatement statement = db.compileStatement("INSERT INTO lockdevicestable VALUES(?,?,?,?,?,?,?,?,?,?);");

            if (llcTemp.getName() == null)
                statement.bindNull(1);
            else
                statement.bindString(1, llcTemp.getName());

            if (llcTemp.getGroup() == null)
                statement.bindNull(2);
            else
                statement.bindString(2, llcTemp.getGroup());

            if (llcTemp.getMac() == null)
                statement.bindNull(3);
            else
                statement.bindString(3, llcTemp.getMac());

            statement.bindDouble(4, llcTemp.getLat());
            statement.bindDouble(5, llcTemp.getLon());

            if (llcTemp.getInstanceID() == null)
                statement.bindNull(6);
            else
                statement.bindBlob(6, llcTemp.getInstanceID());
            if (llcTemp.getLockKey() == null)
                statement.bindNull(7);
            else
                statement.bindBlob(7, llcTemp.getLockKey());

            if (llcTemp.getLocation() == null)
                statement.bindNull(8);
            else
                statement.bindString(8, llcTemp.getLocation());

            if (llcTemp.getNordicVer() == null)
                statement.bindNull(9);
            else
                statement.bindString(9, llcTemp.getNordicVer());
            if (llcTemp.getPSOCVer() == null)
                statement.bindNull(10);
            else
                statement.bindString(10, llcTemp.getPSOCVer());
            statement.execute();
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads the first settings row, writing the default row first when the table is empty, and
     * turns each stored timestamp text back into a Date with the pattern the setters use. When a
     * timestamp fails to parse, the error is logged and the partly filled object is returned, with
     * every field after the failing one left at its default.
     */
    InstanceSettingsClass GetSettings() {
        InstanceSettingsClass out = new InstanceSettingsClass();

        // LIMIT 1 makes the result independent of any extra rows the table might hold.
        Cursor cr = db.rawQuery("SELECT * FROM settings LIMIT 1", null);
        cr.moveToFirst();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (cr.getCount() == 0) {
            InsertSettings(out);
            cr.close();
            // Re-queries because the first cursor was built on the empty table and would not see
            // the row just inserted.
            cr = db.rawQuery("SELECT * FROM settings LIMIT 1", null);
            cr.moveToFirst();
        }
        try {
            if (cr.getString(0) == null)
                out.setLockdevicestable(null);
            else
                out.setLockdevicestable(sdf.parse(cr.getString(0)));
            if (cr.getString(1) == null)
                out.setGroupstable(null);
            else
                out.setGroupstable(sdf.parse(cr.getString(1)));
            if (cr.getString(2) == null)
                out.setDownloadstable(null);
            else
                out.setDownloadstable(sdf.parse(cr.getString(2)));
            if (cr.getString(3) == null)
                out.setCardUsertable(null);
            else
                out.setCardUsertable(sdf.parse(cr.getString(3)));
            if (cr.getString(4) == null)
                out.setBackupCardUsertable(null);
            else
                out.setBackupCardUsertable(sdf.parse(cr.getString(4)));
            // getInt on a NULL column gives 0, so a missing expiry setting reads as 0.
            out.setBackupcardsexpiresetting(cr.getInt(5));
            if (cr.getString(6) == null)
                out.setKeyRulessetting(null);
            else
                out.setKeyRulessetting(cr.getString(6));

            // Index 8 skips fromlocksettings at 7, which this method never reads.
            out.setPhoneAppDisplayItems(cr.getInt(8));
            if (cr.getBlob(9) == null)
                out.setInstanceID(null);
            else
                out.setInstanceID(cr.getBlob(9));

            cr.close();
        } catch (ParseException e) {
            Log.e(TAG, "Parsing ISO8601 datetime failed", e);
        }
        return out;
    }

}
