package com.melvivan.flameboss;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

public class CookActivity extends AppCompatActivity {

    private static final String LOG_TAG = FbMqtt.class.getSimpleName();
    private DataToPass mDataToPass;
    public FbMqtt mFbMqtt;
    public AlertDialog mProgressDialog;
    private AlertDialog progressDialog;
    private CookData mCookData;
    private String progressDialogType;
    private Intent mShareIntent;
    private static boolean mInForeground = false;
    private ControllersInformation.Config mConfig = new ControllersInformation.Config();
    private ArrayList<String> mDefaultProbeNames = new ArrayList<String>(Arrays.asList("Pit Temp", "Meat Temp 1", "Meat Temp 2", "Meat Temp 3"));
    private static String connectMode;
    private Timer progressTimeoutTimer;
    private Observer mObserver;
    private Handler mHandler = new Handler();
    private Boolean showingAlarmDialog = false;
    private AlertDialog alarmDialog;
    private boolean mIsConnected = false;
    public boolean FBT = false;
    private static int mDeviceId = 0;
    private boolean invalidProbeNameFormat(String probeName) { return (probeName.length() > 12 || probeName.contains("_") || !probeName.matches("[ \\w]+")); }

    private boolean probeNameEmpty(String probeName) { return probeName.matches("[\\s]*+"); }

