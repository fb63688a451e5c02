/*
 * Hosts the main screen and a Wi-Fi setup dialog that hands a chosen network's credentials to a
 * controller. The dialog lists SSIDs from its arguments and opens a password prompt when one is
 * tapped. WifiMsgSend then sends the credentials in the background, over the TCP client or as an
 * MQTT JSON message, waits, and polls the server until it answers. Results flow through
 * onPostExecute into updateViews3, which rewrites the dialog text and enables OK only on success.
 * Static fields hold the dialog, its adapter and the setup flags so static code and the activity
 * can reach them.
 */
package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Owns the navigation bar, MQTT and TCP objects and the network callback, which the setup dialog
 * reaches by casting getActivity() to this class.
 */
public class MainActivity extends AppCompatActivity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    BottomNavigationView mNavigation;
    FbMqtt mFbMqtt;
    TcpClient mTcpClient;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Static, so the flag and its count outlive any one dialog instance; callDeviceRead sets them
     * to true and 10 once the server answers.
     */
    static boolean mCheckingIfWiFiSetupWorked;
    /**
     * Read in onProgressUpdate to choose the power-cycle message over the normal second-step text.
     */
    boolean tcpTimedOut;
    static int mCheckingIfWiFiSetupWorkedCount;
    /**
     * Passed to deviceRead once the server is reachable; the Cancel button sets it to -1.
     */
    static int mIntId;

    /**
     * Wi-Fi setup dialog: lists the access points, asks for the password, sends the
     * credentials to the controller and polls until the server is reachable.
     */
    public static class Connect3DialogFragment extends DialogFragment {
        /**
         * Static so the static updateViews3 can find the dialog's views; it always refers to the
         * dialog most recently built by onCreateDialog.
         */
        static AlertDialog mAlertDialog;
        /**
         * mWifiName is set by a list tap and mWifiPassword by the password prompt; WifiMsgSend, as
         * an inner class, reads both when it runs.
         */
        String mWifiName, mWifiPassword, deviceType;
        WifiMsgSend mWifiMsgSend;
        /**
         * Static for the same reason as mAlertDialog: updateViews3 clears it after a result.
         */
        static ArrayAdapter<String> mArrayAdapter; // adapter of the Wi-Fi ListView

        /**
         * The SSID array travels in the fragment arguments, so onCreateDialog reads it back from
         * getArguments().
         */
        public static Connect3DialogFragment newInstance(String[] accessPointSSIDs) {
            Connect3DialogFragment f = new Connect3DialogFragment();
            Bundle args = new Bundle();
            args.putStringArray("accessPointSSIDs", accessPointSSIDs);
            f.setArguments( args );
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View rootView = inflater.inflate(R.layout.dialog_connect_3, null);

            // getArguments() is assumed non-null here, which holds when the fragment is built
            // through newInstance.
            Bundle listBundle = getArguments();
            String[] accessPointSSIDs = listBundle.getStringArray( "accessPointSSIDs" );

            // click control
            final ListView listViewFinal = rootView.findViewById(R.id.dialog_connect_3_list_view);
            View listViewHeader = inflater.inflate(R.layout.dialog_connect_3_header, listViewFinal, false);
            // deviceType must be assigned before the dialog is created, since equals is called on
            // it here.
            if ( deviceType.equals("fbt")) {
                ((TextView) listViewHeader.findViewById(R.id.dialog_connect_3_heading)).setText(R.string.dialog_fbt_connect_3_heading);
                ((HtmlTextView) listViewHeader.findViewById(R.id.dialog_connect_3_html_text_view)).setText(MyUtilities.stringToSpanned(getContext().getString(R.string.dialog_fbt_connect_3_text)));
            }
            // Passing false makes the header unselectable, so item clicks only come from SSID
            // rows; positions still count the header, which is why the click handler uses
            // getItemAtPosition rather than indexing the list.
            listViewFinal.addHeaderView(listViewHeader, null, false);

            // With a null or empty array no adapter or click listener is set, and the list shows
            // only the header.
            if (accessPointSSIDs != null && accessPointSSIDs.length > 0) {

                // count the non-null items in the wifi array
                int wCount = 0;
                // loop through the array
                for (int i = 0; i < accessPointSSIDs.length; i++) {
                    // we check to see whether or not a given index is empty
                    if (accessPointSSIDs[i] != null) {
                        // if it is not empty we increment our counter
                        wCount++;
                    }
                }
                // Only the first wCount entries are copied, so the non-null SSIDs must lead the
                // array: for {"A", "B", null} wCount is 2 and the list holds A and B.
                String[] wifiNetworks;
                if (wCount > 0) {
                    // copy over the first wCount elements
                    wifiNetworks = Arrays.copyOfRange(accessPointSSIDs, 0, wCount);
                } else {
                    // A single placeholder row stands in when every entry is null, so the list is
                    // never empty in that case.
                    wifiNetworks = new String[]{getString(R.string.dialog_connect_3_no_wifi)};
                }
                Log.i(LOG_TAG, "Wifi list: " + Arrays.toString(wifiNetworks));

                // Wrapped in an ArrayList because updateViews3 calls clear() on the adapter, which
                // needs a list that can shrink; Arrays.asList alone is fixed-size.
                List<String> wifiSSID_List = new ArrayList<>(Arrays.asList(wifiNetworks));
                mArrayAdapter = new ArrayAdapter<>(
                        getContext(), // The current context
                        android.R.layout.simple_list_item_1, // The name of the layout ID.
                        android.R.id.text1, // The ID of the textview to populate.
                        wifiSSID_List);
                listViewFinal.setAdapter(mArrayAdapter);

                // The placeholder row gets no click listener, so tapping it cannot start a setup
                // with a bogus SSID.
                if ( !wifiNetworks[0].equals(getString(R.string.dialog_connect_3_no_wifi)) ) {
                    listViewFinal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                            // The position includes the header offset, and getItemAtPosition
                            // accounts for it, returning the SSID string.
                            mWifiName = (String) listViewFinal.getItemAtPosition(position);
                            passwordDialog();
                        }
                    });
                }
            }

            // Inflate and set the layout for the dialog
            builder.setView(rootView)
                    .setTitle(getResources().getString(R.string.dialog_connect_title))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity activity = (MainActivity) getActivity();
                            // OK only becomes enabled after a successful result, so this path runs
                            // after setup; it switches to the controllers tab and tears down the
                            // connections used during setup.
                            activity.mNavigation.setSelectedItemId(R.id.navigation_controllers);
                            activity.closeTcpClient();
                            activity.mFbMqtt.disconnect();
                            // The app-wide Paho client is deleted and its reference cleared so no
                            // stale client stays reachable from App.
                            if ( ((App)activity.getApplicationContext()).pahoMqttClient != null ) {
                                ((App) activity.getApplicationContext()).pahoMqttClient.delete();
                                ((App) activity.getApplicationContext()).pahoMqttClient = null;
                            }
                            Log.d(LOG_TAG, "Connect3Dialog: positive button");
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity activity = (MainActivity) getActivity();
                            MainActivity.mIntId = -1; // so if deviceRead in progress when cancel, will show -1, no cook running
                            activity.closeTcpClient();
                            Log.d(LOG_TAG, "Connect3Dialog: negative button");

                            // if WifiMsgSend still running, then kill it.
                            if (mWifiMsgSend != null) {
                                // Passing true interrupts the worker's sleep; the loop in
                                // callDeviceRead then sees isCancelled() and returns null.
                                mWifiMsgSend.cancel(true);
                            }

                            activity.mFbMqtt.disconnect();
                            if ( ((App)activity.getApplicationContext()).pahoMqttClient != null ) {
                                ((App) activity.getApplicationContext()).pahoMqttClient.delete();
                                ((App) activity.getApplicationContext()).pahoMqttClient = null;
                            }
                            // The callback is only unregistered when a ConnectivityManager exists;
                            // doInBackground may also have unregistered it after its wait.
                            if (activity.connectivityManager != null) {
                                activity.connectivityManager.unregisterNetworkCallback(activity.networkCallback);
                            }
                        }
                    });

            // Creating the dialog through the builder here and storing it statically lets
            // passwordDialog and updateViews3 reach the same instance.
            mAlertDialog = builder.create();
            mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // disable the OK button until setup succeeds and hide the progress bar
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The OK button starts disabled and is only enabled by updateViews3 on result
                    // 1; the progress bar stays hidden until a password is submitted.
                    Button button = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setEnabled(false);
                    ProgressBar mProgressBar = mAlertDialog.findViewById(R.id.progress_bar);
                    if (null != mProgressBar) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            });
            return mAlertDialog;
        }

        /**
         * Opens a second dialog on top of the list dialog; its OK starts the background send, its
         * Cancel just closes it and leaves the list open for another choice.
         */
        private void passwordDialog() {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            final View rootView = inflater.inflate(R.layout.dialog_connect_3_password, null);
            // The resource holds a format placeholder that the chosen SSID fills, for example a
            // network named Home.
            String title = String.format(getString(R.string.dialog_connect_3_password_message), mWifiName);
            builder.setView(rootView)
                    .setTitle(R.string.dialog_connect_3_password_title)
                    .setMessage(title)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Views are looked up in the stored list dialog, not in this prompt,
                            // so progress and text updates appear behind the prompt once it
                            // closes.
                            ProgressBar mProgressBar = mAlertDialog.findViewById(R.id.progress_bar);
                            if (null != mProgressBar) {
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                            final EditText editText_PW = rootView.findViewById(R.id.edit_text_wifi_password);
                            // The password is captured now; the worker reads mWifiPassword later
                            // from the fragment field.
                            mWifiPassword = editText_PW.getText().toString();
                            HtmlTextView mHtmlTextView = (HtmlTextView) mAlertDialog.findViewById(R.id.dialog_connect_3_html_text_view);
                            if ( null != mHtmlTextView ) {
                                mHtmlTextView.setText(MyUtilities.stringToSpanned(getString(R.string.dialog_connect_3_text_2)));
                            }

                            // send the Wi-Fi credentials in the background, then poll until the server is reachable
                            Log.d(LOG_TAG, "Connect3Dialog: WifiMsgSend().execute()");
                            // A new task per submission, because an AsyncTask can be executed only
                            // once; deviceType must be set before execute() since onProgressUpdate
                            // and onPostExecute read it.
                            mWifiMsgSend = new WifiMsgSend();
                            mWifiMsgSend.deviceType = deviceType;
                            mWifiMsgSend.execute();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // close the dialog
                        }
                    })
                    .create()
                    .show();
        }

        /**
         * Static so it can run with only a Context; it relies on the static mAlertDialog and
         * mArrayAdapter and casts the context to MainActivity to close the TCP client.
         */
        public static void updateViews3(Context context, int result, String deviceType) {
            Log.d(LOG_TAG, "updateViews3: result = " + result );
            // -1: the server is already reachable and deviceRead() takes over
            if (result != -1) {
                Spanned text = null;
                // Result 1 means the server answered and 0 means sending failed; any other value
                // leaves text null, which clears the dialog text below.
                switch (result) {
                    case 1: // bingo, we have connected
                        // Each branch picks a string by deviceType and fills its two colour slots;
                        // masking with 0x00ffffff drops the alpha byte, so a colour such as
                        // 0xFF4CAF50 becomes "#4caf50".
                        if ( deviceType == "300")
                            text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_1),
                                "#"+Integer.toHexString( ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff ),
                                "#"+Integer.toHexString( ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff )));
                        else if ( deviceType == "500")
                            text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_1_500),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff)));
                        else if ( deviceType == "fbt"){
                            if (FbUI.BGEskin) {
                                text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_1_fbt),
                                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff),
                                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.bge) & 0x00ffffff)));
                            } else {
                                text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_1_fbt),
                                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff),
                                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff)));
                            }
                        }
                        else if (FbUI.BGEskin) {
                            text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_1_400),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.bge) & 0x00ffffff)));
                        } else {
                            text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_1_400),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_online) & 0x00ffffff),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff)));
                        }
                        break;
                    // The failure texts use the offline colour in place of the online one, with
                    // the same skin choice for the second slot.
                    case 0: // Message sent fail
                        if ( deviceType == "300")
                            text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_0),
                                "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_offline) & 0x00ffffff),
                                "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff)));
                        else if ( deviceType == "fbt"){
                            if (FbUI.BGEskin) {
                                text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_0_fbt),
                                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_offline) & 0x00ffffff),
                                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.bge) & 0x00ffffff)));
                            } else {
                                text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_0_fbt),
                                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_offline) & 0x00ffffff),
                                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff)));
                            }
                        }
                        else if (FbUI.BGEskin) {
                            text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_0_400),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_offline) & 0x00ffffff),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.bge) & 0x00ffffff)));
                        } else {
                            text = MyUtilities.stringToSpanned(String.format(context.getString(R.string.dialog_connect_3_text_3_0_400),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cook_offline) & 0x00ffffff),
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff)));
                        }
                        break;
                }

                // Every non -1 result ends the wait, so the progress bar is hidden for both
                // success and failure.
                ProgressBar mProgressBar = mAlertDialog.findViewById(R.id.progress_bar);
                if (null != mProgressBar) {
                    mProgressBar.setVisibility(View.GONE);
                }
                // The check image and the enabled OK button appear only for result 1; on 0 the
                // user is left with Cancel.
                ImageView mImageView = mAlertDialog.findViewById(R.id.check_image);
                if (null != mImageView && result == 1) {
                    mImageView.setVisibility(View.VISIBLE);
                }
                // getButton can return null if the dialog is not showing, hence the check.
                Button button = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (null != button && result == 1) {
                    button.setEnabled(true);
                }
                HtmlTextView mHtmlTextView = (HtmlTextView) mAlertDialog.findViewById(R.id.dialog_connect_3_html_text_view);
                if ( null != mHtmlTextView ) {
                    mHtmlTextView.setText(text);
                }
                // no more reason to show list of wifi connections
                ListView mListView = mAlertDialog.findViewById(R.id.dialog_connect_3_list_view);
                if (null != mListView) {
                    // Clearing the adapter empties the SSID rows while the header, with its result
                    // text, stays visible.
                    mArrayAdapter.clear();
                    mArrayAdapter.notifyDataSetChanged();
                }

                // close tcp socket
                MainActivity activity = (MainActivity) context;
                // The context must be the MainActivity, since the cast here would fail for any
                // other context.
                activity.closeTcpClient();
            }
        }

        /**
         * Runs in order: doInBackground sends the credentials, waits, reports progress, then
         * polls; onPostExecute hands a non-null result to updateViews3 on the UI thread.
         */
        private class WifiMsgSend extends AsyncTask<Void, Void, Integer> {
            /**
             * Copied from the fragment before execute() so the UI-thread callbacks can choose
             * device-specific texts.
             */
            String deviceType;

            @Override
            protected Integer doInBackground(Void... params) {
                // Runs on a worker thread, so only the network calls and sleeps happen here; view
                // changes go through publishProgress and onPostExecute.
                MainActivity activity = (MainActivity) getActivity();
                // if FbProtocol then use TCP else use Paho
                if ( activity.mFbMqtt.fbProtocol ) {
                    activity.mTcpClient.wifiMsgSend(mWifiName, mWifiPassword);
                } else {
                    // Publish your desired Payload
                    String payload;
                    // With SSID Home and key pw this yields {"name" : "wifi", "mode" : "station",
                    // "ssid" : "Home", "key" : "pw"}; the values are inserted without escaping, so
                    // quotes in them end up in the JSON as typed.
                    payload = String.format("{\"name\" : \"wifi\", \"mode\" : \"station\", \"ssid\" : \"%s\", \"key\" : \"%s\"}", mWifiName, mWifiPassword);
                    try {
                        activity.mFbMqtt.pahoMqttClient.publishMessage(activity.mFbMqtt.pahoMqttClient.mqttAndroidClient, payload, 1);
                    } catch (Exception e) {
                        Log.e("MainActivity", "WifiMsgSend: Publish Failed");
                    }
                }

                // give the controller a few seconds to take the new settings
                try {
                    // The nine-second pause gives the controller time to apply the settings before
                    // the progress text changes and polling starts.
                    Thread.sleep(9000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Triggers onProgressUpdate on the UI thread, which swaps in the second-step
                // instructions while polling continues.
                publishProgress();

                // now remove the callback, if still registered
                if (activity.connectivityManager != null) {
                    // Unregistered before polling so the callback does not keep reacting to
                    // network changes during the reachability checks.
                    activity.connectivityManager.unregisterNetworkCallback(activity.networkCallback);
                }

                // now poll until the server is reachable
                return callDeviceRead();
            }

            /**
             * Runs on the UI thread after publishProgress; tcpTimedOut takes priority over the
             * device-specific texts.
             */
            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                HtmlTextView mHtmlTextView = (HtmlTextView) mAlertDialog.findViewById(R.id.dialog_connect_3_html_text_view);
                if ( null != mHtmlTextView ) {
                    MainActivity activity = (MainActivity) getActivity();
                    if ( activity.tcpTimedOut ) { // tcpTimeout, do this
                        mHtmlTextView.setText(MyUtilities.stringToSpanned("To complete setup, turn controller off and back on again."));
                    } else if ( deviceType.equals("fbt")) {
                        mHtmlTextView.setText(MyUtilities.stringToSpanned(getString(R.string.dialog_fbt_connect_3_text_2b)));
                    } else {
                        mHtmlTextView.setText(MyUtilities.stringToSpanned(getString(R.string.dialog_connect_3_text_2b)));
                    }
                }
            }

            /**
             * Returns -1 once the server answers on port 443, or null if the fragment is detached
             * or the task is cancelled; it never returns 0 or 1, so updateViews3 skips its body
             * for this path.
             */
            private Integer callDeviceRead() {
                final String server = FbNetwork.server;
                // isAdded() stops the loop once the fragment leaves its activity, so polling does
                // not outlive the dialog.
                while (isAdded()) {
                    if (MyUtilities.isReachable(server, 443, 3000)) {
                        // Both static fields are set before deviceRead runs, so code reading them
                        // sees the setup as in progress.
                        mCheckingIfWiFiSetupWorked = true;
                        mCheckingIfWiFiSetupWorkedCount = 10;
                        Log.d(LOG_TAG, "Connect3Dialog: WifiMsgSend: callDeviceRead: isReachable is true, deviceRead(), return -1");
                        // deviceRead is posted to the UI thread rather than called from this
                        // worker thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).mFbMqtt.deviceRead(mIntId); // mIntId is cook running
                            }
                        });
                        // -1 tells updateViews3 to leave the dialog alone; the dialog is then
                        // updated through the deviceRead path.
                        return -1;
                    } else {
                        // Cancellation is checked only after a failed probe, so one reachability
                        // attempt may finish after Cancel is pressed.
                        if (isCancelled()) {
                            return null;
                        }
                        try {
                            // Each failed round costs the probe's own time plus this three-second
                            // pause before the next try.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached only when the fragment is no longer added; null makes onPostExecute do
                // nothing.
                return null;
            }

            /**
             * After cancel(true) AsyncTask calls onCancelled instead of this method, so a
             * cancelled setup never reaches updateViews3.
             */
            @Override
            protected void onPostExecute(Integer result) {
                // update the dialog with the result of the task
                if (result != null) {
                    updateViews3(getContext(), result, deviceType);
                }
            }
        }

    }
}
