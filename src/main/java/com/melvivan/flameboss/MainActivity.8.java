/*
 * Walks the user through joining a controller's own Wi-Fi access point and opening an MQTT session
 * to it, using a chain of dialog fragments: a help dialog, a join prompt and a waiting dialog. The
 * join prompt records the device type and direct-connect flag on the activity and starts a
 * background SwitchTask; the waiting dialog starts another, arms a 90-second timeout, and keeps
 * Next disabled until updateViews2b enables it. SwitchTask polls the Wi-Fi state, requests a
 * switch URL on the access point, then tries an MQTT connect whose callback registers an observer,
 * falls back to a TCP client thread, or reports lack of access. The waiting dialog's dialog,
 * timer, task and flags live in static fields shared by the task and updateViews2b.
 */
package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * Holds the connection state that the nested dialogs read and write directly: the MQTT wrapper,
 * the TCP client and its thread, the chosen device type and flags, and the UI controls that cancel
 * paths reset.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tag for the SwitchTask debug log lines.
     */
    private static final String LOG_TAG;

    /**
     * Its connectMode string ("Cloud Connect", "Local Connect" or "Direct Connect") decides which
     * radio button the cancel handlers restore.
     */
    FbMqtt mFbMqtt;
    /**
     * Thread running mTcpClient; SwitchTask replaces both with new ones each time the MQTT attempt
     * reports fbProtocol.
     */
    Thread mTcpClientThread;
    /**
     * Cleared by SwitchTask once the MQTT client reports it is connected.
     */
    public ArrayList<String> SSIDs;
    String ssid;
    /**
     * Static so the background SwitchTask can read it; it must be set before a task runs with
     * directConnect false.
     */
    static WifiManager mWifiManager;
    /**
     * Set by SwitchTask: -1 for an unknown or emulator-default SSID, otherwise the first run of
     * digits in the SSID, e.g. "\"AP-12345\"" gives 12345 because quotes and letters are treated
     * as delimiters.
     */
    static int mIntId;
    /**
     * Set true whenever the join prompt is built and cleared by that prompt's Cancel button.
     */
    boolean mWifiSettingsClicked;
    /**
     * The join prompt's dialog, stored by the prompt just before it is returned.
     */
    AlertDialog joinDialog;
    AccountNoAccessFragment mAccountNoAccessFragment;
    TcpClient mTcpClient;
    /**
     * When true, SwitchTask connects on port 9997 instead of 1883, and the timeout message asks
     * the user to power-cycle the controller.
     */
    boolean tcpTimedOut;
    /**
     * Copied from the join prompt's deviceType when that prompt is built.
     */
    String wifiSetupDeviceType;
    /**
     * Set to false once Next completes a direct connect.
     */
    Boolean switchingToDirectConnect;
    boolean directConnect;

    /**
     * Cancel in the waiting dialog unregisters networkCallback only when this manager is non-null.
     */
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Mode radio group; cancel handlers re-check the button for the previous mode.
     */
    RadioGroup mModeControl;
    SwipeRefreshLayout mSwipeRefreshLayout;
    BottomNavigationView mNavigation;
    Menu mMenu;

    //Dialog with help on connecting to the controller
    public static class ConnectHelpDialogFragment extends DialogFragment {
        /**
         * Close replaces this help with a fresh, non-cancelable join prompt fixed to device type
         * "400", returning the user to the wizard; this help is only offered from a "400" prompt.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.connect_help_instructions)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //Show Connect2 dialog
                            Connect2DialogFragment connect2DialogFragment = new Connect2DialogFragment();
                            connect2DialogFragment.setCancelable(false);
                            connect2DialogFragment.deviceType = "400";
                            connect2DialogFragment.show(getActivity().getSupportFragmentManager(), "Connect2Dialog");
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
    //Dialog asking the user to join the controller's access point
    public static class Connect2DialogFragment extends DialogFragment {
        /**
         * Set by the caller before show; selects the "Direct Connect" title and the alternate
         * progress image.
         */
        public boolean directConnect;
        /**
         * "fbt" swaps in a different heading; "400" adds the Help button.
         */
        public String deviceType;


        /**
         * Besides building the prompt, this writes deviceType and directConnect onto the activity
         * and starts a SwitchTask, so polling begins as soon as the prompt is created.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //instantiate dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.dialog_connect_2, null);

            //change title for fbt
            if (deviceType == "fbt") {
                TextView textView = (TextView) view.findViewById(R.id.dialog_connect_2_title);
                textView.setText(R.string.dialog_fbt_connect_2_heading);
            }

            // Takes the device ID from the tag
            HtmlTextView htmlTextView = (HtmlTextView) view.findViewById(R.id.dialog_connect_2_html_text_view);
            String text = getString(R.string.dialog_connect_2_text);
            // The tag is "Connect2Dialog" with an optional device ID appended; e.g. tag
            // "Connect2DialogAP-7" yields "AP-7", which replaces the placeholder and drops the
            // hint about the ID. A bare tag yields an empty ID and leaves the text unchanged.
            String deviceId = getTag().replace("Connect2Dialog", "");
            if (!deviceId.isEmpty()) {
                text = text.replace("FB-#####", deviceId).replace(" (the number is your device ID)", "");
            }


            // The text has one format slot filled with the highlight colour as "#" plus hex;
            // masking with 0x00ffffff drops the alpha byte, e.g. 0xFF2196F3 becomes "#2196f3".
            if (FbUI.BGEskin) {
                htmlTextView.setText(MyUtilities.stringToSpanned(String.format(text, "#" + Integer.toHexString(ContextCompat.getColor(view.getContext(), R.color.bge) & 0x00ffffff))));
            } else {
                htmlTextView.setText(MyUtilities.stringToSpanned(String.format(text, "#" + Integer.toHexString(ContextCompat.getColor(view.getContext(), R.color.colorAccent) & 0x00ffffff))));
            }
            builder.setView(view);
            if (directConnect) {
                builder.setTitle("Direct Connect");
                ImageView imageView = (ImageView) view.findViewById(R.id.progress);
                imageView.setImageResource(R.drawable.ap_mode_400_progress_bar_2);
            } else {
                builder.setTitle(getResources().getString(R.string.dialog_connect_title));
            }

            // The fragment must be hosted by MainActivity for this cast and the field writes
            // below.
            MainActivity activity = ((MainActivity) getActivity());

            activity.wifiSetupDeviceType = deviceType;
            activity.directConnect = directConnect;
            activity.mWifiSettingsClicked = true;

            // Restores the radio button for the mode in effect before the wizard; in "Direct
            // Connect" the radio group is left as it is.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //put mode radio button back to previous mode
                    if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                        ((MainActivity) getActivity()).mModeControl.check(R.id.cloud_button);
                    } else if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Local Connect")) {
                        ((MainActivity) getActivity()).mModeControl.check(R.id.local_button);
                    }
                    //cancel phone WiFi settings
                    ((MainActivity) getActivity()).mWifiSettingsClicked = false;
                }
            });


            // show help button only for deviceType 400
            if (deviceType != null && deviceType.equals("400")) {
                // Help is offered only for device type "400" because the help dialog's Close
                // reopens a "400" prompt.
                builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Show ConnectHelp dialog
                        ConnectHelpDialogFragment connectHelpDialog = new ConnectHelpDialogFragment();
                        connectHelpDialog.setCancelable(false);
                        connectHelpDialog.show(getActivity().getSupportFragmentManager(), "ConnectHelpDialog");
                    }
                });
            }
            // Stored on the activity before returning so other code can reach the prompt.
            activity.joinDialog = builder.create();
            // Passes the activity context; SwitchTask later casts it back to MainActivity in
            // onPostExecute.
            MainActivity.Connect2bDialogFragment.startSwitchTask(getContext());
            return activity.joinDialog;
        }

    }

    //Dialog that waits for the connection to the controller's access point
    public static class Connect2bDialogFragment extends DialogFragment {
        /**
         * Static fields are shared by every instance, by SwitchTask and by updateViews2b, so the
         * latest dialog, timer and task overwrite earlier ones.
         */
        static AlertDialog mAlertDialog;
        static String[] mAccessPointSSIDs;
        /**
         * Cancelled by onDetach and by updateViews2b so it cannot report a failure after success
         * or detach.
         */
        static Timer timeoutTimer;
        static String deviceType;
        static boolean directConnect;
        /**
         * Each startSwitchTask replaces this, so the cancel paths reach only the most recently
         * started task.
         */
        static SwitchTask mSwitchTask;


        /**
         * Builds the waiting dialog; Next stays disabled until updateViews2b runs after a
         * successful connect.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //instantiate dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.dialog_connect_2b, null);
            builder.setView(view);

            if (directConnect) {
                builder.setTitle("Direct Connect");
                ImageView imageView = (ImageView) view.findViewById(R.id.progress);
                imageView.setImageResource(R.drawable.ap_mode_400_progress_bar_2);
            } else {
                builder.setTitle(getResources().getString(R.string.dialog_connect_title));
                if (deviceType.equals("fbt")) {
                    TextView textView = (TextView) view.findViewById(R.id.dialog_connect_2_heading);
                    textView.setText(R.string.dialog_fbt_connect_2_heading);
                }
            }

            // Set next button listener
            builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // In direct mode Next switches the app into Direct Connect in place instead of
                    // opening the next wizard step.
                    if (directConnect) {
                        MainActivity activity = ((MainActivity) getActivity());
                        //close existing controller MQTT client
                        if (activity.mFbMqtt.connectMode.equals("Local Connect")) {
                            activity.mFbMqtt.mNsdManager.stopServiceDiscovery(activity.mFbMqtt.mDiscoveryListener);
                            activity.mFbMqtt.mNsdManager = null;
                            // Count is taken once before the loop over the map's values.
                            Integer size = activity.mFbMqtt.mConnectedDeviceClients.size();
                            for (int i = 0; i < size; i++) {
                                PahoMqttClient client = activity.mFbMqtt.mConnectedDeviceClients.valueAt(i);

                                try {
                                    client.disconnect(client.mqttAndroidClient);
                                } catch (Exception e) {
                                    //quietly fail
                                }
                            }
                        }
                        activity.mFbMqtt.connectMode = "Direct Connect";
                        activity.switchingToDirectConnect = false;
                        ((MainActivity) getActivity()).mNavigation.setVisibility(View.VISIBLE);
                        ((MainActivity) getActivity()).mNavigation.getMenu().getItem(2).setEnabled(false);
                        ((MainActivity) getActivity()).mNavigation.getMenu().getItem(3).setEnabled(false);
                        activity.mSwipeRefreshLayout.setEnabled(false);
                        if (activity.mMenu != null) {
                            activity.mMenu.findItem(R.id.main_log_out).setVisible(false);
                        }
                        activity.mAccountNoAccessFragment.connectMode = activity.mFbMqtt.connectMode;

                        activity.mAccountNoAccessFragment.init();
                        activity.mNavigation.setSelectedItemId(R.id.navigation_home);

                    } else {
                        // Show next dialog

                        Connect3DialogFragment connect3DialogFragment = Connect3DialogFragment.newInstance(mAccessPointSSIDs);
                        connect3DialogFragment.deviceType = deviceType;
                        connect3DialogFragment.setCancelable(false);
                        connect3DialogFragment.show(getActivity().getSupportFragmentManager(), "Connect3Dialog");
                    }
                }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Cancel tears down in order: TCP client, background task, MQTT client,
                    // network callback, then restores the previous mode's radio button.
                    MainActivity activity = (MainActivity) getActivity();
                    // revert to previous mode
                    activity.closeTcpClient();
                    // cancel(true) interrupts the task's sleep; the polling loop also checks
                    // isCancelled after each failed poll.
                    mSwitchTask.cancel(true);
                    if (activity.mFbMqtt.pahoMqttClient != null) {
                        try {
                            activity.mFbMqtt.pahoMqttClient.disconnect(activity.mFbMqtt.pahoMqttClient.mqttAndroidClient);
                        } catch (Exception e) {
                            //quietly fail
                        }
                    }
                    //unregister network listener
                    if (activity.connectivityManager != null) {
                        activity.connectivityManager.unregisterNetworkCallback(activity.networkCallback);
                    }

                    if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                        ((MainActivity) getActivity()).mModeControl.check(R.id.cloud_button);
                    } else if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Local Connect")) {
                        ((MainActivity) getActivity()).mModeControl.check(R.id.local_button);
                    }

                }
            });

            // Create the AlertDialog object and return it
            mAlertDialog = builder.create();
            // Dialog buttons exist only once the dialog is shown, so Next is disabled here rather
            // than at build time.
            mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    //disable 'Next' button
                    mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                    // If an earlier task already connected, polling is skipped and the views are
                    // switched to the success state; hasSsid reflects whether the activity has an
                    // SSID stored.
                    if (((MainActivity) getActivity()).mFbMqtt.pahoMqttClient != null && ((MainActivity) getActivity()).mFbMqtt.pahoMqttClient.isConnected) {
                        if (((MainActivity) getActivity()).ssid != null) {
                            Connect2bDialogFragment.updateViews2b(getContext(), true);
                        } else {
                            Connect2bDialogFragment.updateViews2b(getContext(), false);
                        }
                    } else {
                        if (deviceType == "fbt") {
                            TextView textView = (TextView) mAlertDialog.findViewById(R.id.dialog_connect_2_heading);
                            textView.setText(R.string.dialog_fbt_connect_2_heading);
                        }
                        //start the SwitchTask to poll for the connection
                        MainActivity.Connect2bDialogFragment.startSwitchTask(getActivity());

                        //start dialog timeout timer
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (getActivity() == null) return;
                                Handler mainHandler = new Handler(getActivity().getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On timeout the wizard is abandoned: connections closed,
                                        // task cancelled and the shared app-level MQTT client
                                        // cleared before the failure alert.
                                        mAlertDialog.dismiss();
                                        // revert to previous mode
                                        MainActivity activity = ((MainActivity) getActivity());
                                        activity.closeTcpClient();
                                        mSwitchTask.cancel(true);
                                        activity.mFbMqtt.disconnect();
                                        if (((App) activity.getApplicationContext()).pahoMqttClient != null) {
                                            ((App) activity.getApplicationContext()).pahoMqttClient = null;
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                        String message = "Make sure your phone is connected to your controller's access point. Tap OK then try again.";
                                        // A TCP timeout means the controller itself stopped
                                        // responding, so the user is told to power-cycle it
                                        // instead of rejoining the access point.
                                        if (activity.tcpTimedOut) {
                                            message = "Turn your controller off and back on. Tap OK and try again.";
                                        }

                                        //set message for fbt
                                        if (deviceType.equals("fbt")) {
                                            builder.setMessage(MyUtilities.stringToSpanned(getString(R.string.dialog_fbt_wifi_setup_message)));
                                        } else {
                                            builder.setMessage(message);
                                        }
                                        builder.setTitle("Failed To Connect...")
                                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                        // Create the AlertDialog object and show it
                                        builder.create().show();
                                    }
                                });

                            }
                        }, 90000);
                    }
                }
            });
            return mAlertDialog;
        }

        /**
         * Cancelling the timer here keeps the timeout from running after the fragment leaves its
         * activity.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        }

        /**
         * The context is held weakly so the running task does not keep the activity alive.
         */
        public static void startSwitchTask(Context context){
            mSwitchTask = (SwitchTask)new SwitchTask().execute(new WeakReference<>(context));
        }

        /**
         * Runs the Wi-Fi poll and switch request off the main thread, then starts the MQTT attempt
         * on the main thread in onPostExecute.
         */
        private static class SwitchTask extends AsyncTask<WeakReference, Void, Void> {
            private WeakReference<?> mContext;

            @Override
            protected Void doInBackground(WeakReference... weakReferences) {
                //get context
                mContext = weakReferences[0];

                if (!directConnect) {
                    // wait until WiFi is connected and take the device ID from the SSID
                    for (; ; ) {
                        //Log IP address
                        int ip = mWifiManager.getConnectionInfo().getIpAddress();
                        Log.d(LOG_TAG, "SwitchTask: doInBackground, ip = " + ip);
                        //Log SSID
                        if (ip != 0) {
                            String ssid = mWifiManager.getConnectionInfo().getSSID();
                            Log.d(LOG_TAG, "SwitchTask: doInBackground, ssid = " + ssid);
                            // getSSID returns the name in double quotes, or "<unknown ssid>" when
                            // it cannot be read; both cases still proceed with mIntId set to -1.
                            if (ssid.equals("<unknown ssid>") || ssid.equals("\"AndroidWifi\"")) {
                                mIntId = -1;
                                break;
                            } else if (ssid.matches(".*\\d+.*")) {
                                // Non-digit runs are delimiters, so nextInt returns the first
                                // number in the SSID; the matches check above guarantees one
                                // exists.
                                Scanner s = new Scanner(ssid).useDelimiter("[^0-9]+");
                                mIntId = s.nextInt();
                                break;
                            }
                        }
                        //exit if task is cancelled
                        if (isCancelled()) return null;
                        //sleep for 3 seconds
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                InputStream is = null;
                try {
                    // Only one byte is read; the request itself is what matters, and its content
                    // is not used.
                    URL url = new URL("http://192.168.4.1/switch");
                    is = url.openStream();
                    is.read();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Sleeping in finally gives 3 seconds after the request on both success
                        // and failure before onPostExecute tries MQTT.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {

                MainActivity activity = ((MainActivity) mContext.get());
                FbMqtt fbMqtt = activity.mFbMqtt;
                //don't proceed if already connected to MQTT
                if (fbMqtt.pahoMqttClient != null && fbMqtt.pahoMqttClient.isConnected) {
                    return;
                }

                //set parameters for MQTT connect
                fbMqtt.mqttAuthenticated = false;
                fbMqtt.mqttRetries = 2;
                fbMqtt.fbProtocol = false;

                String port = "1883";
                // Port 1883 normally, 9997 after a TCP timeout.
                if (activity.tcpTimedOut) {
                    port = "9997";
                }
                //attempt mqttConnect
                fbMqtt.mqttConnect("0", "0000", port, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (fbMqtt.pahoMqttClient.isConnected) {
                            activity.SSIDs.clear();
                            //add observer via addObserver
                            activity.mFbMqtt.deleteDirectObservers();
                            if (deviceType.equals("fbt")) {
                                activity.addObserver(0, mAlertDialog, true);
                            } else {
                                activity.addObserver(0, mAlertDialog, false);
                            }
                        } else if (fbMqtt.fbProtocol) {
                            Log.d(LOG_TAG, "SwitchTask: onPostExecute, mTcpClient = " + activity.mTcpClient);
                            Log.d(LOG_TAG, "SwitchTask: onPostExecute, mAccessPointSSIDs = " + Arrays.toString(mAccessPointSSIDs));
                            //switch to TCP mode
                            if ((activity.mTcpClient != null) && activity.mTcpClient.isRun()) {
                                activity.mTcpClient.close();
                            }
                            activity.mTcpClient = new TcpClient(activity);
                            activity.mTcpClientThread = new Thread(activity.mTcpClient);
                            activity.mTcpClientThread.start();
                            //toggle progress dialog
                            fbMqtt.toggleProgressDialog(false);

                        } else if (fbMqtt.unAuthorized.get(0)) {
                            //user is not authorized to access this device
                            mAlertDialog.dismiss();
                            // revert to previous mode
                            activity.closeTcpClient();
                            mSwitchTask.cancel(true);
                            activity.unauthorizedAlert();
                        }
                        return null;
                    }
                });

            }
        }

        /**
         * Switches the waiting dialog to its success state: stops the timeout, hides the spinner,
         * shows the access point image, fills the message and enables Next. Each view is
         * null-checked because findViewById and getButton return null before the dialog is shown.
         */
        public static void updateViews2b(Context context, Boolean hasSsid) {

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }

            ProgressBar progressBar = (ProgressBar) mAlertDialog.findViewById(R.id.progress_bar);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            ImageView accessPointImage = (ImageView) mAlertDialog.findViewById(R.id.access_point_image);
            if (accessPointImage != null) {
                // In direct mode the image becomes a green check; otherwise the existing image is
                // just made visible.
                if (directConnect) {
                    accessPointImage.setImageResource(R.drawable.ap_mode_check_green);
                }
                accessPointImage.setVisibility(View.VISIBLE);
            }
            HtmlTextView htmlTextView2 = (HtmlTextView) mAlertDialog.findViewById(R.id.dialog_connect_2b_html_text_view);
            if (htmlTextView2 != null) {
                // Direct mode shows a success message; otherwise hasSsid picks the "fbt" text or
                // the general one. Each gets the online colour and the highlight colour as "#"
                // plus hex, with alpha removed.
                if (directConnect) {
                    if (FbUI.BGEskin) {
                        htmlTextView2.setText(MyUtilities.stringToSpanned(String.format(context.getString(R.string.direct_connect_success_message), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.bge) & 0x00ffffff))));
                    } else {
                        htmlTextView2.setText(MyUtilities.stringToSpanned(String.format(context.getString(R.string.direct_connect_success_message), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff))));
                    }
                } else {
                    if (FbUI.BGEskin) {
                        if (hasSsid) {
                            htmlTextView2.setText(MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_fbt_connect_2b_text_2), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.bge) & 0x00ffffff))));
                        } else {
                            htmlTextView2.setText(MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_2b_text_2), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.bge) & 0x00ffffff))));
                        }
                    } else {
                        if (hasSsid) {
                            htmlTextView2.setText(MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_fbt_connect_2b_text_2), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff))));
                        } else {
                            htmlTextView2.setText(MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_2b_text_2), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff), "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff))));
                        }
                    }
                }
            }
            Button b = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (b != null) {
                // In direct mode the positive button reads OK, since its handler finishes the
                // switch instead of opening another step.
                if (directConnect) {
                    b.setText(R.string.button_ok);
                }
                b.setEnabled(true);
            }
        }
    }
}
