package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the game's server, which can't be had: answers the POSTs to
 * https://host/2760/NAME.php (form parameters in, the reply each caller parses) on 127.0.0.1 only.
 * Accounts, global variables and the casino come from gameserver.json, the loaders' rows from
 * loaders.json (both beside this file); changes stay in memory.
 */
public class GameServer {
    private final HttpServer http;
    private final JSONObject data, loaders, casino;
    private final JSONArray players;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Set<String> replaced = new HashSet<>();
    private final Random random = new Random();
    private final Map<String, Integer> requests = new HashMap<>();
    /** Bodies a test sets as the reply to NAME.php, in place of the stand-in's own. */
    public final Map<String, String> replies = new java.util.concurrent.ConcurrentHashMap<>();
    /** Seconds the stand-in's clock runs ahead of the device's. */
    public volatile long clockSkew;

    /** Not signed in, or a request refused: answered with 403. */
    private static class Denied extends RuntimeException {
    }

    public GameServer(int port) throws IOException, JSONException {
        data = read("/gameserver.json");
        loaders = read("/loaders.json");
        casino = data.getJSONObject("casino");
        players = data.getJSONArray("players");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/2760/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The live state from gameserver.json (config, players, casino), which a test may change. */
    public JSONObject data() {
        return data;
    }

    /** The loaders' live tables (loaders.json); a table taken out answers 404. */
    public JSONObject loaders() {
        return loaders;
    }

    /** How many requests NAME.php got. */
    public synchronized int requests(String name) {
        return requests.getOrDefault(name, 0);
    }

    public void stop() {
        http.stop(0);
    }

    private static JSONObject read(String file) throws IOException, JSONException {
        try (InputStream in = GameServer.class.getResourceAsStream(file)) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceFirst("^/2760/(.*)\\.php$", "$1");
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) p.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        int status = 200;
        String reply;
        try {
            synchronized (this) {
                requests.merge(name, 1, Integer::sum);
                reply = answer(name, p);
            }
            if (reply == null) status = 404;
        } catch (Denied e) {
            status = 403;
            reply = null;
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String answer(String name, Map<String, String> p) throws JSONException {
        if (replies.containsKey(name)) return replies.get(name);
        switch (name) {
            case "globalVarsGetData": {
                JSONArray vars = new JSONArray();
                JSONObject config = data.getJSONObject("config");
                for (Iterator<String> k = config.keys(); k.hasNext(); ) {
                    String key = k.next();
                    // a variable set to null goes out without a value
                    vars.put(new JSONObject().put("key", key).putOpt("value", config.isNull(key) ? null : config.getString(key)));
                }
                return vars.put(new JSONObject().put("key", "rt").put("value", String.valueOf(now()))).toString();
            }
            case "playerLogin": {
                JSONObject player = find("email", p.get("userEmail"));
                if (player == null || !player.getString("pass").equals(p.get("userPass"))) throw new Denied();
                return signIn(player);
            }
            case "playerNew": {
                if (find("email", p.get("userEmail")) != null) return "doubleemail";
                if (find("name", p.get("userName")) != null) return "doubleusername";
                return signIn(addPlayer(p.get("userName"), p.get("userEmail")).put("pass", p.get("userPass")));
            }
            case "playerNewFB": {
                // the stand-in can't ask Google for the token's account: the token "fbt.<id>:<email>" names it
                String[] account = p.get("t").replaceFirst("^fbt\\.", "").split(":", 2);
                JSONObject player = find("googleId", account[0]);
                if (player == null) {
                    if (find("email", account[1]) != null) return "doubleemail";
                    if (p.get("userName").isEmpty()) throw new Denied();
                    player = addPlayer(p.get("userName"), account[1]).put("googleId", account[0]).put("active", true);
                }
                return signIn(player);
            }
            case "playerGetData": {
                JSONObject record = new JSONObject(me(p).toString());
                record.remove("pass");
                return new JSONArray().put(record).toString();
            }
            case "playerExists":
                return find("email", p.get("email")) == null ? "0" : "1";
            case "sendMailConfirmEmail": {
                // no mail goes out from here: the account is confirmed at once, as if its link had been followed
                JSONObject player = find("email", p.get("userEmail"));
                if (player == null) throw new Denied();
                player.put("active", true);
                return "OK";
            }
            case "ping":
                return ping(p);
            case "stopUrlaubMode":
                me(p).put("urlaubEnd", 0);
                return "OK";
            case "startUrlaubMode":
                me(p).put("urlaubEnd", now() + 86400L * Integer.parseInt(p.get("days")));
                return "OK";
            case "changeName":
                if (p.get("name").isEmpty()) throw new Denied();
                if (find("name", p.get("name")) != null) return "doubleusername";
                me(p).put("name", p.get("name"));
                return "OK";
            case "deleteAccount": {
                JSONObject me = me(p);
                sessions.values().removeIf(s -> s == me);
                for (int i = 0; i < players.length(); i++) if (players.get(i) == me) players.remove(i);
                return "OK";
            }
            case "pushUnregister": {
                // by the session or, once that is gone, by the device's push token
                String token = p.getOrDefault("pushToken", "");
                JSONObject player = sessions.containsKey(p.get("hsaH")) ? me(p) : token.isEmpty() ? null : find("pushToken", token);
                if (player == null) throw new Denied();
                player.put("pushToken", "");
                return "OK";
            }
            case "sendLog":
                System.out.println("log from " + me(p).getString("name") + ": " + p.get("msg") + "\n" + p.get("log"));
                return "OK";
            case "gateway":
                return url() + "/2760/";
            case "HQNewPosition": {
                JSONObject me = me(p).put("hqLat", Double.parseDouble(p.get("lat"))).put("hqLon", Double.parseDouble(p.get("lon")));
                // the player's facilities in the new reach get the level factor, those outside lose it
                JSONArray fa = loaders.getJSONArray("faGetData");
                for (int i = 0; i < fa.length(); i++) {
                    JSONObject f = fa.getJSONObject(i);
                    if (f.getLong("uid") != me.getLong("uid")) continue;
                    double l = f.getDouble("l"), factor = me.getDouble("levelFactor");
                    boolean in = distanceKm(me.getDouble("hqLat"), me.getDouble("hqLon"), f.getDouble("lat"), f.getDouble("lon")) * 1000 <= me.getDouble("hqRange");
                    if (l > 1 && !in) f.put("p", f.getDouble("p") / l).put("l", 1);
                    else if (l == 1 && in) f.put("p", f.getDouble("p") * factor).put("l", factor);
                }
                return "OK";
            }
            case "adcnt": {
                JSONObject me = me(p);
                return String.valueOf(me.put("ads", me.optInt("ads") + 1).getInt("ads"));
            }
            case "userCountries": {
                Set<String> countries = new HashSet<>();
                JSONArray rows = new JSONArray();
                for (int i = 0; i < players.length(); i++) {
                    String country = players.getJSONObject(i).optString("country");
                    if (!country.isEmpty() && countries.add(country)) rows.put(new JSONObject().put("country", country));
                }
                return rows.toString();
            }
            case "casinoGetData2": {
                JSONObject me = refillRolls(me(p));
                return new JSONArray().put(new JSONObject().put("j", casino.getLong("jackpot"))
                        .put("ljp", casino.getString("lastWinner")).put("lj", casino.getLong("lastJackpot"))
                        .put("lr", me.optLong("lastRoll")).put("nrl", me.getInt("rolls")).put("rdl", me.getInt("buys"))
                        .put("se", casino.getInt("stake")).put("wv", new JSONArray().put(casino.getJSONObject("wins")))).toString();
            }
            case "casinoNewRoll2":
                return roll(refillRolls(me(p)), Integer.parseInt(p.get("nri")));
            case "casinoBuyAttempts": {
                JSONObject me = refillRolls(me(p));
                if (me.getInt("buys") <= 0 || add(me, 42, 0) < 1) throw new Denied();
                add(me, 42, -1);
                me.put("buys", me.getInt("buys") - 1).put("rolls", me.getInt("rolls") + casino.getInt("rollsPerBuy"));
                return "OK";
            }
            default:
                return loaders.has(name) ? rows(name, p) : null;
        }
    }

    /** A loader's rows: those without "uid" to everyone, those with it to the signed-in player only. */
    private String rows(String name, Map<String, String> p) throws JSONException {
        JSONObject me = p.containsKey("hsaH") ? me(p) : null;
        JSONArray all = loaders.getJSONArray(name), rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (!row.has("uid") || me != null && row.getLong("uid") == me.getLong("uid")) rows.put(row);
        }
        return rows.toString();
    }

    /** The reply ping.php gives: trD;serverTime;maint;speed;lastGps;lastStats;trackTime;trTh;st;lastPing. */
    private String ping(Map<String, String> p) throws JSONException {
        String[] d = p.get("d").split(";");
        if (replaced.contains(d[4])) return "dbl";
        JSONObject me = find("uid", d[0]);
        if (me == null) throw new Denied();
        long now = now(), last = me.optLong("lastPing", now);
        double lat = Double.parseDouble(d[1]), lon = Double.parseDouble(d[2]);
        double km = distanceKm(me.optDouble("lat", lat), me.optDouble("lon", lon), lat, lon);
        int speed = now > last ? (int) (km * 3600 / (now - last)) : 0;
        boolean tracked = p.containsKey("trD1") || p.containsKey("trD2") || p.containsKey("trD3");
        if (tracked) me.put("lastStats", now);
        // the distances the tracker service measured (on foot, by bike, by vehicle) add up in the record
        for (String k : new String[]{"trD1", "trD2", "trD3"}) if (p.containsKey(k)) me.put(k, me.optLong(k) + Long.parseLong(p.get(k)));
        if (km > 0) me.put("lastGps", now);
        me.put("lat", lat).put("lon", lon).put("lastPing", now);
        JSONObject config = data.getJSONObject("config");
        return (tracked ? 1 : 0) + ";" + now + ";" + (config.getBoolean("maintenance") ? 1 : 0) + ";" + speed + ";"
                + me.optLong("lastGps", now) + ";" + me.optLong("lastStats", 0) + ";" + (now - me.optLong("signedIn", now)) + ";"
                + config.getInt("trackerThreshold") + ";" + config.getInt("vehicleSpeed") + ";" + last;
    }

    /** One casino roll: five random symbol indexes below nri, the result code SlotMachine.showResult knows, its win. */
    private String roll(JSONObject me, int symbols) throws JSONException {
        if (me.getInt("rolls") <= 0) return "nrl";
        int[] v = new int[5], count = new int[symbols];
        int top = 0, second = 0;
        for (int i = 0; i < 5; i++) count[v[i] = random.nextInt(symbols)]++;
        for (int c : count) {
            if (c > top) {
                second = top;
                top = c;
            } else if (c > second) second = c;
        }
        int result = top == 5 ? (v[0] < 5 ? v[0] + 1 : 6) : top == 4 ? 7 : top == 3 ? (second == 2 ? 8 : 9)
                : top == 2 ? (second == 2 ? 10 : 11) : 99;
        long bet = (long) casino.getInt("stake") * level(me), xp = result == 99 ? 1 : 13 - result;
        casino.put("jackpot", casino.getLong("jackpot") + bet);
        long win = casino.getJSONObject("wins").optLong(String.valueOf(result));
        if (result == 1) {
            win = casino.getLong("jackpot");
            casino.put("lastWinner", me.getString("name")).put("lastJackpot", win).put("jackpot", casino.getLong("jackpotStart"));
        }
        add(me, 1, win - bet);
        // nrl: the rolls left when this roll began; the app counts this one off once the wheels stop
        JSONObject reply = new JSONObject().put("j", casino.getLong("jackpot")).put("wA", win).put("rR", result)
                .put("xp", xp).put("lr", now()).put("nrl", me.getInt("rolls"));
        me.put("rolls", me.getInt("rolls") - 1).put("lastRoll", now()).put("xp", me.optLong("xp") + xp);
        for (int i = 0; i < 5; i++) reply.put("v" + (i + 1), v[i]);
        return new JSONArray().put(reply).toString();
    }

    /** The level the app computes from the record: up one for every 50 * level * (level + 1) XP reached. */
    private static int level(JSONObject me) {
        int level = Math.max(1, me.optInt("level", 1));
        while (me.optLong("xp") >= 50L * level * (level + 1)) level++;
        return level;
    }

    /** A day after the last roll the player gets the day's rolls and buys again. */
    private JSONObject refillRolls(JSONObject me) throws JSONException {
        if (now() >= me.optLong("lastRoll") + 86400) {
            me.put("rolls", casino.getInt("rollsPerDay")).put("buys", casino.getInt("buysPerDay"));
        }
        return me;
    }

    /** Adds to what the player holds of an item (the wallet's rows, item 1 = credits); the new amount. */
    private double add(JSONObject me, int item, double amount) throws JSONException {
        JSONArray wallet = loaders.getJSONArray("lagerGetData");
        JSONObject row = null;
        for (int i = 0; i < wallet.length() && row == null; i++) {
            JSONObject r = wallet.getJSONObject(i);
            if (r.getLong("uid") == me.getLong("uid") && r.getInt("id") == item) row = r;
        }
        if (row == null) wallet.put(row = new JSONObject().put("uid", me.getLong("uid")).put("id", item));
        double held = row.optDouble("a", 0) + amount;
        row.put("a", held);
        return held;
    }

    private JSONObject addPlayer(String name, String email) throws JSONException {
        long uid = 0;
        for (int i = 0; i < players.length(); i++) uid = Math.max(uid, players.getJSONObject(i).getLong("uid"));
        JSONObject player = new JSONObject().put("uid", uid + 1).put("name", name).put("email", email)
                .put("active", false).put("banned", false).put("urlaubEnd", 0);
        players.put(player);
        return player;
    }

    /** A new session token for the player; the one it had before is no longer valid. */
    private String signIn(JSONObject player) throws JSONException {
        sessions.entrySet().removeIf(s -> s.getValue() == player && replaced.add(s.getKey()));
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, player.put("signedIn", now()));
        return token;
    }

    private JSONObject me(Map<String, String> p) {
        JSONObject me = sessions.get(p.get("hsaH"));
        if (me == null) throw new Denied();
        return me;
    }

    private JSONObject find(String key, String value) throws JSONException {
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.getJSONObject(i);
            if (player.optString(key).equalsIgnoreCase(value)) return player;
        }
        return null;
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockSkew;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }
}
