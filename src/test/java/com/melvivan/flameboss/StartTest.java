package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

// The app as a user starts it, on the cloud and controller stand-ins
@RunWith(AppRunner.class)
public class StartTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        Host.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    @Test
    public void showsTheLoginFormWhenNothingIsSaved() throws Exception {
        Activity activity = Host.launch();
        // Gives the app half a second to start before its first screen is checked.
        Host.run(500);

        assertEquals(R.id.navigation_account, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
        assertTrue(activity.findViewById(R.id.edit_text_username_or_email).isShown());
        assertTrue(activity.findViewById(R.id.button_login).isShown());
    }

    /**
     * Only the username goes to accountWithController, so the password used here must be the one
     * that call gives the account.
     */
    private static Activity loggedInOnHomeTab(String username) throws Exception {
        Host.accountWithController(username);
        Activity activity = Host.launch();
        Host.logIn(activity, username, "smoke-ring");
        // The tab is clicked but not waited on; callers wait for the controller's name, Backyard,
        // themselves.
        activity.findViewById(R.id.navigation_home).performClick();
        return activity;
    }

    @Test
    public void loginLeadsToTheHomeTabListingTheAccountsController() throws Exception {
        Activity activity = loggedInOnHomeTab("pitmaster");

        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Backyard"), 10000));
    }

    @Test
    public void tappingTheControllerOpensItsCookScreen() throws Exception {
        Activity activity = loggedInOnHomeTab("griller");
        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Backyard"), 10000));

        activity.findViewById(R.id.home_row).performClick();
        Activity cook = Host.startNext(activity);

        assertTrue(cook instanceof CookActivity);
        TextView pit = cook.findViewById(R.id.cook_card_pit_temp_temp);
        // Waits up to 15 seconds for any digit in the pit temperature, so a reading such as 225
        // passes and a text with no digit does not.
        assertTrue(Host.runUntil(() -> pit.getText().toString().matches(".*\\d.*"), 15000));
    }
}
