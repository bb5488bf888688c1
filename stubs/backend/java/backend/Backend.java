/*
 * Stand-in for the app's backend (api.tvapp.example, www.tvapp.example, static.tvapp.example and
 * the licence server vendor.example), which can't be had here. It listens on 127.0.0.1:80 and, with
 * TLS for the API's https addresses, on port 443, where stubs/hosts sends those names; its key is
 * the one the build makes (backend.keystore). It computes every answer from the data files in
 * stubs/backend/data, its own state (users, sessions by cookie, favorites) and the request.
 * The licence endpoint always refuses; every user is unpaid until a test calls makePremium.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    static final int CHANNELS_PAGE = 12;
    static final int GUIDE_PAGE = 4;
    static final int SCHEDULE_PAGE = 5;
    static final int GUIDE_DAYS = 3;
    static final int SLOT_HOURS = 3;
    static final int UNPAID_GROUP = 2;
    static final int PREMIUM_GROUP = 3;
    static final String API = "https://api.tvapp.example/mobile_app/";
    static final String STATIC = "http://static.tvapp.example/";

    /** One account; fields are named as the app's user JSON names them. */
    public static final class User {
        public int id;
        public String username, password, name, email, accountType, expiryDate;
        public String click2Sell = "", homePage = "", twitterPage = "", facebookPage = "", aboutMe = "";
        public int groupId = UNPAID_GROUP;
        public final Set<String> favorites = new LinkedHashSet<>();
    }

    static final class Channel {
        String id, name, catId, category, language, viewers, views;
    }

    static final class Programme {
        String channelId, start, end, name, description;
        int day;
    }

    private static HttpServer server;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final List<Channel> channels = new ArrayList<>();
    private static final List<Programme> programmes = new ArrayList<>();
    private static final List<String[]> events = new ArrayList<>();
    private static final Properties updater = new Properties();
    private static String failing;

    private Backend() {
    }

    /** Loads the data and starts listening, once per class loader. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", Backend::handle);
        server.start();
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        try {
            char[] password = System.getProperty("backend.keystore.password").toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(System.getProperty("backend.keystore")), password), password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) {
            throw new IOException("no TLS key for the backend", e);
        }
        secure.createContext("/", Backend::handle);
        secure.start();
    }

    /** Forgets every change: users, sessions, favorites and updater values come again from the data. */
    public static synchronized void reset() throws IOException {
        users.clear();
        sessions.clear();
        failing = null;
        channels.clear();
        programmes.clear();
        events.clear();
        for (String[] f : rows("users.csv", ",")) {
            User u = new User();
            u.id = Integer.parseInt(f[0]);
            u.username = f[1];
            u.password = f[2];
            u.name = f[3];
            u.email = f[4];
            u.accountType = f[5];
            u.expiryDate = f.length > 6 && !f[6].isEmpty() ? f[6] : null;
            users.put(u.username, u);
        }
        for (String[] f : rows("channels.csv", ",")) {
            Channel c = new Channel();
            c.id = f[0];
            c.name = f[1];
            c.catId = f[2];
            c.category = f[3];
            c.language = f[4];
            c.viewers = f[5];
            c.views = f[6];
            channels.add(c);
        }
        for (String[] f : rows("programmes.csv", "\\|")) {
            Programme p = new Programme();
            p.channelId = f[0];
            p.day = Integer.parseInt(f[1]);
            p.start = f[2];
            p.end = f[3];
            p.name = f[4];
            p.description = f[5];
            programmes.add(p);
        }
        events.addAll(rows("events.csv", "\\|"));
        updater.clear();
        try (InputStream in = new FileInputStream(data("android_updater.properties"))) {
            updater.load(in);
        }
    }

    /** The purchase: only a test's own call makes a user premium; no request can. */
    public static synchronized void makePremium(String username) {
        User u = users.get(username);
        u.groupId = PREMIUM_GROUP;
        u.accountType = "Premium";
        u.expiryDate = date(30);
    }

    /** The next request whose address holds this text fails (404), as a broken server's would. */
    public static synchronized void failNext(String text) {
        failing = text;
    }

    public static synchronized void setUpdaterProperty(String key, String value) {
        updater.setProperty(key, value);
    }

    public static synchronized User user(String username) {
        return users.get(username);
    }

    static File data(String name) {
        return new File(System.getProperty("backend.data", "stubs/backend/data"), name);
    }

    private static List<String[]> rows(String file, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data(file).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split(separator, -1));
            }
        }
        return rows;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Object answer;
            synchronized (Backend.class) {
                User user = users.get(sessions.get(cookie(exchange, "sid")));
                answer = answer(exchange, path, name, params, user);
            }
            if (answer == null) {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof byte[]) {
                type = name.endsWith(".png") ? "image/png" : "application/octet-stream";
                body = (byte[]) answer;
            } else {
                if (name.endsWith(".xml")) {
                    type = "text/xml; charset=utf-8";
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object answer(HttpExchange exchange, String path, String name, Map<String, String> params,
                                 User user) throws Exception {
        if (path.startsWith("/mobile_app/") && !(exchange instanceof HttpsExchange)) {
            return null; // the mobile API answers over https only
        }
        if (failing != null && exchange.getRequestURI().toString().contains(failing)) {
            failing = null;
            return null;
        }
        switch (name) {
            case "active.php":
                return new JSONObject().put("success", "0");
            case "android_updater.properties":
                StringWriter text = new StringWriter();
                updater.store(text, null);
                return text;
            case "tvapp-latest.apk":
            case "channel.png":
                return Files.readAllBytes(data(name).toPath());
            case "live_channels_android_app.xml":
                return channelsXml();
            case "live-events-android.xml":
                return eventsXml();
            case "login_mobile.php":
                User known = users.get(params.getOrDefault("username", ""));
                if (known == null || !known.password.equals(params.get("password"))) {
                    return "Invalid username or password.";
                }
                return login(exchange, known);
            case "register.php":
                return register(exchange, params);
            case "check_user_group.php":
                for (User u : users.values()) {
                    if (String.valueOf(u.id).equals(params.get("userId"))) {
                        return new JSONObject().put("groupId", u.groupId);
                    }
                }
                return "Unknown user.";
            default:
                break;
        }
        if (!path.startsWith("/mobile_app/")) {
            return null;
        }
        if (user == null) {
            // Without a session the lists answer an empty body; the forms answer an error text.
            return name.equals("profile.php") || name.equals("change_password.php") || name.equals("channel_mobile.php")
                    ? "Please log in first." : "";
        }
        switch (name) {
            case "profile.php":
                user.name = params.getOrDefault("name", user.name);
                user.email = params.getOrDefault("email", user.email);
                user.click2Sell = params.getOrDefault("click2sell", "");
                user.homePage = params.getOrDefault("homepage", "");
                user.twitterPage = params.getOrDefault("twitterpage", "");
                user.facebookPage = params.getOrDefault("facebookpage", "");
                user.aboutMe = params.getOrDefault("aboutme", "");
                return "ok";
            case "change_password.php":
                String next = params.getOrDefault("passwordc", "");
                if (!user.password.equals(params.get("password"))) {
                    return "Your current password is wrong.";
                } else if (next.length() < 6 || !next.equals(params.get("passwordcheck"))) {
                    return "The new passwords must match and have at least 6 characters.";
                }
                user.password = next;
                return "ok";
            case "channel_mobile.php":
                Channel channel = channel(params.get("n"));
                if (channel == null) {
                    return "Channel not found.";
                }
                return new JSONObject().put("streamer", "rtmp://stream.tvapp.example/live")
                        .put("file", "channel" + channel.id + ".stream")
                        .put("token", sha256(cookie(exchange, "sid") + channel.id).substring(0, 16));
            case "live_channels.php":
            case "favorites.php":
                return channelList(name.equals("favorites.php"), params, user);
            case "tvguide.php":
                return guide(params);
            case "channel_schedule.php":
                return schedule(params);
            default:
                return null;
        }
    }

    private static String login(HttpExchange exchange, User user) throws JSONException {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user.username);
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        JSONObject json = new JSONObject().put("id", String.valueOf(user.id)).put("username", user.username)
                .put("name", user.name).put("email", user.email).put("hash_pw", sha256(user.username + ":" + user.password))
                .put("account_type", user.accountType);
        String[][] optional = {{"click2Sell", user.click2Sell}, {"homePage", user.homePage},
                {"twitterPage", user.twitterPage}, {"facebookPage", user.facebookPage}, {"aboutMe", user.aboutMe}};
        for (String[] field : optional) {
            json.put(field[0], field[1].isEmpty() ? JSONObject.NULL : field[1]);
        }
        if (user.expiryDate != null) {
            json.put("expiry_date", user.expiryDate);
        }
        return json.toString();
    }

    private static String register(HttpExchange exchange, Map<String, String> params) throws JSONException {
        String username = params.getOrDefault("username", "");
        String email = params.getOrDefault("email", "");
        String password = params.getOrDefault("password", "");
        String error = null;
        if (params.getOrDefault("fullname", "").isEmpty() || email.isEmpty() || username.length() < 2) {
            error = "Please fill in your full name, email and a username of at least 2 characters.";
        } else if (password.length() < 6 || !password.equals(params.get("passwordc"))) {
            error = "The passwords must match and have at least 6 characters.";
        } else if (users.containsKey(username)) {
            error = "The username " + username + " is already taken.";
        }
        for (User u : users.values()) {
            if (error == null && u.email.equalsIgnoreCase(email)) {
                error = "The email " + email + " is already registered.";
            }
        }
        if (error != null) {
            return new JSONObject().put("error", error).toString();
        }
        User user = new User();
        for (User u : users.values()) {
            user.id = Math.max(user.id, u.id);
        }
        user.id++;
        user.username = username;
        user.password = password;
        user.name = params.get("fullname");
        user.email = email;
        user.accountType = "Regular";
        users.put(username, user);
        return login(exchange, user);
    }

    private static String channelList(boolean favoritesOnly, Map<String, String> params, User user)
            throws JSONException {
        String cid = params.get("cid");
        if (cid != null && channel(cid) != null) {
            if ("add".equals(params.get("cmd"))) {
                user.favorites.add(cid);
            } else if ("del".equals(params.get("cmd"))) {
                user.favorites.remove(cid);
            }
        }
        String category = params.getOrDefault("n", "");
        String query = params.getOrDefault("q", "").replace(" ", "").toLowerCase();
        JSONObject cats = new JSONObject();
        List<Channel> found = new ArrayList<>();
        for (Channel c : channels) {
            cats.put(c.catId, c.category);
            boolean inCategory = favoritesOnly || category.isEmpty() || category.equals("All") || category.equals(c.category);
            boolean matches = c.name.replace(" ", "").toLowerCase().contains(query);
            if ((!favoritesOnly || user.favorites.contains(c.id)) && inCategory && matches) {
                found.add(c);
            }
        }
        int from = (Math.max(intval(params.get("p")), 1) - 1) * CHANNELS_PAGE;
        JSONArray list = new JSONArray();
        for (Channel c : page(found, from, CHANNELS_PAGE)) {
            list.put(new JSONObject().put("id", c.id).put("title", c.name).put("image", image(c))
                    .put("views", c.views).put("infavorite", user.favorites.contains(c.id) ? 1 : 0).put("cat_id", c.catId));
        }
        JSONObject answer = new JSONObject().put("cats", cats).put("channels", list);
        return lastPage(answer, from + CHANNELS_PAGE >= found.size()).toString();
    }

    private static String guide(Map<String, String> params) throws JSONException {
        JSONArray dates = new JSONArray();
        for (int d = 0; d < GUIDE_DAYS; d++) {
            dates.put(date(d));
        }
        JSONArray slots = new JSONArray();
        for (int s = 0; s < 24 / SLOT_HOURS; s++) {
            slots.put(String.format("%02d:00", s * SLOT_HOURS));
        }
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / SLOT_HOURS;
        String pdate = params.getOrDefault("pdate", "");
        int day = 0;
        for (int d = 0; d < GUIDE_DAYS; d++) {
            day = date(d).equals(pdate) ? d : day;
        }
        String timeslot = params.getOrDefault("timeslot", "");
        int minute = (timeslot.isEmpty() ? now : intval(timeslot)) * SLOT_HOURS * 60;
        String catId = params.getOrDefault("catid", "");
        List<JSONObject> rows = new ArrayList<>();
        for (Channel c : channels) {
            for (Programme p : programmes) {
                if (p.channelId.equals(c.id) && p.day == day && minutes(p.start) <= minute && minute < minutes(p.end)
                        && (catId.isEmpty() || catId.equals(c.catId))) {
                    rows.add(new JSONObject().put("channel_id", c.id).put("channel_name", c.name)
                            .put("channel_image", image(c)).put("program", new JSONObject().put("prog_name", p.name)
                                    .put("prog_desc", p.description).put("prog_start", p.start).put("prog_end", p.end)));
                }
            }
        }
        int from = intval(params.get("page")) * GUIDE_PAGE;
        JSONObject answer = new JSONObject().put("dates", dates).put("today", date(0)).put("timeslots", slots)
                .put("time", now).put("channels", new JSONArray(page(rows, from, GUIDE_PAGE)));
        return lastPage(answer, from + GUIDE_PAGE >= rows.size()).toString();
    }

    private static String schedule(Map<String, String> params) throws JSONException {
        List<Programme> shows = new ArrayList<>();
        for (Programme p : programmes) {
            if (p.channelId.equals(params.get("cid"))) {
                shows.add(p);
            }
        }
        int from = intval(params.get("p")) * SCHEDULE_PAGE;
        JSONArray list = new JSONArray();
        for (Programme p : page(shows, from, SCHEDULE_PAGE)) {
            list.put(new JSONObject().put("name", p.name).put("time", p.start + "  " + p.end)
                    .put("time_span", date(p.day) + " " + p.start + " - " + p.end).put("description", p.description)
                    .put("program", new JSONObject().put("name", p.name)));
        }
        return lastPage(new JSONObject().put("programs", list), from + SCHEDULE_PAGE >= shows.size()).toString();
    }

    private static String channelsXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channels>\n");
        for (Channel c : channels) {
            xml.append("<channel>");
            String[][] fields = {{"id", c.id}, {"name", c.name}, {"cat_id", c.catId}, {"category", c.category},
                    {"image", image(c)}, {"language", c.language}, {"viewers", c.viewers}, {"views", c.views}};
            for (String[] f : fields) {
                element(xml, f[0], f[1]);
            }
            xml.append("</channel>\n");
        }
        return xml.append("</channels>\n").toString();
    }

    private static String eventsXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<events>\n");
        for (String[] e : events) {
            int day = Integer.parseInt(e[3]);
            xml.append("<event>");
            element(xml, "category", e[0]);
            element(xml, "name", e[1]);
            element(xml, "teams", e[2]);
            element(xml, "starts", date(day) + " " + e[4]);
            element(xml, "ends", date(day) + " " + e[5]);
            xml.append("<channels>");
            for (String id : e[6].trim().isEmpty() ? new String[0] : e[6].trim().split(" ")) {
                element(xml, "name", channel(id).name);
                element(xml, "link", API + "channel_mobile.php?n=" + id);
            }
            xml.append("</channels></event>\n");
        }
        return xml.append("</events>\n").toString();
    }

    private static void element(StringBuilder xml, String tag, String text) {
        xml.append('<').append(tag).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</").append(tag).append('>');
    }

    /** The rows of the page that starts at index from. */
    private static <T> List<T> page(List<T> rows, int from, int size) {
        return rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
    }

    private static JSONObject lastPage(JSONObject answer, boolean last) throws JSONException {
        return last ? answer.put("last_loaded", "1") : answer;
    }

    private static Channel channel(String id) {
        for (Channel c : channels) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static String image(Channel c) {
        return STATIC + "images/" + c.id + "/channel.png";
    }

    private static String date(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private static int minutes(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    /** Reads a number as PHP's intval does: its leading digits, or 0. */
    static int intval(String value) {
        int end = 0;
        while (value != null && end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        // Unlike PHP's intval, which skips leading whitespace and honours a sign, here " 5" and
        // "-5" both give 0. Only the first 9 digits are read, so "1234567890" gives 123456789
        // where PHP on a 64-bit build gives 1234567890; the cap keeps Integer.parseInt from
        // overflowing.
        return end == 0 ? 0 : Integer.parseInt(value.substring(0, Math.min(end, 9)));
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
