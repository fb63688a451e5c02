/*
 * Connects the app to controller devices in three ways and to a REST backend. Cloud mode talks to
 * a broker over MQTT, local mode reaches controllers found by network service discovery, and
 * direct mode reaches a controller's own access point. Incoming MQTT JSON messages are dispatched
 * by their name field into Device settings and CookData sample lists, saved to SharedPreferences,
 * mirrored into the App object and forwarded to MessageObservable observers. Setter methods branch
 * on connectMode: cloud enqueues a Retrofit call whose request tag carries a name for MyCallback,
 * while local and direct publish JSON commands. Every connect method first calls disconnect(), and
 * retries, reconnects and delayed connects run later on Timer threads.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melvivan.flameboss.ControllersInformation.Config;
import com.melvivan.flameboss.ControllersInformation.Device;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds all connection and account state for one activity. MyCallback casts mContext to
 * AppCompatActivity, so the context passed in must be one, and error snackbars attach to mView.
 */
public class FbMqtt {
    private static final String LOG_TAG = "FbMqtt";
    /**
     * Selects the transport for device commands. Setters compare it against the exact strings
     * "Cloud Connect", "Local Connect" and "Direct Connect", so any other value makes those
     * setters do nothing.
     */
    public String connectMode;
    /**
     * Counter appended to local and direct MQTT client ids. It is raised on each attempt, so
     * successive connections end in -0, -1, -2 and never share an id.
     */
    public Integer clientID;
    private Context mContext;
    private View mView;
    /**
     * Holds the one-second delayed cloud connect; disconnect() cancels it only while
     * waitingToConnect is true.
     */
    private Timer mCloudConnectTimer;
    private boolean mCelsius;
    private int mId;
    private int mDeviceId;
    private Integer mLocalAccess;
    private String mSsid;
    private String mKey;
    private int mSound;
    private String mDeviceName;
    public String mDeviceIDStr;
    public String mPin;
    private int mCookId;
    private int mDevicePin;
    private String mCookTitle;
    private boolean mPrivacy;
    private String mUserId;
    private String mUsername = "";
    private String mAuthToken = "";
    private int mEn;
    private int mRangeTdc;
    private int mMode;
    private int mTempTdc;
    private int mWarmTdc;
    private String mEmail;
    private String mPassword;
    private boolean mTextsEnabled;
    private String mPhone;
    private String mPhoneConfirmation;
    private String mApnToken;
    private String mProbeName0;
    private String mProbeName1;
    private String mProbeName2;
    private String mProbeName3;
    private AppCompatActivity mActivity;
    private int mIndex;
    /**
     * Read only when a MyCallback is constructed, so toggling it affects requests started
     * afterwards, not ones already in flight.
     */
    private boolean mProgressDialogEnabled = true;
    /**
     * Set while a cloud connect is pending so that a second mqttCloudConnect call returns at once.
     * It is cleared on connect, on loss and by disconnect().
     */
    public boolean isConnecting;
    /**
     * Set by the first device_id message on a direct connection. A later device_id then marks the
     * device unauthorized instead of retrying with a saved pin.
     */
    public boolean mqttAuthenticated;
    /**
     * Set true only when a direct connection is lost with no retries left, just before its
     * completion runs.
     */
    public boolean fbProtocol;
    /**
     * Remaining automatic retries for local and direct connections, decremented on each retry.
     * Callers set it before connecting, because it starts at 0.
     */
    public Integer mqttRetries;
    /**
     * True while a cloud reconnect task waits on mReconnectTimer, so disconnect() knows there is a
     * timer to cancel.
     */
    private boolean reconnecting = false;
    private boolean waitingToConnect = false;
    SharedPreferences mSharedpreferences;
    public boolean BGEskin;
    /**
     * Cancelled when a service resolves or discovery stops. A cancelled java.util.Timer discards
     * its pending tasks and cannot schedule new ones.
     */
    public Timer timeoutTimer;


    //Zero Conf
    public NsdManager mNsdManager;
    public NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Resolved services, with at most one entry per service name, because each new resolve
     * replaces the entry that has the same name.
     */
    public ArrayList<NsdServiceInfo> mServices = new ArrayList<>();
    /**
     * One Device per discovered controller id, built from the resolved service name with default
     * settings.
     */
    public ArrayList<Device> mLocalDevices = new ArrayList<>();
    /**
     * Per-device state for local connections, all keyed by the numeric device id. The App object
     * receives references to these same SparseArrays, so changes here are visible there.
     */
    public SparseArray<PahoMqttClient> mConnectedDeviceClients = new SparseArray<>();
    public SparseArray<MessageObservable> mConnectedDeviceObservables = new SparseArray<>();
    public SparseArray<Device> mConnectedDevices = new SparseArray<>();
    /**
     * Seconds to add to a device's timestamps to reach phone time, keyed by device id.
     */
    public SparseArray<Long> mTimeOffset = new SparseArray<>();
    public SparseArray<CookData> mConnectedDeviceData = new SparseArray<>();
    /**
     * Becomes true for a device id when that device sends device_id over local MQTT; key 0 stands
     * for the direct connection.
     */
    public SparseArray<Boolean> unAuthorized = new SparseArray<>();

    /**
     * The single device of a direct connection. Each id message replaces it, and a lost connection
     * clears it.
     */
    public ControllersInformation.Device connectedDevice;
    /**
     * Static, so once uuid() has loaded or generated the install id, every instance shares it.
     */
    private static String uniqueID = null;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Client for the direct or cloud connection; local connections use mConnectedDeviceClients
     * instead.
     */
    public PahoMqttClient pahoMqttClient;
    /**
     * Sample history and probe names for the direct connection. saveCookData(0) and getCookData(0)
     * work on it.
     */
    public CookData mCookData;
    /**
     * Observers for direct and cloud messages. Cloud connect creates a fresh one, and connection
     * loss may drop it.
     */
    public MessageObservable mqttMessageObservable;

    /**
     * Starts in cloud mode with no retries and a fresh client-id counter. All stored settings come
     * from the private preferences file "prefs".
     */
    public FbMqtt(Context context, View view, AppCompatActivity activity) {
        connectMode = "Cloud Connect";
        clientID = 0;
        mqttAuthenticated = false;
        mqttRetries = 0;
        mContext = context;
        mView = view;
        mActivity = activity;
        mSharedpreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        timeoutTimer = new Timer();
    }

    public boolean getCelsius() {
        return mCelsius;
    }

