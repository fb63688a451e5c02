/*
 * Drives the app's menu items, dialogs and hidden developer menu with Robolectric clicks, then
 * checks the intents started and the dialogs shown. Each test launches the activity through Host,
 * clicks a menu item or view, and reads results from shadow state. clickMenu takes the next
 * started intent off the queue, so a later getNextStartedActivity sees only newer intents. The
 * developer menu tests log in first and reach the menu by tapping the history header image.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

// The information and help jobs (H) and the developer menu (I) as a user opens them
@RunWith(AppRunner.class)
public class InfoTest {

    /**
     * Runs once before every test of the class, so all tests share whatever Host.startStandIns
     * starts; the AfterClass method pairs with it.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        Host.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    /**
     * Host.run(300) after launch lets startup work settle before a test clicks anything.
     */
    private static Activity launched() throws Exception {
        Activity activity = Host.launch();
        Host.run(300);
        return activity;
    }

    /**
     * Returns null when the click starts no activity, and consumes the intent it returns.
     */
    private static Intent clickMenu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        Host.run(300);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The cast expects the latest dialog to be an androidx AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * button is one of the DialogInterface.BUTTON_ constants and acts on whichever dialog is
     * latest.
     */
    private static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        Host.run(300);
    }

    @Test
    public void manualOpensThePdfThroughTheFileProvider() throws Exception {
        Activity activity = launched();
        clickMenu(activity, R.id.main_manuals);
        // Picks list position 3 (id 3) in the manuals dialog; the positive button then opens it.
        dialog().getListView().performItemClick(null, 3, 3);
        press(DialogInterface.BUTTON_POSITIVE);

        // Read after the confirm, because clickMenu already took any intent the menu click
        // started.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        // Reading the URI back through the content resolver proves the provider serves the bundled
        // asset byte for byte.
        try (InputStream shown = activity.getContentResolver().openInputStream(uri);
             InputStream asset = activity.getAssets().open("FB500_Manual_500Blower_Web_V1.pdf")) {
            assertArrayEquals(asset.readAllBytes(), shown.readAllBytes());
        }
    }

    @Test
    public void linksOpenTheWebsiteFacebookAndWebApp() throws Exception {
        Activity activity = launched();
        // Each clickMenu returns its own intent; only the scheme of the site link is checked.
        Uri site = clickMenu(activity, R.id.main_link_to_website).getData();
        Intent facebook = clickMenu(activity, R.id.main_link_to_facebook_page);
        Intent webApp = clickMenu(activity, R.id.main_link_to_web_app);

        assertEquals("https", site.getScheme());
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("www.facebook.com", facebook.getData().getHost());
        assertEquals(Intent.ACTION_VIEW, webApp.getAction());
        assertEquals("https://prod.partner.example", webApp.getDataString());
    }

    @Test
    public void termsShowTheServersPage() throws Exception {
        // The cast gives access to the fragment class and its mWebView field.
        MainActivity activity = (MainActivity) launched();
        clickMenu(activity, R.id.main_terms_and_conditions);
        MainActivity.TermsAndConditionsDialogFragment terms = (MainActivity.TermsAndConditionsDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("TermsAndConditionsDialog");

        // The page reaches the web view later than the click, so this polls for up to 10000 rather
        // than one short run.
        assertTrue(Host.runUntil(() -> shadowOf(terms.mWebView).getLastLoadDataWithBaseURL() != null, 10000));
        String page = shadowOf(terms.mWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<div class=\"container\">"));
        assertTrue(page.contains("Keep your password"));
    }

    @Test
    public void aboutShowsTheLicencesAndTheirLinks() throws Exception {
        Activity activity = launched();
        clickMenu(activity, R.id.main_about);
        // The dialog's root view lets withText search the whole about layout.
        View about = dialog().findViewById(R.id.about_title).getRootView();
        Host.withText(about, "Apache License 2.0").performClick();
        // Each licence intent is read straight after its click so the two are not swapped.
        Intent apache = shadowOf(activity).getNextStartedActivity();
        Host.withText(about, "MIT License").performClick();
        Intent mit = shadowOf(activity).getNextStartedActivity();

        assertEquals("https://opensource.org/licenses/Apache-2.0", apache.getDataString());
        assertEquals("https://opensource.org/licenses/MIT", mit.getDataString());
    }

    @Test
    public void connectModesHelpExplainsTheModes() throws Exception {
        Activity activity = launched();
        Host.withText(activity.getWindow().getDecorView(), activity.getString(R.string.connect_modes)).performClick();
        Host.run(300);
        // After the neutral press the latest dialog is the help text checked below.
        press(DialogInterface.BUTTON_NEUTRAL);

        assertTrue(Host.texts(dialog().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Local:")));
    }

    // Logs in, opens the History tab and taps the header image 7 times, passing the first prompt
    private static MainActivity devMenu(String username) throws Exception {
        Host.account(username, "smoke-ring");
        MainActivity activity = (MainActivity) launched();
        Host.logIn(activity, username, "smoke-ring");
        activity.findViewById(R.id.navigation_history).performClick();
        Host.run(300);
        View header = activity.findViewById(R.id.header_image);
        // Five taps bring up the first prompt; two more after passing it make seven.
        for (int i = 0; i < 5; i++) header.performClick();
        Host.run(300);
        press(DialogInterface.BUTTON_POSITIVE);
        header.performClick();
        header.performClick();
        Host.run(300);
        return activity;
    }

    @Test
    public void devMenuSwitchesToTheDevServerOverHttp() throws Exception {
        MainActivity activity = devMenu("devtester");
        // The positive button's label shows it offers the dev option before it is pressed.
        assertEquals(activity.getString(R.string.dialog_dev_menu_option1_dev), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        // A fresh login after the switch should show the dev server's http base address.
        Host.logIn(activity, "devtester", "smoke-ring");
        assertTrue(Host.shows(activity, "http://dev.partner.example/api/v4/"));
    }

    @Test
    public void devMenuSwitchesTheSkinByRestartingTheScreen() throws Exception {
        MainActivity activity = devMenu("skintester");
        // The negative button changes the skin, which finishes this activity; startNext builds the
        // one it launched.
        press(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        MainActivity next = (MainActivity) Host.startNext(activity);
        Host.run(300);
        // In the new skin the second bottom tab is the controllers tab and the terms item is
        // visible, with FbUI.BGEskin false.
        assertEquals(next.getString(R.string.title_controllers), next.mNavigation.getMenu().getItem(1).getTitle().toString());
        assertTrue(next.mMenu.findItem(R.id.main_terms_and_conditions).isVisible());
        assertFalse(FbUI.BGEskin);
    }
}
