package com.melvivan.flameboss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.eclipse.paho.android.service.MqttService;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Controller;
import standin.StandIns;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.SystemClock;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import java.util.Collection;

// What the Android host does and Robolectric does not, for the tests and the start command:
// binding paho's MqttService, launching the launcher activity, letting the main looper run in real time.
// Also the tests' own calls to the cloud stand-in and reading the screen.
public final class Host {
    private Host() {
    }

    // Binds MqttAndroidClient's service to a running MqttService, as Android would.
    public static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
    }

    // Starts the app as a tap on its icon does: the launcher activity of the package.
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindMqttService();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    // Starts the activity that the given one asked for, as Android does when it comes in front: the given one
    // is paused, and stopped once the next one shows (Robolectric only records the request).
    public static Activity startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        Activity started = Robolectric.buildActivity(next, intent).setup().get();
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(from);
        return started;
    }

    // Runs the main looper, its clock moving with real time, until the condition holds or the time is up.
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (now - start > millis) return false;
            Thread.sleep(20);
        }
    }

    public static void run(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    // The texts of the views that are shown, in screen order.
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    // The shown view with this text, as a user finds it to tap it, or null.
    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    public static void savePng(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // A call to the cloud stand-in's REST API, as a user's other client would make it.
    public static JSONObject cloud(String method, String path, String form, JSONObject login) throws Exception {
        Request.Builder request = new Request.Builder().url("http://" + StandIns.CLOUD_ADDRESS + "/api/v4/" + path)
                .method(method, form == null ? null : RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), form));
        if (login != null) {
            request.header("X-API-USER-ID", login.getString("user_id")).header("X-API-TOKEN", login.getString("auth_token"));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    // An account on the cloud, made and logged in through its API; answers the login.
    public static JSONObject account(String username, String password) throws Exception {
        cloud("POST", "registrations", "registration[username]=" + username + "&registration[email]=" + username
                + "%40example.org&registration[password]=" + password + "&registration[terms_of_use]=true", null);
        return cloud("POST", "sessions", "session[login]=" + username + "&session[password]=" + password, null);
    }

    // An account made on the cloud, with the stand-in controller added and named "Backyard"; answers the login.
    public static JSONObject accountWithController(String username) throws Exception {
        JSONObject login = account(username, "smoke-ring");
        cloud("POST", "devices/" + StandIns.DEFAULT_ID + "/add", "device[pin]=" + StandIns.DEFAULT_PIN, login);
        cloud("PATCH", "devices/" + StandIns.DEFAULT_ID, "device[name]=Backyard", login);
        return login;
    }

    // Logs in through the login form, as a user does, and waits for the account screen.
    public static void logIn(Activity activity, String username, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.edit_text_username_or_email)).setText(username);
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        if (!runUntil(() -> shows(activity, activity.getString(R.string.account_after_login_subtitle)), 10000)) throw new AssertionError("not logged in");
    }

    public static boolean showsTextWith(Activity activity, String part) {
        return texts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.contains(part));
    }

    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    public static void stopStandIns() {
        StandIns.stop();
    }

    // The user allows what the activity last asked for: Android grants it and delivers the result to the activity.
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    // The dialog on screen that shows the given text, or null (dialogs have windows of their own).
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return dialog;
        }
        return null;
    }

    // Firebase hands the app's messaging service a new registration token, as the Firebase SDK does on Android.
    public static void pushToken(String token) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
    }

    // Firebase delivers a push message (data, and a notification when title is given) to the app's messaging
    // service on one of its own threads, as the Firebase SDK does on Android.
    public static void push(java.util.Map<String, String> data, String title, String body) throws Exception {
        phoneSounds();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Thread thread = new Thread(() -> service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("push",
                data, title == null ? null : new com.google.firebase.messaging.RemoteMessage.Notification(title, body))));
        thread.start();
        thread.join();
    }

    // The user taps the latest posted notification: Android sends its content PendingIntent and starts the activity it names.
    public static Activity tapNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<android.app.Notification> posted = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        posted.get(posted.size() - 1).contentIntent.send();
        bindMqttService();
        return startAsked();
    }

    // Starts the activity last asked for from any context of the app (a service, a PendingIntent), as Android would.
    public static Activity startAsked() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    // The phone's default alarm sound and notification volume (Android's default, 5), which an Android phone has
    // and Robolectric lacks.
    public static void phoneSounds() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM)), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        ((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setStreamVolume(android.media.AudioManager.STREAM_NOTIFICATION, 5, 0);
    }

    // The controller on the LAN as Android's NsdManager reports it, on its own thread: _flameboss._tcp. service FB-<id> found, then resolved to its address.
    public static void announceOnLan(Controller controller) throws Exception {
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("FB-" + controller.id);
        found.setServiceType("_flameboss._tcp.");
        InetAddress host = InetAddress.getByName(controller.address);
        Thread thread = new Thread(() -> {
            for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_flameboss._tcp.")) listener.onServiceFound(found);
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(found.getServiceName());
            resolved.setServiceType(found.getServiceType());
            resolved.setHost(host);
            resolved.setPort(1883);
            for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(found)) listener.onServiceResolved(resolved);
        }, "NsdManager");
        thread.start();
        thread.join();
    }

    // The phone joins the controller's open access point: the connections it held over its old network end,
    // Wi-Fi shows its SSID and address, and Android answers a network request for that SSID with the network (onAvailable).
    public static void joinAccessPoint(String ssid) {
        StandIns.cloud.dropPhones();
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        System.setProperty("robolectric.notifyCapabilityChanges", "true");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkCapabilities(ShadowNetwork.newInstance(ssid.hashCode()),
                new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).build()).build());
        System.clearProperty("robolectric.notifyCapabilityChanges");
    }

    // A controller in BLE setup advertises "fb-<id>", and the scans of the phone's Bluetooth (switched on) see it. A GATT connection to it
    // connects and discovers its provisioning service; each characteristic write reaches the controller, and
    // Android's callbacks come on a binder thread, after the call that caused them has returned.
    public static void advertiseBle(Controller controller) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(String.format("F0:B0:00:%02X:%02X:%02X", controller.id >> 16 & 255, controller.id >> 8 & 255, controller.id & 255));
        shadowOf(device).setName("fb-" + controller.id);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(Controller.BLE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(Controller.BLE_WIFI, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            ShadowBluetoothGatt peer = shadowOf(gatt);
            peer.addDiscoverableService(service);
            BluetoothGattCallback app = peer.getGattCallback();
            peer.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    new Thread(() -> app.onConnectionStateChange(g, status, state), "binder").start();
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    new Thread(() -> app.onServicesDiscovered(g, status), "binder").start();
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    controller.bleWrite(c.getValue());
                    new Thread(() -> app.onCharacteristicWrite(g, c, status), "binder").start();
                }
            });
            peer.notifyConnection(device.getAddress());
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
    }

    // The app's process ends after each test, as Android ends it; here its activities would live on into the next
    // test, so those still showing pause first: they leave the event bus and stop their timers and server calls.
    // (They are read from androidx.test's lifecycle monitor, on the runtime class path only.)
    public static void endApp() throws ReflectiveOperationException, InterruptedException {
        // Server calls still under way answer into this test, not into the next one's activities (OkHttp names the
        // thread of a call after its address while the call runs).
        BooleanSupplier noCalls = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http"));
        for (int round = 0; round < 5; round++) {
            runUntil(noCalls, 10000);
            shadowOf(Looper.getMainLooper()).idle();
            if (noCalls.getAsBoolean()) break;
        }
        Class stage = Class.forName("androidx.test.runner.lifecycle.Stage");
        Object monitor = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry").getMethod("getInstance").invoke(null);
        for (Object activity : new ArrayList<>((Collection<?>) monitor.getClass()
                .getMethod("getActivitiesInStage", stage).invoke(monitor, Enum.valueOf(stage, "RESUMED")))) {
            ShadowInstrumentation.getInstrumentation().callActivityOnPause((Activity) activity);
        }
    }

    // A finger pulling the list down: the touch events Android delivers to the swipe-to-refresh layout. Once its spinner
    // has moved into place, Android's drawing pass ends the spinner's animation and tells the spinner view, which starts
    // the refresh; Robolectric does not draw, so the harness tells the view.
    public static void pullToRefresh(Activity activity) throws InterruptedException {
        ViewGroup layout = activity.findViewById(R.id.swiperefresh);
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, 10 + 60 * i, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, 610, 0));
        run(300);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof android.widget.ImageView) {
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(layout.getChildAt(i), "onAnimationEnd");
            }
        }
    }
}
