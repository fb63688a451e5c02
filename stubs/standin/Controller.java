// Stands in for the barbecue controller (the device): its own MQTT broker (port 1883), the FbMsg TCP setup port
// (9997), HTTP /switch (port 80), the BLE Wi-Fi provisioning writes, its Wi-Fi join and its session on the cloud broker.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Controller {
    /** The Wi-Fi networks the controller sees: SSID to key. */
    public static final Map<String, String> NETWORKS = new LinkedHashMap<>();
    static {
        NETWORKS.put("HomeNet", "smoke-ring");
        NETWORKS.put("Neighbor", "not-yours");
    }
    /** Its BLE provisioning GATT service and the characteristic that takes the Wi-Fi SSID, then the key. */
    public static final UUID BLE_SERVICE = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb"),
            BLE_WIFI = UUID.fromString("0000c304-0000-1000-8000-00805f9b34fb");
    static final int NO_PROBE = -32768;
    static final int PERIOD_MS = 3000;
    private static final String[] SOUNDS = {"off", "chirps", "alarms"};
    private static final String[] ACTIONS = {"off", "on", "keep_warm"};

    public final int id, hwId, sn;
    public final String address;
    final String secret = UUID.randomUUID().toString();
    volatile int pin;
    public volatile String ssid;
    volatile String cloudHost = "grillcloud.example";

    // state in tdc (tenths of a degree C); touched only on the timer thread
    private int setTemp = 1070, minSetTemp = 930, maxSetTemp = 2880, pit = 200, blower;
    private final int[] meat = {200, 200, 200};
    private boolean pitAlarmOn, pitReached, alarming, celsius, secure;
    private int pitAlarmRange = 139, sound = 2, meatWarm = 600;
    private final int[] meatAction = new int[3], meatDone = {630, 630, 630};
    private final ArrayDeque<int[]> samples = new ArrayDeque<>();
    private String bleSsid;

    private ScheduledExecutorService timer;
    private Broker local;
    private ServerSocket tcp;
    private HttpServer http;
    private MqttClient cloud;
    private int cloudSessions; // each session has its own client id, so a new one never has to take over a closing one on the broker
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    /** ssid: the network it has already joined, or null for a controller fresh from the box (access-point mode). */
    public Controller(int id, int pin, int hwId, int sn, String address, String ssid) {
        this.id = id;
        this.pin = pin;
        this.hwId = hwId;
        this.sn = sn;
        this.address = address;
        this.ssid = ssid;
    }

    public int probes() {
        return hwId == 2 || hwId == 5 || hwId == 7 || hwId == 8 ? 3 : 1;
    }

    public synchronized void start() throws IOException {
        timer = Executors.newSingleThreadScheduledExecutor();
        local = new Broker(address, 1883, (client, user, password) -> {
            passwords.put(client, password == null ? "" : new String(password, StandardCharsets.UTF_8));
            pending.add(client); // no temps reach it before its greeting
            return true;
        }, new AbstractInterceptHandler() {
            public String getID() { return "controller-" + id; }
            public void onSessionLoopError(Throwable error) { }
            public void onSubscribe(InterceptSubscribeMessage m) { timer.execute(() -> greet(m.getClientID())); }
            public void onPublish(InterceptPublishMessage m) {
                if (m.getTopicName().equals("flameboss/" + id + "/recv") && authorized(m.getClientID())) {
                    received(m.getPayload().toString(StandardCharsets.UTF_8));
                }
            }
            public void onDisconnect(InterceptDisconnectMessage m) { gone(m.getClientID()); }
            public void onConnectionLost(InterceptConnectionLostMessage m) { gone(m.getClientID()); }
        });
        tcp = new ServerSocket(9997, 5, InetAddress.getByName(address));
        new Thread(this::serveTcp, "fbmsg-" + id).start();
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/switch", x -> {
            byte[] b = "OK".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        timer.scheduleAtFixedRate(this::tick, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        timer.shutdownNow();
        try {
            timer.awaitTermination(10, TimeUnit.SECONDS); // its last tick must not close the cloud session beside this
        } catch (InterruptedException ignored) {
        }
        closeCloud();
        local.stop();
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    /** A GATT write on the provisioning characteristic: the first is the SSID, the second the key. */
    public void bleWrite(byte[] value) {
        String s = new String(value, StandardCharsets.UTF_8);
        timer.execute(() -> {
            if (bleSsid == null) {
                bleSsid = s;
            } else {
                join(bleSsid, s);
                bleSsid = null;
            }
        });
    }

    private void join(String newSsid, String key) {
        ssid = key.equals(NETWORKS.get(newSsid)) ? newSsid : null;
        closeCloud();
        System.out.println("controller " + id + (ssid == null ? " failed to join " : " joined ") + newSsid);
    }

    // --- its own broker (Direct and Local mode) ---

    private boolean authorized(String client) {
        if (!secure) return true;
        try {
            return Integer.parseInt(passwords.getOrDefault(client, "")) == pin;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void greet(String client) {
        if (!authorized(client)) {
            local.publish(topic("open"), json("name", "device_id", "value", id));
            timer.schedule(() -> local.disconnect(client), 500, TimeUnit.MILLISECONDS);
            return;
        }
        List<JsonObject> hello = new ArrayList<>();
        hello.add(json("name", "id", "device_id", id, "hw_id", hwId, "pin", pin));
        hello.addAll(state());
        hello.add(json("name", "mqtt", "host", cloudHost));
        for (String s : NETWORKS.keySet()) hello.add(json("name", "wifi_scan", "ssid", s));
        hello.add(json("name", "versions", "app", "1.0.0", "wifi", "1.0.0"));
        JsonArray rows = new JsonArray();
        for (int[] s : samples) {
            JsonArray row = new JsonArray();
            for (int v : s) row.add(v);
            rows.add(row);
        }
        JsonObject mtemps = json("name", "mtemps");
        mtemps.add("data", rows);
        hello.add(mtemps);
        for (JsonObject m : hello) local.publish(topic("open"), m);
        pending.remove(client);
    }

    /** Cuts the phones' sessions on its own broker, as a Wi-Fi dropout does; they may connect again. */
    public void dropPhones() {
        for (String client : passwords.keySet()) local.disconnect(client);
    }

    private void gone(String client) {
        pending.remove(client);
        passwords.remove(client);
    }

    /** The state messages, as sent to a phone that connects and to the cloud on each connect. */
    List<JsonObject> state() {
        List<JsonObject> l = new ArrayList<>();
        l.add(time());
        l.add(json("name", "set_temp_limits", "min", minSetTemp, "max", maxSetTemp));
        l.add(json("name", "set_temp", "value", setTemp));
        l.add(json("name", "pit_alarm", "enabled", pitAlarmOn, "range", pitAlarmRange));
        if (hwId != 9) for (int i = 0; i < 3; i++) l.add(meatAlarm(i));
        l.add(soundMessage());
        l.add(json("name", "local_access", "value", secure ? "authenticated" : "open"));
        return l;
    }

    private JsonObject time() {
        return json("name", "time", "epoch", System.currentTimeMillis() / 1000);
    }

    private JsonObject meatAlarm(int i) {
        return json("name", "meat_alarm", "sensor", i + 1, "action", ACTIONS[meatAction[i]], "done_temp", meatDone[i], "warm_temp", meatWarm);
    }

    private JsonObject soundMessage() {
        return json("name", "sound", "config", SOUNDS[sound], "status", alarming ? "alarm" : "off");
    }

    private JsonObject temps() {
        int[] s = samples.isEmpty() ? sample() : samples.getLast();
        JsonObject m = json("name", "temps", "sec", s[0], "set_temp", s[1], "blower", s[6]);
        JsonArray t = new JsonArray();
        for (int i = 2; i < 6; i++) t.add(s[i]);
        m.add("temps", t);
        return m;
    }

    private void received(String payload) {
        timer.execute(() -> {
            try {
                command(new JsonParser().parse(payload).getAsJsonObject());
            } catch (RuntimeException e) {
                System.out.println("controller " + id + ": bad command " + payload + ": " + e);
            }
        });
    }

    /** A command from the phone (own broker) or from the cloud (flameboss/<id>/recv). */
    private void command(JsonObject m) {
        switch (m.get("name").getAsString()) {
            case "wifi":
                if (m.has("ssid")) join(m.get("ssid").getAsString(), m.get("key").getAsString());
                break;
            case "temp_scale":
                celsius = "c".equals(m.get("value").getAsString());
                break;
            case "local_access":
                secure = "authenticated".equals(m.get("value").getAsString());
                publish(json("name", "local_access", "value", secure ? "authenticated" : "open"));
                break;
            case "sound":
                sound = List.of(SOUNDS).indexOf(m.get("config").getAsString());
                if (sound < 0) sound = 2;
                if (sound != 2) alarming = false;
                publish(soundMessage());
                break;
            case "pit_alarm":
                pitAlarmOn = m.get("enabled").getAsBoolean();
                pitAlarmRange = m.get("range").getAsInt();
                publish(json("name", "pit_alarm", "enabled", pitAlarmOn, "range", pitAlarmRange));
                break;
            case "set_temp":
                setTemp = Math.max(minSetTemp, Math.min(maxSetTemp, m.get("value").getAsInt()));
                pitReached = false;
                publish(json("name", "set_temp", "value", setTemp));
                break;
            case "meat_alarm":
                if (hwId == 9) {
                    publish(m);
                    break;
                }
                int i = m.get("sensor").getAsInt() - 1;
                meatAction[i] = Math.max(0, List.of(ACTIONS).indexOf(m.get("action").getAsString()));
                meatDone[i] = m.get("done_temp").getAsInt();
                meatWarm = m.get("warm_temp").getAsInt();
                publish(meatAlarm(i));
                break;
            case "mqtt":
                cloudHost = m.get("value").getAsString();
                closeCloud();
                break;
            case "time":
                publish(time());
                break;
            case "temps":
                publish(time());
                publish(temps());
                break;
            case "alarm_ack":
                alarming = false;
                publish(soundMessage());
                break;
            default:
        }
    }

    // --- the simulation, every PERIOD_MS ---

    private int[] sample() {
        int[] s = {(int) (System.currentTimeMillis() / 1000), setTemp, pit, NO_PROBE, NO_PROBE, NO_PROBE, blower};
        for (int i = 0; i < probes(); i++) s[3 + i] = meat[i];
        return s;
    }

    private void tick() {
        try {
            int err = setTemp - pit;
            blower = Math.max(0, Math.min(10000, err * 50));
            pit += Math.round(err * 0.15f);
            for (int i = 0; i < probes(); i++) {
                if (meat[i] < pit) meat[i] += Math.max(1, (pit - meat[i]) / (60 + 30 * i));
            }
            if (Math.abs(setTemp - pit) <= pitAlarmRange / 2) pitReached = true;
            if (pitAlarmOn && pitReached && Math.abs(setTemp - pit) > pitAlarmRange) {
                pitReached = false;
                alarm();
            }
            for (int i = 0; i < probes(); i++) {
                if (meatAction[i] > 0 && meat[i] >= meatDone[i]) {
                    publish(json("name", "meat_alarm_triggered", "sensor", i + 1));
                    if (meatAction[i] == 2) {
                        setTemp = meatWarm;
                        publish(json("name", "set_temp", "value", setTemp));
                    }
                    meatAction[i] = 0;
                    publish(meatAlarm(i));
                    alarm();
                }
            }
            samples.add(sample());
            if (samples.size() > 200) samples.removeFirst();
            if (pending.isEmpty()) local.publish(topic("open"), temps());
            if (ssid != null && (cloud == null || !cloud.isConnected())) connectCloud();
            publishCloud("open", time());
            publishCloud("open", temps());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void alarm() {
        if (sound == 2) {
            alarming = true;
            publish(soundMessage());
        }
    }

    // --- the cloud session (only once it has joined a Wi-Fi network) ---

    private void connectCloud() {
        closeCloud();
        try {
            MqttClient c = new MqttClient("tcp://" + cloudHost + ":1883", "fb-" + id + "-" + (++cloudSessions), new MemoryPersistence());
            MqttConnectOptions o = new MqttConnectOptions();
            o.setUserName("D-" + id);
            o.setPassword(secret.toCharArray());
            o.setConnectionTimeout(3);
            o.setKeepAliveInterval(15);
            c.setTimeToWait(5000); // a connect or publish that gets no answer fails, and the next tick tries again
            c.setCallback(new MqttCallback() {
                public void connectionLost(Throwable cause) { }
                public void messageArrived(String t, MqttMessage msg) {
                    received(new String(msg.getPayload(), StandardCharsets.UTF_8));
                }
                public void deliveryComplete(IMqttDeliveryToken token) { }
            });
            c.connect(o);
            c.subscribe("flameboss/" + id + "/recv", 1);
            cloud = c;
            for (JsonObject m : state()) publishCloud("open", m);
        } catch (MqttException | RuntimeException e) {
            System.out.println("controller " + id + ": cloud " + cloudHost + " not reached: " + e);
        }
    }

    private void closeCloud() {
        if (cloud == null) return;
        try {
            if (cloud.isConnected()) cloud.disconnectForcibly(1000, 1000);
            cloud.close();
        } catch (MqttException ignored) {
        }
        cloud = null;
    }

    private void publish(JsonObject m) {
        local.publish(topic("open"), m);
        publishCloud("open", m);
    }

    private void publishCloud(String sub, JsonObject m) {
        if (cloud == null || !cloud.isConnected()) return;
        try {
            byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
            if (m.get("name").getAsString().equals("time")) cloud.publish(topic("time"), b, 1, false);
            cloud.publish(topic(sub), b, 1, false);
        } catch (MqttException e) {
            System.out.println("controller " + id + ": publish failed: " + e);
        }
    }

    private String topic(String sub) {
        return "flameboss/" + id + "/send/" + sub;
    }

    // --- FbMsg TCP (Wi-Fi setup fallback): 20-byte little-endian header, then the payload ---

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                new Thread(() -> fbMsgSession(s), "fbmsg-" + id + "-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void fbMsgSession(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] h = new byte[20];
            while (true) {
                in.readFully(h);
                ByteBuffer hb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
                int op = hb.getShort(0) & 0xffff;
                byte[] p = new byte[hb.getShort(2) & 0xffff];
                in.readFully(p);
                if (op == 0x000E) { // D_DIRECT_START -> U_START
                    out.write(fbMsg(0x8000, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) pin).array()));
                } else if (op == 0x000D) { // D_WIFI_LIST -> U_WIFI_LIST: SSID, NUL, one signal byte
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    for (String n : NETWORKS.keySet()) {
                        list.write(n.getBytes(StandardCharsets.UTF_8));
                        list.write(0);
                        list.write(60);
                    }
                    out.write(fbMsg(0x8058, list.toByteArray()));
                } else if (op == 0x0303 && p.length >= 100) { // D_SET_WIFI_CONFIG: SSID at 1..33, key at 34..99
                    String newSsid = cString(p, 1, 33), key = cString(p, 34, 66);
                    out.write(fbMsg(0x8303, new byte[0]));
                    timer.execute(() -> join(newSsid, key));
                }
            }
        } catch (IOException ignored) {
        }
    }

    private byte[] fbMsg(int opcode, byte[] payload) {
        return ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) opcode).putShort((short) payload.length).putInt((int) (System.currentTimeMillis() / 1000))
                .putInt(0).putInt(0).putInt(id).put(payload).array();
    }

    private static String cString(byte[] b, int from, int max) {
        int n = 0;
        while (n < max && b[from + n] != 0) n++;
        return new String(b, from, n, StandardCharsets.UTF_8);
    }

    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], Cloud.GSON.toJsonTree(kv[i + 1]));
        return o;
    }
}
