// Stands in for the app's cloud service: the REST API under /api/v4/ (http for the dev host, https for production),
// the /terms page, and the cloud MQTT broker shared by phones (T-<user id> / auth token) and controllers.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static standin.Controller.json;

public class Cloud {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] SOUNDS = {"off", "chirps", "alarms"};
    private static final String[] ACTIONS = {"off", "on", "keep_warm"};
    private static final SecureRandom RANDOM = new SecureRandom();

    static class User {
        int id;
        String username, email, password, token, createdAt, confirmationSentAt, unconfirmedEmail;
        String phone, textCode, textSentAt, textConfirmedAt;
        boolean textsEnabled, celsius, expired;
        final Map<String, String> apnDevices = new HashMap<>();
    }

    static class Device {
        Controller c;
        Integer owner;
        String name;
        boolean online, alarm, celsius;
        int localAccess, min, max;
        final JsonObject config = json("Set_Temp_tdC", 0, "Meat_Alarm_Actions[0]", 0, "Meat_Alarm_Actions[1]", 0,
                "Meat_Alarm_Actions[2]", 0, "Meat_Alarm_Temps_tdc[0]", 0, "Meat_Alarm_Temps_tdc[1]", 0,
                "Meat_Alarm_Temps_tdc[2]", 0, "Meat_Alarm_Warm_tdc", 0, "Pit_Alarm_Range_tdc", 0, "Pit_Alarm_En", 0,
                "EEPROM_Format_Version", 1, "Sound", 2);
        Cook cook;
    }

    static class Cook {
        int id, deviceId;
        Integer owner;
        String createdAt, endedAt, title;
        boolean priv;
        final String[] probeNames = {"", "", "", ""};
        final List<JsonObject> data = new ArrayList<>();
    }

    static class Note {
        int id, cookId;
        String note, createdAt, updatedAt;
    }

    static class Failure extends RuntimeException {
        final int code;
        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Cook> cooks = new LinkedHashMap<>();
    private final Map<Integer, Note> notes = new LinkedHashMap<>();
    private int nextUser = 1, nextCook = 1000, nextNote = 1;
    /** The phones' sessions on the broker: client id to user name (T-<user id>). */
    private final Map<String, String> phones = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Broker broker;

    public Cloud(String address, File keystore, String keystorePassword) throws Exception {
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(keystore, keystorePassword.toCharArray())));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
        broker = new Broker(address, 1883, this::checkMqttLogin, new AbstractInterceptHandler() {
            public String getID() { return "cloud"; }
            public void onSessionLoopError(Throwable error) { error.printStackTrace(); } // its clients go unanswered from then on
            public void onConnect(InterceptConnectMessage m) {
                if (m.getUsername().startsWith("T-")) phones.put(m.getClientID(), m.getUsername());
                deviceOnline(m.getUsername(), true);
            }
            public void onDisconnect(InterceptDisconnectMessage m) { phones.remove(m.getClientID()); deviceOnline(m.getUsername(), false); }
            public void onConnectionLost(InterceptConnectionLostMessage m) { phones.remove(m.getClientID()); deviceOnline(m.getUsername(), false); }
            public void onPublish(InterceptPublishMessage m) {
                deviceMessage(m.getUsername(), m.getTopicName(), m.getPayload().toString(StandardCharsets.UTF_8));
            }
        });
    }

    public void stop() {
        broker.stop();
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    /** The cloud knows each controller made (id, PIN, hardware id, serial number). */
    public synchronized void register(Controller c) {
        Device d = new Device();
        d.c = c;
        devices.put(c.id, d);
        for (JsonObject m : c.state()) update(d, m);
    }

    /** Lets a user's session run out: its token then gets "Authentication failed" until the next login. */
    public synchronized void expireSession(String username) {
        byLogin(username).expired = true;
    }

    /** The broker drops the sessions of a user's phones, as when the phone's network goes away. */
    public void dropPhones(int userId) {
        phones.forEach((client, user) -> {
            if (user.equals("T-" + userId)) broker.disconnect(client);
        });
    }

    /** The broker drops the sessions of every phone, as when the phone moves to another Wi-Fi network. */
    public void dropPhones() {
        phones.keySet().forEach(broker::disconnect);
    }

    /** The code last texted to a user's phone (there is no SMS here). */
    public synchronized String textCode(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u.textCode;
        return null;
    }

    private static SSLContext tls(File keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // --- MQTT ---

    private synchronized boolean checkMqttLogin(String client, String username, byte[] password) {
        if (username == null || password == null) return false;
        String pw = new String(password, StandardCharsets.UTF_8);
        try {
            if (username.startsWith("T-")) {
                User u = users.get(Integer.parseInt(username.substring(2)));
                return u != null && u.token != null && u.token.equals(pw);
            }
            if (username.startsWith("D-")) {
                Device d = devices.get(Integer.parseInt(username.substring(2)));
                return d != null && d.c.secret.equals(pw);
            }
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    private Device deviceOf(String username) {
        return username != null && username.startsWith("D-") ? devices.get(Integer.parseInt(username.substring(2))) : null;
    }

    private synchronized void deviceOnline(String username, boolean online) {
        Device d = deviceOf(username);
        if (d == null) return;
        d.online = online;
        if (online && d.cook == null) startCook(d);
        if (!online) broker.publish("flameboss/" + d.c.id + "/send/open", json("name", "disconnected"));
    }

    private synchronized void deviceMessage(String username, String topic, String payload) {
        Device d = deviceOf(username);
        if (d == null || !topic.startsWith("flameboss/" + d.c.id + "/send/")) return;
        update(d, new JsonParser().parse(payload).getAsJsonObject());
    }

    /** Keeps what the controller reports: its settings, alarm state, and the samples of the cook in progress. */
    private void update(Device d, JsonObject m) {
        JsonObject cfg = d.config;
        switch (m.get("name").getAsString()) {
            case "set_temp":
                cfg.addProperty("Set_Temp_tdC", m.get("value").getAsInt());
                if (d.cook == null && d.online) startCook(d);
                break;
            case "set_temp_limits":
                d.min = m.get("min").getAsInt();
                d.max = m.get("max").getAsInt();
                break;
            case "pit_alarm":
                cfg.addProperty("Pit_Alarm_En", m.get("enabled").getAsBoolean() ? 1 : 0);
                cfg.addProperty("Pit_Alarm_Range_tdc", m.get("range").getAsInt());
                break;
            case "meat_alarm":
                if (!m.has("done_temp")) break;
                int i = m.get("sensor").getAsInt() - 1;
                cfg.addProperty("Meat_Alarm_Actions[" + i + "]", List.of(ACTIONS).indexOf(m.get("action").getAsString()));
                cfg.addProperty("Meat_Alarm_Temps_tdc[" + i + "]", m.get("done_temp").getAsInt());
                cfg.addProperty("Meat_Alarm_Warm_tdc", m.get("warm_temp").getAsInt());
                break;
            case "sound":
                cfg.addProperty("Sound", List.of(SOUNDS).indexOf(m.get("config").getAsString()));
                d.alarm = m.has("status") && m.get("status").getAsString().equals("alarm");
                break;
            case "local_access":
                d.localAccess = m.get("value").getAsString().equals("authenticated") ? 1 : 0;
                break;
            case "temps":
                if (d.cook == null) break;
                JsonArray t = m.getAsJsonArray("temps");
                d.cook.data.add(json("cnt", d.cook.data.size() + 1, "sec", m.get("sec").getAsInt(),
                        "set_temp", m.get("set_temp").getAsInt(), "pit_temp", t.get(0).getAsInt(), "meat_temp1", t.get(1).getAsInt(),
                        "meat_temp2", t.get(2).getAsInt(), "meat_temp3", t.get(3).getAsInt(), "fan_dc", m.get("blower").getAsInt()));
                break;
            default:
        }
    }

    private void startCook(Device d) {
        Cook k = new Cook();
        k.id = nextCook++;
        k.deviceId = d.c.id;
        k.owner = d.owner;
        k.createdAt = now();
        cooks.put(k.id, k);
        d.cook = k;
    }

    // --- HTTP ---

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int code = 200;
        String body;
        String type = "application/json";
        if (path.equals("/terms")) {
            type = "text/html; charset=utf-8";
            body = "<html><head><title>Terms of Use</title></head><body><div class=\"container\"><h1>Terms of Use</h1>"
                    + "<p>This service records the temperatures of your cooks so that you can follow them from your phone.</p>"
                    + "<p>Keep your password and your controller's PIN to yourself.</p></div></body></html>";
        } else {
            try {
                if (!path.startsWith("/api/v4/")) throw new Failure(404, "Not found");
                Map<String, String> form = form(x);
                synchronized (this) {
                    body = GSON.toJson(route(x, path.substring(8).split("/"), form));
                }
            } catch (Failure f) {
                code = f.code;
                body = GSON.toJson(json(code == 200 ? "message" : "error", f.getMessage()));
            } catch (RuntimeException e) {
                code = 422;
                body = GSON.toJson(json("error", String.valueOf(e)));
            }
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        String s = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            f.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private JsonObject route(HttpExchange x, String[] p, Map<String, String> f) {
        StringBuilder key = new StringBuilder(x.getRequestMethod());
        for (int i = 0; i < p.length; i++) key.append(i == 0 ? " " : "/").append(p[i].matches("\\d+") ? "*" : p[i]);
        switch (key.toString()) {
            case "POST sessions": return login(f.get("session[login]"), f.get("session[password]"));
            case "POST registrations": return signup(f);
            case "PATCH registrations/reset_password": return resetPassword(f.get("registration[email]"));
            case "GET devices": return devicesIndex(x);
            case "GET devices/*": return deviceJson(device(p[1]));
            default:
        }
        User u = user(x);
        switch (key.toString()) {
            case "DELETE sessions": u.token = null; return ok();
            case "GET registration": return userJson(u);
            case "PATCH registration": return userUpdate(u, f);
            case "PATCH registration/confirm_phone": return confirmPhone(u, f.get("registration[text_confirmation_code]"));
            case "GET registration/jwt": return json("token", jwt(u));
            case "POST apn_devices": u.apnDevices.put(f.get("apn_device[uuid]"), f.get("apn_device[token]")); return ok();
            case "GET apn_devices": return GSON.toJsonTree(u.apnDevices).getAsJsonObject(); // for the tests: uuid -> token
            case "GET cooks": return cooksIndex(u);
            case "GET cooks/*": return cookRead(u, cook(p[1]));
            case "DELETE cooks/*": return cookDelete(ownCook(u, p[1]));
            case "PATCH cooks/*": return cookUpdate(ownCook(u, p[1]), f);
            case "GET cook_notes/*": return notesOf(readable(u, cook(p[1])));
            case "POST cook_notes/*/create": return addNote(ownCook(u, p[1]), f.get("note"));
            case "PATCH cook_notes/*": return editNote(u, note(p[1]), f.get("note"));
            case "DELETE cook_notes/*": ownCook(u, String.valueOf(note(p[1]).cookId)); notes.remove(Integer.parseInt(p[1])); return ok();
            case "POST devices/*/add": return deviceAdd(u, device(p[1]), f.get("device[pin]"));
            case "PATCH devices/*": own(u, p[1]).name = f.get("device[name]"); return ok();
            case "POST devices/*/remove": own(u, p[1]).owner = null; return ok();
            case "PATCH devices/*/reset_pin": return resetPin(own(u, p[1]));
            case "POST devices/*/end_cook": return endCook(own(u, p[1]));
            case "POST devices/*/set_wifi":
                return command(own(u, p[1]), json("name", "wifi", "mode", "station", "ssid", f.get("ssid"), "key", f.get("key")));
            case "POST devices/*/set_sound":
                return command(own(u, p[1]), json("name", "sound", "config", SOUNDS[Integer.parseInt(f.get("sound"))]));
            case "POST devices/*/set_local_access": return command(own(u, p[1]), json("name", "local_access", "value", f.get("value")));
            case "POST devices/*/set_temp_scale": return setTempScale(own(u, p[1]), f.get("value"));
            case "POST devices/*/set_set_temp":
                return command(own(u, p[1]), json("name", "set_temp", "value", Integer.parseInt(f.get("temp_tdc"))));
            case "POST devices/*/set_pit_alarm":
                return command(own(u, p[1]), json("name", "pit_alarm", "enabled", "1".equals(f.get("en")),
                        "range", Integer.parseInt(f.get("range_tdc"))));
            case "POST devices/*/set_meat_alarm":
                return command(own(u, p[1]), json("name", "meat_alarm", "sensor", Integer.parseInt(f.get("index")) + 1,
                        "action", ACTIONS[Integer.parseInt(f.get("mode"))], "done_temp", Integer.parseInt(f.get("temp_tdc")),
                        "warm_temp", Integer.parseInt(f.get("warm_tdc"))));
            case "POST devices/*/alarm_ack": return command(own(u, p[1]), json("name", "alarm_ack"));
            case "POST sn_search/*": return snSearch(Integer.parseInt(p[1]), f.get("hw_id"));
            default: throw new Failure(404, "Not found");
        }
    }

    private static JsonObject ok() {
        return json("message", "OK");
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String token() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // --- accounts ---

    private User user(HttpExchange x) {
        String id = x.getRequestHeaders().getFirst("X-API-USER-ID"), token = x.getRequestHeaders().getFirst("X-API-TOKEN");
        User u = id == null || !id.matches("\\d+") ? null : users.get(Integer.parseInt(id));
        if (u == null || u.token == null || !u.token.equals(token)) {
            throw new Failure(401, "You need to sign in or sign up before continuing.");
        }
        if (u.expired) throw new Failure(200, "Authentication failed");
        return u;
    }

    private User byLogin(String login) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login)) return u;
        }
        return null;
    }

    private JsonObject login(String login, String password) {
        User u = login == null ? null : byLogin(login);
        if (u == null || !u.password.equals(password)) throw new Failure(401, "Invalid login or password.");
        if (u.token == null || u.expired) u.token = token();
        u.expired = false;
        return json("user_id", String.valueOf(u.id), "username", u.username, "auth_token", u.token);
    }

    private JsonObject signup(Map<String, String> f) {
        String username = f.getOrDefault("registration[username]", "").trim(), email = f.getOrDefault("registration[email]", "").trim();
        if (username.isEmpty() || username.contains("@")) throw new Failure(422, "Username is invalid");
        if (byLogin(username) != null) throw new Failure(422, "Username has already been taken");
        checkEmail(email);
        checkPassword(f.get("registration[password]"));
        if (!"true".equals(f.get("registration[terms_of_use]"))) throw new Failure(422, "Terms of use must be accepted");
        User u = new User();
        u.id = nextUser++;
        u.username = username;
        u.email = email;
        u.password = f.get("registration[password]");
        u.createdAt = u.confirmationSentAt = now();
        users.put(u.id, u);
        return ok();
    }

    private void checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(422, "Email is invalid");
        if (byLogin(email) != null) throw new Failure(422, "Email has already been taken");
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6) throw new Failure(422, "Password is too short (minimum is 6 characters)");
    }

    private JsonObject resetPassword(String email) {
        if (email == null || byLogin(email) == null) throw new Failure(404, "Email not found");
        return ok();
    }

    private static JsonObject userJson(User u) {
        return json("username", u.username, "email", u.email, "terms_of_use", true, "terms_accepted_at", u.createdAt,
                "confirmation_sent_at", u.confirmationSentAt, "confirmed_at", u.createdAt, "unconfirmed_email", u.unconfirmedEmail,
                "phone", u.phone, "texts_enabled", u.textsEnabled, "text_confirmation_sent_at", u.textSentAt,
                "text_confirmed_at", u.textConfirmedAt, "celsius", u.celsius);
    }

    private JsonObject userUpdate(User u, Map<String, String> f) {
        if (f.containsKey("registration[password]")) {
            checkPassword(f.get("registration[password]"));
            u.password = f.get("registration[password]");
        }
        if (f.containsKey("registration[email]")) {
            checkEmail(f.get("registration[email]"));
            u.unconfirmedEmail = f.get("registration[email]");
            u.confirmationSentAt = now();
        }
        if (f.containsKey("registration[phone]")) {
            String phone = f.get("registration[phone]");
            u.phone = phone.isEmpty() ? null : phone;
            u.textConfirmedAt = null;
            u.textsEnabled = false;
            if (u.phone != null) {
                u.textCode = String.format("%06d", RANDOM.nextInt(1000000));
                u.textSentAt = now();
                System.out.println("cloud: text to " + u.phone + ": your confirmation code is " + u.textCode);
            }
        }
        if (f.containsKey("registration[texts_enabled]")) {
            boolean on = Boolean.parseBoolean(f.get("registration[texts_enabled]"));
            if (on && u.textConfirmedAt == null) return json("message", "Phone number is not confirmed");
            u.textsEnabled = on;
        }
        if (f.containsKey("registration[celsius]")) u.celsius = Boolean.parseBoolean(f.get("registration[celsius]"));
        return ok();
    }

    private static JsonObject confirmPhone(User u, String code) {
        if (u.phone == null || u.textCode == null || !u.textCode.equals(code)) return json("message", "Invalid confirmation code");
        u.textConfirmedAt = now();
        return ok();
    }

    private static String jwt(User u) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String claims = json("sub", String.valueOf(u.id), "exp", Instant.now().plus(1, ChronoUnit.DAYS).getEpochSecond()).toString();
        return b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    // --- devices ---

    private Device device(String id) {
        Device d = devices.get(Integer.parseInt(id));
        if (d == null) throw new Failure(404, "Device not found");
        return d;
    }

    private Device own(User u, String id) {
        Device d = device(id);
        if (d.owner == null || d.owner != u.id) throw new Failure(404, "Device not found");
        return d;
    }

    private JsonObject deviceJson(Device d) {
        JsonObject o = json("id", d.c.id, "name", d.name, "hw_id", d.c.hwId, "online", d.online, "local_access", d.localAccess,
                "alarm", d.alarm, "celsius", d.celsius, "probes", d.c.probes(), "min_set_temp_tdc", d.min, "max_set_temp_tdc", d.max,
                "mqtt_host", d.c.cloudHost, "mqtt_port", 1883, "mqtt_tls", false);
        o.add("config", d.config.deepCopy());
        Cook last = null;
        for (Cook k : cooks.values()) if (k.deviceId == d.c.id) last = k;
        o.add("most_recent_cook", last == null ? null : cookJson(last, false));
        return o;
    }

    private JsonObject devicesIndex(HttpExchange x) {
        String token = x.getRequestHeaders().getFirst("X-API-TOKEN");
        // An expired session sees the list as nobody does (username ""), which tells the app to log in again.
        User u = token == null || token.isEmpty() || users.values().stream().anyMatch(v -> v.expired && token.equals(v.token)) ? null : user(x);
        JsonArray mine = new JsonArray(), near = new JsonArray();
        for (Device d : devices.values()) {
            if (u != null && d.owner != null && d.owner == u.id) mine.add(deviceJson(d));
            else if (d.online) near.add(deviceJson(d));
        }
        JsonObject o = json("username", u == null ? "" : u.username);
        o.add("devices", mine);
        o.add("ip_devices", near);
        return o;
    }

    private JsonObject deviceAdd(User u, Device d, String pin) {
        if (pin == null || !pin.matches("\\d+") || Integer.parseInt(pin) != d.c.pin) return json("message", "invalid PIN");
        d.owner = u.id;
        if (d.cook != null) d.cook.owner = u.id;
        return ok();
    }

    private static JsonObject resetPin(Device d) {
        d.c.pin = 1 + RANDOM.nextInt(9999);
        return json("message", "OK", "pin", d.c.pin);
    }

    private JsonObject endCook(Device d) {
        if (d.cook == null) return json("message", "No cook in progress");
        d.cook.endedAt = now();
        d.cook = null;
        return ok();
    }

    private JsonObject setTempScale(Device d, String value) {
        JsonObject r = command(d, json("name", "temp_scale", "value", value));
        if (d.online) d.celsius = "c".equals(value);
        return r;
    }

    /** A setting goes to the controller on flameboss/<id>/recv; its answer updates the cloud and the phones. */
    private JsonObject command(Device d, JsonObject cmd) {
        if (!d.online) return json("message", "device is not online");
        broker.publish("flameboss/" + d.c.id + "/recv", cmd);
        return ok();
    }

    private JsonObject snSearch(int sn, String hwId) {
        for (Device d : devices.values()) {
            if (d.c.sn == sn && (hwId == null || Integer.parseInt(hwId) == d.c.hwId)) return json("device_id", d.c.id, "hw_id", d.c.hwId);
        }
        return json("device_id", 0);
    }

    // --- cooks and notes ---

    private Cook cook(String id) {
        Cook k = cooks.get(Integer.parseInt(id));
        if (k == null) throw new Failure(404, "Cook not found");
        return k;
    }

    private Cook ownCook(User u, String id) {
        Cook k = cook(id);
        if (k.owner == null || k.owner != u.id) throw new Failure(404, "Cook not found");
        return k;
    }

    private static Cook readable(User u, Cook k) {
        if (k.priv && (k.owner == null || k.owner != u.id)) throw new Failure(404, "Cook not found");
        return k;
    }

    private JsonObject cookJson(Cook k, boolean withData) {
        Device d = devices.get(k.deviceId);
        String lastNote = null;
        for (Note n : notes.values()) if (n.cookId == k.id) lastNote = n.note;
        JsonObject o = json("id", k.id, "device_id", k.deviceId, "device_name", d.name, "created_at", k.createdAt,
                "ended_at", k.endedAt, "title", k.title, "notes", lastNote, "private", k.priv, "online", d.online && d.cook == k,
                "probe_name_0", k.probeNames[0], "probe_name_1", k.probeNames[1], "probe_name_2", k.probeNames[2],
                "probe_name_3", k.probeNames[3], "data_cnt", k.data.size(), "skip_cnt", 0);
        if (withData) o.add("data", GSON.toJsonTree(k.data));
        return o;
    }

    private JsonObject cooksIndex(User u) {
        JsonArray a = new JsonArray();
        for (Cook k : cooks.values()) if (k.owner != null && k.owner == u.id) a.add(cookJson(k, false));
        JsonArray newestFirst = new JsonArray();
        for (int i = a.size() - 1; i >= 0; i--) newestFirst.add(a.get(i));
        JsonObject o = new JsonObject();
        o.add("cooks", newestFirst);
        return o;
    }

    private JsonObject cookRead(User u, Cook k) {
        if (k.priv && (k.owner == null || k.owner != u.id)) return json("message", "This cook is private");
        return cookJson(k, true);
    }

    private JsonObject cookDelete(Cook k) {
        cooks.remove(k.id);
        notes.values().removeIf(n -> n.cookId == k.id);
        Device d = devices.get(k.deviceId);
        if (d.cook == k) d.cook = null;
        return ok();
    }

    private static JsonObject cookUpdate(Cook k, Map<String, String> f) {
        if (f.containsKey("cook[title]")) k.title = f.get("cook[title]");
        if (f.containsKey("cook[private]")) k.priv = Boolean.parseBoolean(f.get("cook[private]"));
        for (int i = 0; i < 4; i++) if (f.containsKey("cook[probe_name_" + i + "]")) k.probeNames[i] = f.get("cook[probe_name_" + i + "]");
        return ok();
    }

    private Note note(String id) {
        Note n = notes.get(Integer.parseInt(id));
        if (n == null) throw new Failure(404, "Note not found");
        return n;
    }

    private JsonObject notesOf(Cook k) {
        JsonArray a = new JsonArray();
        for (Note n : notes.values()) {
            if (n.cookId == k.id) a.add(json("id", n.id, "note", n.note, "created_at", n.createdAt, "updated_at", n.updatedAt));
        }
        JsonObject o = new JsonObject();
        o.add("note_objects", a);
        return o;
    }

    private JsonObject addNote(Cook k, String text) {
        Note n = new Note();
        n.id = nextNote++;
        n.cookId = k.id;
        n.note = text == null ? "" : text;
        n.createdAt = n.updatedAt = now();
        notes.put(n.id, n);
        return ok();
    }

    private JsonObject editNote(User u, Note n, String text) {
        ownCook(u, String.valueOf(n.cookId));
        n.note = text == null ? "" : text;
        n.updatedAt = now();
        return ok();
    }
}
