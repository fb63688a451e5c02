/*
 * Exercises the home, controllers and history tabs and a cook's notes screen, checking the UI
 * against the cloud API reached through Host.cloud. Class setup starts two Controllers on the same
 * SSID and polls the cloud until each reports online. Each test creates an account, may change
 * cloud data directly (a rename, a new cook, a note), logs in through the UI, then waits with
 * Host.runUntil for the screen to reflect it. Several tests also read the cloud back after acting
 * in the UI.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Controller;
import standin.StandIns;

// The lists of the main screen (home, controllers, history) and a cook's notes, on the cloud stand-in
@RunWith(AppRunner.class)
public class ListsTest {
    /**
     * Tests find this controller by its label, "Controller 23456".
     */
    private static final int NEIGHBOUR = 23456;

    // the stand-in controller, and a second one on the same network that no test account adds; both online on the cloud
    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start(new Controller(StandIns.DEFAULT_ID, StandIns.DEFAULT_PIN, StandIns.DEFAULT_HW_ID, StandIns.DEFAULT_SN,
                        StandIns.CONTROLLER_ADDRESS, StandIns.DEFAULT_SSID),
                new Controller(NEIGHBOUR, 2345, 2, 65432, "127.0.0.4", StandIns.DEFAULT_SSID));
        for (int id : new int[]{StandIns.DEFAULT_ID, NEIGHBOUR}) {
            // At most 100 polls with 100 ms sleeps, about ten seconds per device; the loop ends
            // quietly even if a device stays offline.
            for (int i = 0; i < 100 && !Host.cloud("GET", "devices/" + id, null, null).getBoolean("online"); i++) Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    /**
     * Every account in these tests uses the password "smoke-ring".
     */
    private static Activity loggedIn(String username) throws Exception {
        Activity activity = Host.launch();
        Host.logIn(activity, username, "smoke-ring");
        return activity;
    }

    // The ids of the account's cooks on the cloud, newest first.
    private static List<Integer> cooks(JSONObject login) throws Exception {
        // Keeps the order the cloud returns.
        JSONArray cooks = Host.cloud("GET", "cooks", null, login).getJSONArray("cooks");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < cooks.length(); i++) ids.add(cooks.getJSONObject(i).getInt("id"));
        return ids;
    }

    // The account's controller ends its cook and starts the next one (a new set temperature).
    private static void nextCook(JSONObject login) throws Exception {
        // The count taken first lets the loop below tell when the new cook appears; it polls up to
        // 50 times 100 ms and returns even if none does.
        int before = cooks(login).size();
        Host.cloud("POST", "devices/" + StandIns.DEFAULT_ID + "/end_cook", "", login);
        Host.cloud("POST", "devices/" + StandIns.DEFAULT_ID + "/set_set_temp", "temp_tdc=1100", login);
        for (int i = 0; i < 50 && cooks(login).size() == before; i++) Thread.sleep(100);
    }

    // The card (history row, controller card) that shows the given text.
    private static View card(Activity activity, String title) {
        // FIND_VIEWS_WITH_TEXT matches by contained text, so "Cook 1 on Backyard" would also match
        // "Cook 12 on Backyard"; the first match wins.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        // Climbs exactly two parents from the text view, so the row layout must keep that depth;
        // no match throws IndexOutOfBoundsException.
        return (View) found.get(0).getParent().getParent();
    }

    /**
     * No Host.run here; callers wait afterwards with runUntil.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void homeCardShowsLiveTemperaturesAndPullToRefreshPicksUpARename() throws Exception {
        JSONObject login = Host.accountWithController("homecook");
        Activity activity = loggedIn("homecook");
        activity.findViewById(R.id.navigation_home).performClick();

        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "TEMPS - P:"), 15000));

        // The rename happens on the cloud only, so just the pull to refresh can bring it into the
        // app.
        Host.cloud("PATCH", "devices/" + StandIns.DEFAULT_ID, "device[name]=Smokehouse", login);
        Host.pullToRefresh(activity);
        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Smokehouse"), 10000));
    }

    @Test
    public void controllersTabListsTheAddedControllerAndTheOneSeenOnTheLan() throws Exception {
        Host.accountWithController("lanparty");
        Activity activity = loggedIn("lanparty");
        activity.findViewById(R.id.navigation_controllers).performClick();

        assertTrue(Host.runUntil(() -> Host.shows(activity, "Backyard") && Host.shows(activity, "Controller " + NEIGHBOUR), 10000));
        assertTrue(Host.shows(activity, activity.getString(R.string.heading_added_controllers)));
        assertTrue(Host.shows(activity, activity.getString(R.string.heading_local_controllers)));
        // The unadded neighbour's card offers an enabled add button, while the added "Backyard"
        // card hides it.
        View add = card(activity, "Controller " + NEIGHBOUR).findViewById(R.id.button_add);
        assertTrue(add.isShown() && add.isEnabled());
        assertFalse(card(activity, "Backyard").findViewById(R.id.button_add).isShown());
    }

    @Test
    public void historyListsEveryCookOfTheAccountWithANoteMark() throws Exception {
        JSONObject login = Host.accountWithController("historian");
        // After nextCook the account has two cooks: index 0 is the new one, index 1 the ended one,
        // which gets the note.
        nextCook(login);
        List<Integer> ids = cooks(login);
        Host.cloud("POST", "cook_notes/" + ids.get(1) + "/create", "note=Wrapped+at+160", login);
        Activity activity = loggedIn("historian");
        activity.findViewById(R.id.navigation_history).performClick();

        assertEquals(2, ids.size());
        assertTrue(Host.runUntil(() -> Host.shows(activity, "Cook " + ids.get(0) + " on Backyard")
                && Host.shows(activity, "Cook " + ids.get(1) + " on Backyard"), 10000));
        // Only the cook with a note shows the note mark.
        assertFalse(card(activity, "Cook " + ids.get(0) + " on Backyard").findViewById(R.id.history_note).isShown());
        assertTrue(card(activity, "Cook " + ids.get(1) + " on Backyard").findViewById(R.id.history_note).isShown());
    }

    // a phone wide enough for Edit and Done in the toolbar
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void editThenDeleteRemovesACookFromHistoryAndTheCloud() throws Exception {
        JSONObject login = Host.accountWithController("tidy");
        nextCook(login);
        // Index 1 is the cook that nextCook ended.
        int ended = cooks(login).get(1);
        Activity activity = loggedIn("tidy");
        activity.findViewById(R.id.navigation_history).performClick();
        assertTrue(Host.runUntil(() -> Host.shows(activity, "Cook " + ended + " on Backyard"), 10000));

        // The Edit item appears in the toolbar some time after the list loads.
        assertTrue(Host.runUntil(() -> Host.shows(activity, "Edit"), 5000));
        activity.findViewById(R.id.main_edit).performClick();
        Host.run(200);
        card(activity, "Cook " + ended + " on Backyard").findViewById(R.id.button_delete).performClick();
        Host.run(200);
        // Accepts the delete confirmation dialog.
        confirm();

        assertTrue(Host.runUntil(() -> !Host.shows(activity, "Cook " + ended + " on Backyard"), 10000));
        // The cook is gone from the cloud too, not just the list.
        assertFalse(cooks(login).contains(ended));
        assertTrue(Host.runUntil(() -> Host.shows(activity, "Done"), 5000));
        activity.findViewById(R.id.main_done).performClick();
        Host.run(200);
        // After Done the delete buttons are hidden again.
        assertFalse(activity.findViewById(R.id.button_delete).isShown());
    }

    @Test
    public void notesOfACookAreAddedEditedAndDeleted() throws Exception {
        JSONObject login = Host.accountWithController("noter");
        // A new account has one cook, so index 0 is it and the first history row opens it.
        int cook = cooks(login).get(0);
        Activity main = loggedIn("noter");
        main.findViewById(R.id.navigation_history).performClick();
        assertTrue(Host.runUntil(() -> Host.shows(main, "Cook " + cook + " on Backyard"), 10000));
        main.findViewById(R.id.history_row).performClick();
        // The row click starts the cook's screen, which startNext creates.
        Activity activity = Host.startNext(main);
        Host.run(1000);

        activity.findViewById(R.id.button_add_note).performClick();
        Host.run(200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_add_note)).setText("Rub: salt and pepper");
        confirm();
        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Rub: salt and pepper"), 10000));
        JSONArray notes = Host.cloud("GET", "cook_notes/" + cook, null, login).getJSONArray("note_objects");
        // The saved note is the first of the cook's note objects on the cloud.
        assertTrue(notes.getJSONObject(0).getString("note").contains("Rub: salt and pepper"));

        // Tapping the note row reopens the same dialog layout for editing.
        activity.findViewById(R.id.note_row).performClick();
        Host.run(200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_add_note)).setText("Rub: salt, pepper, garlic");
        confirm();
        assertTrue(Host.runUntil(() -> Host.showsTextWith(activity, "Rub: salt, pepper, garlic"), 10000));

        activity.findViewById(R.id.button_delete_note).performClick();
        Host.run(200);
        confirm();
        assertTrue(Host.runUntil(() -> !Host.showsTextWith(activity, "Rub: salt, pepper, garlic"), 10000));
        // After the delete the cloud holds no notes for the cook.
        assertEquals(0, Host.cloud("GET", "cook_notes/" + cook, null, login).getJSONArray("note_objects").length());
    }
}
