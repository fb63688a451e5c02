/*
 * Drives the cook screen as a user would, against the StandIns cloud and two controllers started
 * once for the whole class, so cooks, alarms and settings left by one test remain for the next.
 * Each test makes its own account through ownerStartsTheApp, which keeps the login in a shared
 * static field. opensTheCookScreen then logs in through the form, taps the device row and waits
 * for the connected screen. Assertions read both the screen's views and the cloud's REST answers,
 * so each change has to show up in both places.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import standin.Controller;
import standin.StandIns;

// The cook screen's actions, as a user takes them on the cloud and controller stand-ins
@RunWith(AppRunner.class)
public class CookActionsTest {
    /**
     * The second controller, whose cook screen titles its pit card "TEMP 1" and shows a name for a
     * fourth probe.
     */
    private static final int FBT_ID = 23456, FBT_PIN = 2345;
    /**
     * Set by ownerStartsTheApp and by passwordChangedElsewhereShowsNotLoggedIn; cloudCook and
     * later authorised calls read it, so they only work after the current test has made its
     * account.
     */
    private static JSONObject login;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Both controllers join the same "HomeNet" network; the tests reach the first one by its
        // literal id 12345 and pin 1234.
        StandIns.start(new Controller(12345, 1234, 2, 54321, "127.0.0.3", "HomeNet"),
                new Controller(FBT_ID, FBT_PIN, 9, 65432, "127.0.0.4", "HomeNet"));
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    // A new account owning the controller, and the app started.
    private static Activity ownerStartsTheApp(String username, int deviceId, int pin) throws Exception {
        // Each test passes a username no other test uses, because the cloud keeps every account
        // until the class ends.
        login = Host.account(username, "smoke-ring");
        // Adding the device with its pin and naming it "Backyard" gives opensTheCookScreen a row
        // text to wait for.
        Host.cloud("POST", "devices/" + deviceId + "/add", "device[pin]=" + pin, login);
        Host.cloud("PATCH", "devices/" + deviceId, "device[name]=Backyard", login);
        return Host.launch();
    }

    // Logs in, taps the controller on the home tab and waits until its cook screen is connected.
    private static CookActivity opensTheCookScreen(Activity home, String username) throws Exception {
        Host.logIn(home, username, "smoke-ring");
        home.findViewById(R.id.navigation_home).performClick();
        // The home list fills asynchronously, so the looper runs in real time for up to 10 s until
        // the name shows.
        assertTrue(Host.runUntil(() -> Host.showsTextWith(home, "Backyard"), 10000));
        home.findViewById(R.id.home_row).performClick();
        // startNext pauses the home activity, builds the requested one, and only then stops home.
        CookActivity cook = (CookActivity) Host.startNext(home);
        // The screen counts as connected once the pit alarm button is enabled and the MQTT
        // progress dialog is gone; 15 s covers the cloud and broker round trips.
        assertTrue(Host.runUntil(() -> cook.findViewById(R.id.button_pit_alarm).isEnabled() && !cook.mFbMqtt.getProgressDialogEnabled(), 15000));
        return cook;
    }

    private static CookActivity cookScreen(String username, int deviceId, int pin) throws Exception {
        return opensTheCookScreen(ownerStartsTheApp(username, deviceId, pin), username);
    }

    /**
     * Read without login headers. The id changes once a cook ends and the controller starts
     * another, so callers must ask again after such a change.
     */
    private static int cookId(int deviceId) throws Exception {
        return Host.cloud("GET", "devices/" + deviceId, null, null).getJSONObject("most_recent_cook").getInt("id");
    }

    private static JSONObject cloudCook(int deviceId) throws Exception {
        // Needs the static login from the same test, because reading a cook is an authorised call.
        return Host.cloud("GET", "cooks/" + cookId(deviceId), null, login);
    }

    private static AlertDialog latestDialog() throws InterruptedException {
        // A click posts its dialog to the main looper, so 300 ms of running lets it appear before
        // the latest shown dialog is taken; the cast fails if that dialog is not an AlertDialog.
        Host.run(300);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void thermometerProbeAlarmIsSetAndShownAgain() throws Exception {
        CookActivity cook = cookScreen("thermo", FBT_ID, FBT_PIN);
        assertEquals("TEMP 1", ((TextView) cook.findViewById(R.id.cook_card_pit_temp_title)).getText().toString());

        cook.findViewById(R.id.button_pit_alarm).performClick();
        AlertDialog dialog = latestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switch_fbt_meat_alarm_1)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.min_et)).setText("40");
        ((EditText) dialog.findViewById(R.id.max_et)).setText("160");
        // OK sends the settings and replaces the editor with an updating dialog, which
        // latestDialog picks up next; once that dialog closes, the controller has answered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog updating = latestDialog();
        assertTrue(Host.runUntil(() -> !updating.isShowing(), 4000));

        // Reopening the dialog reads the alarm back from the device, so the checked switch and
        // 40/160 show that the values made the round trip.
        cook.findViewById(R.id.button_pit_alarm).performClick();
        AlertDialog again = latestDialog();
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_fbt_meat_alarm_1)).isChecked());
        assertEquals("40", ((EditText) again.findViewById(R.id.min_et)).getText().toString());
        assertEquals("160", ((EditText) again.findViewById(R.id.max_et)).getText().toString());
    }

    @Test
    public void thermometerShowsTheNamesOfAllFourProbes() throws Exception {
        Activity home = ownerStartsTheApp("thermonamer", FBT_ID, FBT_PIN);
        // The name changes on the cloud before the screen opens, so it arrives with the cook's
        // first load; the card shows it upper-cased.
        Host.cloud("PATCH", "cooks/" + cookId(FBT_ID), "cook[probe_name_3]=Oven", login);

        CookActivity cook = opensTheCookScreen(home, "thermonamer");

        assertEquals("OVEN", ((TextView) cook.findViewById(R.id.cook_card_meat_temp_3_title)).getText().toString());
    }

    @Test
    public void beepingControllerIsSilencedFromTheCookScreen() throws Exception {
        Activity home = ownerStartsTheApp("silencer", 12345, 1234);
        // a meat alarm already reached makes the controller beep
        Host.cloud("POST", "devices/12345/set_meat_alarm", "index=0&mode=1&temp_tdc=100&warm_tdc=600", login);
        // The flag comes from the cloud's device record; waiting until it is true ensures the beep
        // is on before the screen opens and offers to silence it.
        assertTrue(Host.runUntil(() -> alarm(), 10000));

        opensTheCookScreen(home, "silencer");
        String beeping = "Your controller is beeping due to an alarm. Tap OK to silence it.";
        // The beeping dialog only appears after the screen connects, so the test polls for it.
        assertTrue(Host.runUntil(() -> Host.dialogWith(beeping) != null, 5000));
        ((AlertDialog) Host.dialogWith(beeping)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The test passes when the cloud's alarm flag clears, not merely when the dialog closes.
        assertTrue(Host.runUntil(() -> !alarm(), 10000));
    }

    /**
     * BooleanSupplier cannot throw checked exceptions, so a failed cloud call becomes an
     * AssertionError that fails the test from inside runUntil.
     */
    private static boolean alarm() {
        try {
            return Host.cloud("GET", "devices/12345", null, null).getBoolean("alarm");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void endingTheCookEndsItOnTheCloud() throws Exception {
        CookActivity cook = cookScreen("ender", 12345, 1234);
        assertFalse(cook.findViewById(R.id.button_end).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); // a cook can be ended once it is ten minutes old

        // After the looper clock has moved on, the button is enabled; the dialog that follows asks
        // the user to confirm ending the cook.
        cook.findViewById(R.id.button_end).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // An ended cook hides the pit temperature card.
        assertTrue(Host.runUntil(() -> !cook.findViewById(R.id.pit_temp_card_view).isShown(), 10000));
        // This check must run before the set temperature call below, because that call starts a
        // new cook and cookId would then name the new cook instead of the ended one.
        assertFalse(cloudCook(12345).isNull("ended_at"));
        // the controller's next set temperature starts the next cook, for the other tests
        Host.cloud("POST", "devices/12345/set_set_temp", "temp_tdc=1070", login);
    }

    @Test
    public void renamedProbeIsSavedOnTheCook() throws Exception {
        CookActivity cook = cookScreen("renamer", 12345, 1234);
        EditText meat1 = cook.findViewById(R.id.cook_card_meat_temp_1_title);

        // requestFocus answers true only while the title is editable.
        assertTrue(meat1.requestFocus()); // editable while the cook is live
        meat1.setText("Brisket");
        // The keyboard's Done action is what sends the new name to the cloud.
        meat1.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Host.run(3500); // the saving call, and the next live reading redraws the cards
        // The card shows the name upper-cased, while the cook keeps it as typed.
        assertEquals("BRISKET", meat1.getText().toString());
        assertEquals("Brisket", cloudCook(12345).getString("probe_name_1"));
    }

    @Test
    public void titleAndPrivacyAreSavedAndShown() throws Exception {
        CookActivity cook = cookScreen("titler", 12345, 1234);

        cook.findViewById(R.id.button_edit).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_cook_title)).setText("Sunday ribs");
        ((SwitchCompat) dialog.findViewById(R.id.switch_privacy)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The privacy label is shown upper-cased; once it appears, the edit has been saved and the
        // header redrawn.
        assertTrue(Host.runUntil(() -> Host.shows(cook, cook.getString(R.string.cook_private).toUpperCase()), 5000));
        assertTrue(Host.showsTextWith(cook, "Sunday ribs"));
        JSONObject saved = cloudCook(12345);
        assertEquals("Sunday ribs", saved.getString("title"));
        assertTrue(saved.getBoolean("private"));
    }

    @Test
    public void shareOffersTheCooksLink() throws Exception {
        CookActivity cook = cookScreen("sharer", 12345, 1234);

        shadowOf(cook).clickMenuItem(R.id.cook_share);

        // Sharing starts a chooser that wraps an ACTION_SEND intent; its text ends with the web
        // address of the current cook id.
        Intent chooser = shadowOf(cook).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://prod.partner.example/cooks/" + cookId(12345)));
    }

    @Test
    public void shareTappedWhileTheCookLoadsDoesNothing() throws Exception {
        // The same steps as opensTheCookScreen, except that it does not wait for the screen to
        // connect.
        Activity home = ownerStartsTheApp("earlysharer", 12345, 1234);
        Host.logIn(home, "earlysharer", "smoke-ring");
        home.findViewById(R.id.navigation_home).performClick();
        assertTrue(Host.runUntil(() -> Host.showsTextWith(home, "Backyard"), 10000));
        home.findViewById(R.id.home_row).performClick();
        // While this thread holds the cloud object's monitor, any cloud code synchronized on that
        // object waits, so the cook cannot finish loading inside this block.
        synchronized (StandIns.cloud) { // the cloud is slow to answer the cook
            CookActivity cook = (CookActivity) Host.startNext(home);
            ShadowDialog.getLatestDialog().cancel(); // the user closes the spinner
            shadowOf(cook).clickMenuItem(R.id.cook_share);
            // With no cook loaded, the share item starts no activity.
            assertNull(shadowOf(cook).getNextStartedActivity());
        }
    }

    @Test
    public void passwordChangedElsewhereShowsNotLoggedIn() throws Exception {
        login = Host.account("mover", "smoke-ring");
        Host.cloud("POST", "devices/12345/add", "device[pin]=1234", login);
        Host.logIn(Host.launch(), "mover", "smoke-ring");
        // Waits for running server calls, then pauses the resumed activities, so the next start
        // relies only on the saved login.
        Host.endApp(); // the login stays saved
        // The push's data names device 12345 and it carries a title, so the messaging service
        // posts a notification.
        Host.push(Map.of("type", "deviceID", "id", "12345"), "Backyard", "Your cook is done");
        // Tapping the notification starts the activity its PendingIntent names; that activity then
        // asks for the cook screen, which the next line waits for.
        Activity main = Host.tapNotification();
        assertTrue(Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));

        // another phone changes the password, which ends this phone's session
        Host.cloud("PATCH", "registration", "registration[password]=new-smoke-ring", login);
        // On top of the password change, the cloud drops the user's session, so the saved token
        // stops working.
        StandIns.cloud.expireSession("mover");
        CookActivity cook = (CookActivity) Host.startNext(main);

        // The cook screen reports the rejected token with its not-logged-in message.
        assertTrue(Host.runUntil(() -> Host.shows(cook, cook.getString(R.string.error_not_logged_in)), 5000));
    }
}
