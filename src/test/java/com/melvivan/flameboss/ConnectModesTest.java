package com.melvivan.flameboss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Controller;
import standin.StandIns;

// The connect modes: the mode bar, Local mode finding the controller on the LAN, a lost local connection
@RunWith(AppRunner.class)
public class ConnectModesTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        Host.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    // Turns the mode bar on or off in the Connect modes dialog of the logged-out account tab.
    private static void showModeBar(Activity activity, boolean show) throws Exception {
        for (View v : activity.findViewById(R.id.frame_layout).getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(activity.getString(R.string.connect_modes))) v.performClick();
        }
        Host.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.connect_mode_enable_switch)).setChecked(show);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(300);
    }

    // Local mode, the controller announced on the LAN after the mode's own refresh, its cook screen opened from Home.
    private static Activity localCookScreen(Controller controller) throws Exception {
        Activity activity = Host.launch();
        Host.run(500);
        showModeBar(activity, true);
        activity.findViewById(R.id.local_button).performClick();
        Host.run(1500);
        Host.announceOnLan(controller);
        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Controller " + controller.id), 3000));
        activity.findViewById(R.id.home_row).performClick();
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000));
        return Host.startNext(activity);
    }

    // The pit temperature shown changes: live temperatures arrive.
    private static boolean liveTemps(Activity cook) throws InterruptedException {
        TextView pit = cook.findViewById(R.id.cook_card_pit_temp_temp);
        String before = pit.getText().toString();
        return Host.runUntil(() -> pit.getText().toString().matches(".*\\d.*") && !pit.getText().toString().equals(before), 10000);
    }

    @Test
    public void theModeBarSwitchesBetweenCloudAndLocalAndCanBeHidden() throws Exception {
        Activity activity = Host.launch();
        Host.run(500);
        assertFalse(activity.findViewById(R.id.bottom_layout).isShown());

        showModeBar(activity, true);
        assertTrue(activity.findViewById(R.id.bottom_layout).isShown());
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        activity.findViewById(R.id.local_button).performClick();
        Host.run(1500);
        assertTrue(Host.showsTextWith(activity, "No controllers found"));
        assertFalse(tabs.findItem(R.id.navigation_account).isEnabled());

        activity.findViewById(R.id.cloud_button).performClick();
        Host.run(500);
        assertTrue(tabs.findItem(R.id.navigation_account).isEnabled());
        assertTrue(activity.findViewById(R.id.button_login).isShown());

        showModeBar(activity, false);
        assertFalse(activity.findViewById(R.id.bottom_layout).isShown());
    }

    @Test
    public void localModeFindsTheControllerOnTheLanAndOpensItsCookScreenWithLiveTemperatures() throws Exception {
        Activity cook = localCookScreen(StandIns.controllers.get(0));

        assertTrue(cook instanceof CookActivity);
        assertTrue(liveTemps(cook));
    }

    @Test
    public void aLostLocalConnectionIsShownAndReconnected() throws Exception {
        Controller controller = StandIns.controllers.get(0);
        Activity cook = localCookScreen(controller);
        assertTrue(liveTemps(cook));

        controller.dropPhones();
        String disconnected = cook.getString(R.string.cook_disconnected).toUpperCase();
        assertTrue(Host.runUntil(() -> Host.shows(cook, disconnected), 5000));
        assertTrue(Host.runUntil(() -> Host.shows(cook, cook.getString(R.string.cook_connected).toUpperCase()), 20000));
        assertTrue(liveTemps(cook));
    }
}
