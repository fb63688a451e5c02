package com.melvivan.flameboss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;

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

    // Starts the activity that the given one asked for, as Android would.
    public static Activity startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(next, intent).setup().get();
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
                + "%40example.org&registration[password]=" + password + "&registration[terms_of_use=true", null);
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

    // The user closing the app at the end of a run: Android pauses, stops and destroys its activities. Robolectric leaves
    // them running, and their timers, MQTT sessions and event-bus registrations would reach the next test's app.
    // (The activities are read from androidx.test's lifecycle monitor, which is on the runtime class path only.)
    public static void closeApp() throws Exception {
        Class stage = Class.forName("androidx.test.runner.lifecycle.Stage");
        Object monitor = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry").getMethod("getInstance").invoke(null);
        android.app.Instrumentation instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        for (String name : new String[]{"RESUMED", "PAUSED", "STARTED", "STOPPED"}) {
            for (Object activity : new ArrayList<>((java.util.Collection<?>) monitor.getClass()
                    .getMethod("getActivitiesInStage", stage).invoke(monitor, Enum.valueOf(stage, name)))) {
                if (name.equals("RESUMED")) instrumentation.callActivityOnPause((Activity) activity);
                if (!name.equals("STOPPED")) instrumentation.callActivityOnStop((Activity) activity);
                instrumentation.callActivityOnDestroy((Activity) activity);
            }
        }
    }
}
