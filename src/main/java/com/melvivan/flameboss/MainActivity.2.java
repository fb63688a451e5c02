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
package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    FbMqtt mFbMqtt;
    /**
     * Counts taps on the header image while the history tab is selected; the fifth tap opens the
     * first developer dialog and the seventh opens the second. Cancelling the first dialog resets
     * it to 0.
     */
    static int mHeaderImageCount;
    /**
     * Taken from the application context at the end of onCreate rather than from this activity, so
     * the static reference does not hold on to an activity instance.
     */
    static WifiManager mWifiManager;
    CoordinatorLayout mCoordinatorLayout;
    ControllersInformation mControllersInformation;
    /**
     * Shared across the app through the class; onDestroy dismisses it when it is still set so the
     * dialog does not stay attached to a destroyed window.
     */
    public static AlertDialog mProgressDialog = null;

    SharedPreferences mSharedpreferences;
    String mUsernameOrEmail;
    String mPassword;
    boolean mSaveLoginInfo;
    RadioGroup mModeControl;
    TextView mSubtitle;
    LinearLayout mBottomLayout;
    boolean mIsLoggedIn;
    HomeFragment mHomeFragment;
    ControllersFragment mControllersFragment;
    HistoryFragment mHistoryFragment;
    AccountFragment mAccountFragment;
    AccountAfterLoginFragment mAccountAfterLoginFragment;
    AccountNoAccessFragment mAccountNoAccessFragment;
    BottomNavigationView mNavigation;
    Button mHelpButton;
    Menu mMenu;
    CollapsingToolbarLayout mCollapsingToolbarLayout;
    AppBarLayout mAppBarLayout;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Device id to open once the connection allows it; 0 means nothing is pending. checkForIntent
     * sets it and checkToStartCookActivity consumes it.
     */
    static int mCookActivityToStart;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener;

    public static class DevMenuDialogFragment1 extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final MainActivity activity = (MainActivity) getActivity();
            // Built without setCancelable here; the header click handler makes the dialog
            // non-cancelable after showing it, so only the two buttons close it. OK keeps the tap
            // count, so two more taps reach the second dialog at seven.
            builder.setTitle(getString(R.string.dialog_dev_menu_title))
                    .setMessage(getString(R.string.dialog_dev_menu_message))
                    .setPositiveButton(R.string.button_ok, new OkOnClickListener())
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Resetting to 0 means the user must tap five more times to see this
                            // dialog again.
                            mHeaderImageCount = 0;
                        }
                    });
            return builder.create();
        }

        private class OkOnClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }
    }

    public static class ConnectModeHelpDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Shows a static help layout about the connection modes; the OK button only closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            // Pass null as the parent view because its going in the dialog layout
            builder.setView(inflater.inflate(R.layout.connect_help, null))
                    .setPositiveButton(R.string.button_ok, new OkOnClickListener());
            return builder.create();
        }
        private class OkOnClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }
    }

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
        mCoordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator_layout);
        mNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        // The listener field is assigned nowhere in this class, so whatever it holds at this point
        // is what the navigation view receives.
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
        showFragment(0);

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
        mSharedpreferences = getSharedPreferences("prefs", 0);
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
            final Snackbar switchedToDevServerNotification = Snackbar.make(mCoordinatorLayout, R.string.snackbar_switched_to_dev_server, Snackbar.LENGTH_LONG);
            switchedToDevServerNotification.show();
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
                int cookId = Integer.parseInt(extras.getString("id"));
                if (cookId != 0) mCookActivityToStart = cookId;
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

    /**
     * Reset to null at the start of each direct connect switch.
     */
    String ssid;
    /**
     * True from the start of a direct connect switch until the next checked-change event on the
     * mode group, which clears it instead of acting.
     */
    Boolean switchingToDirectConnect;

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
    private void showFragment(int mNavigationItemId) {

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

        switch (mNavigationItemId) {
            case 0:
                //Show nothing
                break;
            case 1:
                transaction.show(mHomeFragment); //navigation_home
                break;
            case 2:
                transaction.show(mControllersFragment); //navigation_controllers
                break;
            case 3:
                transaction.show(mHistoryFragment); //navigation_history
                break;
            case 4:
                transaction.show(mAccountFragment); //navigation_account
                break;
            case 5:
                transaction.show(mAccountAfterLoginFragment); //navigation_after_login
                break;
            case 6:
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

}