    // Resets the given probe name to its default and publishes all probe names
    private void resetProbeName(int probeNumber) {
        String probe0 = mCookData.getProbeName(0);
        String probe1 = mCookData.getProbeName(1);
        String probe2 = mCookData.getProbeName(2);
        String probe3 = mCookData.getProbeName(3);
        switch (probeNumber) {
            case 0:
                probe0 = mDefaultProbeNames.get(0);
                mCookData.setProbeName(0, mDefaultProbeNames.get(0));
                break;
            case 1:
                probe1 = mDefaultProbeNames.get(1);
                mCookData.setProbeName(1, mDefaultProbeNames.get(1));
                break;
            case 2:
                probe2 = mDefaultProbeNames.get(2);
                mCookData.setProbeName(2, mDefaultProbeNames.get(2));
                break;
            case 3:
                probe3 = mDefaultProbeNames.get(3);
                mCookData.setProbeName(3, mDefaultProbeNames.get(3));
                break;
        }
        mFbMqtt.cookUpdateProbeNames(mCookData.getId(), probe0, probe1, probe2, probe3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
       getMenuInflater().inflate(R.menu.cook, menu);
        return true;
    }

    private void dismissDialog(String type){
        if (progressDialog != null && progressDialogType.equals(type)) {
            progressDialog.dismiss();
            progressTimeoutTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "Cook Activity Resumed");
        mInForeground = true;
        BusProvider.getInstance().register(this);
        if (connectMode.equals("Cloud Connect")){
            mFbMqtt.cookRead(mDataToPass.getId());
            mFbMqtt.deviceRead(mDataToPass.getDeviceId());
        }
        else {
            if (mCookData != null && mFbMqtt.pahoMqttClient != null) {
                setData();
                makePlot();
            }
            if (mFbMqtt.pahoMqttClient == null) {
                showDisconnected();
                showConnectSpinner();
                reconnect();
            }
            if (mObserver == null) {
                addObserver();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "Cook Activity Paused");
        mInForeground = false;
        BusProvider.getInstance().unregister(this);
        if (connectMode.equals("Cloud Connect"))
            stopWebSocket();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mInForeground = false;
        if (connectMode.equals("Cloud Connect"))
            stopWebSocket();
        if (mFbMqtt.mqttMessageObservable != null && mObserver != null) {
            mFbMqtt.mqttMessageObservable.deleteObserver(mObserver);
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.cook_share:
                startActivity(Intent.createChooser(mShareIntent, null));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addObserver() {
        mObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                JSONObject message = (JSONObject) o;
                try {
                    if (message.getString("name").equals("set_temp")) {
                        mConfig.setSetTempTdC(message.getInt("value"));
                        dismissDialog("Set Temp");
                        if (mCookData != null) {
                            if (mCookData.getData().size() > 0) {
                                setData();
                            }
                        }
                    }
                    else if (message.getString("name").equals("meat_alarm")) {
                        Integer sensorId = message.getInt("sensor");
                        String action = message.getString("action");
                            if (FBT) {
                                SharedPreferences.Editor prefsEditor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
                                if (sensorId == 0) {
                                    if (action.equals("off")) {
                                        mConfig.setFbtMeatAlarmActions0(0);
                                        prefsEditor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarm" +
                                                "Actions0", 0);
                                    }
                                    else if (action.equals("on")) {
                                        mConfig.setFbtMeatAlarmActions0(1);
                                        prefsEditor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarm" +
                                                "Actions0", 1);
                                    }
                                    mConfig.setMeatAlarmMinTdc0(message.getInt("min"));
                                    prefsEditor.putInt(String.valueOf(getDeviceId()) +
                                            "MeatAlarmMinTdc0", message.getInt("min"));
                                    mConfig.setMeatAlarmMaxTdc0(message.getInt("max"));
                                    prefsEditor.putInt(String.valueOf(getDeviceId()) +
                                            "MeatAlarmMaxTdc0", message.getInt("max"));
                                }
                                if (sensorId == 1) {
                                    if (action.equals("off")) {
                                        mConfig.setFbtMeatAlarmActions1(0);
                                        prefsEditor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarm" +
                                                "Actions1", 0);
                                    } else if (action.equals("on")) {
                                        mConfig.setFbtMeatAlarmActions1(1);
                                        prefsEditor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarm" +
                                                "Actions1", 1);
                                    }
                                    mConfig.setMeatAlarmMinTdc1(message.getInt("min"));
                                    prefsEditor.putInt(String.valueOf(getDeviceId()) +
                                            "MeatAlarmMinTdc1", message.getInt("min"));
                                    mConfig.setMeatAlarmMaxTdc1(message.getInt("max"));
                                    prefsEditor.putInt(String.valueOf(getDeviceId()) +
                                            "MeatAlarmMaxTdc1", message.getInt("max"));
                                } else if (sensorId == 2) {
                                    if (action.equals("off")) {
                                        mConfig.setFbtMeatAlarmActions2(0);
                                        prefsEditor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarm" +
                                                "Actions2", 0);
                                    } else if (action.equals("on")) {
                                        mConfig.setFbtMeatAlarmActions2(1);
                                        prefsEditor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarm" +
                                                "Actions2", 1);
                                    }
                                    mConfig.setMeatAlarmMinTdc2(message.getInt("min"));
                                    prefsEditor.putInt(String.valueOf(getDeviceId()) +
                                            "MeatAlarmMinTdc2", message.getInt("min"));
                                    mConfig.setMeatAlarmMaxTdc2(message.getInt("max"));
                                    prefsEditor.putInt(String.valueOf(getDeviceId()) +
                                            "MeatAlarmMaxTdc2", message.getInt("max"));
                                } else if (sensorId == 3) {
                                    if (action.equals("off")) {
                                        mConfig.setFbtMeatAlarmActions3(0);
                                        prefsEditor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarm" +
                                                "Actions3", 0);
                                    } else if (action.equals("on")) {
                                        mConfig.setFbtMeatAlarmActions3(1);
                                        prefsEditor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarm" +
                                                "Actions3", 1);
                                    }
                                    mConfig.setMeatAlarmMinTdc3(message.getInt("min"));
                                    prefsEditor.putInt(String.valueOf(getDeviceId()) +
                                            "MeatAlarmMinTdc3", message.getInt("min"));
                                    mConfig.setMeatAlarmMaxTdc3(message.getInt("max"));
                                    prefsEditor.putInt(String.valueOf(getDeviceId()) +
                                            "MeatAlarmMaxTdc3", message.getInt("max"));
                                }
                                prefsEditor.apply();
                        }
                        else {
                                if (sensorId == 1) {
                                    if (action.equals("off")) {
                                        mConfig.setMeatAlarmActions0(0);
                                    } else if (action.equals("on")) {
                                        mConfig.setMeatAlarmActions0(1);
                                    } else if (action.equals("keep_warm")) {
                                        mConfig.setMeatAlarmActions0(2);
                                    }
                                    mConfig.setMeatAlarmTempsTdc0(message.getInt("done_temp"));
                                } else if (sensorId == 2) {
                                    if (action.equals("off")) {
                                        mConfig.setMeatAlarmActions1(0);
                                    } else if (action.equals("on")) {
                                        mConfig.setMeatAlarmActions1(1);
                                    } else if (action.equals("keep_warm")) {
                                        mConfig.setMeatAlarmActions1(2);
                                    }
                                    mConfig.setMeatAlarmTempsTdc1(message.getInt("done_temp"));
                                } else if (sensorId == 3) {
                                    if (action.equals("off")) {
                                        mConfig.setMeatAlarmActions2(0);
                                    } else if (action.equals("on")) {
                                        mConfig.setMeatAlarmActions2(1);
                                    } else if (action.equals("keep_warm")) {
                                        mConfig.setMeatAlarmActions2(2);
                                    }
                                    mConfig.setMeatAlarmTempsTdc2(message.getInt("done_temp"));
                                }
                                mConfig.setMeatAlarmWarmTdc(message.getInt("warm_temp"));
                        }
                        dismissDialog("Meat Alarm");
                    }
                    else if (message.getString("name").equals("pit_alarm")) {
                        if (message.getBoolean("enabled")) {
                            mConfig.setPitAlarmEn(1);
                        } else {
                            mConfig.setPitAlarmEn(0);
                        }
                        mConfig.setPitAlarmRangeTdc(message.getInt("range"));
                        dismissDialog("Pit Alarm");
                    }
                    else if (message.getString("name").equals("temps")) {
                        setData();
                        makePlot();
                    }
                    else if (message.getString("name").equals("appDisconnected")) {
                        mIsConnected = false;
                        mCookData.setOnline(false);
                        if (mInForeground) {
                            showConnectSpinner();
                            reconnect();
                            setData();
                        }
                    }
                    else if (message.getString("name").equals("reconnected")) {
                        if (mFbMqtt.connectMode.equals("Direct Connect")) {
                            mFbMqtt.mCookData = ((App) getApplicationContext()).cookData;
                            mFbMqtt.pahoMqttClient = ((App) getApplicationContext()).pahoMqttClient;
                        }
                        else {
                            mFbMqtt.mCookData = ((App) getApplicationContext()).connectedDeviceData.get(mDeviceId);
                            mFbMqtt.pahoMqttClient = ((App) getApplicationContext()).connectedDeviceClients.get(mDeviceId);
                        }
                        mIsConnected = true;
                        mCookData = mFbMqtt.mCookData;
                        mCookData.setOnline(true);
                        if (mInForeground) {
                            hideConnectSpinner();
                            setData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        mFbMqtt.mqttMessageObservable.addObserver(mObserver);
    }

    public void showAlarmDialog(final Integer deviceID) {
        if (!showingAlarmDialog) {
            showingAlarmDialog = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(CookActivity.this);
            alert.setTitle("Your controller is beeping due to an alarm. Tap OK to silence it.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    showingAlarmDialog = false;
                    mFbMqtt.deviceAckAlarm(deviceID);
                }
            });
            alert.setCancelable(false);
            alarmDialog = alert.show();
        }
    }

    public void dismissAlarmDialog() {
        if (showingAlarmDialog) {
            alarmDialog.dismiss();
            showingAlarmDialog = false;
        }
    }

    private void reconnect() {
        Log.d(LOG_TAG, "Attempting to reconnect...");
        mFbMqtt.reconnect();
    }
}
