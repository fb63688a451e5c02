/*
 * Checks the cook screen of the default StandIns controller while it runs a cook, reached through
 * the cloud. cookScreen makes a fresh account owning that controller and opens the screen from the
 * home tab. It returns only after the connecting spinner has been seen, then gone, with "ONLINE"
 * shown. Settings tests open a dialog fragment with open, set its pickers and switches, and then
 * confirm waits for the updating dialog to close. The values are then read back from the device
 * config through the cloud, where a stored value v appears on screen as v × 0.18 + 32 degrees.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

// The cook screen of a running cook on the account's own controller, in Cloud Connect
@RunWith(AppRunner.class)
public class CookScreenTest {
    /**
     * Set by cookScreen for the current test; the set_wifi, set_set_temp and dropPhones calls use
     * it.
     */
    private static JSONObject login;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Starts with no arguments; the tests rely on StandIns.DEFAULT_ID and DEFAULT_PIN naming
        // the controller it starts.
        Host.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    // Logs in, taps the controller on the home tab and waits until the cook screen is connected.
    private static CookActivity cookScreen(String username) throws Exception {
        // Adds the default controller with its pin and names it "Backyard", the text the home tab
        // is then searched for.
        login = Host.accountWithController(username);
        Activity home = Host.launch();
        Host.logIn(home, username, "smoke-ring");
        home.findViewById(R.id.navigation_home).performClick();
        assertTrue(Host.runUntil(() -> Host.showsTextWith(home, "Backyard"), 10000));
        home.findViewById(R.id.home_row).performClick();
        CookActivity cook = (CookActivity) Host.startNext(home);
        // Checked before any looper run, so the spinner has to be up as soon as the activity is
        // set up.
        assertTrue(spinning());
        // Both conditions must hold at the same moment: ONLINE shown and no spinner left.
        assertTrue(Host.runUntil(() -> Host.shows(cook, "ONLINE") && !spinning(), 10000));
        return cook;
    }

    private static boolean spinning() {
        // getShownDialogs also lists dialogs already closed, hence the isShowing check; a
        // ProgressBar anywhere in a dialog's views counts as the spinner.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), ProgressBar.class) != null) return true;
        }
        return false;
    }

    private static boolean showsDialog(String text) {
        // Matches only the whole text of a visible view; a partial string does not count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Host.texts(dialog.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    /**
     * Searches depth first in child order, checking the view itself first; answers the first match
     * or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(CookActivity cook, int id) {
        return ((TextView) cook.findViewById(id)).getText().toString();
    }

    private static JSONObject config() throws Exception {
        // Read without login; answers the config object of the default controller's device record.
        return Host.cloud("GET", "devices/" + StandIns.DEFAULT_ID, null, null).getJSONObject("config");
    }

    // Taps a button that opens a dialog fragment and answers that fragment's dialog.
    private static AlertDialog open(CookActivity cook, int button, String tag) throws Exception {
        cook.findViewById(button).performClick();
        // Lets the fragment transaction commit, so the fragment has its dialog.
        Host.run(300);
        // Fragments are tagged with the dialog's name followed by the device id, e.g.
        // "DeviceSetSetTempDialog" plus DEFAULT_ID; with a wrong tag this line throws a
        // NullPointerException.
        return (AlertDialog) ((DialogFragment) cook.getSupportFragmentManager().findFragmentByTag(tag + StandIns.DEFAULT_ID)).getDialog();
    }

    // Taps OK, and waits until the "Updating ..." dialog the screen then shows is closed by the controller's answer.
    private static void confirm(AlertDialog dialog, String updating) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checked straight after the click without running the looper, so the click itself must
        // show the updating dialog.
        assertTrue(showsDialog(updating));
        // The dialog closes when the controller's answer reaches the screen; 4 s bounds that wait.
        assertTrue(Host.runUntil(() -> !showsDialog(updating), 4000));
    }

    @Test
    public void showsTheLiveTemperaturesAndWhetherTheControllerIsOnline() throws Exception {
        CookActivity cook = cookScreen("watcher");
        JSONObject device = Host.cloud("GET", "devices/" + StandIns.DEFAULT_ID, null, null);

        assertTrue(Host.shows(cook, "Cook " + device.getJSONObject("most_recent_cook").getInt("id") + " on Backyard"));
        assertTrue(Host.shows(cook, "PUBLIC"));
        // The card shows the config value times 0.18 plus 32, rounded: a config of 1300 gives 234
        // + 32 = 266, shown as "266°".
        assertEquals(Math.round(device.getJSONObject("config").getInt("Set_Temp_tdC") * 0.18f + 32) + "°", text(cook, R.id.cook_card_set_temp_temp));
        assertTrue(text(cook, R.id.cook_card_fan_output_percent).matches("\\d+%"));
        assertTrue(text(cook, R.id.cook_card_meat_temp_3_temp).matches("\\d+°"));
        String pit = text(cook, R.id.cook_card_pit_temp_temp);
        // A pit reading that changes over real time shows that live readings keep arriving after
        // the first load.
        assertTrue(Host.runUntil(() -> !text(cook, R.id.cook_card_pit_temp_temp).equals(pit), 10000));

        // The controller leaves the Wi-Fi: the cloud tells the screen it is gone
        Host.cloud("POST", "devices/" + StandIns.DEFAULT_ID + "/set_wifi", "ssid=Elsewhere&key=none", login);
        assertTrue(Host.runUntil(() -> Host.shows(cook, "OFFLINE"), 10000));
        // While offline, the set temperature button is disabled.
        assertFalse(cook.findViewById(R.id.button_set_temp).isEnabled());
        // The controller takes the network name and then the key as two BLE writes in that order,
        // and rejoins "HomeNet".
        StandIns.controllers.get(0).bleWrite("HomeNet".getBytes());
        StandIns.controllers.get(0).bleWrite("smoke-ring".getBytes());
        assertTrue(Host.runUntil(() -> Host.shows(cook, "ONLINE"), 10000));
    }

    @Test
    public void chartDrawsTheCookAndItsMarkerShowsTheTouchedReading() throws Exception {
        CookActivity cook = cookScreen("charter");
        // The footer starts with "Cook " once the history has loaded, which the legend and marker
        // checks need.
        assertTrue(Host.runUntil(() -> text(cook, R.id.chart_footer).startsWith("Cook "), 10000));
        LineChart chart = cook.findViewById(R.id.chart);
        List<String> legend = new ArrayList<>();
        for (LegendEntry entry : chart.getLegend().getEntries()) legend.add(entry.label);
        assertEquals(List.of("SET TEMP", "PIT TEMP", "FAN OUTPUT", "MEAT TEMP 1", "MEAT TEMP 2", "MEAT TEMP 3"), legend);

        long now = SystemClock.uptimeMillis();
        // A press at the right edge, half way up, selects the latest reading.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, chart.getWidth() - 1, chart.getHeight() / 2f, 0));
        // The chart fills its marker while drawing, so it is drawn onto an off-screen bitmap to
        // make the marker's texts current.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));

        MarkerView marker = (MarkerView) chart.getMarker();
        // The latest reading on the marker must match the live cards.
        assertEquals(text(cook, R.id.cook_card_pit_temp_temp), ((TextView) marker.findViewById(R.id.marker_pit_temp_temp)).getText().toString());
        assertEquals(text(cook, R.id.cook_card_meat_temp_1_temp), ((TextView) marker.findViewById(R.id.marker_meat_temp_1_temp)).getText().toString());
        // The time uses a 12-hour clock with lower-case am or pm, e.g. "07:45 pm".
        assertTrue(((TextView) marker.findViewById(R.id.marker_time)).getText().toString().matches("\\d\\d:\\d\\d [ap]m"));
    }

    @Test
    public void spinnerShowsWhileConnectingAndTheScreenReconnectsAfterADrop() throws Exception {
        CookActivity cook = cookScreen("dropper");

        // The cloud cuts this user's live connections, as a network drop would.
        StandIns.cloud.dropPhones(login.getInt("user_id"));
        // While reconnecting, the screen marks itself offline and shows the spinner; the next wait
        // expects both to clear.
        assertTrue(Host.runUntil(() -> spinning() && Host.shows(cook, "OFFLINE"), 5000));
        assertTrue(Host.runUntil(() -> !spinning() && Host.shows(cook, "ONLINE"), 10000));
        // live messages reach it again: another phone sets 266 °F (the pit may have settled, so it is not watched)
        Host.cloud("POST", "devices/" + StandIns.DEFAULT_ID + "/set_set_temp", "temp_tdc=1300", login);
        assertTrue(Host.runUntil(() -> text(cook, R.id.cook_card_set_temp_temp).equals("266°"), 10000));
    }

    @Test
    public void setTemperatureGoesToTheControllerAndItsAnswerToTheCard() throws Exception {
        CookActivity cook = cookScreen("setter");

        AlertDialog dialog = open(cook, R.id.button_set_temp, "DeviceSetSetTempDialog");
        ((NumberPicker) dialog.findViewById(R.id.number_picker_set_temp)).setValue(250);
        confirm(dialog, "Updating Set Temp...");

        // The card is updated from the controller's answer; 250 °F is stored as 1211, since (250 −
        // 32) / 0.18 ≈ 1211.1.
        assertEquals("250°", text(cook, R.id.cook_card_set_temp_temp));
        assertEquals(1211, config().getInt("Set_Temp_tdC"));
    }

    @Test
    public void pitAlarmGoesToTheControllerAndItsAnswerBackToTheScreen() throws Exception {
        CookActivity cook = cookScreen("guard");

        AlertDialog dialog = open(cook, R.id.button_pit_alarm, "DeviceSetPitAlarmDialog");
        ((SwitchCompat) dialog.findViewById(R.id.switch_pit_alarm)).setChecked(true);
        ((NumberPicker) dialog.findViewById(R.id.number_picker_pit_alarm)).setValue(30);
        confirm(dialog, "Updating Pit Alarm Settings...");

        assertEquals(1, config().getInt("Pit_Alarm_En"));
        // The range is a difference, so no 32 offset applies: 30 / 0.18 ≈ 166.7, stored as 167.
        assertEquals(167, config().getInt("Pit_Alarm_Range_tdc"));
        // Reopening reads the settings back, so the picker must show 30 again.
        dialog = open(cook, R.id.button_pit_alarm, "DeviceSetPitAlarmDialog");
        assertTrue(((SwitchCompat) dialog.findViewById(R.id.switch_pit_alarm)).isChecked());
        assertEquals(30, ((NumberPicker) dialog.findViewById(R.id.number_picker_pit_alarm)).getValue());
    }

    @Test
    public void meatAlarmsGoToTheControllerEachForItsProbe() throws Exception {
        CookActivity cook = cookScreen("carver");
        // buttons[i] and tags[i] belong to probe i + 1, so the two arrays must stay in step.
        int[] buttons = {R.id.button_meat_alarm_1, R.id.button_meat_alarm_2, R.id.button_meat_alarm_3};
        String[] tags = {"DeviceSetMeatAlarmOneDialog", "DeviceSetMeatAlarmTwoDialog", "DeviceSetMeatAlarmThreeDialog"};

        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = open(cook, buttons[i], tags[i]);
            ((SwitchCompat) dialog.findViewById(R.id.switch_meat_alarm_1)).setChecked(true);
            ((SwitchCompat) dialog.findViewById(R.id.switch_meat_alarm_2)).setChecked(i == 1);
            ((NumberPicker) dialog.findViewById(R.id.number_picker_meat_alarm_1)).setValue(300 + i);
            ((NumberPicker) dialog.findViewById(R.id.number_picker_meat_alarm_2)).setValue(200);
            confirm(dialog, "Updating Meat Alarm Settings...");
        }

        JSONObject config = config();
        // Targets follow (°F − 32) / 0.18: 300 gives 1488.9, stored as 1489; 301 gives 1494 and
        // 302 gives 1500; the shared 200 °F warm value gives 933.
        assertEquals(List.of(1, 2, 1, 1489, 1494, 1500, 933), List.of(config.getInt("Meat_Alarm_Actions[0]"), config.getInt("Meat_Alarm_Actions[1]"),
                config.getInt("Meat_Alarm_Actions[2]"), config.getInt("Meat_Alarm_Temps_tdc[0]"), config.getInt("Meat_Alarm_Temps_tdc[1]"),
                config.getInt("Meat_Alarm_Temps_tdc[2]"), config.getInt("Meat_Alarm_Warm_tdc")));
    }
}
