package com.melvivan.flameboss;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import org.parceler.Parcels;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.temporal.ChronoField;

/*
 * Cook screen: sets up the activity from its launch data, wires the probe cards,
 * the notes list and the connection state, and handles showing or hiding the
 * progress spinner and the editable probe-name fields.
 */
public class CookActivity extends AppCompatActivity {

    private static final String LOG_TAG = FbMqtt.class.getSimpleName();

    private static boolean mInForeground = false;
    private static boolean mProbeNameFocused = false;
    private static boolean mProbeNamesEditable = false;

    private static int mDeviceId = 0;
    private static String connectMode;
    private static int mHwId = 0;

    private String host;

    public FbMqtt mFbMqtt;

    private DataToPass mDataToPass;
    private ControllersInformation.Config mConfig = new ControllersInformation.Config();
    private CookData mCookData;

    private AlertDialog alarmDialog;

    private ArrayList<ServerResponse.Note> mNotes;

    private ArrayList<String> mDefaultProbeNames = new ArrayList<>(Arrays.asList("Pit Temp", "Meat Temp 1", "Meat Temp 2", "Meat Temp 3"));
    private Integer mProbes;

    private Button mAddNoteButton;
    private FrameLayout mCookContent;
    private LineChart mLineChart;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private NotesRecyclerAdapter mNotesRecyclerAdapter;
    private TextView mTitle;
    private TextView mTimes;
    private TextView mConnection;
    private TextView mLine;
    private TextView mPrivacy;

    private TextView mCardPitTempTemp;
    private TextView mCardSetTempTemp;
    private TextView mCardSetTempTitle;
    private TextView mCardFanOutputPercent;
    private TextView mCardFanOutputTitle;
    private TextView mCardMeatTemp1Temp;
    private TextView mCardMeatTemp2Temp;
    private TextView mCardMeatTemp3Temp;

    private CardView mNotesView;

    private ImageView mMeatTemp1Icon;
    private ImageView mMeatTemp2Icon;
    private ImageView mMeatTemp3Icon;

    private EditText mCardPitTempTitle;
    private EditText mCardMeatTemp1Title;
    private EditText mCardMeatTemp2Title;
    private EditText mCardMeatTemp3Title;

    private Button mEditButton;
    private Button mEndButton;
    private Button mPitAlarmButton;
    private Button mSetTempButton;
    private Button mMeatAlarm1Button;
    private Button mMeatAlarm2Button;
    private Button mMeatAlarm3Button;

    private DateTimeFormatter mTimeFormatter;
    private ZonedDateTime mZonedDateTime;
    private Handler mHandler = new Handler();

    private Observer mObserver;
    private Boolean showingAlarmDialog = false;
    private Integer mMinSetTempTdc;
    private Integer mMaxSetTempTdc;

    private boolean mCelsius;
    private boolean mIsConnected = false;

    public AlertDialog mProgressDialog;
    private AlertDialog progressDialog;
    private Timer progressTimeoutTimer;
    private String progressDialogType;

    private Intent mShareIntent;
    public boolean FBT = false;

    // re-enables the end button
    private Runnable mEndRunnable = new Runnable() {
        @Override
        public void run() {
            mEndButton.setEnabled(true);
        }
    };

    public static boolean isInForeground() {
        return mInForeground;
    }

    public static int getDeviceId() {
        return mDeviceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        themeUtils.onActivityCreateSetTheme(this, false);
        setContentView(R.layout.activity_cook);

        // get the Intent, Bundle and the object it holds and get probe names
        Parcelable parcelable = getIntent().getBundleExtra("bundle").getParcelable("dataToPass");
        mDataToPass = Parcels.unwrap(parcelable);

        connectMode = (mDataToPass.getConnectMode());
        if (connectMode == null) {
            connectMode = "Cloud Connect";
        }
        mDeviceId = mDataToPass.getDeviceId();
        mHwId = mDataToPass.getHwId();
        mCelsius = mDataToPass.isCelsius();
        mMinSetTempTdc = mDataToPass.getMinSetTempTdc();
        mMaxSetTempTdc = mDataToPass.getMaxSetTempTdc();
        mConfig = mDataToPass.getConfig();
        mProbes = mDataToPass.getProbes();
        host = mDataToPass.getHost();

        if (mProbes == null) { // defaults to 3
            mProbes = 3;
        }

        mProbeNameFocused = false;

        // setup the custom action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar_title);
            mTitle = findViewById(R.id.action_bar_title);
            mTitle.setText(mDataToPass.getActivityTitle());
        }

