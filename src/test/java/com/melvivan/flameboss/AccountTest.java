/*
 * Drives the account screens under Robolectric against the StandIns cloud, which is started once
 * for the class. Most tests make an account through Host, log in through the app and act on the
 * screen. They then check what the screen shows and what the cloud holds, reading the cloud
 * through a separate session that registration opens. Session expiry is forced on the cloud to
 * test the silent re-login path.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

// The account jobs (A1-A9) as a user drives them, on the cloud stand-in
@RunWith(AppRunner.class)
public class AccountTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        Host.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    /**
     * Creates the account with the fixed password and logs in with the same one, so every test
     * that uses it shares that password.
     */
    private static Activity loggedIn(String username) throws Exception {
        Host.account(username, "smoke-ring");
        Activity activity = Host.launch();
        Host.logIn(activity, username, "smoke-ring");
        return activity;
    }

    // The user record as the cloud keeps it, read by another client of the user.
    private static JSONObject registration(String username, String password) {
        // Opens its own session with a form-encoded POST to sessions, then reads registration with
        // it, so the result does not depend on the app's session. Checked exceptions become a
        // RuntimeException so it can be called inside polling lambdas.
        try {
            return Host.cloud("GET", "registration", null, Host.cloud("POST", "sessions", "session[login]=" + username + "&session[password]=" + password, null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Clicks the view, then fills the dialog it opens and presses its positive button.
    private static void dialog(View button, int[] ids, String... texts) throws Exception {
        // ids and texts pair up by index, so texts needs at least as many entries as ids. The
        // dialog is the newest one 300 ms after the click, cast to the androidx AlertDialog.
        button.performClick();
        Host.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < ids.length; i++) ((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean showsSoon(Activity activity, String text) throws Exception {
        // Gives the app 10 s to show the text, for screens that update only after a cloud answer.
        return Host.runUntil(() -> Host.showsTextWith(activity, text), 10000);
    }

    @Test
    public void savedLoginLogsInAtStart() throws Exception {
        Host.account("regular", "smoke-ring");
        // commit writes the saved login synchronously, so the values are stored before launch
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("saveLoginInfo", true)
                .putString("usernameOrEmail", "regular").putString("password", "smoke-ring").commit();
        Activity activity = Host.launch();
        activity.findViewById(R.id.navigation_account).performClick();

        assertTrue(showsSoon(activity, activity.getString(R.string.account_after_login_subtitle)));
        assertEquals("regular", ((TextView) activity.findViewById(R.id.account_after_login_username)).getText().toString());
    }

    @Test
    public void expiredSessionLogsInAgainSilentlyAndRepeatsTheRequest() throws Exception {
        Host.accountWithController("sleeper");
        Activity activity = Host.launch();
        Host.logIn(activity, "sleeper", "smoke-ring");
        // Expiring the session leaves the app holding one the cloud no longer accepts. The scale
        // change must still reach the cloud, which takes a login the user never sees.
        StandIns.cloud.expireSession("sleeper");

        activity.findViewById(R.id.button_temperature_scale).performClick();

        assertTrue(showsSoon(activity, activity.getString(R.string.option_celsius)));
        assertTrue(registration("sleeper", "smoke-ring").getBoolean("celsius"));

        // the controller list answers an expired session as it answers nobody: empty username
        StandIns.cloud.expireSession("sleeper");
        activity.findViewById(R.id.navigation_home).performClick();
        // Backyard appears only if the controller list request is made again after the fresh
        // login.
        assertTrue(showsSoon(activity, "Backyard"));
    }

    @Test
    public void anExpiredSessionWhosePasswordChangedElsewhereEndsAtTheLoginForm() throws Exception {
        JSONObject login = Host.account("mover", "smoke-ring");
        Activity activity = Host.launch();
        Host.logIn(activity, "mover", "smoke-ring");
        // The password changes through the cloud alone, so the app still holds the old one when
        // its session expires, and its re-login cannot succeed.
        Host.cloud("PATCH", "registration", "registration[password]=new-smoke-ring", login);
        StandIns.cloud.expireSession("mover");

        activity.findViewById(R.id.button_temperature_scale).performClick();

        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.button_login).isShown(), 10000));
    }

    @Test
    public void signUpMakesTheAccountAndLogsIn() throws Exception {
        Activity activity = Host.launch();
        ((EditText) activity.findViewById(R.id.edit_text_username_or_email)).setText("newcomer");
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText("smoke-ring");

        // The sign-up dialog gets its own email and password fields; the username comes from the
        // login form filled above.
        dialog(activity.findViewById(R.id.button_signup), new int[]{R.id.edit_text_email, R.id.edit_text_password},
                "newcomer@example.org", "smoke-ring");

        assertTrue(showsSoon(activity, activity.getString(R.string.account_after_login_subtitle)));
        assertEquals("newcomer@example.org", registration("newcomer", "smoke-ring").getString("email"));
    }

    @Test
    public void forgotPasswordAsksTheCloudToMailALink() throws Exception {
        Host.account("forgetful", "smoke-ring");
        Activity activity = Host.launch();
        View forgot = Host.withText(activity.getWindow().getDecorView(), activity.getString(R.string.button_forgot_password));

        dialog(forgot, new int[]{R.id.edit_text_email}, "forgetful@example.org");

        assertTrue(showsSoon(activity, activity.getString(R.string.check_email_message)));
    }

    @Test
    public void logOutEndsTheSessionAndShowsTheLoginForm() throws Exception {
        JSONObject login = Host.account("leaver", "smoke-ring");
        Activity activity = Host.launch();
        Host.logIn(activity, "leaver", "smoke-ring");

        shadowOf(activity).clickMenuItem(R.id.main_log_out);

        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.button_login).isShown(), 10000));
        // The cloud rejects the session held in login once the app has logged out.
        assertTrue(Host.cloud("GET", "registration", null, login).has("error"));
    }

    @Test
    public void accountScreenShowsTheUserRecord() throws Exception {
        Activity activity = loggedIn("reader");

        assertEquals("reader", ((TextView) activity.findViewById(R.id.account_after_login_username)).getText().toString());
        assertEquals("reader@example.org", ((TextView) activity.findViewById(R.id.account_after_login_email)).getText().toString());
        // The password shows as one asterisk per character: smoke-ring has 10.
        assertEquals("**********", ((TextView) activity.findViewById(R.id.account_after_login_password)).getText().toString());
        assertTrue(Host.shows(activity, activity.getString(R.string.option_fahrenheit)));
        assertTrue(Host.shows(activity, activity.getString(R.string.placeholder_no_phone)));
        assertTrue(Host.shows(activity, "5.2.2"));
    }

    @Test
    public void changePasswordOnTheCloudAndLogsInWithIt() throws Exception {
        Activity activity = loggedIn("changer");

        dialog(activity.findViewById(R.id.button_password),
                new int[]{R.id.edit_text_password_old, R.id.edit_text_password_new, R.id.edit_text_password_new_again},
                "smoke-ring", "low-and-slow", "low-and-slow");

        TextView password = activity.findViewById(R.id.account_after_login_password);
        // low-and-slow has 12 characters, so 12 asterisks show that the screen has taken the new
        // password.
        assertTrue(Host.runUntil(() -> password.getText().toString().equals("************"), 10000));
        assertEquals("changer", registration("changer", "low-and-slow").getString("username"));
    }

    @Test
    public void changeEmailShowsItUnconfirmed() throws Exception {
        Activity activity = loggedIn("mover");

        dialog(activity.findViewById(R.id.button_email), new int[]{R.id.edit_text_email}, "mover@example.net");

        assertTrue(showsSoon(activity, activity.getString(R.string.heading_unconfirmed_email)));
        assertTrue(Host.shows(activity, "mover@example.net"));
        assertEquals("mover@example.net", registration("mover", "smoke-ring").getString("unconfirmed_email"));
    }

    @Test
    public void textAlertsNeedTheConfirmedPhone() throws Exception {
        Activity activity = loggedIn("texter");

        dialog(activity.findViewById(R.id.button_phone), new int[]{R.id.edit_text_phone}, "5551234567");
        assertTrue(showsSoon(activity, activity.getString(R.string.heading_unconfirmed_phone)));
        // The confirmation code is read from the StandIns cloud by username.
        dialog(activity.findViewById(R.id.button_confirm), new int[]{R.id.edit_text_phone_confirmation},
                StandIns.cloud.textCode("texter"));
        // The confirm button hides once the phone is confirmed, and only then is the text alerts
        // switch clicked.
        assertTrue(Host.runUntil(() -> !activity.findViewById(R.id.button_confirm).isShown(), 10000));
        activity.findViewById(R.id.switch_text_alerts).performClick();

        // optBoolean gives false while texts_enabled is missing, so the poll goes on until the
        // cloud stores true.
        assertTrue(Host.runUntil(() -> registration("texter", "smoke-ring").optBoolean("texts_enabled"), 10000));
        assertEquals("5551234567", registration("texter", "smoke-ring").getString("phone"));
        assertTrue(((Checkable) activity.findViewById(R.id.switch_text_alerts)).isChecked());
    }

    @Test
    public void temperatureScaleSwitchesOnTheCloud() throws Exception {
        Activity activity = loggedIn("metric");

        // A new account starts on Fahrenheit, as accountScreenShowsTheUserRecord checks, so one
        // click moves it to Celsius.
        activity.findViewById(R.id.button_temperature_scale).performClick();

        assertTrue(showsSoon(activity, activity.getString(R.string.option_celsius)));
        assertTrue(registration("metric", "smoke-ring").getBoolean("celsius"));
    }
}
