/*
 * Runs the controller-pairing flow as a chain of modal dialogs, plus the about, help and
 * developer-menu dialogs. Each dialog is a static nested DialogFragment that reaches the host's
 * fields (ssid, mFbMqtt, mModeControl, mWifiManager) by casting getActivity() to MainActivity, so
 * every one of them must be shown from a MainActivity. A step passes its choices to the next one
 * by setting public fields such as directConnect, deviceType and fbtFrag on a new fragment before
 * calling show(). A path ends in one of three ways: connectToAccessPoint, a Connect2DialogFragment
 * tagged with a device type, or a cancel that re-selects the mode radio button matching
 * mFbMqtt.connectMode. The developer-menu buttons reset the shared static mHeaderImageCount and
 * call switchServers or switchSkin on the activity.
 */
package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

public class MainActivity extends AppCompatActivity {

    // ui stuff
    RadioGroup                            mModeControl;

    /**
     * Static, so all instances and all nested dialogs share one value; every developer-menu button
     * except OK sets it back to zero.
     */
    static int                            mHeaderImageCount;

    // wifi direct connection stuff
    static WifiManager                    mWifiManager;

    // connectivity, networking, mqtt stuff
    boolean directConnect;
    /**
     * The Cancel handlers read its connectMode and compare it with the exact strings "Cloud
     * Connect" and "Local Connect". That means it must be non-null whenever one of those dialogs
     * can be cancelled.
     */
    FbMqtt                                mFbMqtt;
    /**
     * The connect step dialogs branch on this. A null value sends the user on to the setup steps,
     * and any non-null value makes their positive button call connectToAccessPoint directly.
     */
    String                                ssid;

    /**
     * Help page for the 500 connect step. Closing it reopens the first 500 step instead of just
     * dismissing.
     */
    public static class ConnectHelpDialogFragment500 extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The layout is inflated with a null root, so the attributes on its root element are
            // ignored. The AlertDialog becomes its parent once setView is applied.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.connect_help_500, null);

            // The instructions resource holds HTML markup, which MyUtilities.stringToSpanned turns
            // into styled text. Unlike the connect steps, the text is not run through
            // String.format, so it takes no color arguments.
            HtmlTextView connectHelpText = v.findViewById(R.id.connect_help_html_500);      // load the instructions
            String textNoColor = getString(R.string.connect_help_instructions_500);

            connectHelpText.setText(MyUtilities.stringToSpanned(textNoColor));       // load with html tags

            builder.setView(v);

