// Entry point of the stand-ins for the outside world: the cloud service (REST over http and https, /terms,
// MQTT broker) and the controller(s). Used by the start command (main) and by the tests (start/stop, in-process).
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class StandIns {
    /** The cloud's loopback address; stubs/hosts maps the app's server names to it. */
    public static final String CLOUD_ADDRESS = "127.0.0.2";
    public static final String CONTROLLER_ADDRESS = "127.0.0.3";
    /** The server names the app uses (FbNetwork and FbMqtt); all are in the certificate. */
    public static final String[] SERVER_NAMES = {"app.example", "prod.partner.example", "dev.app.example", "dev.partner.example",
            "grillcloud.example", "www.grillcloud.example", "staging.grillcloud.example"};
    public static final int DEFAULT_ID = 12345, DEFAULT_PIN = 1234, DEFAULT_HW_ID = 2, DEFAULT_SN = 54321;
    public static final String DEFAULT_SSID = "HomeNet";
    /** The https key store, also the trust store of the app's JVM (-Djavax.net.ssl.trustStore=...). */
    public static final File KEYSTORE = new File(System.getProperty("standin.keystore", "target/standin-keystore.p12"));
    public static final String KEYSTORE_PASSWORD = "standin";

    public static Cloud cloud;
    public static final List<Controller> controllers = new ArrayList<>();

    private StandIns() {
    }

    /** The cloud and the default controller, already on the home Wi-Fi. */
    public static synchronized void start() throws Exception {
        start(new Controller(DEFAULT_ID, DEFAULT_PIN, DEFAULT_HW_ID, DEFAULT_SN, CONTROLLER_ADDRESS, DEFAULT_SSID));
    }

    public static synchronized void start(Controller... list) throws Exception {
        stop();
        makeKeystore();
        cloud = new Cloud(CLOUD_ADDRESS, KEYSTORE, KEYSTORE_PASSWORD);
        for (Controller c : list) {
            cloud.register(c);
            c.start();
            controllers.add(c);
        }
    }

    public static synchronized void stop() {
        for (Controller c : controllers) c.stop();
        controllers.clear();
        if (cloud != null) cloud.stop();
        cloud = null;
    }

    /** Runs keytool once: a self-signed certificate for every server name and the cloud's address. */
    static void makeKeystore() throws Exception {
        if (KEYSTORE.exists()) return;
        File dir = KEYSTORE.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("cannot create " + dir);
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:" + CLOUD_ADDRESS);
        for (String n : SERVER_NAMES) san.append(",dns:").append(n);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cloud",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + SERVER_NAMES[1], "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    /** Arguments, if any: one controller each, as id:pin:hwId:sn:address[:ssid]. */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null) System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        List<Controller> list = new ArrayList<>();
        for (String a : args) {
            String[] f = a.split(":");
            list.add(new Controller(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    f[4], f.length > 5 ? f[5] : null));
        }
        if (list.isEmpty()) start();
        else start(list.toArray(new Controller[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stop));
        System.out.println("cloud: http://" + CLOUD_ADDRESS + ":80, https://" + CLOUD_ADDRESS + ":443, mqtt tcp://" + CLOUD_ADDRESS
                + ":1883 (names: " + String.join(" ", SERVER_NAMES) + "); key store " + KEYSTORE.getAbsolutePath());
        for (Controller c : controllers) {
            System.out.println("controller " + c.id + " (PIN " + c.pin + ", hw " + c.hwId + ", sn " + c.sn + ", Wi-Fi " + c.ssid + "): mqtt tcp://"
                    + c.address + ":1883, FbMsg " + c.address + ":9997, http://" + c.address + "/switch");
        }
    }
}
