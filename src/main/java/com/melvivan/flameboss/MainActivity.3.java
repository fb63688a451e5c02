/*
 * Hosts the app's main screen: it answers toolbar menu items, opens the about, manual, license and
 * setup dialogs, and ties screen lifecycle and result callbacks to the FbMqtt connection. The
 * connection mode string on mFbMqtt decides the work done on resume, pause and activity results.
 * Several fields act as flags between callbacks: mWifiSettingsClicked is set before leaving the
 * screen and consumed in onResume, and ssid and wifiSetupDeviceType are stored before a permission
 * request and read when its result arrives. The three fragment fields must be set before menu or
 * result callbacks run, since those callbacks reach into their adapters.
 */
package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Read in onActivityResult: when true in Cloud Connect mode, cooks are refreshed along with
     * devices.
     */
    boolean mIsLoggedIn;
    /**
     * Set by the edit and done menu items; the history list is redrawn each time it changes.
     */
    boolean mIsEditingHistory;
    /**
     * When true at resume, the join dialog is dismissed and the Connect2b dialog opens; it is
     * reset at once so that later resumes do not repeat this.
     */
    boolean mWifiSettingsClicked;

    HomeFragment mHomeFragment;
    ControllersFragment mControllersFragment;
    HistoryFragment mHistoryFragment;

    BottomNavigationView mNavigation;
    BleConnFragment mBleConnFrag;
    FbMqtt mFbMqtt;
    SharedPreferences mSharedpreferences;
    CoordinatorLayout mCoordinatorLayout;

    /**
     * True only between onResume and onPause.
     */
    boolean isShowing;
    /**
     * Copied, together with wifiSetupDeviceType, into static fields of Connect2bDialogFragment
     * before that dialog is shown.
     */
    boolean directConnect;

    String ssid;
    String wifiSetupDeviceType;

    AlertDialog joinDialog;

    /**
     * Also run from the permission callback for request code 99; a new fragment is created on
     * every call, replacing the stored reference.
     */
    public void bleConfig() {
        Log.w(LOG_TAG, "starting ble frag");
        mBleConnFrag = new BleConnFragment();
        mBleConnFrag.show(getSupportFragmentManager(), "BleFrag");
    }

    public void addController() {
        new SerialNumberDialogFragment().show(getSupportFragmentManager(), "SerialNumberDialog");
    }

    public void apacheLicense(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://opensource.org/licenses/Apache-2.0")));
    }

    public void mitLicense(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://opensource.org/licenses/MIT")));
    }

    public void forgotPassword(View view) {
        DialogFragment dialogFragment = new AccountFragment.ForgotPasswordDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "ForgotPasswordDialog");
    }

    public void connectModes(View view) {
        new AccountAfterLoginFragment.ConnectModesDialogFragment().show(getSupportFragmentManager(), "ConnectModesDialog");
    }

    /**
     * Shows the about layout with a single OK button; nothing else is set when the dialog closes.
     */
    public static class AboutDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            // The root is null because the AlertDialog, not an existing view, supplies the
            // container.
            View view = layoutInflater.inflate(R.layout.dialog_about, null);

            builder.setView(view)
                    .setTitle(getResources().getString(R.string.dialog_about_title))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        // Empty on purpose: AlertDialog buttons dismiss the dialog on their own.
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
            });

            // Under the BGEskin flag the title text in the inflated layout is swapped for another
            // string.
            if (FbUI.BGEskin) {
                TextView about = view.findViewById(R.id.about_title);
                about.setText(R.string.bge_dialog_about_app);
            }

            return builder.create();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Edit and done share steps and differ only in the flag value; both redraw the history
            // rows and select the history tab.
            case R.id.main_edit:
                mIsEditingHistory = true;
                mHistoryFragment.mHistoryRecyclerAdapter.notifyDataSetChanged();
                mNavigation.setSelectedItemId(R.id.navigation_history);

                return true;

            case R.id.main_done:
                mIsEditingHistory = false;
                mHistoryFragment.mHistoryRecyclerAdapter.notifyDataSetChanged();
                mNavigation.setSelectedItemId(R.id.navigation_history);

                return true;

            case R.id.main_alarms:
                // The stored value is inverted before saving, with true as the default: on first
                // use, with nothing stored, the item saves false and shows the off icon.
                boolean alarmsOn = !mSharedpreferences.getBoolean("alarmsEnabled", true);

                SharedPreferences.Editor editor = mSharedpreferences.edit();
                editor.putBoolean("alarmsEnabled", alarmsOn);
                editor.apply();

                // The icon reflects the new value, chosen from two sets by the BGEskin flag.
                if (FbUI.BGEskin) {
                    if (alarmsOn) {
                        item.setIcon(R.drawable.bge_ic_alarm_on_accent_24dp);
                    } else {
                        item.setIcon(R.drawable.bge_ic_alarm_off_accent_24dp);
                    }
                } else {
                    if (alarmsOn) {
                        item.setIcon(R.drawable.ic_alarm_on_accent_24dp);
                    } else {
                        item.setIcon(R.drawable.ic_alarm_off_accent_24dp);
                    }
                }

                return true;

            case R.id.main_manuals:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Item 0 starts checked and no click listener is given, so a choice only takes
                // effect when OK reads the list's checked position.
                builder.setTitle(R.string.dialog_pick_manual_title)
                        .setSingleChoiceItems(new CharSequence[] {
                                getString(R.string.manual_fb300),
                                getString(R.string.manual_fb400k),
                                getString(R.string.manual_fb400u),
                                getString(R.string.manual_fb500),
                                getString(R.string.egg_genius),
                                getString(R.string.fbt)
                        }, 0, null)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String filename = null;

                                // Positions match the order of the items array above; any other
                                // position leaves filename null and nothing opens.
                                switch (((AlertDialog) dialog).getListView().getCheckedItemPosition()) {
                                    case 0:
                                        filename = "FB300_Manual_Web_9.pdf";
                                        break;
                                    case 1:
                                        filename = "FB400K-Manual-v4-web.pdf";
                                        break;
                                    case 2:
                                        filename = "FB400U-Manual-v4-web.pdf";
                                        break;
                                    case 3:
                                        filename = "FB500_Manual_500Blower_Web_V1.pdf";
                                        break;
                                    case 4:
                                        filename = "BGE-EGG-Genius-Manual.pdf";
                                        break;
                                    case 5:
                                        filename = "fbt_manual.pdf";
                                        break;
                                }

                                if (filename != null) {
                                    Uri uri;
                                    File file = new File(getCacheDir(), filename);

                                    // Copy the manual from the assets into the cache so it can be shared
                                    if (!file.exists()) {
                                        try (InputStream in = getAssets().open(filename)) {
                                            try (OutputStream out = new FileOutputStream(file)) {
                                                byte[] buf = new byte[1024];
                                                int len;
                                                while ((len = in.read(buf)) != -1) {
                                                    out.write(buf, 0, len);
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // FileProvider serves files by authority, here the package
                                    // name plus ".provider"; it has to match the provider the app
                                    // declares, or this call throws.
                                    uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, "application/pdf");
                                    // The read grant lets the external PDF viewer open the content
                                    // URI without access to the app's cache directory.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                            }
                        })

                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .create().show();

                return true;

            case R.id.main_link_to_website:
                if (FbUI.BGEskin) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.biggreenegg.com/")));
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flameboss.com/")));
                }

                return true;

            case R.id.main_link_to_facebook_page:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FbNetwork.getFacebookUrl())));

                return true;

            case R.id.main_terms_and_conditions:
                new TermsAndConditionsDialogFragment().show(getSupportFragmentManager(), "TermsAndConditionsDialog");

                return true;

            case R.id.main_log_out:
                // Logout work is left to FbMqtt; this activity changes none of its own flags here.
                mFbMqtt.logout();

                return true;

            case R.id.main_link_to_web_app:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FbNetwork.getServerUrl())));

                return true;

            case R.id.main_about:
                new AboutDialogFragment().show(getSupportFragmentManager(), "AboutDialog");

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG,"Main Activity Resumed");
        isShowing = true;
        super.onResume();

        // Paired with the unregister in onPause, so bus events reach this activity only while it
        // is showing.
        BusProvider.getInstance().register(this);

        if (mWifiSettingsClicked) {
            joinDialog.dismiss();
            mWifiSettingsClicked = false;

            // The static device type and directConnect values are set before show so the dialog
            // can read them when it builds itself.
            DialogFragment newFragment = new Connect2bDialogFragment();
            Connect2bDialogFragment.deviceType = wifiSetupDeviceType;
            Connect2bDialogFragment.directConnect = directConnect;
            newFragment.setCancelable(false);
            newFragment.show(getSupportFragmentManager(), "Connect2bDialog");
        }

        // In Direct Connect mode with no connected device, a dialog that cannot be cancelled is
        // shown on every resume.
        if (mFbMqtt.connectMode.equals("Direct Connect") && mFbMqtt.connectedDevice == null) {
            DialogFragment newFragment = new DisconnectedDialogFragment();
            newFragment.setCancelable(false);
            newFragment.show(getSupportFragmentManager(), "DisconnectedDialog");
        }
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG,"Main Activity Paused");

        // Only Cloud Connect drops its connection when the screen pauses; the other modes keep
        // theirs.
        if (mFbMqtt.connectMode.equals("Cloud Connect")) {
            mFbMqtt.disconnect();
        }

        isShowing = false;
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After any returned activity, Cloud Connect refetches devices (and cooks when logged in),
        // while Local Connect only redraws the home and controllers lists from data already held.
        if (mFbMqtt.connectMode.equals("Cloud Connect")) {
            mFbMqtt.devicesIndex();

            if (mIsLoggedIn) {
                mFbMqtt.cooksIndex();
            }
        } else if (mFbMqtt.connectMode.equals("Local Connect")) {
            mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
            mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
        }

        // Result code 1 carries a serial number in the intent's data string, which is shown in a
        // snackbar.
        if (resultCode == 1) {
            String serialNumber = data.getDataString();
            if (serialNumber != null) {
                Snackbar.make(mCoordinatorLayout, serialNumber, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 0 needs a granted result before it sets the device type to "fbt" and starts the
        // camera; a denied code 0 matches none of the branches below, so nothing happens.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            wifiSetupDeviceType = "fbt";
            startCamera();
        } else if (requestCode == 1) {
            // Location permission request callback
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // ssid is stored before the location request; when it is null, the grant does
                // nothing.
                if (ssid != null) {
                    configureWifi();
                }
            }
        } else if (requestCode == 99) {
            // Bluetooth permissions request callback
            bleConfig();
        }
    }
}