        mNotes = new ArrayList<>();

        // setup recyclerview
        mRecyclerView = findViewById(R.id.note_recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mNotesRecyclerAdapter = new NotesRecyclerAdapter(mNotes, this);
        mRecyclerView.setAdapter(mNotesRecyclerAdapter);

        mCookContent = findViewById(R.id.cook_content);

        mTimes = findViewById(R.id.cook_times);
        mConnection = findViewById(R.id.cook_connection);
        mLine = findViewById(R.id.cook_line);
        mPrivacy = findViewById(R.id.cook_privacy);

        mCardPitTempTemp = findViewById(R.id.cook_card_pit_temp_temp);

        mCardSetTempTemp = findViewById(R.id.cook_card_set_temp_temp);
        mCardSetTempTitle = findViewById(R.id.cook_card_set_temp_title);

        mCardFanOutputPercent = findViewById(R.id.cook_card_fan_output_percent);
        mCardFanOutputTitle = findViewById(R.id.cook_card_fan_output_title);

        mCardMeatTemp1Temp = findViewById(R.id.cook_card_meat_temp_1_temp);
        mCardMeatTemp2Temp = findViewById(R.id.cook_card_meat_temp_2_temp);
        mCardMeatTemp3Temp = findViewById(R.id.cook_card_meat_temp_3_temp);

        mNotesView = findViewById(R.id.cook_notes_view);

        mMeatTemp1Icon = findViewById(R.id.cook_card_meat_temp_1_icon);
        mMeatTemp2Icon = findViewById(R.id.cook_card_meat_temp_2_icon);
        mMeatTemp3Icon = findViewById(R.id.cook_card_meat_temp_3_icon);

        mCardPitTempTitle = findViewById(R.id.cook_card_pit_temp_title);
        mCardMeatTemp1Title = findViewById(R.id.cook_card_meat_temp_1_title);
        mCardMeatTemp2Title = findViewById(R.id.cook_card_meat_temp_2_title);
        mCardMeatTemp3Title = findViewById(R.id.cook_card_meat_temp_3_title);

        mFbMqtt = new FbMqtt(this, mCookContent, this);
        mFbMqtt.connectMode = connectMode;
        mFbMqtt.setUserCredentials(mDataToPass.getUserId(), mDataToPass.getUsername(), mDataToPass.getAuthToken());

        mFbMqtt.toggleProgressDialog(false);
        showConnectSpinner();
        setProbeNamesEditable(false);

        // set the environment (dev or prod) that the current fb id came from
        if (mDataToPass.isDevServer()) {
            FbNetwork.switchToDevServer();
        }

        // connect to local mqtt
        if (connectMode.equals("Local Connect")) {
            // get connected client and listen for msgs and send a msg
            mFbMqtt.pahoMqttClient = ((App)getApplicationContext()).connectedDeviceClients.get(mDeviceId);
            mFbMqtt.connectedDevice = ((App)getApplicationContext()).connectedDevices.get(mDeviceId);
            mConfig = mFbMqtt.connectedDevice.getConfig();
            mFbMqtt.mqttMessageObservable = ((App)getApplicationContext()).connectedDeviceObservables.get(mDeviceId);
            mFbMqtt.mCookData = ((App)getApplicationContext()).connectedDeviceData.get(mDeviceId);
            mCookData = mFbMqtt.mCookData;

            addConnectionChangeListener();
        } else if (connectMode.equals("Direct Connect")) {
            // get connected client and listen for msgs and send a msg
            mFbMqtt.pahoMqttClient = ((App)getApplicationContext()).pahoMqttClient;
            mFbMqtt.connectedDevice = ((App)getApplicationContext()).connectedDevice;
            if (mFbMqtt.connectedDevice != null) {
                mConfig = mFbMqtt.connectedDevice.getConfig();
            }
            mFbMqtt.mqttMessageObservable = ((App)getApplicationContext()).mqttMessageObservable;
            mFbMqtt.mCookData = ((App)getApplicationContext()).cookData;
            mCookData = mFbMqtt.mCookData;
            addConnectionChangeListener();
        }

        mCardSetTempTitle.setText(getString(R.string.cook_card_set_temp_title).toUpperCase());
        mCardFanOutputTitle.setText(getString(R.string.cook_card_fan_output_title).toUpperCase());

        if (mProbes == 1 && mHwId != ControllersInformation.fbtId) {
            mDefaultProbeNames.clear();
            mDefaultProbeNames.addAll(new ArrayList<>(Arrays.asList("Pit Temp", "Meat Temp")));
            findViewById(R.id.cook_card_meat_temp_2).setVisibility(View.GONE);
            findViewById(R.id.cook_card_meat_temp_3).setVisibility(View.GONE);
        } else if (mHwId == ControllersInformation.fbtId) {
            FBT = true;
            getSavedFbtConfig();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.thermometer_icon_width), (int) getResources().getDimension(R.dimen.thermometer_icon_height));
            params.gravity = Gravity.CENTER;
            mMeatTemp1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cook_thermometer, null));
            mMeatTemp1Icon.setLayoutParams(params);
            mMeatTemp2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cook_thermometer, null));
            mMeatTemp2Icon.setLayoutParams(params);
            mMeatTemp3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cook_thermometer, null));
            mMeatTemp3Icon.setLayoutParams(params);
            mDefaultProbeNames.clear();
            mDefaultProbeNames.addAll(new ArrayList<>(Arrays.asList("Temp 1", "Temp 2", "Temp 3", "Temp 4")));
            findViewById(R.id.set_temp_card_view).setVisibility(View.GONE);
            findViewById(R.id.fan_card_view).setVisibility(View.GONE);
        }

        mCardPitTempTitle.setText(mDefaultProbeNames.get(0).toUpperCase());
        mCardMeatTemp1Title.setText(mDefaultProbeNames.get(1).toUpperCase());

        if (mProbes > 1 || FBT) {
            mCardMeatTemp2Title.setText(mDefaultProbeNames.get(2).toUpperCase());
            mCardMeatTemp3Title.setText(mDefaultProbeNames.get(3).toUpperCase());
        }

        mEditButton = findViewById(R.id.button_edit);
        mEndButton = findViewById(R.id.button_end);
        mPitAlarmButton = findViewById(R.id.button_pit_alarm);
        mSetTempButton = findViewById(R.id.button_set_temp);
        mMeatAlarm1Button = findViewById(R.id.button_meat_alarm_1);
        mMeatAlarm2Button = findViewById(R.id.button_meat_alarm_2);
        mMeatAlarm3Button = findViewById(R.id.button_meat_alarm_3);
        mAddNoteButton = findViewById(R.id.button_add_note);

        if (!connectMode.equals("Cloud Connect")) {
            mNotesView.setVisibility(View.GONE);
            mEditButton.setVisibility(View.GONE);
        }

        if (mCookData != null) {
            setProbeNamesText();
        }
        setUpButtons();

        Map<Long, String> amPmMap = new HashMap<>();
        amPmMap.put(0L, "am");
        amPmMap.put(1L, "pm");
        mTimeFormatter = new DateTimeFormatterBuilder().appendPattern("hh:mm ").appendText(ChronoField.AMPM_OF_DAY, amPmMap).toFormatter();
    }

    private void getSavedFbtConfig() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        mConfig.setFbtMeatAlarmActions0(prefs.getInt(getDeviceId() + "fbtMeatAlarmActions0", 0));
        mConfig.setFbtMeatAlarmActions1(prefs.getInt(getDeviceId() + "fbtMeatAlarmActions1", 0));
        mConfig.setFbtMeatAlarmActions2(prefs.getInt(getDeviceId() + "fbtMeatAlarmActions2", 0));
        mConfig.setFbtMeatAlarmActions3(prefs.getInt(getDeviceId() + "fbtMeatAlarmActions3", 0));
        mConfig.setMeatAlarmMinTdc0(prefs.getInt(getDeviceId() + "MeatAlarmMinTdc0", 0));
        mConfig.setMeatAlarmMinTdc1(prefs.getInt(getDeviceId() + "MeatAlarmMinTdc1", 0));
        mConfig.setMeatAlarmMinTdc2(prefs.getInt(getDeviceId() + "MeatAlarmMinTdc2", 0));
        mConfig.setMeatAlarmMinTdc3(prefs.getInt(getDeviceId() + "MeatAlarmMinTdc3", 0));
        mConfig.setMeatAlarmMaxTdc0(prefs.getInt(getDeviceId() + "MeatAlarmMaxTdc0", 0));
        mConfig.setMeatAlarmMaxTdc1(prefs.getInt(getDeviceId() + "MeatAlarmMaxTdc1", 0));
        mConfig.setMeatAlarmMaxTdc2(prefs.getInt(getDeviceId() + "MeatAlarmMaxTdc2", 0));
        mConfig.setMeatAlarmMaxTdc3(prefs.getInt(getDeviceId() + "MeatAlarmMaxTdc3", 0));
    }

    // show or hide the spinner whenever the connection text changes
    private void addConnectionChangeListener() {
        mConnection.addTextChangedListener( new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                if (mIsConnected) {
                    hideConnectSpinner();
                } else {
                    showConnectSpinner();
                }
            }
        });
    }

    private void setProbeNamesEditable(boolean editable) {
        mProbeNamesEditable = editable;

        if (editable) {
            if (FBT) {
                mCardPitTempTitle.setFocusable(true);
                mCardPitTempTitle.setFocusableInTouchMode(true);
            } else {
                mCardPitTempTitle.setFocusable(false);
            }

            mCardMeatTemp1Title.setFocusable(true);
            mCardMeatTemp2Title.setFocusable(true);
            mCardMeatTemp3Title.setFocusable(true);
            mCardMeatTemp1Title.setFocusableInTouchMode(true);
            mCardMeatTemp2Title.setFocusableInTouchMode(true);
            mCardMeatTemp3Title.setFocusableInTouchMode(true);
            underlineProbeNames(true);
        }
        else {
            mCardPitTempTitle.setFocusable(false);
            mCardMeatTemp1Title.setFocusable(false);
            mCardMeatTemp2Title.setFocusable(false);
            mCardMeatTemp3Title.setFocusable(false);
            hideSoftKeyboard();

            if (mCookData != null) {
                setProbeNamesText();
            }
        }
    }

    private void showConnectSpinner() {
        if (!mFbMqtt.getProgressDialogEnabled()) {
            mFbMqtt.toggleProgressDialog(true);
            progressDialog = MyUtilities.createDialog(this);
            if (!connectMode.equals("Cloud Connect")) {
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mFbMqtt.toggleProgressDialog(false);
                        onBackPressed();
                    }
                });
            }
            Log.d(LOG_TAG, "showing spinner");
        }
    }

    private void hideConnectSpinner() {
        if (progressDialog != null && mFbMqtt.getProgressDialogEnabled()) {
            mFbMqtt.toggleProgressDialog(false);
            progressDialog.dismiss();
            Log.d(LOG_TAG, "hiding spinner");
        }
    }

    private void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
