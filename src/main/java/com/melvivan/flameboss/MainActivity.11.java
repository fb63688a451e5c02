/*
 * Builds the controller-add flow as a chain of dialog fragments hosted by this activity. Each
 * fragment is nested and static, so it reaches shared state by casting getActivity() to
 * MainActivity. Through that cast it reads and writes ssid, wifiSetupDeviceType,
 * serialNumberDialog and mDialog, and calls mFbMqtt.snSearch or mFbMqtt.deviceAdd. A typical path
 * starts with AddDeviceDialogFragment, moves to SerialNumberDialogFragment or the model and setup
 * dialogs, and ends in DeviceAddDialogFragment, which sends the id and PIN. Each step shows the
 * next fragment as non-cancelable and then dismisses itself, so only one step of the flow is on
 * screen at a time.
 */
package com.melvivan.flameboss;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.snackbar.Snackbar;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Every nested fragment casts getActivity() to this class, so they only work while shown from a
 * MainActivity; shown from any other activity the casts throw ClassCastException.
 */
public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Anchor view for the Snackbar errors raised by DeviceAddDialogFragment when the id or PIN
     * does not parse.
     */
    CoordinatorLayout mCoordinatorLayout;
    /**
     * Cleared to null by AddDeviceDialogFragment once either of its buttons has opened the next
     * dialog.
     */
    DialogFragment mDialog;
    /**
     * Used by the dialogs to send a serial-number search (snSearch) or the final device add
     * (deviceAdd).
     */
    FbMqtt mFbMqtt;

    /**
     * Holds the "showMessage" flag, which AddDeviceNoDialogFragment sets to false when the user
     * picks the don't-show button.
     */
    SharedPreferences mSharedpreferences;

    /**
     * Setup type chosen from the hardware id of a typed serial number ("ble", "400", "300", "200",
     * "500", "fbt"), or "fbt" when the QR scan is picked; an unmapped id leaves the previous value
     * in place.
     */
    String wifiSetupDeviceType;
    /**
     * Reset to null each time SerialNumberDialogFragment builds its dialog.
     */
    String ssid;
    /**
     * Set to the AlertDialog that SerialNumberDialogFragment creates, so the activity holds the
     * same instance the fragment returns.
     */
    AlertDialog serialNumberDialog;


    /**
     * Setup prompt with two branches: one runs the Wi-Fi setup (Setup400WifiDialogFragment), the
     * other goes to FindPinDialogFragment for a controller that is already online.
     */
    public static class Setup400DialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView;
            dialogView = inflater.inflate(R.layout.dialog_400_setup, null);
            builder.setView(dialogView);
            builder.setTitle(R.string.dialog_device_add_title);

            // The accent color follows the skin flag and is only used to tint text inside the HTML
            // message.
            int accentColor;
            if (FbUI.BGEskin) {
                accentColor = R.color.bge;
            } else {
                accentColor = R.color.colorAccent;
            }

            // Masking with 0xFFFFFF drops the alpha byte so the value fits an HTML color; for
            // example 0xFFFF5722 becomes 0xFF5722 and formats as "#ff5722".
            String htmlMessage = String.format(getString(R.string.dialog_setup_400_message),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(),
                            accentColor) & 0xFFFFFF));

            HtmlTextView htmlTextView = dialogView.findViewById(R.id.dialog_400_setup_html_text_view);
            htmlTextView.setText(MyUtilities.stringToSpanned(htmlMessage));

            Button setupWifiButton = dialogView.findViewById(R.id.setup_wifi);
            Button alreadyConnectedButton = dialogView.findViewById(R.id.already_connected);
            Button cancelButton = dialogView.findViewById(R.id.cancel);

            // The next dialog is shown before this one is dismissed, and setCancelable(false)
            // keeps a back press or outside tap from leaving the flow halfway.
            setupWifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment setupDialogFragment = new Setup400WifiDialogFragment();
                    setupDialogFragment.setCancelable(false);
                    setupDialogFragment.show(getActivity().getSupportFragmentManager(), "Setup400WifiDialog");
                    getDialog().dismiss();
                }
            });

            alreadyConnectedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindPinDialogFragment findPinDialogFragment = new FindPinDialogFragment();
                    // Set before show(), because the fragment reads this flag when it builds its
                    // dialog.
                    findPinDialogFragment.isFbt = false;
                    findPinDialogFragment.setCancelable(false);
                    findPinDialogFragment.show(getActivity().getSupportFragmentManager(), "FindPinDialog");
                    getDialog().dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            return builder.create();
        }
    }

    /**
     * Same layout pattern as the 400 prompt, but Wi-Fi setup branches on is300 and "already
     * connected" goes directly to manual id/PIN entry.
     */
    public static class Setup200DialogFragment extends DialogFragment {
        /**
         * Must be set before show(); when true, Wi-Fi setup opens Connect1DialogFragment instead
         * of Setup200WifiDialogFragment.
         */
        public boolean is300;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView;
            dialogView = inflater.inflate(R.layout.dialog_200_setup, null);
            builder.setView(dialogView);
            builder.setTitle(R.string.dialog_device_add_title);

            int accentColor;
            if (FbUI.BGEskin) {
                accentColor = R.color.bge;
            } else {
                accentColor = R.color.colorAccent;
            }

            // Fills the message's three placeholders with, in this order, the controller-button
            // text color, the primary color and the skin accent, each reduced to "#rrggbb" by
            // dropping alpha.
            String htmlMessage = String.format(getString(R.string.dialog_setup_message),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(),
                            R.color.wifi_setup_controller_button_text) & 0xFFFFFF),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(),
                            R.color.colorPrimary) & 0xFFFFFF),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(),
                            accentColor) & 0xFFFFFF));

            HtmlTextView htmlTextView = dialogView.findViewById(R.id.dialog_200_setup_html_text_view);
            htmlTextView.setText(MyUtilities.stringToSpanned(htmlMessage));

            Button setupWifiButton = dialogView.findViewById(R.id.setup_wifi);
            Button alreadyConnectedButton = dialogView.findViewById(R.id.already_connected);
            Button cancelButton = dialogView.findViewById(R.id.cancel);

            setupWifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment setupDialogFragment;
                    // The 300 path shares Connect1DialogFragment with the 300 button in
                    // ModelSelectDialogFragment.
                    if (is300) {
                        setupDialogFragment = new Connect1DialogFragment();
                        setupDialogFragment.setCancelable(false);
                        setupDialogFragment.show(getActivity().getSupportFragmentManager(), "Connect1Dialog");
                    } else {
                        setupDialogFragment = new Setup200WifiDialogFragment();
                        setupDialogFragment.setCancelable(false);
                        setupDialogFragment.show(getActivity().getSupportFragmentManager(), "Setup200WifiDialog");
                    }
                    getDialog().dismiss();
                }
            });

            alreadyConnectedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment deviceAddDialogFragment = new DeviceAddDialogFragment();
                    // display makes the hidden help text visible. The tag "DeviceAddDialog"
                    // contains no digits, so the device id field starts empty.
                    deviceAddDialogFragment.setCancelable(false);
                    ((DeviceAddDialogFragment) deviceAddDialogFragment).display = true;
                    deviceAddDialogFragment.show(getActivity().getSupportFragmentManager(), "DeviceAddDialog");
                    getDialog().dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            return builder.create();
        }
    }

    /**
     * Lets the user pick a model directly and jump to that model's setup dialog, skipping the
     * serial-number lookup.
     */
    public static class ModelSelectDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = inflater.inflate(R.layout.dialog_model_select, null);
            builder.setView(dialogView);
            builder.setTitle(R.string.dialog_device_add_title);

            Button fb200 = dialogView.findViewById(R.id.fb_200);
            Button fb300 = dialogView.findViewById(R.id.fb_300);
            Button fb400 = dialogView.findViewById(R.id.fb_400);
            Button fb500 = dialogView.findViewById(R.id.fb_500);
            Button fbt = dialogView.findViewById(R.id.fbt);
            Button egg_genius = dialogView.findViewById(R.id.egg_genius);
            Button cancelButton = dialogView.findViewById(R.id.cancel);

            fb200.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment setupDialogFragment = new Setup200WifiDialogFragment();
                    setupDialogFragment.setCancelable(false);
                    setupDialogFragment.show(getActivity().getSupportFragmentManager(), "Setup200WifiDialog");
                    getDialog().dismiss();
                }
            });

            fb300.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment setupDialogFragment = new Connect1DialogFragment();
                    setupDialogFragment.setCancelable(false);
                    setupDialogFragment.show(getActivity().getSupportFragmentManager(), "Connect1Dialog");
                    getDialog().dismiss();
                }
            });

            fb400.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment setupDialogFragment = new Setup400WifiDialogFragment();
                    setupDialogFragment.setCancelable(false);
                    setupDialogFragment.show(getActivity().getSupportFragmentManager(), "Setup400WifiDialog");
                    getDialog().dismiss();
                }
            });

            fb500.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same "Connect1Dialog" tag as the 300 button but a different
                    // fragment class, so the tag alone does not tell the two apart.
                    DialogFragment setupDialogFragment = new Connect1DialogFragment500();
                    setupDialogFragment.setCancelable(false);
                    setupDialogFragment.show(getActivity().getSupportFragmentManager(), "Connect1Dialog");
                    getDialog().dismiss();
                }
            });

            fbt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment setupDialogFragment = new SetupFbtDialogFragment();
                    setupDialogFragment.setCancelable(false);
                    setupDialogFragment.show(getActivity().getSupportFragmentManager(), "SetupFbtDialog");
                    getDialog().dismiss();
                }
            });

            // Egg Genius shares the 400 Wi-Fi setup fragment and tag with the 400 button.
            egg_genius.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment setupDialogFragment = new Setup400WifiDialogFragment();
                    setupDialogFragment.setCancelable(false);
                    setupDialogFragment.show(getActivity().getSupportFragmentManager(), "Setup400WifiDialog");
                    getDialog().dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            return builder.create();
        }
    }

    /**
     * Accepts either a bare number or "<hardware id>A<serial number>", then starts an MQTT
     * serial-number search; building the dialog also clears the activity's ssid so an old network
     * name is not carried into this attempt.
     */
    public static class SerialNumberDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ((MainActivity) getActivity()).ssid = null;

            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView;
            dialogView = inflater.inflate(R.layout.dialog_serial_number, null);
            builder.setView(dialogView);
            builder.setTitle("Add Controller");

            Button okButton = dialogView.findViewById(R.id.ok);
            Button scanQRCodeButton = dialogView.findViewById(R.id.scan_qr_code);
            Button cancelButton = dialogView.findViewById(R.id.cancel);
            final EditText serialNumberEditText = dialogView.findViewById(R.id.serial_number_edit_text);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Upper-casing lets a lowercase separator work too: "4a123" becomes "4A123".
                    String serialNumberString = serialNumberEditText.getText().toString().toUpperCase();
                    // Only empty text is rejected here; whitespace is not trimmed, so " 5" fails
                    // both parses below and ends in the invalid toast.
                    if (serialNumberString.isEmpty()) {
                        Toast.makeText(getActivity(), "Serial number cannot be blank.", Toast.LENGTH_SHORT).show();
                    } else {
                        Integer hardwareId;
                        Integer sn;
                        // A plain number is searched as a serial number alone; otherwise the
                        // input is "<hardware id>A<serial number>" and the hardware id picks the setup type
                        try {
                            // A bare number such as "12345" goes in as the second argument with a
                            // null hardware id. A number too large for int throws here, and split
                            // then yields one token, so it ends in the invalid toast.
                            hardwareId = Integer.parseInt(serialNumberString);
                            ((MainActivity) getActivity()).mFbMqtt.snSearch(null, hardwareId);
                        } catch (NumberFormatException nfe) {
                            // Exactly two tokens are required. "4A123" gives ["4","123"]; "4A"
                            // gives ["4"] because split drops trailing empty strings; "1A2A3"
                            // gives three tokens. "A5" gives ["","5"], where parsing the empty
                            // string throws and is caught below.
                            String[] tokens = serialNumberString.split("A");
                            if (tokens.length == 2) {
                                try {
                                    hardwareId = Integer.parseInt(tokens[0]);
                                    sn = Integer.parseInt(tokens[1]);
                                    MainActivity mainActivity = ((MainActivity) getActivity());
                                    // Maps hardware ids to setup types, for example 4, 8 or 10
                                    // give "400" and 0 or 1 give "200". Ids not listed, such as 6,
                                    // fall through with no change to wifiSetupDeviceType, and the
                                    // search still runs.
                                    switch (hardwareId) {
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            mainActivity.wifiSetupDeviceType = "ble";
                                            break;
                                        case 4:
                                        case 8:
                                        case 10:
                                            mainActivity.wifiSetupDeviceType = "400";
                                            break;
                                        case 3:
                                        case 5:
                                        case 7:
                                            mainActivity.wifiSetupDeviceType = "300";
                                            break;
                                        case 0:
                                        case 1:
                                            mainActivity.wifiSetupDeviceType = "200";
                                            break;
                                        case 2:
                                            mainActivity.wifiSetupDeviceType = "500";
                                            break;
                                        case 9:
                                            mainActivity.wifiSetupDeviceType = "fbt";
                                            break;
                                    }
                                    Log.w(LOG_TAG, "sn search hwId: " + hardwareId + "; sn: " + sn);
                                    // The dialog stays open after a search starts; only the cancel
                                    // and scan buttons dismiss it here.
                                    mainActivity.mFbMqtt.snSearch(hardwareId, sn);
                                } catch (NumberFormatException nfe2) {
                                    Toast.makeText(getActivity(), "Not a valid serial number.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Not a valid serial number.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

            scanQRCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).wifiSetupDeviceType = "fbt";
                    // Marks the setup as "fbt" before the prompt. The outcome of the camera
                    // permission request reaches the activity's permission callback with request
                    // code 0 after this dialog is gone.
                    final String[] permissions = new String[]{Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(getActivity(), permissions, 0);
                    getDialog().dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            ((MainActivity) getActivity()).serialNumberDialog = builder.create();

            // The same instance is stored on the activity and returned to the fragment framework,
            // so both refer to one dialog.
            return ((MainActivity) getActivity()).serialNumberDialog;
        }
    }

    /**
     * Shown after the user declines to add a controller; OK only closes it, while the negative
     * button turns off the stored "showMessage" flag.
     */
    public static class AddDeviceNoDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_add_controller_no_message)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setNegativeButton(R.string.dont_show, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // apply() writes the preference asynchronously, so the dialog closes
                            // without waiting for disk.
                            SharedPreferences.Editor editor = ((MainActivity) getActivity()).mSharedpreferences.edit();
                            editor.putBoolean("showMessage", false);
                            editor.apply();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Entry question of the flow: yes opens the serial-number dialog, no opens the decline notice,
     * and both clear the activity's mDialog.
     */
    public static class AddDeviceDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_add_controller_title)
                    .setMessage(R.string.dialog_add_controller_message)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DialogFragment setupDialogFragment = new SerialNumberDialogFragment();
                            setupDialogFragment.setCancelable(false);
                            // The serial-number dialog is shown under the tag "ModelSelectDialog",
                            // so a lookup by tag has to use that string, not the fragment's class
                            // name.
                            setupDialogFragment.show(getActivity().getSupportFragmentManager(), "ModelSelectDialog");
                            ((MainActivity) getActivity()).mDialog = null;
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DialogFragment addDeviceNoDialogFragment = new MainActivity.AddDeviceNoDialogFragment();
                            addDeviceNoDialogFragment.setCancelable(false);
                            addDeviceNoDialogFragment.show(getActivity().getSupportFragmentManager(), "NoDialog");
                            ((MainActivity) getActivity()).mDialog = null;
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Collects a device id and PIN and hands them to mFbMqtt.deviceAdd. The three flags below are
     * read in onCreateDialog, so the caller sets them between construction and show().
     */
    public static class DeviceAddDialogFragment extends DialogFragment {
        /**
         * Selects the 500-specific help text view instead of the general one.
         */
        public boolean is500;
        /**
         * Switches the title to the FBT variant.
         */
        public boolean isFbt;
        /**
         * When false, the chosen help text keeps whatever visibility the layout gives it.
         */
        public boolean display;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_device_add, null);

            HtmlTextView htmlTextView;
            if (is500) {
                htmlTextView = dialogView.findViewById(R.id.dialog_device_add_message_500);
            } else {
                htmlTextView = dialogView.findViewById(R.id.dialog_device_add_message);
            }
            if (display) {
                htmlTextView.setVisibility(View.VISIBLE);
            }

            // The originating dialog is passed in with the tag
            // Populate the device Id edit text with the originating Serial Number
            try {
                // Skips every non-digit run and reads the first digit run of the tag as an int, so
                // a tag "SN1234" pre-fills 1234. A tag without digits, or with digits past int
                // range, ends in a NoSuchElementException, which is caught so the field stays
                // empty.
                int serialNumber = new Scanner(this.getTag()).useDelimiter("[^0-9]+").nextInt();
                EditText deviceIdEditText = dialogView.findViewById(R.id.edit_text_device_id);
                deviceIdEditText.setText(String.valueOf(serialNumber));
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }

            builder.setView(dialogView);
            if (isFbt) {
                builder.setTitle(R.string.dialog_fbt_add_title);
            } else {
                builder.setTitle(R.string.dialog_device_add_title);
            }

            // Builder buttons close the dialog automatically after onClick, so an invalid entry
            // still closes it and the Snackbar is the only feedback.
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    String deviceIdString = ((EditText) (getDialog().findViewById(R.id.edit_text_device_id))).getText().toString();
                    String devicePinString = ((EditText) (getDialog().findViewById(R.id.edit_text_device_pin))).getText().toString();

                    int deviceId;
                    int devicePin;

                    // Each field is parsed separately so the Snackbar can name which one failed;
                    // the id is checked first, and a bad id stops before the PIN is read.
                    try {
                        deviceId = Integer.parseInt(deviceIdString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Snackbar.make(((MainActivity) getActivity()).mCoordinatorLayout,
                                getString(R.string.hint_device_id) + ": "
                                        + getString((R.string.snackbar_plus_invalid)), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    try {
                        devicePin = Integer.parseInt(devicePinString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Snackbar.make(((MainActivity) getActivity()).mCoordinatorLayout,
                                getString(R.string.hint_device_pin) + ": "
                                        + getString((R.string.snackbar_plus_invalid)), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // Only the id is logged, never the PIN; deviceAdd runs only after both values
                    // parse as ints.
                    Log.d(LOG_TAG, "deviceId: " + deviceIdString);

                    // Do the actual add
                    ((MainActivity) getActivity()).mFbMqtt.deviceAdd(deviceId, devicePin);
                }
            })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Shows the connect-mode help layout with a single OK button and no other actions.
     */
    public static class ConnectModeHelpDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.connect_help, null);

            builder.setView(dialogView)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Nothing to do here. Dismissed automatically.
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
