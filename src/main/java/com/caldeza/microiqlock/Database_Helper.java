/*
 * Syncs an app's local lock tables with a remote web service and posts lock, firmware, key, audit
 * and card-download changes back to it. Every network method follows one pattern: append an
 * endpoint name to the base URL chosen in the constructor, write a UTF-8 form-encoded body that
 * always carries user and pass, read the whole reply into one string, and parse it as JSON.
 * DoUpdateTables drives the download side. It fetches the server's per-table timestamps, then
 * calls the private fetchers ending in Net only for tables whose stored timestamp is missing or
 * different, and hands their rows to LocalTablesDBHelper. The package-level getters and
 * getLockKeys read only from that local helper, so they reflect the last successful sync.
 */
package com.caldeza.microiqlock;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the base URL, each call keeps its state in locals and opens its own connection. It
 * blocks until the reply is fully read, so on Android it has to run off the main thread.
 */
class Database_Helper
{
    /**
     * Base URL to which each method appends a PHP endpoint name; the constructor sets it from the
     * persisted "dbString" value.
     */
    private String prepend =  "https://service-a.example/lockwebservice/";

    /**
     * Log tag shared by every Log.e call in this class.
     */
    private static final String TAG = "MicroIQ_MainActivity";

    /**
     * Reads the base URL persisted under "dbString" in TinyDB. When that value is empty, it picks
     * the second service address and stores it, so later instances reuse the same URL. Changing
     * the stored "dbString" therefore redirects every request.
     */
    Database_Helper(Context c)
    {
        TinyDB tinydb = new TinyDB(c);

        if(tinydb.getString("dbString").equals(""))
        {
            prepend =  "https://service-b.example/lockwebservice/";
            tinydb.putString("dbString",prepend);
        }
        else
            prepend = tinydb.getString("dbString");
    }

    /**
     * Returns true when every table that needed refreshing was downloaded and stored, and false at
     * the first failure. The server settings are stored first, and dates_equal against the stored
     * settings decides whether anything else runs. Tables are then checked in a fixed order: lock
     * devices, groups, downloads, card users, backup card users. A table is fetched when its
     * stored timestamp is null or differs from the server's.
     */
    boolean DoUpdateTables(String user, String pass, LocalTablesDBHelper tablesDBHelper)
    {
        try {
            // Null here means the connection failed, the reply was not a JSON object, or the
            // server answered with code 2.
            InstanceSettingsClass settings  = getInstanceSettings(user, pass);

            if(settings == null)
            { //There was an issue with synchronizing database
                return false;
            }

            tablesDBHelper.InsertSettingsParameters(settings);
            // When the server dates match the stored ones, the sync ends here without downloading
            // any table.
            if(settings.dates_equal(tablesDBHelper.GetSettings()))
                return true; //ALL TABLES UPDATED

            //Lock Devices
            if(tablesDBHelper.GetSettings().getLockdevicestable() == null || !settings.getLockdevicestable().equals(tablesDBHelper.GetSettings().getLockdevicestable()))
            {
                // A failed download returns false before this table's date is recorded. The stored
                // date stays old, so the next sync retries this table, and the tables after it are
                // not checked in this pass.
                ArrayList<LockLocationsClass> locations = getLockLocationsNet(user, pass);
                if(locations == null)
                    return false;

                tablesDBHelper.InsertLockDevices(locations);
                // The new date is written only after the rows, so a failure while inserting leaves
                // the old timestamp and forces a refetch.
                tablesDBHelper.InsertSettingsLockDevices(settings.getLockdevicestable());

            }

            //Groups
            if(tablesDBHelper.GetSettings().getGroupstable() == null || !settings.getGroupstable().equals(tablesDBHelper.GetSettings().getGroupstable()))
            {
                ArrayList<LockGroupsClass> groups = getLockGroupsNet(user, pass);
                if(groups == null)
                    return false;

                tablesDBHelper.InsertLockGroups(groups);
                tablesDBHelper.InsertSettingsLockGroups(settings.getGroupstable());
            }

            //Downloads
            if(tablesDBHelper.GetSettings().getDownloadstable() == null || !settings.getDownloadstable().equals(tablesDBHelper.GetSettings().getDownloadstable()))
            {
                // The helper is passed in because the fetcher reads the stored display-items
                // setting to decide which rows to drop.
                ArrayList<CardDownloadClass> downloads = getCardUploadsNet(user, pass, tablesDBHelper);
                if(downloads == null)
                    return false;

                tablesDBHelper.InsertDownloads(downloads);
                tablesDBHelper.InsertSettingsDownloads(settings.getDownloadstable());
            }

            //Card Users
            if(tablesDBHelper.GetSettings().getCardUsertable() == null || !settings.getCardUsertable().equals(tablesDBHelper.GetSettings().getCardUsertable()))
            {
                ArrayList<CardUserClass> cardUsers = getCardCodeUserNameTableNet(user,pass);

                if(cardUsers == null)
                    return false;

                tablesDBHelper.InsertCardUsers(cardUsers);
                tablesDBHelper.InsertSettingsCardUsers(settings.getCardUsertable());
            }

            //Backup Card Users
            if(tablesDBHelper.GetSettings().getBackupCardUsertable() == null || !settings.getBackupCardUsertable().equals(tablesDBHelper.GetSettings().getBackupCardUsertable()))
            {
                // Follows the same download-then-stamp order as card users, but uses its own
                // endpoint and its own insert and timestamp methods.
                ArrayList<CardUserClass> cardUsers = getBackupCardCodeUserNameTableNet(user,pass);

                if(cardUsers == null)
                    return false;

                tablesDBHelper.InsertBackupCardUsers(cardUsers);
                tablesDBHelper.InsertSettingsBackupCardUsers(settings.getBackupCardUsertable());
            }

            return true;
        }catch(Exception ex)
        {
            // Catches every Exception, including runtime failures from the helper or a setting
            // getter, so they become a false result instead of propagating to the caller.
            Log.e(TAG,"Exception: " + ex);
        }

        return false;
    }

