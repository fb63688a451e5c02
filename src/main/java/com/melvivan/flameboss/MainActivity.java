/*
 * Holds the main screen's shared state and the bottom-navigation listener that decides which tab
 * is shown. On each tab selection the listener sets the collapsing toolbar title and subtitle,
 * turns swipe-refresh on or off, and shows or hides the options menu items and the connect-mode
 * bottom bar. It then refills the ControllersInformation lists from mFbMqtt according to its
 * connectMode string ("Cloud Connect", "Local Connect" or "Direct Connect") and calls showFragment
 * with one of the fragment constants. Flags such as mIsLoggedIn, mIsEditingHistory and
 * mDoCooksIndex, plus whether mHistoryInformation and mAccountInformation are filled, decide which
 * requests go out: devicesIndex, cooksIndex or userRead.
 */
package com.melvivan.flameboss;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Image;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.squareup.otto.Subscribe;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.parceler.Parcels;
import org.threeten.bp.ZonedDateTime;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Owns the navigation bar, MQTT and TCP objects and the network callback, which the setup dialog
 * reaches by casting getActivity() to this class.
 *
 * Holds the connection state that the nested dialogs read and write directly: the MQTT wrapper,
 * the TCP client and its thread, the chosen device type and flags, and the UI controls that cancel
 * paths reset.
 *
 * Every nested fragment casts getActivity() to this class, so they only work while shown from a
 * MainActivity; shown from any other activity the casts throw ClassCastException.
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "unused"})
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Tag for the log lines of this screen and its dialogs.
     */
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "MainActivity";
    // fragment identifiers passed to showFragment
    static final int NO_FRAGMENT = 0;
    /**
     * Each tab maps to one of these distinct values; the account tab chooses among the three
     * account variants by connect mode and login state.
     */
    static final int HOME_FRAGMENT = 1;
    static final int CONTROLLERS_FRAGMENT = 2;
    static final int HISTORY_FRAGMENT = 3;
    static final int ACCOUNT_FRAGMENT = 4;
    static final int ACCOUNT_AFTER_LOGIN_FRAGMENT = 5;
    static final int ACCOUNT_NO_ACCESS_FRAGMENT = 6;
    /**
     * Static, so it is shared by every instance of the activity; selecting the history tab always
     * resets it to 0.
     *
     * Counts taps on the header image while the history tab is selected; the fifth tap opens the
     * first developer dialog and the seventh opens the second. Cancelling the first dialog resets
     * it to 0.
     *
     * Static, so all instances and all nested dialogs share one value; every developer-menu button
     * except OK sets it back to zero.
     */
    static int mHeaderImageCount;
    static boolean bleSetupPendingOnline;

    /**
     * Read for the "ConnectModesEnabled" key, which defaults to false. The key decides whether the
     * connect-mode bottom bar appears on the home tab and on the logged-out account tab.
     *
     * Holds the "showMessage" flag, which AddDeviceNoDialogFragment sets to false when the user
     * picks the don't-show button.
     */
    SharedPreferences mSharedpreferences;
    SwipeRefreshLayout mSwipeRefreshLayout;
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

    CollapsingToolbarLayout mCollapsingToolbarLayout;
    AppBarLayout mAppBarLayout;
    TextView mSubtitle;
    /**
     * Returns true for the four known tab ids so the item is shown as selected; any other id
     * reaches the final return false and the selection stays unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // In cloud mode the bar's visibility follows the login state on every selection, so a
            // logged-out user loses the bar; other modes leave its visibility untouched.
            if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                if (mIsLoggedIn) {
                    mNavigation.setVisibility(View.VISIBLE);
                } else {
                    mNavigation.setVisibility(View.GONE);
                }
            }
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    mCollapsingToolbarLayout.setTitle(getString(R.string.title_home));
                    String username = mFbMqtt.getUsername();
                    // With an empty username the subtitle is cleared rather than reading "Welcome,
                    // "; a username of pit1 gives "Welcome, pit1".
                    if (!username.equals("")) {
                        mSubtitle.setText("Welcome, " + username);
                    } else {
                        mSubtitle.setText("");
                    }
                    mSwipeRefreshLayout.setEnabled(true);
                    // mMenu stays null until the options menu exists, so every menu change below
                    // is guarded against that.
                    if (mMenu != null) {
                        mMenu.findItem(R.id.main_manuals).setVisible(true);
                        mMenu.findItem(R.id.main_edit).setVisible(false);
                        mMenu.findItem(R.id.main_done).setVisible(false);
                        mMenu.findItem(R.id.main_log_out).setVisible(false);
                    }
                    if (mBottomLayout != null) {
                        if (mSharedpreferences.getBoolean("ConnectModesEnabled", false)) {
                            mBottomLayout.setVisibility(View.VISIBLE);
                        } else {
                            mBottomLayout.setVisibility(View.GONE);
                        }
                    }
                    // switch between cloud, local and direct connect
                    if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                        // In cloud mode the lists are not rebuilt here; mFbMqtt is asked for the
                        // device index instead.
                        mFbMqtt.devicesIndex();
                    } else if (mFbMqtt.connectMode.equals("Local Connect")) {
                        List<ControllersInformation.Device> devices = mControllersInformation.getDevices();
                        List<ControllersInformation.Device> sortedDevices = mControllersInformation.getSortedDevices();
                        List<ControllersInformation.Device> ipDevices = mControllersInformation.getIpDevices();
                        List<ControllersInformation.Device> sortedIpDevices = mControllersInformation.getSortedIpDevices();

                        // All four shared lists are emptied first so that entries from an earlier
                        // mode or tab never linger; on the home tab the IP lists stay empty.
                        devices.clear();
                        sortedDevices.clear();
                        ipDevices.clear();
                        sortedIpDevices.clear();

                        // On the home tab in local mode, every discovered local device goes into
                        // both the plain list and the sorted list, with no split by connection
                        // state.
                        devices.addAll(mFbMqtt.mLocalDevices);
                        sortedDevices.addAll(mFbMqtt.mLocalDevices);
                        mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                    } else if (mFbMqtt.connectMode.equals("Direct Connect")) {
                        List<ControllersInformation.Device> devices = mControllersInformation.getDevices();
                        List<ControllersInformation.Device> sortedDevices = mControllersInformation.getSortedDevices();
                        List<ControllersInformation.Device> ipDevices = mControllersInformation.getIpDevices();
                        List<ControllersInformation.Device> sortedIpDevices = mControllersInformation.getSortedIpDevices();

                        devices.clear();
                        sortedDevices.clear();
                        ipDevices.clear();
                        sortedIpDevices.clear();

                        // Direct mode always shows exactly one entry, the device mFbMqtt is
                        // connected to.
                        devices.add(mFbMqtt.connectedDevice);
                        sortedDevices.add(mFbMqtt.connectedDevice);
                        mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                        // Both adapters are notified because both fragments read from the same
                        // ControllersInformation lists.
                        mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                    }
                    showFragment(HOME_FRAGMENT);

                    return true;
                case R.id.navigation_controllers:
                    if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                        // The controllers tab disconnects mFbMqtt in cloud mode before asking for
                        // the device index again.
                        mFbMqtt.disconnect();
                    }
                    mCollapsingToolbarLayout.setTitle(getString(R.string.title_controllers));
                    mSubtitle.setText(R.string.controllers_subtitle);
                    mSwipeRefreshLayout.setEnabled(true);
                    if (mMenu != null) {
                        mMenu.findItem(R.id.main_manuals).setVisible(false);
                        mMenu.findItem(R.id.main_edit).setVisible(false);
                        mMenu.findItem(R.id.main_done).setVisible(false);
                        mMenu.findItem(R.id.main_log_out).setVisible(false);
                    }
                    if (mBottomLayout != null) {
                        mBottomLayout.setVisibility(View.GONE);
                    }
                    // switch between cloud, local and direct connect
                    if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                        mFbMqtt.devicesIndex();
                    } else if (mFbMqtt.connectMode.equals("Local Connect")) {
                        List<ControllersInformation.Device> devices = mControllersInformation.getDevices();
                        List<ControllersInformation.Device> sortedDevices = mControllersInformation.getSortedDevices();
                        List<ControllersInformation.Device> ipDevices = mControllersInformation.getIpDevices();
                        List<ControllersInformation.Device> sortedIpDevices = mControllersInformation.getSortedIpDevices();

                        devices.clear();
                        sortedDevices.clear();
                        ipDevices.clear();
                        sortedIpDevices.clear();

                        // mConnectedDevices is a SparseArray keyed by device id, so the values are
                        // walked by index; sortedDevices is left empty in this branch.
                        for (int i = 0, k = mFbMqtt.mConnectedDevices.size(); i < k; i++) {
                            devices.add(mFbMqtt.mConnectedDevices.valueAt(i));
                        }
                        // local devices without a connection are listed by IP
                        for (ControllersInformation.Device mLocalDevice : mFbMqtt.mLocalDevices) {
                            // For example, with local devices 7 and 9 where only 7 has a
                            // connection, devices holds 7 and ipDevices holds 9.
                            ControllersInformation.Device connectedDevice = mFbMqtt.mConnectedDevices.get(mLocalDevice.getId());
                            if (connectedDevice == null)
                                ipDevices.add(mLocalDevice);
                        }
                        mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                    } else if (mFbMqtt.connectMode.equals("Direct Connect")) {
                        List<ControllersInformation.Device> devices = mControllersInformation.getDevices();
                        List<ControllersInformation.Device> sortedDevices = mControllersInformation.getSortedDevices();
                        List<ControllersInformation.Device> ipDevices = mControllersInformation.getIpDevices();
                        List<ControllersInformation.Device> sortedIpDevices = mControllersInformation.getSortedIpDevices();

                        devices.clear();
                        sortedDevices.clear();
                        ipDevices.clear();
                        sortedIpDevices.clear();

                        devices.add(mFbMqtt.connectedDevice);
                        sortedDevices.add(mFbMqtt.connectedDevice);
                        mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                        mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                    }
                    showFragment(CONTROLLERS_FRAGMENT);
                    // Runs after the controllers fragment has been requested, once the lists have
                    // been refilled for the current mode.
                    checkForConnectedDevice();

                    return true;
                case R.id.navigation_history:
                    // Disconnect from current MQTT broker
                    mFbMqtt.disconnect();

                    // reset header image count
                    mHeaderImageCount = 0;

                    mCollapsingToolbarLayout.setTitle(getString(R.string.title_history));
                    mSubtitle.setText(R.string.history_subtitle);
                    // Pull-to-refresh on history is only offered to a logged-in user.
                    if (mIsLoggedIn) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                    // Edit and Done appear only when history has entries, and mIsEditingHistory
                    // picks which one of the pair shows. So exactly one of them is visible when
                    // there are entries, and neither when the list is empty.
                    if (mHistoryInformation.size() > 0) {
                        if (mIsEditingHistory) {
                            if (mMenu != null) {
                                mMenu.findItem(R.id.main_edit).setVisible(false);
                                mMenu.findItem(R.id.main_done).setVisible(true);
                            }
                        } else {
                            if (mMenu != null) {
                                mMenu.findItem(R.id.main_edit).setVisible(true);
                                mMenu.findItem(R.id.main_done).setVisible(false);
                            }
                        }
                    } else {
                        if (mMenu != null) {
                            mMenu.findItem(R.id.main_edit).setVisible(false);
                            mMenu.findItem(R.id.main_done).setVisible(false);
                        }
                    }
                    if (mMenu != null) {
                        mMenu.findItem(R.id.main_manuals).setVisible(false);
                        mMenu.findItem(R.id.main_log_out).setVisible(false);
                    }
                    if (mBottomLayout != null) {
                        mBottomLayout.setVisibility(View.GONE);
                    }
                    // Devices and cooks are fetched only when all three conditions hold, so
                    // history that is already loaded is not fetched again on each visit.
                    if ((mIsLoggedIn) && (mHistoryInformation.size() == 0) && mDoCooksIndex) {
                        mFbMqtt.devicesIndex();
                        mFbMqtt.cooksIndex();
                    }
                    // A false mDoCooksIndex suppresses just one fetch. For example, if it is false
                    // on entry, nothing is fetched and the flag becomes true, so the next visit
                    // with an empty history does fetch.
                    if (!mDoCooksIndex) {
                        mDoCooksIndex = true;
                    }
                    showFragment(HISTORY_FRAGMENT);

                    return true;
                case R.id.navigation_account:
                    // Disconnect from current MQTT broker
                    mFbMqtt.disconnect();

                    mCollapsingToolbarLayout.setTitle(getString(R.string.title_account));
                    if (mIsLoggedIn) {
                        mSubtitle.setText(R.string.account_after_login_subtitle);
                    } else {
                        mSubtitle.setText(R.string.account_subtitle);
                    }
                    // Only cloud mode has a real account screen, split by login state. Local and
                    // direct modes copy the connect mode into the no-access fragment, call its
                    // init, and show that fragment instead.
                    if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                        if (mIsLoggedIn) {
                            mSwipeRefreshLayout.setEnabled(true);
                            if (mMenu != null) {
                                mMenu.findItem(R.id.main_log_out).setVisible(true);
                            }
                            if (mBottomLayout != null) {
                                mBottomLayout.setVisibility(View.GONE);
                            }
                            // The user record is requested only while no AccountInformation is
                            // held; once one exists, the flow goes straight to
                            // checkToStartCookActivity.
                            if (mAccountInformation == null) {
                                mFbMqtt.userRead();
                            } else {
                                checkToStartCookActivity();
                            }
                            showFragment(ACCOUNT_AFTER_LOGIN_FRAGMENT);
                        } else {
                            mSwipeRefreshLayout.setEnabled(false);
                            if (mMenu != null) {
                                mMenu.findItem(R.id.main_log_out).setVisible(false);
                            }
                            if (mBottomLayout != null) {
                                if (mSharedpreferences.getBoolean("ConnectModesEnabled", false)) {
                                    mBottomLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mBottomLayout.setVisibility(View.GONE);
                                }
                            }
                            checkToStartCookActivity();
                            showFragment(ACCOUNT_FRAGMENT);
                            // Called after showFragment, passing the saved-login choice so the
                            // login form reflects mSaveLoginInfo.
                            mAccountFragment.loginInfo(mSaveLoginInfo);
                        }
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                        if (mMenu != null) {
                            mMenu.findItem(R.id.main_log_out).setVisible(false);
                        }
                        mAccountNoAccessFragment.connectMode = mFbMqtt.connectMode;
                        mAccountNoAccessFragment.init();
                        showFragment(ACCOUNT_NO_ACCESS_FRAGMENT);
                    }
                    // Whichever branch ran, the manuals, edit and done items are hidden on the
                    // account tab; only log-out may remain visible.
                    if (mMenu != null) {
                        mMenu.findItem(R.id.main_manuals).setVisible(false);
                        mMenu.findItem(R.id.main_edit).setVisible(false);
                        mMenu.findItem(R.id.main_done).setVisible(false);
                    }

                    return true;
            }
            // Reached only for an item id outside the four tabs.
            return false;
        }
    };
    // ui stuff
    LinearLayout mBottomLayout;
    // The cancel button of Setup400WifiDialogFragment re-checks cloud_button or local_button here
    // according to mFbMqtt.connectMode, so the radio selection returns to the mode already in use.
    /**
     * Mode radio group; cancel handlers re-check the button for the previous mode.
     */
    RadioGroup mModeControl;
    Button mHelpButton;
    Menu mMenu;

    BottomNavigationView mNavigation;

    /**
     * Starts empty; a size of 0 hides the edit menu and allows the cooks fetch on the history tab.
     */
    List<HistoryInformation> mHistoryInformation = new ArrayList<>();

    HomeFragment mHomeFragment;
    ControllersFragment mControllersFragment;
    HistoryFragment mHistoryFragment;
    AccountFragment mAccountFragment;
    AccountAfterLoginFragment mAccountAfterLoginFragment;
    AccountNoAccessFragment mAccountNoAccessFragment;
    BleConnFragment mBleConnFrag;

    /**
     * These start false and mDoCooksIndex starts true, so the first history visit after login
     * fetches when the history list is empty.
     *
     * Read in onActivityResult: when true in Cloud Connect mode, cooks are refreshed along with
     * devices.
     */
    boolean mIsLoggedIn = false;
    /**
     * Set by the edit and done menu items; the history list is redrawn each time it changes.
     */
    boolean mIsEditingHistory = false;
    boolean mIsFirstLogin = false;
    boolean mDoCooksIndex = true;

    AccountInformation mAccountInformation;
    // Used for controllers since their names are stored in SharedPreferences.
    /**
     * Created eagerly so its list getters are never null; the lists they return are cleared and
     * refilled in place, which is what the adapters are notified about.
     */
    ControllersInformation mControllersInformation = new ControllersInformation();

    AlertDialog alarmDialog;

    /**
     * When true at resume, the join dialog is dismissed and the Connect2b dialog opens; it is
     * reset at once so that later resumes do not repeat this.
     *
     * isShowing gates the disconnected dialog; mWifiSettingsClicked is cleared when the join
     * dialog is replaced.
     *
     * Set true whenever the join prompt is built and cleared by that prompt's Cancel button.
     */
    boolean mWifiSettingsClicked = false;
    /**
     * True only between onResume and onPause.
     */
    boolean isShowing = true;
    /**
     * Set to the AlertDialog that SerialNumberDialogFragment creates, so the activity holds the
     * same instance the fragment returns.
     */
    AlertDialog serialNumberDialog;
    /**
     * When a WiFi list arrives while this dialog is showing, onUplinkMsg dismisses it and opens
     * the Connect2b dialog in its place.
     *
     * The join prompt's dialog, stored by the prompt just before it is returned.
     */
    AlertDialog joinDialog;
    // GetDiv declares its own field of the same name, so inside that task the name refers to the
    // task's dialog, not this shared static one.
    /**
     * Shared across the app through the class; onDestroy dismisses it when it is still set so the
     * dialog does not stay attached to a destroyed window.
     */
    public static AlertDialog mProgressDialog;
    List<String> mAskedToAdd = new ArrayList<>();
    // Server response values we need to carry over like username or auth_token.
    // Read by DeviceReadDialogFragment and by the Setup400WifiDialogFragment cancel handler, so it
    // must be assigned before either dialog can be shown.
    /**
     * Its connectMode string ("Cloud Connect", "Local Connect" or "Direct Connect") decides which
     * radio button the cancel handlers restore.
     *
     * The Cancel handlers read its connectMode and compare it with the exact strings "Cloud
     * Connect" and "Local Connect". That means it must be non-null whenever one of those dialogs
     * can be cancelled.
     *
     * Used by the dialogs to send a serial-number search (snSearch) or the final device add
     * (deviceAdd).
     */
    FbMqtt mFbMqtt;

    // login information
    boolean mSaveLoginInfo = false;
    // Used for logging in.
    String mUsernameOrEmail;
    String mPassword;
    boolean syncingControllerNames = false;

    /**
     * Device ids that are being connected; the timeout timers below are kept in a SparseArray
     * keyed by int.
     */
    ArrayList<Integer> mConnectingDevices = new ArrayList<>();
    SparseArray<Timer> mqttConnectTimeoutTimers = new SparseArray<>();
    public ArrayList<Integer> failedToConnect = new ArrayList<>();
    /**
     * Grows with each wifi_scan message and is read in full when versions arrives, so all scans
     * received before that message end up in the dialog's list.
     *
     * Cleared by SwitchTask once the MQTT client reports it is connected.
     */
    public ArrayList<String> SSIDs = new ArrayList<>();
    public String serverIp = "";
    public String devServerIp = "";

    /**
     * Static fields outlive any single activity instance; mIntId starts at -1 while mHwId and
     * mCookActivityToStart default to 0.
     *
     * Holds the device id from the last start message; -1 means no device is waiting, and
     * checkForConnectedDevice sets it back to -1 after handling one.
     *
     * Static, so every instance sees the value last set by an id message, and only in Cloud
     * Connect.
     *
     * Passed to deviceRead once the server is reachable; the Cancel button sets it to -1.
     *
     * Set by SwitchTask: -1 for an unknown or emulator-default SSID, otherwise the first run of
     * digits in the SSID, e.g. "\"AP-12345\"" gives 12345 because quotes and letters are treated
     * as delimiters.
     */
    static int mIntId = -1;
    static int mHwId;
    /**
     * Device id to open once the connection allows it; 0 means nothing is pending. checkForIntent
     * sets it and checkToStartCookActivity consumes it.
     */
    static int mCookActivityToStart;

    // wifi direct connection stuff
    // Static so the static nested Setup400WifiDialogFragment can reach it without an activity
    // reference; that step checks it for null before toggling Wi-Fi.
    // managers
    /**
     * Static, so it is shared across instances along with the WiFi-setup check flag and counter
     * below.
     *
     * Taken from the application context at the end of onCreate rather than from this activity, so
     * the static reference does not hold on to an activity instance.
     *
     * configureWifi dereferences this manager without a check, so it has to be assigned before
     * that path runs.
     *
     * Static so the background SwitchTask can read it; it must be set before a task runs with
     * directConnect false.
     */
    @SuppressLint("StaticFieldLeak")
    static WifiManager mWifiManager;
    // Used when checking if WiFi setup worked.
    /**
     * onErrorEvent clears this on the first failed devicesIndex call, so a failure during the
     * setup check is handled only once.
     *
     * Static, so the flag and its count outlive any one dialog instance; callDeviceRead sets them
     * to true and 10 once the server answers.
     */
    static boolean mCheckingIfWiFiSetupWorked;
    static int mCheckingIfWiFiSetupWorkedCount;

    // connectivity, networking, mqtt stuff
    /**
     * Copied, together with wifiSetupDeviceType, into static fields of Connect2bDialogFragment
     * before that dialog is shown.
     *
     * Only the uplink path passes this value on to Connect2b; wifiConfigured always passes false.
     */
    boolean directConnect;
    /**
     * Cancel in the waiting dialog unregisters networkCallback only while it is non-null; whoever
     * unregisters it sets it back to null, so it is never unregistered twice.
     */
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    ConnectivityManager.NetworkCallback defaultNetworkCallback;
    // Chooses the positive button of SetupFbtDialogFragment and Setup400WifiDialogFragment: when
    // null they offer Next, which leads to Connect2DialogFragment; when set they offer Connect,
    // which calls connectToAccessPoint directly.
    /**
     * Reset to null at the start of each direct connect switch.
     *
     * ssid and wifiSetupDeviceType have to be set before connectToAccessPoint, because both
     * connect paths read ssid and every Connect2b dialog opened here copies wifiSetupDeviceType.
     *
     * The connect step dialogs branch on this. A null value sends the user on to the setup steps,
     * and any non-null value makes their positive button call connectToAccessPoint directly.
     *
     * Reset to null each time SerialNumberDialogFragment builds its dialog.
     */
    String ssid;
    /**
     * Copied from the join prompt's deviceType when that prompt is built.
     *
     * Setup type chosen from the hardware id of a typed serial number ("ble", "400", "300", "200",
     * "500", "fbt"), or "fbt" when the QR scan is picked; an unmapped id leaves the previous value
     * in place.
     */
    String wifiSetupDeviceType;
    /**
     * These are boxed types, initialised to 0 and false so that reading them unboxed does not fail
     * before they are first assigned.
     */
    Integer cloudConnectionFails = 0;
    /**
     * True from the start of a direct connect switch until the next checked-change event on the
     * mode group, which clears it instead of acting.
     *
     * Set to false once Next completes a direct connect.
     */
    Boolean switchingToDirectConnect = false;
    Boolean showingSwitchDialog = false;
    /**
     * showAlarmDialog and dismissAlarmDialog unbox this value, so it must hold true or false
     * before either method runs.
     */
    Boolean showingAlarmDialog = false;
    Boolean showingCameraPreview = false;

    // Used in MQTT call when we have to find the host.
    /**
     * A separate list from the lists in mControllersInformation, starting empty.
     */
    List<ControllersInformation.Device> mHomeDevices = new ArrayList<>();

    /**
     * The TCP client is paired with the thread field below, and tcpTimedOut starts false.
     */
    TcpClient mTcpClient;
    /**
     * Thread running mTcpClient; SwitchTask replaces both with new ones each time the MQTT attempt
     * reports fbProtocol.
     */
    Thread mTcpClientThread;
    /**
     * Read in onProgressUpdate to choose the power-cycle message over the normal second-step text.
     *
     * When true, SwitchTask connects on port 9997 instead of 1883, and the timeout message asks
     * the user to power-cycle the controller.
     */
    boolean tcpTimedOut = false;
    /**
     * This is set as soon as a frame yields a barcode, and later frames are dropped until it is
     * cleared by the QR error dialog's OK button or the camera cancel button.
     */
    boolean checkingQrCode = false;

    /*
     * Hosts the main screen: a bottom navigation bar that swaps six pre-added fragments, a collapsing
     * header, pull-to-refresh, and a radio group that moves the shared FbMqtt connection between
     * cloud, local and direct modes. onCreate builds the views, adds every fragment, restores saved
     * login details and either logs in or sends the user to the account tab. Mode changes run through
     * the switchTo methods, which tear down the previous mode's clients before setting
     * FbMqtt.connectMode, clear the device lists and adjust which tabs are enabled. The static header
     * tap counter and the pending cook id are kept on the class, so they survive across instances in
     * the same process.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps the framework from restoring earlier
        // fragments, so the six fragments added below are the only ones in the frame layout after
        // a recreation.
        super.onCreate(null);
        themeUtils.onActivityCreateSetTheme(this, true);

        setContentView(R.layout.activity_main);

        mAppBarLayout = findViewById(R.id.app_bar);
        // Header height is five ninths of the smallest screen width, worked in dp and converted to
        // pixels at the end. For a 360 dp width: 360 * 5 = 1800, 1800 / 9 = 200 dp, then dpToPx.
        // Integer division drops any remainder before the conversion.
        int screenWidth = MyUtilities.getSmallestScreenWidth(this);
        screenWidth = screenWidth * 5;
        screenWidth = screenWidth/9;
        screenWidth = MyUtilities.dpToPx(this,screenWidth);
        ViewGroup.LayoutParams params = mAppBarLayout.getLayoutParams();
        params.height = screenWidth;

        mCollapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);
        mNavigation = findViewById(R.id.navigation);
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The alternate skin replaces the icons and titles by menu position, so these indices must
        // match the order of items in the navigation menu resource: 0 home, 1 controllers, 2
        // history, 3 account.
        if (FbUI.BGEskin) {
            mNavigation.getMenu().getItem(0).setIcon(R.drawable.bge_icon_normal_home);
            mNavigation.getMenu().getItem(0).setTitle(R.string.bge_title_home);
            mNavigation.getMenu().getItem(1).setIcon(R.drawable.bge_icon_normal_controllers);
            mNavigation.getMenu().getItem(1).setTitle(R.string.bge_title_controllers);
            mNavigation.getMenu().getItem(2).setIcon(R.drawable.bge_icon_normal_history);
            mNavigation.getMenu().getItem(2).setTitle(R.string.bge_title_history);
            mNavigation.getMenu().getItem(3).setIcon(R.drawable.bge_icon_normal_account);
            mNavigation.getMenu().getItem(3).setTitle(R.string.bge_title_account);
            mNavigation.setItemIconTintList(getResources().getColorStateList(R.color.bge_bottom_navigation_view_selector));
            mNavigation.setItemTextColor(getResources().getColorStateList(R.color.bge_bottom_navigation_view_selector));
            mNavigation.setBackgroundColor(getResources().getColor(R.color.bge_background));

        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Create the new instances of the fragments
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mHomeFragment = HomeFragment.newInstance();
        mControllersFragment = ControllersFragment.newInstance();
        mHistoryFragment = HistoryFragment.newInstance();
        mAccountFragment = AccountFragment.newInstance();
        mAccountAfterLoginFragment = AccountAfterLoginFragment.newInstance();
        mAccountNoAccessFragment = AccountNoAccessFragment.newInstance();

        //Add all fragments to the layout
        transaction.add(R.id.frame_layout, mHomeFragment).add(R.id.frame_layout, mHistoryFragment)
                .add(R.id.frame_layout, mControllersFragment).add(R.id.frame_layout, mAccountFragment)
                .add(R.id.frame_layout, mAccountAfterLoginFragment).add(R.id.frame_layout, mAccountNoAccessFragment)
                .commitNow();

        //Initially hide all fragments
        showFragment(NO_FRAGMENT);

        mSubtitle = findViewById(R.id.subtitle);

        mBottomLayout = findViewById(R.id.bottom_layout);

        mModeControl = findViewById(R.id.mode_control);
        // Checking cloud before the listener is set means this first selection triggers no mode
        // switch.
        mModeControl.check(R.id.cloud_button);

        mModeControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // switchToDirectConnect sets this flag before showing its device dialog, so the
                // next checked change is consumed here and only clears the flag instead of
                // starting another switch.
                if (!switchingToDirectConnect) {
                    if (checkedId == R.id.cloud_button) {
                        // Each branch compares against the current connectMode string so that
                        // re-selecting the active mode does nothing; these strings must match the
                        // values assigned in the switchTo methods exactly.
                        if (!mFbMqtt.connectMode.equals("Cloud Connect")) {
                            switchToCloudConnect();
                        }
                    } else if (checkedId == R.id.local_button) {
                        if (!mFbMqtt.connectMode.equals("Local Connect")) {
                            switchToLocalConnect();
                        }
                    } else if (checkedId == R.id.direct_button) {
                        if (!mFbMqtt.connectMode.equals("Direct Connect")) {
                            switchToDirectConnect();
                        }
                    }
                }
                else {
                    switchingToDirectConnect = false;
                }
            }

        });

        mHelpButton = findViewById(R.id.help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialogFragment = new ConnectModeHelpDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "ConnectModeHelpDialog");
            }
        });

        // Created after the view lookups because it receives the coordinator layout; the mode
        // listener and refresh handler above only use mFbMqtt when they fire, after this line has
        // run.
        mFbMqtt = new FbMqtt(MainActivity.this, mCoordinatorLayout, MainActivity.this);

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // Home and controllers reload the device list, history reloads devices and
                        // cooks, and account re-reads the user. The spinner is stopped right away,
                        // not when the requests finish.
                        if (mNavigation.getSelectedItemId() == R.id.navigation_home || mNavigation.getSelectedItemId() == R.id.navigation_controllers){
                            mFbMqtt.devicesIndex();
                        }
                        else if (mNavigation.getSelectedItemId() == R.id.navigation_history) {
                            mFbMqtt.devicesIndex();
                            mFbMqtt.cooksIndex();
                        }
                        else if (mNavigation.getSelectedItemId() == R.id.navigation_account) mFbMqtt.userRead();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // When logged out on the history or account tab the swipe state is left unchanged;
                // otherwise pull-to-refresh is allowed only when the offset is 0, that is, with
                // the app bar fully expanded, so a pull on a collapsed header scrolls instead of
                // refreshing.
                if (!mIsLoggedIn && mNavigation.getSelectedItemId() != R.id.navigation_home && mNavigation.getSelectedItemId() != R.id.navigation_controllers){
                }
                else {
                    if (i != 0) mSwipeRefreshLayout.setEnabled(false);
                    else mSwipeRefreshLayout.setEnabled(true);
                }
            }
        });

        mSaveLoginInfo = false;
        //Create mUsernameOrEmail and mPassword from share preferences if they exist
        mSharedpreferences = getSharedPreferences("prefs", MODE_PRIVATE);
        // Stored credentials are read only when the save flag is true; otherwise both stay null
        // and the account tab is selected further down.
        mSaveLoginInfo = mSharedpreferences.getBoolean("saveLoginInfo", false);
        //Restore preferences
        if(mSaveLoginInfo){
            mUsernameOrEmail = mSharedpreferences.getString("usernameOrEmail", null); //if null is default value return null
            mPassword = mSharedpreferences.getString("password", null);
        }

        // A saved devServer flag switches the network target before any login request below is
        // sent, and a snackbar tells the user about it.
        if (mSharedpreferences.getBoolean("devServer", false)) {
            FbNetwork.switchToDevServer();
            Snackbar.make(mCoordinatorLayout, R.string.snackbar_switched_to_dev_server, Snackbar.LENGTH_LONG).show();
        }

        ImageView headerImage = findViewById(R.id.header_image);
        if(FbUI.BGEskin) headerImage.setImageResource(R.drawable.bge_header_image);
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps count only while the history tab is selected; taps past seven increment the
                // counter without opening anything.
                if (mNavigation.getSelectedItemId() != R.id.navigation_history) return;
                mHeaderImageCount++;
                if (mHeaderImageCount == 5) {
                    DialogFragment filterDialog = new DevMenuDialogFragment1();
                    filterDialog.show(getSupportFragmentManager(), "SwitchServerDialog");
                    filterDialog.setCancelable(false);
                }
                else if (mHeaderImageCount == 7) {
                    DialogFragment filterDialog = new DevMenuDialogFragment2();
                    filterDialog.show(getSupportFragmentManager(), "SwitchServerDialog");
                    filterDialog.setCancelable(false);
                }
            }
        });

        // A tapped push notification names the controller whose cook to open once logged in or
        // on the account tab.
        checkForIntent(getIntent());

        // Login needs both values; if either is missing the user is sent to the account tab
        // instead.
        if (mUsernameOrEmail !=null && mPassword !=null) mFbMqtt.login(mUsernameOrEmail, mPassword);
        else mNavigation.setSelectedItemId(R.id.navigation_account);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (MainActivity.mProgressDialog != null) MainActivity.mProgressDialog.dismiss();
        // A Wi-Fi setup still under way gives up its network request; the default network callback
        // stays, so it can bind the process to the default network once that returns.
        if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    private void checkToStartCookActivity() {
        // Reads the pending device, then resets the id to 0 so the same request is not sent twice.
        if (mCookActivityToStart != 0) { mFbMqtt.deviceRead(mCookActivityToStart);
        mCookActivityToStart = 0; }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checkToStartCookActivity();
    }


    /**
     * Only an intent whose type extra is "deviceID" sets a pending id; any other intent clears it
     * to 0. Integer.parseInt throws NumberFormatException if the id extra is missing or not
     * numeric, and an id of 0 leaves nothing pending.
     */
    private void checkForIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        mCookActivityToStart = 0;
        if(extras != null) {
            if ("deviceID".equals(extras.getString("type"))) {
                int deviceId = Integer.parseInt(extras.getString("id"));
                if (deviceId != 0) mCookActivityToStart = deviceId;
            }
        }
    }

    public void unauthorizedAlert() {
        AlertDialog.Builder unauthorizedAlert = new AlertDialog.Builder(this);
        // Captured because inside the listener below, this refers to the listener, while the help
        // dialog needs the activity as its context.
        final MainActivity context = this;
        unauthorizedAlert.setMessage("The controller you are attempting to connect to is set to secure and your phone is unauthorized to access it.")
                .setTitle("Phone Unauthorized")
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(R.string.authentication_help_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder authenticationHelpAlert = new AlertDialog.Builder(context);
                        authenticationHelpAlert.setMessage(R.string.authentication_help)
                                .setTitle("How To Authenticate Your Phone")
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        authenticationHelpAlert.create().show();
                    }
                });
        unauthorizedAlert.create().show();
    }

    /**
     * Switches by radio button id without the connectMode guard that the checked-change listener
     * applies, so the caller decides whether a switch is needed.
     */
    public void switchModes(int checkedId){
        if (checkedId == R.id.cloud_button) {
            switchToCloudConnect();
        }
        else if (checkedId == R.id.local_button) {
            switchToLocalConnect();
        }
        else if (checkedId == R.id.direct_button) {
            switchToDirectConnect();
        }
    }

    //Switch modes code
    //Switch to Cloud Connect Mode
    public void switchToCloudConnect() {

        //Stop Local Connect discovery and clients, or disconnect the Direct Connect client
        if (mFbMqtt.connectMode.equals("Local Connect")) {
            //If switching from Local Connect Mode, stop searching for new instances
            mFbMqtt.mNsdManager.stopServiceDiscovery(mFbMqtt.mDiscoveryListener);
            // Setting the manager to null after stopping discovery means local mode must set it
            // again before discovering; switchToLocalConnect calls initializeDiscoveryListener
            // first for that reason.
            mFbMqtt.mNsdManager = null;
            Integer numOfConnectedDeviceClients = mFbMqtt.mConnectedDeviceClients.size();
            for (int i=0; i < numOfConnectedDeviceClients; i++) {
                PahoMqttClient pahoMqttClient = mFbMqtt.mConnectedDeviceClients.valueAt(i);
                // Each disconnect has its own try so a failure on one client does not stop the
                // remaining clients from being disconnected; errors are dropped.
                try {
                    pahoMqttClient.disconnect(pahoMqttClient.mqttAndroidClient);
                }
                catch (Exception e) {
                }
            }
        }
        else if (mFbMqtt.connectMode.equals("Direct Connect")) {
            try {
                mFbMqtt.pahoMqttClient.disconnect(mFbMqtt.pahoMqttClient.mqttAndroidClient);
            }
            catch (Exception e) {
            }
        }
        mFbMqtt.connectMode = "Cloud Connect";

        // Lists from the previous mode are cleared and both adapters told, so no device from
        // another mode stays on screen until the new mode reports.
        mControllersInformation.getDevices().clear();
        mControllersInformation.getSortedDevices().clear();
        mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
        mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();

        // Positions 2 and 3 are history and account, which local mode disables; they are turned
        // back on here.
        mNavigation.getMenu().getItem(2).setEnabled(true);
        mNavigation.getMenu().getItem(3).setEnabled(true);
        // Logged-in users go to home, anyone else goes to the account tab with the account
        // subtitle shown.
        if (mIsLoggedIn) mNavigation.setSelectedItemId(R.id.navigation_home);
        else {
            mNavigation.setSelectedItemId(R.id.navigation_account);
            mSubtitle.setText(R.string.account_subtitle);
        }
    }

    //Switch to Local Connect
    public void switchToLocalConnect() {

        // Only a direct connection needs closing here; when coming from cloud mode no client is
        // disconnected.
        if (mFbMqtt.connectMode.equals("Direct Connect")) {
            //Disconnect from Direct Connect mode if in Direct Connect Mode
            try {
                mFbMqtt.pahoMqttClient.disconnect(mFbMqtt.pahoMqttClient.mqttAndroidClient);
            }
            catch (Exception e) {
            }
        }

        //Search for NSD broadcasts
        mFbMqtt.initializeDiscoveryListener();
        // Starts DNS-SD discovery for the "_flameboss._tcp." service type; results go to the
        // listener that FbMqtt has just set up.
        mFbMqtt.mNsdManager.discoverServices(
                "_flameboss._tcp.", NsdManager.PROTOCOL_DNS_SD, mFbMqtt.mDiscoveryListener);

        mFbMqtt.connectMode = "Local Connect";

        mNavigation.setVisibility(View.VISIBLE);
        // History and account are disabled, and refresh and log out are hidden in this mode. mMenu
        // is null until onCreateOptionsMenu runs, hence the check.
        mNavigation.getMenu().getItem(2).setEnabled(false);
        mNavigation.getMenu().getItem(3).setEnabled(false);
        mNavigation.setSelectedItemId(R.id.navigation_home);

        mSwipeRefreshLayout.setEnabled(false);

        if (mMenu != null) mMenu.findItem(R.id.main_log_out).setVisible(false);

        // The no-access fragment is given the new mode before init so it can build its content for
        // this mode.
        mAccountNoAccessFragment.connectMode = mFbMqtt.connectMode;
        mAccountNoAccessFragment.init();
        //Select the home item again after one second, on the main thread
        Timer time = new Timer();
        // TimerTask runs on the timer's own background thread, so the view change is posted to the
        // main looper; home is selected once more 1000 ms after the switch.
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mNavigation.setSelectedItemId(R.id.navigation_home);
                    }
                });
            }
        }, 1000L);
    }

    //Switch to Direct Connect Mode
    public void switchToDirectConnect() {
        ssid = null;
        // Setting the flag before the dialog opens means the checked change expected during the
        // device choice does not start another mode switch.
        switchingToDirectConnect = true;
        DeviceSelectDialogFragment deviceSelectDialogFragment = new DeviceSelectDialogFragment();
        // The dialog is non-cancelable, so the user has to finish the device choice inside it; the
        // direct connection itself is not made in this method.
        deviceSelectDialogFragment.directConnect = true;
        deviceSelectDialogFragment.setCancelable(false);
        deviceSelectDialogFragment.show(getSupportFragmentManager(), "DeviceSelectDialog");

    }

    /**
     * Takes a screen index, not a menu item id: 0 shows nothing, 1 home, 2 controllers, 3 history,
     * 4 account, 5 account after login, 6 account with no access. Any other value also leaves
     * everything hidden.
     */
    private void showFragment(int fragment) {

        //Hide all fragments
        //Show the corresponding Home fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Every fragment is hidden first so that exactly one, or none, is visible after the
        // commit, whatever was showing before.
        transaction.hide(mHomeFragment);
        transaction.hide(mControllersFragment);
        transaction.hide(mHistoryFragment);
        transaction.hide(mAccountFragment);
        transaction.hide(mAccountAfterLoginFragment);
        transaction.hide(mAccountNoAccessFragment);

        switch (fragment) {
            case NO_FRAGMENT:
                //Show nothing
                break;
            case HOME_FRAGMENT:
                transaction.show(mHomeFragment); //navigation_home
                break;
            case CONTROLLERS_FRAGMENT:
                transaction.show(mControllersFragment); //navigation_controllers
                break;
            case HISTORY_FRAGMENT:
                transaction.show(mHistoryFragment); //navigation_history
                break;
            case ACCOUNT_FRAGMENT:
                transaction.show(mAccountFragment); //navigation_account
                break;
            case ACCOUNT_AFTER_LOGIN_FRAGMENT:
                transaction.show(mAccountAfterLoginFragment); //navigation_after_login
                break;
            case ACCOUNT_NO_ACCESS_FRAGMENT:
                transaction.show(mAccountNoAccessFragment);
                break;
        }
        // commit is asynchronous, unlike the commitNow in onCreate, so the visibility change is
        // applied later on the main thread.
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so switchToLocalConnect can hide the log out item later; it stays null until the
        // menu is created.
        mMenu = menu;

        if(FbUI.BGEskin) {
            //change menu icon
            mMenu.findItem(R.id.main_alarms).setIcon(R.drawable.bge_ic_alarm_on_accent_24dp);
            mMenu.findItem(R.id.main_link_to_web_app).setVisible(false);
            mMenu.findItem(R.id.main_terms_and_conditions).setVisible(false);
        }

        // Runs the same saved-credential check as onCreate now that the menu exists: login when
        // both values are present, otherwise the account tab.
        if (mUsernameOrEmail != null && mPassword != null) mFbMqtt.login(mUsernameOrEmail, mPassword);
        else mNavigation.setSelectedItemId(R.id.navigation_account);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.main_alarms);
        // Alarms count as enabled when the preference has never been written; the icon is chosen
        // again every time the menu is prepared, so it follows the latest saved value.
        boolean alarmsEnabled = mSharedpreferences.getBoolean("alarmsEnabled", true);
        if (FbUI.BGEskin) {
            if (alarmsEnabled) menuItem.setIcon(R.drawable.bge_ic_alarm_on_accent_24dp);
            else menuItem.setIcon(R.drawable.bge_ic_alarm_off_accent_24dp);
        }
        else {
            if (alarmsEnabled) menuItem.setIcon(R.drawable.ic_alarm_on_accent_24dp);
            else menuItem.setIcon(R.drawable.ic_alarm_off_accent_24dp);
        }

        return true;
    }

    /*
     * Hosts the app's main screen: it answers toolbar menu items, opens the about, manual, license and
     * setup dialogs, and ties screen lifecycle and result callbacks to the FbMqtt connection. The
     * connection mode string on mFbMqtt decides the work done on resume, pause and activity results.
     * Several fields act as flags between callbacks: mWifiSettingsClicked is set before leaving the
     * screen and consumed in onResume, and ssid and wifiSetupDeviceType are stored before a permission
     * request and read when its result arrives. The three fragment fields must be set before menu or
     * result callbacks run, since those callbacks reach into their adapters.
     */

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


    @SuppressWarnings("unused")
    @Subscribe
    public void onServerEvent(final ServerEvent event) {

        if (!mFbMqtt.connectMode.equals("Cloud Connect")) {
            return;
        }

        // If there is a forbidden error then we need to logout.
        if (event.isUnauthorized()) {
            logoutTasks();
            return;
        }

        Object objTag = new Object();

        if (event.getCall() != null) {
            Object[] tag = (Object[]) event.getCall().request().tag();
            objTag = tag[0];
        }

        if (event.getServerResponse() == null) {
            return;
        }

        String strMessage = event.getServerResponse().getMessage();
        if ((strMessage != null && strMessage.equals("Authentication failed")) ||
                (objTag.equals("devicesIndex") && event.getServerResponse().getUsername().equals("") && mIsLoggedIn)) {
            if (mUsernameOrEmail != null && mPassword != null) {
                final Object tag = objTag;
                mFbMqtt.getInterface().login(mUsernameOrEmail, mPassword).enqueue(new Callback<ServerResponse>() {
                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                        // A refused login (the password changed elsewhere) has no body.
                        if (response.body() == null) {
                            logoutTasks();
                            return;
                        }
                        String userId = response.body().getUserId();
                        String username = response.body().getUsername();
                        String authToken = response.body().getAuthToken();

                        if (userId != null && username != null && authToken != null) {
                            mFbMqtt.setUserCredentials(userId, username, authToken);

                            // Repeat the request that failed before logging in again.
                            switch ((String) tag) {
                                case "logout":
                                    mFbMqtt.logout();
                                    break;

                                case "cooksIndex":
                                    mFbMqtt.cooksIndex();
                                    break;

                                case "apnSet":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                    mFbMqtt.apnSet(mFbMqtt.getApnToken());
                                    break;

                                case "userRead":
                                    mFbMqtt.userRead();
                                    break;

                                case "devicesIndex":
                                    mFbMqtt.devicesIndex();
                                    break;

                                case "cookDelete":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getId());
                                    mFbMqtt.cookDelete(mFbMqtt.getId());
                                    break;

                                case "deviceAdd":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                    mFbMqtt.deviceAdd(mFbMqtt.getDeviceId(), mFbMqtt.getDevicePin());
                                    break;

                                case "deviceRemove":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                    mFbMqtt.deviceRemove(mFbMqtt.getDeviceId());
                                    break;

                                case "deviceResetPin":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                    mFbMqtt.deviceResetPin(mFbMqtt.getDeviceId());
                                    break;

                                case "deviceSetLocalAccess":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                    mFbMqtt.deviceSetLocalAccess(mFbMqtt.getDeviceId(), mFbMqtt.getLocalAccess());
                                    break;

                                case "deviceSetWifi":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                    mFbMqtt.deviceSetWifi(mFbMqtt.getDeviceId(), mFbMqtt.getSsid(), mFbMqtt.getKey());
                                    break;

                                case "deviceSetSound":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                    mFbMqtt.deviceSetSound(mFbMqtt.getDeviceId(), mFbMqtt.getSound());
                                    break;

                                case "deviceUpdateName":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                    mFbMqtt.deviceUpdateName(mFbMqtt.getDeviceId(), mFbMqtt.getDeviceName());
                                    break;

                                case "userUpdateCelsius":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getCelsius());
                                    mFbMqtt.userUpdateCelsius(mFbMqtt.getCelsius());
                                    break;

                                case "userUpdatePassword":
                                    Log.d(LOG_TAG, "Relogin data: userUpdatePassword");
                                    mFbMqtt.userUpdatePassword(mFbMqtt.getPassword());
                                    break;

                                case "userUpdateEmail":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getEmail());
                                    mFbMqtt.userUpdateEmail(mFbMqtt.getEmail());
                                    break;

                                case "userUpdatePhone":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getPhone());
                                    mFbMqtt.userUpdatePhone(mFbMqtt.getPhone());
                                    break;

                                case "userUpdatePhoneConfirmation":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getPhoneConfirmation());
                                    mFbMqtt.userUpdatePhoneConfirmation(mFbMqtt.getPhoneConfirmation());
                                    break;

                                case "userUpdateTextsEnabled":
                                    Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.isTextsEnabled());
                                    mFbMqtt.userUpdateTextsEnabled(mFbMqtt.isTextsEnabled());
                                    break;

                                case "userGetJWT":
                                    mFbMqtt.userGetJWT();
                            }
                        } else {
                            logoutTasks();
                        }

                        Log.d(LOG_TAG, "Response (message): " + response.body().getMessage());
                        Log.d(LOG_TAG, "Response (userId): " + userId);
                        Log.d(LOG_TAG, "Response (username): " + username);
                        Log.d(LOG_TAG, "Response (authToken): " + (authToken != null ? "[received]" : null));
                        Log.d(LOG_TAG, "This was the relogin response.");
                    }

                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                        Log.e(LOG_TAG, "Failure: " + t.getMessage());
                    }
                });
            } else {
                logoutTasks();
            }

        } else {
            syncControllerNames();

            // Put data that we will check after the switch statement in SharedPreferences.
            // AFTER putting data in SharedPreferences you have to call editor.apply() or editor.commit()
            // if you want the data to actually be stored.
            SharedPreferences.Editor editor = mSharedpreferences.edit();

            String strToastMessage = strMessage;

            switch ((String) objTag) {
                case "devicesIndex":
                    List<ServerResponse.Device> devices = event.getServerResponse().getDevices();

                    List<ControllersInformation.Device> devicesColl = mControllersInformation.getDevices();
                    devicesColl.clear();

                    if (devices.isEmpty() && mSharedpreferences.getBoolean("showMessage", true) && mDialog == null) {
                        mDialog = new AddDeviceDialogFragment();
                        mDialog.setCancelable(false);
                        mDialog.show(getSupportFragmentManager(), "AddDeviceDialog");
                    }

                    if (!devices.isEmpty() && mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    for (int i = 0; i < devices.size(); i++) {
                        devicesColl.add(i, new ControllersInformation.Device());
                        devicesColl.get(i).copyFromServerResponse(devices.get(i));
                        if (mSharedpreferences.getStringSet("Changed Controllers", Collections.emptySet()).contains(String.valueOf(devicesColl.get(i).getId()))) {
                            devicesColl.get(i).setName(mSharedpreferences.getString("DeviceName#" + devicesColl.get(i).getId(), ""));
                        } else {
                            editor.putString("DeviceName#" + devicesColl.get(i).getId().toString(), devicesColl.get(i).getName());
                            editor.apply();
                        }
                    }

                    List<ServerResponse.Device> ipDevices = event.getServerResponse().getIpDevices();

                    List<ControllersInformation.Device> ipDevicesColl = mControllersInformation.getIpDevices();
                    ipDevicesColl.clear();

                    for (int i = 0; i < ipDevices.size(); i++) {
                        ipDevicesColl.add(i, new ControllersInformation.Device());
                        ipDevicesColl.get(i).copyFromServerResponse(ipDevices.get(i));
                        if (mSharedpreferences.getStringSet("Changed Devices", Collections.emptySet()).contains(String.valueOf(ipDevicesColl.get(i).getId()))) {
                            ipDevicesColl.get(i).setName(mSharedpreferences.getString("DeviceName#" + ipDevicesColl.get(i).getId(), ""));
                        } else {
                            editor.putString("DeviceName#" + ipDevicesColl.get(i).getId().toString(), ipDevicesColl.get(i).getName());
                            editor.apply();
                        }
                    }

                    List<ControllersInformation.Device> sortedDevicesColl = mControllersInformation.getSortedDevices();
                    sortedDevicesColl.clear();
                    ControllersInformation.Device objDevice;
                    for (int i = 0; i < devicesColl.size(); i++) {
                        sortedDevicesColl.add(i, new ControllersInformation.Device());
                        sortedDevicesColl.get(i).copyFromControllersInformation(devicesColl.get(i));
                    }

                    boolean sorted = false; // sorted refers to the array being sorted
                    while (!sorted) {
                        sorted = true; // we initialize sorted to true because we want it to stay that way if the array is sorted.
                        for (int i = 0; i < sortedDevicesColl.size() - 1; i++) { // last item in list will always already be in order, so no need to check it.
                            if (sortedDevicesColl.get(i).getMostRecentCook() != null && sortedDevicesColl.get(i + 1).getMostRecentCook() != null) {
                                if (sortedDevicesColl.get(i).getMostRecentCook().getId() != null && sortedDevicesColl.get(i + 1).getMostRecentCook().getId() != null) {
                                    ZonedDateTime zonedDateTime;
                                    ZonedDateTime zonedDateTime1;
                                    zonedDateTime = ZonedDateTime.parse(sortedDevicesColl.get(i).getMostRecentCook().getCreatedAt());
                                    zonedDateTime1 = ZonedDateTime.parse(sortedDevicesColl.get(i + 1).getMostRecentCook().getCreatedAt());
                                    int value = zonedDateTime.compareTo(zonedDateTime1);
                                    if (value < 0) {
                                        sorted = false; // flip sorted back to false if the structure is out of order.

                                        objDevice = new ControllersInformation.Device();
                                        objDevice.copyFromControllersInformation(sortedDevicesColl.get(i));
                                        sortedDevicesColl.get(i).copyFromControllersInformation(sortedDevicesColl.get(i + 1));
                                        sortedDevicesColl.get(i + 1).copyFromControllersInformation(objDevice);
                                    }
                                } else if (sortedDevicesColl.get(i).getMostRecentCook().getId() == null && sortedDevicesColl.get(i + 1).getMostRecentCook().getId() != null) {
                                    sorted = false; // flip sorted back to false if the structure is out of order.

                                    objDevice = new ControllersInformation.Device();
                                    objDevice.copyFromControllersInformation(sortedDevicesColl.get(i));
                                    sortedDevicesColl.get(i).copyFromControllersInformation(sortedDevicesColl.get(i + 1));
                                    sortedDevicesColl.get(i + 1).copyFromControllersInformation(objDevice);
                                }
                            }
                        }
                    }

                    List<ControllersInformation.Device> sortedIpDevicesColl = mControllersInformation.getSortedIpDevices();
                    sortedIpDevicesColl.clear();
                    for (int i = 0; i < ipDevicesColl.size(); i++) {
                        sortedIpDevicesColl.add(i, new ControllersInformation.Device());
                        sortedIpDevicesColl.get(i).copyFromControllersInformation(ipDevicesColl.get(i));
                    }

                    sorted = false; // sorted refers to the array being sorted
                    while (!sorted) {
                        sorted = true; // we initialize sorted to true because we want it to stay that way if the array is sorted.
                        for (int i = 0; i < sortedIpDevicesColl.size() - 1; i++) { // last item in list will always already be in order, so no need to check it.
                            if (sortedIpDevicesColl.get(i).getMostRecentCook() != null && sortedIpDevicesColl.get(i + 1).getMostRecentCook() != null) {
                                if (sortedIpDevicesColl.get(i).getMostRecentCook().getId() != null && sortedIpDevicesColl.get(i + 1).getMostRecentCook().getId() != null) {
                                    ZonedDateTime zonedDateTime;
                                    ZonedDateTime zonedDateTime1;
                                    zonedDateTime = ZonedDateTime.parse(sortedIpDevicesColl.get(i).getMostRecentCook().getCreatedAt());
                                    zonedDateTime1 = ZonedDateTime.parse(sortedIpDevicesColl.get(i + 1).getMostRecentCook().getCreatedAt());
                                    int value = zonedDateTime.compareTo(zonedDateTime1);
                                    if (value < 0) {
                                        sorted = false; // flip sorted back to false if the structure is out of order.

                                        objDevice = new ControllersInformation.Device();
                                        objDevice.copyFromControllersInformation(sortedIpDevicesColl.get(i));
                                        sortedIpDevicesColl.get(i).copyFromControllersInformation(sortedIpDevicesColl.get(i + 1));
                                        sortedIpDevicesColl.get(i + 1).copyFromControllersInformation(objDevice);
                                    }
                                } else if (sortedIpDevicesColl.get(i).getMostRecentCook().getId() == null && sortedIpDevicesColl.get(i + 1).getMostRecentCook().getId() != null) {
                                    sorted = false; // flip sorted back to false if the structure is out of order.

                                    objDevice = new ControllersInformation.Device();
                                    objDevice.copyFromControllersInformation(sortedIpDevicesColl.get(i));
                                    sortedIpDevicesColl.get(i).copyFromControllersInformation(sortedIpDevicesColl.get(i + 1));
                                    sortedIpDevicesColl.get(i + 1).copyFromControllersInformation(objDevice);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < sortedDevicesColl.size(); i++) {
                        if (sortedDevicesColl.get(i).getAlarm()) {
                            showAlarmDialog(sortedDevicesColl.get(i).getId());
                        }
                    }

                    mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();

                    mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                    mHistoryFragment.mHistoryRecyclerAdapter.notifyDataSetChanged();

                    if (mNavigation.getSelectedItemId() == R.id.navigation_home) {
                        mHomeDevices.clear();
                        List<String> deviceIds = new ArrayList<>();
                        List<Boolean> online = new ArrayList<>();
                        for (int i = 0; i < sortedDevicesColl.size(); i++) {
                            mHomeDevices.add(sortedDevicesColl.get(i));
                            deviceIds.add(sortedDevicesColl.get(i).getId().toString());
                            online.add(true);
                        }
                        for (int i = 0; i < sortedIpDevicesColl.size(); i++) {
                            mHomeDevices.add(sortedIpDevicesColl.get(i));
                            deviceIds.add(sortedIpDevicesColl.get(i).getId().toString());
                            online.add(false);
                        }

                        if (mHomeDevices.size() > 0 && mCookActivityToStart == 0) {
                            mFbMqtt.mqttCloudConnect(deviceIds, online, mHomeDevices.get(0).getHost(), new Callable<Void>() {
                                @Override
                                public Void call() {
                                    Observer observer = new Observer() {
                                        @Override
                                        public void update(Observable o, Object arg) {
                                            JSONObject jsonObj = (JSONObject) arg;
                                            try {
                                                Integer intId = Integer.valueOf(jsonObj.getString("topic").split("/")[1]);
                                                List<ControllersInformation.Device> sortedDevicesColl = mControllersInformation.getSortedDevices();
                                                List<ControllersInformation.Device> sortedIpDevicesColl = mControllersInformation.getSortedIpDevices();
                                                List<ControllersInformation.Device> devicePlusIpDeviceColl = new ArrayList<>();
                                                devicePlusIpDeviceColl.addAll(sortedDevicesColl);
                                                devicePlusIpDeviceColl.addAll(sortedIpDevicesColl);
                                                JSONArray jsonArray;

                                                for (int i = 0; i < devicePlusIpDeviceColl.size(); i++) {
                                                    if (devicePlusIpDeviceColl.get(i).getId().equals(intId)) {
                                                        if (jsonObj.getString("name").equals("temps")) {
                                                            devicePlusIpDeviceColl.get(i).setOnline(true);
                                                            ControllersInformation.MostRecentCook mostRecentCook = devicePlusIpDeviceColl.get(i).getMostRecentCook();
                                                            if (mostRecentCook == null) {
                                                                mostRecentCook = new ControllersInformation.MostRecentCook();
                                                                mostRecentCook.setData(new ArrayList<>());
                                                                devicePlusIpDeviceColl.get(i).setMostRecentCook(mostRecentCook);
                                                            }
                                                            List<CookData.Datum> data = mostRecentCook.getData();
                                                            if (data == null) {
                                                                data = new ArrayList<>();
                                                                mostRecentCook.setData(data);
                                                            }
                                                            CookData.Datum objDatum = new CookData.Datum();
                                                            objDatum.setSec(jsonObj.getInt("sec"));
                                                            objDatum.setSetTemp(jsonObj.getInt("set_temp"));
                                                            jsonArray = jsonObj.getJSONArray("temps");
                                                            objDatum.setPitTemp(jsonArray.getInt(0));
                                                            List<Integer> meatTemps = new ArrayList<>();
                                                            meatTemps.add(jsonArray.getInt(1));
                                                            meatTemps.add(jsonArray.getInt(2));
                                                            meatTemps.add(jsonArray.getInt(3));
                                                            objDatum.setMeatTemps(meatTemps);
                                                            objDatum.setFanDc(jsonObj.getInt("blower"));
                                                            data.add(objDatum);
                                                        } else if (jsonObj.getString("name").equals("mtemps")) {
                                                            devicePlusIpDeviceColl.get(i).setOnline(true);
                                                            ControllersInformation.MostRecentCook mostRecentCook = devicePlusIpDeviceColl.get(i).getMostRecentCook();
                                                            if (mostRecentCook == null) {
                                                                mostRecentCook = new ControllersInformation.MostRecentCook();
                                                                mostRecentCook.setData(new ArrayList<>());
                                                                devicePlusIpDeviceColl.get(i).setMostRecentCook(mostRecentCook);
                                                            }
                                                            List<CookData.Datum> data = mostRecentCook.getData();
                                                            if (data == null) {
                                                                data = new ArrayList<>();
                                                                mostRecentCook.setData(data);
                                                            }
                                                            jsonArray = jsonObj.getJSONArray("data");
                                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                                JSONArray innerArray = jsonArray.getJSONArray(j);

                                                                CookData.Datum objDatum = new CookData.Datum();
                                                                objDatum.setSec(innerArray.getInt(0));
                                                                objDatum.setSetTemp(innerArray.getInt(1));
                                                                objDatum.setPitTemp(innerArray.getInt(2));
                                                                List<Integer> meatTemps = new ArrayList<>();
                                                                meatTemps.add(innerArray.getInt(3));
                                                                meatTemps.add(innerArray.getInt(4));
                                                                meatTemps.add(innerArray.getInt(5));
                                                                objDatum.setMeatTemps(meatTemps);
                                                                objDatum.setFanDc(innerArray.getInt(6));
                                                                data.add(objDatum);
                                                            }
                                                        } else if (jsonObj.getString("name").equals("sound") && jsonObj.getString("config").equals("alarms")) {
                                                            if (jsonObj.getString("status").equals("alarm")) {
                                                                showAlarmDialog(intId);
                                                            } else if (jsonObj.getString("status").equals("off")) {
                                                                dismissAlarmDialog();
                                                            }
                                                        } else if (jsonObj.getString("name").equals("disconnected")) {
                                                            devicePlusIpDeviceColl.get(i).setOnline(false);
                                                        }
                                                        mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                                                        break;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    mFbMqtt.mqttMessageObservable.addObserver(observer);
                                    return null;
                                }
                            });
                        }
                    }

                    if (mCheckingIfWiFiSetupWorked) {
                        boolean isOnline = false;
                        mCheckingIfWiFiSetupWorked = false;

                        // Check IP Devices for the connection.
                        for (int i = 0; i < ipDevices.size(); i++) {
                            if (ipDevices.get(i).getId() == mIntId) {
                                if (ipDevices.get(i).getOnline()) {
                                    isOnline = true;
                                }
                                break;
                            }
                        }

                        // Check Devices for the connection.
                        if (!isOnline) {
                            for (int i = 0; i < devices.size(); i++) {
                                if (devices.get(i).getId() == mIntId) {
                                    if (devices.get(i).getOnline()) {
                                        isOnline = true;
                                    }
                                    break;
                                }
                            }
                        }

                        Connect3DialogFragment objDialog = (Connect3DialogFragment) getSupportFragmentManager().findFragmentByTag("Connect3Dialog");
                        if (objDialog != null && objDialog.getDialog() != null && objDialog.getDialog().isShowing()) {
                            if (!isOnline && mCheckingIfWiFiSetupWorkedCount > 0) {
                                Handler handler1 = new Handler();
                                handler1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mIntId != -1) {
                                            mCheckingIfWiFiSetupWorked = true;
                                            mCheckingIfWiFiSetupWorkedCount--;
                                            mFbMqtt.devicesIndex();
                                        }
                                    }
                                }, 6000);
                            } else {
                                Log.d(LOG_TAG, "Connect3Dialog: WifiMsgSend: callDevicesIndex ... onServerEvent: updateViews3() with isLocalAndOnline = " + (isOnline ? 1 : 0));
                                Connect3DialogFragment.updateViews3(objDialog.getContext(), isOnline ? 1 : 0, objDialog.deviceType);
                            }

                        } else {
                            closeTcpClient();
                        }
                    }
                    break;

                case "cooksIndex":
                    mHistoryInformation.clear();

                    List<ServerResponse.Cook> cooksColl = event.getServerResponse().getCooks();
                    for (int i = 0; i < cooksColl.size(); i++) {
                        mHistoryInformation.add(i, new HistoryInformation());
                        mHistoryInformation.get(i).setId(cooksColl.get(i).getId());
                        mHistoryInformation.get(i).setDeviceId(cooksColl.get(i).getDeviceId());
                        mHistoryInformation.get(i).setDeviceName(cooksColl.get(i).getDeviceName());
                        mHistoryInformation.get(i).setCreatedAt(cooksColl.get(i).getCreatedAt());
                        mHistoryInformation.get(i).setEndedAt(cooksColl.get(i).getEndedAt());
                        mHistoryInformation.get(i).setTitle(cooksColl.get(i).getTitle());
                        mHistoryInformation.get(i).setNotes(cooksColl.get(i).getNotes());
                        mHistoryInformation.get(i).setOnline(cooksColl.get(i).getOnline());
                    }

                    mHistoryFragment.mHistoryRecyclerAdapter.notifyDataSetChanged();

                    if (mNavigation.getSelectedItemId() == R.id.navigation_history) {
                        mDoCooksIndex = false;
                        mNavigation.setSelectedItemId(R.id.navigation_history);
                    }
                    break;

                case "deviceAdd":
                    mFbMqtt.devicesIndex();
                    mFbMqtt.cooksIndex();
                    if (strMessage != null && strMessage.equals("invalid PIN")) {
                        editor.remove("FB-" + String.valueOf(mFbMqtt.getDeviceId()) + "pin");
                        editor.apply();
                        DeviceAddDialogFragment objDeviceAdd = new DeviceAddDialogFragment();
                        objDeviceAdd.display = true;
                        objDeviceAdd.show(getSupportFragmentManager(), "DeviceAddDialog" + mFbMqtt.getDeviceId());
                    } else if (strMessage != null && strMessage.equals("OK")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(R.string.add_success)
                                .setTitle(R.string.button_controller_added)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button, do nothing.
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    break;

                case "resetPassword":
                    if (strMessage != null && strMessage.equals("OK")) {
                        strToastMessage = getString(R.string.check_email_message);
                    }
                    break;

                case "signup":
                    if (strMessage != null && strMessage.equals("OK")) {
                        mIsFirstLogin = true;
                        mFbMqtt.login(mUsernameOrEmail, mPassword);
                    }
                    break;

                case "login":
                    String userId = Objects.toString(event.getServerResponse().getUserId(), "");
                    String username = Objects.toString(event.getServerResponse().getUsername(), "");
                    String authToken = Objects.toString(event.getServerResponse().getAuthToken(), "");
                    mFbMqtt.setUserCredentials(userId, username, authToken);
                    Log.d(LOG_TAG, "Tag: " + ((Object[]) event.getCall().request().tag())[0]);
                    if (!userId.equals("") && !username.equals("") && !authToken.equals("")) {
                        String token = MyFirebaseMessagingService.token;
                        Log.d(LOG_TAG, "getToken: " + token);
                        if (!token.equals("")) {
                            mFbMqtt.apnSet(token);
                        }
                        mFbMqtt.userRead();
                    } else {
                        logoutTasks();
                    }
                    break;

                case "userRead":
                    mAccountInformation = new AccountInformation();
                    mAccountInformation.setUsername(event.getServerResponse().getUsername());
                    mAccountInformation.setEmail(event.getServerResponse().getEmail());
                    mAccountInformation.setTermsOfUse(event.getServerResponse().isTermsOfUse());
                    mAccountInformation.setTermsAcceptedAt(event.getServerResponse().getTermsAcceptedAt());
                    mAccountInformation.setConfirmationSentAt(event.getServerResponse().getConfirmationSentAt());
                    mAccountInformation.setConfirmedAt(event.getServerResponse().getConfirmedAt());
                    mAccountInformation.setUnconfirmedEmail(event.getServerResponse().getUnconfirmedEmail());
                    mAccountInformation.setPhone(event.getServerResponse().getPhone());
                    mAccountInformation.setTextsEnabled(event.getServerResponse().isTextsEnabled());
                    mAccountInformation.setTextConfirmationSentAt(event.getServerResponse().getTextConfirmationSentAt());
                    mAccountInformation.setTextConfirmedAt(event.getServerResponse().getTextConfirmedAt());
                    mAccountInformation.setCelsius(event.getServerResponse().isCelsius());
                    editor.putBoolean("isCelsius", mAccountInformation.isCelsius());
                    editor.apply();

                    mIsLoggedIn = true;
                    mAccountAfterLoginFragment.init();

                    mNavigation.setSelectedItemId(mNavigation.getSelectedItemId());

                    checkToStartCookActivity();
                    break;

                case "userUpdateEmail":
                    if (strMessage != null && strMessage.equals("OK")) {
                        mAccountInformation.setUnconfirmedEmail(mFbMqtt.getEmail());
                        mAccountAfterLoginFragment.setEmailView();
                        strToastMessage = getString(R.string.snackbar_user_update_email_success);
                    }
                    break;

                case "userUpdatePassword":
                    if (strMessage != null && strMessage.equals("OK")) {
                        mPassword = mFbMqtt.getPassword();
                        if (mSaveLoginInfo) {
                            editor.putString("password", mPassword);
                            editor.apply();
                        }

                        mFbMqtt.login(mUsernameOrEmail, mPassword);

                        mAccountAfterLoginFragment.setPasswordView();
                    }
                    break;

                case "userUpdatePhone":
                    if (strMessage != null && strMessage.equals("OK")) {
                        mAccountInformation.setUnconfirmedPhone(mFbMqtt.getPhone());
                        mAccountInformation.setTextConfirmedAt(null);

                        if (!mFbMqtt.getPhone().isEmpty()) {
                            strToastMessage = getString(R.string.snackbar_user_update_phone_success);
                        }
                        else {
                            mAccountInformation.setPhone("");
                        }
                        mAccountAfterLoginFragment.setTextAlertsViewPhone();
                    }
                    break;

                case "userUpdatePhoneConfirmation":
                    mFbMqtt.userRead();
                    break;

                case "userUpdateTextsEnabled":
                    if (strMessage != null && strMessage.equals("OK")) {
                        mAccountInformation.setTextsEnabled(mFbMqtt.isTextsEnabled());
                        if (mFbMqtt.isTextsEnabled() && mAccountInformation.getTextConfirmedAt() == null) {
                            strToastMessage = getString(R.string.snackbar_user_update_texts_enabled_but_unconfirmed);
                        }
                    } else {
                        strToastMessage = getString(R.string.snackbar_user_update_texts_enabled_but_unconfirmed);
                    }
                    mAccountAfterLoginFragment.setTextAlertsViewSwitch();
                    mAccountAfterLoginFragment.setTextAlertsViewPhone();
                    break;

                case "logout":
                    logoutTasks();
                    break;

                case "cookRead":
                    if (strMessage != null) {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(strMessage));
                        setResult(1, intent);
                        finish();
                        return;
                    }
                    ServerResponse serverResponse = event.getServerResponse();
                    List<ServerResponse.Datum> dataColl = serverResponse.getData();

                    List<ControllersInformation.Device> homeDevicesColl = mControllersInformation.getSortedDevices();
                    List<ControllersInformation.Device> ipHomeDevicesColl = mControllersInformation.getSortedIpDevices();
                    List<ControllersInformation.Device> homeDevicePlusIpHomeDeviceColl = new ArrayList<>();
                    homeDevicePlusIpHomeDeviceColl.addAll(homeDevicesColl);
                    homeDevicePlusIpHomeDeviceColl.addAll(ipHomeDevicesColl);

                    for (int i = 0; i < homeDevicePlusIpHomeDeviceColl.size(); i++) {
                        if (homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().getId() != null && homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().getId().equals(serverResponse.getId())) {
                            homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().setDeviceName(serverResponse.getDeviceName());
                            homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().setCreatedAt(serverResponse.getCreatedAt());
                            homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().setEndedAt(serverResponse.getEndedAt());
                            homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().setPrivacy(serverResponse.getPrivacy());
                            homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().setOnline(serverResponse.getOnline());
                            homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().setSkipCnt(serverResponse.getSkipCnt());
                            homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().setDataCnt(serverResponse.getDataCnt());

                            List<CookData.Datum> datumColl = new ArrayList<>();
                            for (int j = 0; j < dataColl.size(); j++) {
                                datumColl.add(j, new CookData.Datum());
                                datumColl.get(j).setCnt(dataColl.get(j).getCnt());
                                datumColl.get(j).setSec(dataColl.get(j).getSec());
                                datumColl.get(j).setSetTemp(dataColl.get(j).getSetTemp());
                                datumColl.get(j).setPitTemp(dataColl.get(j).getPitTemp());
                                datumColl.get(j).setMeatTemps(dataColl.get(j).getMeatTemps());
                                datumColl.get(j).setFanDc(dataColl.get(j).getFanDc());
                            }
                            homeDevicePlusIpHomeDeviceColl.get(i).getMostRecentCook().setData(datumColl);
                            break;
                        }
                    }

                    mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                    break;

                case "deviceRead":
                    Intent intent = new Intent(MainActivity.this, CookActivity.class);
                    DataToPass objDataToPass = new DataToPass();

                    serverResponse = event.getServerResponse();

                    if (bleSetupPendingOnline && serverResponse.getOnline() != null) {
                        if (serverResponse.getOnline()) {
                            bleSetupPendingOnline = false;
                            mBleConnFrag.isOnline = true;
                        }
                        return;
                    }

                    boolean isOnline = false;

                    if (mCheckingIfWiFiSetupWorked) {
                        mCheckingIfWiFiSetupWorked = false;

                        if (serverResponse.getOnline() != null && serverResponse.getOnline())
                            isOnline = true;

                        Connect3DialogFragment objDialog = (Connect3DialogFragment) getSupportFragmentManager().findFragmentByTag("Connect3Dialog");
                        if (objDialog != null && objDialog.getDialog() != null && objDialog.getDialog().isShowing()) {
                            if (!isOnline && mCheckingIfWiFiSetupWorkedCount > 0) {
                                Handler handler1 = new Handler();
                                handler1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mIntId != -1) {
                                            mCheckingIfWiFiSetupWorked = true;
                                            mCheckingIfWiFiSetupWorkedCount--;
                                            mFbMqtt.deviceRead(mIntId);
                                        }
                                    }
                                }, 6000);
                            } else {
                                Log.d(LOG_TAG, "Connect3Dialog: WifiMsgSend: callDeviceRead ... onServerEvent: updateViews3() with isOnline = " + (isOnline ? 1 : 0));
                                Connect3DialogFragment.updateViews3(objDialog.getContext(), isOnline ? 1 : 0, objDialog.deviceType);
                            }

                        } else {
                            closeTcpClient();
                        }
                        break;
                    }

                    if (serverResponse.getMostRecentCook() != null) {
                        if (isControllerAdded(serverResponse.getId())) {
                            objDataToPass.setAddedController(true);
                        } else {
                            if (serverResponse.getMostRecentCook().getPrivacy()) {
                                strToastMessage = getString(R.string.snackbar_private_cook);
                                break;
                            } else {
                                objDataToPass.setAddedController(false);
                            }
                        }
                        objDataToPass.setId(serverResponse.getMostRecentCook().getId());
                        if (mIsLoggedIn) {
                            objDataToPass.setCelsius(mAccountInformation.isCelsius());
                        } else {
                            objDataToPass.setCelsius(mSharedpreferences.getBoolean("isCelsius", MyUtilities.getDefaultTempScale()));
                        }
                        objDataToPass.setDeviceName(serverResponse.getName());
                        objDataToPass.setDeviceId(serverResponse.getMostRecentCook().getDeviceId());
                        objDataToPass.setHwId(serverResponse.getHwId());
                        objDataToPass.setActivityTitle(HistoryRecyclerAdapter.formatCookTitleAndControllerName(MainActivity.this, serverResponse.getMostRecentCook().getTitle(), String.valueOf(serverResponse.getMostRecentCook().getId()), serverResponse.getName()));
                        if (mIsLoggedIn) {
                            objDataToPass.setUsername(mFbMqtt.getUsername());
                            objDataToPass.setAuthToken(mFbMqtt.getAuthToken());
                            objDataToPass.setUserId(mFbMqtt.getUserId());
                            objDataToPass.setUsernameOrEmail(mUsernameOrEmail);
                            objDataToPass.setPassword(mPassword);
                        }
                        objDataToPass.setMinSetTempTdc(serverResponse.getMinSetTempTdc());
                        objDataToPass.setMaxSetTempTdc(serverResponse.getMaxSetTempTdc());
                        objDataToPass.getConfig().setSound(serverResponse.getConfig().getSound());
                        objDataToPass.getConfig().setSetTempTdC(serverResponse.getConfig().getSetTempTdC());
                        objDataToPass.getConfig().setMeatAlarmActions0(serverResponse.getConfig().getMeatAlarmActions0());
                        objDataToPass.getConfig().setMeatAlarmActions1(serverResponse.getConfig().getMeatAlarmActions1());
                        objDataToPass.getConfig().setMeatAlarmActions2(serverResponse.getConfig().getMeatAlarmActions2());
                        objDataToPass.getConfig().setMeatAlarmTempsTdc0(serverResponse.getConfig().getMeatAlarmTempsTdc0());
                        objDataToPass.getConfig().setMeatAlarmTempsTdc1(serverResponse.getConfig().getMeatAlarmTempsTdc1());
                        objDataToPass.getConfig().setMeatAlarmTempsTdc2(serverResponse.getConfig().getMeatAlarmTempsTdc2());
                        objDataToPass.getConfig().setMeatAlarmWarmTdc(serverResponse.getConfig().getMeatAlarmWarmTdc());
                        objDataToPass.getConfig().setPitAlarmEn(serverResponse.getConfig().getPitAlarmEn());
                        objDataToPass.getConfig().setPitAlarmRangeTdc(serverResponse.getConfig().getPitAlarmRangeTdc());
                        if (FbNetwork.isDevServer()) {
                            objDataToPass.setDevServer(true);
                        } else {
                            objDataToPass.setDevServer(false);
                        }
                        objDataToPass.setProbes(serverResponse.getProbes());
                        objDataToPass.setHost(serverResponse.getHost());
                        objDataToPass.setPort(serverResponse.getPort());
                        objDataToPass.setTls(serverResponse.getTls());

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("dataToPass", Parcels.wrap(objDataToPass));
                        intent.putExtra("bundle", bundle);

                        startActivityForResult(intent, 0);
                    }
                    break;

                case "deviceSetWifi":
                    if (strMessage != null && strMessage.equals("OK")) {
                        strToastMessage = getString(R.string.snackbar_wifi_success);
                    }
                    break;

                case "deviceUpdateName":
                    if (syncingControllerNames) {
                        String controllerURL = event.getCall().request().toString();
                        String controllerId = controllerURL.split(",")[1].split("/")[6];
                        Set<String> updatedControllerNames = new HashSet<>(mSharedpreferences.getStringSet("Changed Controllers",
                                Collections.emptySet()));
                        updatedControllerNames.remove(controllerId);
                        if (updatedControllerNames.isEmpty()) syncingControllerNames = false;
                        editor.putStringSet("Changed Controllers", updatedControllerNames);
                        editor.apply();
                    }
                    mFbMqtt.devicesIndex();
                    mFbMqtt.cooksIndex();
                    break;

                case "deviceResetPin":
                    mFbMqtt.devicesIndex();
                    if (strMessage != null && strMessage.equals("OK")) {
                        String strDeviceId = String.valueOf(mFbMqtt.getDeviceId());
                        int newPin = event.getServerResponse().getPin();
                        editor.putInt("FB-" + strDeviceId + "pin", newPin);
                        editor.apply();

                        DialogFragment objDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DevicePinDialog" + strDeviceId);
                        if (objDialog != null && objDialog.getDialog() != null && objDialog.getDialog().isShowing()) {

                            Snackbar.make(objDialog.getDialog().findViewById(android.R.id.content), getString(R.string.snackbar_pin_changed), Snackbar.LENGTH_LONG).show();
                            strToastMessage = String.format(getString(R.string.dialog_device_pin_changed_message), strDeviceId, String.format(Locale.US, "%04d", newPin));
                            TextView textView = objDialog.getDialog().findViewById(android.R.id.message);
                            textView.setText(strToastMessage);
                            strToastMessage = null;
                        } else {
                            strToastMessage = getString(R.string.snackbar_pin_changed);
                        }
                    }
                    break;

                case "deviceRemove":
                    mFbMqtt.devicesIndex();
                    mFbMqtt.cooksIndex();
                    break;

                case "cookDelete":
                    if (strMessage != null && strMessage.equals("OK")) {
                        strToastMessage = getString(R.string.snackbar_cook_deleted);
                    }
                    mFbMqtt.cooksIndex();
                    break;

                case "deviceSetLocalAccess":
                    if (strMessage != null && strMessage.equals("OK")) {
                        strToastMessage = "Local Access settings updated";
                    }
                    break;

                case "userUpdateCelsius":
                    if (mAccountInformation.isCelsius()) {
                        mAccountInformation.setCelsius(false);
                    } else {
                        mAccountInformation.setCelsius(true);
                    }
                    editor.putBoolean("isCelsius", mAccountInformation.isCelsius());
                    editor.apply();

                    mAccountAfterLoginFragment.setTemperatureScaleView();

                    if (mIsFirstLogin) {
                        mIsFirstLogin = false;
                        mAccountAfterLoginFragment.initTempButton();
                    }
                    break;

                case "deviceSetSound":
                    mFbMqtt.devicesIndex();
                    break;

                case "snSearch":
                    ServerResponse response = event.getServerResponse();
                    if (response.getDeviceId() == 0) {
                        DialogFragment objFragmentDialog = new ModelSelectDialogFragment();
                        objFragmentDialog.setCancelable(false);
                        objFragmentDialog.show(getSupportFragmentManager(), "ModelSelectDialog");
                    } else {
                        ssid = "FB-" + response.getDeviceId();
                        if (response.getHwId() != null) {
                            switch (response.getHwId()) {
                                case 0:
                                case 1:
                                    wifiSetupDeviceType = "200";
                                    break;
                                case 2:
                                    wifiSetupDeviceType = "500";
                                    break;
                                case 3:
                                case 5:
                                case 7:
                                    wifiSetupDeviceType = "300";
                                    break;
                                case 4:
                                case 8:
                                case 10:
                                    wifiSetupDeviceType = "400";
                                    break;
                                case 9:
                                    wifiSetupDeviceType = "fbt";
                                    break;
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    wifiSetupDeviceType = "ble";
                            }
                        }
                        if ("200".equals(wifiSetupDeviceType)) {
                            DialogFragment objSetup200Wifi = new Setup200WifiDialogFragment();
                            objSetup200Wifi.setCancelable(false);
                            objSetup200Wifi.show(getSupportFragmentManager(), "Setup200WifiDialog");
                        } else if ("500".equals(wifiSetupDeviceType)) {
                            DialogFragment objConnect1_500 = new Connect1DialogFragment500();
                            objConnect1_500.setCancelable(false);
                            objConnect1_500.show(getSupportFragmentManager(), "Connect1Dialog");
                        } else if ("300".equals(wifiSetupDeviceType)) {
                            DialogFragment objConnect1 = new Connect1DialogFragment();
                            objConnect1.setCancelable(false);
                            objConnect1.show(getSupportFragmentManager(), "Connect1Dialog");
                        } else if ("400".equals(wifiSetupDeviceType)) {
                            DialogFragment objSetup400Wifi = new Setup400WifiDialogFragment();
                            objSetup400Wifi.setCancelable(false);
                            objSetup400Wifi.show(getSupportFragmentManager(), "Setup400WifiDialog");
                        } else if ("fbt".equals(wifiSetupDeviceType)) {
                            DialogFragment objSetupFbt = new SetupFbtDialogFragment();
                            objSetupFbt.setCancelable(false);
                            objSetupFbt.show(getSupportFragmentManager(), "SetupFbtDialog");
                        } else if ("ble".equals(wifiSetupDeviceType)) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                        }
                    }
                    if (showingCameraPreview) {
                        FrameLayout mainFrame = findViewById(android.R.id.content);
                        mainFrame.removeViewAt(mainFrame.getChildCount() - 1);
                        showingCameraPreview = false;
                        try {
                            ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(this).get();
                            cameraProvider.unbindAll();
                        } catch (ExecutionException | InterruptedException ignored) {

                        }
                        checkingQrCode = false;
                    }
                    if (serialNumberDialog != null) {
                        serialNumberDialog.dismiss();
                        serialNumberDialog = null;
                    }
            }

            if (strToastMessage != null && !strToastMessage.equals("OK")) {
                if (strToastMessage.contains("not online")) {
                    strToastMessage = strToastMessage.replace("device", "Device");
                }
                Snackbar.make(mCoordinatorLayout, strToastMessage, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /*
     * Main screen logic that walks a controller through WiFi setup, reacts to bus events, scans QR
     * codes and resets state on logout or a server switch. WiFi setup joins the controller's open
     * access point, through a NetworkRequest on Android 10 and later or a WifiConfiguration below
     * that, then hands off to the Connect2b dialog. Methods marked @Subscribe receive error, data and
     * uplink events, refresh lists through mFbMqtt and move the setup dialogs forward. The camera path
     * is startCamera, then bindPreview, then the ML Kit scanner, which sends the serial number it reads
     * to snSearch. Flags such as checkingQrCode, showingAlarmDialog, syncingControllerNames and mIntId
     * carry state between these callbacks.
     */

    @SuppressWarnings("deprecation")
    public void connectToAccessPoint()
    {
        // Depending on the Android OS version, connect to the selected access point
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            createNetworkRequest();
        else { // Below Android 10, request the Location permission first
            // This request code comes back with the permission result. This branch only asks for
            // the permission and does not call configureWifi itself.
            int MY_PERMISSIONS_REQUEST_LOCATION = 1;
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * The specifier names only the SSID and no passphrase, so the request matches an open network
     * with exactly that name.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public void createNetworkRequest() {
        Log.d(LOG_TAG, "Connecting to " + ssid);

        final WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .build();

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();

        // Kept in a field because both callbacks below call bindProcessToNetwork on it.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The callbacks of an earlier setup are released before this one registers its own.
        if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
        if (defaultNetworkCallback != null) connectivityManager.unregisterNetworkCallback(defaultNetworkCallback);

        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d(LOG_TAG, "Network " + "available");

                // Route this process's traffic over the requested WiFi network
                connectivityManager.bindProcessToNetwork(network);
                wifiConfigured();
            }

            @Override
            public void onUnavailable() {
                Log.d(LOG_TAG, "Network " + "unavailable");
            }
        };

        // Bind the process to the default network whenever it becomes available
        defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d(LOG_TAG, "Network " + "available");
                connectivityManager.bindProcessToNetwork(network);
            }
        };

        connectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback);

        // With a WifiNetworkSpecifier, Android shows its own picker for the user to approve the
        // network. If the user declines or no match is found, onUnavailable fires, and it only
        // logs.
        connectivityManager.requestNetwork(networkRequest, networkCallback);
    }

    @SuppressWarnings("deprecation")
    public void configureWifi() {

        Log.d(LOG_TAG, "Connecting to " + ssid);

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes, so an ssid of abc is stored as
        // "abc" with the quotes included.
        wifiConfig.SSID = "\"" + ssid + "\"";
        // KeyMgmt.NONE sets the entry up for an open network with no password.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); // Open access point

        // The id that addNetwork returns is not used. The loop below finds the entry again by its
        // quoted SSID.
        mWifiManager.addNetwork(wifiConfig);

        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        // Only the first entry whose SSID matches is used. The code disconnects, enables that
        // entry with disableOthers set to true, and reconnects. If no entry matches, no dialog is
        // shown.
        for( WifiConfiguration i : list ) {
            if(i.SSID!=null && i.SSID.equals("\"" + ssid + "\"")) {
                mWifiManager.disconnect();
                mWifiManager.enableNetwork(i.networkId, true);
                mWifiManager.reconnect();

                // The Connect2b dialog opens right after reconnect is requested. Nothing here
                // waits for the connection to finish.
                wifiConfigured();

                break;
            }
        }
    }

    public void wifiConfigured(){
        // Continue the WiFi setup with the Connect2b dialog
        Connect2bDialogFragment connect2bDialog = new Connect2bDialogFragment();
        // These settings are written to static fields of the dialog class, not to the instance, so
        // they have to be set before show.
        Connect2bDialogFragment.deviceType = wifiSetupDeviceType;
        Connect2bDialogFragment.directConnect = false;
        // A non-cancelable dialog cannot be dismissed by tapping outside it or pressing back.
        connect2bDialog.setCancelable(false);
        connect2bDialog.show(getSupportFragmentManager(), "Connect2bDialog");
    }

    @Subscribe
    public void onErrorEvent(final ErrorEvent errorEvent) {

        /*--------------------------------------------------------------------------------------
        Handle errors from queries/calls
         -----------------------------------------------------------------------------------------*/
        String snackbarText = errorEvent.getErrorMessage();

        // The request tag is expected to be an Object[] whose first element names the call.
        // Without a call, a new Object is used, which matches none of the names compared below.
        Object tag;
        if (errorEvent.getCall() != null)
            tag = ((Object[]) errorEvent.getCall().request().tag())[0];
        else
            tag = new Object();

        // If the Connect3 dialog is visible, it is updated with a result of 0. If it is not, the
        // TCP client is closed and the progress dialog is toggled.
        if ((tag == "devicesIndex") && (mCheckingIfWiFiSetupWorked)) {
            mCheckingIfWiFiSetupWorked = false;
            Connect3DialogFragment connect3Dialog = (Connect3DialogFragment) getSupportFragmentManager().findFragmentByTag("Connect3Dialog");
            if ((connect3Dialog != null) && (connect3Dialog.getDialog() != null) && connect3Dialog.getDialog().isShowing()) {
                Log.d(LOG_TAG, "Connect3Dialog: WifiMsgSend: callDevicesIndex ... onErrorEvent: " +
                        "updateViews3() with 0");
                Connect3DialogFragment.updateViews3(connect3Dialog.getContext(), 0, connect3Dialog.deviceType);
            }
            else
                closeTcpClient();
        }

        // A failed update of the text-alert setting makes the account fragment set its switch
        // again.
        if (tag == "userUpdateTextsEnabled")
            mAccountAfterLoginFragment.setTextAlertsViewSwitch();

        // Host lookup failures get the localized no-connection message. If the failed call was the
        // login, logoutTasks also resets the session.
        if (snackbarText != null && snackbarText.startsWith("Unable to resolve host")) {
            snackbarText = getString(R.string.snackbar_no_connection);

            // If the user tried to log in but no connection got established
            if (tag.equals("login"))
                logoutTasks();
        }
        // An error event with no message shows no snackbar.
        if (snackbarText != null) {
            Snackbar.make(mCoordinatorLayout, snackbarText, Snackbar.LENGTH_LONG).show();
        }
    }

    public void syncControllerNames() {
        // Send locally changed controller names to the server, one request per controller
        if (!syncingControllerNames) {
            // The set holds device ids stored as decimal strings. Integer.valueOf below throws on
            // any entry that is not a number.
            Set<String> changedControllers = mSharedpreferences.getStringSet(
                    "Changed Controllers", Collections.<String>emptySet());

            if (!changedControllers.isEmpty()) {
                // The flag blocks further calls for 5000 ms, after which the timer clears it. The
                // stored set is not emptied here, so a call after the timer runs sends the same
                // names again.
                syncingControllerNames = true;
                for (String deviceID : changedControllers) {

                    // A device with no stored name is sent an empty string.
                    String deviceName = mSharedpreferences.getString("DeviceName#" + deviceID, "");
                    mFbMqtt.deviceUpdateName(Integer.valueOf(deviceID), deviceName);
                }

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        syncingControllerNames = false;
                    }
                };
                Timer timer = new Timer();
                timer.schedule(timerTask, 5000);
            }
        }
    }

    @Subscribe
    public void onDataMessage(DataMessage mqttMessage) {
        // Only "Cook" messages are handled; every other type falls through with no action.
        switch (mqttMessage.getType()) {
            case "Cook":
                int cookId = mqttMessage.getId();
                // If the cook is in the history, refresh the history
                if (mIsLoggedIn) {
                    // History is checked only while logged in, and the break limits it to one
                    // cooksIndex call for each message.
                    for (int i = 0; i < mHistoryInformation.size(); i++) {
                        if ((cookId == mHistoryInformation.get(i).getId())) {
                            mFbMqtt.cooksIndex();
                            break;
                        }
                    }
                }

                // If the cook is the most recent cook of a known controller, refresh the devices
                boolean callDevicesIndex = false;

                List<ControllersInformation.Device> controllers =
                        mControllersInformation.getDevices();
                for (int i = 0; i < controllers.size(); i++) {
                    if (controllers.get(i).getMostRecentCook() != null) {
                        if (cookId == controllers.get(i).getMostRecentCook().getId()) {
                            callDevicesIndex = true;
                            break;
                        }
                    }
                }

                // A match in either the account devices or the IP-found devices sets
                // callDevicesIndex, so at most one devicesIndex call is made.
                if (!callDevicesIndex) { // Otherwise check the controllers found by IP address
                    for (int i = 0; i < mControllersInformation.getIpDevices().size(); i++) {
                        if (mControllersInformation.getIpDevices().get(i).getMostRecentCook() != null) {
                            if (cookId ==
                                    mControllersInformation.getIpDevices().get(i).getMostRecentCook().getId()) {
                                callDevicesIndex = true;
                                break;
                            }
                        }
                    }
                }

                if (callDevicesIndex)
                    mFbMqtt.devicesIndex();
        }
    }

    public void showAlarmDialog(final Integer deviceID) {

        // Only one alarm dialog is shown at a time. Alarms that arrive while it is open are
        // ignored, so OK acknowledges only the deviceID from the first alarm.
        if (!showingAlarmDialog) {
            showingAlarmDialog = true;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Your controller is beeping due to an alarm. Tap OK to silence it.");
            alertDialog.setPositiveButton("OK", (dialog, which) -> {
                showingAlarmDialog = false;
                mFbMqtt.deviceAckAlarm(deviceID);
            });
            alertDialog.setCancelable(false);
            alarmDialog = alertDialog.show();
        }
    }

    public void dismissAlarmDialog() {

        if (showingAlarmDialog) {
            // Closing the dialog here sends no acknowledgement; only the OK button calls
            // deviceAckAlarm.
            alarmDialog.dismiss();
            showingAlarmDialog = false;
        }
    }

    void showQrError() {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.unrecognized_qr_format));
        alertDialog.setMessage(getString(R.string.qr_error_message));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag lets scanning continue. Each bad barcode in one frame
                        // opens its own dialog.
                        checkingQrCode = false;
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // Make the view visible (with the preview and cancel button)
        FrameLayout rootLayout = findViewById(android.R.id.content);
        // The preview layout is added as the last child of the content view. The cancel button
        // later removes the last child, which is this layout only if nothing was added after it.
        View view = View.inflate(this, R.layout.camera_preview, rootLayout);

        PreviewView previewView = view.findViewById(R.id.previewView);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop getting images, stop the analysis part, and remove the camera preview
                try {
                    // unbindAll stops both the preview and the image analysis that bindPreview
                    // attached.
                    cameraProviderFuture.get().unbindAll();
                } catch (ExecutionException | InterruptedException ignored) {
                }
                checkingQrCode = false;
                rootLayout.removeViewAt(rootLayout.getChildCount() - 1);
                showingCameraPreview = false;
            }
        });

        // The listener runs on the main thread once the provider is ready. If getting the provider
        // fails, the error is swallowed and no preview is bound.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider, previewView);
            } catch (ExecutionException | InterruptedException e) {
                // Ignored
            }
        }, ContextCompat.getMainExecutor(this));
    }

    void bindPreview(ProcessCameraProvider cameraProvider, PreviewView previewView) {
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();

        BarcodeScanner scanner = BarcodeScanning.getClient(options);
        // Frames are analysed one at a time on this single background thread.
        ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, instead of
        // queuing them.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetAspectRatio(aspectRatio(metrics.heightPixels, metrics.widthPixels))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // CameraX delivers no more frames until each ImageProxy is closed. Every path here closes
        // it once: a null image, the early return while checking, the end of a success, and a
        // failure.
        imageAnalysis.setAnalyzer(analysisExecutor, new ImageAnalysis.Analyzer() {
                    @SuppressLint("UnsafeExperimentalUsageError")
                    @Override
                    public void analyze(@NonNull ImageProxy imageProxy) {
                        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                        @Nullable
                        Image mediaImage = imageProxy.getImage();
                        if (mediaImage != null) {
                            InputImage inputImage =
                                    InputImage.fromMediaImage(mediaImage, rotationDegrees);

                            scanner.process(inputImage)
                                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                        @Override
                                        public void onSuccess(List<Barcode> barcodes) {
                                            // If already getting a response from FB server for QR code
                                            if (checkingQrCode) {
                                                imageProxy.close();
                                                return;
                                            }
                                            // A valid value has exactly one colon and one hyphen
                                            // after it; the text before the colon is not checked.
                                            // For example, abc:12345-6789 splits into 12345 and
                                            // 6789, and the serial number is searched with
                                            // snSearch(null, 12345), while a:1-2-3 fails the hyphen check.
                                            for (Barcode barcode : barcodes) {
                                                // The flag is set before the value is checked, so a
                                                // bad code also pauses scanning until the user
                                                // dismisses the error dialog.
                                                checkingQrCode = true;
                                                String rawValue = barcode.getRawValue();
                                                String[] initialSplit = rawValue.split(":");
                                                if (initialSplit.length == 2) {
                                                    String[] pinSplit = initialSplit[1].split("-");
                                                    if (pinSplit.length != 2) {
                                                        showQrError();
                                                        continue;
                                                    }

                                                    Integer serialNumber, devicePin;
                                                    try {
                                                        serialNumber = Integer.parseInt(pinSplit[0]);
                                                        devicePin = Integer.parseInt(pinSplit[1]);
                                                    } catch (NumberFormatException e) {
                                                        showQrError();
                                                        continue; // Skip over to the next QR
                                                        // being analyzed
                                                    }

                                                    mFbMqtt.snSearch(null, serialNumber);
                                                } else
                                                    showQrError();
                                            }
                                            imageProxy.close();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Task failed with an exception
                                            Log.e(LOG_TAG, e.getLocalizedMessage());
                                            imageProxy.close();
                                        }
                                    });
                        } else
                            imageProxy.close();
                    }
                }
        );

        // Binding to the activity's lifecycle makes the camera stop and start with the activity.
        cameraProvider.bindToLifecycle(this, cameraSelector,
                preview, imageAnalysis);

        showingCameraPreview = true;
    }

    public int aspectRatio(Integer height, Integer width) {

        // 0 and 1 are the values CameraX uses for AspectRatio.RATIO_4_3 and RATIO_16_9.
        final int RATIO_4_3_VALUE = 0, RATIO_16_9_VALUE = 1;

        Double previewRatio = 0.0;

        // The larger side is divided by the smaller one, so the ratio is always at least 1
        // whatever the orientation.
        if (height > width)
            previewRatio = (double) height / (double) width;
        else
            previewRatio = (double) width / (double) height;

        // The target is whichever of 4:3 (about 1.333) and 16:9 (about 1.778) is closer, and a tie
        // goes to 4:3. For 2340 by 1080, the ratio is about 2.167, the distances are 0.833 and
        // 0.389, and 16:9 is returned. A zero side gives Infinity or NaN, and both return 16:9.
        if (Math.abs(previewRatio - 4.0 / 3.0) <= Math.abs(previewRatio - 16.0 / 9.0))
            return RATIO_4_3_VALUE;

        return RATIO_16_9_VALUE;
    }

    public void switchServers() {
        // The IP-found devices are cleared and the session is logged out first, so nothing from
        // the previous server stays on screen.
        mControllersInformation.getIpDevices().clear();
        logoutTasks();
        if (FbNetwork.isDevServer()) {
            FbNetwork.switchToProdServer();

            // The choice is stored under "devServer" so that it is kept in preferences after the
            // app closes.
            SharedPreferences.Editor editor = mSharedpreferences.edit();
            editor.putBoolean("devServer", false);
            editor.apply();

            Snackbar.make(mCoordinatorLayout, R.string.snackbar_switched_to_prod_server,
                    Snackbar.LENGTH_LONG).show();
        }
        else {
            FbNetwork.switchToDevServer();

            SharedPreferences.Editor editor = mSharedpreferences.edit();
            editor.putBoolean("devServer", true);
            editor.apply();

            Snackbar.make(mCoordinatorLayout, R.string.snackbar_switched_to_dev_server,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    public void switchSkin() {
        if (FbUI.BGEskin) {
            // Switches to the theme of the skin that is not showing.
            themeUtils.changeToTheme(this, themeUtils.FLAMEBOSS);
        }
        else {
            themeUtils.changeToTheme(this, themeUtils.BGE);
        }
    }

    @Subscribe
    public void onUplinkMsg(FbMsg uplink_msg) {
        switch (uplink_msg.opcode) {
            case FbMsgOpcode.FB_MSG_U_START:
                Log.d(LOG_TAG, "onUplinkMsg: FB_MSG_U_START received");

                // Remember the device id for checkForConnectedDevice
                mIntId = uplink_msg.deviceId;

                SharedPreferences.Editor editor = mSharedpreferences.edit();
                // Save the devicePin so that the device can be added without entering the PIN
                editor.putInt("FB-" + String.valueOf(uplink_msg.deviceId) + "pin",
                        uplink_msg.devicePin);
                editor.apply();
                break;

            case FbMsgOpcode.FB_MSG_U_WIFI_LIST:
                Log.d(LOG_TAG, "onUplinkMsg: FB_MSG_U_WIFI_LIST received");

                Log.d(LOG_TAG, "onUplinkMsg: mAccessPointSSIDs = " +
                        Arrays.toString(Connect2bDialogFragment.mAccessPointSSIDs));
                Log.d(LOG_TAG, "onUplinkMsg:uplink_msg.accessPointSSIDs = " + Arrays.toString
                        (uplink_msg.accessPointSSIDs));

                // If the Connect2b dialog is open, its SSID list is refreshed in place. If it is
                // not open but the join dialog is, the join dialog is replaced. If neither is
                // showing, the list is dropped.
                if ((Connect2bDialogFragment.mAlertDialog != null) && Connect2bDialogFragment.mAlertDialog.isShowing()) {
                    Connect2bDialogFragment.mAccessPointSSIDs = uplink_msg.accessPointSSIDs;
                    Connect2bDialogFragment.updateViews2b(Connect2bDialogFragment.mAlertDialog.getContext(), false);
                } else {
                    // If the join dialog is showing, replace it with the Connect2b dialog
                    if (joinDialog != null && joinDialog.isShowing()) {
                        joinDialog.dismiss();
                        mWifiSettingsClicked = false;

                        Connect2bDialogFragment connect2bDialog = new MainActivity.Connect2bDialogFragment();
                        Connect2bDialogFragment.deviceType = wifiSetupDeviceType;
                        Connect2bDialogFragment.directConnect = directConnect;
                        connect2bDialog.setCancelable(false);
                        connect2bDialog.show(getSupportFragmentManager(), "Connect2bDialog");
                        Connect2bDialogFragment.mAccessPointSSIDs = uplink_msg.accessPointSSIDs;
                    }
                }
                break;
        }
    }

    private boolean isControllerAdded(int deviceId) {

        List<ControllersInformation.Device> devices = mControllersInformation.getDevices();
        for (int i = 0; i < devices.size(); i++) {
            // This is a linear scan over the account's devices, comparing ids as int values.
            if (devices.get(i).getId().intValue() == deviceId)
                return true;
        }
        return false;
    }

    private void checkForConnectedDevice() {

        // If the user is logged in and a device was connected, add it to the account
        if (mIsLoggedIn && mIntId != -1) {
            // Check the stored controller information
            if (isControllerAdded(mIntId))
                mIntId = -1;
            else {
                // Use the stored devicePin if there is one, otherwise ask the user for it
                int devicePin = mSharedpreferences.getInt("FB-" + mIntId + "pin", 0);
                // A stored PIN of 0 counts as no PIN, so the user is asked for it in a
                // DeviceAddDialog.
                if (devicePin != 0)
                    mFbMqtt.deviceAdd(mIntId, devicePin);
                else {
                    DeviceAddDialogFragment deviceAddDialog = new DeviceAddDialogFragment();
                    deviceAddDialog.display = true;
                    deviceAddDialog.show(getSupportFragmentManager(),
                            "DeviceAddDialog" + mIntId);
                }
                // mIntId is reset on both branches, so each connected device is handled only once.
                mIntId = -1;
            }
        }
    }

    private void logoutTasks() {
        // The in-memory credentials are kept only when saving is on. The stored credentials and
        // the save flag below are cleared in every case.
        if (!mSaveLoginInfo) {
            mPassword = null;
            mUsernameOrEmail = null;
        }
        mAccountInformation = null;
        mHistoryInformation.clear();
        mControllersInformation.getDevices().clear();
        mControllersInformation.getSortedDevices().clear();
        // Each adapter is notified after its data is cleared, so the home, controllers and history
        // lists redraw empty.
        mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
        mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
        mHistoryFragment.mHistoryRecyclerAdapter.notifyDataSetChanged();
        mIsLoggedIn = false;
        mIsEditingHistory = false;
        mSaveLoginInfo = false;
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("saveLoginInfo", false);
        editor.putString("usernameOrEmail", "");
        editor.putString("password", "");
        editor.apply();
        // The empty credentials are also passed to mFbMqtt.
        mFbMqtt.setUserCredentials("", "", "");
        // Selecting the account tab sends the user back to the login screen.
        mNavigation.setSelectedItemId(R.id.navigation_account);
    }

    private void closeTcpClient() {
        // A null client is skipped. The progress dialog is toggled whether or not a client
        // existed.
        if (mTcpClient != null)
            mTcpClient.close();

        mFbMqtt.toggleProgressDialog(true);
    }

    /*
     * Turns MQTT status messages into UI updates and reconnect attempts for the main activity.
     * addObserver builds one Observer that branches on each message's "name" field. The id and
     * wifi_scan messages fill shared state (mIntId, SSIDs), and a later versions message copies the
     * gathered SSIDs into Connect2bDialogFragment's static array, then refreshes or opens that dialog.
     * Name changes refresh both fragments' lists, disconnects show a dialog, and reconnect schedules a
     * delayed retry whose path depends on mFbMqtt.connectMode.
     */

	/**
	 * A deviceID of 0 selects the shared observable. Any other id must already have an entry in
	 * mConnectedDeviceObservables, or the get below returns null. mAlertDialog and fbt are used
	 * only by the versions branch.
	 */
	public void addObserver(final int deviceID, final AlertDialog mAlertDialog, final Boolean fbt){
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Every notification is cast to JSONObject. A message with no "name" throws
                // JSONException, which the catch below logs and drops.
                JSONObject jObject = (JSONObject) arg;
                try {
                    if (jObject.getString("name").equals("id")) {
                        if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                            mIntId =jObject.getInt("device_id");
                        }
                    } else if (jObject.getString("name").equals("wifi_scan")) {
                        if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                            SSIDs.add(jObject.getString("ssid"));
                            }
                    } else if(jObject.getString("name").equals("versions")){
						if(mAlertDialog != null && mAlertDialog.isShowing()) {
							int i;
							// The array is rebuilt each time at exactly SSIDs.size(). For example,
							// three scan results give a three-element array.
							Connect2bDialogFragment.mAccessPointSSIDs = new String[SSIDs.size()];
							 for(i = 0; i< SSIDs.size(); i++) {
								Connect2bDialogFragment.mAccessPointSSIDs[i] = SSIDs.get(i);
										}
                            Connect2bDialogFragment.updateViews2b(mAlertDialog.getContext(), fbt);
                        } else if (joinDialog != null && joinDialog.isShowing()) {
							joinDialog.dismiss();
							int i;
							mWifiSettingsClicked = false;
							Connect2bDialogFragment connect2bDialog = new Connect2bDialogFragment();
							connect2bDialog.deviceType = wifiSetupDeviceType;
							connect2bDialog.directConnect = directConnect;
							connect2bDialog.setCancelable(false);
							connect2bDialog.show(getSupportFragmentManager(), "Connect2bDialog");
							// The array is filled after show(), which only commits a fragment
							// transaction.
							Connect2bDialogFragment.mAccessPointSSIDs = new String[SSIDs.size()];
							for(i = 0; i< SSIDs.size(); i++) {
								Connect2bDialogFragment.mAccessPointSSIDs[i] = SSIDs.get(i);
							}
						}
                    }else if (jObject.getString("name").equals("name_changed")) {
                        if (mFbMqtt.connectMode.equals("Local Connect")) {
                            // Only in Local Connect is the matching device's name reloaded, from
                            // the preference key "DeviceName#" plus its id, with "" if the key is
                            // absent.
                            for (ControllersInformation.Device mDevice : mFbMqtt.mLocalDevices) {
                                if (mDevice.getId().equals(deviceID)) {
                                    mDevice.setName(mSharedpreferences.getString("DeviceName#" + mDevice.getId().toString(), ""));
                                }
                            }
                        }
                        // Both lists are refreshed in every mode, even when no local name was
                        // changed.
                        mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                        mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                    } else if (jObject.getString("name").equals("appDisconnected")) {
                        // isShowing keeps the dialog from being shown while the activity is not
                        // marked as showing.
                        if (mFbMqtt.connectMode.equals("Direct Connect") && isShowing) {
                            DisconnectedDialogFragment disconnectedDialogFragment = new DisconnectedDialogFragment();
							disconnectedDialogFragment.setCancelable(false);
                            disconnectedDialogFragment.show(getSupportFragmentManager(), "DisconnectedDialog");
                        }
                    } else if (jObject.getString("name").equals("reconnect")) {
                        if (mFbMqtt.connectMode.equals("Direct Connect")) {
                            // Each reconnect message creates its own Timer, and the retry fires
                            // once after 5000 ms; the timer then ends its thread.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                public void run() {
                                    // The mode is checked again when the timer fires, because it
                                    // may have changed during the delay.
                                    if (mFbMqtt.connectMode.equals("Direct Connect")) {
                                        // Direct Connect allows 5 retries, while the local path
                                        // below allows 3.
                                        mFbMqtt.mqttRetries = 5;
                                        mFbMqtt.mqttConnect("0", "0000", "1883", new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                // The reconnected message is published only if the
                                                // client ended up connected.
                                                if (mFbMqtt.pahoMqttClient.isConnected) {
                                                    mFbMqtt.publishReconnected(mFbMqtt.mqttMessageObservable);
                                                }
                                                return null;
                                            }
                                        });
                                    }
                                    timer.cancel();
                                } // end run method
                            }, 5000);
                        } else if (mFbMqtt.connectMode.equals("Local Connect")) {
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                public void run() {
                                    if (mFbMqtt.connectMode.equals("Local Connect")) {
                                        mFbMqtt.mqttRetries = 3;
                                        mFbMqtt.findLocalDevice(deviceID, new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                // The per-device client and observable are looked up
                                                // by the deviceID this observer was registered with.
                                                if (mFbMqtt.mConnectedDeviceClients.get(deviceID).isConnected) {
                                                    mFbMqtt.publishReconnected(mFbMqtt.mConnectedDeviceObservables.get(deviceID));
                                                }
                                                return null;
                                            }
                                        });
                                    }
                                    timer.cancel();
                                } // end run method
                            }, 5000);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } // update method
        };
        // The observer is registered on the observable selected by deviceID, so it only hears that
        // source's messages.
        if (deviceID == 0) mFbMqtt.mqttMessageObservable.addObserver(observer);
        else mFbMqtt.mConnectedDeviceObservables.get(deviceID).addObserver(observer);
    }
	
	/**
	 * Overrides back handling without calling super, so the back button never closes this
	 * activity.
	 */
	@Override
	public void onBackPressed() {  // back button does nothing
	}

    /*
     * Hosts the main screen and a Wi-Fi setup dialog that hands a chosen network's credentials to a
     * controller. The dialog lists SSIDs from its arguments and opens a password prompt when one is
     * tapped. WifiMsgSend then sends the credentials in the background, over the TCP client or as an
     * MQTT JSON message, waits, and polls the server until it answers. Results flow through
     * onPostExecute into updateViews3, which rewrites the dialog text and enables OK only on success.
     * Static fields hold the dialog, its adapter and the setup flags so static code and the activity
     * can reach them.
     */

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
                            // The callback is only unregistered while it is still registered;
                            // doInBackground may already have unregistered it after its wait.
                            if (activity.networkCallback != null) {
                                activity.connectivityManager.unregisterNetworkCallback(activity.networkCallback);
                                activity.networkCallback = null;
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
                            HtmlTextView mHtmlTextView = mAlertDialog.findViewById(R.id.dialog_connect_3_html_text_view);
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
                HtmlTextView mHtmlTextView = mAlertDialog.findViewById(R.id.dialog_connect_3_html_text_view);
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
                    // "ssid" : "Home", "key" : "pw"}; the values are quoted as JSON strings, so
                    // quotes and backslashes in them are escaped.
                    payload = String.format("{\"name\" : \"wifi\", \"mode\" : \"station\", \"ssid\" : %s, \"key\" : %s}", JSONObject.quote(mWifiName), JSONObject.quote(mWifiPassword));
                    try {
                        activity.mFbMqtt.pahoMqttClient.publishMessage(activity.mFbMqtt.pahoMqttClient.mqttAndroidClient, payload, 1);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "WifiMsgSend: Publish Failed");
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
                if (activity.networkCallback != null) {
                    // Unregistered before polling so the callback does not keep reacting to
                    // network changes during the reachability checks.
                    activity.connectivityManager.unregisterNetworkCallback(activity.networkCallback);
                    activity.networkCallback = null;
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
                HtmlTextView mHtmlTextView = mAlertDialog.findViewById(R.id.dialog_connect_3_html_text_view);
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

    //Dialog with help on connecting to the controller
    public static class ConnectHelpDialogFragment extends DialogFragment {
        public boolean directConnect;

        /**
         * Close replaces this help with a fresh, non-cancelable join prompt fixed to device type
         * "400" and the prompt's directConnect, returning the user to the wizard; this help is only
         * offered from a "400" prompt.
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
                            connect2DialogFragment.directConnect = directConnect;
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
                TextView textView = view.findViewById(R.id.dialog_connect_2_title);
                textView.setText(R.string.dialog_fbt_connect_2_heading);
            }

            // Takes the device ID from the tag
            HtmlTextView htmlTextView = view.findViewById(R.id.dialog_connect_2_html_text_view);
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
                ImageView imageView = view.findViewById(R.id.progress);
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
                    //stop polling for the access point
                    Connect2bDialogFragment.mSwitchTask.cancel(true);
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
                        connectHelpDialog.directConnect = directConnect;
                        connectHelpDialog.setCancelable(false);
                        connectHelpDialog.show(getActivity().getSupportFragmentManager(), "ConnectHelpDialog");
                    }
                });
            }
            // Stored on the activity before returning so other code can reach the prompt.
            activity.joinDialog = builder.create();
            // Passes the activity context; SwitchTask later casts it back to MainActivity in
            // onPostExecute, where it reads the device type from Connect2bDialogFragment.
            Connect2bDialogFragment.deviceType = deviceType;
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
                ImageView imageView = view.findViewById(R.id.progress);
                imageView.setImageResource(R.drawable.ap_mode_400_progress_bar_2);
            } else {
                builder.setTitle(getResources().getString(R.string.dialog_connect_title));
                if (deviceType.equals("fbt")) {
                    TextView textView = view.findViewById(R.id.dialog_connect_2_heading);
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
                    if (activity.networkCallback != null) {
                        activity.connectivityManager.unregisterNetworkCallback(activity.networkCallback);
                        activity.networkCallback = null;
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
                            TextView textView = mAlertDialog.findViewById(R.id.dialog_connect_2_heading);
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
                    URL url = new URL("http://" + FbNetwork.deviceApAddress + "/switch");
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
                if (activity == null) return;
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

            ProgressBar progressBar = mAlertDialog.findViewById(R.id.progress_bar);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            ImageView accessPointImage = mAlertDialog.findViewById(R.id.access_point_image);
            if (accessPointImage != null) {
                // In direct mode the image becomes a green check; otherwise the existing image is
                // just made visible.
                if (directConnect) {
                    accessPointImage.setImageResource(R.drawable.ap_mode_check_green);
                }
                accessPointImage.setVisibility(View.VISIBLE);
            }
            HtmlTextView htmlTextView2 = mAlertDialog.findViewById(R.id.dialog_connect_2b_html_text_view);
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

    /**
     * Help page for the 500 connect step. Closing it reopens the first 500 step instead of just
     * dismissing.
     */
    public static class ConnectHelpDialogFragment500 extends DialogFragment {
        public boolean directConnect;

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

            // Close builds a fresh Connect1DialogFragment500 with the directConnect of the step
            // that opened this help.
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // launch the previous dialog
                    Connect1DialogFragment500 frag = new Connect1DialogFragment500();
                    frag.directConnect = directConnect;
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
            String colorWifiButtonText = String.format("#%06x",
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
                            frag.directConnect = directConnect;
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
                                Log.i(LOG_TAG, "onClick: " + mWifiManager.isWifiEnabled());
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

    /*
     * Hosts a chain of nested dialog fragments that walk the user through adding and connecting a
     * device, plus two standalone dialogs: one that sends a numeric device id to FbMqtt.deviceRead,
     * and one that shows the server's terms page. Each wizard step builds its AlertDialog in
     * onCreateDialog and reads public flags the previous step set before calling show. On a button
     * press it opens the next fragment through the activity's support fragment manager and dismisses
     * itself. Steps reach back into the host by casting getActivity() to MainActivity, so they depend
     * on its ssid, mFbMqtt, mModeControl and connectToAccessPoint.
     */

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
                            EditText editText = getDialog().findViewById(R.id.edit_text_device_id);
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
                            // The activity must be a MainActivity with mFbMqtt set.
                            ((MainActivity)getActivity()).mFbMqtt.deviceRead(deviceId);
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
                    document.body().empty().append(containerDiv.toString());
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
                    mWebView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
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
                    String.format("#%06x", ContextCompat.getColor(dialogView.getContext(), R.color.wifi_setup_controller_button_text) & 0x00FFFFFF),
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
                    String.format("#%06x", ContextCompat.getColor(dialogView.getContext(), R.color.wifi_setup_controller_button_text) & 0x00FFFFFF),
                    "#" + Integer.toHexString(ContextCompat.getColor(dialogView.getContext(), R.color.colorPrimary) & 0x00FFFFFF)
            )));
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().dismiss();
                }
            });
            builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Setup200Wifi2DialogFragment setup200Wifi2DialogFragment = new Setup200Wifi2DialogFragment();
                    setup200Wifi2DialogFragment.setCancelable(false);
                    setup200Wifi2DialogFragment.show(getActivity().getSupportFragmentManager(), "Setup200Wifi2Dialog");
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
                        SetupFbtDialogFragment setupFbtDialogFragment = new SetupFbtDialogFragment();
                        setupFbtDialogFragment.setCancelable(false);
                        setupFbtDialogFragment.show(getActivity().getSupportFragmentManager(), "SetupFbtDialog");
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
                    String.format("#%06x", ContextCompat.getColor(dialogView.getContext(), R.color.wifi_setup_controller_button_text) & 0x00FFFFFF),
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
                            Log.i(LOG_TAG, "onClick: " + mWifiManager.isWifiEnabled());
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
                    String.format("#%06x", ContextCompat.getColor(dialogView.getContext(),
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
                            sn = Integer.parseInt(serialNumberString);
                            ((MainActivity) getActivity()).mFbMqtt.snSearch(null, sn);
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
