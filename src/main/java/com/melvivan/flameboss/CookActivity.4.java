package com.melvivan.flameboss;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CookActivity extends AppCompatActivity {

    private static final String LOG_TAG = FbMqtt.class.getSimpleName();
    private static String connectMode;
    public FbMqtt mFbMqtt;
    private FrameLayout mCookContent;
    private static boolean mProbeNameFocused = false;
    private DataToPass mDataToPass;
    private CookData mCookData;
    private TextView mConnection;
    private TextView mTitle;
    private TextView mTimes;
    private TextView mPrivacy;
    private EditText mCardPitTempTitle;
    private EditText mCardMeatTemp1Title;
    private EditText mCardMeatTemp2Title;
    private EditText mCardMeatTemp3Title;
    private TextView mCardPitTempTemp;
    private TextView mCardSetTempTemp;
    private TextView mCardFanOutputPercent;
    private TextView mCardMeatTemp1Temp;
    private TextView mCardMeatTemp2Temp;
    private TextView mCardMeatTemp3Temp;
    private boolean mCelsius;
    private Intent mShareIntent;
    private Integer mProbes;
    private ArrayList<ServerResponse.Note> mNotes;
    private NotesRecyclerAdapter mNotesRecyclerAdapter;
    private ControllersInformation.Config mConfig = new ControllersInformation.Config();
    private ArrayList<String> mDefaultProbeNames = new ArrayList<>(Arrays.asList("Pit Temp", "Meat Temp 1", "Meat Temp 2", "Meat Temp 3"));
    private boolean mIsConnected = false;
    public boolean FBT = false;
    private static int mDeviceId = 0;

    @Subscribe
    public void onServerEvent(ServerEvent event) {
        Object tag;
        if (event.getCall() != null) {
            tag = ((Object[]) event.getCall().request().tag())[0];
        } else {
            tag = new Object();
        }
        if (event.getServerResponse() != null) {
            final String serverMessage = event.getServerResponse().getMessage();
            if (serverMessage != null && serverMessage.equals("Authentication failed")) {
                // Log in again, then retry the request that failed
                if (mDataToPass.getUsernameOrEmail() != null && mDataToPass.getPassword() != null) {
                    final Object TAG = tag;
                    mFbMqtt.getInterface().login(mDataToPass.getUsernameOrEmail(), mDataToPass.getPassword()).enqueue(new Callback<ServerResponse>() {
                        @Override
                        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                            final String userId = response.body().getUserId();
                            final String username = response.body().getUsername();
                            final String token = response.body().getAuthToken();
                            if (userId != null && username != null && token != null) {
                                mFbMqtt.setUserCredentials(userId, username, token);
                                switch ((String) TAG) {
                                    case "cookUpdateTitle":
                                        Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getId());
                                        mFbMqtt.cookUpdateTitle(mFbMqtt.getId(), mFbMqtt.getCookTitle());
                                        break;
                                    case "cookUpdateProbeNames":
                                        Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getId());
                                        mFbMqtt.cookUpdateProbeNames(mFbMqtt.getCookId(), mFbMqtt.getProbeName0(), mFbMqtt.getProbeName1(), mFbMqtt.getProbeName2(), mFbMqtt.getProbeName3());
                                        break;
                                    case "cookUpdatePrivacy":
                                        Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getId());
                                        mFbMqtt.cookUpdatePrivacy(mFbMqtt.getId(), mFbMqtt.getPrivacy());
                                        break;
                                    case "cookUpdateTitleAndPrivacy":
                                        Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getId());
                                        mFbMqtt.cookUpdateTitleAndPrivacy(mFbMqtt.getId(), mFbMqtt.getCookTitle(), mFbMqtt.getPrivacy());
                                        break;
                                    case "deviceSetSetTemp":
                                        Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                        mFbMqtt.deviceSetSetTemp(mFbMqtt.getDeviceId(), mFbMqtt.getTempTdc());
                                        break;
                                    case "deviceSetPitAlarm":
                                        Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                        mFbMqtt.deviceSetPitAlarm(mFbMqtt.getDeviceId(), mFbMqtt.getEn(), mFbMqtt.getRangeTdc());
                                        break;
                                    case "deviceSetMeatAlarm":
                                        Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                        mFbMqtt.deviceSetMeatAlarm(mFbMqtt.getDeviceId(), mFbMqtt.getIndex(), mFbMqtt.getMode(), mFbMqtt.getTempTdc(), mFbMqtt.getWarmTdc());
                                        break;
                                    case "deviceEndCook":
                                        Log.d(LOG_TAG, "Relogin data: " + mFbMqtt.getDeviceId());
                                        mFbMqtt.deviceEndCook(mFbMqtt.getDeviceId());
                                        break;
                                }
                            } else {
                                Snackbar.make(mCookContent, getString(R.string.error_not_logged_in), Snackbar.LENGTH_LONG).show();
                            }
                            Log.d(LOG_TAG, "Response (message): " + response.body().getMessage());
                            Log.d(LOG_TAG, "Response (userId): " + userId);
                            Log.d(LOG_TAG, "Response (username): " + username);
                            Log.d(LOG_TAG, "This was the relogin response.");
                        }
                        @Override
                        public void onFailure(Call<ServerResponse> call, Throwable t) {
                            Log.e(LOG_TAG, "Failure: " + t.getMessage());
                        }
                    });
                } else {
                    Snackbar.make(mCookContent, getString(R.string.error_not_logged_in), Snackbar.LENGTH_LONG).show();
                }
                return;
            }

            switch ((String) tag) {
                case "addNote":
                    mFbMqtt.getNotes(mCookData.getId());
                    break;
                case "deleteNote":
                    mFbMqtt.getNotes(mCookData.getId());
                    break;
                case "editNote":
                    mFbMqtt.getNotes(mCookData.getId());
                    break;
                case "cookRead": {
                    if (serverMessage != null) {
                        setResult(1, new Intent().setData(Uri.parse(serverMessage)));
                        finish();
                        return;
                    }
                    mCookData = new CookData();
                    ServerResponse serverResponse = event.getServerResponse();
                    List<ServerResponse.Datum> sData = serverResponse.getData();
                    List<CookData.Datum> cData = mCookData.getData();
                    mCookData.setId(serverResponse.getId());
                    mCookData.setDeviceId(serverResponse.getDeviceId());
                    mCookData.setDeviceName(serverResponse.getDeviceName());
                    mCookData.setCreatedAt(serverResponse.getCreatedAt());
                    mCookData.setEndedAt(serverResponse.getEndedAt());
                    mCookData.setPrivacy(serverResponse.getPrivacy());
                    mCookData.setTitle(serverResponse.getTitle());
                    mCookData.setProbeNames(serverResponse.getProbeNames());
                    mCookData.setOnline(serverResponse.getOnline());
                    mCookData.setDataCnt(serverResponse.getDataCnt());
                    mCookData.setSkipCnt(serverResponse.getSkipCnt());
                    for (int i=0; i <sData.size(); i++) {
                        cData.add(i, new CookData.Datum());
                        cData.get(i).setCnt(sData.get(i).getCnt());
                        cData.get(i).setSec(sData.get(i).getSec());
                        cData.get(i).setSetTemp(sData.get(i).getSetTemp());
                        cData.get(i).setPitTemp(sData.get(i).getPitTemp());
                        cData.get(i).setMeatTemps(sData.get(i).getMeatTemps());
                        cData.get(i).setFanDc(sData.get(i).getFanDc());
                    }
                    setData();
                    makePlot();
                    if (mCookData.getEndedAt() == null) {
                        startWebSocket();
                    }
                    mFbMqtt.getNotes(mCookData.getId());
                    break;
                }
                case "getNotes":
                    if (serverMessage != null) {
                        setResult(1, new Intent().setData(Uri.parse(serverMessage)));
                        finish();
                        return;
                    }
                    mNotes = event.getServerResponse().getTableNotes();
                    mNotesRecyclerAdapter.mNotes = mNotes;
                    mNotesRecyclerAdapter.notifyDataSetChanged();
                    break;
                case "cookUpdateTitle":
                case "cookUpdateNotes":
                case "cookUpdateTitleAndNotes":
                case "cookUpdatePrivacy":
                case "cookUpdateNotesAndPrivacy":
                case "cookUpdateTitleAndPrivacy":
                case "cookUpdateTitleAndNotesAndPrivacy":
                case "deviceEndCook":
                    if (serverMessage != null && serverMessage.equals("OK")) {
                        mFbMqtt.cookRead(mDataToPass.getId());
                    }
                    break;
                case "deviceRead":
                    if (serverMessage != null) {
                        setResult(1, new Intent().setData(Uri.parse(serverMessage)));
                        finish();
                        return;
                    }
                    if (event.getServerResponse().getAlarm()) {
                        showAlarmDialog(mDeviceId);
                    }
                    break;
            }
            if (serverMessage != null && !serverMessage.equals("OK")) {
                Snackbar.make(mCookContent, serverMessage, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        String serverMessage = event.getErrorMessage();
        Object tag;
        if (event.getCall() != null) {
            tag = ((Object[]) event.getCall().request().tag())[0];
        } else {
            tag = new Object();
        }
        if (tag.equals("cookRead")) {
            restartConnection(10);
        }
        if (serverMessage != null && serverMessage.startsWith("Unable to resolve host")) {
            serverMessage = getString(R.string.snackbar_no_connection);
        }
        if (serverMessage != null) {
            Snackbar.make(mCookContent, serverMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onDataMessage(DataMessage event) {
        if (event.getType().equals("Cook") && event.getId() == mDataToPass.getId().intValue()) {
            mFbMqtt.cookRead(mDataToPass.getId());
        }
    }

    private void showDisconnected() {
        mIsConnected = false;
        if (connectMode.equals("Cloud Connect")) {
            mConnection.setText(getString(R.string.cook_offline).toUpperCase());
        } else {
            mConnection.setText(getString(R.string.cook_disconnected).toUpperCase());
        }
        mConnection.setTextColor(ContextCompat.getColor(this, R.color.cook_offline));
    }

    private void showConnected() {
        mIsConnected = true;
        if (connectMode.equals("Cloud Connect")) {
            mConnection.setText(getString(R.string.cook_online).toUpperCase());
        } else {
            mConnection.setText(getString(R.string.cook_connected).toUpperCase());
        }
        mConnection.setTextColor(ContextCompat.getColor(this, R.color.cook_online));
    }

    private void setData() {
        if (connectMode.equals("Cloud Connect")) {
            String deviceName = mCookData.getDeviceName();
            if (deviceName != null && !deviceName.equals("")) {
                // Device Name is already set
            } else if (FBT) {
                deviceName = "Thermometer " + mCookData.getDeviceId().toString();
            } else {
                deviceName = "Controller " + mCookData.getDeviceId().toString();
            }
            mTitle.setText(HistoryRecyclerAdapter.historyItemFormatter2(this, mCookData.getTitle(), String.valueOf(mCookData.getId()), deviceName));
            mTimes.setText(HistoryRecyclerAdapter.historyItemFormatter1(this, mCookData.getCreatedAt(), mCookData.getEndedAt()));
            if (mCookData.getPrivacy()) {
                mPrivacy.setText(getString(R.string.cook_private).toUpperCase());
            } else {
                mPrivacy.setText(getString(R.string.cook_public).toUpperCase());
            }
        } else {
            if (mCookData.getDeviceName() != null) {
                mTitle.setText(mCookData.getDeviceName());
                mPrivacy.setText(connectMode.toUpperCase());
            } else {
                mTitle.setText(mFbMqtt.connectedDevice.getName());
                mPrivacy.setText(connectMode.toUpperCase());
            }
        }
        if (mCookData != null) {
            setProbeNamesText();
        }
        setProbeNamesEditable(mCookData.getOnline() && mFbMqtt.connectMode.equals("Cloud Connect"));
        if (mCookData.getOnline()) {
            showConnected();
        } else {
            showDisconnected();
        }

        if (mDataToPass.isAddedController() && mCookData.getOnline() && mCookData.getEndedAt() == null) {
            enableButtons(true,true,true);
        } else if (mDataToPass.isAddedController() && mCookData.getEndedAt() == null) {
            enableButtons(true,true,false);
        } else if (mDataToPass.isAddedController()) {
            enableButtons(true,false,false);
        } else {
            enableButtons(false,false,false);
        }

        // Populate information cards
        int cTemperatureIndex = mCookData.getData().size()-1;

        if (cTemperatureIndex >= 0) {
            int pitTemperature = tdcToTemp(mCelsius, mCookData.getData().get(cTemperatureIndex).getPitTemp());
            int setTemperature = (mConfig.getSetTempTdC() == null || !mDataToPass.isAddedController()) ?
                    tdcToTemp(mCelsius, mCookData.getData().get(cTemperatureIndex).getSetTemp()) :
                    tdcToTemp(mCelsius, mConfig.getSetTempTdC());
            int percentOutput = processDc(mCookData.getData().get(cTemperatureIndex).getFanDc());
            int meat1 = tdcToTemp(mCelsius, mCookData.getData().get(cTemperatureIndex).getMeatTemps().get(0));
            int meat2 = tdcToTemp(mCelsius, mCookData.getData().get(cTemperatureIndex).getMeatTemps().get(1));
            int meat3 = tdcToTemp(mCelsius, mCookData.getData().get(cTemperatureIndex).getMeatTemps().get(2));

            String cardTemperatureString = getString(R.string.cook_card_temp);
            String cardPercentString = getString(R.string.cook_card_percent);
            String cNoTemperatureString = getString(R.string.cook_card_no_temp);

            // Readings at or below -32767 mean no probe value
            String pitTemperatureString = String.format(pitTemperature <= -32767 ?
                    cNoTemperatureString : cardTemperatureString, String.valueOf(pitTemperature));
            String setTemperatureString = String.format(cardTemperatureString, String.valueOf(setTemperature));
            String percentOutputString = String.format(cardPercentString, String.valueOf(percentOutput));
            String meat1String = String.format(meat1 <= -32767 ?
                    cNoTemperatureString : cardTemperatureString, String.valueOf(meat1));
            String meat2String = String.format(meat2 <= -32767 ?
                    cNoTemperatureString : cardTemperatureString, String.valueOf(meat2));
            String meat3String = String.format(meat3 <= -32767 ?
                    cNoTemperatureString : cardTemperatureString, String.valueOf(meat3));

            mCardPitTempTemp.setText(pitTemperatureString);
            mCardSetTempTemp.setText(setTemperatureString);
            mCardFanOutputPercent.setText(percentOutputString);
            mCardMeatTemp1Temp.setText(meat1String);
            mCardMeatTemp2Temp.setText(meat2String);
            mCardMeatTemp3Temp.setText(meat3String);
        }
        mShareIntent = new Intent().setAction(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.share_text)
                                + " \n" + FbNetwork.getServerUrl()
                                + "/cooks/" + mCookData.getId());
    }

    private void setProbeNamesText() {
        List<String> probeNames = mCookData.getProbeNames();
        String probeName1 = probeNames.get(0);
        String probeName2 = probeNames.get(1);
        String probeName3 = probeNames.get(2);
        String probeName4 = probeNames.get(3);

        if (probeName2 != null && probeName2.equals(getString(R.string.meat_1))) {
            if (mProbes.equals(1)) {
                probeName2 = getString(R.string.meat_temp);
            } else {
                probeName2 = getString(R.string.meat_temp_1);
            }
        }
        if (probeName3 != null && probeName3.equals(getString(R.string.meat_2))) {
            probeName3 = getString(R.string.meat_temp_2);
        }
        if (probeName4 != null && probeName4.equals(getString(R.string.meat_3))) {
            probeName4 = getString(R.string.meat_temp_3);
        }

        if (!mProbeNameFocused) {
            if (probeName1 != null && !probeName1.equals("")) {
                mCardPitTempTitle.setText(probeName1.toUpperCase());
            } else {
                mCardPitTempTitle.setText(mDefaultProbeNames.get(0).toUpperCase());
            }
            if (probeName2 != null && !probeName2.equals("")) {
                mCardMeatTemp1Title.setText(probeName2.toUpperCase());
            } else {
                mCardMeatTemp1Title.setText(mDefaultProbeNames.get(1).toUpperCase());
            }
            if (mProbes > 1) {
                if (probeName3 != null && !probeName3.equals("")) {
                    mCardMeatTemp2Title.setText(probeName3.toUpperCase());
                } else {
                    mCardMeatTemp2Title.setText(mDefaultProbeNames.get(2).toUpperCase());
                }
                if (probeName4 != null && !probeName4.equals("")) {
                    mCardMeatTemp3Title.setText(probeName4.toUpperCase());
                } else {
                    mCardMeatTemp3Title.setText(mDefaultProbeNames.get(3).toUpperCase());
                }
            }
        }
    }

}
