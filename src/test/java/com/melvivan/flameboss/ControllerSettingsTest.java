/*
 * Tests each setting on the first card of the Controllers tab by changing it in its dialog, then
 * checking the result on the cloud's device record, on the controller or on screen. Two
 * controllers on the network HomeNet run for the whole class. Every test except the PIN test makes
 * a new account with the default controller, waits for it to be online, logs in and opens the tab.
 * The static login holds the latest such account's login, which the removal test reads. Dialogs
 * are taken as the topmost showing AlertDialog.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Controller;
import standin.StandIns;

// The settings on a controller's card in the controllers tab, as a user changes them, checked on the cloud and the controller
@RunWith(AppRunner.class)
public class ControllerSettingsTest {
    /**
     * OTHER_ID is the second controller, used only by the PIN test, so the default controller's
     * PIN isn't reset.
     */
    private static final int ID = StandIns.DEFAULT_ID, OTHER_ID = 23456;
    /**
     * Set by accountWithOnlineController; removesTheController reads it to list that account's
     * devices after removal.
     */
    private static JSONObject login;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Both start on HomeNet, so the Wi-Fi test can watch the SSID change to another name.
        StandIns.start(new Controller(ID, StandIns.DEFAULT_PIN, StandIns.DEFAULT_HW_ID, StandIns.DEFAULT_SN, StandIns.CONTROLLER_ADDRESS, "HomeNet"),
                new Controller(OTHER_ID, 2345, 2, 65432, "127.0.0.4", "HomeNet"));
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    // A new account owning the controller, once the controller is online on the cloud.
    private static JSONObject accountWithOnlineController(String username) throws Exception {
        login = Host.accountWithController(username);
        // Settings are tested only once the controller is online on the cloud; the wait is up to
        // 10 s.
        assertTrue(Host.runUntil(() -> device().optBoolean("online"), 10000));
        return login;
    }

    private static Activity onControllersTab(String username) throws Exception {
        accountWithOnlineController(username);
        return loggedInOnControllersTab(username);
    }

    private static Activity loggedInOnControllersTab(String username) throws Exception {
        Activity activity = Host.launch();
        Host.logIn(activity, username, "smoke-ring");
        activity.findViewById(R.id.navigation_controllers).performClick();
        // The PIN button showing on the first card marks the tab as loaded.
        assertTrue(Host.runUntil(() -> button(activity, R.id.button_pin) != null, 10000));
        return activity;
    }

    private static JSONObject device() {
        return device(ID);
    }

    private static JSONObject device(int id) {
        try {
            return Host.cloud("GET", "devices/" + id, null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // A button on the first card, the account's controller.
    private static View button(Activity activity, int id) {
        // Null when the first card isn't bound yet or the button isn't shown, which runUntil takes
        // as not yet.
        RecyclerView.ViewHolder card = ((RecyclerView) activity.findViewById(R.id.controllers_recycler_view)).findViewHolderForAdapterPosition(0);
        View button = card == null ? null : card.itemView.findViewById(id);
        return button != null && button.isShown() ? button : null;
    }

    // The dialog on top, once it shows (the spinner dialogs of requests come and go).
    private static AlertDialog dialog() throws Exception {
        // The fixed 300 ms lets the dialog opened by the click appear before the search, then
        // runUntil waits up to 10 s.
        Host.run(300);
        assertTrue(Host.runUntil(() -> showing() != null, 10000));
        return showing();
    }

    private static AlertDialog showing() {
        AlertDialog top = null;
        // The last showing AlertDialog in the shown list is the one returned; null when none is
        // showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d instanceof AlertDialog) top = (AlertDialog) d;
        return top;
    }

    /**
     * Depth-first search for the first view of the given class, checking the view itself first, so
     * a dialog's switch is found by type rather than by id.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void changesTheControllersWifi() throws Exception {
        Activity activity = onControllersTab("wifi-changer");
        button(activity, R.id.button_wifi).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit_text_wifi_name)).setText("Neighbor");
        ((EditText) dialog.findViewById(R.id.edit_text_wifi_password)).setText("not-yours");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The new SSID must reach the controller itself, read from the first controller started.
        assertTrue(Host.runUntil(() -> "Neighbor".equals(StandIns.controllers.get(0).ssid), 10000));
        assertTrue(Host.runUntil(() -> Host.shows(activity, activity.getString(R.string.snackbar_wifi_success)), 5000));
        // It leaves the cloud and comes back on its new network.
        Host.runUntil(() -> !device().optBoolean("online"), 5000);
        assertTrue(Host.runUntil(() -> device().optBoolean("online"), 10000));
    }

    @Test
    public void renamesTheController() throws Exception {
        Activity activity = onControllersTab("renamer");
        button(activity, R.id.button_name).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit_text_device_name)).setText("Smokehouse");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Host.runUntil(() -> Host.shows(activity, "Smokehouse"), 10000));
        // The new name must show on screen and be stored in the cloud's device record.
        assertEquals("Smokehouse", device().getString("name"));
    }

    @Test
    public void setsTheControllersSound() throws Exception {
        Activity activity = onControllersTab("sound-setter");
        button(activity, R.id.button_sound).performClick();
        AlertDialog dialog = dialog();
        dialog.findViewById(R.id.radio_chirps_only).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Chirps only is stored as Sound 1 in the device's config on the cloud.
        assertTrue(Host.runUntil(() -> device().optJSONObject("config").optInt("Sound") == 1, 10000));
    }

    @Test
    public void setsTheControllersTemperatureScale() throws Exception {
        Activity activity = onControllersTab("celsius-setter");
        button(activity, R.id.button_device_temp_scale).performClick();
        AlertDialog dialog = dialog();
        // Turning the switch on means Celsius, checked as the celsius flag on the cloud.
        find(dialog.getWindow().getDecorView(), SwitchCompat.class).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Host.runUntil(() -> device().optBoolean("celsius"), 10000));
    }

    @Test
    public void showsResetsAndCopiesThePin() throws Exception {
        // A PIN this phone saved when it set the controller up; the second controller, so that the others keep their PIN.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("FB-" + OTHER_ID + "pin", 2345).commit();
        // The saved preference key is "FB-" + id + "pin"; the new account gets the controller
        // through the cloud, using the same PIN 2345.
        Host.cloud("POST", "devices/" + OTHER_ID + "/add", "device[pin]=2345", Host.account("pin-keeper", "smoke-ring"));
        assertTrue(Host.runUntil(() -> device(OTHER_ID).optBoolean("online"), 10000));
        Activity activity = loggedInOnControllersTab("pin-keeper");

        button(activity, R.id.button_pin).performClick();
        // The PIN button first asks for confirmation; its positive button leads to the dialog
        // stating the PIN.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog pin = dialog();
        TextView message = pin.findViewById(android.R.id.message);
        assertEquals("The PIN of controller " + OTHER_ID + " is 2345.", message.getText().toString());
        // Negative on the PIN dialog asks for a reset, confirmed by the next dialog's positive
        // button, after which the same message view changes to a text with " is now ".
        pin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> message.getText().toString().contains(" is now "), 10000));
        // Keeps the message's second number: with "The PIN of controller 23456 is now 4321." the
        // pattern matches the whole text, the group catches 4321, and the result is "4321".
        String newPin = message.getText().toString().replaceAll("\\D*\\d+\\D+(\\d+)\\.", "$1");
        // A second account adding OTHER_ID with the new PIN gets OK, which shows the controller
        // took the new PIN.
        assertEquals("OK", Host.cloud("POST", "devices/" + OTHER_ID + "/add", "device[pin]=" + newPin, Host.account("pin-checker", "smoke-ring")).getString("message"));

        // Positive on the PIN dialog copies its message, which is checked against the clipboard's
        // first item.
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void setsLocalAccessToSecure() throws Exception {
        Activity activity = onControllersTab("securer");
        button(activity, R.id.button_pin).performClick();
        AlertDialog dialog = dialog();
        find(dialog.getWindow().getDecorView(), SwitchCompat.class).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the cloud's answer shows for a few seconds; the controller's own answer may come later
        assertTrue(Host.runUntil(() -> Host.shows(activity, "Local Access settings updated"), 5000));
        // Secure shows on the cloud as local_access 1.
        assertTrue(Host.runUntil(() -> device().optInt("local_access") == 1, 10000));
    }

    @Test
    public void removesTheController() throws Exception {
        Activity activity = onControllersTab("remover");
        button(activity, R.id.button_remove).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Removal shows as the card's remove button disappearing and as an empty device list for
        // this account's login.
        assertTrue(Host.runUntil(() -> button(activity, R.id.button_remove) == null, 10000));
        assertEquals(0, Host.cloud("GET", "devices", null, login).getJSONArray("devices").length());
    }

    @Test
    public void silencesABeepingController() throws Exception {
        // From another client: alarms on, and a meat alarm the probe has already passed, so the controller beeps.
        JSONObject login = accountWithOnlineController("beeper");
        // Both requests use this account's login; the beeping shows on the cloud as alarm true.
        Host.cloud("POST", "devices/" + ID + "/set_sound", "sound=2", login);
        Host.cloud("POST", "devices/" + ID + "/set_meat_alarm", "index=0&mode=1&temp_tdc=100&warm_tdc=600", login);
        assertTrue(Host.runUntil(() -> device().optBoolean("alarm"), 10000));
        loggedInOnControllersTab("beeper");
        // The alarm dialog comes up with no tap, once the tab is open.
        AlertDialog alarm = dialog();
        assertEquals("Your controller is beeping due to an alarm. Tap OK to silence it.", Host.texts(alarm.getWindow().getDecorView()).get(0));
        alarm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // OK silences it: the cloud's alarm flag clears and the dialog closes.
        assertTrue(Host.runUntil(() -> !device().optBoolean("alarm"), 10000));
        assertFalse(alarm.isShowing());
    }
}
