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

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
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
     */
    static int mHeaderImageCount;
    static boolean bleSetupPendingOnline;

    /**
     * Read for the "ConnectModesEnabled" key, which defaults to false. The key decides whether the
     * connect-mode bottom bar appears on the home tab and on the logged-out account tab.
     */
    SharedPreferences mSharedpreferences;
    SwipeRefreshLayout mSwipeRefreshLayout;
    CoordinatorLayout mCoordinatorLayout;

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
                            ControllersInformation.Device dummyDevice = mFbMqtt.mConnectedDevices.get(mLocalDevice.getId());
                            if (dummyDevice == null)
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
    LinearLayout mBottomLayout;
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
     */
    boolean mIsLoggedIn = false;
    boolean mIsEditingHistory = false;
    boolean mIsFirstLogin = false;
    boolean mDoCooksIndex = true;

    AccountInformation mAccountInformation;
    /**
     * Created eagerly so its list getters are never null; the lists they return are cleared and
     * refilled in place, which is what the adapters are notified about.
     */
    ControllersInformation mControllersInformation = new ControllersInformation();

    AlertDialog alarmDialog;

    boolean mWifiSettingsClicked = false;
    boolean isShowing = true;
    AlertDialog serialNumberDialog;
    AlertDialog joinDialog;
    public static AlertDialog mProgressDialog;
    List<String> mAskedToAdd = new ArrayList<>();
    FbMqtt mFbMqtt;

    // login information
    boolean mSaveLoginInfo = false;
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
    public ArrayList<String> SSIDs = new ArrayList<>();
    public String serverIp = "";
    public String devServerIp = "";

    /**
     * Static fields outlive any single activity instance; mIntId starts at -1 while mHwId and
     * mCookActivityToStart default to 0.
     */
    static int mIntId = -1;
    static int mHwId;
    static int mCookActivityToStart;

    /**
     * Static, so it is shared across instances along with the WiFi-setup check flag and counter
     * below.
     */
    static WifiManager mWifiManager;
    static boolean mCheckingIfWiFiSetupWorked;
    static int mCheckingIfWiFiSetupWorkedCount;

    boolean directConnect;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    String ssid;
    String wifiSetupDeviceType;
    /**
     * These are boxed types, initialised to 0 and false so that reading them unboxed does not fail
     * before they are first assigned.
     */
    Integer cloudConnectionFails = 0;
    Boolean switchingToDirectConnect = false;
    Boolean showingSwitchDialog = false;
    Boolean showingAlarmDialog = false;
    Boolean showingCameraPreview = false;

    /**
     * A separate list from the lists in mControllersInformation, starting empty.
     */
    List<ControllersInformation.Device> mHomeDevices = new ArrayList<>();

    /**
     * The TCP client is paired with the thread field below, and tcpTimedOut starts false.
     */
    TcpClient mTcpClient;
    Thread mTcpClientThread;
    boolean tcpTimedOut = false;
    boolean checkingQrCode = false;

}
