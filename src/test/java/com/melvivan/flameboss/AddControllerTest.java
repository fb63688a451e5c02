/*
 * Drives the add-controller flows through the UI against two controllers started once for the
 * class: the default one and an FB200 with its own id, PIN and serial number. Each test logs in a
 * new account, so the prompt offering to add a controller appears. The test then either accepts it
 * or declines it and reaches an add button from the Controllers tab. Dialogs are found by their
 * text and waited for. Results are checked on screen and, for additions, in that account's device
 * list on the cloud.
 */
package com.melvivan.flameboss;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.Controller;
import standin.StandIns;

// Adding a controller: the first-run prompt, the serial number lookup, a QR code, device id and PIN, the FB200 steps
@RunWith(AppRunner.class)
public class AddControllerTest {
    /**
     * The FB200's numbers: the serial number is typed with a "0A" prefix, and the id and PIN are
     * typed into the add form and then checked on the cloud.
     */
    private static final int FB200_ID = 20001, FB200_PIN = 2002, FB200_SN = 20003;
    /**
     * Dialogs are looked up by their text, so these must match what the app shows word for word.
     */
    private static final String ASK = "You have no controllers yet. Add one now?", SERIAL = "Add Controller";

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start(new Controller(StandIns.DEFAULT_ID, StandIns.DEFAULT_PIN, StandIns.DEFAULT_HW_ID, StandIns.DEFAULT_SN,
                StandIns.CONTROLLER_ADDRESS, StandIns.DEFAULT_SSID), new Controller(FB200_ID, FB200_PIN, 0, FB200_SN, "127.0.0.4", null));
    }

    @AfterClass
    public static void stopStandIns() {
        // Started once for the class, so stopped once, after its last test.
        Host.stopStandIns();
    }

    /**
     * Set by loggedIn; the helpers that read views or strings from it need loggedIn to run first.
     */
    private Activity activity;

    // A new account logged in, on the Home tab: the app asks whether to add a controller
    private void loggedIn(String username) throws Exception {
        // Each test passes its own username, so every account starts with no controllers and the
        // prompt shows; devicesOf logs in again with the same password.
        Host.account(username, "smoke-ring");
        activity = Host.launch();
        Host.logIn(activity, username, "smoke-ring");
        // The prompt comes up on the Home tab; await fails the test if it doesn't show within
        // 10000 ms.
        activity.findViewById(R.id.navigation_home).performClick();
        await(ASK);
    }

    /**
     * Fails with the text as its message if no dialog holding it shows within 10000 ms, and
     * otherwise returns that dialog.
     */
    private static Dialog await(String text) throws Exception {
        assertTrue(text, Host.runUntil(() -> Host.dialogWith(text) != null, 10000));
        return Host.dialogWith(text);
    }

    // Waits for the dialog with that text that holds the given view
    private static Dialog await(String text, int view) throws Exception {
        // The FB200 steps share one title, so the text alone can't tell them apart and the view id
        // picks the step; dialogWith is called a second time because the first call may return
        // null.
        assertTrue(Host.runUntil(() -> Host.dialogWith(text) != null && Host.dialogWith(text).findViewById(view) != null, 10000));
        return Host.dialogWith(text);
    }

    /**
     * Works only for AlertDialogs; the cast throws on any other dialog with that text.
     */
    private static void press(String text, int button) {
        ((AlertDialog) Host.dialogWith(text)).getButton(button).performClick();
    }

    // Answers the prompt with No and the notice with "Don't show again", then opens the Controllers tab
    private void declineAndOpenControllers() throws Exception {
        press(ASK, BUTTON_NEGATIVE);
        // The notice's text comes from the app's resources, so it is read from the activity rather
        // than written out.
        String notice = activity.getString(R.string.dialog_add_controller_no_message);
        await(notice);
        press(notice, BUTTON_NEGATIVE);
        activity.findViewById(R.id.navigation_controllers).performClick();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static JSONObject devicesOf(String username) throws Exception {
        // Logs the account in again with POST sessions and passes that answer as the login for GET
        // devices, so the list returned is that account's own.
        return Host.cloud("GET", "devices", null, Host.cloud("POST", "sessions", "session[login]=" + username + "&session[password]=smoke-ring", null));
    }

    /**
     * Depth-first search for a shown, enabled view with id button_add, returning the first match
     * or null so runUntil can keep waiting.
     */
    private static View shownAddButton(View view) {
        // A view that isn't shown ends the search of its whole subtree, since none of its children
        // can be shown either.
        if (!view.isShown()) return null;
        if (view.getId() == R.id.button_add && view.isEnabled()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownAddButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anEmptyAccountIsOfferedToAddAController() throws Exception {
        loggedIn("newcomer");

        // Yes on the prompt leads straight to the serial number dialog.
        press(ASK, BUTTON_POSITIVE);

        assertTrue(await(SERIAL).findViewById(R.id.serial_number_edit_text).isShown());
    }

    @Test
    public void aSerialNumberLeadsToTheSetupOfItsModel() throws Exception {
        loggedIn("serial");
        declineAndOpenControllers();
        // After declining, the Controllers tab's own add button opens the same serial number
        // dialog.
        activity.findViewById(R.id.controllers_add_button).performClick();

        Dialog serial = await(SERIAL);
        // The default serial number, typed without a prefix, belongs to the default controller.
        type(serial, R.id.serial_number_edit_text, String.valueOf(StandIns.DEFAULT_SN));
        serial.findViewById(R.id.ok).performClick();

        await(activity.getString(R.string.dialog_connect_title)); // hw 2: the 500's access-point setup
        // The serial dialog is closed once the lookup has moved on to the model's setup.
        assertFalse(serial.isShowing());
    }

    @Test
    public void aScannedQrCodeLooksUpItsSerialNumber() throws Exception {
        // Encodes "FB:" + serial + "-" + PIN as a 240 by 240 QR code and paints it pixel by pixel,
        // black where a matrix bit is set and white elsewhere.
        BitMatrix code = new QRCodeWriter().encode("FB:" + StandIns.DEFAULT_SN + "-" + StandIns.DEFAULT_PIN, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
        File file = new File("target/qr-code.png");
        ImageIO.write(image, "png", file);
        // The image's path goes into the camera.image system property before the app is launched,
        // for the camera to read.
        System.setProperty("camera.image", file.getAbsolutePath());
        loggedIn("scanner");
        press(ASK, BUTTON_POSITIVE);

        await(SERIAL).findViewById(R.id.scan_qr_code).performClick();
        // The camera permission has to be granted before the preview can show.
        Host.allowPermissions(activity);
        assertTrue(activity.findViewById(R.id.previewView).isShown());

        await(activity.getString(R.string.dialog_connect_title));
        // Once the code is read, the connect dialog follows and the preview view is gone from the
        // activity.
        assertNull(activity.findViewById(R.id.previewView));
    }

    @Test
    public void aControllerIsAddedByItsIdAndPin() throws Exception {
        loggedIn("adder");
        declineAndOpenControllers();
        // Searches the whole window for up to 15 s until the add button is shown and enabled, then
        // searches again to click it.
        assertTrue(Host.runUntil(() -> shownAddButton(activity.getWindow().getDecorView()) != null, 15000));
        shownAddButton(activity.getWindow().getDecorView()).performClick();
        String title = activity.getString(R.string.dialog_device_add_title);

        Dialog first = await(title);
        // The form opens with the default controller's id already filled in, so only the PIN is
        // typed.
        assertEquals(String.valueOf(StandIns.DEFAULT_ID), ((EditText) first.findViewById(R.id.edit_text_device_id)).getText().toString());
        // 1111 is a wrong PIN; the app answers with a new dialog under the same title, which is
        // why the wait compares it against first rather than only looking for the title.
        type(first, R.id.edit_text_device_pin, "1111");
        press(title, BUTTON_POSITIVE);
        assertTrue(Host.runUntil(() -> Host.dialogWith(title) != null && Host.dialogWith(title) != first, 10000)); // invalid PIN: asked again
        Dialog again = Host.dialogWith(title);
        type(again, R.id.edit_text_device_pin, String.valueOf(StandIns.DEFAULT_PIN));
        press(title, BUTTON_POSITIVE);

        await(activity.getString(R.string.add_success));
        // The first device in the account's cloud list must be the one just added.
        assertEquals(StandIns.DEFAULT_ID, devicesOf("adder").getJSONArray("devices").getJSONObject(0).getInt("id"));
    }

    @Test
    public void anFb200IsSetUpByInstructionsThenAdded() throws Exception {
        loggedIn("fb200");
        press(ASK, BUTTON_POSITIVE);
        Dialog serial = await(SERIAL);
        // The "0A" prefix before the FB200's serial number is what leads to the FB200 steps.
        type(serial, R.id.serial_number_edit_text, "0A" + FB200_SN);
        serial.findViewById(R.id.ok).performClick();

        String title = activity.getString(R.string.dialog_device_add_title);
        // Two instruction steps come before the add form, each confirmed with the positive button;
        // all three share the title, so each wait names the view of its step.
        await(title, R.id.dialog_200_wifi_setup_text_view);
        press(title, BUTTON_POSITIVE);
        await(title, R.id.dialog_200_wifi_setup_2_text_view);
        press(title, BUTTON_POSITIVE);
        Dialog add = await(title, R.id.edit_text_device_id);
        assertTrue(add.findViewById(R.id.dialog_device_add_message).isShown());
        // Here both the id and the PIN are typed before confirming.
        type(add, R.id.edit_text_device_id, String.valueOf(FB200_ID));
        type(add, R.id.edit_text_device_pin, String.valueOf(FB200_PIN));
        press(title, BUTTON_POSITIVE);

        await(activity.getString(R.string.add_success));
        assertEquals(FB200_ID, devicesOf("fb200").getJSONArray("devices").getJSONObject(0).getInt("id"));
    }
}
