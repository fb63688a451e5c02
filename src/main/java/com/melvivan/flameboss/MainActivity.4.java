package com.melvivan.flameboss;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;
import org.threeten.bp.ZonedDateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG;

    CoordinatorLayout mCoordinatorLayout;

    BottomNavigationView mNavigation;

    boolean mIsFirstLogin;

    // Server response values we need to carry over like username or auth_token.
    FbMqtt mFbMqtt;
    boolean mIsLoggedIn;

    static int mCookActivityToStart;
    boolean mDoCooksIndex;

    AccountInformation mAccountInformation;
    AccountAfterLoginFragment mAccountAfterLoginFragment;

    // Used for logging in.
    String mUsernameOrEmail;
    String mPassword;
    boolean mSaveLoginInfo;

    // Used for controllers since their names are stored in SharedPreferences.
    ControllersInformation mControllersInformation;
    boolean syncingControllerNames;

    SharedPreferences mSharedpreferences;

    AlertDialog serialNumberDialog;
    Boolean showingCameraPreview;
    boolean checkingQrCode;
    boolean isShowing;

    DialogFragment mDialog;
    BleConnFragment mBleConnFrag;
    ControllersFragment mControllersFragment;
    HistoryFragment mHistoryFragment;
    HomeFragment mHomeFragment;
    List<HistoryInformation> mHistoryInformation;

    // Used in MQTT call when we have to find the host.
    List<ControllersInformation.Device> mHomeDevices;

    // Used when checking if WiFi setup worked.
    static boolean mCheckingIfWiFiSetupWorked;
    static int mCheckingIfWiFiSetupWorkedCount;
    static int mIntId;
    static boolean bleSetupPendingOnline;

    String ssid;
    String wifiSetupDeviceType;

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

                    for (int i = 0; i < homeDevicesColl.size(); i++) {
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
                        objDataToPass.setActivityTitle(HistoryRecyclerAdapter.historyItemFormatter2(MainActivity.this, serverResponse.getMostRecentCook().getTitle(), String.valueOf(serverResponse.getMostRecentCook().getId()), serverResponse.getName()));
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
                        if (wifiSetupDeviceType.equals("200")) {
                            DialogFragment objSetup200Wifi = new Setup200WifiDialogFragment();
                            objSetup200Wifi.setCancelable(false);
                            objSetup200Wifi.show(getSupportFragmentManager(), "Setup200WifiDialog");
                        } else if (wifiSetupDeviceType.equals("500")) {
                            DialogFragment objConnect1_500 = new Connect1DialogFragment500();
                            objConnect1_500.setCancelable(false);
                            objConnect1_500.show(getSupportFragmentManager(), "Connect1Dialog");
                        } else if (wifiSetupDeviceType.equals("300")) {
                            DialogFragment objConnect1 = new Connect1DialogFragment();
                            objConnect1.setCancelable(false);
                            objConnect1.show(getSupportFragmentManager(), "Connect1Dialog");
                        } else if (wifiSetupDeviceType.equals("400")) {
                            DialogFragment objSetup400Wifi = new Setup400WifiDialogFragment();
                            objSetup400Wifi.setCancelable(false);
                            objSetup400Wifi.show(getSupportFragmentManager(), "Setup400WifiDialog");
                        } else if (wifiSetupDeviceType.equals("fbt")) {
                            DialogFragment objSetupFbt = new SetupFbtDialogFragment();
                            objSetupFbt.setCancelable(false);
                            objSetupFbt.show(getSupportFragmentManager(), "SetupFbtDialog");
                        } else if (wifiSetupDeviceType.equals("ble")) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 99);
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
}
