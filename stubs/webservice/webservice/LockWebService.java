// Stands in for the lock web service: the <dbString>*.php forms that Database_Helper posts, answered from one account kept in memory.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The account's login, instance settings and tables, seeded from a data file; each table carries the date of its last change. */
public class LockWebService {
    public static final String LOCKS = "lockdevicestable", GROUPS = "groupstable", DOWNLOADS = "downloadstable",
            CARD_USERS = "cardusertable", BACKUP_CARD_USERS = "backupcardusertable";
    private static final String[] TABLES = {LOCKS, GROUPS, DOWNLOADS, CARD_USERS, BACKUP_CARD_USERS};

    private final JSONObject account;
    private final Map<String, Long> dates = new HashMap<>();
    private final List<JSONObject> audits = new ArrayList<>();
    private HttpServer server;

    public LockWebService(String dataFile) throws IOException, JSONException {
        account = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (String table : TABLES)
            dates.put(table, now);
    }

    /** Listens on 127.0.0.1 at a free port; returns the address the app's dbString setting takes. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONArray table(String name) throws JSONException {
        return new JSONArray(account.getJSONArray(name).toString());
    }

    public synchronized List<JSONObject> audits() {
        return new ArrayList<>(audits);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        Object reply;
        try {
            reply = answer(path.substring(path.lastIndexOf('/') + 1), form);
        } catch (JSONException e) {
            reply = new JSONObject().toString();
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Object answer(String page, Map<String, String> form) throws JSONException {
        if (!account.getString("user").equals(form.get("user")) || !account.getString("pass").equals(form.get("pass")))
            return new JSONObject().put("code", 2).put("msg", "Wrong user name or password");
        switch (page) {
            case "getsettings.php":
                JSONObject settings = new JSONObject(account.getJSONObject("settings").toString());
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                for (String table : TABLES)
                    settings.put("instance_" + table, format.format(dates.get(table)));
                return settings;
            case "getlocklocations2.php":
                JSONArray locks = table(LOCKS);
                for (int i = 0; i < locks.length(); i++)
                    locks.getJSONObject(i).put("instance_id", account.getJSONObject("settings").getString("instance_id"));
                return locks;
            case "getlockgroups.php":
                return table(GROUPS);
            case "getcarduploads2.php":
                return table(DOWNLOADS);
            case "getcardcodeusernametable.php":
                return table(CARD_USERS);
            case "getbackupcardcodeusernametable.php":
                return table(BACKUP_CARD_USERS);
            case "addlocklocation3.php":
                return addLock(form);
            case "addkeytolock.php":
                return setOnLock(form.get("mac_address"), "1".equals(form.get("isto")) ? "device_tolockkey" : "device_fromlockkey", form.get("key"));
            case "updatenordicversion.php":
                return setOnLock(form.get("mac"), "device_nordicver", form.get("ver"));
            case "updatepsocversion.php":
                return setOnLock(form.get("mac"), "device_psocver", form.get("ver"));
            case "addauditentry2.php":
                form.remove("user");
                form.remove("pass");
                audits.add(new JSONObject(form));
                return done();
            case "deletecarddownload2.php":
                JSONArray downloads = account.getJSONArray(DOWNLOADS);
                for (int i = downloads.length() - 1; i >= 0; i--) {
                    JSONObject op = downloads.getJSONObject(i);
                    if (op.getString("card_id").equals(form.get("cardid")) && op.getString("card_operation").equals(form.get("cardoperation"))
                            && op.getString("card_target").equals(form.get("cardtarget"))) {
                        downloads.remove(i);
                        changed(DOWNLOADS);
                    }
                }
                return done();
            default:
                return null;
        }
    }

    /** Adds the lock or updates the one with its address; a lock name is unique in the instance, as the database's key name_instid_unique keeps it. */
    private JSONObject addLock(Map<String, String> form) throws JSONException {
        String mac = form.get("mac_address"), name = form.get("lock_name");
        JSONObject lock = find(mac);
        JSONArray locks = account.getJSONArray(LOCKS);
        for (int i = 0; i < locks.length(); i++)
            if (locks.getJSONObject(i).getString("device_name").equals(name) && locks.getJSONObject(i) != lock)
                return new JSONObject().put("code", 0).put("msd", "SQLSTATE[23000]: Integrity constraint violation: 1062 Duplicate entry '"
                        + name + "-" + account.getJSONObject("settings").getString("instance_id") + "' for key 'name_instid_unique'");
        if (lock == null) {
            lock = new JSONObject().put("device_mac", mac).put("device_tolockkey", "").put("device_nordicver", "").put("device_psocver", "");
            locks.put(lock);
        }
        lock.put("device_name", name).put("device_group", form.get("lock_group")).put("device_location", form.get("lock_location"));
        for (String coordinate : new String[]{"lat", "lon"}) {
            double value = Double.parseDouble(form.get(coordinate));
            lock.put("device_" + coordinate, Double.isNaN(value) ? JSONObject.NULL : value);
        }
        // A lock that reports no version keeps the one it had.
        if (!form.get("norver").isEmpty())
            lock.put("device_nordicver", form.get("norver"));
        if (!form.get("psocver").isEmpty())
            lock.put("device_psocver", form.get("psocver"));
        changed(LOCKS);
        return done();
    }

    private JSONObject setOnLock(String mac, String field, String value) throws JSONException {
        JSONObject lock = find(mac);
        if (lock == null)
            return new JSONObject().put("status", 0).put("msg", "No lock with address " + mac);
        lock.put(field, value);
        changed(LOCKS);
        return done();
    }

    private JSONObject find(String mac) throws JSONException {
        JSONArray locks = account.getJSONArray(LOCKS);
        for (int i = 0; i < locks.length(); i++)
            if (locks.getJSONObject(i).getString("device_mac").equalsIgnoreCase(mac))
                return locks.getJSONObject(i);
        return null;
    }

    /** A table's date moves on each change, at least a second, so an app that fetched it sees a new date. */
    private void changed(String table) {
        dates.put(table, Math.max(System.currentTimeMillis() / 1000 * 1000, dates.get(table) + 1000));
    }

    private static JSONObject done() throws JSONException {
        return new JSONObject().put("status", 1);
    }
}
