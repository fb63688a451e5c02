/*
 * Drives the app under Robolectric through controller Wi-Fi setup and Direct Connect the way a
 * user would, against StandIns controllers and cloud started once for the whole class. Small
 * helpers find a dialog fragment by tag, wait for it to show, and press its buttons once they are
 * enabled. Each flow is built from these helpers: log in, answer the add prompt with a serial
 * number, join the access point, pick a network and give its key. Tests then check the result on
 * the cloud, on a StandIns controller or on screen, polling through Host.runUntil with a time
 * limit.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Controller;
import standin.StandIns;

// Wi-Fi setup of a new controller through its access point (C4) or over BLE (C7), and Direct Connect to a
// controller's access point (F3), as a user goes through them
@RunWith(AppRunner.class)
public class AccessPointTest {
    // Fresh from the box, not on Wi-Fi yet: one at the access-point address, one with BLE setup beside it
    private static final Controller AP = new Controller(23456, 2345, 2, 65432, StandIns.CONTROLLER_ADDRESS, null);
    /**
     * BLE and BLE_NO_PIN are advertised and added the same way, but only BLE gets its PIN typed;
     * BLE_NO_PIN is left with an empty PIN field.
     */
    private static final Controller BLE = new Controller(34567, 3456, 11, 76543, "127.0.0.4", null);
    private static final Controller BLE_NO_PIN = new Controller(56789, 5678, 11, 98765, "127.0.0.6", null);
    // A neighbour's, on the home Wi-Fi: the Home tab of a new account lists it and holds a cloud connection for it
    private static final Controller NEIGHBOUR = new Controller(45678, 4567, 2, 87654, "127.0.0.5", StandIns.DEFAULT_SSID);

    /**
     * Runs once before any test. The extra network goes into the static NETWORKS map before
     * StandIns.start, and the home-tab test types the same key back from that map.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        // a network whose key has quotes and a backslash in it
        Controller.NETWORKS.put("Cabin", "say \"cheese\" \\o/");
        StandIns.start(AP, BLE, NEIGHBOUR, BLE_NO_PIN);
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    /**
     * Set by each test and read by lambdas inside the flows. JUnit makes a new instance per test,
     * so the value never carries over from one test to the next.
     */
    private Activity activity;

    /**
     * Gives the dialog only when the fragment with that tag exists, has a dialog and shows it. It
     * gives null in every other case, so it can serve as a polling condition.
     */
    private static Dialog shown(Activity activity, String tag) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f.getDialog() : null;
    }

    /**
     * Fails with the tag as the message if the dialog does not show within millis. The result is
     * cast to the androidx AlertDialog.
     */
    private static AlertDialog await(Activity activity, String tag, long millis) throws Exception {
        assertTrue(tag, Host.runUntil(() -> shown(activity, tag) != null, millis));
        return (AlertDialog) shown(activity, tag);
    }

    /**
     * Waits up to millis for the button to become enabled before clicking it, then gives the app
     * 300 ms through Host.run before the caller goes on.
     */
    private static void press(AlertDialog dialog, int button, long millis) throws Exception {
        assertTrue(Host.runUntil(() -> dialog.getButton(button).isEnabled(), millis));
        dialog.getButton(button).performClick();
        Host.run(300);
    }

    // The user of a new account logs in and answers the "add a controller?" prompt on the controllers tab with the controller's serial number
    private static Activity addBySerialNumber(String username, Controller controller) throws Exception {
        // The password is fixed, so the account must already have been made with smoke-ring.
        Activity activity = Host.launch();
        Host.logIn(activity, username, "smoke-ring");
        activity.findViewById(R.id.navigation_controllers).performClick();
        answerTheAddPrompt(activity, controller);
        return activity;
    }

    private static void answerTheAddPrompt(Activity activity, Controller controller) throws Exception {
        // The add prompt gets up to 10 s to appear after login. The serial number is typed as the
        // decimal form of controller.sn.
        press(await(activity, "AddDeviceDialog", 10000), DialogInterface.BUTTON_POSITIVE, 0);
        Dialog serial = await(activity, "ModelSelectDialog", 1000);
        ((EditText) serial.findViewById(R.id.serial_number_edit_text)).setText(String.valueOf(controller.sn));
        serial.findViewById(R.id.ok).performClick();
    }

    // The Wi-Fi setup after the serial number: the phone joins the controller's access point, and the user picks
    // the network at that position of the controller's list and gives its key
    private static void wifiThroughTheAccessPoint(Activity activity, int position, String network, String key) throws Exception {
        press(await(activity, "Connect1Dialog", 10000), DialogInterface.BUTTON_POSITIVE, 0);
        // Always joins AP's access point, so this helper only fits flows that add AP, which both
        // callers do.
        Host.joinAccessPoint("FB-" + AP.id);
        press(await(activity, "Connect2bDialog", 5000), DialogInterface.BUTTON_POSITIVE, 30000);

        ListView networks = await(activity, "Connect3Dialog", 5000).findViewById(R.id.dialog_connect_3_list_view);
        // the list fills as the controller's scan results arrive
        assertTrue(Host.runUntil(() -> position < networks.getCount() && network.equals(networks.getItemAtPosition(position)), 5000));
        networks.performItemClick(null, position, 0);
        Host.run(300);
        // The key dialog is taken as the newest dialog after the item click, not found by tag.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.edit_text_wifi_password)).setText(key);
        press((AlertDialog) password, DialogInterface.BUTTON_POSITIVE, 0);
        // Connect3Dialog stays open under the key dialog, and its positive button gets up to 60 s
        // to become enabled.
        press((AlertDialog) shown(activity, "Connect3Dialog"), DialogInterface.BUTTON_POSITIVE, 60000);
    }

    // The cloud lists the controller in the account, online
    private static boolean inAccount(JSONObject login, Controller controller) {
        try {
            JSONArray devices = Host.cloud("GET", "devices", null, login).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getInt("id") == controller.id) return devices.getJSONObject(i).getBoolean("online");
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void wifiSetupThroughTheAccessPointBringsTheControllerOnlineIntoTheAccount() throws Exception {
        JSONObject login = Host.account("apsetup", "smoke-ring");
        activity = addBySerialNumber("apsetup", AP);
        wifiThroughTheAccessPoint(activity, 1, "HomeNet", "smoke-ring");

        assertTrue(Host.runUntil(() -> inAccount(login, AP), 10000));
        assertTrue(Host.runUntil(() -> Host.shows(activity, activity.getString(R.string.heading_added_controllers)), 5000));
    }

    @Test
    public void wifiSetupFromTheHomeTabReachesTheNetworkListAndTheControllerJoinsThePickedNetwork() throws Exception {
        Host.account("homesetup", "smoke-ring");
        activity = Host.launch();
        Host.logIn(activity, "homesetup", "smoke-ring");
        activity.findViewById(R.id.navigation_home).performClick();
        FbMqtt fbMqtt = ((MainActivity) activity).mFbMqtt;
        // The add prompt is answered only once FbMqtt has a connected client, so the setup runs
        // while the Home tab's cloud connection is open.
        assertTrue(Host.runUntil(() -> fbMqtt.pahoMqttClient != null && fbMqtt.pahoMqttClient.isConnected, 10000));
        answerTheAddPrompt(activity, AP);
        wifiThroughTheAccessPoint(activity, 3, "Cabin", Controller.NETWORKS.get("Cabin"));

        assertTrue(Host.runUntil(() -> "Cabin".equals(AP.ssid), 10000));
    }

    // BLE setup up to the PIN dialog it shows once the controller is online on the home network
    private android.app.AlertDialog bleSetupUpToThePin(String username, Controller controller) throws Exception {
        Host.advertiseBle(controller);
        activity = addBySerialNumber(username, controller);
        // Waits for the app to request a permission, then grants it through Host.allowPermissions.
        assertTrue(Host.runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 10000));
        Host.allowPermissions(activity);

        // The Wi-Fi dialog here is a framework android.app.AlertDialog, not the androidx one, and
        // it is found as the newest dialog.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog, 15000));
        android.app.AlertDialog wifi = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) wifi.findViewById(R.id.wifi_name)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.wifi_password)).setText("smoke-ring");
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Allows up to 30 s for a new dialog with the PIN field. Comparing against wifi stops the
        // Wi-Fi dialog itself from passing the check.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != wifi && ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_device_pin) != null, 30000));
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bleSetupSendsTheHomeNetworkAndAddsTheControllerOnceOnline() throws Exception {
        JSONObject login = Host.account("blesetup", "smoke-ring");
        android.app.AlertDialog pin = bleSetupUpToThePin("blesetup", BLE);
        ((EditText) pin.findViewById(R.id.edit_text_device_pin)).setText("3456");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> inAccount(login, BLE), 10000));
    }

    @Test
    public void bleSetupTellsOfAnEmptyPin() throws Exception {
        Host.account("blepin", "smoke-ring");
        android.app.AlertDialog pin = bleSetupUpToThePin("blepin", BLE_NO_PIN);
        // The PIN field is left empty. The expected text is the PIN hint, then a colon and a
        // space, then the invalid note, and it must show within 1 s.
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> Host.shows(activity, activity.getString(R.string.hint_device_pin) + ": " + activity.getString(R.string.snackbar_plus_invalid)), 1000));
    }

    // The user turns the connect modes on, taps "Direct" on the mode bar and picks the FB500
    private static Activity directConnectToFb500() throws Exception {
        Activity activity = Host.launch();
        Host.run(300);
        Host.withText(activity.getWindow().getDecorView(), activity.getString(R.string.connect_modes)).performClick();
        AlertDialog modes = await(activity, "ConnectModesDialog", 1000);
        ((Switch) modes.findViewById(R.id.connect_mode_enable_switch)).setChecked(true);
        press(modes, DialogInterface.BUTTON_NEGATIVE, 0);
        activity.findViewById(R.id.direct_button).performClick();
        await(activity, "DeviceSelectDialog", 1000).findViewById(R.id.FB500).performClick();
        return activity;
    }

    @Test
    public void directConnectJoinsTheAccessPointAndOpensTheLiveCookScreen() throws Exception {
        activity = directConnectToFb500();
        press(await(activity, "Connect1Dialog", 1000), DialogInterface.BUTTON_POSITIVE, 0);
        // Connect2Dialog must be up before the phone joins the access point; Connect2bDialog then
        // gets up to 30 s to show.
        await(activity, "Connect2Dialog", 1000);
        Host.joinAccessPoint("FB-" + AP.id);
        press(await(activity, "Connect2bDialog", 30000), DialogInterface.BUTTON_POSITIVE, 5000);

        assertTrue(Host.runUntil(() -> Host.shows(activity, activity.getString(R.string.connected_controller)), 5000));
        activity.findViewById(R.id.home_row).performClick();
        Activity cook = Host.startNext(activity);
        TextView pit = cook.findViewById(R.id.cook_card_pit_temp_temp);
        // The pit temperature counts as live once its text holds at least one digit.
        assertTrue(Host.runUntil(() -> pit.getText().toString().matches(".*\\d.*"), 15000));
    }

    @Test
    public void cancellingTheJoinPromptConnectsToNoController() throws Exception {
        activity = directConnectToFb500();
        press(await(activity, "Connect1Dialog", 1000), DialogInterface.BUTTON_POSITIVE, 0);
        // The join prompt is cancelled before the phone joins, and for the next 10 s no MQTT
        // client may report a connection.
        press(await(activity, "Connect2Dialog", 1000), DialogInterface.BUTTON_NEGATIVE, 0);
        Host.joinAccessPoint("FB-" + AP.id);

        FbMqtt fbMqtt = ((MainActivity) activity).mFbMqtt;
        assertFalse(Host.runUntil(() -> fbMqtt.pahoMqttClient != null && fbMqtt.pahoMqttClient.isConnected, 10000));
    }

    @Test
    public void directConnectStaysDirectAfterTheHelpPage() throws Exception {
        activity = directConnectToFb500();
        press(await(activity, "Connect1Dialog", 1000), DialogInterface.BUTTON_NEUTRAL, 0);
        press(await(activity, "ConnectHelpDialog500", 1000), DialogInterface.BUTTON_NEGATIVE, 0);

        // After the help page closes, Connect1Dialog is shown again and its texts must still
        // include Direct Connect.
        assertTrue(Host.texts(await(activity, "Connect1Dialog", 1000).getWindow().getDecorView()).contains("Direct Connect"));
    }
}
