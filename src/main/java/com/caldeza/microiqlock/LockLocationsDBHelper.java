/*
 * Stores saved locks in a SQLite table named locations and a queue of keys to upload in a table
 * named updatekey. One writable handle, opened when the helper is built, serves every method.
 * Insert clears any queued keys for that MAC before adding the lock, while Decommission removes
 * the lock and queues a fixed key for its MAC, so the two tables hand a MAC back and forth.
 * Readers map columns by position, so the column order in onCreate must match the getters'
 * indexes.
 */
package com.caldeza.microiqlock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

class LockLocationsDBHelper extends SQLiteOpenHelper  {
    /**
     * Any change to this number runs onUpgrade or onDowngrade, and both drop every saved lock and
     * queued key.
     */
    private static final int DATABASE_VERSION = 9;
    /**
     * Field initializers run after the superclass constructor, so the database file is opened, and
     * created or migrated if needed, while the helper is being constructed.
     */
    private SQLiteDatabase db = getWritableDatabase();

    LockLocationsDBHelper(Context context, String dbname){
        super(context, dbname, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // Columns 0 to 9 here are the indexes read back in get_earliest, get and get_all; adding
        // or reordering a column means updating all three.
        db.execSQL("CREATE TABLE IF NOT EXISTS locations(lockname VARCHAR,lat DOUBLE,lon DOUBLE,mac VARCHAR, lockgroup VARCHAR, instid BINARY, auth_key BINARY, locklocation VARCHAR, norver VARCHAR, psocver VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS updatekey(auth_key VARCHAR,mac VARCHAR);");
    }

    /**
     * No migration is done: the tables are rebuilt empty whatever the old version was.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS locations");
        db.execSQL("DROP TABLE IF EXISTS updatekey");
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    void Decommission(String mac){
        SQLiteStatement st;
        // Removes every row for this MAC, whatever its name.
        st = db.compileStatement("DELETE FROM locations WHERE mac=?;");
        st.bindString(1, mac);
        st.execute();
        //Store a default key for this lock
        st = db.compileStatement("INSERT INTO updatekey VALUES(?,?);");
        String defaultkey = "0000000000000000";
        // The key is stored as the bytes of the string in the platform default charset, bound as a
        // blob.
        st.bindBlob(1, defaultkey.getBytes());
        st.bindString(2, mac);
        st.execute();
    }

    void Insert( String daname, double dlat, double dlon, String dmac, String dgroup, byte[] dinst, byte[] dauth_key, String dlocklocation, String dnorver, String dpsocver) {
        SQLiteStatement st;
        // Drops any queued keys for this MAC before saving it as a lock; a null dmac would make
        // bindString throw here.
        st = db.compileStatement("DELETE FROM updatekey WHERE mac=?;");
        st.bindString(1,dmac);
        st.execute();

        // Values bind by position to the ten columns in onCreate order; each nullable argument is
        // bound as SQL NULL, since bindString and bindBlob reject null.
        st = db.compileStatement("INSERT INTO locations VALUES(?,?,?,?,?,?,?,?,?,?);");
        if (daname==null) {
            st.bindNull(1);
        } else {
            st.bindString(1,daname);
        }
        st.bindDouble(2,dlat);
        st.bindDouble(3,dlon);
        if (dmac==null) {
            st.bindNull(4);
        } else {
            st.bindString(4,dmac);
        }

        if (dgroup==null) {
            st.bindNull(5);
        } else {
            st.bindString(5,dgroup);
        }

        if (dinst==null) {
            st.bindNull(6);
        } else {
            st.bindBlob(6, dinst);
        }

        if (dauth_key==null) {
            st.bindNull(7);
        } else {
            st.bindBlob(7, dauth_key);
        }

        if (dlocklocation == null) {
            st.bindNull(8);
        } else {
            st.bindString(8, dlocklocation);
        }

        if (dnorver == null) {
            st.bindNull(9);
        } else {
            st.bindString(9, dnorver);
        }

        if (dpsocver == null) {
            st.bindNull(10);
        } else {
            st.bindString(10, dpsocver);
        }

        st.execute();
    }

    //Insert a key into the list of keys
    void InsertKeys(String mac, byte[] key)
    {
        SQLiteStatement st;
        st = db.compileStatement("INSERT INTO updatekey VALUES(?,?);");
        // The key is stored as a blob, so DeleteKeys only matches rows whose bytes are identical.
        st.bindBlob(1, key);
        st.bindString(2, mac);
        st.execute();

    }

    void DeleteKeys(String mac, byte[] key)
    {
        SQLiteStatement st;
        st = db.compileStatement("DELETE FROM updatekey WHERE auth_key=? AND mac = ?;");
        st.bindBlob(1, key);
        st.bindString(2, mac);
        st.execute();
    }

    void Delete(String ndlockname, String ndmac){
        SQLiteStatement st;
        // Both the MAC and the name must match; neither may be null, since bindString rejects
        // null.
        st = db.compileStatement("DELETE FROM locations WHERE mac=? AND lockname=?;");
        st.bindString(1, ndmac);
        st.bindString(2, ndlockname);
        st.execute();
    }

    void UpdateName(String oldlockname, String mac, String newlockname){
        SQLiteStatement st;
        // mac is only used to select the row; the MAC itself is not changed.
        st = db.compileStatement("UPDATE locations SET lockname=? WHERE mac=? AND lockname=?;");
        st.bindString(1, newlockname);
        st.bindString(2, mac);
        st.bindString(3, oldlockname);
        st.execute();
    }

    //Get total number of locks
    public int size(){
        int count;
        // count(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even on
        // an empty table.
        Cursor tempcursor = db.rawQuery("select count(*) from locations", null);
        tempcursor.moveToFirst();
        count = tempcursor.getInt(0);
        tempcursor.close();

        return count;
    }

    //Get total number of keys to upload
    int size_keys(){
        int count;
        Cursor tempcursor = db.rawQuery("select count(*) from updatekey", null);
        tempcursor.moveToFirst();
        count = tempcursor.getInt(0);
        tempcursor.close();

        return count;
    }

    //Get the first lock's details
    LockLocationsClass get_earliest() {
        LockLocationsClass llc = new LockLocationsClass();

        // Without ORDER BY, the row returned is whichever one SQLite yields first.
        Cursor tempcursor = db.rawQuery("SELECT * FROM locations LIMIT 1", null);
        tempcursor.moveToFirst();

        //If there we no rows then return
        if(tempcursor.getCount()==0){
            tempcursor.close();
            return llc;
        }

        llc.setName(tempcursor.getString(0));
        llc.setLat(tempcursor.getDouble(1));
        llc.setLon(tempcursor.getDouble(2));
        llc.setMac(tempcursor.getString(3));
        llc.setGroup(tempcursor.getString(4));
        llc.setInstanceID(tempcursor.getBlob(5));
        llc.setLockKey(tempcursor.getBlob(6));
        llc.setLocation(tempcursor.getString(7));
        llc.setNordicVer(tempcursor.getString(8));
        llc.setPSOCVer(tempcursor.getString(9));
        tempcursor.close();
        return llc;
    }

    //Get lock details
    //@param ArrayPos position in array of the record to get
    LockLocationsClass get(int ArrayPos) {
        LockLocationsClass llc = new LockLocationsClass();

        // ArrayPos is zero-based: 0 returns the same row as get_earliest, and 3 skips three rows;
        // a position at or past size() yields no row.
        Cursor tempcursor = db.rawQuery("SELECT * FROM locations LIMIT 1 OFFSET " + ArrayPos, null);
        tempcursor.moveToFirst();

        //If there we no rows then return
        if(tempcursor.getCount()==0){
            tempcursor.close();
            return llc;
        }

        // Unlike get_earliest and get_all, this does not read the two version columns, so the
        // returned record keeps empty version strings.
        llc.setName(tempcursor.getString(0));
        llc.setLat(tempcursor.getDouble(1));
        llc.setLon(tempcursor.getDouble(2));
        llc.setMac(tempcursor.getString(3));
        llc.setGroup(tempcursor.getString(4));
        llc.setInstanceID(tempcursor.getBlob(5));
        llc.setLockKey(tempcursor.getBlob(6));
        llc.setLocation(tempcursor.getString(7));
        tempcursor.close();
        return llc;
    }

    //Get key details
    public KeyListClass get_earliest_keys() {
        KeyListClass klc = new KeyListClass();
        Cursor tempcursor = db.rawQuery("SELECT * FROM updatekey LIMIT 1", null);
        tempcursor.moveToFirst();
        // Keys are read only when a row exists; otherwise the newly built KeyListClass is returned
        // without any setter called.
        if(tempcursor.getCount()==1) {
            klc.setKey(tempcursor.getBlob(0));
            klc.setMac(tempcursor.getString(1));
            tempcursor.close();
            return klc;
        }
        tempcursor.close();
        return klc;
    }

    ArrayList<LockLocationsClass> get_all() {
        LockLocationsClass llc;
        ArrayList<LockLocationsClass> LockDetailsList = new ArrayList<>();

        Cursor tempcursor = db.rawQuery("SELECT * FROM locations", null);
        tempcursor.moveToFirst();

        //If there we no rows then return
        if(tempcursor.getCount()==0){
            tempcursor.close();
            return LockDetailsList;
        }

        // The cursor starts on the first row and advances once per pass, so getCount passes read
        // each row once.
        for(int i=0; i<tempcursor.getCount(); i++) {
            llc = new LockLocationsClass();
            llc.setName(tempcursor.getString(0));
            llc.setLat(tempcursor.getDouble(1));
            llc.setLon(tempcursor.getDouble(2));
            llc.setMac(tempcursor.getString(3));
            llc.setGroup(tempcursor.getString(4));
            llc.setInstanceID(tempcursor.getBlob(5));
            llc.setLockKey(tempcursor.getBlob(6));
            llc.setLocation(tempcursor.getString(7));
            llc.setNordicVer(tempcursor.getString(8));
            llc.setPSOCVer(tempcursor.getString(9));
            LockDetailsList.add(llc);

            tempcursor.moveToNext();
        }

        tempcursor.close();
        return LockDetailsList;
    }
}
