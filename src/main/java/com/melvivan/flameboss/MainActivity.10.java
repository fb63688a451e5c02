/*
 * Hosts a chain of nested dialog fragments that walk the user through adding and connecting a
 * device, plus two standalone dialogs: one that sends a numeric device id to FbMqtt.deviceRead,
 * and one that shows the server's terms page. Each wizard step builds its AlertDialog in
 * onCreateDialog and reads public flags the previous step set before calling show. On a button
 * press it opens the next fragment through the activity's support fragment manager and dismisses
 * itself. Steps reach back into the host by casting getActivity() to MainActivity, so they depend
 * on its ssid, mFbMqtt, mModeControl and connectToAccessPoint.
 */
package com.melvivan.flameboss;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.snackbar.Snackbar;
import java.io.IOException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "unused"})
public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG;

    // GetDiv declares its own field of the same name, so inside that task the name refers to the
    // task's dialog, not this shared static one.
    public static AlertDialog mProgressDialog;

    // Chooses the positive button of SetupFbtDialogFragment and Setup400WifiDialogFragment: when
    // null they offer Next, which leads to Connect2DialogFragment; when set they offer Connect,
    // which calls connectToAccessPoint directly.
    String ssid;

    // Static so the static nested Setup400WifiDialogFragment can reach it without an activity
    // reference; that step checks it for null before toggling Wi-Fi.
    static WifiManager mWifiManager;    // managers
    CoordinatorLayout mCoordinatorLayout;

    // The cancel button of Setup400WifiDialogFragment re-checks cloud_button or local_button here
    // according to mFbMqtt.connectMode, so the radio selection returns to the mode already in use.
    RadioGroup mModeControl;

    // Read by DeviceReadDialogFragment and by the Setup400WifiDialogFragment cancel handler, so it
    // must be assigned before either dialog can be shown.
    FbMqtt mFbMqtt;

    boolean directConnect;

    // Asks for a device id in a text field. On OK it parses the id as a decimal int and passes it
    // to the activity's FbMqtt.deviceRead; unparsable input shows a snackbar and sends nothing.
    public static class DeviceReadDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            @SuppressLint("InflateParams")
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_device_read, null);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialogView)
                    .setTitle(getResources().getString(R.string.dialog_device_read_title))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Looks the field up through the shown dialog, which holds the
                            // inflated layout as its content view.
                            EditText editText = (EditText) getDialog().findViewById(R.id.edit_text_device_id);
                            String deviceIdString = editText.getText().toString();
                            int deviceId;
                            try {
                                // Accepts an optional sign and decimal digits within int range:
                                // "42" gives 42, while "", "4a" or "3000000000" throw and end at
                                // the snackbar.
                                deviceId = Integer.parseInt(deviceIdString);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // The snackbar is anchored to the activity's coordinator layout
                                // because the dialog has none of its own; the text is the field
                                // hint followed by ": " and the invalid suffix.
                                Snackbar.make(((MainActivity)getActivity()).mCoordinatorLayout,
                                        getString(R.string.hint_device_id) + ": " + getString(R.string.snackbar_plus_invalid),
                                        Snackbar.LENGTH_LONG).show();
                                // Returning here keeps deviceRead from running with an unassigned
                                // id.
                                return;
                            }
                            Log.d(LOG_TAG, "deviceId: " + deviceIdString);
                            // This local takes the activity's client; the activity must be a
                            // MainActivity with mFbMqtt set.
                            FbMqtt mFbMqtt = ((MainActivity)getActivity()).mFbMqtt;
                            mFbMqtt.deviceRead(deviceId);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        // Nothing to do: AlertDialog's own buttons dismiss the dialog after their
                        // listener returns.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // Shows a WebView in an AlertDialog and fills it asynchronously with the container div of the
    // server's terms page, with a progress dialog shown while the page is fetched.
    public static class TermsAndConditionsDialogFragment extends DialogFragment {

        WebView mWebView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The WebView is created in code rather than inflated, so it has margin layout params
            // only after the dialog attaches it. For that reason onPostExecute sets the margins,
            // and only when the view is attached.
            mWebView = new WebView(getActivity());
            // Installing a client keeps link navigation inside this WebView rather than passing it
            // to another app.
            mWebView.setWebViewClient(new MyWebViewClient());
            // The task starts before the dialog is built; its result is delivered later on the UI
            // thread, by which time the dialog may or may not be on screen.
            @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> pageAsyncTask = new GetDiv().execute();

            builder.setView(mWebView)
                    .setTitle(R.string.dialog_terms_and_conditions_title)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        /**
         * Returning false from shouldOverrideUrlLoading tells the WebView to load the requested
         * URL itself.
         */
        private static class MyWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        }

        /**
         * Inner, not static, so it can touch the fragment's mWebView, getContext and getResources.
         * onPreExecute and onPostExecute run on the UI thread around doInBackground, which does
         * the network fetch.
         */
        private class GetDiv extends AsyncTask<Void, Void, String> {

            AlertDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Created before the fetch starts and kept so onPostExecute can dismiss it whether
                // or not the page loaded.
                mProgressDialog = MyUtilities.createDialog(getContext());
            }

            @Override
            protected String doInBackground(Void... params) {
                Document document;
                try {
                    // Jsoup performs an HTTP GET of the server URL plus "/terms" and parses the
                    // response into a Document. This runs on the background thread, so the network
                    // call never blocks the UI.
                    document = Jsoup.connect(FbNetwork.getServerUrl() + "/terms").get();
                    // Takes the first element matching a div with class container.
                    Element containerDiv = document.select("div.container").first();
                    // Clears the body and appends the container's HTML. The serialized document
                    // then keeps its head, and with it any styles, while the body holds only that
                    // div.
                    Element newBody = document.body().empty().append(containerDiv.toString());
                    return document.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only after an IOException; the task then hands null to onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(String htmlString) {
                // Skips loading and relayout when the WebView is not in a window, for example
                // after the dialog has been dismissed; the margin cast below relies on the
                // attached view's parent params.
                if (mWebView.isAttachedToWindow()) {
                    mWebView.loadData(htmlString, "text/html", "UTF-8");
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)mWebView.getLayoutParams();
                    // One dimension resource supplies the left, right and top margins; the bottom
                    // margin is left as it was.
                    int margin = getResources().getDimensionPixelSize(R.dimen.web_view_margin);
                    marginLayoutParams.leftMargin = margin;
                    marginLayoutParams.rightMargin = margin;
                    marginLayoutParams.topMargin = margin;
                    mWebView.setLayoutParams(marginLayoutParams);
                }
                // Runs in both branches, so the progress dialog always closes once the task
                // finishes.
                mProgressDialog.dismiss();
            }
        }
    }

    // Second step of the Wi-Fi setup path for devices handled neither as 500, 300 nor fbt. Its
    // Next button opens DeviceAddDialogFragment with display set to true.
    public static class Setup200Wifi2DialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_200_wifi_setup_2, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            builder.setTitle(R.string.dialog_device_add_title);
            HtmlTextView wifiSetupTextView = dialogView.findViewById(R.id.dialog_200_wifi_setup_2_text_view);
            // Each colour loses its alpha byte before hex formatting, e.g. 0xFF3F51B5 & 0x00FFFFFF
            // gives 0x3F51B5, shown as "#3f51b5". The two values fill the message string's format
            // slots in order: button text colour, then primary colour.
            wifiSetupTextView.setText(MyUtilities.stringToSpanned(String.format(
                    getString(R.string.dialog_200_wifi_setup_message_2),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), R.color.wifi_setup_controller_button_text) & 0x00FFFFFF),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), R.color.colorPrimary) & 0x00FFFFFF)
            )));
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().dismiss();
                }
            });
            builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    DeviceAddDialogFragment deviceAddDialog = new DeviceAddDialogFragment();
                    deviceAddDialog.setCancelable(false);
                    // Set before show, because the new fragment reads its fields when it creates
                    // its dialog.
                    deviceAddDialog.display = true;
                    deviceAddDialog.show(getActivity().getSupportFragmentManager(), "DeviceAddDialog");
                    getDialog().dismiss();
                }
            });
            return builder.create();
        }
    }

    // First step of the same Wi-Fi setup path. It renders the same two colours into its message,
    // and Next opens Setup200Wifi2DialogFragment before dismissing itself.
    public static class Setup200WifiDialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_200_wifi_setup, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            builder.setTitle(R.string.dialog_device_add_title);
            HtmlTextView wifiSetupTextView = dialogView.findViewById(R.id.dialog_200_wifi_setup_text_view);
            wifiSetupTextView.setText(MyUtilities.stringToSpanned(String.format(
                    getString(R.string.dialog_200_wifi_setup_message),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), R.color.wifi_setup_controller_button_text) & 0x00FFFFFF),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), R.color.colorPrimary) & 0x00FFFFFF)
            )));
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().dismiss();
                }
            });
            builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Setup200Wifi2DialogFragment connect2DialogFragment = new Setup200Wifi2DialogFragment();
                    connect2DialogFragment.setCancelable(false);
                    connect2DialogFragment.show(getActivity().getSupportFragmentManager(), "Setup200Wifi2Dialog");
                    getDialog().dismiss();
                }
            });
            return builder.create();
        }
    }

    // Offers three choices through buttons in the layout rather than dialog buttons: set up Wi-Fi,
    // enter the details directly, or cancel. isFbt must be set before show, since it picks the
    // title, message, image and the next step.
    public static class FindPinDialogFragment extends DialogFragment {

        public boolean isFbt;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_find_pin, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            // In fbt mode the message, title and screenshot image are replaced; otherwise the
            // layout's own message and image stay.
            if (isFbt) {
                builder.setTitle(R.string.dialog_fbt_add_title);
                HtmlTextView setup400HtmlTextView = dialogView.findViewById(R.id.dialog_400_setup_html_text_view);
                setup400HtmlTextView.setText(R.string.fbt_find_pin_dialog_message);
                ImageView pinImageView = dialogView.findViewById(R.id.pin_image);
                pinImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.android_security_screenshot, null));
            } else {
                builder.setTitle(R.string.dialog_device_add_title);
            }
            Button setupWifiButton = dialogView.findViewById(R.id.setup_wifi);
            Button haveThemButton = dialogView.findViewById(R.id.i_have_them);
            Button cancelButton = dialogView.findViewById(R.id.cancel);
            // Layout buttons do not dismiss the dialog the way AlertDialog buttons do, so every
            // listener here dismisses it explicitly after opening the next step.
            setupWifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fbt goes to SetupFbtDialogFragment; any other device goes to
                    // Setup400WifiDialogFragment with its default flags.
                    if (isFbt) {
                        SetupFbtDialogFragment setup400DialogFragment = new SetupFbtDialogFragment();
                        setup400DialogFragment.setCancelable(false);
                        setup400DialogFragment.show(getActivity().getSupportFragmentManager(), "SetupFbtDialog");
                    }
                    else {
                        Setup400WifiDialogFragment setup400DialogFragment = new Setup400WifiDialogFragment();
                        setup400DialogFragment.setCancelable(false);
                        setup400DialogFragment.show(getActivity().getSupportFragmentManager(), "Setup400WifiDialog");
                    }
                    getDialog().dismiss();
                }
            });
            haveThemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceAddDialogFragment deviceAddDialog = new DeviceAddDialogFragment();
                    deviceAddDialog.setCancelable(false);
                    // display is false on this path, unlike the Setup500 and Setup200Wifi2 paths;
                    // isFbt is passed straight through.
                    deviceAddDialog.display = false;
                    deviceAddDialog.isFbt = isFbt;
                    deviceAddDialog.show(getActivity().getSupportFragmentManager(), "DeviceAddDialog");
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

    // Setup step for fbt devices. When the activity has no ssid, Next opens Connect2DialogFragment
    // with deviceType "fbt" and this fragment's directConnect flag; otherwise Connect asks the
    // activity to join the access point.
    public static class SetupFbtDialogFragment extends DialogFragment {

        public boolean directConnect = false;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_fbt_setup, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            builder.setTitle(R.string.dialog_connect_title);
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().dismiss();
                }
            });
            // Evaluated once, when the dialog is built, so a later change to ssid does not swap
            // the button.
            if (((MainActivity)getActivity()).ssid == null) {
                builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Connect2DialogFragment connect2DialogFragment = new Connect2DialogFragment();
                        connect2DialogFragment.deviceType = "fbt";
                        connect2DialogFragment.directConnect = directConnect;
                        connect2DialogFragment.setCancelable(false);
                        connect2DialogFragment.show(getActivity().getSupportFragmentManager(), "Connect2Dialog");
                    }
                });
            } else {
                builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity)getActivity()).connectToAccessPoint();
                    }
                });
            }
            return builder.create();
        }
    }

    // Entry chooser of the add-device wizard. is500 is checked first, then is300, then isFbt; with
    // no flag set it falls back to the 200 Wi-Fi steps. For example, with both is500 and isFbt
    // set, Setup Wi-Fi opens Connect1DialogFragment500.
    public static class Setup500DialogFragment extends DialogFragment {

        public boolean is300;
        public boolean is500;
        public boolean isFbt;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_500_setup, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            if (isFbt) {
                builder.setTitle(R.string.dialog_fbt_add_title);
            } else {
                builder.setTitle(R.string.dialog_device_add_title);
            }
            // The third message colour follows the skin: bge when FbUI.BGEskin is set, the accent
            // colour otherwise.
            int accentColorResourceId = FbUI.BGEskin ? R.color.bge : R.color.colorAccent;
            int messageId = isFbt ? R.string.dialog_setup_fbt_message : R.string.dialog_setup_500_message;
            HtmlTextView setup500HtmlTextView = dialogView.findViewById(R.id.dialog_500_setup_html_text_view);
            // Three alpha-stripped hex colours fill the format slots in order: button text,
            // primary, then the skin-dependent accent.
            setup500HtmlTextView.setText(MyUtilities.stringToSpanned(String.format(
                    getString(messageId),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), R.color.wifi_setup_controller_button_text) & 0x00FFFFFF),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), R.color.colorPrimary) & 0x00FFFFFF),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), accentColorResourceId) & 0x00FFFFFF)
            )));
            Button setupWifiButton = dialogView.findViewById(R.id.setup_wifi);
            Button alreadyConnectedButton = dialogView.findViewById(R.id.already_connected);
            Button cancelButton = dialogView.findViewById(R.id.cancel);
            setupWifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (is500) {
                        Connect1DialogFragment500 connect1DialogFragment = new Connect1DialogFragment500();
                        connect1DialogFragment.setCancelable(false);
                        connect1DialogFragment.show(getActivity().getSupportFragmentManager(), "Connect1Dialog");
                    } else if (is300) {
                        Connect1DialogFragment connect1DialogFragment = new Connect1DialogFragment();
                        connect1DialogFragment.setCancelable(false);
                        connect1DialogFragment.show(getActivity().getSupportFragmentManager(), "Connect1Dialog");
                    } else if (isFbt) {
                        SetupFbtDialogFragment setupFbtDialogFragment = new SetupFbtDialogFragment();
                        setupFbtDialogFragment.setCancelable(false);
                        setupFbtDialogFragment.show(getActivity().getSupportFragmentManager(), "SetupFbtDialog");
                    } else {
                        Setup200WifiDialogFragment setup200WifiDialogFragment = new Setup200WifiDialogFragment();
                        setup200WifiDialogFragment.setCancelable(false);
                        setup200WifiDialogFragment.show(getActivity().getSupportFragmentManager(), "Setup200WifiDialog");
                    }
                    getDialog().dismiss();
                }
            });
            alreadyConnectedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The already-connected path ignores is500 and is300. fbt devices go on to the
                    // PIN step; all others open DeviceAddDialogFragment with display and is500
                    // set.
                    if (isFbt) {
                        FindPinDialogFragment findPinDialogFragment = new FindPinDialogFragment();
                        findPinDialogFragment.isFbt = true;
                        findPinDialogFragment.setCancelable(false);
                        findPinDialogFragment.show(getActivity().getSupportFragmentManager(), "FindPinDialog");
                    } else {
                        DeviceAddDialogFragment deviceAddDialog = new DeviceAddDialogFragment();
                        deviceAddDialog.setCancelable(false);
                        deviceAddDialog.display = true;
                        deviceAddDialog.is500 = true;
                        deviceAddDialog.show(getActivity().getSupportFragmentManager(), "DeviceAddDialog");
                    }
                    getDialog().dismiss();
                }
            });
            // As with the other layout buttons, cancel must dismiss the dialog itself.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            return builder.create();
        }
    }

    // Wi-Fi setup step, also used for fbt direct connect. directConnect swaps in a progress image
    // and title, while fbtFrag swaps the message and title, makes the next step's deviceType "fbt"
    // and adds a Help button. Cancel restores the activity's mode selection.
    public static class Setup400WifiDialogFragment extends DialogFragment {

        public boolean directConnect;
        public boolean fbtFrag = false;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_400_wifi_setup, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            if (directConnect) {
                ImageView progressImageView = dialogView.findViewById(R.id.progress);
                progressImageView.setImageResource(R.drawable.ap_mode_400_progress_bar_1);
                builder.setTitle("Direct Connect");
            } else {
                builder.setTitle(R.string.wifi_setup);
            }
            int wifiSetupTextColorResourceId = FbUI.BGEskin ? R.color.bge : R.color.colorAccent;
            // Defaults to the 400 Wi-Fi message; fbtFrag replaces it with the direct-connect text,
            // which receives the same single colour argument.
            int textBoxTextId = R.string.dialog_400_wifi_setup_message;
            if (fbtFrag) {
                textBoxTextId = R.string.fbt_direct_connect_message;
                TextView wifiSetupTextView = dialogView.findViewById(R.id.dialog_400_wifi_setup_title);
                wifiSetupTextView.setText(R.string.fbt_direct_connect_title);
            }
            HtmlTextView wifiSetupTextView = dialogView.findViewById(R.id.dialog_400_wifi_setup_html_text_view);
            wifiSetupTextView.setText(MyUtilities.stringToSpanned(String.format(
                    getString(textBoxTextId),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), wifiSetupTextColorResourceId) & 0x00FFFFFF)
            )));
            // Positive button chosen once, when the dialog is built, from whether the activity
            // already has an ssid.
            if (((MainActivity)getActivity()).ssid == null) {
                builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Connect2DialogFragment connect2DialogFragment = new Connect2DialogFragment();
                        connect2DialogFragment.setCancelable(false);
                        // deviceType is "400" unless this step runs in fbt mode.
                        connect2DialogFragment.deviceType = "400";
                        if (fbtFrag) {
                            connect2DialogFragment.deviceType = "fbt";
                        }
                        connect2DialogFragment.directConnect = directConnect;
                        connect2DialogFragment.show(getActivity().getSupportFragmentManager(), "Connect2Dialog");
                        // reset the wifi adapter on the middle screen of the 400 access point wizard
                        if (mWifiManager != null) {
                            // Logs the adapter state seen just before the off/on toggle below.
                            Log.i("MainActivity", "onClick: " + mWifiManager.isWifiEnabled());
                            // Disabling then enabling the adapter happens after the next dialog is
                            // shown, in the order the comment above describes.
                            mWifiManager.setWifiEnabled(false);
                            mWifiManager.setWifiEnabled(true);
                        }
                        getDialog().dismiss();
                    }
                });
            } else {
                builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity)getActivity()).connectToAccessPoint();
                    }
                });
            }
            if (fbtFrag) {
                // Captured while the fragment is attached: the Help dialog's OK listener runs
                // after this fragment is dismissed, when getActivity() would no longer return the
                // activity.
                FragmentActivity activity = getActivity();
                builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.fbt_direct_connect_help);
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK reopens this same step in fbt mode with the current
                                // directConnect value, so the user returns to where Help was
                                // pressed.
                                Setup400WifiDialogFragment setupFbtDialogFragment = new Setup400WifiDialogFragment();
                                setupFbtDialogFragment.directConnect = directConnect;
                                setupFbtDialogFragment.fbtFrag = true;
                                setupFbtDialogFragment.setCancelable(false);
                                setupFbtDialogFragment.show(activity.getSupportFragmentManager(), "Setup400WifiDialog");
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                        // This step is dismissed while the help alert stays on screen; it comes
                        // back only through that alert's OK button.
                        getDialog().dismiss();
                    }
                });
            }
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // connectMode is compared with two literal strings. Any other value leaves the
                    // radio group unchanged, and a null mFbMqtt or connectMode fails here before
                    // the dismiss.
                    if (((MainActivity)getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                        ((MainActivity)getActivity()).mModeControl.check(R.id.cloud_button);
                    } else if (((MainActivity)getActivity()).mFbMqtt.connectMode.equals("Local Connect")) {
                        ((MainActivity)getActivity()).mModeControl.check(R.id.local_button);
                    }
                    getDialog().dismiss();
                }
            });
            return builder.create();
        }
    }
}
