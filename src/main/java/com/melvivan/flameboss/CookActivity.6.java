package com.melvivan.flameboss;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.NumberPicker;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookActivity extends AppCompatActivity {

    private static final String LOG_TAG = FbMqtt.class.getSimpleName();

    private DataToPass mDataToPass;
    private CookData mCookData;
    private ControllersInformation.Config mConfig = new ControllersInformation.Config();
    private Observer mObserver;
    private static boolean mInForeground = false;
    public FbMqtt mFbMqtt;
    private Handler mHandler = new Handler();

    private static int mDeviceId = 0;

    private String host;
    private AlertDialog progressDialog;
    private String progressDialogType;
    private Timer progressTimeoutTimer;


    private static String connectMode;

    public boolean FBT = false;

    private void startWebSocket() {
        List<String> macsList = new ArrayList<>();
        macsList.add(String.valueOf(getDeviceId()));
        List<Boolean> hasPElementsList = new ArrayList<>();
        hasPElementsList.add(mDataToPass.isAddedController());

        mFbMqtt.mqttCloudConnect(macsList, hasPElementsList, host, new Callable<Void>() {
            @Override
            public Void call() {
                // Fetch and display updated data every time a MQTT message is received.
                mObserver = new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {

                        JSONObject jsonObject = (JSONObject) arg;
                        try {
                            if (jsonObject.getString("name").equals("set_temp")) {

                                mCookData.setOnline(true);
                                mConfig.setSetTempTdC(jsonObject.getInt("value"));

                                dismissDialog("Set Temp");

                                if (mCookData != null) {
                                    if (mCookData.getData().size() > 0) {
                                        setData();
                                    }
                                }

                            }
                            else if (jsonObject.getString("name").equals("meat_alarm")) {
                                Integer sensor = jsonObject.getInt("sensor");
                                String action = jsonObject.getString("action");

                                if (FBT) {
                                    SharedPreferences preferences = getSharedPreferences("prefs", 0);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (sensor == 0) {
                                        if (action.equals("off")) {
                                            mConfig.setFbtMeatAlarmActions0(0);
                                            editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions0", 0);
                                        } else if (action.equals("on")) {
                                            mConfig.setFbtMeatAlarmActions0(1);
                                            editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions0", 1);
                                        }
                                        mConfig.setMeatAlarmMinTdc0(jsonObject.getInt("min"));
                                        editor.putInt(String.valueOf(getDeviceId()) + "MeatAlarmMinTdc0", jsonObject.getInt("min"));
                                        mConfig.setMeatAlarmMaxTdc0(jsonObject.getInt("max"));
                                        editor.putInt(String.valueOf(getDeviceId()) + "MeatAlarmMaxTdc0", jsonObject.getInt("max"));
                                    }
                                    if (sensor == 1) {
                                        if (action.equals("off")) {
                                            mConfig.setFbtMeatAlarmActions1(0);
                                            editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions1", 0);
                                        } else if (action.equals("on")) {
                                            mConfig.setFbtMeatAlarmActions1(1);
                                            editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions1", 1);
                                        }
                                        mConfig.setMeatAlarmMinTdc1(jsonObject.getInt("min"));
                                        editor.putInt(String.valueOf(getDeviceId()) + "MeatAlarmMinTdc1", jsonObject.getInt("min"));
                                        mConfig.setMeatAlarmMaxTdc1(jsonObject.getInt("max"));
                                        editor.putInt(String.valueOf(getDeviceId()) + "MeatAlarmMaxTdc1", jsonObject.getInt("max"));
                                    } else if (sensor == 2) {
                                        if (action.equals("off")) {
                                            mConfig.setFbtMeatAlarmActions2(0);
                                            editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions2", 0);
                                        } else if (action.equals("on")) {
                                            mConfig.setFbtMeatAlarmActions2(1);
                                            editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions2", 1);
                                        }
                                        mConfig.setMeatAlarmMinTdc2(jsonObject.getInt("min"));
                                        editor.putInt(String.valueOf(getDeviceId()) + "MeatAlarmMinTdc2", jsonObject.getInt("min"));
                                        mConfig.setMeatAlarmMaxTdc2(jsonObject.getInt("max"));
                                        editor.putInt(String.valueOf(getDeviceId()) + "MeatAlarmMaxTdc2", jsonObject.getInt("max"));
                                    } else if (sensor == 3) {
                                        if (action.equals("off")) {
                                            mConfig.setFbtMeatAlarmActions3(0);
                                            editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions3", 0);
                                        } else if (action.equals("on")) {
                                            mConfig.setFbtMeatAlarmActions3(1);
                                            editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions3", 1);
                                        }
                                        mConfig.setMeatAlarmMinTdc3(jsonObject.getInt("min"));
                                        editor.putInt(String.valueOf(getDeviceId()) + "MeatAlarmMinTdc3", jsonObject.getInt("min"));
                                        mConfig.setMeatAlarmMaxTdc3(jsonObject.getInt("max"));
                                        editor.putInt(String.valueOf(getDeviceId()) + "MeatAlarmMaxTdc3", jsonObject.getInt("max"));
                                    }
                                    editor.apply();
                                } else {
                                    if (sensor == 1) {
                                        if (action.equals("off")) {
                                            mConfig.setMeatAlarmActions0(0);
                                        } else if (action.equals("on")) {
                                            mConfig.setMeatAlarmActions0(1);
                                        } else if (action.equals("keep_warm")) {
                                            mConfig.setMeatAlarmActions0(2);
                                        }
                                        mConfig.setMeatAlarmTempsTdc0(jsonObject.getInt("done_temp"));
                                    } else if (sensor == 2) {
                                        if (action.equals("off")) {
                                            mConfig.setMeatAlarmActions1(0);
                                        } else if (action.equals("on")) {
                                            mConfig.setMeatAlarmActions1(1);
                                        } else if (action.equals("keep_warm")) {
                                            mConfig.setMeatAlarmActions1(2);
                                        }
                                        mConfig.setMeatAlarmTempsTdc1(jsonObject.getInt("done_temp"));
                                    } else if (sensor == 3) {
                                        if (action.equals("off")) {
                                            mConfig.setMeatAlarmActions2(0);
                                        } else if (action.equals("on")) {
                                            mConfig.setMeatAlarmActions2(1);
                                        } else if (action.equals("keep_warm")) {
                                            mConfig.setMeatAlarmActions2(2);
                                        }
                                        mConfig.setMeatAlarmTempsTdc2(jsonObject.getInt("done_temp"));
                                    }
                                    mConfig.setMeatAlarmWarmTdc(jsonObject.getInt("warm_temp"));
                                }

                                dismissDialog("Meat Alarm");
                            } else if (jsonObject.getString("name").equals("pit_alarm")) {

                                mCookData.setOnline(true);

                                if (jsonObject.getBoolean("enabled")) {
                                    mConfig.setPitAlarmEn(1);
                                } else {
                                    mConfig.setPitAlarmEn(0);
                                }
                                mConfig.setPitAlarmRangeTdc(jsonObject.getInt("range"));

                                dismissDialog("Pit Alarm");

                            } else if (jsonObject.getString("name").equals("temps")) {

                                mCookData.setOnline(true);

                                List<CookData.Datum> datums = mCookData.getData();
                                CookData.Datum datum = new CookData.Datum();
                                datum.setSec(jsonObject.getInt("sec") + mFbMqtt.mTimeOffset.get(getDeviceId()));
                                datum.setSetTemp(jsonObject.getInt("set_temp"));

                                JSONArray tempJSONArray = jsonObject.getJSONArray("temps");
                                datum.setPitTemp(tempJSONArray.getInt(0));

                                List<Integer> meatTemps = new ArrayList<>();
                                meatTemps.add(tempJSONArray.getInt(1));
                                meatTemps.add(tempJSONArray.getInt(2));
                                meatTemps.add(tempJSONArray.getInt(3));
                                datum.setMeatTemps(meatTemps);
                                datum.setFanDc(jsonObject.getInt("blower"));

                                datums.add(datum);

                                setData();
                                makePlot();

                            } else if (jsonObject.getString("name").equals("mtemps")) {

                                mCookData.setOnline(true);

                                List<CookData.Datum> datums = mCookData.getData();

                                JSONArray dataJSONArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < dataJSONArray.length(); i++) {
                                    JSONArray tempJSONArray = dataJSONArray.getJSONArray(i);

                                    CookData.Datum datum = new CookData.Datum();
                                    datum.setSec(tempJSONArray.getInt(0) + mFbMqtt.mTimeOffset.get(getDeviceId()));
                                    datum.setSetTemp(tempJSONArray.getInt(1));
                                    datum.setPitTemp(tempJSONArray.getInt(2));
                                    List<Integer> meatTemps = new ArrayList<>();
                                    meatTemps.add(tempJSONArray.getInt(3));
                                    meatTemps.add(tempJSONArray.getInt(4));
                                    meatTemps.add(tempJSONArray.getInt(5));
                                    datum.setMeatTemps(meatTemps);
                                    datum.setFanDc(tempJSONArray.getInt(6));

                                    datums.add(datum);

                                }

                                setData();
                                makePlot();

                            } else if (jsonObject.getString("name").equals("meat_alarm_triggered")) {

                                Integer sensor = jsonObject.getInt("sensor");

                                if (FBT) {
                                    SharedPreferences preferences = getSharedPreferences("prefs", 0);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (sensor == 0) {
                                        mConfig.setFbtMeatAlarmActions0(0);
                                        editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions0", 0);
                                    } else if (sensor == 1) {
                                        mConfig.setFbtMeatAlarmActions1(0);
                                        editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions1", 0);
                                    } else if (sensor == 2) {
                                        mConfig.setFbtMeatAlarmActions2(0);
                                        editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions2", 0);
                                    } else if (sensor == 3) {
                                        mConfig.setFbtMeatAlarmActions3(0);
                                        editor.putInt(String.valueOf(getDeviceId()) + "fbtMeatAlarmActions3", 0);
                                    }
                                    editor.apply();
                                } else {
                                    if (sensor == 1) {
                                        mConfig.setMeatAlarmActions0(0);
                                    } else if (sensor == 2) {
                                        mConfig.setMeatAlarmActions1(0);
                                    } else if (sensor == 3) {
                                        mConfig.setMeatAlarmActions2(0);
                                    }
                                }

                            } else if (jsonObject.getString("name").equals("sound") && jsonObject.getString("config").equals("alarms")) {

                                if (jsonObject.getString("status").equals("alarm")) {
                                    showAlarmDialog(mDeviceId);
                                } else if (jsonObject.getString("status").equals("off")) {
                                    dismissAlarmDialog();
                                }

                            } else if (jsonObject.getString("name").equals("appDisconnected")) {

                                mCookData.setOnline(false);

                                restartConnection(1);

                                showConnectSpinner();
                                setData();

                            } else if (jsonObject.getString("name").equals("disconnected")) {

                                mCookData.setOnline(false);

                                setData();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                };
                mFbMqtt.mqttMessageObservable.addObserver(mObserver);

                hideConnectSpinner();

                return null;
            }
        });
    }

    private void stopWebSocket() {
        Log.d(LOG_TAG, "MQTT: stopWebSocket");
        mFbMqtt.disconnect();
    }

    private void restartConnection(int delayInSeconds) {
        Log.d(LOG_TAG, "MQTT: restartConnection (before delay): mInForeground = " + mInForeground + " delayInSeconds = " + delayInSeconds);
        if (mInForeground) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Log.d(LOG_TAG, "MQTT: restartConnection (after delay): mInForeground = " + mInForeground);
                    if (mInForeground) {
                        Log.d(LOG_TAG, "MQTT: restartConnection (after delay): cookRead called for " + mDataToPass.getId());
                        mFbMqtt.cookRead(mDataToPass.getId());
                    }
                }
            }, delayInSeconds * 1000);
        }
    }


    private static void putDialog(final Context context, LayoutInflater inflater, String dialogType) {

        final CookActivity cookActivity = (CookActivity) context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(inflater.inflate(R.layout.my_progress_bar, null));
        builder.setCancelable(false);

        String title = "";

        switch (dialogType) {
            case "Set Temp":
                title = "Updating Set Temp...";
                break;
            case "Pit Alarm":
                title = "Updating Pit Alarm Settings...";
                break;
            case "Meat Alarm":
                title = "Updating Meat Alarm Settings...";
                break;
        }

        cookActivity.progressDialogType = dialogType;

        builder.setTitle(title);

        cookActivity.progressDialog = builder.create();

        cookActivity.progressDialogType = dialogType;

        cookActivity.progressTimeoutTimer = new Timer();
        cookActivity.progressTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cookActivity.progressDialog.dismiss();

                        AlertDialog.Builder failureDialogBuilder = new AlertDialog.Builder(context);

                        String failureTitle = "";

                        switch (dialogType) {
                            case "Set Temp":
                                failureTitle = "Failed to Update Set Temp";
                                break;
                            case "Pit Alarm":
                                failureTitle = "Failed to Update Pit Alarm Settings";
                                break;
                            case "Meat Alarm":
                                failureTitle = "Failed to Update Meat Alarm Settings";
                                break;
                        }
                        failureDialogBuilder.setTitle(failureTitle);

                        if (CookActivity.connectMode.equals("Cloud Connect")) {
                            failureDialogBuilder.setMessage("Your controller may have gone offline.");
                        } else {
                            failureDialogBuilder.setMessage("Your controller may have disconnected.");
                        }
                        failureDialogBuilder.setPositiveButton( R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog failureAlert = failureDialogBuilder.create();
                        failureAlert.show();
                    }
                });
            }
        }, 5000);

        cookActivity.progressDialog.show();

    }

    private static void setNumberPickerColor(NumberPicker picker, int color) {
        Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : numberPickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    ///////////////////////////
    // TEMPERATURE FUNCTIONS //
    ///////////////////////////
    private static int tdcToTemp(boolean C, float tdc) {

        if ((tdc <= -733) || (tdc >= 32767)) {
            return -32767;
        }

        int temp;
        if (C) {
            temp = Math.round(tdcToC(tdc));
        } else {
            tdc = tdcToC(tdc);
            temp = Math.round(tempCToF(tdc));
        }
        return temp;
    }

    private static int tempToTdc(boolean C, float temp) {
        int tdc;
        if (C) {
            tdc = Math.round(cToTdc(temp));
        } else {
            temp = tempFtoC(temp);
            tdc = Math.round(cToTdc(temp));
        }
        return tdc;
    }

    private static int tdcDiffToTempDiff(boolean C, float tdc) {

        int temp;
        if (C) {
            temp = Math.round(tdcToC(tdc));
        } else {
            tdc = tdcToC(tdc);
            temp = Math.round(tempDiffCToF(tdc));
        }
        return temp;
    }

    private static int tempDiffToTdcDiff(boolean C, float temp) {
        int tdc;
        if (C) {
            tdc = Math.round(cToTdc(temp));
        } else {
            temp = tempDiffFtoC(temp);
            tdc = Math.round(cToTdc(temp));
        }
        return tdc;
    }

    private static int processDc(float dc) {
        return Math.round(dc / 100);
    }

    private static float cToTdc(float c) {
        return c * 10;
    }

    private static float tdcToC(float tdc) {
        return tdc / 10;
    }

    private static float tempCToF(float c) {
        return c * 9 / 5 + 32;
    }

    private static float tempDiffCToF(float c) {
        return c * 9 / 5;
    }

    private static float tempDiffFtoC(float f) {
        return f * 5 / 9;
    }

    private static float tempFtoC(float f) {
        return (f - 32) * 5 / 9;
    }

}
