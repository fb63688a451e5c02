package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.StandIns;

// Alarms and push: Firebase messages and tokens reaching the app, and what the user sees of them
@RunWith(AppRunner.class)
public class PushTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        Host.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    @Test
    public void tappingAControllerNotificationOpensItsCook() throws Exception {
        Host.push(Map.of("type", "deviceID", "id", String.valueOf(StandIns.DEFAULT_ID)), "Backyard", "Your cook is done");
        Activity main = Host.tapNotification();

        // Waits up to 10 seconds for the tapped screen to ask for another activity, which
        // startNext then starts so its type can be checked.
        assertTrue(Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        assertTrue(Host.startNext(main) instanceof CookActivity);
    }

    @Test
    public void aNewTokenIsRegisteredWithTheCloudAtLogin() throws Exception {
        JSONObject login = Host.account("tokenholder", "smoke-ring");
        Host.pushToken("fcm-token-7");
        Activity activity = Host.launch();
        Host.logIn(activity, "tokenholder", "smoke-ring");

        assertTrue(Host.runUntil(() -> {
            try {
                // The quotes make only the whole token count, so a longer token that merely
                // contains it would not pass. Checked exceptions become AssertionError because the
                // lambda cannot throw them.
                return Host.cloud("GET", "apn_devices", null, login).toString().contains("\"fcm-token-7\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));
    }

    @Test
    public void anAlarmPushShowsTheAlarmScreenUntilDismissed() throws Exception {
        Host.push(Map.of("type", "Alarm", "id", "12345", "message", "Pit temperature low"), null, null);
        AlarmActivity alarm = (AlarmActivity) Host.startAsked();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pit temperature low", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog title follows the skin: bge_dialog_about_app when FbUI.BGEskin is set,
        // otherwise app_name.
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(alarm.getString(FbUI.BGEskin ? R.string.bge_dialog_about_app : R.string.app_name)));
        assertTrue(alarm.mRingtone.isPlaying());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click take effect before checking that the screen finishes and the ringtone
        // stops.
        Host.run(100);
        assertTrue(alarm.isFinishing());
        assertFalse(alarm.mRingtone.isPlaying());
    }

    @Test
    public void aCookPushRefreshesTheHomeTab() throws Exception {
        JSONObject login = Host.accountWithController("cookwatcher");
        Activity activity = Host.launch();
        Host.logIn(activity, "cookwatcher", "smoke-ring");
        activity.findViewById(R.id.navigation_home).performClick();
        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Backyard"), 10000));

        // Waiting for Backyard first means the later Smokehouse can only come from a refresh after
        // the rename. The Cook push names the controller's most recent cook, read back from the
        // cloud.
        Host.cloud("PATCH", "devices/" + StandIns.DEFAULT_ID, "device[name]=Smokehouse", login);
        int cook = Host.cloud("GET", "devices/" + StandIns.DEFAULT_ID, null, login).getJSONObject("most_recent_cook").getInt("id");
        Host.push(Map.of("type", "Cook", "id", String.valueOf(cook)), null, null);

        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Smokehouse"), 5000));
    }

    @Test
    public void turningAlarmAlertsOffKeepsTheAlarmScreenAway() throws Exception {
        Activity activity = Host.launch();
        activity.findViewById(R.id.main_alarms).performClick();
        Host.push(Map.of("type", "Alarm", "id", "12345", "message", "Pit temperature low"), null, null);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
