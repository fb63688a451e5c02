/*
 * Main screen logic that walks a controller through WiFi setup, reacts to bus events, scans QR
 * codes and resets state on logout or a server switch. WiFi setup joins the controller's open
 * access point, through a NetworkRequest on Android 10 and later or a WifiConfiguration below
 * that, then hands off to the Connect2b dialog. Methods marked @Subscribe receive error, data and
 * uplink events, refresh lists through mFbMqtt and move the setup dialogs forward. The camera path
 * is startCamera, then bindPreview, then the ML Kit scanner, which sends a serial number and PIN
 * to snSearch. Flags such as checkingQrCode, showingAlarmDialog, syncingControllerNames and mIntId
 * carry state between these callbacks.
 */
package com.melvivan.flameboss;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Image;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.squareup.otto.Subscribe;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    FbMqtt mFbMqtt;
    TcpClient mTcpClient;
    /**
     * configureWifi dereferences this manager without a check, so it has to be assigned before
     * that path runs.
     */
    @SuppressLint("StaticFieldLeak")
    static WifiManager mWifiManager;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * ssid and wifiSetupDeviceType have to be set before connectToAccessPoint, because both
     * connect paths read ssid and every Connect2b dialog opened here copies wifiSetupDeviceType.
     */
    String ssid, wifiSetupDeviceType;
    /**
     * When a WiFi list arrives while this dialog is showing, onUplinkMsg dismisses it and opens
     * the Connect2b dialog in its place.
     */
    AlertDialog joinDialog;
    /**
     * Only the uplink path passes this value on to Connect2b; wifiConfigured always passes false.
     */
    boolean directConnect;

    /**
     * onErrorEvent clears this on the first failed devicesIndex call, so a failure during the
     * setup check is handled only once.
     */
    static boolean mCheckingIfWiFiSetupWorked;

    /**
     * Holds the device id from the last start message; -1 means no device is waiting, and
     * checkForConnectedDevice sets it back to -1 after handling one.
     */
    static int mIntId;

    AlertDialog alarmDialog;

    AccountAfterLoginFragment mAccountAfterLoginFragment;
    AccountInformation mAccountInformation;
    ControllersFragment mControllersFragment;
    CoordinatorLayout mCoordinatorLayout;
    HistoryFragment mHistoryFragment;
    HomeFragment mHomeFragment;
    BottomNavigationView mNavigation;
    String mPassword;
    SharedPreferences mSharedpreferences;
    String mUsernameOrEmail;
    boolean mIsLoggedIn;
    boolean mIsEditingHistory;
    boolean mWifiSettingsClicked;
    List<HistoryInformation> mHistoryInformation;
    ControllersInformation mControllersInformation;
    boolean mSaveLoginInfo;
    boolean syncingControllerNames;
    /**
     * showAlarmDialog and dismissAlarmDialog unbox this value, so it must hold true or false
     * before either method runs.
     */
    Boolean showingAlarmDialog;
    Boolean showingCameraPreview;
    /**
     * This is set as soon as a frame yields a barcode, and later frames are dropped until it is
     * cleared by the QR error dialog's OK button or the camera cancel button.
     */
    boolean checkingQrCode;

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
        ConnectivityManager.NetworkCallback defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {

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
                                            // 6789, and snSearch(12345, 6789) is called, while
                                            // a:1-2-3 fails the hyphen check.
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

                                                    mFbMqtt.snSearch(serialNumber, devicePin);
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
            // Theme 1 is chosen while FbUI.BGEskin is set; otherwise theme 2 is chosen.
            themeUtils.changeToTheme(this, 1);
        }
        else {
            themeUtils.changeToTheme(this, 2);
        }
    }

    @Subscribe
    public void onUplinkMsg(FbMsg uplink_msg) {
        switch (uplink_msg.opcode) {
            case 32768: // FB_MSG_U_START
                Log.d(LOG_TAG, "onUplinkMsg: FB_MSG_U_START received");

                // Remember the device id for checkForConnectedDevice
                mIntId = uplink_msg.deviceId;

                SharedPreferences.Editor editor = mSharedpreferences.edit();
                // Save the devicePin so that the device can be added without entering the PIN
                editor.putInt("FB-" + String.valueOf(uplink_msg.deviceId) + "pin",
                        uplink_msg.devicePin);
                editor.apply();
                break;

            case 32856: // FB_MSG_U_WIFI_LIST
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

}