            // Close builds a fresh Connect1DialogFragment500. Its directConnect is back to the
            // default false, whatever the step that opened this help had set.
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // launch the previous dialog
                    Connect1DialogFragment500 frag = new Connect1DialogFragment500();
                    // A non-cancelable fragment ignores back presses and outside taps, so the user
                    // can only leave through one of its buttons.
                    frag.setCancelable(false);
                    frag.show(getActivity().getSupportFragmentManager(), "Connect1Dialog");

                }
            });
            return builder.create();
        }

    }

    /**
     * Shows the about layout with a single OK button. Only its title text depends on the skin.
     */
    public static class AboutDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_about, null);

            // The OK listener is empty. AlertDialog buttons dismiss the dialog after their
            // listener runs, so OK simply closes it.
            builder.setView(v)
                    .setTitle(getResources().getString(R.string.dialog_about_title))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // Only the about_title TextView is replaced when BGEskin is set; everything else in
            // dialog_about is shared by both skins.
            if (FbUI.BGEskin == true) {
                TextView bgeAboutTitle = v.findViewById(R.id.about_title);       // change text to show BGE App instead of FB App
                bgeAboutTitle.setText(R.string.bge_dialog_about_app);
            }

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * First developer-menu prompt. OK only closes it, while Cancel also zeroes mHeaderImageCount.
     */
    public static class DevMenuDialogFragment1 extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final MainActivity mainActivity = (MainActivity) getActivity();

            builder.setTitle(getString(R.string.dialog_dev_menu_title))
                    .setMessage(getString(R.string.dialog_dev_menu_message))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Writes the outer class's static field directly; a static nested
                            // class needs no activity instance for that.
                            mHeaderImageCount = 0;
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Second developer-menu prompt, offering a server switch, a skin switch, or cancel.
     */
    public static class DevMenuDialogFragment2 extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The labels start as the dev-server and BGE-skin options and are swapped below, so
            // each button names the state it switches to. For example, while isDevServer() is true
            // the first button offers production.
            String dev_server_string = getString(R.string.dialog_dev_menu_option1_dev);

            String skin_string = getString(R.string.dialog_dev_menu_option2_bge);

            final MainActivity mainActivity = (MainActivity) getActivity();
            if (FbNetwork.isDevServer()) {
                dev_server_string = getString(R.string.dialog_dev_menu_option1_production);
            }

            // With BGEskin set, the skin button offers the other skin instead.
            if (FbUI.BGEskin == true) {
                skin_string = getString(R.string.dialog_dev_menu_option2_fb);
            }
            builder.setTitle(getString(R.string.dialog_dev_menu_title))
                    .setMessage(getString(R.string.dialog_dev_menu_message2))
                    .setPositiveButton( dev_server_string, new DialogInterface.OnClickListener() {
                        // Every button zeroes mHeaderImageCount first, so the count restarts
                        // whichever choice is made. The switch call then runs on the activity
                        // captured when the dialog was built.
                        public void onClick(DialogInterface dialog, int id) {
                            mHeaderImageCount = 0;
                            mainActivity.switchServers();
                        }
                    })
                    .setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        // Cancel only resets the count; neither the server nor the skin changes.
                        public void onClick(DialogInterface dialog, int id) {
                            mHeaderImageCount = 0;
                        }
                    })
                    .setNegativeButton(skin_string, new DialogInterface.OnClickListener() {
                                // Unlike the other two buttons, the skin switch sits on the
                                // negative button, so its position in the dialog follows
                                // AlertDialog's negative-button placement.
                                public void onClick(DialogInterface dialog, int id) {
                                    mHeaderImageCount = 0;
                                    mainActivity.switchSkin();
                                }
                            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Plain-text help for the 400 flow. Its Close button moves forward to the second connect step
     * rather than back.
     */
    public static class ConnectHelpDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // setMessage takes the resource as plain text; no HTML conversion is applied here.
            builder.setMessage(R.string.connect_help_instructions);

            // Close opens a Connect2DialogFragment tagged "400", with directConnect left at
            // whatever default that class has.
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // launch the dialog 2/2
                            Connect2DialogFragment frag = new Connect2DialogFragment();
                            frag.setCancelable(false);
                            frag.deviceType = "400";
                            frag.show(getActivity().getSupportFragmentManager(), "Connect2Dialog");

                        }
                    });
            return builder.create();
        }

    }

    /**
     * First connect step for the FB300 button. Depending on ssid, its positive button either
     * connects directly or continues to Connect1bDialogFragment.
     */
    public static class Connect1DialogFragment extends DialogFragment {

        /**
         * Must be set before show(). It selects the Direct Connect title and progress image and is
         * handed on to Connect1bDialogFragment.
         */
        public boolean          directConnect = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_connect_1, null);
            HtmlTextView htmlText = view.findViewById(R.id.dialog_connect_1_html_text_view);

            String textNoColor = getString(R.string.dialog_connect_1_text);
            // The resource color is an ARGB int; masking with 0x00ffffff drops the alpha byte
            // before the value becomes hex. For example, 0xFFE53935 masks to 0x00E53935, giving
            // "e53935" and then "#e53935".
            String colorWifiButtonText = "#" + Integer.toHexString(
                    (ContextCompat.getColor(view.getContext(), R.color.wifi_setup_controller_button_text) & 0x00ffffff));
            String colorPrimary = "#" + Integer.toHexString((ContextCompat.getColor(view.getContext(), R.color.colorPrimary) & 0x00ffffff));

            // The resource string's format placeholders are filled in order: the Wi-Fi button text
            // color first, then colorPrimary.
            String textWithColor = String.format(textNoColor, colorWifiButtonText, colorPrimary);   // get formatted string
            Spanned text = MyUtilities.stringToSpanned(textWithColor);                              // get spanned text
            htmlText.setText(text);                                                                 // load with html tags
            builder.setView(view);

            // change title to Direct Connect
            if (directConnect) {
                // Direct mode uses a literal title and swaps the progress image in the layout.
                // Normal mode keeps the layout's image and takes its title from resources.
                builder.setTitle("Direct Connect");
                ImageView welcome = view.findViewById(R.id.progress);
                welcome.setImageResource(R.drawable.ap_mode_400_progress_bar_1);
            } else {
                builder.setTitle(getResources().getString(R.string.dialog_connect_title));
            }

            // if their phone has not been setup, make next go to setup phone dialog
            if (((MainActivity) getActivity()).ssid != null) {
                // When ssid is already known, the positive button reads "connect" and joins the
                // access point without any further steps.
                builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity) getActivity()).connectToAccessPoint();
                    }
                });
            } else {
                // Without an ssid, Next opens Connect1bDialogFragment and passes on directConnect.
                // This dialog closes on its own as a normal button press.
                builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // launch the appropriate first frag of setup
                        Connect1bDialogFragment frag = new Connect1bDialogFragment();
                        frag.directConnect = directConnect;
                        frag.setCancelable(false);
                        frag.show(getActivity().getSupportFragmentManager(), "Connect1bDialog");

                    }
                });
            }
            // Cancel first closes the TCP client, then re-selects the radio button that matches
            // the current connectMode.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((MainActivity) getActivity()).closeTcpClient();
                            // restore the mode button
                            if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                                ((MainActivity) getActivity()).mModeControl.check(R.id.cloud_button);
                            } else {
                                // Any connectMode other than the two exact strings leaves the
                                // radio group as it is.
                                if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Local Connect")) {
                                    ((MainActivity) getActivity()).mModeControl.check(R.id.local_button);
                                }
                            }
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * First connect step for the 500 model. It skips Connect1bDialogFragment and adds a Help
     * button.
     */
    public static class Connect1DialogFragment500 extends DialogFragment {

        /**
         * Read only at build time; changing it after show() has no effect on the displayed dialog.
         */
        public boolean          directConnect = false;              // is this direct connect?

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_connect_1_500, null);
            HtmlTextView htmlText = view.findViewById(R.id.dialog_connect_1_html_text_view_500);

            // The highlight color is colorAccent, or the bge color when BGEskin is set.
            int colorRef = R.color.colorAccent;
            if (FbUI.BGEskin == true) {
                colorRef = R.color.bge;
            }

            String textNoColor = getString(R.string.dialog_connect_1_text_500);
            // The same alpha-stripping hex conversion as the 300 step, for example 0xFF2196F3
            // becomes "#2196f3".
            String colorPrimary = "#" +
                    Integer.toHexString((ContextCompat.getColor(view.getContext(), colorRef) & 0x00ffffff));

            // This resource takes a single placeholder, the highlight color.
            String textWithColor = String.format(textNoColor, colorPrimary);   // get formatted string
            Spanned text = MyUtilities.stringToSpanned(textWithColor);                              // get spanned text
            htmlText.setText(text);                                                                 // load with html tags
            builder.setView(view);

            // change title to Direct Connect
            if (directConnect) {
                builder.setTitle("Direct Connect");
                ImageView welcome = view.findViewById(R.id.progress);
                welcome.setImageResource(R.drawable.ap_mode_400_progress_bar_1);
            } else {
                builder.setTitle(getResources().getString(R.string.dialog_connect_title));
            }

            // if their phone has not been setup, make next go to setup phone dialog
            if (((MainActivity) getActivity()).ssid != null) {
                // A known ssid connects straight away, the same as in the 300 step.
                builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity) getActivity()).connectToAccessPoint();
                    }
                });
            } else {
                // Without an ssid, Next goes straight to Connect2DialogFragment tagged "500" and
                // carries directConnect along.
                builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // launch the next step of setup
                        Connect2DialogFragment frag = new Connect2DialogFragment();
                        frag.deviceType = "500";
                        frag.directConnect = directConnect;
                        frag.setCancelable(false);
                        frag.show(getActivity().getSupportFragmentManager(), "Connect2Dialog");

                    }
                });
            }
            // Cancel closes the TCP client and restores the mode radio button, the same as the 300
            // step.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((MainActivity) getActivity()).closeTcpClient();
                            // restore the mode button
                            if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                                ((MainActivity) getActivity()).mModeControl.check(R.id.cloud_button);
                            } else {
                                if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Local Connect")) {
                                    ((MainActivity) getActivity()).mModeControl.check(R.id.local_button);
                                }
                            }
                        }
                    });

                    // Help replaces this dialog with ConnectHelpDialogFragment500, whose Close
                    // builds a new instance of this step.
                    builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // launch the help
                            ConnectHelpDialogFragment500 frag = new ConnectHelpDialogFragment500();
                            frag.setCancelable(false);
                            frag.show(getActivity().getSupportFragmentManager(), "ConnectHelpDialog500");
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Intermediate 300 step. It shows a graphic and, on Next, opens the second connect step and
     * restarts Wi-Fi.
     */
    public static class Connect1bDialogFragment extends DialogFragment {

        public boolean      directConnect = false;
        /**
         * Defaults to false. When true, the graphic is set to GONE, so it also gives up its space
         * in the layout.
         */
        public boolean          is500;          // is this Connect for 500?

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_connect_1b, null);
            builder.setView(view);

            // change title if we are doing a direct connect
            if (directConnect) {
                builder.setTitle("Direct Connect");
                ImageView welcome = view.findViewById(R.id.progress);
                welcome.setImageResource(R.drawable.ap_mode_400_progress_bar_1);
            } else {
                builder.setTitle(getResources().getString(R.string.dialog_connect_title));
            }

            ImageView graphic = view.findViewById(R.id.dialog_connect_1b_graphic);      // the graphic goes, not needed with 500
            if (is500) {
                graphic.setVisibility(View.GONE);
            }
            // Next opens Connect2DialogFragment tagged "300" and forwards directConnect.
            builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Connect2DialogFragment frag = new Connect2DialogFragment();
                            frag.setCancelable(false);
                            frag.deviceType = "300";
                            frag.directConnect = directConnect;
                            frag.show(getActivity().getSupportFragmentManager(), "Connect2Dialog");
                            // after launching the new frag, turn the wifi off and on again
                            if (mWifiManager != null) {
                                Log.i("MainActivity", "onClick: " + mWifiManager.isWifiEnabled());
                                // Disabling and then re-enabling forces the radio to restart.
                                // show() only commits a fragment transaction, so the next dialog
                                // appears after this handler returns, while Wi-Fi is restarting.
                                mWifiManager.setWifiEnabled(false);
                                mWifiManager.setWifiEnabled(true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                // This Cancel restores the mode radio button but, unlike the first
                                // connect steps, does not call closeTcpClient.
                                public void onClick(DialogInterface dialog, int id) {
                                    // restore the mode button
                                    if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                                        ((MainActivity) getActivity()).mModeControl.check(R.id.cloud_button);
                                    } else {
                                        if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Local Connect")) {
                                            ((MainActivity) getActivity()).mModeControl.check(R.id.local_button);
                                        }
                                    }
                                }
                            });
            // The dialog has no Help button and relies on the fragment defaults for cancelability.
            return builder.create();
        }
    }



    //==============================================================================================
    // DisconnectedDialogFragment - tells the user the direct connection is gone and resets to Local Connect
    //==============================================================================================

    public static class DisconnectedDialogFragment extends DialogFragment {

        /**
         * Reports a lost direct connection and offers two ways out, both of which move the mode
         * control to Local Connect.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Captured once so the button listeners, which run later, all use the same activity
            // reference.
            final MainActivity mainActivity = (MainActivity) getActivity();

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.direct_disconnect);
            // Add the buttons

            builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Selects the local button only when connectMode is not already "Local
                    // Connect", so tapping OK while in local mode changes nothing.
                    if (mainActivity.mFbMqtt.connectMode.equals("Local Connect") == false) {
                        mainActivity.mModeControl.check(R.id.local_button);
                    }
                }
            });


            // The neutral button explains Local Connect in a second dialog built in place rather
            // than through a fragment.
            builder.setNeutralButton("What's Local Connect?", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // This local builder shadows the outer one; the outer dialog has already been
                    // created by the time this listener runs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Your phone will detect any controllers on your local WiFi network."
                            + " You can then connect to your controllers to view and manage them."
                            + " History and Account pages are disabled for this mode."
                            + " If you have a router with no internet access, use this mode.")
                            .setTitle("Local Connect")
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                // This OK applies the same switch to local mode as the outer OK,
                                // so both paths end in Local Connect.
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                    if (mainActivity.mFbMqtt.connectMode.equals("Local Connect") == false) {
                                        mainActivity.mModeControl.check(R.id.local_button);
                                    }
                                }
                            });
                    // The explanation dialog is non-cancelable, so its OK button is the only way
                    // out.
                    AlertDialog dialog2 = builder.create();
                    dialog2.setCancelable(false);
                    dialog2.show();
                }
            });
            // The outer dialog is also marked non-cancelable on the Dialog object itself before it
            // is returned.
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            return dialog;
        }
    }



    //==============================================================================================
    // DeviceSelectDialogFragment - select the type of device to pair to
    //==============================================================================================

    public static class DeviceSelectDialogFragment extends DialogFragment {

        /**
         * When true, the title and description switch to the direct-connect wording, and every
         * chosen next step gets the same flag.
         */
        public boolean      directConnect = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.device_select, null);
            builder.setView(view);

            // Only the texts change in direct mode; the same five device buttons stay visible.
            if (directConnect) {
                TextView title = view.findViewById(R.id.title);
                title.setText("Direct Connect");
                HtmlTextView deviceSelectHTML = view.findViewById(R.id.device_select_html_text_view);
                deviceSelectHTML.setText(R.string.direct_connect_device_select);
            }


            // The FB300 button opens the 300 first step, then dismisses this selector so only the
            // new dialog remains.
            Button button = view.findViewById(R.id.FB300);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Connect1DialogFragment frag = new Connect1DialogFragment();
                    frag.directConnect = directConnect;
                    frag.setCancelable(false);
                    frag.show(getActivity().getSupportFragmentManager(), "Connect1Dialog");
                    // bail
                    getDialog().dismiss();
                }
            });
            // The cast requires each button's parent to be a LinearLayout. The gravity flags are
            // combined with bitwise OR to center both ways, and setLayoutParams applies the
            // change.
            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            button.setLayoutParams(buttonParams);


            // The FB400 button goes to Setup400WifiDialogFragment, forwarding directConnect.
            button = view.findViewById(R.id.FB400);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Setup400WifiDialogFragment frag = new Setup400WifiDialogFragment();
                    frag.directConnect = directConnect;
                    frag.setCancelable(false);
                    frag.show(getActivity().getSupportFragmentManager(), "Setup400WifiDialog");
                    // bail
                    getDialog().dismiss();
                }
            });
            // Same centering as the first button; the cast applies to this button's own
            // parameters.
            buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            button.setLayoutParams(buttonParams);


            // The FB500 button opens the 500 first step under the same "Connect1Dialog" tag that
            // the 300 step uses.
            button = view.findViewById(R.id.FB500);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Connect1DialogFragment500 frag = new Connect1DialogFragment500();
                    frag.setCancelable(false);
                    frag.directConnect = directConnect;
                    frag.show(getActivity().getSupportFragmentManager(), "Connect1Dialog");
                    // bail
                    getDialog().dismiss();
                }
            });
            // Centers the FB500 button the same way.
            buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            button.setLayoutParams(buttonParams);

            // The FBT button reuses the 400 Wi-Fi setup dialog but sets fbtFrag to true so that
            // dialog can tell the two apart.
            button = view.findViewById(R.id.FBT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Setup400WifiDialogFragment frag = new Setup400WifiDialogFragment();
                    frag.directConnect = directConnect;
                    frag.fbtFrag = true;
                    frag.setCancelable(false);
                    frag.show(getActivity().getSupportFragmentManager(), "Setup400WifiDialog");
                    // bail
                    getDialog().dismiss();
                }
            });
            // Centers the FBT button the same way.
            buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            button.setLayoutParams(buttonParams);

            // The BGE button opens the same 400 setup dialog with only directConnect set, so
            // fbtFrag keeps its default.
            button = view.findViewById(R.id.BGE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Setup400WifiDialogFragment frag = new Setup400WifiDialogFragment();
                    frag.directConnect = directConnect;
                    frag.setCancelable(false);
                    frag.show(getActivity().getSupportFragmentManager(), "Setup400WifiDialog");
                    // bail
                    getDialog().dismiss();
                }
            });
            // Centers the BGE button the same way.
            buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            button.setLayoutParams(buttonParams);

            // Cancel restores the mode radio button from connectMode without closing the TCP
            // client.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // restore the mode button
                            if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                                ((MainActivity) getActivity()).mModeControl.check(R.id.cloud_button);
                            } else {
                                if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Local Connect")) {
                                    ((MainActivity) getActivity()).mModeControl.check(R.id.local_button);
                                }
                            }
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