    public int getId() {
        return mId;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public Integer getLocalAccess() {
        return mLocalAccess;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getKey() {
        return mKey;
    }

    public int getSound() {
        return mSound;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public int getDevicePin() {
        return mDevicePin;
    }

    public String getCookTitle() {
        return mCookTitle;
    }

    public boolean getPrivacy() {
        return mPrivacy;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public int getEn() {
        return mEn;
    }

    public int getRangeTdc() {
        return mRangeTdc;
    }

    public int getTempTdc() {
        return mTempTdc;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getMode() {
        return mMode;
    }

    public int getWarmTdc() {
        return mWarmTdc;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isTextsEnabled() {
        return mTextsEnabled;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getPhoneConfirmation() {
        return mPhoneConfirmation;
    }

    public String getApnToken() {
        return mApnToken;
    }

    /**
     * Joins the base from FbNetwork with the API path. The result ends in a slash, which Retrofit
     * requires of a base URL.
     */
    public String getServerUrl() {
        return FbNetwork.getServerUrl() + "/api/v4/";
    }

    public int getCookId() {
        return mCookId;
    }

    public String getProbeName0() {
        return mProbeName0;
    }

    public String getProbeName1() {
        return mProbeName1;
    }

    public String getProbeName2() {
        return mProbeName2;
    }

    public String getProbeName3() {
        return mProbeName3;
    }

    // User credentials
    public void setUserCredentials(String userId, String username, String authToken) {
        mUserId = userId;
        mUsername = username;
        mAuthToken = authToken;
    }

    // getInterface() must be called every time a new Call is generated
    public Interface getInterface() {
        // Every request gets the app id header. The interceptor reads FbUI.BGEskin at send time,
        // not at build time, to decide whether to add the partner header.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder()
                                .header("X-API-APP-ID", "YOUR_API_APP_ID");
                        if (FbUI.BGEskin) {
                            builder.header("X-API-PARTNER-ID", "1");
                        }
                        Request newRequest = builder.build();
                        return chain.proceed(newRequest);
                    }
                })
                .addInterceptor(new HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build();

        // Each request is tagged with a one-element Object array. The array is shared by
        // reference, so a name the caller writes into slot 0 after creating the Call is the name
        // MyCallback.onResponse reads back from call.request().tag().
        return new Retrofit.Builder()
                .client(okHttpClient)
                .callFactory(new okhttp3.Call.Factory() {
                    @Override
                    public okhttp3.Call newCall(Request request) {
                        request = request.newBuilder().tag(new Object[] {null} ).build();

                        // The tag slot holds the call until the caller replaces it with the request name
                        okhttp3.Call finalCall = okHttpClient.newCall( request );
                        ((Object[]) request.tag())[0] = finalCall;

                        return finalCall;
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getServerUrl())
                .build()
                .create(Interface.class);
    }

    /**
     * Clears the found services and devices and builds a discovery listener, but does not start
     * discovery. Callers then pass mDiscoveryListener to discoverServices, as connectionLost does.
     * Services of the controller's type are resolved when found and removed from both lists when
     * lost.
     */
    public void initializeDiscoveryListener(){
        mServices.clear();
        mLocalDevices.clear();
        mNsdManager = (NsdManager)mContext.getApplicationContext().getSystemService(Context.NSD_SERVICE);

        mDiscoveryListener = new NsdManager.DiscoveryListener(){

            @Override
            public void onDiscoveryStarted(String regType){
                Log.d(LOG_TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service){
                Log.d(LOG_TAG, "Service discovery success " + service);
                // Only the controller's service type is resolved. Each resolve gets a new
                // listener, because NsdManager rejects a listener that is already in use.
                if (service.getServiceType().equals("_flameboss._tcp.")) {
                    mNsdManager.resolveService(service, initializeResolveListener());
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service){
                if (service.getServiceType().equals("_flameboss._tcp.")){
                    Log.e(LOG_TAG, "service lost: " + service);
                    String serviceName = service.getServiceName();
                    // Service names are expected in prefix-id form. For example "abc-1234" yields
                    // device id 1234, which is matched against the Device ids in mLocalDevices.
                    Integer deviceId = Integer.valueOf(serviceName.split("-")[1]);
                    Iterator nsditer = mServices.iterator();
                    Iterator devIter = mLocalDevices.iterator();
                    // Each removal goes through the list rather than the iterator and is followed
                    // at once by break, so the iterator is never advanced after the list changes.
                    while (nsditer.hasNext()) {
                        NsdServiceInfo serviceInner = (NsdServiceInfo) nsditer.next();
                        if (serviceInner.getServiceName().equals(serviceName)) {
                            mServices.remove(serviceInner);
                            break;
                        }
                    }
                    while (devIter.hasNext()) {
                        Device deviceInner = (Device) devIter.next();
                        if(deviceInner.getId().equals(deviceId)){
                            mLocalDevices.remove(deviceInner);
                            break;
                        }
                    }
                }
            }
            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(LOG_TAG, "Discovery stopped: " + serviceType);
                // Stopping discovery also cancels the pending timeout, since nothing more will be
                // found.
                timeoutTimer.cancel();
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(LOG_TAG, "Discovery failed: Error code:" + errorCode);
                // On either failure the manager is stopped and set to null. The null value also
                // turns off the resolve retry in onResolveFailed and the rediscovery branch in
                // connectionLost, which both check it.
                mNsdManager.stopServiceDiscovery(this);
                mNsdManager = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(LOG_TAG, "Discovery failed: Error code:" + errorCode);
                mNsdManager.stopServiceDiscovery(this);
                mNsdManager = null;
            }

        };
    }

    /**
     * Builds a single-use resolve listener. If a resolve is rejected as already active, it is
     * retried at once with a fresh listener, as long as a manager still exists; other errors are
     * dropped. On success it replaces any service with the same name and adds a default Device
     * only for a name not seen before.
     */
    public NsdManager.ResolveListener initializeResolveListener() {
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && mNsdManager != null){
                    mNsdManager.resolveService(serviceInfo, initializeResolveListener());
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d(LOG_TAG, "Resolve Succeeded. " + serviceInfo);
                // A resolved service ends the wait, so the timeout timer is cancelled.
                timeoutTimer.cancel();

                boolean replaced = false;
                Iterator mServicesIter = mServices.iterator();
                while (mServicesIter.hasNext()) {
                    NsdServiceInfo serviceInner = (NsdServiceInfo) mServicesIter.next();
                    if (serviceInner.getServiceName().equals(serviceInfo.getServiceName())) {
                        mServices.remove(serviceInner);
                        replaced = true;
                        break;
                    }
                }
                mServices.add(serviceInfo);

                // A replaced name keeps its existing Device, so resolving a controller again does
                // not duplicate it. A new device gets its saved name or an empty string, sound 0
                // and hw id 0.
                if(!replaced) {
                    Device device = new Device();
                    device.setId(Integer.valueOf(serviceInfo.getServiceName().split("-")[1]));
                    device.setName(mSharedpreferences.getString("DeviceName#" + device.getId().toString(), ""));
                    device.setConfig(new Config());
                    device.getConfig().setSound(0);
                    device.setHwId(0);
                    mLocalDevices.add(device);
                }
            }
        };
    }

    /**
     * Polls the resolved services for up to 30000 ms, blocking the calling thread, until one whose
     * id part equals deviceId appears. Each match clears the unauthorized flag and starts a
     * SwitchTask, which requests the device's switch URL and then calls connectToLocalDevice. If
     * nothing matches in time, completion runs directly.
     */
    public void findLocalDevice(Integer deviceId, Callable<Void> completion) {
        Date startDate = new Date();
        boolean found = false;
        while(!found && (new Date().getTime() - startDate.getTime() <= 30000)){
            // Iterates over a clone, so additions and removals made by the discovery callbacks
            // during the loop cannot break the iteration.
            for (final NsdServiceInfo serv : (ArrayList<NsdServiceInfo>) mServices.clone() ) {
                if (serv.getServiceName().split("-")[1].equals(String.valueOf(deviceId))) {
                    unAuthorized.put(deviceId, false);
                    Callable<Void> mqttCallback = new Callable<Void>() {
                        public Void call() throws Exception {
                            connectToLocalDevice(deviceId, completion, serv);
                            return null;
                        }
                    };
                    new SwitchTask().execute(serv.getHost().toString().split(":")[0], mqttCallback);
                    found = true;
                }
            }
        }
        if (!found){
            Log.e(LOG_TAG, "Device not detected");
            try {
                completion.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any local client for this device and connects over MQTT to the resolved host on
     * port 1883, using a per-attempt client id and the pin saved for the device. The callback
     * subscribes to every topic, turns incoming JSON into state under this device id, and on loss
     * chooses between rediscovery, a retry after 10 s, or handing control back through completion.
     */
    public void connectToLocalDevice(Integer deviceId, Callable<Void> completion, NsdServiceInfo serv) {
        // For process id 4321 and counter 3 the id ends in -4321-3. The counter rises before the
        // connect, so a retry gets a new id.
        String clientId = "fb-and-5.2.2-" + String.valueOf(android.os.Process.myPid()) + "-" + clientID.toString();
        clientID = clientID + 1;
        // Tears down any direct or cloud connection and its pending timers first. Other local
        // device clients keep running.
        disconnect();
        // Any earlier client for this device is deleted before the new one is stored, so the map
        // holds at most one client per device id.
        if (mConnectedDeviceClients.get(deviceId) != null) {
            mConnectedDeviceClients.get(deviceId).delete();
        }
        mConnectedDeviceClients.put(deviceId, new PahoMqttClient());
        mConnectedDeviceClients.get(deviceId).deviceId = String.valueOf(deviceId);
        ((App) mContext.getApplicationContext()).connectedDeviceClients = mConnectedDeviceClients;

        // State for this one attempt: timeOffset converts device seconds to phone seconds, success
        // marks a completed subscribe, and completionCalled limits the local_access branch to a
        // single completion call.
        MqttCallbackExtended callback = new MqttCallbackExtended() {
            private long timeOffset = 0;
            boolean success = false;
            boolean completionCalled = false;

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                try {
                    // Subscribing to "#" receives every topic the device publishes. Only a
                    // successful subscribe makes a later loss count as the drop of a working link.
                    mConnectedDeviceClients.get(deviceId).subscribe(mConnectedDeviceClients.get(deviceId).mqttAndroidClient, "#", 1);
                    success = true;
                } catch (MqttException e) {
                    Log.e(LOG_TAG, "Subscribe Failed #");
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.e(LOG_TAG, "Local Connection Lost");
                // A loss after a successful subscribe means a working link dropped. Observers get
                // appDisconnected, and every per-device entry, both here and in App, is removed so
                // that a reconnect starts clean.
                if (mConnectedDeviceObservables.get(deviceId) != null && success) {
                    publishDisconnected(mConnectedDeviceObservables.get(deviceId));
                    mConnectedDevices.delete(deviceId);
                    mConnectedDeviceData.delete(deviceId);
                    mConnectedDeviceClients.get(deviceId).delete();
                    mConnectedDeviceClients.delete(deviceId);
                    ((App) mContext.getApplicationContext()).connectedDeviceData.delete(deviceId);
                    ((App) mContext.getApplicationContext()).connectedDevices.delete(deviceId);
                    ((App) mContext.getApplicationContext()).connectedDeviceClients.delete(deviceId);
                    System.gc();
                } else if (cause != null &&
                        (cause.toString().equals("MqttException (0) - java.net.SocketTimeoutException: connect timed out") ||
                                cause.toString().equals("Failure MqttException (0) - java.net.NoRouteToHostException: No route to host")) &&
                                mNsdManager != null) {
                    // A connect timeout or no-route failure, matched by exact exception text,
                    // restarts discovery. The manager is stopped and nulled now; after 3000 ms, on
                    // the timer thread, a new listener is built, discovery restarts and the device
                    // is searched for again with the same completion.
                    mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                    mNsdManager = null;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            initializeDiscoveryListener();
                            mNsdManager.discoverServices(
                                    "_flameboss._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
                            findLocalDevice(deviceId, completion);
                        }
                    }, 3000);
                } else if(unAuthorized.get(deviceId)){
                    try{
                        completion.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mqttRetries > 0){
                    // Each retry uses one of mqttRetries and waits 10000 ms. With mqttRetries at
                    // 2, a failing device is tried three times in all, and the third loss falls
                    // through to completion.
                    mqttRetries--;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            connectToLocalDevice(deviceId, completion, serv);
                        }
                    }, 10000);
                } else {
                    try{
                        completion.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) { }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                Log.d(LOG_TAG, "Local Message Arrived: " + mqttMessage.toString());
                // Every payload must be a JSON object with a name field; parse errors propagate
                // out of messageArrived. The name picks the branch that updates state, and every
                // message reaches this device's observers at the end.
                JSONObject jsonObject = new JSONObject(mqttMessage.toString());
                if (jsonObject.getString("name").equals("time")) {
                    Integer epochSec = jsonObject.getInt("epoch");
                    // timeOffset is phone seconds minus device epoch. With phone time 1000100 and
                    // epoch 1000000 it is 100, and later temps samples add it to their sec.
                    long timeSec = new Date().getTime() / 1000;
                    timeOffset = timeSec - epochSec;
                    mTimeOffset.put(deviceId, timeOffset);
                } else if (jsonObject.getString("name").equals("id")) {
                    // The id message sets up the device: it reuses or creates the observable,
                    // replaces the Device, applies any saved name, sets sound and probe count from
                    // the hw id, loads saved cook data and stores the reported pin.
                    if(mConnectedDeviceObservables.get(deviceId) == null) {
                        try {
                            mConnectedDeviceObservables.put(deviceId, new MessageObservable());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    (( App ) mContext.getApplicationContext()).connectedDeviceObservables = mConnectedDeviceObservables;
                    mConnectedDevices.put(deviceId, new Device());
                    (( App ) mContext.getApplicationContext()).connectedDevices = mConnectedDevices;
                    mConnectedDevices.get(deviceId).setId(deviceId);
                    String controllerName = mSharedpreferences.getString("DeviceName#" + deviceId.toString(), "");
                    if (!controllerName.equals("")) {
                        mConnectedDevices.get(deviceId).setName(controllerName);
                    }
                    mConnectedDevices.get(deviceId).setHwId(jsonObject.getInt("hw_id"));
                    // Hardware ids 4 and 8 get sound 0. Ids 2, 5, 7 and 8 get 3 probes, and every
                    // other id gets 1.
                    if(mConnectedDevices.get(deviceId).getHwId() == 4 || mConnectedDevices.get(deviceId).getHwId() == 8) {
                        mConnectedDevices.get(deviceId).getConfig().setSound(0);
                    }
                    if(mConnectedDevices.get(deviceId).getHwId() == 7 || mConnectedDevices.get(deviceId).getHwId() == 5 || mConnectedDevices.get(deviceId).getHwId() == 8 || mConnectedDevices.get(deviceId).getHwId() == 2) {
                        mConnectedDevices.get(deviceId).setProbes(3);
                    } else {
                        mConnectedDevices.get(deviceId).setProbes(1);
                    }
                    // Creates this device's CookData, so that later temps and mtemps messages have
                    // a list to append to.
                    getCookData(deviceId);
                    SharedPreferences.Editor editor = mSharedpreferences.edit();
                    // The pin saved here under FB-<id>pin is what connectToLocalDevice passes on
                    // this device's next connection.
                    editor.putInt("FB-"+ String.valueOf(deviceId) + "pin", jsonObject.getInt("pin"));
                    editor.apply();
                } else if (jsonObject.getString("name").equals("set_temp_limits")) {
                    // Limits, set point, alarms, sound and access all write into the Device made
                    // by the id message, so they need that message to have come first.
                    mConnectedDevices.get(deviceId).setMinSetTempTdc(jsonObject.getInt("min"));
                    mConnectedDevices.get(deviceId).setMaxSetTempTdc(jsonObject.getInt("max"));
                } else if (jsonObject.getString("name").equals("set_temp")) {
                    mConnectedDevices.get(deviceId).getConfig().setSetTempTdC(jsonObject.getInt("value"));
                } else if (jsonObject.getString("name").equals("meat_alarm")) {
                    Integer sensor = jsonObject.getInt("sensor");
                    String action = jsonObject.getString("action");
                    // fbt hardware uses sensors 0 to 3 with on/off actions and min/max limits,
                    // each also written to preferences as <id>fbtMeatAlarmActions<n>,
                    // <id>MeatAlarmMinTdc<n> and <id>MeatAlarmMaxTdc<n>. Other hardware maps
                    // sensors 1 to 3 to slots 0 to 2, with off, on and keep_warm stored as 0, 1
                    // and 2 plus one shared warm temperature. For example, sensor 2 with keep_warm
                    // sets setMeatAlarmActions1(2).
                    if (mConnectedDevices.get(deviceId).getHwId().equals(ControllersInformation.fbtId)) {
                        SharedPreferences.Editor editor = mSharedpreferences.edit();
                        if (sensor.equals(0)) {
                            if (action.equals("off")) {
                                mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions0(0);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions0", 0);
                            } else if (action.equals("on")) {
                                mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions0(1);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions0", 1);
                            }
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmMinTdc0(jsonObject.getInt("min"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMinTdc0", jsonObject.getInt("min"));
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmMaxTdc0(jsonObject.getInt("max"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMaxTdc0", jsonObject.getInt("max"));
                        }
                        if (sensor.equals(1)) {
                            if (action.equals("off")) {
                                mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions1(0);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions1", 0);
                            } else if (action.equals("on")) {
                                mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions1(1);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions1", 1);
                            }
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmMinTdc1(jsonObject.getInt("min"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMinTdc1", jsonObject.getInt("min"));
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmMaxTdc1(jsonObject.getInt("max"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMaxTdc1", jsonObject.getInt("max"));
                        } else if (sensor.equals(2)) {
                            if (action.equals("off")) {
                                mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions2(0);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions2", 0);
                            } else if (action.equals("on")) {
                                mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions2(1);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions2", 1);
                            }
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmMinTdc2(jsonObject.getInt("min"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMinTdc2", jsonObject.getInt("min"));
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmMaxTdc2(jsonObject.getInt("max"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMaxTdc2", jsonObject.getInt("max"));
                        } else if (sensor.equals(3)) {
                            if (action.equals("off")) {
                                mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions3(0);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions3", 0);
                            } else if (action.equals("on")) {
                                mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions3(1);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions3", 1);
                            }
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmMinTdc3(jsonObject.getInt("min"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMinTdc3", jsonObject.getInt("min"));
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmMaxTdc3(jsonObject.getInt("max"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMaxTdc3", jsonObject.getInt("max"));
                        }
                        // A single editor collects every key written for this message and applies
                        // them together.
                        editor.apply();
                    } else {
                        if (sensor.equals(1)) {
                            if (action.equals("off")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions0(0);
                            } else if (action.equals("on")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions0(1);
                            } else if (action.equals("keep_warm")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions0(2);
                            }
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmTempsTdc0(jsonObject.getInt("done_temp"));
                        }
                        else if (sensor.equals(2)) {
                            if (action.equals("off")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions1(0);
                            } else if (action.equals("on")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions1(1);
                            } else if (action.equals("keep_warm")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions1(2);
                            }
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmTempsTdc1(jsonObject.getInt("done_temp"));
                        } else if (sensor.equals(3)) {
                            if (action.equals("off")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions2(0);
                            } else if (action.equals("on")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions2(1);
                            } else if (action.equals("keep_warm")) {
                                mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions2(2);
                            }
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmTempsTdc2(jsonObject.getInt("done_temp"));
                        }
                        mConnectedDevices.get(deviceId).getConfig().setMeatAlarmWarmTdc(jsonObject.getInt("warm_temp"));
                    }
                } else if (jsonObject.getString("name").equals("pit_alarm")) {
                    if (jsonObject.getBoolean("enabled")) {
                        mConnectedDevices.get(deviceId).getConfig().setPitAlarmEn(1);
                    } else {
                        mConnectedDevices.get(deviceId).getConfig().setPitAlarmEn(0);
                    }
                    mConnectedDevices.get(deviceId).getConfig().setPitAlarmRangeTdc(jsonObject.getInt("range"));
                } else if (jsonObject.getString("name").equals("local_access")) {
                    if (jsonObject.getString("value").equals("authenticated")) {
                        mConnectedDevices.get(deviceId).setLocalAccess(1);
                    } else {
                        mConnectedDevices.get(deviceId).setLocalAccess(0);
                    }
                    // Completion runs on the first local_access message only; later ones just
                    // update the Device's access value.
                    if (!completionCalled) {
                        completion.call();
                        completionCalled = true;
                    }
                } else if (jsonObject.getString("name").equals("meat_alarm_triggered")) {
                    Integer sensor = jsonObject.getInt("sensor");
                    // A triggered alarm resets that sensor's action to 0, using the same
                    // sensor-to-slot numbering as meat_alarm. Only fbt hardware also persists the
                    // reset.
                    if (mConnectedDevices.get(deviceId).getHwId().equals(ControllersInformation.fbtId)) {
                        SharedPreferences.Editor editor = mSharedpreferences.edit();
                        if (sensor.equals(0)) {
                            mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions0(0);
                            editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions0", 0);
                        } else if (sensor.equals(1)) {
                            mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions1(0);
                            editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions1", 0);
                        } else if (sensor.equals(2)) {
                            mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions2(0);
                            editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions2", 0);
                        } else if (sensor.equals(3)) {
                            mConnectedDevices.get(deviceId).getConfig().setFbtMeatAlarmActions3(0);
                            editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions3", 0);
                        }
                        editor.apply();
                    } else {
                        if (sensor.equals(1)) {
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions0(0);
                        } else if (sensor.equals(2)) {
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions1(0);
                        } else if (sensor.equals(3)) {
                            mConnectedDevices.get(deviceId).getConfig().setMeatAlarmActions2(0);
                        }
                    }
                } else if (jsonObject.getString("name").equals("sound")) {
                    // off, chirps and alarms map to 0, 1 and 2; any other string is stored as -1.
                    String soundStr;
                    Integer sound = -1;
                    soundStr = jsonObject.getString("config");
                    if(soundStr.equals("off")) {
                        sound = 0;
                    } else if(soundStr.equals("chirps")) {
                        sound = 1;
                    } else if(soundStr.equals("alarms")) {
                        sound = 2;
                    }
                    mConnectedDevices.get(deviceId).getConfig().setSound(sound);
                } else if (jsonObject.getString("name").equals("device_id")) {
                    // device_id means the device rejected this client. success is cleared and the
                    // device is marked unauthorized before disconnecting, so connectionLost takes
                    // the unauthorized branch and calls completion.
                    success = false;
                    unAuthorized.put(deviceId, true);
                    mConnectedDeviceClients.get(deviceId).disconnect(mConnectedDeviceClients.get(deviceId).mqttAndroidClient);
                } else if (jsonObject.getString("name").equals("temps")) {
                    // The temps array holds the pit value followed by three meat values. For
                    // example [225,140,150,160] gives pit 225 and meats 140, 150 and 160. The
                    // entire history is rewritten to preferences after each sample.
                    List<CookData.Datum> data = mConnectedDeviceData.get(deviceId).getData();
                    CookData.Datum d = new CookData.Datum();
                    d.setSec((int) (jsonObject.getInt("sec") + timeOffset));
                    d.setSetTemp(jsonObject.getInt("set_temp"));
                    JSONArray jsArr = jsonObject.getJSONArray("temps");
                    d.setPitTemp(jsArr.getInt(0));
                    List<Integer> meatTemps = new ArrayList<>();
                    meatTemps.add(jsArr.getInt(1));
                    meatTemps.add(jsArr.getInt(2));
                    meatTemps.add(jsArr.getInt(3));
                    d.setMeatTemps( meatTemps );
                    d.setFanDc(jsonObject.getInt("blower"));
                    data.add(d);
                    saveCookData(deviceId);
                } else if (jsonObject.getString("name").equals("mtemps")) {
                    // Each mtemps row is [sec, set, pit, meat1, meat2, meat3, fan], with sec
                    // shifted by timeOffset. This order differs from the stored row order used by
                    // saveCookData, and the whole batch is saved once at the end.
                    List<CookData.Datum> data = mConnectedDeviceData.get(deviceId).getData();
                    JSONArray jsArr = jsonObject.getJSONArray("data");
                    for(int i= 0; i < jsArr.length(); i++) {
                        JSONArray x = jsArr.getJSONArray(i);
                        CookData.Datum d= new CookData.Datum();
                        d.setSec((int) (x.getInt(0) + timeOffset));
                        d.setSetTemp(x.getInt(1));
                        d.setPitTemp(x.getInt(2));
                        List<Integer> meatTemps = new ArrayList<>();
                        meatTemps.add(x.getInt(3));
                        meatTemps.add(x.getInt(4));
                        meatTemps.add(x.getInt(5));
                        d.setMeatTemps( meatTemps );
                        d.setFanDc(x.getInt(6));
                        data.add(d);
                    }
                    saveCookData(deviceId);
                }
                // Every message, including names not handled above, reaches the device's
                // observers. This requires an id message to have created the observable first.
                mConnectedDeviceObservables.get(deviceId).notifyObservers(jsonObject);
            }
        };
        Integer pin = mSharedpreferences.getInt("FB-" + deviceId.toString() + "pin", 0);
        Log.d(LOG_TAG, "Connecting locally " + serv.getHost().toString() + "...");
        mConnectedDeviceClients.get(deviceId).mqttAndroidClient = mConnectedDeviceClients.get(deviceId).getMqttClient(mContext, "tcp:/" + serv.getHost().toString() + ":1883", clientId, pin.toString(), callback);
        // The same callback is set on the returned client, so one handler receives both its
        // messages and its losses.
        mConnectedDeviceClients.get(deviceId).mqttAndroidClient.setCallback(callback);
    }

    public void toggleProgressDialog(Boolean enabled) {
        mProgressDialogEnabled = enabled;
    }

    public boolean getProgressDialogEnabled() { return  mProgressDialogEnabled; }

    /**
     * Builds a user-facing message for a failed REST response, preferring the error field of a
     * JSON error body over the HTTP reason phrase. A 401 also posts ServerEvent(true) on the bus,
     * and an unconfirmed-email 401 gets a localized text plus a link to the verification page. A
     * 404 on deviceUpdateName gets a name error text.
     */
    private void responseUnsuccessful(Response<ServerResponse> response, String tag) {
        int code = response.code();
        String message = response.message();
        String alternateText = "";
        try {
            // If the body is not JSON or has no error field, the exception is logged and the HTTP
            // message stays.
            message = new JSONObject(response.errorBody().string()).getString("error");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        switch (code) {
            case 401:
                if(message.startsWith("You have to confirm your email address before continuing.")) {
                    message = mContext.getString(R.string.snackbar_email_not_confirmed);
                    alternateText = FbNetwork.getServerUrl() + "/users/verification/new";
                }
                BusProvider.getInstance().post(new ServerEvent(true));
                break;

            case 404:
                switch (tag) {
                    case "deviceUpdateName":
                        message = mContext.getString(R.string.snackbar_name_error);
                        break;
                }
                break;
        }

        // Show snackbar displaying message so that user has a sense that something happened
        if (message != null) {
            Snackbar snackBar;

            // Only the unconfirmed-email case sets alternateText, which gives an indefinite
            // snackbar with a link action; every other message shows for LENGTH_LONG.
            if (!alternateText.isEmpty()) {
                final String theUrl = alternateText;
                snackBar = Snackbar.make(mView, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.snackbar_action_link, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl)));
                            }
                        });
            } else {
                snackBar = Snackbar.make(mView, message, Snackbar.LENGTH_LONG);
            }
            snackBar.show();
        }
    }

    /**
     * Sends a synthetic reconnect message to the observers of the direct/cloud observable, the
     * same path device messages take; an exception, for instance with no observable, is only
     * logged.
     */
    public void reconnect(){
        try{
            JSONObject reconnect = new JSONObject("{ \"name\" : \"reconnect\" }");
            mqttMessageObservable.notifyObservers(reconnect);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to send reconnect message");
            e.printStackTrace();
        }
    }


    // Login (to retrieve auth token)
    public void login(String username, String password) {
        // Every REST method follows the same steps: build the call with getInterface(), write the
        // request name into tag slot 0, then enqueue with a new MyCallback, which may show the
        // progress dialog and reports the result on the bus.
        Call<ServerResponse> call = getInterface().login(username, password);
        ((Object[]) call.request().tag())[0] = "login";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // User read
    public void userRead() {
        // The user id and token are read from the fields at the moment the call is built, so
        // setUserCredentials must come first.
        Call<ServerResponse> call = getInterface().userRead(mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "userRead";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Logout
    public void logout() {
        Call<ServerResponse> call = getInterface().logout(mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "logout";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // User update celsius
    public void userUpdateCelsius(boolean celsius) {
        // mCelsius changes before the request is sent, so getCelsius() returns the new value even
        // if the request fails.
        mCelsius = celsius;
        Call<ServerResponse> call = getInterface().userUpdateCelsius(mUserId, mAuthToken, celsius);
        ((Object[]) call.request().tag())[0] = "userUpdateCelsius";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Cooks index
    public void cooksIndex() {
        Call<ServerResponse> call = getInterface().cooksIndex(mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "cooksIndex";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Cook delete
    public void cookDelete(int id) {
        // mId keeps the deleted cook's id so it can be read through getId() afterwards.
        mId = id;
        Call<ServerResponse> call = getInterface().cookDelete("cooks/" + id, mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "cookDelete";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Devices index
    public void devicesIndex() {
        Call<ServerResponse> call;
        Interface api = getInterface();
        // With no token, which is the initial empty string, the unauthenticated device list is
        // requested.
        if (mAuthToken.isEmpty()) {
            call = api.devicesIndex();
        } else {
            call = api.devicesIndexAuthenticated(mUserId, mAuthToken);
        }
        ((Object[]) call.request().tag())[0] = "devicesIndex";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // SN search
    public void snSearch(Integer hwId, Integer sn) {
        // sn goes into the path and hwId is passed as a separate argument; for example, sn 1234
        // gives the path sn_search/1234.
        Call<ServerResponse> call = getInterface().snSearch("sn_search/" + sn, mUserId, mAuthToken, hwId);
        ((Object[]) call.request().tag())[0] = "snSearch";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Device set celsius
    public void deviceSetCelsius(int deviceId, Boolean celsius) {
        // The scale is sent as c or f. Cloud mode calls the device endpoint, local mode publishes
        // on this device's client in mConnectedDeviceClients, and direct mode publishes on
        // pahoMqttClient. Publish failures are only logged.
        mDeviceId = deviceId;
        mCelsius = celsius;
        String scale;
        if(celsius) {
            scale = "c";
        } else {
            scale = "f";
        }
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceSetCelsius("devices/" + deviceId + "/set_temp_scale", mUserId, mAuthToken, scale);
            ((Object[]) call.request().tag())[0] = "deviceSetCelsius";
            call.enqueue(new MyCallback<ServerResponse>());
        } else if (connectMode.equals("Local Connect")) {
            String message = String.format("{\"name\" : \"temp_scale\", \"value\" : \"%s\"}", scale);
            try {
                mConnectedDeviceClients.get(deviceId).publishMessage(mConnectedDeviceClients.get(deviceId).mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetCelsius: Local: Publish Failed");
            }
        } else if (connectMode.equals("Direct Connect")) {
            String message = String.format("{\"name\" : \"temp_scale\", \"value\" : \"%s\"}", scale);
            try {
                this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetCelsius: Direct: Publish Failed");
            }
        }

    }

    // Device set local access
    public void deviceSetLocalAccess(int deviceId, Integer localAccess) {
        // A localAccess of 1 becomes authenticated and any other value becomes open. The same
        // three-way routing by connectMode as deviceSetCelsius follows.
        mDeviceId = deviceId;
        mLocalAccess = localAccess;
        String stringAccess;
        if(localAccess.equals(1)) {
            stringAccess = "authenticated";
        } else {
            stringAccess = "open";
        }

        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceSetLocalAccess("devices/" + deviceId + "/set_local_access", mUserId, mAuthToken, stringAccess);
            ((Object[]) call.request().tag())[0] = "deviceSetLocalAccess";
            call.enqueue(new MyCallback<ServerResponse>());
        } else if (connectMode.equals("Local Connect")) {
            String message = String.format("{\"name\" : \"local_access\", \"value\" : \"%s\"}", stringAccess);
            try {
                mConnectedDeviceClients.get(deviceId).publishMessage(mConnectedDeviceClients.get(deviceId).mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetLocalAccess: Local: Publish Failed");
            }
        } else if (connectMode.equals("Direct Connect")) {
            String message = String.format("{\"name\" : \"local_access\", \"value\" : \"%s\"}", stringAccess);
            try {
                this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetLocalAccess: Direct: Publish Failed");
            }
        }
    }

    public void deviceSetWifi(int deviceId, String ssid, String key) {
        mDeviceId = deviceId;
        mSsid = ssid;
        mKey = key;
        // Wi-Fi settings are sent in station mode. JSONObject.quote adds the surrounding quotes
        // and escapes special characters, so an ssid such as my"net still forms valid JSON.
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceSetWifi("devices/" + deviceId + "/set_wifi", mUserId, mAuthToken, ssid, key);
            ((Object[]) call.request().tag())[0] = "deviceSetWifi";
            call.enqueue(new MyCallback<ServerResponse>());
        } else if (connectMode.equals("Local Connect")) {
            String message = String.format("{\"name\" : \"wifi\", \"mode\" : \"station\", \"ssid\" : %s, \"key\" : %s}", JSONObject.quote(ssid), JSONObject.quote(key));
            try {
                mConnectedDeviceClients.get(deviceId).publishMessage(mConnectedDeviceClients.get(deviceId).mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetWifi: Local: Publish Failed");
            }
        } else if (connectMode.equals("Direct Connect")) {
            String message = String.format("{\"name\" : \"wifi\", \"mode\" : \"station\", \"ssid\" : %s, \"key\" : %s}", JSONObject.quote(ssid), JSONObject.quote(key));
            try {
                this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetWifi: Direct: Publish Failed");
            }
        }
    }

    /**
     * Publishes only on pahoMqttClient, switching the connected device to station mode without
     * sending credentials.
     */
    public void deviceSetStation() {
        String message = String.format("{\"name\" : \"wifi\", \"mode\" : \"station\"}");
        try {
            this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
        } catch (Exception e) {
            Log.e(LOG_TAG, "deviceSetStation: Publish Failed");
        }
    }

    // Device set sound
    public void deviceSetSound(int deviceId, int sound) {
        mDeviceId = deviceId;
        mSound = sound;
        // Cloud mode sends the number itself. For MQTT, 0, 1 and 2 become off, chirps and alarms,
        // and any other value sends an empty config string.
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceSetSound("devices/" + deviceId + "/set_sound", mUserId, mAuthToken, sound);
            ((Object[]) call.request().tag())[0] = "deviceSetSound";
            call.enqueue(new MyCallback<ServerResponse>());
        } else if (connectMode.equals("Local Connect")) {
            String mode = "";
            if (mSound == 0) mode = "off";
            else if (mSound == 1) mode = "chirps";
            else if (mSound == 2) mode = "alarms";
            String message = String.format(Locale.US, "{\"name\" : \"sound\", \"config\" : \"%s\"}", mode);
            try {
                mConnectedDeviceClients.get(deviceId).publishMessage(mConnectedDeviceClients.get(deviceId).mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetSound: Publish Failed");
            }
        } else if (connectMode.equals("Direct Connect")) {
            String mode = "";
            if (mSound == 0) mode = "off";
            else if (mSound == 1) mode = "chirps";
            else if (mSound == 2) mode = "alarms";
            String message = String.format(Locale.US, "{\"name\" : \"sound\", \"config\" : \"%s\"}", mode);
            try {
                this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetSound: Publish Failed");
            }
        }
    }

    // Device update name
    public void deviceUpdateName(int deviceId, String deviceName) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        // Cloud mode renames on the server. Local and direct modes rename only on the phone: the
        // name goes to preferences under DeviceName#<id>, which later id messages read; the id
        // joins the Changed Controllers set; and observers get a name_changed message.
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceUpdateName("devices/" + deviceId, mUserId, mAuthToken, deviceName);
            ((Object[]) call.request().tag())[0] = "deviceUpdateName";
            call.enqueue(new MyCallback<ServerResponse>());
        } else if (connectMode.equals("Local Connect")) {
            mConnectedDevices.get(deviceId).setName(deviceName);
            SharedPreferences.Editor editor = mSharedpreferences.edit();
            editor.putString("DeviceName#" + String.valueOf(deviceId), deviceName);
            // The set returned by getStringSet must not be modified, so its entries are copied
            // into a new HashSet with this id added; an id already present stays only once.
            Set <String> changedDeviceStrings = mSharedpreferences.getStringSet("Changed Controllers", Collections.<String>emptySet());
            Iterator iterator = changedDeviceStrings.iterator();
            ArrayList<String> changed = new ArrayList<>();
            while(iterator.hasNext()){
                changed.add((String)iterator.next());
            }
            changed.add(String.valueOf(deviceId));
            editor.putStringSet("Changed Controllers", new HashSet<>(changed));
            editor.apply();

            try {
                JSONObject nameChanged = new JSONObject(String.format( Locale.US, "{\"name\" : \"name_changed\"}"));
                mConnectedDeviceObservables.get(deviceId).notifyObservers(nameChanged);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to send name change message");
            }
        } else if (connectMode.equals("Direct Connect")) {
            connectedDevice.setName(deviceName);
            SharedPreferences.Editor editor = mSharedpreferences.edit();
            editor.putString("DeviceName#" + String.valueOf(deviceId), deviceName);
            Set <String> changedDeviceStrings = mSharedpreferences.getStringSet("Changed Controllers", Collections.<String>emptySet());
            Iterator iterator = changedDeviceStrings.iterator();
            ArrayList<String> changed = new ArrayList<>();
            while(iterator.hasNext()){
                changed.add((String)iterator.next());
            }
            changed.add(String.valueOf(deviceId));
            editor.putStringSet("Changed Controllers", new HashSet<>(changed));
            editor.apply();
            try {
                JSONObject nameChanged = new JSONObject(String.format( Locale.US, "{\"name\" : \"name_changed\"}"));
                mqttMessageObservable.notifyObservers(nameChanged);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to send name change message");
            }
        }
    }


    // Device remove
    public void deviceRemove(int deviceId) {
        mDeviceId = deviceId;
        // Removal, adding, notes and cook reads always go to the server, whatever connectMode is.
        Call<ServerResponse> call = getInterface().deviceRemove("devices/" + deviceId + "/remove", mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "deviceRemove";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Device add
    public void deviceAdd(int deviceId, int devicePin) {
        mDeviceId = deviceId;
        mDevicePin = devicePin;
        // The pin is sent with the add request; both values are also kept for getDeviceId() and
        // getDevicePin().
        Call<ServerResponse> call = getInterface().deviceAdd("devices/" + deviceId + "/add", mUserId, mAuthToken, devicePin);
        ((Object[]) call.request().tag())[0] = "deviceAdd";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Get notes
    public void getNotes(int cookId) {
        // Notes are addressed by cook id for listing and creating, and by note id for deleting and
        // editing.
        Call<ServerResponse> call = getInterface().getNotes("cook_notes/" + cookId, mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "getNotes";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Add note
    public void addNote(int cookId, String note) {
        Call<ServerResponse> call = getInterface().addNote("cook_notes/" + cookId + "/create", mUserId, mAuthToken, cookId, note);
        ((Object[]) call.request().tag())[0] = "addNote";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    // Delete note
    public void deleteNote(int noteId) {
        Call<ServerResponse> call = getInterface().deleteNote("cook_notes/" + noteId, mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "deleteNote";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    // Edit note
    public void editNote(int noteId, String note) {
        Call<ServerResponse> call = getInterface().updateNote("cook_notes/" + noteId, mUserId, mAuthToken, note);
        ((Object[]) call.request().tag())[0] = "editNote";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    // Cook read
    public void cookRead(int cookId) {
        Call<ServerResponse> call = getInterface().cookRead("cooks/" + cookId, mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "cookRead";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    // Cook update title and privacy
    public void cookUpdateTitleAndPrivacy(int cookId, String cookTitle, boolean privacy) {
        mId = cookId;
        mCookTitle = cookTitle;
        mPrivacy = privacy;
        Call<ServerResponse> call = getInterface().cookUpdateTitleAndPrivacy("cooks/" + cookId, mUserId, mAuthToken, cookTitle, privacy);
        ((Object[]) call.request().tag())[0] = "cookUpdateTitleAndPrivacy";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    // Cook update title
    public void cookUpdateTitle(int cookId, String cookTitle) {
        mId = cookId;
        mCookTitle = cookTitle;
        Call<ServerResponse> call = getInterface().cookUpdateTitle("cooks/" + cookId, mUserId, mAuthToken, cookTitle);
        ((Object[]) call.request().tag())[0] = "cookUpdateTitle";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    // Cook update privacy
    public void cookUpdatePrivacy(int cookId, boolean privacy) {
        mId = cookId;
        mPrivacy = privacy;
        Call<ServerResponse> call = getInterface().cookUpdatePrivacy("cooks/" + cookId, mUserId, mAuthToken, privacy);
        ((Object[]) call.request().tag())[0] = "cookUpdatePrivacy";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    // Device set pit alarm
    public void deviceSetPitAlarm(int deviceId, int en, int rangeTdc) {
        mDeviceId = deviceId;
        mEn = en;
        mRangeTdc = rangeTdc;
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceSetPitAlarm("devices/" + deviceId + "/set_pit_alarm", mUserId, mAuthToken, en, rangeTdc);
            ((Object[]) call.request().tag())[0] = "deviceSetPitAlarm";
            call.enqueue(new MyCallback<ServerResponse>());
        } else {
            // Any mode other than Cloud Connect publishes on pahoMqttClient. For example, en 1
            // with range 50 sends {"name" : "pit_alarm", "enabled" : true, "range" : 50}; any en
            // other than 1 sends false.
            Boolean value = mEn == 1;
            String message = String.format(Locale.US, "{\"name\" : \"pit_alarm\", \"enabled\" : %s, \"range\" : %d}", String.valueOf(value), mRangeTdc);
            try {
                this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetPitAlarm: Publish Failed");
            }
        }
    }

    // Device set set temp
    public void deviceSetSetTemp(int deviceId, int tempTdc) {
        mDeviceId = deviceId;
        mTempTdc = tempTdc;
        // Outside cloud mode the value goes as a quoted number string, for example 2250 becomes
        // "value" : "2250", and is published on pahoMqttClient.
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceSetSetTemp("devices/" + deviceId + "/set_set_temp", mUserId, mAuthToken, tempTdc);
            ((Object[]) call.request().tag())[0] = "deviceSetSetTemp";
            call.enqueue(new MyCallback<ServerResponse>());
        } else {
            String message = String.format(Locale.US, "{\"name\" : \"set_temp\", \"value\" : \"%d\"}", mTempTdc);
            try {
                this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetSetTemp: Publish Failed");
            }
        }
    }

    // Device set ip address
    public void deviceSetIpAddress(String ip) {
        // Tells the device on pahoMqttClient which broker address to use. The direct mqtt message
        // handler calls this with a resolved server IP.
        String message = String.format(Locale.US, "{\"name\" : \"mqtt\", \"value\" : \"%s\"}", ip);
        try {
            this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
        } catch (Exception e) {
            Log.e(LOG_TAG, "deviceSetIpAddress: Publish Failed");
        }
    }

    // Device set meat alarm
    public void deviceSetMeatAlarm(int deviceId, int index, int mode, int tempTdc, int warmTdc) {
        mDeviceId = deviceId;
        mIndex = index;
        mMode = mode;
        mTempTdc = tempTdc;
        mWarmTdc = warmTdc;
        // index is zero-based, while the MQTT sensor number is index + 1, matching how meat_alarm
        // messages map sensor 1 to slot 0. Modes 0, 1 and 2 become off, on and keep_warm, and any
        // other mode sends an empty action.
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceSetMeatAlarm("devices/" + deviceId + "/set_meat_alarm", mUserId, mAuthToken, index, mode, tempTdc, warmTdc);
            ((Object[]) call.request().tag())[0] = "deviceSetMeatAlarm";
            call.enqueue(new MyCallback<ServerResponse>());
        } else {
            String action = "";
            if (mode == 0) action = "off";
            else if (mode == 1) action = "on";
            else if (mode == 2) action = "keep_warm";
            int sensor = index + 1;

            String message = String.format(Locale.US, "{\"name\" : \"meat_alarm\", \"sensor\" : %d, \"action\" : \"%s\", \"done_temp\" : %d, \"warm_temp\" : %d}",
                    sensor, action, mTempTdc, mWarmTdc);

            try {
                this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "deviceSetMeatAlarm: Publish Failed");
            }
        }
    }

    /**
     * Variant for hardware whose sensors take on/off and a min/max range. The sensor is sent as
     * given, any mode other than 0 or 1 sends an empty action, and it always publishes on
     * pahoMqttClient.
     */
    public void fbtSetMeatAlarm(int deviceId, int sensor, int mode, int min, int max){
        String action = "";
        if (mode == 0) action = "off";
        else if (mode == 1) action = "on";
        String message = String.format(Locale.US, "{\"name\":\"meat_alarm\",\"sensor\":%d,\"action\":\"%s\",\"min\":%d,\"max\":%d}",
                sensor, action, min, max);
        try {
            this.pahoMqttClient.publishMessage(this.pahoMqttClient.mqttAndroidClient, message, 1);
        } catch (Exception e) {
            Log.e(LOG_TAG, "fbtSetMeatAlarm: Publish Failed");
        }
    }


    // Cook update probe names
    public void cookUpdateProbeNames(int cookId, String probeName0, String probeName1, String probeName2, String probeName3) {
        mCookId = cookId;
        mProbeName0 = probeName0;
        mProbeName1 = probeName1;
        mProbeName2 = probeName2;
        mProbeName3 = probeName3;
        // Null names become empty strings for the stored fields and the cloud request.
        if(probeName0 == null) {
            mProbeName0 = "";
        }
        if(probeName1 == null) {
            mProbeName1 = "";
        }
        if(probeName2 == null) {
            mProbeName2 = "";
        }
        if(probeName3 == null) {
            mProbeName3 = "";
        }
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().cookUpdateProbeNames("cooks/" + cookId, mUserId, mAuthToken, mProbeName0, mProbeName1, mProbeName2, mProbeName3);
            ((Object[]) call.request().tag())[0] = "cookUpdateProbeNames";
            call.enqueue(new MyCallback<ServerResponse>());
        } else {
            // These checks use the original arguments, so a null name leaves the existing entry in
            // mCookData unchanged. The result is then saved through the direct-connection branch
            // of saveCookData.
            if (probeName0 != null) {
                mCookData.setProbeName(0, mProbeName0);
            }
            if (probeName1 != null) {
                mCookData.setProbeName(1, mProbeName1);
            }
            if (probeName2 != null) {
                mCookData.setProbeName(2, mProbeName2);
            }
            if (probeName3 != null) {
                mCookData.setProbeName(3, mProbeName3);
            }
            saveCookData(0);
        }
    }


    // User update email
    public void userUpdateEmail(String email) {
        mEmail = email;
        Call<ServerResponse> call = getInterface().userUpdateEmail(mUserId, mAuthToken, email);
        ((Object[]) call.request().tag())[0] = "userUpdateEmail";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Signup
    public void signup(String username, String email, String password) {
        mUsername = username;
        mEmail = email;
        mPassword = password;
        Call<ServerResponse> call = getInterface().signup(username, email, password, true);
        ((Object[]) call.request().tag())[0] = "signup";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    // resetPassword
    public void resetPassword(String email) {
        Call<ServerResponse> call = getInterface().resetPassword(email);
        ((Object[]) call.request().tag())[0] = "resetPassword";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Device read
    public void deviceRead(int deviceId) {
        Call<ServerResponse> call = getInterface().deviceRead("devices/" + deviceId);
        ((Object[]) call.request().tag())[0] = "deviceRead";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Device ack alarm
    public void deviceAckAlarm(int deviceId) {
        Call<ServerResponse> call = getInterface().deviceAckAlarm(mUserId, mAuthToken, "devices/" + deviceId + "/alarm_ack");
        ((Object[]) call.request().tag())[0] = "deviceAckAlarm";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    /**
     * Returns the per-install id. It uses the cached static value if set, then the PREF_UNIQUE_ID
     * preferences file; otherwise it creates a random UUID and saves it with commit(), so it is on
     * disk before it is first returned.
     */
    public String uuid() {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = ((App) mContext.getApplicationContext()).getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }

    // APN set
    public void apnSet(String apnToken) {
        mApnToken = apnToken;
        // Registers the push token together with the install id from uuid().
        Call<ServerResponse> call = getInterface().apnSet(mUserId, mAuthToken, uuid(), apnToken, 1, "5.2.2");
        ((Object[]) call.request().tag())[0] = "apnSet";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // Device end cook
    public void deviceEndCook(int deviceId) {
        mDeviceId = deviceId;
        // Outside cloud mode, ending a cook is purely local: the saved history for connectedDevice
        // is removed and the in-memory samples cleared, so the next getCookData(0) finds nothing
        // to restore.
        if(connectMode.equals("Cloud Connect")) {
            Call<ServerResponse> call = getInterface().deviceEndCook("devices/" + deviceId + "/end_cook", mUserId, mAuthToken);
            ((Object[]) call.request().tag())[0] = "deviceEndCook";
            call.enqueue(new MyCallback<ServerResponse>());
        } else {
            SharedPreferences.Editor editor = mSharedpreferences.edit();
            editor.remove("LocalCookData#" + connectedDevice.getId().toString());
            editor.apply();
            mCookData.getData().clear();
        }
    }


    // Device reset pin
    public void deviceResetPin(int deviceId) {
        mDeviceId = deviceId;
        Call<ServerResponse> call = getInterface().deviceResetPin("devices/" + deviceId + "/reset_pin", mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "deviceResetPin";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // User update password
    public void userUpdatePassword(String password) {
        mPassword = password;
        Call<ServerResponse> call = getInterface().userUpdatePassword(mUserId, mAuthToken, password);
        ((Object[]) call.request().tag())[0] = "userUpdatePassword";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // User update texts enabled
    public void userUpdateTextsEnabled(boolean textsEnabled) {
        mTextsEnabled = textsEnabled;
        Call<ServerResponse> call = getInterface().userUpdateTextsEnabled(mUserId, mAuthToken, textsEnabled);
        ((Object[]) call.request().tag())[0] = "userUpdateTextsEnabled";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // User update phone
    public void userUpdatePhone(String phone) {
        mPhone = phone;
        Call<ServerResponse> call = getInterface().userUpdatePhone(mUserId, mAuthToken, phone);
        ((Object[]) call.request().tag())[0] = "userUpdatePhone";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // User update phone confirmation
    public void userUpdatePhoneConfirmation(String phoneConfirmation) {
        mPhoneConfirmation = phoneConfirmation;
        Call<ServerResponse> call = getInterface().userUpdatePhoneConfirmation(mUserId, mAuthToken, phoneConfirmation);
        ((Object[]) call.request().tag())[0] = "userUpdatePhoneConfirmation";
        call.enqueue(new MyCallback<ServerResponse>());
    }


    // User get JWT
    public void userGetJWT() {
        Call<ServerResponse> call = getInterface().userGetJWT(mUserId, mAuthToken);
        ((Object[]) call.request().tag())[0] = "userGetJWT";
        call.enqueue(new MyCallback<ServerResponse>());
    }

    /**
     * Deleting and nulling the shared client means later callbacks and setters see no client;
     * errors during delete are logged and ignored.
     */
    public void deleteMqttClient(){
        try{
            if (pahoMqttClient != null) {
                pahoMqttClient.delete();
                pahoMqttClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Direct connection to the device's access point address. Before connecting it saves the id
     * and pin, clears the unauthorized flag at key 0 and tears down any other direct or cloud
     * connection. On loss it reports a broken link, gives up as unauthorized, retries with the pin
     * saved for the id the device reported, retries after 10 s, or sets fbProtocol and calls
     * completion.
     */
    public void mqttConnect(String deviceId, String pin, String port, Callable<Void> completion) {
        mDeviceIDStr = deviceId;
        mPin = pin;
        unAuthorized.put(0, false);
        String clientId = "fb-and-5.2.2-" + String.valueOf(android.os.Process.myPid()) + "-" + clientID.toString();
        clientID = clientID + 1;
        // There is only one pahoMqttClient, so disconnect() removes the previous direct or cloud
        // client before a new one is created.
        disconnect();
        pahoMqttClient = new PahoMqttClient();
        (( App ) mContext.getApplicationContext()).pahoMqttClient = pahoMqttClient;

        MqttCallbackExtended callback = new MqttCallbackExtended() {
            private long timeOffset = 0;
            boolean success = false;

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                try {
                    // The check guards against the client having been deleted by disconnect()
                    // before this callback ran.
                    if(pahoMqttClient != null && pahoMqttClient.mqttAndroidClient != null) {
                        pahoMqttClient.subscribe(pahoMqttClient.mqttAndroidClient, "#", 1);
                        success = true;
                    }
                } catch (MqttException e) {
                    Log.e(LOG_TAG, "Subscribe Failed #");
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.e(LOG_TAG, "Direct Connection Lost");
                // A loss after a successful subscribe drops the direct state: observers get
                // appDisconnected, and the device, client and cook data are cleared here and in
                // App.
                if (mqttMessageObservable != null && success) {
                    publishDisconnected(mqttMessageObservable);
                    connectedDevice = null;
                    deleteMqttClient();
                    mCookData = null;
                    (( App ) mContext.getApplicationContext()).cookData = null;
                    (( App ) mContext.getApplicationContext()).connectedDevice = null;
                    (( App ) mContext.getApplicationContext()).pahoMqttClient = null;
                    if(((App) mContext.getApplicationContext()).pahoMqttClient != null){
                        ((App) mContext.getApplicationContext()).pahoMqttClient.mqttAndroidClient = null;
                        ((App) mContext.getApplicationContext()).pahoMqttClient = null;
                    }
                    System.gc();
                } else if (unAuthorized.get(0)){
                    try{
                        completion.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mqttAuthenticated && mqttRetries > 0){
                    // After the device reported its id, the pin saved under FB-<id>pin is tried at
                    // once on port 1883. If none is saved, the device is marked unauthorized and
                    // completion runs.
                    mqttRetries--;
                    Integer pin = mSharedpreferences.getInt("FB-" + mDeviceIDStr + "pin", 0);
                    if (pin != 0){
                        mPin = String.valueOf(pin);
                        mqttConnect(mDeviceIDStr, mPin, "1883", completion);
                    } else {
                        unAuthorized.put(0, true);
                        try{
                            completion.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (mqttRetries > 0){
                    // Without an id report, each retry reuses the original arguments after 10000
                    // ms, one retry per remaining count.
                    mqttRetries--;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mqttConnect(deviceId, pin, port, completion);
                        }
                    }, 10000);
                } else {
                    // fbProtocol is set true only on this path, before completion runs.
                    fbProtocol = true;
                    try{
                        completion.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) { }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                Log.d(LOG_TAG, "Direct Message Arrived: " + mqttMessage.toString());
                JSONObject jsonObject = new JSONObject(mqttMessage.toString());
                // Same dispatch as the local handler, but state goes to connectedDevice, mCookData
                // and mqttMessageObservable. Every branch except id relies on connectedDevice
                // already existing.
                if (jsonObject.getString("name").equals("time")) {
                    Integer epochSec = jsonObject.getInt("epoch");
                    long timeSec = new Date().getTime() / 1000;
                    timeOffset = timeSec - epochSec;
                    if(connectedDevice.getId() != null){
                        mTimeOffset.put(connectedDevice.getId(), timeSec - epochSec);
                    }
                } else if (jsonObject.getString("name").equals("id")) {
                    // In direct mode the device id comes from the id message's device_id field,
                    // and completion runs on every id message rather than once.
                    if (mqttMessageObservable == null) {
                        try {
                            mqttMessageObservable = new MessageObservable();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    (( App ) mContext.getApplicationContext()).mqttMessageObservable = mqttMessageObservable;
                    connectedDevice = new Device();
                    (( App ) mContext.getApplicationContext()).connectedDevice = connectedDevice;
                    connectedDevice.setId(jsonObject.getInt("device_id"));
                    pahoMqttClient.deviceId = connectedDevice.getId().toString();
                    // An offset from an earlier time message is recorded now that the device id is
                    // known.
                    mTimeOffset.put(connectedDevice.getId(), timeOffset);
                    String controllerName = mSharedpreferences.getString("DeviceName#" + connectedDevice.getId().toString(), "");
                    if (!controllerName.equals("")) {
                        connectedDevice.setName(controllerName);
                    }
                    connectedDevice.setHwId(jsonObject.getInt("hw_id"));
                    if(connectedDevice.getHwId() == 4 || connectedDevice.getHwId() == 8) {
                        connectedDevice.getConfig().setSound(0);
                    }
                    if(connectedDevice.getHwId() == 7 || connectedDevice.getHwId() == 5 || connectedDevice.getHwId() == 8 || connectedDevice.getHwId() == 2) {
                        connectedDevice.setProbes(3);
                    } else {
                        connectedDevice.setProbes(1);
                    }
                    // Key 0 selects the direct-connection branches of getCookData and
                    // saveCookData.
                    getCookData(0);
                    SharedPreferences.Editor editor = mSharedpreferences.edit();
                    editor.putInt("FB-"+ connectedDevice.getId() + "pin", jsonObject.getInt("pin"));
                    editor.apply();
                    completion.call();
                } else if (jsonObject.getString("name").equals("mqtt")) {
                    // When the device's broker host equals one of two fixed server names and
                    // MainActivity holds a resolved IP for that name, the device is told to use
                    // that IP through deviceSetIpAddress.
                    connectedDevice.setHost(jsonObject.getString("host"));
                    if (mContext instanceof MainActivity) {
                        if (connectedDevice.getHost().equals("grillcloud.example") && !((MainActivity) mContext).serverIp.equals("")) {
                            deviceSetIpAddress(((MainActivity) mContext).serverIp);
                        } else if (connectedDevice.getHost().equals("staging.grillcloud.example") && !((MainActivity) mContext).devServerIp.equals("")) {
                            deviceSetIpAddress(((MainActivity) mContext).devServerIp);
                        }
                    }
                } else if (jsonObject.getString("name").equals("set_temp_limits")) {
                    connectedDevice.setMinSetTempTdc(jsonObject.getInt("min"));
                    connectedDevice.setMaxSetTempTdc(jsonObject.getInt("max"));
                } else if (jsonObject.getString("name").equals("set_temp")) {
                    connectedDevice.getConfig().setSetTempTdC(jsonObject.getInt("value"));
                } else if (jsonObject.getString("name").equals("meat_alarm")) {
                    Integer sensor = jsonObject.getInt("sensor");
                    String action = jsonObject.getString("action");
                    // Preference keys in this block use the deviceId string passed to mqttConnect,
                    // not connectedDevice's id.
                    if (connectedDevice.getHwId().equals(ControllersInformation.fbtId)) {
                        SharedPreferences.Editor editor = mSharedpreferences.edit();
                        if (sensor.equals(0)) {
                            if (action.equals("off")) {
                                connectedDevice.getConfig().setFbtMeatAlarmActions0(0);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions0", 0);
                            } else if (action.equals("on")) {
                                connectedDevice.getConfig().setFbtMeatAlarmActions0(1);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions0", 1);
                            }
                            connectedDevice.getConfig().setMeatAlarmMinTdc0(jsonObject.getInt("min"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMinTdc0", jsonObject.getInt("min"));
                            connectedDevice.getConfig().setMeatAlarmMaxTdc0(jsonObject.getInt("max"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMaxTdc0", jsonObject.getInt("max"));
                        }
                        if (sensor.equals(1)) {
                            if (action.equals("off")) {
                                connectedDevice.getConfig().setFbtMeatAlarmActions1(0);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions1", 0);
                            } else if (action.equals("on")) {
                                connectedDevice.getConfig().setFbtMeatAlarmActions1(1);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions1", 1);
                            }
                            connectedDevice.getConfig().setMeatAlarmMinTdc1(jsonObject.getInt("min"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMinTdc1", jsonObject.getInt("min"));
                            connectedDevice.getConfig().setMeatAlarmMaxTdc1(jsonObject.getInt("max"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMaxTdc1", jsonObject.getInt("max"));
                        } else if (sensor.equals(2)) {
                            if (action.equals("off")) {
                                connectedDevice.getConfig().setFbtMeatAlarmActions2(0);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions2", 0);
                            } else if (action.equals("on")) {
                                connectedDevice.getConfig().setFbtMeatAlarmActions2(1);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions2", 1);
                            }
                            connectedDevice.getConfig().setMeatAlarmMinTdc2(jsonObject.getInt("min"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMinTdc2", jsonObject.getInt("min"));
                            connectedDevice.getConfig().setMeatAlarmMaxTdc2(jsonObject.getInt("max"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMaxTdc2", jsonObject.getInt("max"));
                        } else if (sensor.equals(3)) {
                            if (action.equals("off")) {
                                connectedDevice.getConfig().setFbtMeatAlarmActions3(0);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions3", 0);
                            } else if (action.equals("on")) {
                                connectedDevice.getConfig().setFbtMeatAlarmActions3(1);
                                editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions3", 1);
                            }
                            connectedDevice.getConfig().setMeatAlarmMinTdc3(jsonObject.getInt("min"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMinTdc3", jsonObject.getInt("min"));
                            connectedDevice.getConfig().setMeatAlarmMaxTdc3(jsonObject.getInt("max"));
                            editor.putInt(String.valueOf(deviceId) + "MeatAlarmMaxTdc3", jsonObject.getInt("max"));
                        }
                        editor.apply();
                    } else {
                        if (sensor.equals(1)) {
                            if (action.equals("off")) {
                                connectedDevice.getConfig().setMeatAlarmActions0(0);
                            } else if (action.equals("on")) {
                                connectedDevice.getConfig().setMeatAlarmActions0(1);
                            } else if (action.equals("keep_warm")) {
                                connectedDevice.getConfig().setMeatAlarmActions0(2);
                            }
                            connectedDevice.getConfig().setMeatAlarmTempsTdc0(jsonObject.getInt("done_temp"));
                        }
                        else if (sensor.equals(2)) {
                            if (action.equals("off")) {
                                connectedDevice.getConfig().setMeatAlarmActions1(0);
                            } else if (action.equals("on")) {
                                connectedDevice.getConfig().setMeatAlarmActions1(1);
                            } else if (action.equals("keep_warm")) {
                                connectedDevice.getConfig().setMeatAlarmActions1(2);
                            }
                            connectedDevice.getConfig().setMeatAlarmTempsTdc1(jsonObject.getInt("done_temp"));
                        } else if (sensor.equals(3)) {
                            if (action.equals("off")) {
                                connectedDevice.getConfig().setMeatAlarmActions2(0);
                            } else if (action.equals("on")) {
                                connectedDevice.getConfig().setMeatAlarmActions2(1);
                            } else if (action.equals("keep_warm")) {
                                connectedDevice.getConfig().setMeatAlarmActions2(2);
                            }
                            connectedDevice.getConfig().setMeatAlarmTempsTdc2(jsonObject.getInt("done_temp"));
                        }
                        connectedDevice.getConfig().setMeatAlarmWarmTdc(jsonObject.getInt("warm_temp"));
                    }
                } else if (jsonObject.getString("name").equals("pit_alarm")) {
                    if (jsonObject.getBoolean("enabled")) {
                        connectedDevice.getConfig().setPitAlarmEn(1);
                    } else {
                        connectedDevice.getConfig().setPitAlarmEn(0);
                    }
                    connectedDevice.getConfig().setPitAlarmRangeTdc(jsonObject.getInt("range"));
                } else if (jsonObject.getString("name").equals("local_access")) {
                    if (jsonObject.getString("value").equals("authenticated")) {
                        connectedDevice.setLocalAccess(1);
                    } else {
                        connectedDevice.setLocalAccess(0);
                    }
                } else if (jsonObject.getString("name").equals("meat_alarm_triggered")) {
                    Integer sensor = jsonObject.getInt("sensor");
                    if (connectedDevice.getHwId().equals(ControllersInformation.fbtId)) {
                        SharedPreferences.Editor editor = mSharedpreferences.edit();
                        if (sensor.equals(0)) {
                            connectedDevice.getConfig().setFbtMeatAlarmActions0(0);
                            editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions0", 0);
                        } else if (sensor.equals(1)) {
                            connectedDevice.getConfig().setFbtMeatAlarmActions1(0);
                            editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions1", 0);
                        } else if (sensor.equals(2)) {
                            connectedDevice.getConfig().setFbtMeatAlarmActions2(0);
                            editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions2", 0);
                        } else if (sensor.equals(3)) {
                            connectedDevice.getConfig().setFbtMeatAlarmActions3(0);
                            editor.putInt(String.valueOf(deviceId) + "fbtMeatAlarmActions3", 0);
                        }
                        editor.apply();
                    } else {
                        if (sensor.equals(1)) {
                            connectedDevice.getConfig().setMeatAlarmActions0(0);
                        } else if (sensor.equals(2)) {
                            connectedDevice.getConfig().setMeatAlarmActions1(0);
                        } else if (sensor.equals(3)) {
                            connectedDevice.getConfig().setMeatAlarmActions2(0);
                        }
                    }
                } else if (jsonObject.getString("name").equals("sound")) {
                    String soundStr;
                    Integer sound = -1;
                    soundStr = jsonObject.getString("config");
                    if(soundStr.equals("off")) {
                        sound = 0;
                    } else if(soundStr.equals("chirps")) {
                        sound = 1;
                    } else if(soundStr.equals("alarms")) {
                        sound = 2;
                    }
                    connectedDevice.getConfig().setSound(sound);
                } else if (jsonObject.getString("name").equals("device_id")) {
                    // The first device_id stores the reported id and sets mqttAuthenticated, then
                    // disconnects so connectionLost retries with the saved pin. A device_id after
                    // that marks key 0 unauthorized.
                    success = false;
                    if(mqttAuthenticated){
                        unAuthorized.put(0, true);
                    } else {
                        mqttAuthenticated = true;
                        mDeviceIDStr = String.valueOf(jsonObject.getInt("value"));
                    }
                    pahoMqttClient.disconnect(pahoMqttClient.mqttAndroidClient);
                } else if (jsonObject.getString("name").equals("temps")) {
                    // Samples go into mCookData and are saved through key 0, in the same layout as
                    // the local handler.
                    List<CookData.Datum> data = mCookData.getData();
                    CookData.Datum d = new CookData.Datum();
                    d.setSec((int) (jsonObject.getInt("sec") + timeOffset));
                    d.setSetTemp(jsonObject.getInt("set_temp"));
                    JSONArray jsArr = jsonObject.getJSONArray("temps");
                    d.setPitTemp(jsArr.getInt(0));
                    List<Integer> meatTemps = new ArrayList<>();
                    meatTemps.add(jsArr.getInt(1));
                    meatTemps.add(jsArr.getInt(2));
                    meatTemps.add(jsArr.getInt(3));
                    d.setMeatTemps( meatTemps );
                    d.setFanDc(jsonObject.getInt("blower"));
                    data.add(d);
                    saveCookData(0);
                } else if (jsonObject.getString("name").equals("mtemps")) {
                    List<CookData.Datum> data = mCookData.getData();
                    JSONArray jsArr = jsonObject.getJSONArray("data");
                    for(int i= 0; i < jsArr.length(); i++) {
                        JSONArray x = jsArr.getJSONArray(i);
                        CookData.Datum d= new CookData.Datum();
                        d.setSec((int) (x.getInt(0) + timeOffset));
                        d.setSetTemp(x.getInt(1));
                        d.setPitTemp(x.getInt(2));
                        List<Integer> meatTemps = new ArrayList<>();
                        meatTemps.add(x.getInt(3));
                        meatTemps.add(x.getInt(4));
                        meatTemps.add(x.getInt(5));
                        d.setMeatTemps(meatTemps);
                        d.setFanDc(x.getInt(6));
                        data.add(d);
                    }
                    saveCookData(0);
                }
                // Needs mqttMessageObservable, created by the id message or by an earlier
                // connection.
                mqttMessageObservable.notifyObservers(jsonObject);
            }
        };
        Log.d(LOG_TAG, "Connecting " + FbNetwork.deviceApAddress + ":1883...");
        pahoMqttClient.mqttAndroidClient = pahoMqttClient.getMqttClient(mContext, "tcp://" + FbNetwork.deviceApAddress + ":"+ port, clientId, pin, callback);
        pahoMqttClient.mqttAndroidClient.setCallback(callback);
    }

    /**
     * Runs the 5-second cloud reconnect; disconnect() cancels it while reconnecting is true.
     */
    private Timer mReconnectTimer;

    /**
     * Connects to the cloud broker for a list of devices. A call made while one is pending returns
     * at once; otherwise other connections are torn down and the real connect waits 1000 ms on
     * mCloudConnectTimer, during which disconnect() can cancel it. The client id joins the user id
     * with ANDROID_ID, so it stays the same across reconnects for one phone and user.
     */
    public void mqttCloudConnect(final List<String> deviceIds, final List<Boolean> pubsub, final String server, final Callable<Void> completion) {
        if(isConnecting){
            return;
        }
        disconnect();
        isConnecting = true;
        final String clientID = "fb-and-5.2.2-User-" + mUserId + "-" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        final MqttCallback callback = new MqttCallbackExtended() {

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                reconnecting = false;
                isConnecting = false;
                try {
                    // Each device always gets send/open, and gets send/data and send/time only
                    // when its pubsub entry is true, so both lists need the same length. For
                    // example, ids [12, 34] with pubsub [true, false] give four subscriptions.
                    for(int i = 0; i < deviceIds.size(); i++) {
                        pahoMqttClient.subscribe(pahoMqttClient.mqttAndroidClient, "flameboss/"+ deviceIds.get(i) +"/send/open", 1);
                        if (pubsub.get(i)) {
                            pahoMqttClient.subscribe(pahoMqttClient.mqttAndroidClient, "flameboss/"+ deviceIds.get(i) + "/send/data", 1);
                            pahoMqttClient.subscribe(pahoMqttClient.mqttAndroidClient, "flameboss/"+ deviceIds.get(i) + "/send/time", 1);
                        }
                    }
                    // A fresh observable replaces any older one, so observers still on the old
                    // object stop receiving messages. The server IP lookup also starts here,
                    // before completion runs.
                    mqttMessageObservable = new MessageObservable();
                    new getIpAddress().execute(true);
                    completion.call();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Subscribe Failed");
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                reconnecting = false;
                Log.e(LOG_TAG, "Cloud Connection Lost");
                isConnecting = false;
                // A live observable means the link had been up: observers get appDisconnected and
                // are removed, and the client, device and cook data are dropped. Otherwise the
                // connect never completed, and the same arguments are retried 5000 ms later.
                if (mqttMessageObservable != null) {
                    publishDisconnected(mqttMessageObservable);
                    mqttMessageObservable.deleteObservers();
                    mqttMessageObservable = null;
                    connectedDevice = null;
                    deleteMqttClient();
                    mCookData = null;
                    System.gc();
                } else if (!reconnecting) {
                    reconnecting = true;
                    TimerTask reconnectTask = new TimerTask() {
                        @Override
                        public void run() {
                            mqttCloudConnect(deviceIds, pubsub, server, completion);
                        }
                    };
                    mReconnectTimer= new Timer();
                    mReconnectTimer.schedule(reconnectTask, 5000);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                Log.d(LOG_TAG, "Cloud Message Arrived: " + mqttMessage.toString());
                JSONObject jsonObject = new JSONObject(mqttMessage.toString());
                // The topic is added to the payload so observers can tell which device sent it.
                // The time offset is keyed by the second topic segment, so prefix/1234/send/time
                // gives 1234.
                jsonObject.put("topic", topic);
                if (jsonObject.getString("name").equals("time")) {
                    Integer epochSec = jsonObject.getInt("epoch");
                    long timeSec = new Date().getTime() / 1000;
                    mTimeOffset.put(Integer.valueOf(topic.split("/")[1]), timeSec - epochSec);
                }
                mqttMessageObservable.notifyObservers(jsonObject);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) { }
        };
        Log.d(LOG_TAG, "Connecting to cloud " + server + "...");
        // waitingToConnect lets disconnect() cancel this timer before it fires.
        waitingToConnect = true;
        mCloudConnectTimer = new Timer();
        mCloudConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                waitingToConnect = false;
                // Runs on the timer thread, and a client is built only if a token exists.
                // getMqttClient receives the user id prefixed with T- and the token. If no client
                // results, the callback handles it as a lost connection.
                if(mAuthToken != null) {
                    pahoMqttClient = new PahoMqttClient();
                    // deviceIds must not be empty, because the first id is stored on the client.
                    pahoMqttClient.deviceId = deviceIds.get(0);
                    pahoMqttClient.mqttAndroidClient = pahoMqttClient.getMqttClient(mContext, "tcp://" + server + ":1883", clientID, "T-" + mUserId, mAuthToken, callback);
                    if(pahoMqttClient != null && pahoMqttClient.mqttAndroidClient != null) {
                        pahoMqttClient.mqttAndroidClient.setCallback(callback);
                    } else {
                        callback.connectionLost(null);
                    }
                }
            }
        },1000);
    }

    /**
     * Shared Retrofit callback. Its constructor shows a progress dialog when enabled and makes it
     * the activity's current dialog, dismissing any earlier one. A response is posted to the bus
     * first, then the dialog is dismissed and the outcome handled by the request name in the tag.
     */
    private class MyCallback<T> implements Callback<ServerResponse> {
        private AlertDialog mProgressDialog;
        private MyCallback() {
            if (mProgressDialogEnabled) {
                mProgressDialog = MyUtilities.createDialog(mContext);
                if(mContext instanceof MainActivity) {
                    if (((MainActivity)mContext).mProgressDialog != null) {
                        ((MainActivity)mContext).mProgressDialog.dismiss();
                    }
                    ((MainActivity)mContext).mProgressDialog = mProgressDialog;
                } else if(mContext instanceof CookActivity) {
                    if (((CookActivity)mContext).mProgressDialog != null) {
                        ((CookActivity)mContext).mProgressDialog.dismiss();
                    }
                    ((CookActivity)mContext).mProgressDialog = mProgressDialog;
                }
            }
        }
        @Override
        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
            BusProvider.getInstance().post(new ServerEvent(response.body(), call));
            // mContext must be an AppCompatActivity; the dialog is left alone once the activity is
            // destroyed.
            if (mProgressDialog != null && !((AppCompatActivity) mContext).isDestroyed()) {
                mProgressDialog.dismiss();
            }
            // Reads the name the request method wrote into slot 0 of the tag array, for example
            // "devicesIndex".
            String tag = ((Object[]) call.request().tag())[0].toString();
            if (response.isSuccessful()) {
                Log.d(LOG_TAG, "Response (message): " + response.body().getMessage());
                switch (tag) {
                    case "login":
                        Log.d(LOG_TAG, "Response (userId):" + response.body().getUserId());
                        Log.d(LOG_TAG, "Response (username):" + response.body().getUsername());
                        Log.d(LOG_TAG, "Response (authToken received):" + (response.body().getAuthToken() != null));
                        break;

                    case "devicesIndex":
                        Log.d(LOG_TAG, "Response (size of devices array): " + response.body().getDevices().size());
                        Log.d(LOG_TAG, "Response (size of ip devices array): " + response.body().getIpDevices().size());
                        break;
                }
            } else {
                responseUnsuccessful(response, tag);
            }
        }
        @Override
        public void onFailure(Call<ServerResponse> call, Throwable t) {
            // A network failure posts an ErrorEvent carrying the throwable's message and the call,
            // so listeners can match it to their request.
            BusProvider.getInstance().post(new ErrorEvent(t.getMessage(), call));
            if (mProgressDialog != null && !((AppCompatActivity) mContext).isDestroyed()) {
                mProgressDialog.dismiss();
            }
            Log.e(LOG_TAG, "Failure: " + t.getMessage());
        }
    }

    /**
     * Called at the start of every connect method. It cancels a pending delayed cloud connect and
     * a scheduled reconnect, then deletes the direct/cloud client. Local per-device clients in
     * mConnectedDeviceClients are left alone.
     */
    public void disconnect() {
        if (waitingToConnect) {
            mCloudConnectTimer.cancel();
            waitingToConnect = false;
        }
        if (reconnecting) {
            mReconnectTimer.cancel();
            reconnecting = false;
        }
        deleteMqttClient();
        isConnecting = false;
    }

    public void deleteDirectObservers() {
        // The direct/cloud observable must exist when this is called.
        mqttMessageObservable.deleteObservers();
    }

    public void deleteLocalObservers(Integer deviceId) {
        // The observable for deviceId must exist, so this belongs after that device's id message.
        mConnectedDeviceObservables.get(deviceId).deleteObservers();
    }


    /**
     * Sends a synthetic appDisconnected message through the same observers as device messages, so
     * they learn of the drop the same way they receive data.
     */
    private void publishDisconnected(MessageObservable observable){
        try{
            JSONObject reconnect = new JSONObject("{ \"name\" : \"appDisconnected\" }");
            observable.notifyObservers(reconnect);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to send disconnect message");
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of publishDisconnected for callers that restore a link; failures are only
     * logged.
     */
    public void publishReconnected(MessageObservable observable){
        try{
            JSONObject reconnected = new JSONObject("{ \"name\" : \"reconnected\" }");
            observable.notifyObservers(reconnected);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to send reconnected message");
            e.printStackTrace();
        }
    }

    /**
     * Writes the probe names and the full sample history as JSON arrays to preferences under
     * ProbeNames#<id> and LocalCookData#<id>. A nonzero id uses that device's local CookData,
     * while 0 uses mCookData keyed by connectedDevice's id. Each row is [sec, pit, meat1, meat2,
     * meat3, set, fan], the order getCookData reads back.
     */
    public void saveCookData(Integer deviceId) {
        if (deviceId != 0){
            SharedPreferences.Editor editor = mSharedpreferences.edit();
            List<String> probeNames = mConnectedDeviceData.get(deviceId).getProbeNames();
            JSONArray jsArr = new JSONArray();
            try {
                jsArr.put(probeNames.get(0));
                jsArr.put(probeNames.get(1));
                jsArr.put(probeNames.get(2));
                jsArr.put(probeNames.get(3));
                // Fewer than four probe names throws inside the try, so only the probe-name key is
                // skipped and the samples are still saved.
                editor.putString("ProbeNames#" + deviceId.toString(), jsArr.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONArray jsArr2 = new JSONArray();
            for(int i = 0; i < mConnectedDeviceData.get(deviceId).getData().size(); i++) {
                JSONArray x = new JSONArray();
                x.put(mConnectedDeviceData.get(deviceId).getData().get(i).getSec());
                x.put(mConnectedDeviceData.get(deviceId).getData().get(i).getPitTemp());
                x.put(mConnectedDeviceData.get(deviceId).getData().get(i).getMeatTemps().get(0));
                x.put(mConnectedDeviceData.get(deviceId).getData().get(i).getMeatTemps().get(1));
                x.put(mConnectedDeviceData.get(deviceId).getData().get(i).getMeatTemps().get(2));
                x.put(mConnectedDeviceData.get(deviceId).getData().get(i).getSetTemp());
                x.put(mConnectedDeviceData.get(deviceId).getData().get(i).getFanDc());
                jsArr2.put(x);
            }
            editor.putString("LocalCookData#" + deviceId.toString(), jsArr2.toString());
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mSharedpreferences.edit();
            List<String> probeNames = mCookData.getProbeNames();
            JSONArray jsArr = new JSONArray();
            try {
                jsArr.put(probeNames.get(0));
                jsArr.put(probeNames.get(1));
                jsArr.put(probeNames.get(2));
                jsArr.put(probeNames.get(3));
                editor.putString("ProbeNames#" + connectedDevice.getId().toString(), jsArr.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONArray jsArr2 = new JSONArray();
            for(int i = 0; i < mCookData.getData().size(); i++) {
                JSONArray x = new JSONArray();
                x.put(mCookData.getData().get(i).getSec());
                x.put(mCookData.getData().get(i).getPitTemp());
                x.put(mCookData.getData().get(i).getMeatTemps().get(0));
                x.put(mCookData.getData().get(i).getMeatTemps().get(1));
                x.put(mCookData.getData().get(i).getMeatTemps().get(2));
                x.put(mCookData.getData().get(i).getSetTemp());
                x.put(mCookData.getData().get(i).getFanDc());
                jsArr2.put(x);
            }
            editor.putString("LocalCookData#" + connectedDevice.getId().toString(), jsArr2.toString());
            editor.apply();
        }
    }

    /**
     * Creates fresh CookData marked online, loads the saved probe names or four empty strings, and
     * restores saved samples only if the first one is less than 86400 seconds old. Nonzero ids
     * fill mConnectedDeviceData, and 0 fills mCookData for connectedDevice. A parse error,
     * including an empty saved array, stops the restore and keeps what was loaded so far.
     */
    public void getCookData(Integer deviceId) {
        if (deviceId != 0) {
            mConnectedDeviceData.put(deviceId, new CookData());
            (( App ) mContext.getApplicationContext()).connectedDeviceData = mConnectedDeviceData;
            mConnectedDeviceData.get(deviceId).setOnline(true);
            mConnectedDeviceData.get(deviceId).setDeviceId(deviceId);
            try {
                List<String> probeNames = new ArrayList<>();
                String jsonString = mSharedpreferences.getString("ProbeNames#" + deviceId.toString(), null);
                if (jsonString != null) {
                    JSONArray jsArr = new JSONArray(jsonString);
                    probeNames.add(jsArr.getString(0));
                    probeNames.add(jsArr.getString(1));
                    probeNames.add(jsArr.getString(2));
                    probeNames.add(jsArr.getString(3));
                } else {
                    probeNames.add("");
                    probeNames.add("");
                    probeNames.add("");
                    probeNames.add("");
                }
                mConnectedDeviceData.get(deviceId).setProbeNames(probeNames);
                String jsonString2 = mSharedpreferences.getString("LocalCookData#" + deviceId.toString(), null);
                if (jsonString2 != null) {
                    JSONArray jsArr = new JSONArray(jsonString2);
                    Integer firstSec = jsArr.getJSONArray(0).getInt(0);
                    // Example: with now at 200000 and the first sample at 120000 the gap is 80000,
                    // under 86400, so every row is restored. With the first sample at 100000 the
                    // gap is 100000, and the history is skipped but not deleted.
                    if ((new Date().getTime() / 1000) - firstSec < 86400) {
                        for(int i = 0; i < jsArr.length(); i++) {
                            JSONArray x = jsArr.getJSONArray(i);
                            CookData.Datum d = new CookData.Datum();
                            d.setSec(x.getInt(0));
                            d.setPitTemp(x.getInt(1));
                            d.setMeatTemps( Arrays.asList(x.getInt(2), x.getInt(3), x.getInt(4)) );
                            d.setSetTemp(x.getInt(5));
                            d.setFanDc(x.getInt(6));
                            mConnectedDeviceData.get(deviceId).getData().add(d);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mCookData = new CookData();
            (( App ) mContext.getApplicationContext()).cookData = mCookData;
            mCookData.setOnline(true);
            mCookData.setDeviceId(connectedDevice.getId());
            try {
                List<String> probeNames = new ArrayList<>();
                String jsonString = mSharedpreferences.getString("ProbeNames#" + connectedDevice.getId().toString(), null);
                if (jsonString != null) {
                    JSONArray jsArr = new JSONArray(jsonString);
                    probeNames.add(jsArr.getString(0));
                    probeNames.add(jsArr.getString(1));
                    probeNames.add(jsArr.getString(2));
                    probeNames.add(jsArr.getString(3));
                } else {
                    probeNames.add("");
                    probeNames.add("");
                    probeNames.add("");
                    probeNames.add("");
                }
                mCookData.setProbeNames(probeNames);
                String jsonString2 = mSharedpreferences.getString("LocalCookData#" + connectedDevice.getId().toString(), null);
                if (jsonString2 != null) {
                    JSONArray jsArr = new JSONArray(jsonString2);
                    Integer firstSec = jsArr.getJSONArray(0).getInt(0);
                    if ((new Date().getTime() / 1000) - firstSec < 86400) {
                        for(int i = 0; i < jsArr.length(); i++) {
                            JSONArray x = jsArr.getJSONArray(i);
                            CookData.Datum d = new CookData.Datum();
                            d.setSec(x.getInt(0));
                            d.setPitTemp(x.getInt(1));
                            d.setMeatTemps( Arrays.asList(x.getInt(2), x.getInt(3), x.getInt(4)) );
                            d.setSetTemp(x.getInt(5));
                            d.setFanDc(x.getInt(6));
                            mCookData.getData().add(d);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class SwitchTask extends AsyncTask<Object,Void,Void> {
        private Object ip;
        private Object completion;

        @Override
        protected Void doInBackground(Object... params) {
            ip = params[0];
            completion = params[1];
            final InputStream[] stream = {null};
            try {
                URL url;
                url = new URL("http:/" + ((String) ip) +"/switch");
                stream[0] = url.openStream();
                stream[0].read();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The sleep sits in finally, so the 3-second pause follows a failed request as
                    // well as a successful one.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(stream[0] != null) {
                    try {
                        stream[0].close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Exceptions thrown by the completion are ignored here.
            try{
                Callable<Void> cb = (Callable<Void>) completion;
                cb.call();
            } catch (Exception e){}
        }
    }

    /**
     * Resolves two server host names in the background and stores the addresses on MainActivity
     * for the direct mqtt message handler. An unknown host stops the lookup and leaves the values
     * not yet assigned unchanged.
     */
    private class getIpAddress extends AsyncTask<Boolean,Boolean,Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                if(mContext instanceof MainActivity) {
                    ((MainActivity) mContext).serverIp = InetAddress.getByName("www.grillcloud.example").getHostAddress();
                    ((MainActivity) mContext).devServerIp = InetAddress.getByName("staging.grillcloud.example").getHostAddress();
                }
            } catch (UnknownHostException e) {
            }
            return true;
        }
    }
}
