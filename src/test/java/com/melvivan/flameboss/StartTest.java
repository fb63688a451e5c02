package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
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
        Host.run(500);

        assertEquals(R.id.navigation_account, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
        assertTrue(activity.findViewById(R.id.edit_text_username_or_email).isShown());
        assertTrue(activity.findViewById(R.id.button_login).isShown());
    }

    // An account made on the cloud, with the controller added and named, logged in through the form
    private static Activity loggedInOnHomeTab(String username) throws Exception {
        JSONObject login = Host.account(username, "smoke-ring");
        Host.cloud("POST", "devices/12345/add", "device[pin]=1234", login);
        Host.cloud("PATCH", "devices/12345", "device[name]=Backyard", login);
        Activity activity = Host.launch();

        ((EditText) activity.findViewById(R.id.edit_text_username_or_email)).setText(username);
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText("smoke-ring");
        activity.findViewById(R.id.button_login).performClick();
        assertTrue(Host.runUntil(() -> Host.shows(activity, username + "@example.org"), 10000));
        activity.findViewById(R.id.navigation_home).performClick();
        return activity;
    }

    private static boolean showsTextWith(Activity activity, String part) {
        return Host.texts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.contains(part));
    }

    @Test
    public void loginLeadsToTheHomeTabListingTheAccountsController() throws Exception {
        Activity activity = loggedInOnHomeTab("pitmaster");

        assertTrue(Host.runUntil(() -> showsTextWith(activity, "Backyard"), 10000));
    }

    @Test
    public void tappingTheControllerOpensItsCookScreen() throws Exception {
        Activity activity = loggedInOnHomeTab("griller");
        assertTrue(Host.runUntil(() -> showsTextWith(activity, "Backyard"), 10000));

        activity.findViewById(R.id.home_row).performClick();
        Activity cook = Host.startNext(activity);

        assertTrue(cook instanceof CookActivity);
        TextView pit = cook.findViewById(R.id.cook_card_pit_temp_temp);
        assertTrue(Host.runUntil(() -> pit.getText().toString().matches(".*\\d.*"), 15000));
    }
}
