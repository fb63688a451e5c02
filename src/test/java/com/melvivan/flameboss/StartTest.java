package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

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

    @Test
    public void loginLeadsToTheHomeTabListingTheAccountsController() throws Exception {
        JSONObject login = Host.account("pitmaster", "smoke-ring");
        Host.cloud("POST", "devices/12345/add", "device[pin]=1234", login);
        Host.cloud("PATCH", "devices/12345", "device[name]=Backyard", login);
        Activity activity = Host.launch();

        ((EditText) activity.findViewById(R.id.edit_text_username_or_email)).setText("pitmaster");
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText("smoke-ring");
        activity.findViewById(R.id.button_login).performClick();
        assertTrue(Host.runUntil(() -> Host.shows(activity, "pitmaster@example.org"), 10000));
        activity.findViewById(R.id.navigation_home).performClick();

        assertTrue(Host.runUntil(() -> Host.texts(activity.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.contains("Backyard")), 10000));
    }
}