    /**
     * POSTs the credentials to getsettings.php and turns the reply's instance_* fields into an
     * InstanceSettingsClass. It returns null when the connection fails, when the server reports
     * code 2, or when the body is not a JSON object. A date that fails to parse is only logged,
     * and the partly filled settings are still returned.
     */
    private InstanceSettingsClass getInstanceSettings(String user, String pass)
    {
        InstanceSettingsClass results = new InstanceSettingsClass();

        URLConnection conn;
        OutputStreamWriter wr;
        BufferedReader reader = null;

        String returned_string = null, linein;

        try
        {
            String web_address = prepend + "getsettings.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            // setDoOutput allows a request body to be written; on an HTTP URL this turns the
            // request into a POST.
            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());

            // The "" + prefix turns a null user or pass into the text "null" instead of letting
            // URLEncoder.encode throw.
            wr.write("user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8")+"");
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();

            // readLine strips line breaks, so a multi-line reply is joined into one string; JSON
            // parsing tolerates this because breaks between tokens are only whitespace.
            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }

            returned_string = sb.toString();
        } catch (IOException ex)
        {
            // An I/O failure leaves returned_string null, which the check below turns into a null
            // result.
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(reader != null)
                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if(returned_string == null)
            return null;

        JSONObject jObject;

        try
        {
            jObject = new JSONObject(returned_string);

            // optInt returns 0 when code is absent, so only an explicit code 2 aborts; a reply
            // without a code carries on to field parsing.
            int code = jObject.optInt("code");

            if(code == 2)
                return null;
        }
        catch (JSONException e1)
        {
            // A non-JSON body is only printed here; the second parse below throws again and
            // returns null from its own catch.
            e1.printStackTrace();
        }

        try
        {
            jObject = new JSONObject(returned_string);

            // Every table timestamp must match this pattern exactly; Locale.US keeps the parsing
            // independent of the device's locale settings.
            java.text.DateFormat dform = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            {
                //Check for null time

                if(!jObject.optString("instance_lockdevicestable").equals("null") && !jObject.optString("instance_lockdevicestable").equals(""))
                {
                    // Reached only when the value is neither "" (what optString gives for a
                    // missing key) nor "null" (what it gives for a JSON null). A ParseException on
                    // any date skips every later field, and those keep their initial values.
                    results.setLockdevicestable(dform.parse(jObject.optString("instance_lockdevicestable")));
                }

                if(!jObject.optString("instance_groupstable").equals("null") && !jObject.optString("instance_groupstable").equals(""))
                {
                    results.setGroupstable(dform.parse(jObject.optString("instance_groupstable")));
                }

                if(!jObject.optString("instance_downloadstable").equals("null") && !jObject.optString("instance_downloadstable").equals(""))
                {
                    results.setDownloadstable(dform.parse(jObject.optString("instance_downloadstable")));
                }
                if(!jObject.optString("instance_cardusertable").equals("null") && !jObject.optString("instance_cardusertable").equals(""))
                {
                    results.setCardUsertable(dform.parse(jObject.optString("instance_cardusertable")));
                }

                if(!jObject.optString("instance_backupcardusertable").equals("null") && !jObject.optString("instance_backupcardusertable").equals(""))
                {
                    results.setBackupCardUsertable(dform.parse(jObject.optString("instance_backupcardusertable")));
                }

                if(!jObject.optString("instance_backupcardsexpiresetting").equals("null") && !jObject.optString("instance_backupcardsexpiresetting").equals(""))
                {
                    // optInt falls back to 0 when the text is not a number, so a non-numeric value
                    // still sets 0 here.
                    results.setBackupcardsexpiresetting(jObject.optInt("instance_backupcardsexpiresetting"));
                }

                if(!jObject.optString("instance_tokeyrules").equals("null") && !jObject.optString("instance_tokeyrules").equals(""))
                {
                    results.setKeyRulessetting(jObject.optString("instance_tokeyrules"));
                }

                // The hex text becomes raw bytes, two characters per byte.
                if(!jObject.optString("instance_id").equals("null") && !jObject.optString("instance_id").equals(""))
                    results.setInstanceID(hexStringToByteArray(jObject.optString("instance_id")));

                // getCardUploadsNet tests bit 0x80 of this value when filtering card operations.
                if(!jObject.optString("instance_phoneappdisplayitems").equals("null") && !jObject.optString("instance_phoneappdisplayitems").equals(""))
                    results.setPhoneAppDisplayItems(jObject.optInt("instance_phoneappdisplayitems"));
            }
        }
        catch (ParseException e)
        {
            // Date errors are not fatal: results is still returned below, holding the fields set
            // before the bad date.
            Log.e(TAG, "Parse Error. msg = "+e.getMessage());
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSON Error. msg = "+e.getMessage());
            e.printStackTrace();
            // Only this case returns null from the parsing block, because here the body is not a
            // JSON object.
            return null;
        }

        return results;
    }

    /**
     * Reads the locally stored download rows without any network call, so the result is only as
     * current as the last DoUpdateTables.
     */
    ArrayList<CardDownloadClass> getCardUploads(LocalTablesDBHelper tablesDBHelper)
    {
        return tablesDBHelper.GetDownloads();
    }

    /**
     * Fetches pending card operations from getcarduploads2.php as a JSON array of objects with
     * card_id, card_operation and card_target. It returns null on a network or JSON failure and an
     * empty list for an empty array.
     */
    private ArrayList<CardDownloadClass> getCardUploadsNet(String user, String pass, LocalTablesDBHelper tablesDBHelper)
    {
        ArrayList<CardDownloadClass> cards = new ArrayList<>();

        URLConnection conn;
        OutputStreamWriter wr;

        BufferedReader reader = null;

        String returned_string = null, linein;

        try
        {
            String web_address = prepend + "getcarduploads2.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write("user=" + URLEncoder.encode("" + user,"UTF-8") + "&pass=" + URLEncoder.encode("" + pass,"UTF-8"));
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();

            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }
            returned_string = sb.toString();
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(reader != null)
                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if(returned_string == null)
            return null;

        JSONArray jArray;
        JSONObject json_data;

        try
        {
            jArray = new JSONArray(returned_string);

            int count = jArray.length();

            for(int i=0;i<count;i++)
            {
                CardDownloadClass cdc = new CardDownloadClass();

                json_data = jArray.getJSONObject(i);

                // optString gives "" for a missing field, so a row without card_id still becomes
                // an entry with an empty ID.
                cdc.setCardID(json_data.optString("card_id"));

                cdc.setOp(json_data.optString("card_operation"));

                cdc.setTarget(json_data.optString("card_target"));

                // index is the row's position in the server array cut to its low 8 bits. For
                // example, row 300 gets 300 & 0xff = 44, so indexes repeat every 256 rows. Rows
                // skipped below still use up their index, which leaves gaps.
                cdc.index = i & 0xff;

                //if turned on and operation was d/u don't add
                if(((tablesDBHelper.GetSettings().getPhoneAppDisplayItems() & 0x80) == 0x80) && (json_data.optString("card_operation").equals("u") || json_data.optString("card_operation").equals("d")))
                {

                }
                else
                {
                    // Rows are dropped only when bit 0x80 of the stored display-items setting is
                    // set and the operation is "u" or "d". With the bit clear, every row is kept.
                    cards.add(cdc);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return cards;
    }
    /**
     * Converts hex text to bytes, high digit first. For example, "1aFF" gives {0x1A, (byte)0xFF}:
     * '1' is 1, shifted left 4 gives 0x10, and adding 'a' = 10 gives 0x1A. The input must have
     * even length, or charAt(i+1) throws StringIndexOutOfBoundsException at the last character; a
     * zero-length input gives a zero-length array.
     */
    private static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Local read only; it returns the lock records stored by the last successful sync.
     */
    ArrayList<LockLocationsClass> getLockLocations(LocalTablesDBHelper tablesDBHelper)
    {
        return tablesDBHelper.GetLockDevices();
    }

    /**
     * Downloads lock records from getlocklocations2.php. Unlike getInstanceSettings, any exception
     * during the request returns null straight away, not only an I/O one. The JSON step below
     * therefore runs only on a body that was read in full.
     */
    private ArrayList<LockLocationsClass> getLockLocationsNet(String user, String pass)
    {
        ArrayList<LockLocationsClass> lockLocations = new ArrayList<>();

        URLConnection conn;
        OutputStreamWriter wr;

        BufferedReader reader = null;

        String returned_string = null,linein;

        try
        {
            String web_address = prepend +"getlocklocations2.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write("user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8"));
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }

            returned_string = sb.toString();
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Problem with connecting:" + ex.getMessage());
            return null;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception:" + ex.getMessage());
            return null;
        }
        finally
        {
            try
            {
                if(reader != null)
                reader.close();
            } catch (Exception ex) {
                Log.e(TAG, "Reader was not closed:" + ex.getMessage());
            }
        }

        JSONArray jArray;
        JSONObject json_data;

        try
        {
            jArray = new JSONArray(returned_string);

            int count = jArray.length();

            for(int i=0;i<count;i++)
            {
                LockLocationsClass llc = new LockLocationsClass();

                json_data = jArray.getJSONObject(i);

                llc.setNordicVer(json_data.optString( "device_nordicver"));

                llc.setPSOCVer(json_data.optString("device_psocver"));

                llc.setMac(json_data.optString("device_mac"));

                // optDouble yields NaN for a missing or non-numeric coordinate.
                llc.setLat(json_data.optDouble("device_lat"));

                llc.setLon(json_data.optDouble("device_lon"));

                llc.setName(json_data.optString("device_name"));

                // A JSON null comes back from optString as the text "null" and is stored as a real
                // null; a missing key becomes "" instead.
                if(json_data.optString("device_group").equals("null"))
                    llc.setGroup(null);
                else
                    llc.setGroup(json_data.optString("device_group"));

                if(json_data.optString("device_location").equals("null"))
                    llc.setLocation(null);
                else
                    llc.setLocation(json_data.optString("device_location"));

                String tolockkey = json_data.optString("device_tolockkey");
                // A key field that is empty or matches the second case label gets a fixed key
                // built from the literal's bytes. Any other value is decoded from hex.
                switch(tolockkey)
                {
                    case "":
                    case "00000000000000000000000000000000":
                        llc.setLockKey("12345678901234567890".getBytes());
                        break;
                    default:
                        llc.setLockKey(hexStringToByteArray(json_data.optString("device_tolockkey")));
                        break;
                }

                // These bytes are the per-lock source that getLockKeys cycles through for 'I'
                // rules and for positions past the rules.
                llc.setInstanceID(hexStringToByteArray(json_data.optString("instance_id")));

                lockLocations.add(llc);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return lockLocations;
    }

    /**
     * Local read only; it returns the groups stored by the last successful sync.
     */
    ArrayList<LockGroupsClass> getLockGroups(LocalTablesDBHelper tablesDBHelper)
    {
        return tablesDBHelper.GetLockGroups();
    }

    /**
     * Fetches group_name and group_code pairs from getlockgroups.php. I/O failure and malformed
     * JSON both return null, while an empty array gives an empty list. Only IOException is caught,
     * so other exceptions reach the catch in DoUpdateTables.
     */
    private ArrayList<LockGroupsClass> getLockGroupsNet(String user, String pass)
    {
        ArrayList<LockGroupsClass> lockGroups = new ArrayList<>();

        URLConnection conn;
        OutputStreamWriter wr;

        BufferedReader reader = null;

        String returned_string = null, linein;

        try
        {
            String web_address = prepend +"getlockgroups.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write("user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8"));
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }

            returned_string = sb.toString();
        }catch (IOException ex)
        {
            Log.e(TAG, "Problem with connecting:" + ex.getMessage());
            return null;
        }finally
        {
            try
            {
                if(reader != null)
                reader.close();
            } catch (Exception ex) {
                Log.e(TAG, "Reader was not closed:" + ex.getMessage());
            }
        }

        JSONArray jArray;
        JSONObject json_data;

        try
        {
            jArray = new JSONArray(returned_string);

            int count = jArray.length();

            for(int i=0;i<count;i++)
            {
                LockGroupsClass lgc = new LockGroupsClass();

                json_data = jArray.getJSONObject(i);

                lgc.setGroupName(json_data.optString( "group_name"));

                lgc.setGroupCode(json_data.optString("group_code"));

                lockGroups.add(lgc);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }


        return lockGroups;
    }

    /**
     * Local read only; it returns the card users stored by the last successful sync.
     */
    ArrayList<CardUserClass> getCardCodeUserNameTable(LocalTablesDBHelper tablesDBHelper)
    {
        return tablesDBHelper.GetCardUsers();
    }

    /**
     * Fetches card_code, user_name and card_name rows from getcardcodeusernametable.php, with the
     * same null-on-failure rules as getLockGroupsNet.
     */
    private ArrayList<CardUserClass> getCardCodeUserNameTableNet(String user, String pass)
    {
        ArrayList<CardUserClass> cardUsers = new ArrayList<>();
        URLConnection conn;
        OutputStreamWriter wr;

        BufferedReader reader = null;

        String returned_string = null, linein;

        try
        {
            String web_address = prepend +"getcardcodeusernametable.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write("user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8"));
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }

            returned_string = sb.toString();
        }catch (IOException ex)
        {
            Log.e(TAG, "Problem with connecting:" + ex.getMessage());
            return null;
        }finally
        {
            try
            {
                if(reader != null)
                reader.close();
            } catch (Exception ex) {
                Log.e(TAG, "Reader was not closed:" + ex.getMessage());
            }
        }

        JSONArray jArray;
        JSONObject json_data;

        try
        {
            jArray = new JSONArray(returned_string);

            int count = jArray.length();

            for(int i=0;i<count;i++)
            {
                CardUserClass cuc = new CardUserClass();

                json_data = jArray.getJSONObject(i);

                cuc.setCardCode(json_data.optString( "card_code"));

                cuc.setUserName(json_data.optString("user_name"));

                cuc.setCardName(json_data.optString("card_name"));

                cardUsers.add(cuc);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return cardUsers;
    }

    /**
     * Local read only; it returns the backup card users stored by the last successful sync.
     */
    ArrayList<CardUserClass> getBackupCardCodeUserNameTable(LocalTablesDBHelper tablesDBHelper)
    {
        return tablesDBHelper.GetBackupCardUsers();
    }

    /**
     * Parses exactly like getCardCodeUserNameTableNet but calls the backup endpoint, so any change
     * to the row format has to be made in both methods.
     */
    private ArrayList<CardUserClass> getBackupCardCodeUserNameTableNet(String user, String pass)
    {
        ArrayList<CardUserClass> cardUsers = new ArrayList<>();
        URLConnection conn;
        OutputStreamWriter wr;

        BufferedReader reader = null;

        String returned_string = null, linein;

        try
        {
            String web_address = prepend +"getbackupcardcodeusernametable.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write("user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8"));
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }

            returned_string = sb.toString();
        }catch (IOException ex)
        {
            Log.e(TAG, "Problem with connecting:" + ex.getMessage());
            return null;
        }finally
        {
            try
            {
                if(reader != null)
                reader.close();
            } catch (Exception ex) {
                Log.e(TAG, "Reader was not closed:" + ex.getMessage());
            }
        }

        JSONArray jArray;
        JSONObject json_data;

        try
        {
            jArray = new JSONArray(returned_string);

            int count = jArray.length();

            for(int i=0;i<count;i++)
            {
                CardUserClass cuc = new CardUserClass();

                json_data = jArray.getJSONObject(i);

                cuc.setCardCode(json_data.optString( "card_code"));

                cuc.setUserName(json_data.optString("user_name"));

                cuc.setCardName(json_data.optString("card_name"));

                cardUsers.add(cuc);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return cardUsers;
    }

    /**
     * Sends the first 16 bytes of key as 32 lowercase hex characters to addkeytolock.php, with
     * isto set to 1 when toLock is true and 0 otherwise. It returns true only when the reply's
     * status is 1. A network failure, a non-JSON reply or any other status gives false.
     */
    boolean setLockKey(byte[] key, boolean toLock, String mac_address, String user, String pass)
    {
        URLConnection conn;
        OutputStreamWriter osw;
        BufferedReader reader = null;

        String returned_string = null, linein;

        try
        {
            String web_address = prepend + "addkeytolock.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            StringBuilder sb = new StringBuilder();

            // key must hold at least 16 bytes, or key[r] throws ArrayIndexOutOfBoundsException,
            // which the IOException catch does not handle; extra bytes are ignored. A byte of -1
            // formats as "ff" because %02x on a Byte uses its unsigned value.
            for (int r = 0; r <16; r++)
            {
                sb.append(String.format("%02x", key[r]));
            }

            conn.setDoOutput(true);

            osw = new OutputStreamWriter(conn.getOutputStream());

            // The two bodies differ only in the isto flag.
            if(toLock)
                osw.write("key=" + URLEncoder.encode(sb.toString(),"UTF-8") + "&isto=1&user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8")+"&mac_address="+URLEncoder.encode("" + mac_address,"UTF-8"));
            else
                osw.write("key=" + URLEncoder.encode(sb.toString(),"UTF-8") + "&isto=0&user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8")+"&mac_address="+URLEncoder.encode("" + mac_address,"UTF-8"));

            osw.flush();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            sb = new StringBuilder();

            while((linein = reader.readLine()) != null)
            {
                sb.append(linein);
            }

            returned_string = sb.toString();
        }catch(IOException ex)
        {
            Log.e(TAG,"The reader was not able to close.: " + ex.getMessage());
        }finally
        {
            try {
               if (reader != null )
               {
                   reader.close();
               }
              else
               {
                   Log.e(TAG, "Reader is null.");
               }
            }catch (Exception ex)
            {
                Log.e(TAG,"The reader was not able to read: " + ex.getMessage());
            }
        }

        if(returned_string == null)
            return false;

        boolean status = false;

        try
        {
            JSONObject json_data = new JSONObject(returned_string);

            // optInt gives 0 for a missing status, so only an explicit 1 counts as success.
            if(json_data.optInt("status") == 1)
                status = true;

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return status;

    }

    /**
     * Posts a new firmware version string for the lock with macAddress to one of two endpoints,
     * chosen by isNordic. It returns true only when the reply's status is 1, and false on network
     * or JSON failure.
     */
    boolean UpdateFWVersion(String newVersion, boolean isNordic, String macAddress, String user, String pass)
    {
        URLConnection conn;
        OutputStreamWriter wr;
        BufferedReader reader = null;

        String returned_string = null, linein;

        try
        {
            String web_address;
            if(isNordic)
                web_address = prepend+"updatenordicversion.php";
            else
                web_address = prepend +"updatepsocversion.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());
            // newVersion is encoded without the "" + prefix, so a null version throws
            // NullPointerException, which escapes the IOException catch.
            wr.write("ver="+URLEncoder.encode(newVersion,"UTF-8")+"&user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8")+"&mac="+URLEncoder.encode("" + macAddress,"UTF-8"));

            wr.flush();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }

            returned_string = sb.toString();
        }catch(IOException ex)
        {
            Log.e(TAG,"The reader was not able to close.: " + ex.getMessage());
        }finally
        {
            try
            {
                if(reader != null)
                reader.close();
                else
                {
                    Log.e(TAG, "Reader is null.");
                }
            }catch (Exception ex)
            {
                Log.e(TAG,"The reader was not able to read: " + ex.getMessage());
            }
        }

        if(returned_string == null)
            return false;

        boolean status = false;

        try
        {
            JSONObject json_data = new JSONObject(returned_string);
            if(json_data.optInt("status") == 1)
                status = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Posts a lock's record to addlocklocation3.php. It returns 1 on success and 1062 when the
     * server reports a duplicate on the name_instid_unique key. Every other outcome returns 0,
     * including network and JSON failures.
     */
    int setLockLocation(LockLocationsClass llc, String user, String pass)
    {
        URLConnection conn;
        OutputStreamWriter wr;

        BufferedReader reader = null;

        String returned_string = null,linein;

        try
        {
            String web_address = prepend +"addlocklocation3.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());

            // Null location and group are replaced by "" on the caller's object itself, because
            // URLEncoder.encode would throw on null; the object keeps the "" afterwards.
            if(llc.getLocation() == null)
                llc.setLocation("");

            if(llc.getGroup() == null)
                llc.setGroup("");

            // Latitude and longitude go out through Double.toString without encoding, since its
            // output never needs form escaping. mac, name and both version strings must be
            // non-null.
            wr.write("mac_address="+ URLEncoder.encode(llc.getMac(),"UTF-8")+"&lat="+Double.toString(llc.getLat())+"&lon="+Double.toString(llc.getLon()) +"&lock_name="+URLEncoder.encode(llc.getName(),"UTF-8")+"&lock_group="+URLEncoder.encode(llc.getGroup(),"UTF-8")+"&lock_location="+URLEncoder.encode(llc.getLocation(),"UTF-8")+"&norver="+URLEncoder.encode(llc.getNordicVer(),"UTF-8")+"&psocver="+URLEncoder.encode(llc.getPSOCVer(),"UTF-8")+"&user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8"));

            wr.flush();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }

            returned_string = sb.toString();
        }catch (IOException ex)
        {
            Log.e(TAG, "Error: " + ex.getMessage());
        }finally
        {
            if(reader!=null)
            {
                try
                {
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if(returned_string == null)
            return 0;

        JSONObject json_data;
        int status = 0;
        try
        {
            json_data = new JSONObject(returned_string);
            // Status 1 wins. Otherwise only code 0 combined with both substrings in "msd" gives
            // 1062, so a duplicate on any other key still returns 0.
            if(json_data.optInt("status") == 1)
                status = 1;
            else if(json_data.optInt("code") == 0)
            {
                if(json_data.optString("msd").contains("Integrity constraint violation: 1062 Duplicate entry"))
                {
                    if(json_data.optString("msd").contains("for key 'name_instid_unique'"))
                        status = 1062;
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Builds one 16-byte key from the stored key rules string, the lock's instance ID and its MAC,
     * and returns it as the only element of the list. Each rule character picks the source for the
     * key byte at the same position. 'I' takes the next instance ID byte, 'M' takes the next MAC
     * byte, and any other character leaves that byte 0.
     */
    ArrayList<byte[]> getLockKeys(LocalTablesDBHelper tablesDBHelper, LockLocationsClass lockLocation)
    {
        ArrayList<byte[]> keys = new ArrayList<>();

        InstanceSettingsClass settings = tablesDBHelper.GetSettings();

        byte[] key = new byte[16];

        // index walks the instance ID bytes and macCounter walks the MAC bytes. Both persist
        // across positions, so repeated 'I' or 'M' rules take successive bytes.
        int index = 0;
        int macCounter = 0;
        for(int i=0;i<16 ;i++)
        {
            // Example: rules "IIMM" with a 4-byte instance ID give id[0], id[1], mac[0], mac[1],
            // and positions 4 to 15 then continue with id[2], id[3], id[0] and so on. The rules
            // string must be non-null. The instance ID must be non-empty whenever an 'I' rule or a
            // position past the rules is reached.
            if(i < settings.getKeyRulessetting().length())
            {
                if(settings.getKeyRulessetting().charAt(i) == 'I')
                {
                    key[i] = lockLocation.getInstanceID()[index];
                    index++;
                }

                if(settings.getKeyRulessetting().charAt(i) == 'M')
                {
                    // A leading 01 byte keeps the six MAC bytes at indexes 1 to 6, whatever the first MAC byte is
                    byte[] address = (new BigInteger("01" + lockLocation.getMac().replace(":", ""),16)).toByteArray();
                    // The counter is incremented before the read, so the first 'M' takes
                    // address[1], the first MAC byte, and the sixth takes address[6]. The MAC must
                    // have 12 hex digits once colons are removed.
                    macCounter++;
                    key[i] = address[macCounter];
                }

                // Wraps the instance ID cursor after its last byte; with 4 bytes the cursor runs
                // 0, 1, 2, 3, 0.
                if(index >= lockLocation.getInstanceID().length)
                    index = 0;

                //Mac address has 6 bytes, that's 12 hex characters without the ':'
                if(macCounter >= lockLocation.getMac().replace(":", "").length() / 2)
                    macCounter = 0;
            }
            else
            {
                //Past the end of the key rules, fill from the instance id
                key[i] = lockLocation.getInstanceID()[index];

                if(++index >= lockLocation.getInstanceID().length)
                    index = 0;
            }
        }

        keys.add(key);

        return keys;
    }

    /**
     * Posts one history entry to addauditentry2.php with the credentials and the event's lock,
     * opener, card holder, flags and phone details. It returns true only when the reply's status
     * is 1.
     */
    boolean sendAuditEntry(HistoryMapperClass hmc, String user, String pass)
    {
        URLConnection conn;
        OutputStreamWriter wr;

        BufferedReader reader = null;

        String returned_string = null,linein;

        try
        {
            String web_address = prepend +"addauditentry2.php";

            URL url = new URL(web_address);
            conn = url.openConnection();

            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());

            // A null phone MAC is replaced by the fixed MAC text. The value is already encoded
            // here, so it is appended below without a second encode.
            String MAC = hmc.getPhoneUserMAC() == null ? URLEncoder.encode("00:00:00:00:00:00","UTF-8") : URLEncoder.encode(hmc.getPhoneUserMAC(),"UTF-8");

            // Every other getter used here must return non-null, since URLEncoder.encode and
            // toString would throw NullPointerException outside the IOException catch.
            wr.write("time="+ URLEncoder.encode(hmc.getTime(),"UTF-8")+"&user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8")+"&lock_name="+URLEncoder.encode(hmc.getName(), "UTF-8")+"&lock_mac="+URLEncoder.encode(hmc.getMac(),"UTF-8")+"&identifier_of_opening_device="+URLEncoder.encode(hmc.getOpenName(),"UTF-8")+"&type_of_opening_device="+URLEncoder.encode(hmc.getType().toString(),"UTF-8")+"&name_of_person_associated_with_the_card="+URLEncoder.encode(hmc.getCardName(),"UTF-8")+"&event_flags="+URLEncoder.encode(hmc.getFlags().toString(),"UTF-8")+"&phone_user_name="+URLEncoder.encode(hmc.getPhoneUserName(),"UTF-8")+"&phone_user_phone_number="+URLEncoder.encode(hmc.getPhoneUserPhoneNumber(),"UTF-8")+"&phone_user_imei="+URLEncoder.encode(hmc.getPhoneUserIMEI(),"UTF-8")
                    +"&phone_user_mac="+MAC+"&phone_ver="+URLEncoder.encode(hmc.getPhoneVer(),"UTF-8"));

            wr.flush();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while ((linein = reader.readLine()) != null) {
                // Append server response in string
                sb.append(linein);
            }

            returned_string = sb.toString();
        }catch(IOException ex)
        {
            Log.e(TAG,"The reader was not able to close.: " + ex.getMessage());
        }finally
        {
            try
            {
                if(reader != null)
                reader.close();
                else
                {
                    Log.e(TAG, "Reader is null.");
                }
            }catch (Exception ex)
            {
                Log.e(TAG,"The reader was not able to read: " + ex.getMessage());
            }
        }

        if(returned_string == null)
            return false;

        JSONObject json_data;
        boolean status = false;

        try
        {
            json_data = new JSONObject(returned_string);
            if(json_data.optInt("status") == 1)
                status = true;

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Asks deletecarddownload2.php to remove the pending card operation identified by card ID,
     * operation and target, the same three fields getCardUploadsNet reads. It returns true only
     * when the reply's status is 1.
     */
    boolean deleteCardDownload(CardDownloadClass cdn, String user, String pass)
    {
        URLConnection conn;
        OutputStreamWriter wr;

        BufferedReader reader = null;

        String returned_string = null,linein;

        try
        {
            String web_address = prepend +"deletecarddownload2.php";

            URL url = new URL(web_address);
            conn = url.openConnection();
            conn.setDoOutput(true);
            wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write("cardid=" + URLEncoder.encode(cdn.getCardID(),"UTF-8")+"&cardoperation="+URLEncoder.encode(cdn.getOp(),"UTF-8")+"&cardtarget="+URLEncoder.encode(cdn.getTarget(),"UTF-8")+"&user="+URLEncoder.encode("" + user,"UTF-8")+"&pass="+URLEncoder.encode("" + pass,"UTF-8"));

            wr.flush();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while((linein = reader.readLine()) != null)
            {
                sb.append(linein);
            }

            returned_string = sb.toString();

        }catch(FileNotFoundException fnf)
        {
            // FileNotFoundException has to be caught before IOException, its superclass; with HTTP
            // it is what getInputStream throws for a 404 reply.
            Log.e(TAG,"Web address wasn't found: " + fnf.getMessage());
        }catch(IOException ex)
        {
            Log.e(TAG,"Problem deleting Card Download Instructions: " + ex.getMessage());
        }finally
        {
            try
            {
                if(reader != null)
                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if(returned_string == null)
            return false;

        JSONObject jObject;

        boolean status = false;

        try
        {
            jObject = new JSONObject(returned_string);

            if(jObject.optInt("status") == 1)
                status = true;

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return status;
    }
}
