/*
 * Tests the mode bar and Local mode through a launched app, against four controllers started once
 * for the class. The mode bar is switched on in the Connect modes dialog. Local mode lists a
 * controller once it is announced on the LAN, and tapping its row opens the cook screen, where
 * live temperatures show as a changing pit reading. The helpers build on each other: localMode,
 * then tapLocalController, then localCookScreen. The secured-access test uses the default
 * controller, reached through the cloud.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Controller;
import standin.StandIns;

// The connect modes: the mode bar, Local mode finding the controller on the LAN, a lost local connection.
// A controller a test: an app of an earlier test stays connected to its controller.
@RunWith(AppRunner.class)
public class ConnectModesTest {
    /**
     * Each has a distinct id, PIN, serial number and loopback address, and all share the default
     * SSID.
     */
    private static final Controller LAN = new Controller(23456, 2345, 2, 65432, "127.0.0.4", StandIns.DEFAULT_SSID),
            DROPPING = new Controller(34567, 3456, 2, 76543, "127.0.0.5", StandIns.DEFAULT_SSID),
            SOUND = new Controller(45678, 4567, 2, 87654, "127.0.0.6", StandIns.DEFAULT_SSID);

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start(new Controller(StandIns.DEFAULT_ID, StandIns.DEFAULT_PIN, StandIns.DEFAULT_HW_ID, StandIns.DEFAULT_SN,
                StandIns.CONTROLLER_ADDRESS, StandIns.DEFAULT_SSID), LAN, DROPPING, SOUND);
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    // Turns the mode bar on or off in the Connect modes dialog of the logged-out account tab.
    private static void showModeBar(Activity activity, boolean show) throws Exception {
        // The Connect modes entry is found by its text among the frame layout's touchable views
        // and clicked.
        for (View v : activity.findViewById(R.id.frame_layout).getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(activity.getString(R.string.connect_modes))) v.performClick();
        }
        // Gives the dialog 300 ms to show before the latest dialog is taken to be the Connect
        // modes one.
        Host.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.connect_mode_enable_switch)).setChecked(show);
        // The dialog is closed with its negative button; the first test checks through
        // bottom_layout that the switch's setting still takes effect.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(300);
    }

    // Local mode, the controller announced on the LAN before the mode's own refresh a second later lists it on Home.
    private static Activity localMode(Controller controller) throws Exception {
        Activity activity = Host.launch();
        Host.run(500);
        showModeBar(activity, true);
        activity.findViewById(R.id.local_button).performClick();
        Host.announceOnLan(controller);
        // Waits up to 3000 ms for the text "Controller " plus the id to appear.
        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Controller " + controller.id), 3000));
        return activity;
    }

    private static Activity tapLocalController(Controller controller) throws Exception {
        Activity activity = localMode(controller);
        // Each test announces a single controller, so the first home_row is that controller's row.
        activity.findViewById(R.id.home_row).performClick();
        return activity;
    }

    private static Activity localCookScreen(Controller controller) throws Exception {
        Activity activity = tapLocalController(controller);
        // The tap starts the cook activity as an intent; the test waits up to 15 s for it, then
        // Host.startNext makes the activity from it.
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000));
        return Host.startNext(activity);
    }

    // The pit temperature shown changes: live temperatures arrive.
    private static boolean liveTemps(Activity cook) throws InterruptedException {
        TextView pit = cook.findViewById(R.id.cook_card_pit_temp_temp);
        // The pit text is read once before waiting, and counts as live only when it holds a digit
        // and differs from that first reading, so a number already shown at start doesn't pass.
        String before = pit.getText().toString();
        return Host.runUntil(() -> pit.getText().toString().matches(".*\\d.*") && !pit.getText().toString().equals(before), 10000);
    }

    @Test
    public void theModeBarSwitchesBetweenCloudAndLocalAndCanBeHidden() throws Exception {
        Activity activity = Host.launch();
        Host.run(500);
        // The mode bar stays hidden until it is turned on in the dialog.
        assertFalse(activity.findViewById(R.id.bottom_layout).isShown());

        showModeBar(activity, true);
        assertTrue(activity.findViewById(R.id.bottom_layout).isShown());
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        activity.findViewById(R.id.local_button).performClick();
        // With no controller announced, Local mode finds none within 1500 ms, and the account tab
        // is disabled while in Local mode.
        Host.run(1500);
        assertTrue(Host.showsTextWith(activity, "No controllers found"));
        assertFalse(tabs.findItem(R.id.navigation_account).isEnabled());

        // Back in Cloud mode, the account tab is enabled again and shows the login button, since
        // no one is logged in.
        activity.findViewById(R.id.cloud_button).performClick();
        Host.run(500);
        assertTrue(tabs.findItem(R.id.navigation_account).isEnabled());
        assertTrue(activity.findViewById(R.id.button_login).isShown());

        showModeBar(activity, false);
        assertFalse(activity.findViewById(R.id.bottom_layout).isShown());
    }

    @Test
    public void localModeFindsTheControllerOnTheLanAndOpensItsCookScreenWithLiveTemperatures() throws Exception {
        Activity cook = localCookScreen(LAN);

        assertTrue(cook instanceof CookActivity);
        assertTrue(liveTemps(cook));
    }

    @Test
    public void aLostLocalConnectionIsShownAndReconnected() throws Exception {
        Activity cook = localCookScreen(DROPPING);
        assertTrue(liveTemps(cook));

        // dropPhones cuts the connection; with no action from the test, the screen must show the
        // disconnected text in upper case, reconnect within 20 s, and then show changing
        // temperatures again.
        DROPPING.dropPhones();
        String disconnected = cook.getString(R.string.cook_disconnected).toUpperCase();
        assertTrue(Host.runUntil(() -> Host.shows(cook, disconnected), 5000));
        assertTrue(Host.runUntil(() -> Host.shows(cook, cook.getString(R.string.cook_connected).toUpperCase()), 20000));
        assertTrue(liveTemps(cook));
    }

    // D3 in Local mode: the command reaches the controller on its own broker, which tells the cloud its new sound.
    @Test
    public void localModeSetsTheSoundOfAConnectedController() throws Exception {
        Activity activity = localMode(SOUND);
        activity.findViewById(R.id.navigation_controllers).performClick();
        // Connect is found by its text in the window; clicking it is what brings up the sound
        // button.
        assertTrue(Host.runUntil(() -> Host.withText(activity.getWindow().getDecorView(), activity.getString(R.string.connect)) != null, 1000));
        Host.withText(activity.getWindow().getDecorView(), activity.getString(R.string.connect)).performClick();
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.button_sound).isShown(), 15000));
        activity.findViewById(R.id.button_sound).performClick();
        assertTrue(Host.runUntil(() -> Host.dialogWith("Chirps only") != null, 1000));
        AlertDialog dialog = (AlertDialog) Host.dialogWith("Chirps only");
        dialog.findViewById(R.id.radio_chirps_only).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Passes once the cloud's config for SOUND's id holds Sound 1, the value chirps only is
        // stored as.
        assertTrue(Host.runUntil(() -> device(SOUND.id).optJSONObject("config").optInt("Sound") == 1, 10000));
    }

    // The controller as the cloud knows it.
    private static JSONObject device() {
        // Without an id, this returns the default controller, the one the secured test works with.
        return device(StandIns.DEFAULT_ID);
    }

    private static JSONObject device(int id) {
        // Checked exceptions are turned into AssertionError so this helper can be called inside
        // runUntil's lambdas.
        try {
            return Host.cloud("GET", "devices/" + id, null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSecuredControllerRefusesThePhoneWithoutItsPin() throws Exception {
        // The account is made through the cloud rather than the UI, and the controller must be
        // online before its local access can be changed.
        JSONObject login = Host.accountWithController("secured");
        assertTrue(Host.runUntil(() -> device().optBoolean("online"), 10000));
        // Sets local access to authenticated from the cloud; it shows as local_access 1 once the
        // controller has taken it.
        Host.cloud("POST", "devices/" + StandIns.DEFAULT_ID + "/set_local_access", "value=authenticated", login);
        assertTrue(Host.runUntil(() -> device().optInt("local_access") == 1, 10000));
        // The app is never logged in and reaches the controller in Local mode only.
        Activity activity = tapLocalController(StandIns.controllers.get(0));

        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Phone Unauthorized"), 15000));
        // The refusal is a dialog reading Phone Unauthorized, and no cook screen may have been
        // started.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
