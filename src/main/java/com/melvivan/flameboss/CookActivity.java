/*
 * Runs one cook session screen in one of three connect modes, "Cloud Connect", "Local Connect" or
 * "Direct Connect", chosen from the launch data. In cloud mode it asks mFbMqtt for the cook and
 * device on each resume and gets the replies as bus events in onServerEvent and onErrorEvent. In
 * local and direct mode it borrows a client, cook data and an Observable from App and listens with
 * an Observer. Each incoming message updates mCookData or mConfig, then setData refreshes the
 * cards and buttons and makePlot rebuilds the chart. Nested dialog fragments send setpoint and
 * alarm changes through the activity's public mFbMqtt. Each change opens a progress dialog that
 * the echoed device message closes through dismissDialog, or that a five second timer swaps for a
 * failure dialog.
 */
package com.melvivan.flameboss;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.otto.Subscribe;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.ChronoUnit;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * Cook screen: sets up the activity from its launch data, wires the probe cards,
 * the notes list and the connection state, and handles showing or hiding the
 * progress spinner and the editable probe-name fields.
 */
public class CookActivity extends AppCompatActivity {

    /**
     * The tag is the simple name of FbMqtt, not of this class, so log lines from this screen are
     * filtered under that name.
     */
    private static final String LOG_TAG = FbMqtt.class.getSimpleName();

    /**
     * Static, so other classes can read it through isInForeground without an instance. onResume
     * sets it, and onPause and onDestroy clear it. restartConnection and the disconnect handler
     * read it so that they do no network work while the screen is hidden.
     */
    private static boolean mInForeground = false;
    /**
     * True while one of the probe title fields has focus. setProbeNamesText skips its title
     * updates while this is set, so an incoming reading does not overwrite text the user is
     * typing. It is static, so onCreate resets it in case a previous instance left it set.
     */
    private static boolean mProbeNameFocused = false;
    /**
     * Holds the last value given to setProbeNamesEditable; it is static and so outlives the
     * activity instance.
     */
    private static boolean mProbeNamesEditable = false;

    /**
     * Static device id from the launch data, exposed through getCookDeviceId. It is the key into
     * the App maps in local mode and the prefix of every saved FBT alarm preference; for device 42
     * the key is "42MeatAlarmMinTdc0".
     */
    private static int mDeviceId = 0;
    /**
     * Static so that the static putDialog can read it when it builds the failure message. Only
     * three values are compared anywhere in this class, and a null from the launch data becomes
     * "Cloud Connect".
     */
    private static String connectMode;
    /**
     * Hardware id from the launch data. onCreate compares it with ControllersInformation.fbtId to
     * set FBT, and enableButtons compares it with a fixed set of ids.
     */
    private static int mHwId = 0;

    /**
     * Host handed to mqttCloudConnect when the cloud live feed is started.
     */
    private String host;

    /**
     * Public so that the nested dialog fragments can reach it by casting getActivity() to
     * CookActivity and sending their commands through it.
     */
    public FbMqtt mFbMqtt;

    private DataToPass mDataToPass;
    /**
     * Starts as an empty Config but is replaced in onCreate by the launch config, or in local mode
     * by the connected device's config. The message observers then update it as the device echoes
     * changes, and the alarm and set temp dialogs are seeded from it.
     */
    private ControllersInformation.Config mConfig = new ControllersInformation.Config();
    /**
     * Stays null in cloud mode until the first cookRead reply builds it. In local and direct mode
     * it is the same object App holds, so readings App adds show up here directly. Most handlers
     * dereference it without a check, so they rely on one of those two paths having run.
     */
    private CookData mCookData;

    private AlertDialog alarmDialog;

    /**
     * Replaced as a whole list by each getNotes reply. AddNoteDialogFragment searches it by note
     * id when it edits a note.
     */
    private ArrayList<ServerResponse.Note> mNotes;

    /**
     * Fallback labels by probe slot 0 to 3, used when a stored name is null or empty and by
     * resetProbeName. onCreate shrinks the list to two entries for a single probe controller, so
     * index 2 and 3 are read only behind the mProbes > 1 || FBT guard.
     */
    private ArrayList<String> mDefaultProbeNames = new ArrayList<>(Arrays.asList("Pit Temp", "Meat Temp 1", "Meat Temp 2", "Meat Temp 3"));
    /**
     * Probe count from the launch data, or 3 when absent. A value of 1 hides the second and third
     * meat cards, their chart lines and their marker rows.
     */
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
    /**
     * Created with the activity on the main thread. It runs mEndRunnable and the delayed cookRead
     * of restartConnection. onPause and onDestroy remove every pending callback, so nothing
     * scheduled fires on a hidden screen.
     */
    private Handler mHandler = new Handler();

    /**
     * The one observer registered on mFbMqtt.mqttMessageObservable. onResume adds a local observer
     * only while this is null, and onDestroy removes whichever observer is stored here.
     */
    private Observer mObserver;
    /**
     * Guard that keeps showAlarmDialog to one dialog at a time. It is cleared by the dialog's OK
     * button or by dismissAlarmDialog.
     */
    private Boolean showingAlarmDialog = false;
    /**
     * Set temp bounds in tenths of a degree Celsius. They are passed to the set temp dialog and to
     * the FBT alarm dialog as the allowed range.
     */
    private Integer mMinSetTempTdc;
    private Integer mMaxSetTempTdc;

    private boolean mCelsius;
    /**
     * Set by showConnected, showDisconnected and the connection messages. The connection text
     * watcher reads it to choose between showing and hiding the spinner.
     */
    private boolean mIsConnected = false;

    public AlertDialog mProgressDialog;
    /**
     * Shared by the connect spinner and by the command progress dialogs from putDialog and the
     * alarm fragments, so a newer dialog replaces the reference to an older one. dismissDialog
     * closes it only when progressDialogType matches.
     */
    private AlertDialog progressDialog;
    /**
     * Five second timeout for a command progress dialog. When it fires, the progress dialog is
     * swapped for a failure dialog. dismissDialog cancels it when the device echo arrives first.
     */
    private Timer progressTimeoutTimer;
    /**
     * Which command the open progress dialog waits for: "Set Temp", "Pit Alarm" or "Meat Alarm".
     * Each echo message handler passes its own type to dismissDialog.
     */
    private String progressDialogType;

    /**
     * Built by setData once cook data exists. Until then the share menu item does nothing.
     */
    private Intent mShareIntent;
    /**
     * True only for thermometer hardware (mHwId equal to fbtId). It changes the cards, probe
     * names, alarm dialogs, chart data sets, legend and marker to the four-temperature layout.
     */
    public boolean FBT = false;

    // re-enables the end button
    private Runnable mEndRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by enableButtons with a delay that ends ten minutes after the cook was
            // created, in cloud mode.
            mEndButton.setEnabled(true);
        }
    };

    public static boolean isInForeground() {
        return mInForeground;
    }

    public static int getCookDeviceId() {
        return mDeviceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved view or fragment state is
        // restored, so each creation starts again from the intent data.
        super.onCreate(null);
        // Runs before setContentView so that any theme it applies is in effect when the layout is
        // inflated.
        themeUtils.onActivityCreateSetTheme(this, false);
        setContentView(R.layout.activity_cook);

        // get the Intent, Bundle and the object it holds and get probe names
        Parcelable parcelable = getIntent().getBundleExtra("bundle").getParcelable("dataToPass");
        // The intent must carry a bundle extra "bundle" holding "dataToPass", or the lookups above
        // throw before any view exists.
        mDataToPass = Parcels.unwrap(parcelable);

        connectMode = (mDataToPass.getConnectMode());
        // A launch without a mode is treated as cloud, which makes the later string comparisons on
        // connectMode null-safe.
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

        // The flag is static, so a value left by an earlier instance is cleared before any data
        // arrives.
        mProbeNameFocused = false;

        // setup the custom action bar
        ActionBar actionBar = getSupportActionBar();
        // mTitle is only looked up when there is an action bar, yet setData writes to it, so the
        // layout relies on having one.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar_title);
            mTitle = findViewById(R.id.action_bar_title);
            mTitle.setText(mDataToPass.getActivityTitle());
        }

        // Starts empty. The adapter shares this list until a getNotes reply swaps in a new one.
        mNotes = new ArrayList<>();

        // setup recyclerview
        mRecyclerView = findViewById(R.id.note_recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter receives this list object. getNotes replies later assign the new list to the
        // adapter's mNotes field and notify it.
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

        // The helper is given this activity twice, as context and as a second argument, plus the
        // content frame.
        mFbMqtt = new FbMqtt(this, mCookContent, this);
        mFbMqtt.connectMode = connectMode;
        // Cloud calls use these launch credentials. An "Authentication failed" reply makes
        // onServerEvent log in again and replace them.
        mFbMqtt.setUserCredentials(mDataToPass.getUserId(), mDataToPass.getUsername(), mDataToPass.getAuthToken());

        // Clears FbMqtt's spinner flag first, so the showConnectSpinner call that follows creates
        // the spinner and does not skip it.
        mFbMqtt.toggleProgressDialog(false);
        showConnectSpinner();
        // Titles start locked. setData unlocks them later when the cook is online in cloud mode.
        setProbeNamesEditable(false);

        // set the environment (dev or prod) that the current fb id came from
        if (mDataToPass.isDevServer()) {
            // Points FbNetwork at the dev server when the launch data came from it, before any
            // request is made.
            FbNetwork.switchToDevServer();
        }

        // connect to local mqtt
        if (connectMode.equals("Local Connect")) {
            // get connected client and listen for msgs and send a msg
            mFbMqtt.pahoMqttClient = ((App)getApplicationContext()).connectedDeviceClients.get(mDeviceId);
            // Client, device, observable and cook data are all taken from App maps keyed by
            // mDeviceId. The device must already be in connectedDevices, because its config is
            // read straight away.
            mFbMqtt.connectedDevice = ((App)getApplicationContext()).connectedDevices.get(mDeviceId);
            mConfig = mFbMqtt.connectedDevice.getConfig();
            mFbMqtt.mqttMessageObservable = ((App)getApplicationContext()).connectedDeviceObservables.get(mDeviceId);
            mFbMqtt.mCookData = ((App)getApplicationContext()).connectedDeviceData.get(mDeviceId);
            mCookData = mFbMqtt.mCookData;

            // Once the connection text changes, the watcher decides whether the spinner stays.
            // Cloud mode hides it elsewhere, from the live feed callback.
            addConnectionChangeListener();
        } else if (connectMode.equals("Direct Connect")) {
            // get connected client and listen for msgs and send a msg
            mFbMqtt.pahoMqttClient = ((App)getApplicationContext()).pahoMqttClient;
            // Direct mode uses App's single shared fields. The device may be null here, in which
            // case the config from the launch data is kept.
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

        // A single probe controller that is not a thermometer gets two default names and loses the
        // second and third meat cards.
        if (mProbes == 1 && mHwId != ControllersInformation.fbtId) {
            mDefaultProbeNames.clear();
            mDefaultProbeNames.addAll(new ArrayList<>(Arrays.asList("Pit Temp", "Meat Temp")));
            findViewById(R.id.cook_card_meat_temp_2).setVisibility(View.GONE);
            findViewById(R.id.cook_card_meat_temp_3).setVisibility(View.GONE);
        } else if (mHwId == ControllersInformation.fbtId) {
            // A thermometer gets thermometer icons, four "Temp n" defaults and no set temp or fan
            // card. Its alarm settings are reloaded from preferences because it keeps them in the
            // app.
            FBT = true;
            getSavedFbtConfig();
            // One LayoutParams instance is shared by all three icons, so a later change to it
            // affects every icon.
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

        // Titles start from the defaults. setProbeNamesText overrides them once cook data with
        // stored names is present.
        mCardPitTempTitle.setText(mDefaultProbeNames.get(0).toUpperCase());
        mCardMeatTemp1Title.setText(mDefaultProbeNames.get(1).toUpperCase());

        // Titles 2 and 3 are set only when the defaults list holds four names.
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

        // Notes and the cook edit dialog are cloud features, so both are hidden in local and
        // direct mode.
        if (!connectMode.equals("Cloud Connect")) {
            mNotesView.setVisibility(View.GONE);
            mEditButton.setVisibility(View.GONE);
        }

        // Local and direct mode already have cook data at this point. In cloud mode it is still
        // null until the first cookRead reply.
        if (mCookData != null) {
            setProbeNamesText();
        }
        setUpButtons();

        // Fixed lowercase am and pm text, so times read like "07:05 pm" whatever the device
        // locale.
        Map<Long, String> amPmMap = new HashMap<>();
        amPmMap.put(0L, "am");
        amPmMap.put(1L, "pm");
        mTimeFormatter = new DateTimeFormatterBuilder().appendPattern("hh:mm ").appendText(ChronoField.AMPM_OF_DAY, amPmMap).toFormatter();
    }

    /**
     * Restores per-device FBT alarm settings that the message observers saved. Each key is the
     * device id followed by the setting name, and a missing key gives 0. For device 42 the first
     * key is "42fbtMeatAlarmActions0".
     */
    private void getSavedFbtConfig() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        mConfig.setFbtMeatAlarmActions0(prefs.getInt(getCookDeviceId() + "fbtMeatAlarmActions0", 0));
        mConfig.setFbtMeatAlarmActions1(prefs.getInt(getCookDeviceId() + "fbtMeatAlarmActions1", 0));
        mConfig.setFbtMeatAlarmActions2(prefs.getInt(getCookDeviceId() + "fbtMeatAlarmActions2", 0));
        mConfig.setFbtMeatAlarmActions3(prefs.getInt(getCookDeviceId() + "fbtMeatAlarmActions3", 0));
        mConfig.setMeatAlarmMinTdc0(prefs.getInt(getCookDeviceId() + "MeatAlarmMinTdc0", 0));
        mConfig.setMeatAlarmMinTdc1(prefs.getInt(getCookDeviceId() + "MeatAlarmMinTdc1", 0));
        mConfig.setMeatAlarmMinTdc2(prefs.getInt(getCookDeviceId() + "MeatAlarmMinTdc2", 0));
        mConfig.setMeatAlarmMinTdc3(prefs.getInt(getCookDeviceId() + "MeatAlarmMinTdc3", 0));
        mConfig.setMeatAlarmMaxTdc0(prefs.getInt(getCookDeviceId() + "MeatAlarmMaxTdc0", 0));
        mConfig.setMeatAlarmMaxTdc1(prefs.getInt(getCookDeviceId() + "MeatAlarmMaxTdc1", 0));
        mConfig.setMeatAlarmMaxTdc2(prefs.getInt(getCookDeviceId() + "MeatAlarmMaxTdc2", 0));
        mConfig.setMeatAlarmMaxTdc3(prefs.getInt(getCookDeviceId() + "MeatAlarmMaxTdc3", 0));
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

                // showConnected and showDisconnected set mIsConnected before changing the text, so
                // this callback sees the new state.
                if (mIsConnected) {
                    hideConnectSpinner();
                } else {
                    showConnectSpinner();
                }
            }
        });
    }

    /**
     * setData passes true only when the cook is online in cloud mode. The pit title becomes
     * editable only on a thermometer, where slot 0 is an ordinary probe.
     */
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
            // Underlines mark the titles that can be edited. The pit title is left without one
            // unless FBT is set.
            underlineProbeNames(true);
        }
        else {
            mCardPitTempTitle.setFocusable(false);
            mCardMeatTemp1Title.setFocusable(false);
            mCardMeatTemp2Title.setFocusable(false);
            mCardMeatTemp3Title.setFocusable(false);
            // Closes any keyboard left open from an edit that was in progress when editing was
            // switched off.
            hideSoftKeyboard();

            // Puts the stored names back into the titles, undoing any text that was typed but not
            // confirmed.
            if (mCookData != null) {
                setProbeNamesText();
            }
        }
    }

    /**
     * FbMqtt's progress flag stops a second spinner from being stacked on the first. The new
     * dialog is stored in progressDialog, which hideConnectSpinner later dismisses.
     */
    private void showConnectSpinner() {
        if (!mFbMqtt.getProgressDialogEnabled()) {
            mFbMqtt.toggleProgressDialog(true);
            progressDialog = MyUtilities.createDialog(this);
            if (!connectMode.equals("Cloud Connect")) {
                // Outside cloud mode, cancelling the spinner clears the flag and leaves the
                // screen, because there is nothing to show without a connection.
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
        // Acts only when both the dialog and FbMqtt's flag exist, so calling it when no spinner is
        // showing does nothing.
        if (progressDialog != null && mFbMqtt.getProgressDialogEnabled()) {
            mFbMqtt.toggleProgressDialog(false);
            progressDialog.dismiss();
            Log.d(LOG_TAG, "hiding spinner");
        }
    }

    private void hideSoftKeyboard() {
        // Without a focused view there is no window token to close the keyboard with, so it
        // returns quietly.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Wires every card button. The probe title editor listeners are added only in cloud mode.
     */
    private void setUpButtons (){
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no cook title, the dialog subtitle shows the cook id and noTitle tells the
                // dialog to leave the title field empty.
                String title = mCookData.getTitle();
                boolean noTitle;
                String subtitle;
                if (title == null) {
                    subtitle = getString(R.string.dialog_cook_update_cook_no_title);
                    title = mCookData.getId().toString();
                    noTitle = true;
                } else {
                    subtitle = getString(R.string.dialog_cook_update_cook_title);
                    noTitle = false;
                }
                subtitle = String.format(subtitle, title);

                // The fragment tag ends with the cook id. CookUpdateDialogFragment reads its
                // digits back out when the user confirms.
                CookUpdateDialogFragment.newInstance(
                        getString(R.string.dialog_cook_update_title),
                        subtitle,
                        mCookData.getNotes(),
                        noTitle,
                        mCookData.getPrivacy()).show(getSupportFragmentManager(),
                        "CookUpdateDialog" + mCookData.getId());
            }
        });

        mEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Are you sure question.
                new AlertDialog.Builder(view.getContext())
                        .setTitle(R.string.dialog_device_end_cook_title)
                        .setMessage(R.string.dialog_device_end_cook_message)
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The cloud reply tagged deviceEndCook triggers a fresh cookRead
                                // when it says OK, and that read refreshes the buttons.
                                mFbMqtt.deviceEndCook(mCookData.getDeviceId());
                                Snackbar.make(view, "Cook Ended", Snackbar.LENGTH_LONG)
                                        .show();
                                // Local and direct mode get no such reply, so the button is
                                // disabled here to stop a second end request.
                                if (!mFbMqtt.connectMode.equals("Cloud Connect")) {
                                    mEndButton.setEnabled(false);
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        })
                        .create().show();
            }
        });

        mPitAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty stored name falls back to the slot default, so the dialog title
                // always has a name.
                String name = mCookData.getProbeName(0);
                if ((name == null) || (name.equals(""))) {
                    name = mDefaultProbeNames.get(0);
                }
                if (FBT) {
                    // On a thermometer slot 0 is a probe with a min and max alarm. Config values
                    // that are null become 0 before they are put in the Bundle.
                    int alarmMin = mConfig.getMeatAlarmMinTdc0() != null ? mConfig.getMeatAlarmMinTdc0() : 0;
                    int alarmMax = mConfig.getMeatAlarmMaxTdc0() != null ? mConfig.getMeatAlarmMaxTdc0() : 0;
                    int alarmEn = mConfig.getFbtMeatAlarmActions0() != null? mConfig.getFbtMeatAlarmActions0() : 0;
                    // The tag ends with the device id. The fragment scans the tag for digits to
                    // find where to send the command.
                    DialogFragment fragment = FBTSetMeatAlarmDialogFragment.newInstance(0, mCookData.getId(), name, alarmMin, alarmMax,
                            mMinSetTempTdc, mMaxSetTempTdc, mCelsius, alarmEn);
                    fragment.show(getSupportFragmentManager(), "FBTSetPitAlarmDialog" + mCookData.getDeviceId());
                } else {
                    // Other controllers get the pit range dialog. It takes the fixed values 83 and
                    // 255 as its min and max range in tenths, plus the current pit alarm state
                    // from mConfig.
                    DialogFragment fragment = DeviceSetPitAlarmDialogFragment.newInstance(name + " Alarm", 83, 255,
                            mCelsius, mConfig.getPitAlarmEn(), mConfig.getPitAlarmRangeTdc());
                    fragment.show(getSupportFragmentManager(), "DeviceSetPitAlarmDialog" + mCookData.getDeviceId());
                }
            }
        });

        mSetTempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bounds come from the launch data and the starting value from mConfig, which
                // the set_temp echoes keep current.
                DialogFragment fragment = DeviceSetSetTempDialogFragment.newInstance(
                        getString(R.string.dialog_device_set_set_temp_title),
                        mMinSetTempTdc, mMaxSetTempTdc, mCelsius, mConfig.getSetTempTdC());
                fragment.show(getSupportFragmentManager(), "DeviceSetSetTempDialog" + mCookData.getDeviceId());
            }
        });

        mMeatAlarm1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = mCookData.getProbeName(1);
                if ((name == null) || (name.equals(""))) {
                    name = mDefaultProbeNames.get(1);
                }
                // Thermometer meat slots use indexes 1 to 3, the same numbers as their slots.
                if (FBT){
                    int alarmMin = mConfig.getMeatAlarmMinTdc1() != null ? mConfig.getMeatAlarmMinTdc1() : 0;
                    int alarmMax = mConfig.getMeatAlarmMaxTdc1() != null? mConfig.getMeatAlarmMaxTdc1() : 0;
                    int alarmEn = mConfig.getFbtMeatAlarmActions1() != null? mConfig.getFbtMeatAlarmActions1() : 0;
                    DialogFragment fragment = FBTSetMeatAlarmDialogFragment.newInstance(1, mCookData.getId(), name,
                            alarmMin, alarmMax, mMinSetTempTdc, mMaxSetTempTdc, mCelsius, alarmEn);
                    fragment.show(getSupportFragmentManager(), "FBTSetPitAlarmDialog" + mCookData.getDeviceId());
                } else {
                    // Controller meat alarms use indexes 0 to 2 for slots 1 to 3. The observers
                    // map device sensors 1 to 3 back onto MeatAlarmActions0 to 2.
                    DialogFragment fragment = DeviceSetMeatAlarmDialogFragment.newInstance(0, mCookData.getId(), name,
                            mMinSetTempTdc, mMaxSetTempTdc, mCelsius, mConfig.getMeatAlarmActions0(),
                            mConfig.getMeatAlarmTempsTdc0(), mConfig.getMeatAlarmWarmTdc(), connectMode);
                    fragment.show(getSupportFragmentManager(),
                            "DeviceSetMeatAlarmOneDialog" + mCookData.getDeviceId());
                }
            }
        });

        mMeatAlarm2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = mCookData.getProbeName(2);
                if ((name == null) || (name.equals(""))) {
                    name = mDefaultProbeNames.get(2);
                }
                if (FBT){
                    int alarmMin = mConfig.getMeatAlarmMinTdc2() != null ? mConfig.getMeatAlarmMinTdc2() : 0;
                    int alarmMax = mConfig.getMeatAlarmMaxTdc2()!=null ? mConfig.getMeatAlarmMaxTdc2() : 0;
                    int alarmEn = mConfig.getFbtMeatAlarmActions2()!=null? mConfig.getFbtMeatAlarmActions2() : 0;
                    DialogFragment fragment = FBTSetMeatAlarmDialogFragment.newInstance(2, mCookData.getId(), name,
                            alarmMin, alarmMax, mMinSetTempTdc, mMaxSetTempTdc, mCelsius, alarmEn);
                    fragment.show(getSupportFragmentManager(), "FBTSetPitAlarmDialog" + mCookData.getDeviceId());
                } else {
                    // The second meat slot is alarm index 1 on a controller.
                    DialogFragment fragment = DeviceSetMeatAlarmDialogFragment.newInstance(1, mCookData.getId(), name,
                            mMinSetTempTdc, mMaxSetTempTdc, mCelsius, mConfig.getMeatAlarmActions1(),
                            mConfig.getMeatAlarmTempsTdc1(), mConfig.getMeatAlarmWarmTdc(), connectMode);
                    fragment.show(getSupportFragmentManager(),
                            "DeviceSetMeatAlarmTwoDialog" + mCookData.getDeviceId());
                }
            }
        });

        mMeatAlarm3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = mCookData.getProbeName(3);
                if ((name == null) || (name.equals(""))) {
                    name = mDefaultProbeNames.get(3);
                }
                if (FBT){
                    int alarmMin = mConfig.getMeatAlarmMinTdc3() != null ? mConfig.getMeatAlarmMinTdc3() : 0;
                    int alarmMax = mConfig.getMeatAlarmMaxTdc3() != null ? mConfig.getMeatAlarmMaxTdc3() : 0;
                    int alarmEn = mConfig.getFbtMeatAlarmActions3() != null? mConfig.getFbtMeatAlarmActions3() : 0;
                    DialogFragment fragment = FBTSetMeatAlarmDialogFragment.newInstance(3, mCookData.getId(), name,
                            alarmMin, alarmMax, mMinSetTempTdc, mMaxSetTempTdc, mCelsius, alarmEn);
                    fragment.show(getSupportFragmentManager(), "FBTSetPitAlarmDialog" + mCookData.getDeviceId());
                } else {
                    // The third meat slot is alarm index 2 on a controller.
                    DialogFragment fragment = DeviceSetMeatAlarmDialogFragment.newInstance(2, mCookData.getId(), name,
                            mMinSetTempTdc, mMaxSetTempTdc, mCelsius, mConfig.getMeatAlarmActions2(),
                            mConfig.getMeatAlarmTempsTdc2(), mConfig.getMeatAlarmWarmTdc(), connectMode);
                    fragment.show(getSupportFragmentManager(),
                            "DeviceSetMeatAlarmThreeDialog" + mCookData.getDeviceId());
                }
            }
        });
        mAddNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Note id 0 tells the dialog to add a new note instead of editing one.
                AddNoteDialogFragment fragment = AddNoteDialogFragment.newInstance(0);
                fragment.show(getSupportFragmentManager(), "AddNoteDialog");
            }
        });
        // Probe renames are only sent to the cloud, so outside cloud mode the titles get no editor
        // or focus listeners.
        if (connectMode.equals("Cloud Connect")) {
            mCardPitTempTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    String name = mCardPitTempTitle.getText().toString();
                    List<String> probeNames = mCookData.getProbeNames();
                    // Only the Done action is handled. Other actions return false so the field
                    // keeps its default behaviour.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // An empty or invalid name is not sent as typed. The slot goes back to its
                        // default and that default is published.
                        if (probeNameEmpty(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_nonempty), Snackbar.LENGTH_LONG).show();
                            resetProbeName(0);
                        } else if (invalidProbeNameFormat(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_format), Snackbar.LENGTH_LONG).show();
                            resetProbeName(0);
                        } else { // name okay
                            // The cloud call takes all four names at once, so the three unchanged
                            // names are read from the cook data. That list must have four entries.
                            mFbMqtt.cookUpdateProbeNames(mCookData.getId(), name, probeNames.get(1), probeNames.get(2), probeNames.get(3));
                            mCookData.setProbeName(0, name);
                            mCardPitTempTitle.setText(name.toUpperCase());
                        }

                        // Clean up
                        mCardPitTempTitle.clearFocus();
                        // The editor action may come from any view, so the input service is looked
                        // up from that view's context.
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide the keyboard
                        // setData rewrites the title from mCookData and sets the editable state
                        // again, which also puts back a default after a rejected name.
                        setData();
                        return true;
                    }
                    return false;
                }
            });

            // While one title has focus, the other three are made unfocusable so focus cannot move
            // between titles mid-edit. setFocusable(false) also clears focusable in touch mode, so
            // losing focus turns both flags back on.
            mCardPitTempTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Only one probe title is editable at a time.
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        mProbeNameFocused = true;
                        mCardMeatTemp1Title.setFocusable(false);
                        mCardMeatTemp2Title.setFocusable(false);
                        mCardMeatTemp3Title.setFocusable(false);
                    } else {
                        mProbeNameFocused = false;
                        mCardMeatTemp1Title.setFocusable(true);
                        mCardMeatTemp2Title.setFocusable(true);
                        mCardMeatTemp3Title.setFocusable(true);
                        mCardMeatTemp1Title.setFocusableInTouchMode(true);
                        mCardMeatTemp2Title.setFocusableInTouchMode(true);
                        mCardMeatTemp3Title.setFocusableInTouchMode(true);
                    }
                }
            });

            mCardMeatTemp1Title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    // Same flow as the pit title, for slot 1.
                    String name = mCardMeatTemp1Title.getText().toString();
                    List<String> probeNames = mCookData.getProbeNames();
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (probeNameEmpty(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_nonempty), Snackbar.LENGTH_LONG).show();
                            resetProbeName(1);
                        } else if (invalidProbeNameFormat(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_format), Snackbar.LENGTH_LONG).show();
                            resetProbeName(1);
                        } else { // name okay
                            // Slot 1 is replaced and the pit and other meat names are sent
                            // unchanged.
                            mFbMqtt.cookUpdateProbeNames(mCookData.getId(), probeNames.get(0), name, probeNames.get(2), probeNames.get(3));
                            mCookData.setProbeName(1, name);
                            mCardMeatTemp1Title.setText(name.toUpperCase());
                        }

                        // Clean up
                        mCardMeatTemp1Title.clearFocus();
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide the keyboard
                        setData();
                        return true;
                    }
                    return false;
                }
            });

            // Locks the pit and the other meat titles while this one is being edited.
            mCardMeatTemp1Title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Only one probe title is editable at a time.
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        mProbeNameFocused = true;
                        mCardPitTempTitle.setFocusable(false);
                        mCardMeatTemp2Title.setFocusable(false);
                        mCardMeatTemp3Title.setFocusable(false);
                    } else {
                        mProbeNameFocused = false;
                        mCardPitTempTitle.setFocusable(true);
                        mCardMeatTemp2Title.setFocusable(true);
                        mCardMeatTemp3Title.setFocusable(true);
                        mCardPitTempTitle.setFocusableInTouchMode(true);
                        mCardMeatTemp2Title.setFocusableInTouchMode(true);
                        mCardMeatTemp3Title.setFocusableInTouchMode(true);
                    }
                }
            });

            mCardMeatTemp2Title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    // Same flow as the pit title, for slot 2.
                    String name = mCardMeatTemp2Title.getText().toString();
                    List<String> probeNames = mCookData.getProbeNames();
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (probeNameEmpty(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_nonempty), Snackbar.LENGTH_LONG).show();
                            resetProbeName(2);
                        } else if (invalidProbeNameFormat(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_format), Snackbar.LENGTH_LONG).show();
                            resetProbeName(2);
                        } else { // name okay
                            // Slot 2 is replaced and slots 0, 1 and 3 are sent unchanged.
                            mFbMqtt.cookUpdateProbeNames(mCookData.getId(), probeNames.get(0), probeNames.get(1), name, probeNames.get(3));
                            mCookData.setProbeName(2, name);
                            mCardMeatTemp2Title.setText(name.toUpperCase());
                        }

                        // Clean up
                        mCardMeatTemp2Title.clearFocus();
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide the keyboard
                        setData();
                        return true;
                    }
                    return false;
                }
            });

            // Locks every other title while slot 2 is being edited.
            mCardMeatTemp2Title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Only one probe title is editable at a time.
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        mProbeNameFocused = true;
                        mCardPitTempTitle.setFocusable(false);
                        mCardMeatTemp1Title.setFocusable(false);
                        mCardMeatTemp3Title.setFocusable(false);
                    } else {
                        mProbeNameFocused = false;
                        mCardPitTempTitle.setFocusable(true);
                        mCardMeatTemp1Title.setFocusable(true);
                        mCardMeatTemp3Title.setFocusable(true);
                        mCardPitTempTitle.setFocusableInTouchMode(true);
                        mCardMeatTemp1Title.setFocusableInTouchMode(true);
                        mCardMeatTemp3Title.setFocusableInTouchMode(true);
                    }
                }
            });

            mCardMeatTemp3Title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    // Same flow as the pit title, for slot 3.
                    String name = mCardMeatTemp3Title.getText().toString();
                    List<String> probeNames = mCookData.getProbeNames();
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (probeNameEmpty(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_nonempty), Snackbar.LENGTH_LONG).show();
                            resetProbeName(3);
                        } else if (invalidProbeNameFormat(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_format), Snackbar.LENGTH_LONG).show();
                            resetProbeName(3);
                        } else { // name okay
                            // Slot 3 is replaced and slots 0 to 2 are sent unchanged.
                            mFbMqtt.cookUpdateProbeNames(mCookData.getId(), probeNames.get(0), probeNames.get(1), probeNames.get(2), name);
                            mCookData.setProbeName(3, name);
                            mCardMeatTemp3Title.setText(name.toUpperCase());
                        }

                        // Clean up
                        mCardMeatTemp3Title.clearFocus();
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide the keyboard
                        setData();
                        return true;
                    }
                    return false;
                }
            });

            // Locks every other title while slot 3 is being edited.
            mCardMeatTemp3Title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Only one probe title is editable at a time.
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        mProbeNameFocused = true;
                        mCardPitTempTitle.setFocusable(false);
                        mCardMeatTemp1Title.setFocusable(false);
                        mCardMeatTemp2Title.setFocusable(false);
                    } else {
                        mProbeNameFocused = false;
                        mCardPitTempTitle.setFocusable(true);
                        mCardMeatTemp2Title.setFocusable(true);
                        mCardMeatTemp1Title.setFocusable(true);
                        mCardPitTempTitle.setFocusableInTouchMode(true);
                        mCardMeatTemp2Title.setFocusableInTouchMode(true);
                        mCardMeatTemp1Title.setFocusableInTouchMode(true);
                    }
                }
            });
        }
    }

    /**
     * Rejects names longer than 12 characters, names with an underscore, and names with anything
     * other than spaces and word characters. "Pork Butt" passes. "Pork_Butt" fails on the
     * underscore, "Brisket #1" fails on the #, and "Pork Shoulder1" fails on its 14 characters.
     */
    private boolean invalidProbeNameFormat(String probeName) { return (probeName.length() > 12 || probeName.contains("_") || !probeName.matches("[ \\w]+")); }

    /**
     * True for the empty string and for names made only of whitespace, such as "   ".
     */
    private boolean probeNameEmpty(String probeName) { return probeName.matches("[\\s]*+"); }

    // Resets the given probe name to its default and publishes all probe names
    private void resetProbeName(int probeNumber) {
        // All four current names are read first, so the update sends the other three unchanged.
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
        // Publishes even when the slot already held its default, so the server copy matches the
        // local reset.
        mFbMqtt.cookUpdateProbeNames(mCookData.getId(), probe0, probe1, probe2, probe3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
       getMenuInflater().inflate(R.menu.cook, menu);
        return true;
    }

    /**
     * Closing only on a matching type stops an echo for one setting from closing a dialog that
     * waits for another. Cancelling the timer stops the failure dialog from appearing after a
     * success.
     */
    private void dismissDialog(String type){
        if (progressDialog != null && type.equals(progressDialogType)) {
            progressDialog.dismiss();
            progressTimeoutTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "Cook Activity Resumed");
        mInForeground = true;
        // Bus events reach this activity only between here and onPause, so cloud replies that
        // arrive while it is hidden are not handled here.
        BusProvider.getInstance().register(this);
        if (connectMode.equals("Cloud Connect")){
            // Cloud mode fetches the cook and the device on every resume. The replies land in
            // onServerEvent, and the cook reply starts the live feed again.
            mFbMqtt.cookRead(mDataToPass.getId());
            mFbMqtt.deviceRead(mDataToPass.getDeviceId());
        }
        else {
            // With data and a client present, the screen is redrawn from what App has collected
            // while the activity was paused.
            if (mCookData != null && mFbMqtt.pahoMqttClient != null) {
                setData();
                makePlot();
            }
            // Without a client the screen shows disconnected, puts up the spinner and asks FbMqtt
            // to reconnect. A later "reconnected" message takes the client back from App.
            if (mFbMqtt.pahoMqttClient == null) {
                showDisconnected();
                showConnectSpinner();
                reconnect();
            }
            // The local observer is added once and kept through pause and resume, so messages keep
            // updating shared data while the screen is hidden.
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
        // Cloud mode drops its connection on every pause. The next onResume does a cookRead, which
        // reconnects if the cook has not ended.
        if (connectMode.equals("Cloud Connect"))
            stopWebSocket();
        // Removes pending end button and restart callbacks, so none of them fires while the screen
        // is paused.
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
        // Removes the observer so that the shared observable stops calling into this destroyed
        // activity.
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
                if (mShareIntent != null) { // set once the cook has loaded
                    startActivity(Intent.createChooser(mShareIntent, null));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addObserver() {
        // Local and direct mode observer. Each message is a JSONObject whose "name" picks the
        // branch. A missing key raises JSONException, which is printed, and the rest of that
        // message is dropped.
        mObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                JSONObject message = (JSONObject) o;
                try {
                    // A set temp echo updates mConfig and closes a "Set Temp" progress dialog
                    // before the cards are redrawn.
                    if (message.getString("name").equals("set_temp")) {
                        mConfig.setSetTempTdC(message.getInt("value"));
                        dismissDialog("Set Temp");
                        if (mCookData != null) {
                            // Redraws only once at least one reading exists.
                            if (mCookData.getData().size() > 0) {
                                setData();
                            }
                        }
                    }
                    else if (message.getString("name").equals("meat_alarm")) {
                        Integer sensorId = message.getInt("sensor");
                        String action = message.getString("action");
                            // Thermometer sensors 0 to 3 map to the same slots. Each value is also
                            // written to preferences under the device prefix, so getSavedFbtConfig
                            // restores it on the next launch.
                            if (FBT) {
                                SharedPreferences.Editor prefsEditor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
                                // This first test is a plain if, but the sensor values are
                                // exclusive, so at most one slot changes.
                                if (sensorId == 0) {
                                    if (action.equals("off")) {
                                        mConfig.setFbtMeatAlarmActions0(0);
                                        prefsEditor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarm" +
                                                "Actions0", 0);
                                    }
                                    else if (action.equals("on")) {
                                        mConfig.setFbtMeatAlarmActions0(1);
                                        prefsEditor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarm" +
                                                "Actions0", 1);
                                    }
                                    mConfig.setMeatAlarmMinTdc0(message.getInt("min"));
                                    prefsEditor.putInt(String.valueOf(getCookDeviceId()) +
                                            "MeatAlarmMinTdc0", message.getInt("min"));
                                    mConfig.setMeatAlarmMaxTdc0(message.getInt("max"));
                                    prefsEditor.putInt(String.valueOf(getCookDeviceId()) +
                                            "MeatAlarmMaxTdc0", message.getInt("max"));
                                }
                                if (sensorId == 1) {
                                    if (action.equals("off")) {
                                        mConfig.setFbtMeatAlarmActions1(0);
                                        prefsEditor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarm" +
                                                "Actions1", 0);
                                    } else if (action.equals("on")) {
                                        mConfig.setFbtMeatAlarmActions1(1);
                                        prefsEditor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarm" +
                                                "Actions1", 1);
                                    }
                                    mConfig.setMeatAlarmMinTdc1(message.getInt("min"));
                                    prefsEditor.putInt(String.valueOf(getCookDeviceId()) +
                                            "MeatAlarmMinTdc1", message.getInt("min"));
                                    mConfig.setMeatAlarmMaxTdc1(message.getInt("max"));
                                    prefsEditor.putInt(String.valueOf(getCookDeviceId()) +
                                            "MeatAlarmMaxTdc1", message.getInt("max"));
                                } else if (sensorId == 2) {
                                    if (action.equals("off")) {
                                        mConfig.setFbtMeatAlarmActions2(0);
                                        prefsEditor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarm" +
                                                "Actions2", 0);
                                    } else if (action.equals("on")) {
                                        mConfig.setFbtMeatAlarmActions2(1);
                                        prefsEditor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarm" +
                                                "Actions2", 1);
                                    }
                                    mConfig.setMeatAlarmMinTdc2(message.getInt("min"));
                                    prefsEditor.putInt(String.valueOf(getCookDeviceId()) +
                                            "MeatAlarmMinTdc2", message.getInt("min"));
                                    mConfig.setMeatAlarmMaxTdc2(message.getInt("max"));
                                    prefsEditor.putInt(String.valueOf(getCookDeviceId()) +
                                            "MeatAlarmMaxTdc2", message.getInt("max"));
                                } else if (sensorId == 3) {
                                    if (action.equals("off")) {
                                        mConfig.setFbtMeatAlarmActions3(0);
                                        prefsEditor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarm" +
                                                "Actions3", 0);
                                    } else if (action.equals("on")) {
                                        mConfig.setFbtMeatAlarmActions3(1);
                                        prefsEditor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarm" +
                                                "Actions3", 1);
                                    }
                                    mConfig.setMeatAlarmMinTdc3(message.getInt("min"));
                                    prefsEditor.putInt(String.valueOf(getCookDeviceId()) +
                                            "MeatAlarmMinTdc3", message.getInt("min"));
                                    mConfig.setMeatAlarmMaxTdc3(message.getInt("max"));
                                    prefsEditor.putInt(String.valueOf(getCookDeviceId()) +
                                            "MeatAlarmMaxTdc3", message.getInt("max"));
                                }
                                // apply writes the preferences in the background. The in-memory
                                // mConfig is already updated.
                                prefsEditor.apply();
                        }
                        else {
                                // Controller sensors 1 to 3 map to Actions0 to 2. "off", "on" and
                                // "keep_warm" become 0, 1 and 2. Any other action leaves the mode
                                // alone but still stores the done temperature.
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
                                // One warm temperature is shared by all probes, so every
                                // meat_alarm echo rewrites it.
                                mConfig.setMeatAlarmWarmTdc(message.getInt("warm_temp"));
                        }
                        dismissDialog("Meat Alarm");
                    }
                    else if (message.getString("name").equals("pit_alarm")) {
                        // The echo turns "enabled" into 1 or 0 and stores the range, then closes a
                        // "Pit Alarm" progress dialog.
                        if (message.getBoolean("enabled")) {
                            mConfig.setPitAlarmEn(1);
                        } else {
                            mConfig.setPitAlarmEn(0);
                        }
                        mConfig.setPitAlarmRangeTdc(message.getInt("range"));
                        dismissDialog("Pit Alarm");
                    }
                    else if (message.getString("name").equals("temps")) {
                        // The message's own fields are not read. The cards and chart are rebuilt
                        // from mCookData.
                        setData();
                        makePlot();
                    }
                    else if (message.getString("name").equals("appDisconnected")) {
                        // Marks the cook offline. Reconnection and the spinner are only started
                        // while the screen is in front.
                        mIsConnected = false;
                        mCookData.setOnline(false);
                        if (mInForeground) {
                            showConnectSpinner();
                            reconnect();
                            setData();
                        }
                    }
                    else if (message.getString("name").equals("reconnected")) {
                        // Client and cook data are taken from App again, because reconnecting may
                        // have replaced both objects there.
                        if (mFbMqtt.connectMode.equals("Direct Connect")) {
                            mFbMqtt.mCookData = ((App) getApplicationContext()).cookData;
                            mFbMqtt.pahoMqttClient = ((App) getApplicationContext()).pahoMqttClient;
                        }
                        else {
                            mFbMqtt.mCookData = ((App) getApplicationContext()).connectedDeviceData.get(mDeviceId);
                            mFbMqtt.pahoMqttClient = ((App) getApplicationContext()).connectedDeviceClients.get(mDeviceId);
                        }
                        mIsConnected = true;
                        // mCookData is pointed at the new shared object so later redraws show its
                        // readings.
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
        // Once a dialog is showing, later alarm reports do nothing until it is answered or
        // dismissed.
        if (!showingAlarmDialog) {
            showingAlarmDialog = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(CookActivity.this);
            alert.setTitle("Your controller is beeping due to an alarm. Tap OK to silence it.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    showingAlarmDialog = false;
                    // OK sends the acknowledgement for this device, which should silence the
                    // controller.
                    mFbMqtt.deviceAckAlarm(deviceID);
                }
            });
            // Not cancelable, so the only ways out are OK or dismissAlarmDialog.
            alert.setCancelable(false);
            alarmDialog = alert.show();
        }
    }

    public void dismissAlarmDialog() {
        // The guard keeps this from touching alarmDialog when none has been shown.
        if (showingAlarmDialog) {
            alarmDialog.dismiss();
            showingAlarmDialog = false;
        }
    }

    private void reconnect() {
        Log.d(LOG_TAG, "Attempting to reconnect...");
        mFbMqtt.reconnect();
    }

    @Subscribe
    public void onServerEvent(ServerEvent event) {
        // Each request's tag is an Object array whose first element is the request's name string.
        // That name chooses both the retry and the reply handling.
        Object tag;
        if (event.getCall() != null) {
            tag = ((Object[]) event.getCall().request().tag())[0];
        } else {
            tag = new Object();
        }
        if (event.getServerResponse() != null) {
            final String serverMessage = event.getServerResponse().getMessage();
            // An authentication failure logs in again with the stored username or email and
            // password, then replays the failed request from the parameters FbMqtt kept from the
            // original call.
            if (serverMessage != null && serverMessage.equals("Authentication failed")) {
                // Log in again, then retry the request that failed
                if (mDataToPass.getUsernameOrEmail() != null && mDataToPass.getPassword() != null) {
                    // A final copy of the tag is made so the anonymous login callback can use it.
                    final Object TAG = tag;
                    mFbMqtt.getInterface().login(mDataToPass.getUsernameOrEmail(), mDataToPass.getPassword()).enqueue(new Callback<ServerResponse>() {
                        @Override
                        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                            if (response.body() == null) { // the stored login was refused
                                Snackbar.make(mCookContent, getString(R.string.error_not_logged_in), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            final String userId = response.body().getUserId();
                            final String username = response.body().getUsername();
                            final String token = response.body().getAuthToken();
                            // The new credentials replace the old ones before the replay, so the
                            // repeated request is signed with them.
                            if (userId != null && username != null && token != null) {
                                mFbMqtt.setUserCredentials(userId, username, token);
                                // Only the names listed here are replayed. Any other request that
                                // failed authentication is dropped after the new login.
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
                // Returns so the authentication message is not also shown as an ordinary server
                // message below.
                return;
            }

            switch ((String) tag) {
                // Each note change reloads the whole note list from the server instead of patching
                // the local copy.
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
                    // Any message on a cookRead reply is treated as an error. It goes back to the
                    // caller as result 1 with the message as the data URI, and the screen closes.
                    if (serverMessage != null) {
                        setResult(1, new Intent().setData(Uri.parse(serverMessage)));
                        finish();
                        return;
                    }
                    // A fresh CookData is built from the reply on each read, which replaces any
                    // data that came through the live feed.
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
                    // Each server datum is copied field by field into a new CookData.Datum at the
                    // same index.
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
                    // The live feed is started only for a cook that has not ended.
                    if (mCookData.getEndedAt() == null) {
                        startWebSocket();
                    }
                    // Notes are requested after the cook, so their reply finds mCookData set.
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
                    // The adapter's field is reassigned because the reply gives a new list object,
                    // not changes to the old one.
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
                    // After an edit or end request the server answers "OK", and the cook is then
                    // read again so the screen shows the change.
                    if (serverMessage != null && serverMessage.equals("OK")) {
                        mFbMqtt.cookRead(mDataToPass.getId());
                    }
                    break;
                case "deviceRead":
                    // As with cookRead, a message here means an error that closes the screen with
                    // result 1.
                    if (serverMessage != null) {
                        setResult(1, new Intent().setData(Uri.parse(serverMessage)));
                        finish();
                        return;
                    }
                    // The device reports an alarm in progress, so the silence prompt is shown.
                    if (event.getServerResponse().getAlarm()) {
                        showAlarmDialog(mDeviceId);
                    }
                    break;
            }
            // Any message other than "OK" is shown to the user, including messages for names that
            // have no case above.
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
        // A failed DNS lookup, which starts with that text, is replaced with the app's own no
        // connection message.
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
        // The flag is set before the text, so the connection text watcher sees the new state.
        mIsConnected = false;
        if (connectMode.equals("Cloud Connect")) {
            mConnection.setText(getString(R.string.cook_offline).toUpperCase());
        } else {
            mConnection.setText(getString(R.string.cook_disconnected).toUpperCase());
        }
        mConnection.setTextColor(ContextCompat.getColor(this, R.color.cook_offline));
    }

    private void showConnected() {
        // As in showDisconnected, the flag comes first for the watcher.
        mIsConnected = true;
        if (connectMode.equals("Cloud Connect")) {
            mConnection.setText(getString(R.string.cook_online).toUpperCase());
        } else {
            mConnection.setText(getString(R.string.cook_connected).toUpperCase());
        }
        mConnection.setTextColor(ContextCompat.getColor(this, R.color.cook_online));
    }

    private void setData() {
        // In cloud mode the title joins the cook title, cook id and device name. The device name
        // falls back to "Thermometer n" or "Controller n" from the device id.
        if (connectMode.equals("Cloud Connect")) {
            String deviceName = mCookData.getDeviceName();
            if (deviceName != null && !deviceName.equals("")) {
                // Device Name is already set
            } else if (FBT) {
                deviceName = "Thermometer " + mCookData.getDeviceId().toString();
            } else {
                deviceName = "Controller " + mCookData.getDeviceId().toString();
            }
            mTitle.setText(HistoryRecyclerAdapter.formatCookTitleAndControllerName(this, mCookData.getTitle(), String.valueOf(mCookData.getId()), deviceName));
            mTimes.setText(HistoryRecyclerAdapter.formatDateAndTimes(this, mCookData.getCreatedAt(), mCookData.getEndedAt()));
            if (mCookData.getPrivacy()) {
                mPrivacy.setText(getString(R.string.cook_private).toUpperCase());
            } else {
                mPrivacy.setText(getString(R.string.cook_public).toUpperCase());
            }
        } else {
            // In local and direct mode the title is the stored device name or, failing that, the
            // connected device's name, and the privacy line shows the mode instead.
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
        // Titles are editable only when the cook is online and the mode is cloud, so going offline
        // locks them again.
        setProbeNamesEditable(mCookData.getOnline() && mFbMqtt.connectMode.equals("Cloud Connect"));
        if (mCookData.getOnline()) {
            showConnected();
        } else {
            showDisconnected();
        }

        // The button states, in order: an added controller that is online and running gets all
        // buttons; one that is running gets edit and end; one that has ended gets edit only; any
        // other cook gets none.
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
        int lastIndex = mCookData.getData().size()-1;

        // Cards are filled only when there is at least one reading. Otherwise they keep their
        // previous text.
        if (lastIndex >= 0) {
            int pitTemperature = tdcToTemp(mCelsius, mCookData.getData().get(lastIndex).getPitTemp());
            // An added controller shows the set temp from mConfig once one is known, since echoes
            // update it faster than readings arrive. Other cooks show the set temp of the latest
            // reading.
            int setTemperature = (mConfig.getSetTempTdC() == null || !mDataToPass.isAddedController()) ?
                    tdcToTemp(mCelsius, mCookData.getData().get(lastIndex).getSetTemp()) :
                    tdcToTemp(mCelsius, mConfig.getSetTempTdC());
            // Fan duty is stored in hundredths of a percent. 4550 becomes 46 after 45.5 is
            // rounded.
            int percentOutput = processDc(mCookData.getData().get(lastIndex).getFanDc());
            int meat1 = tdcToTemp(mCelsius, mCookData.getData().get(lastIndex).getMeatTemps().get(0));
            int meat2 = tdcToTemp(mCelsius, mCookData.getData().get(lastIndex).getMeatTemps().get(1));
            int meat3 = tdcToTemp(mCelsius, mCookData.getData().get(lastIndex).getMeatTemps().get(2));

            String cardTemperatureString = getString(R.string.cook_card_temp);
            String cardPercentString = getString(R.string.cook_card_percent);
            String cardNoTemperatureString = getString(R.string.cook_card_no_temp);

            // Readings at or below -32767 mean no probe value
            String pitTemperatureString = String.format(pitTemperature <= -32767 ?
                    cardNoTemperatureString : cardTemperatureString, String.valueOf(pitTemperature));
            // The set temp and fan cards never use the no reading text.
            String setTemperatureString = String.format(cardTemperatureString, String.valueOf(setTemperature));
            String percentOutputString = String.format(cardPercentString, String.valueOf(percentOutput));
            String meat1String = String.format(meat1 <= -32767 ?
                    cardNoTemperatureString : cardTemperatureString, String.valueOf(meat1));
            String meat2String = String.format(meat2 <= -32767 ?
                    cardNoTemperatureString : cardTemperatureString, String.valueOf(meat2));
            String meat3String = String.format(meat3 <= -32767 ?
                    cardNoTemperatureString : cardTemperatureString, String.valueOf(meat3));

            mCardPitTempTemp.setText(pitTemperatureString);
            mCardSetTempTemp.setText(setTemperatureString);
            mCardFanOutputPercent.setText(percentOutputString);
            mCardMeatTemp1Temp.setText(meat1String);
            mCardMeatTemp2Temp.setText(meat2String);
            mCardMeatTemp3Temp.setText(meat3String);
        }
        // The share text ends with the server URL plus "/cooks/" and the cook id, so a cook with
        // id 7 links to ".../cooks/7".
        mShareIntent = new Intent().setAction(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.share_text)
                                + " \n" + FbNetwork.getServerUrl()
                                + "/cooks/" + mCookData.getId());
    }

    private void setProbeNamesText() {
        // The stored names list must have four entries, one per slot, or the reads below throw.
        List<String> probeNames = mCookData.getProbeNames();
        String probeName1 = probeNames.get(0);
        String probeName2 = probeNames.get(1);
        String probeName3 = probeNames.get(2);
        String probeName4 = probeNames.get(3);

        // Generic stored names are swapped for display names. The first meat name becomes the
        // single probe name when there is one probe, and the numbered name otherwise.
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

        // While a title is being edited, none of the titles is rewritten.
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
            // Slots 2 and 3 are only filled when their default names exist.
            if (mProbes > 1 || FBT) {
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

    /**
     * The array holds one epoch second per second of the cook: entry i is the first reading's
     * second plus i. An x value of 90 is therefore read as 90 seconds after the first reading.
     */
    private class MyXAxisValueFormatter implements IAxisValueFormatter {
        private Integer[] mValues;

        private MyXAxisValueFormatter(Integer[] values) {
            this.mValues = values;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Values outside the array, such as axis padding before 0, get a blank label.
            if (value >= mValues.length || value < 0) {
                return "";
            } else {
                // The float x is cut down to an int index, so an x of 90.7 is labelled as 90.
                return mTimeFormatter.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(mValues[(int) value]), ZoneId.systemDefault()));
            }
        }
    }


    /**
     * Follows the editable rules: the pit title is underlined only on a thermometer, and the three
     * meat titles always are when editing is on.
     */
    private void underlineProbeNames(boolean underline) {
        if (underline) {
            if (FBT) {
                mCardPitTempTitle.setPaintFlags(mCardPitTempTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                mCardPitTempTitle.setPaintFlags(mCardPitTempTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
            mCardMeatTemp1Title.setPaintFlags(mCardMeatTemp1Title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp2Title.setPaintFlags(mCardMeatTemp2Title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp3Title.setPaintFlags(mCardMeatTemp3Title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            mCardPitTempTitle.setPaintFlags(mCardPitTempTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp1Title.setPaintFlags(mCardMeatTemp1Title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp2Title.setPaintFlags(mCardMeatTemp2Title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp3Title.setPaintFlags(mCardMeatTemp3Title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }


    private void enableButtons(boolean connected, boolean running, boolean editable) {
        // connected controls edit, editable controls set temp and the alarms, and running controls
        // the end button, which in cloud mode also depends on the cook's age.
        mEditButton.setEnabled(connected);
        mSetTempButton.setEnabled(editable);

        // Outside cloud mode, thermometers and the listed hardware ids get all alarm buttons
        // disabled, whatever editable says.
        if ((FBT || (mHwId == 4 || mHwId == 6 || mHwId == 8 || mHwId == 10)) && !connectMode.equals("Cloud Connect")) {
            mPitAlarmButton.setEnabled(false);
            mMeatAlarm1Button.setEnabled(false);
            mMeatAlarm2Button.setEnabled(false);
            mMeatAlarm3Button.setEnabled(false);
        } else {
            mPitAlarmButton.setEnabled(editable);
            mMeatAlarm1Button.setEnabled(editable);
            mMeatAlarm2Button.setEnabled(editable);
            mMeatAlarm3Button.setEnabled(editable);
        }

        if (connectMode.equals("Cloud Connect")) {
            if (running) {
                // The cook's ISO creation time is moved to the device zone so that the age is
                // measured against the local clock.
                ZonedDateTime cookCreatedAt = ZonedDateTime.parse(mCookData.getCreatedAt(), DateTimeFormatter.ISO_DATE_TIME).withZoneSameInstant(ZoneId.systemDefault());
                ZonedDateTime currentTime = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
                long cookCreatedAtToNowInSeconds = ChronoUnit.SECONDS.between(cookCreatedAt, currentTime);
                // A cook 240 seconds old leaves 600 - 240 = 360 seconds, so mEndRunnable is posted
                // for 360000 ms. Until then the button keeps its current state.
                long awaitingStreamInSeconds = 10 * 60 - cookCreatedAtToNowInSeconds;
                // Positive once the cook is more than 86400 seconds old. The end button then stays
                // disabled.
                long startingCookOlderThan24HoursLeft = cookCreatedAtToNowInSeconds - 24 * 60 * 60;
                if (awaitingStreamInSeconds > 0) {
                    // setData runs on every reading, so the earlier post is removed first to keep
                    // only one pending.
                    mHandler.removeCallbacks(mEndRunnable);
                    mHandler.postDelayed(mEndRunnable, awaitingStreamInSeconds * 1000);
                } else {
                    if (startingCookOlderThan24HoursLeft > 0) {
                        mEndButton.setEnabled(false);
                    } else {
                        mEndButton.setEnabled(true);
                    }
                }
            } else {
                mEndButton.setEnabled(false);
                // An ended cloud cook has no live values, so the connection line, spinner and
                // every card are hidden, leaving the chart and notes.
                if (mCookData.getEndedAt() != null) {
                    mConnection.setVisibility(View.GONE);
                    hideConnectSpinner();
                    mLine.setVisibility(View.GONE);
                    findViewById(R.id.set_temp_card_view).setVisibility(View.GONE);
                    findViewById(R.id.pit_temp_card_view).setVisibility(View.GONE);
                    findViewById(R.id.fan_card_view).setVisibility(View.GONE);
                    findViewById(R.id.cook_card_meat_temp_1).setVisibility(View.GONE);
                    findViewById(R.id.cook_card_meat_temp_2).setVisibility(View.GONE);
                    findViewById(R.id.cook_card_meat_temp_3).setVisibility(View.GONE);
                }
            }
        } else {
            // Local and direct mode always allow ending the cook.
            mEndButton.setEnabled(true);
        }
    }


    private void makePlot() {
        // Rebuilds the whole chart from mCookData on each call, which is how every new reading is
        // drawn.
        int numberOfTemps = mCookData.getData().size();
        List<Entry> pitValues = new ArrayList<>();
        List<List<Entry>> pitSegments = new ArrayList<>();
        List<Entry> mt1Values = new ArrayList<>();
        List<List<Entry>> mt1Segments = new ArrayList<>();

        List<Entry> setValues = new ArrayList<>();

        List<Entry> fanValues = new ArrayList<>();

        List<Entry> mt2Values = new ArrayList<>();
        List<List<Entry>> mt2Segments = new ArrayList<>();
        List<Entry> mt3Values = new ArrayList<>();
        List<List<Entry>> mt3Segments = new ArrayList<>();


        // With fewer than two readings there is no line to draw, so only the footer changes and
        // the chart is left as it was.
        if (numberOfTemps < 2) {
            ((TextView) findViewById(R.id.chart_footer)).setText(R.string.cook_initializing);
            return;
        }
        // Chart x values are seconds since the first reading, so the first point sits at 0.
        int startingSeconds = mCookData.getData().get(0).getSec();

        for (int t = 0; t < numberOfTemps; t++) {
            CookData.Datum datum = mCookData.getData().get(t);
            int sec = datum.getSec() - startingSeconds;

            // A missing reading (at or below -32767) closes the current line segment
            int pitTemp = tdcToTemp(mCelsius, datum.getPitTemp());
            // With pit readings 200, 210, missing, 220 the segments are [200, 210] and [220], and
            // the chart shows a gap instead of a line through the missing value.
            if (pitTemp > -32767) {
                pitValues.add(new Entry(sec, pitTemp));
            } else if (!pitValues.isEmpty()) {
                // The open segment is copied before clearing, because the same list object is
                // reused for the next segment.
                List<Entry> pvc = new ArrayList<>();
                for (int pvcIndex = 0; pvcIndex < pitValues.size(); pvcIndex++) {
                    pvc.add(pitValues.get(pvcIndex));
                }
                pitValues.clear();
                pitSegments.add(pvc);
            }

            // Set temp and fan are never missing, so each stays one unbroken data set.
            setValues.add(new Entry(sec, tdcToTemp(mCelsius, datum.getSetTemp())));
            fanValues.add(new Entry(sec, processDc(datum.getFanDc())));

            int m1t = tdcToTemp(mCelsius, datum.getMeatTemps().get(0));
            if (m1t > -32767) {
                mt1Values.add(new Entry(sec, m1t));
            } else if (!mt1Values.isEmpty()) {
                List<Entry> mt1c = new ArrayList<>();
                for (int mt1cIndex = 0; mt1cIndex < mt1Values.size(); mt1cIndex++) {
                    mt1c.add(mt1Values.get(mt1cIndex));
                }
                mt1Values.clear();
                mt1Segments.add(mt1c);
            }

            int m2t = tdcToTemp(mCelsius, datum.getMeatTemps().get(1));
            if (m2t > -32767) {
                mt2Values.add(new Entry(sec, m2t));
            } else if (!mt2Values.isEmpty()) {
                List<Entry> mt2c = new ArrayList<>();
                for (int mt2cIndex = 0; mt2cIndex < mt2Values.size(); mt2cIndex++) {
                    mt2c.add(mt2Values.get(mt2cIndex));
                }
                mt2Values.clear();
                mt2Segments.add(mt2c);
            }

            int m3t = tdcToTemp(mCelsius, datum.getMeatTemps().get(2));
            if (m3t > -32767) {
                mt3Values.add(new Entry(sec, m3t));
            } else if (!mt3Values.isEmpty()) {
                List<Entry> mt3c = new ArrayList<>();
                for (int mt3cIndex = 0; mt3cIndex < mt3Values.size(); mt3cIndex++) {
                    mt3c.add(mt3Values.get(mt3cIndex));
                }
                mt3Values.clear();
                mt3Segments.add(mt3c);
            }

        }


        // The last open segment of each probe is closed here, because no missing reading ended it
        // in the loop.
        if (!pitValues.isEmpty()) {
            pitSegments.add(pitValues);
        }

        if (!mt1Values.isEmpty()) {
            mt1Segments.add(mt1Values);
        }

        if (!mt2Values.isEmpty()) {
            mt2Segments.add(mt2Values);
        }

        if (!mt3Values.isEmpty()) {
            mt3Segments.add(mt3Values);
        }

        // Every segment becomes its own data set with the same label and colour, which is why the
        // legend has to remove duplicates later.
        List<ILineDataSet> pitSet = new ArrayList<>();
        for (int pitSegmentCount = 0; pitSegmentCount < pitSegments.size(); pitSegmentCount++) {
            pitSet.add(new LineDataSet(pitSegments.get(pitSegmentCount), mCardPitTempTitle.getText().toString()));
            ((LineDataSet) pitSet.get(pitSegmentCount)).setColor(ContextCompat.getColor(this, R.color.cook_pit_temp));
            ((LineDataSet) pitSet.get(pitSegmentCount)).setDrawCircles(false);
            ((LineDataSet) pitSet.get(pitSegmentCount)).setLineWidth(1f);
            ((LineDataSet) pitSet.get(pitSegmentCount)).setHighlightLineWidth(1f);
            ((LineDataSet) pitSet.get(pitSegmentCount)).setDrawHorizontalHighlightIndicator(false);
            ((LineDataSet) pitSet.get(pitSegmentCount)).setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((LineDataSet) pitSet.get(pitSegmentCount)).setDrawValues(false);
        }

        LineDataSet setTempSet = new LineDataSet(setValues, mCardSetTempTitle.getText().toString());
        setTempSet.setColor(ContextCompat.getColor(this, R.color.cook_set_temp));
        setTempSet.setDrawCircles(false);
        setTempSet.setLineWidth(1f);
        setTempSet.setHighlightLineWidth(1f);
        setTempSet.setDrawHorizontalHighlightIndicator(false);
        setTempSet.setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
        setTempSet.setDrawValues(false);

        LineDataSet fanSet = new LineDataSet(fanValues, mCardFanOutputTitle.getText().toString());
        fanSet.setColor(ContextCompat.getColor(this, R.color.cook_fan_output));
        fanSet.setDrawCircles(false);
        fanSet.setLineWidth(1f);
        fanSet.setHighlightLineWidth(1f);
        fanSet.setDrawHorizontalHighlightIndicator(false);
        fanSet.setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
        fanSet.setDrawValues(false);

        List<ILineDataSet> mt1Set = new ArrayList<>();
        for (int mt1SegmentCount = 0; mt1SegmentCount < mt1Segments.size(); mt1SegmentCount++) {
            mt1Set.add(new LineDataSet(mt1Segments.get(mt1SegmentCount), mCardMeatTemp1Title.getText().toString()));
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setColor(ContextCompat.getColor(this, R.color.cook_meat_temp_1));
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setDrawCircles(false);
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setLineWidth(1f);
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setHighlightLineWidth(1f);
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setDrawHorizontalHighlightIndicator(false);
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setDrawValues(false);
        }

        List<ILineDataSet> mt2Set = new ArrayList<>();
        for (int mt2SegmentCount = 0; mt2SegmentCount < mt2Segments.size(); mt2SegmentCount++) {
            mt2Set.add(new LineDataSet(mt2Segments.get(mt2SegmentCount), mCardMeatTemp2Title.getText().toString()));
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setColor(ContextCompat.getColor(this, R.color.cook_meat_temp_2));
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setDrawCircles(false);
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setLineWidth(1f);
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setHighlightLineWidth(1f);
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setDrawHorizontalHighlightIndicator(false);
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setDrawValues(false);
        }

        List<ILineDataSet> mt3Set = new ArrayList<>();
        for (int mt3SegmentCount = 0; mt3SegmentCount < mt3Segments.size(); mt3SegmentCount++) {
            mt3Set.add(new LineDataSet(mt3Segments.get(mt3SegmentCount), mCardMeatTemp3Title.getText().toString()));
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setColor(ContextCompat.getColor(this, R.color.cook_meat_temp_3));
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setDrawCircles(false);
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setLineWidth(1f);
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setHighlightLineWidth(1f);
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setDrawHorizontalHighlightIndicator(false);
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setDrawValues(false);
        }

        mLineChart = findViewById(R.id.chart);
        mLineChart.getLayoutParams().height = (MyUtilities.dpToPx(this, MyUtilities.getSmallestScreenWidth(this)));

        // The order here is the drawing and legend order: set temp, pit segments, fan, then meat
        // segments. Thermometers leave out set temp and fan.
        List<ILineDataSet> dataSets = new ArrayList<>();
        if (!FBT) {
            dataSets.add(setTempSet);
        }

        for (int pitSetsCount = 0; pitSetsCount < pitSet.size(); pitSetsCount++) {
            dataSets.add(pitSet.get(pitSetsCount));
        }

        if (!FBT) {
            dataSets.add(fanSet);
        }

        for (int mt1SetsCount = 0; mt1SetsCount < mt1Set.size(); mt1SetsCount++) {
            dataSets.add(mt1Set.get(mt1SetsCount));
        }

        // Meat 2 and 3 lines are added only when those probes exist.
        if (mProbes > 1 || FBT) {
            for (int mt2SetsCount = 0; mt2SetsCount < mt2Set.size(); mt2SetsCount++) {
                dataSets.add(mt2Set.get(mt2SetsCount));
            }
            for (int mt3SetsCount = 0; mt3SetsCount < mt3Set.size(); mt3SetsCount++) {
                dataSets.add(mt3Set.get(mt3SetsCount));
            }
        }

        LineData data = new LineData(dataSets);
        mLineChart.setData(data);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelRotationAngle(-80f);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularity(1f);
        // After the early return above this test always passes.
        if (numberOfTemps > 1) {
            int diff = mCookData.getData().get(numberOfTemps - 1).getSec() - startingSeconds;
            // One label slot per second. A cook spanning 3600 seconds gets 3601 entries.
            Integer[] xValues = new Integer[diff + 1];
            for (int xValueCount = 0; xValueCount <= diff; xValueCount++) {
                xValues[xValueCount] = startingSeconds + xValueCount;
            }
            xAxis.setValueFormatter(new MyXAxisValueFormatter(xValues));
        }
        mLineChart.getAxisRight().setEnabled(false);
        YAxis yAxis = mLineChart.getAxisLeft();
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawGridLines(true);

        // Segmented data sets share a label, so keep one legend entry per label
        List<LegendEntry> le = new ArrayList<>();
        // setData has already built legend entries for these data sets. The loop keeps the first
        // entry of each label and drops the copies that segments produced.
        LegendEntry[] original = mLineChart.getLegend().getEntries();
        for (int legendEntryCount = 0; legendEntryCount < original.length; legendEntryCount++) {
            boolean found = false;
            for (int sortedLegendEntryCount = 0; sortedLegendEntryCount < le.size(); sortedLegendEntryCount++) {
                if (TextUtils.equals(le.get(sortedLegendEntryCount).label, original[legendEntryCount].label)) {
                    found = true;
                }
            }
            if (!found) {
                le.add(original[legendEntryCount]);
            }
        }

        if (FBT) {
            // Thermometers replace the legend with four fixed "Temp n" entries in the probe
            // colours.
            le = new ArrayList<>();
            for (int legendEntryCount = 1; legendEntryCount <= 4; legendEntryCount++) {
                LegendEntry legendEntry = new LegendEntry();
                legendEntry.label = "Temp " + legendEntryCount;
                switch (legendEntryCount) {
                    case 1:
                        legendEntry.formColor = getResources().getColor(R.color.cook_pit_temp);
                        break;
                    case 2:
                        legendEntry.formColor = getResources().getColor(R.color.cook_meat_temp_1);
                        break;
                    case 3:
                        legendEntry.formColor = getResources().getColor(R.color.cook_meat_temp_2);
                        break;
                    case 4:
                        legendEntry.formColor = getResources().getColor(R.color.cook_meat_temp_3);
                        break;
                }
                le.add(legendEntry);
            }
        }

        // A custom legend stops the chart from building its own entries again from the data sets.
        mLineChart.getLegend().setCustom(le);
        mLineChart.getLegend().setWordWrapEnabled(true);
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setExtraBottomOffset(-24f);

        MarkerView markerView;
        // Thermometers get the four-temperature marker, and other devices get the marker with set
        // temp and fan rows.
        if (FBT) {
            markerView = new FbtMarkerView(mLineChart.getContext(), R.layout.marker_fbt);
        } else {
            markerView = new MyMarkerView(mLineChart.getContext(), R.layout.marker);
        }
        mLineChart.setMarker(markerView);

        // invalidate redraws with the new data, and requestLayout applies the height set above.
        mLineChart.invalidate();
        mLineChart.requestLayout();

        String connectTitle;
        // The footer uses the same title rules as setData in cloud mode, and the connected
        // device's name otherwise.
        if (connectMode.equals("Cloud Connect")) {
            String deviceName = mCookData.getDeviceName();
            if (deviceName == null || deviceName.equals("")) {
                if (FBT) {
                    deviceName = "Thermometer " + mCookData.getDeviceId();
                } else {
                    deviceName = "Controller " + mCookData.getDeviceId();
                }
            }
            connectTitle = HistoryRecyclerAdapter.formatCookTitleAndControllerName(this, mCookData.getTitle(), String.valueOf(mCookData.getId()), deviceName);
        } else {
            connectTitle = mFbMqtt.connectedDevice.getName();
        }
        ((TextView) findViewById(R.id.chart_footer)).setText(connectTitle);
    }

    /**
     * Cloud live feed for this one device. mqttCloudConnect decides when the passed Callable runs;
     * the Callable registers the observer and hides the spinner.
     */
    private void startWebSocket() {
        List<String> deviceIds = new ArrayList<>();
        deviceIds.add(String.valueOf(getCookDeviceId()));
        List<Boolean> addedControllers = new ArrayList<>();
        addedControllers.add(mDataToPass.isAddedController());

        mFbMqtt.mqttCloudConnect(deviceIds, addedControllers, host, new Callable<Void>() {
            @Override
            public Void call() {
                // Fetch and display updated data every time a MQTT message is received.
                mObserver = new Observer() {
                    // Cloud observer. Most updates mark the cook online first, because a message
                    // from the device shows it is reachable.
                    @Override
                    public void update(Observable o, Object arg) {

                        JSONObject jsonObject = (JSONObject) arg;
                        try {
                            // A set temp echo updates mConfig, closes a "Set Temp" progress dialog
                            // and redraws once readings exist.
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

                                // Thermometer alarms are saved to preferences by device and
                                // sensor, as in the local observer, so getSavedFbtConfig can
                                // restore them.
                                if (FBT) {
                                    SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (sensor == 0) {
                                        if (action.equals("off")) {
                                            mConfig.setFbtMeatAlarmActions0(0);
                                            editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions0", 0);
                                        } else if (action.equals("on")) {
                                            mConfig.setFbtMeatAlarmActions0(1);
                                            editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions0", 1);
                                        }
                                        mConfig.setMeatAlarmMinTdc0(jsonObject.getInt("min"));
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "MeatAlarmMinTdc0", jsonObject.getInt("min"));
                                        mConfig.setMeatAlarmMaxTdc0(jsonObject.getInt("max"));
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "MeatAlarmMaxTdc0", jsonObject.getInt("max"));
                                    }
                                    if (sensor == 1) {
                                        if (action.equals("off")) {
                                            mConfig.setFbtMeatAlarmActions1(0);
                                            editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions1", 0);
                                        } else if (action.equals("on")) {
                                            mConfig.setFbtMeatAlarmActions1(1);
                                            editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions1", 1);
                                        }
                                        mConfig.setMeatAlarmMinTdc1(jsonObject.getInt("min"));
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "MeatAlarmMinTdc1", jsonObject.getInt("min"));
                                        mConfig.setMeatAlarmMaxTdc1(jsonObject.getInt("max"));
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "MeatAlarmMaxTdc1", jsonObject.getInt("max"));
                                    } else if (sensor == 2) {
                                        if (action.equals("off")) {
                                            mConfig.setFbtMeatAlarmActions2(0);
                                            editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions2", 0);
                                        } else if (action.equals("on")) {
                                            mConfig.setFbtMeatAlarmActions2(1);
                                            editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions2", 1);
                                        }
                                        mConfig.setMeatAlarmMinTdc2(jsonObject.getInt("min"));
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "MeatAlarmMinTdc2", jsonObject.getInt("min"));
                                        mConfig.setMeatAlarmMaxTdc2(jsonObject.getInt("max"));
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "MeatAlarmMaxTdc2", jsonObject.getInt("max"));
                                    } else if (sensor == 3) {
                                        if (action.equals("off")) {
                                            mConfig.setFbtMeatAlarmActions3(0);
                                            editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions3", 0);
                                        } else if (action.equals("on")) {
                                            mConfig.setFbtMeatAlarmActions3(1);
                                            editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions3", 1);
                                        }
                                        mConfig.setMeatAlarmMinTdc3(jsonObject.getInt("min"));
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "MeatAlarmMinTdc3", jsonObject.getInt("min"));
                                        mConfig.setMeatAlarmMaxTdc3(jsonObject.getInt("max"));
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "MeatAlarmMaxTdc3", jsonObject.getInt("max"));
                                    }
                                    editor.apply();
                                } else {
                                    // Controller sensors 1 to 3 map to Actions0 to 2, and off, on
                                    // and keep_warm map to 0, 1 and 2.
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

                                // A pit alarm echo stores enabled as 1 or 0 with its range, then
                                // closes a "Pit Alarm" progress dialog.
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

                                // A single reading is appended to the shared data list. temps[0]
                                // is the pit and temps[1] to temps[3] are the meat probes.
                                List<CookData.Datum> datums = mCookData.getData();
                                CookData.Datum datum = new CookData.Datum();
                                // The device's second count is shifted by FbMqtt's stored offset
                                // for this device, so a sec of 100 with an offset of 5000 is
                                // stored as 5100.
                                datum.setSec(jsonObject.getInt("sec") + mFbMqtt.mTimeOffset.get(getCookDeviceId()));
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

                                // A batch of rows, each laid out as sec, set temp, pit, meat 1,
                                // meat 2, meat 3, fan. The rows are appended in order before one
                                // redraw.
                                JSONArray dataJSONArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < dataJSONArray.length(); i++) {
                                    JSONArray tempJSONArray = dataJSONArray.getJSONArray(i);

                                    CookData.Datum datum = new CookData.Datum();
                                    datum.setSec(tempJSONArray.getInt(0) + mFbMqtt.mTimeOffset.get(getCookDeviceId()));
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

                                // A triggered alarm is switched off locally for that sensor, and
                                // on a thermometer the off state is also saved.
                                Integer sensor = jsonObject.getInt("sensor");

                                if (FBT) {
                                    SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (sensor == 0) {
                                        mConfig.setFbtMeatAlarmActions0(0);
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions0", 0);
                                    } else if (sensor == 1) {
                                        mConfig.setFbtMeatAlarmActions1(0);
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions1", 0);
                                    } else if (sensor == 2) {
                                        mConfig.setFbtMeatAlarmActions2(0);
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions2", 0);
                                    } else if (sensor == 3) {
                                        mConfig.setFbtMeatAlarmActions3(0);
                                        editor.putInt(String.valueOf(getCookDeviceId()) + "fbtMeatAlarmActions3", 0);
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

                                // "alarm" opens the silence prompt and "off" closes it. Other
                                // statuses change nothing.
                                if (jsonObject.getString("status").equals("alarm")) {
                                    showAlarmDialog(mDeviceId);
                                } else if (jsonObject.getString("status").equals("off")) {
                                    dismissAlarmDialog();
                                }

                            } else if (jsonObject.getString("name").equals("appDisconnected")) {

                                // Marks the cook offline and asks for a fresh cookRead after one
                                // second, which reconnects through the cookRead reply.
                                mCookData.setOnline(false);

                                restartConnection(1);

                                showConnectSpinner();
                                setData();

                            } else if (jsonObject.getString("name").equals("disconnected")) {

                                // A plain disconnect only marks the cook offline and redraws,
                                // without a restart.
                                mCookData.setOnline(false);

                                setData();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                };
                // mObserver now holds the cloud observer, which onDestroy removes.
                mFbMqtt.mqttMessageObservable.addObserver(mObserver);

                // The spinner from onCreate stays up until the live feed is registered.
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
        // Foreground is checked both when scheduling and when firing, so a screen paused during
        // the delay does not make the request.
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


    /**
     * The context must be a CookActivity, because the dialog, its type and its timer are stored on
     * that instance for dismissDialog to find.
     */
    private static void putDialog(final Context context, LayoutInflater inflater, String dialogType) {

        final CookActivity cookActivity = (CookActivity) context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(inflater.inflate(R.layout.my_progress_bar, null));
        builder.setCancelable(false);

        String title = "";

        // An unknown type leaves the title empty.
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

        // A Timer runs its task on its own thread, so the task posts the dialog work to the main
        // looper.
        cookActivity.progressTimeoutTimer = new Timer();
        cookActivity.progressTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // On timeout the progress dialog is closed and a failure dialog is shown.
                        // Nothing is retried.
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

                        // Reads the static mode to choose between the offline and the disconnected
                        // wording.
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
        // Uses reflection to find NumberPicker's private "mSelectionDivider" field and swap in a
        // plain colour drawable. If the field is missing nothing changes, and access errors are
        // printed.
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

        // Readings at or below -733 tenths, or at or above 32767, come back as -32767. Callers
        // test for that value to show no reading.
        if ((tdc <= -733) || (tdc >= 32767)) {
            return -32767;
        }

        int temp;
        // Celsius is tenths over ten, rounded: 1000 becomes 100.
        if (C) {
            temp = Math.round(tdcToC(tdc));
        } else {
            // Fahrenheit goes through Celsius first, so 1000 becomes 100 C and then 212.
            tdc = tdcToC(tdc);
            temp = Math.round(tempCToF(tdc));
        }
        return temp;
    }

    /**
     * Inverse of tdcToTemp. 225 F is (225 - 32) * 5 / 9 = 107.22 C, and times ten and rounded that
     * gives 1072.
     */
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

    /**
     * Converts a difference, so there is no 32 offset. A range of 150 tenths is 15 C or 27 F.
     */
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

    /**
     * Inverse of tdcDiffToTempDiff: 27 F becomes 15 C and then 150 tenths.
     */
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
        // Hundredths of a percent to whole percent, rounded half up: 4550 becomes 46.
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

    // -------------------------------------------------------------------------
    // MEAT ALARMS
    //--------------------------------------------------------------------------

    public static class FBTSetMeatAlarmDialogFragment extends DialogFragment {

        /**
         * setMin and setMax are the probe's current alarm bounds, min and max are the allowed
         * range, and all four are in tenths. A mode of 1 means the alarm is on.
         */
        public static FBTSetMeatAlarmDialogFragment newInstance(int index, int cookId, String probeName, int setMin, int setMax, int min, int max, boolean isCelsius, int mode) {
            FBTSetMeatAlarmDialogFragment f = new FBTSetMeatAlarmDialogFragment();

            // Supply index input as an argument
            Bundle args = new Bundle();
            args.putInt("index", index);
            args.putInt("cookId", cookId);
            args.putString("probeName", probeName);
            args.putInt("setMin", setMin);
            args.putInt("setMax", setMax);
            args.putInt("min", min);
            args.putInt("max", max);
            args.putBoolean("celsius", isCelsius);
            args.putInt("mode", mode);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.dialog_fbt_set_meat_alarm, null);

            // Every value comes back from the Bundle, so the dialog can be rebuilt from its
            // arguments alone.
            int mode = getArguments().getInt("mode");
            boolean celsius = getArguments().getBoolean("celsius");
            int setMax = getArguments().getInt("setMax");
            int setMin = getArguments().getInt("setMin");
            int max = getArguments().getInt("max");
            int min = getArguments().getInt("min");
            String probeName = getArguments().getString("probeName");
            String title = probeName + " " + getString(R.string.button_alarm);

            final TextView alarmEnabled = dialogView.findViewById(R.id.fbt_alarm_enabled);
            final TextView rangeMsgView = dialogView.findViewById(R.id.range_msg);
            // The range message shows the allowed bounds in display units and is reused for every
            // rejected entry.
            String rangeMsg = String.format(getString(R.string.range_msg), String.valueOf(tdcToTemp(celsius, min)), getString(celsius ? R.string.deg_c : R.string.deg_f), String.valueOf(tdcToTemp(celsius, max)));
            final EditText minEditText = dialogView.findViewById(R.id.min_et);
            final EditText maxEditText = dialogView.findViewById(R.id.max_et);
            final SwitchCompat meatAlarm1 = dialogView.findViewById(R.id.switch_fbt_meat_alarm_1);

            // The text next to the switch follows the switch, here and in the change listener
            // below.
            meatAlarm1.setChecked(mode == 1);
            if (meatAlarm1.isChecked())
                alarmEnabled.setText(R.string.on);
            else
                alarmEnabled.setText(R.string.off);

            rangeMsgView.setText(rangeMsg);
            minEditText.setText(String.valueOf(tdcToTemp(celsius, setMin)));
            maxEditText.setText(String.valueOf(tdcToTemp(celsius, setMax)));

            meatAlarm1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b)
                        alarmEnabled.setText(R.string.on);
                    else
                        alarmEnabled.setText(R.string.off);
                }
            });

            final Integer index = getArguments().getInt("index");

            // The builder's OK listener does nothing. The real one is set in onShow, so a rejected
            // entry leaves the dialog open instead of closing it.
            builder
                    .setView(dialogView)
                    .setTitle(title)

                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {

                    // Replacing the positive button's click listener stops the automatic close, so
                    // this code calls dismiss itself.
                    final Button positiveButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String minString = minEditText.getText().toString();
                            String maxString = maxEditText.getText().toString();

                            Log.w(LOG_TAG, "min: " + minString + "; max: " + maxString);

                            // Empty fields cannot be parsed
                            if (minString.isEmpty() || maxString.isEmpty()) {
                                // An empty field cannot be parsed as a number, so the range
                                // message is shown instead.
                                Snackbar.make(dialogView, rangeMsg, Snackbar.LENGTH_LONG).show();
                                return;
                            }

                            // Typed values must be inside the allowed range: the minimum no lower
                            // than the allowed min and the maximum no higher than the allowed max,
                            // in display units.
                            if (Integer.valueOf(minString) >= tdcToTemp(celsius, min) && Integer.valueOf(maxString) <= tdcToTemp(celsius, max)) {
                                // Valid Input. Update Cook Session

                                final Context context = FBTSetMeatAlarmDialogFragment.this.getActivity(); // Context
                                final CookActivity cookActivity = (CookActivity) context;

                                // The device id is the first run of digits in the fragment tag, so
                                // "FBTSetPitAlarmDialog42" gives 42.
                                int deviceId = new Scanner(FBTSetMeatAlarmDialogFragment.this.getTag()).useDelimiter("[^0-9]+").nextInt();

                                SwitchCompat switchCompat = FBTSetMeatAlarmDialogFragment.this.getDialog().findViewById(R.id.switch_fbt_meat_alarm_1);
                                int switchNotice = switchCompat.isChecked() ? 1 : 0;

                                // Typed display values go back to tenths before sending. 100 C
                                // becomes 1000.
                                int setTempMin = tempToTdc(celsius, Integer.valueOf(minString));
                                int setTempMax = tempToTdc(celsius, Integer.valueOf(maxString));

                                cookActivity.mFbMqtt.fbtSetMeatAlarm(deviceId, index, switchNotice, setTempMin, setTempMax);

                                dialog.dismiss();

                                // SHOW PROGRESS DIALOG
                                AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(context);
                                View progressView = inflater.inflate(R.layout.my_progress_bar, null);

                                progressDialogBuilder.setTitle(R.string.alarm_updating);
                                progressDialogBuilder.setView(progressView);
                                progressDialogBuilder.setCancelable(false);
                                // The progress dialog and its type are stored on the activity, so
                                // the observer's dismissDialog("Meat Alarm") can close it and
                                // cancel the timer.
                                cookActivity.progressDialog = progressDialogBuilder.create();
                                cookActivity.progressDialogType = "Meat Alarm";

                                cookActivity.progressTimeoutTimer = new Timer();
                                // If no echo arrives within five seconds, a failure dialog
                                // replaces the progress dialog.
                                cookActivity.progressTimeoutTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        new Handler(context.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                cookActivity.progressDialog.dismiss();
                                                AlertDialog.Builder failDialogBuilder = new AlertDialog.Builder(context);
                                                failDialogBuilder.setTitle(R.string.alarm_update_failed);
                                                if (cookActivity.connectMode.equals("Cloud Connect"))
                                                    failDialogBuilder.setMessage(R.string.device_offline_maybe);
                                                else
                                                    failDialogBuilder.setMessage(R.string.device_disconn_maybe);
                                                failDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                                AlertDialog dialog = failDialogBuilder.create();
                                                dialog.show();
                                            }
                                        });
                                    }
                                }, 5000);
                                cookActivity.progressDialog.show();
                            } else {

                                Snackbar.make(dialogView, rangeMsg, Snackbar.LENGTH_LONG).show();
                            }

                        }
                    });
                }
            });

            return alertDialog;

        }

    }

    /*--------------------------------------------------------------------------------------------*/

    public static class DeviceSetMeatAlarmDialogFragment extends DialogFragment {

        /**
         * A mode of 0 is off, 1 is notice and 2 is notice with keep warm, matching the observers'
         * off, on and keep_warm. tempTdc and warmTdc are the current done and warm temperatures in
         * tenths.
         */
        public static DeviceSetMeatAlarmDialogFragment newInstance(int index, int cookId, String probeName, int min, int max, boolean isCelsius, int mode, int tempTdc, int warmTdc, String connectMode) {
            DeviceSetMeatAlarmDialogFragment f = new DeviceSetMeatAlarmDialogFragment();

            // Supply index input as an argument
            Bundle args = new Bundle();
            args.putInt("index", index);
            args.putInt("cookId", cookId);
            args.putString("probeName", probeName);
            args.putInt("min", min);
            args.putInt("max", max);
            args.putBoolean("celsius", isCelsius);
            args.putInt("mode", mode);
            args.putInt("tempTdc", tempTdc);
            args.putInt("warmTdc", warmTdc);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final LayoutInflater inflater = getActivity().getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.dialog_device_set_meat_alarm, null);


            int mode = getArguments().getInt("mode");
            int tempTdc = getArguments().getInt("tempTdc");
            int warmTdc = getArguments().getInt("warmTdc");
            boolean celsius = getArguments().getBoolean("celsius");
            int max = getArguments().getInt("max");
            int min = getArguments().getInt("min");
            String probeName = getArguments().getString("probeName");
            String title = probeName + " Alarm";

            final SwitchCompat meatAlarm1 = dialogView.findViewById(R.id.switch_meat_alarm_1);

            // The first switch is on for modes 1 and 2 and the second only for mode 2. The second
            // switch can be changed only while the first is on.
            meatAlarm1.setChecked(mode == 1 || mode == 2);

            final SwitchCompat meatAlarm2 = dialogView.findViewById(R.id.switch_meat_alarm_2);

            meatAlarm2.setChecked(mode == 2);

            meatAlarm2.setEnabled(meatAlarm1.isChecked());

            final NumberPicker number_picker_meat_alarm_1 = dialogView.findViewById(R.id.number_picker_meat_alarm_1);
            number_picker_meat_alarm_1.setMinValue(0);
            // Both pickers run from 0 to the allowed max in display units.
            number_picker_meat_alarm_1.setMaxValue(tdcToTemp(celsius, max));
            number_picker_meat_alarm_1.setValue(tdcToTemp(celsius, tempTdc)); // SET INITIAL VALUE

            final NumberPicker number_picker_meat_alarm_2 = dialogView.findViewById(R.id.number_picker_meat_alarm_2);
            number_picker_meat_alarm_2.setMinValue(0);
            number_picker_meat_alarm_2.setMaxValue(tdcToTemp(celsius, max));
            number_picker_meat_alarm_2.setValue(tdcToTemp(celsius, warmTdc)); // SET INITIAL VALUE

            meatAlarm1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        meatAlarm2.setEnabled(true);
                    } else
                        meatAlarm2.setEnabled(false);
                }
            });

            // Colours the divider of both pickers through the reflection helper.
            setNumberPickerColor(number_picker_meat_alarm_1, ContextCompat.getColor(getContext(), R.color.colorAccent));
            setNumberPickerColor(number_picker_meat_alarm_2, ContextCompat.getColor(getContext(), R.color.colorAccent));

            // Boxed as Integer but read back as the plain int alarm index from the arguments.
            final Integer index = getArguments().getInt("index");

            builder
                    .setView(dialogView)
                    .setTitle(title)

                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // ---------------------------------------------------------------------------------------

            final AlertDialog alertDialog = builder.create();

            // Content is also set from the layout id after the builder's view was attached.
            alertDialog.setContentView(R.layout.dialog_device_set_meat_alarm);

            TextView meatAlarmRangeWarning = dialogView.findViewById(R.id.meat_alarm_range_warning);

            String c_f;

            if (celsius)
                c_f = "C";
            else
                c_f = "F";

            // The warning text uses a plain "C" or "F" unit letter.
            meatAlarmRangeWarning.setText(String.format(getString(R.string.dialog_device_set_meat_alarm_warning), String.valueOf(tdcToTemp(celsius, min)), c_f, String.valueOf(tdcToTemp(celsius, max))));

            // ---------------------------------------------------------------------------------------

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // As in the thermometer dialog, the real OK handling is attached here so that
                // invalid values keep the dialog open.
                @Override
                public void onShow(final DialogInterface dialog) {

                    final Button positiveButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // To fix blank fields
                            number_picker_meat_alarm_1.clearFocus();
                            // Clearing focus commits any typed text into the picker's value before
                            // getValue is read.
                            number_picker_meat_alarm_2.clearFocus();

                            // Both temperatures must be at least the allowed min in display units.
                            // The pickers already stop values above max.
                            if (number_picker_meat_alarm_1.getValue() >= tdcToTemp(celsius, min) && number_picker_meat_alarm_2.getValue() >= tdcToTemp(celsius, min)) {
                                // Valid Input. Update Cook Session

                                final Context context = DeviceSetMeatAlarmDialogFragment.this.getActivity(); // Context
                                final CookActivity cookActivity = (CookActivity) context;

                                // The device id comes from the digits in the fragment tag.
                                int deviceId = new Scanner(DeviceSetMeatAlarmDialogFragment.this.getTag()).useDelimiter("[^0-9]+").nextInt();

                                SwitchCompat switchCompat1 = DeviceSetMeatAlarmDialogFragment.this.getDialog().findViewById(R.id.switch_meat_alarm_1);
                                int switchNotice = switchCompat1.isChecked() ? 1 : 0;

                                SwitchCompat switchCompat2 = DeviceSetMeatAlarmDialogFragment.this.getDialog().findViewById(R.id.switch_meat_alarm_2);
                                int switchKeepWarm = switchCompat2.isChecked() ? 1 : 0;

                                String complexSwitchState = switchNotice + "-" + switchKeepWarm;
                                int newMode = 0;

                                // "1-0" gives mode 1 and "1-1" gives mode 2. Any other state gives
                                // mode 0, including "0-1", which happens when keep warm was on
                                // before the first switch was turned off.
                                switch (complexSwitchState) {
                                    case "1-0":
                                        // Set Notice Only
                                        newMode = 1;
                                        break;
                                    case "1-1":
                                        // Set Notice & Keep Warm
                                        newMode = 2;
                                        break;
                                }

                                // Converted to tenths and clamped to the allowed range. With a max
                                // of 2000, a picker value of 220 C gives 2200, which is cut to
                                // 2000.
                                int setTempTdc = tempToTdc(celsius, number_picker_meat_alarm_1.getValue());

                                if (setTempTdc > max)
                                    setTempTdc = max;
                                if (setTempTdc < min)
                                    setTempTdc = min;

                                int setWarmTdc = tempToTdc(celsius, number_picker_meat_alarm_2.getValue());

                                if (setWarmTdc > max)
                                    setWarmTdc = max;
                                if (setWarmTdc < min)
                                    setWarmTdc = min;

                                Log.d(LOG_TAG, "deviceId: " + deviceId + " index: " + String.valueOf(index) + " switchNotice: " + switchNotice + " switchKeepWarm: " + switchKeepWarm + " mode: " + mode + " setTempTdc: " + setTempTdc + " setWarmTdc: " + setWarmTdc);
                                int cookId = DeviceSetMeatAlarmDialogFragment.this.getArguments().getInt("cookId");

                                dialog.dismiss();

                                // Change probe alert settings only if the settings were changed (i.e. new mode, new temp, or new warm temp)
                                if (newMode != mode || setTempTdc != tempTdc || setWarmTdc != warmTdc) {
                                    // SHOW PROGRESS DIALOG
                                    AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(context);
                                    // No command and no progress dialog are sent unless the mode
                                    // or either temperature changed, so OK on unchanged values
                                    // only closes the dialog.
                                    View progressView = inflater.inflate(R.layout.my_progress_bar, null);

                                    progressDialogBuilder.setTitle("Updating Meat Alarm Settings...");
                                    progressDialogBuilder.setView(progressView);
                                    progressDialogBuilder.setCancelable(false);
                                    cookActivity.progressDialog = progressDialogBuilder.create();
                                    cookActivity.progressDialogType = "Meat Alarm";

                                    cookActivity.progressTimeoutTimer = new Timer();

                                    // The command goes out before the timeout is scheduled, and
                                    // the echo closes the dialog through dismissDialog.
                                    cookActivity.mFbMqtt.deviceSetMeatAlarm(deviceId, index, newMode, setTempTdc, setWarmTdc);

                                    cookActivity.progressTimeoutTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            new Handler(context.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    cookActivity.progressDialog.dismiss();
                                                    AlertDialog.Builder failDialogBuilder = new AlertDialog.Builder(context);
                                                    failDialogBuilder.setTitle("Failed to Update Meat Alarm Settings");
                                                    if (cookActivity.connectMode.equals("Cloud Connect"))
                                                        failDialogBuilder.setMessage("Your controller may have gone offline.");
                                                    else
                                                        failDialogBuilder.setMessage("Your controller may have disconnected.");
                                                    failDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                                    AlertDialog dialog = failDialogBuilder.create();
                                                    dialog.show();
                                                }
                                            });
                                        }
                                    }, 5000);
                                    cookActivity.progressDialog.show();
                                }
                            } else
                                Snackbar.make(dialogView, getString(R.string.snackbar_set_meat_alarm_error), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            });

            return alertDialog;
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    public static class DeviceSetSetTempDialogFragment extends DialogFragment {

        /**
         * min and max are the allowed set temp range and tempTdc the current value, all in tenths.
         */
        public static DeviceSetSetTempDialogFragment newInstance(String title, int min, int max, boolean isCelsius, int tempTdc) {
            DeviceSetSetTempDialogFragment fragmentDialog = new DeviceSetSetTempDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("min", min);
            args.putInt("max", max);
            args.putBoolean("celsius", isCelsius);
            args.putInt("tempTdc", tempTdc);
            fragmentDialog.setArguments(args);
            return fragmentDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_device_set_set_temp, null);
            final boolean isCelsius = getArguments().getBoolean("celsius");

            final int maxTempTdc = getArguments().getInt("max");
            final int minTempTdc = getArguments().getInt("min");

            final int maxTemp = tdcToTemp(isCelsius, maxTempTdc);
            final int minTemp = tdcToTemp(isCelsius, minTempTdc);
            // NumberPicker rejects negative values, so a range that reaches below zero is shifted
            // to start at 0 and a formatter shows the real number.
            final boolean isNegative = minTemp < 0;

            int setTemp = tdcToTemp(isCelsius, getArguments().getInt("tempTdc"));

            final NumberPicker numberPicker = view.findViewById(R.id.number_picker_set_temp);
            numberPicker.setMinValue(0);
            if (isNegative) {
                // negative min temp, so set min as 0 and use formatter to set range
                numberPicker.setMaxValue((maxTemp - minTemp));
                // With a min of -10, a max of 260 and a set temp of 100, the picker runs from 0 to
                // 270 and starts at 110.
                numberPicker.setValue(setTemp - minTemp);
                numberPicker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        // Adds the min back for display, so picker value 110 reads as 100.
                        int value = i + minTemp;
                        return Integer.toString(value);
                    }
                });
            } else {
                // With a min of 0 or above, the picker value is the temperature itself.
                numberPicker.setMaxValue(maxTemp);
                numberPicker.setValue(setTemp);
            }
            CookActivity.setNumberPickerColor(numberPicker, ContextCompat.getColor(getContext(), R.color.colorAccent));

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view).setTitle(getArguments().getString("title")).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // the show listener sets the click handling
                }
            })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog alertDialog;
            alertDialog = builder.create();
            alertDialog.setContentView(R.layout.dialog_device_set_set_temp);

            final TextView text = view.findViewById(R.id.text);
            final String tempUnit = isCelsius ? "C" : "F";
            text.setText(String.format(getString(R.string.dialog_device_set_set_temp_text),
                    String.valueOf(minTemp), tempUnit, String.valueOf(maxTemp)));

            if (isNegative) {
                // hide the keyboard and block text entry in the number picker
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // With descendant focus blocked, the inner text field cannot take typed digits, so
                // only scrolling changes the shifted value.
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            }

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            numberPicker.clearFocus();

                            int temp;
                            if (isNegative) {
                                // Removes the display shift, so picker value 110 with a min of -10
                                // is 100 again.
                                temp = numberPicker.getValue() + minTemp;
                            } else {
                                temp = numberPicker.getValue();
                            }

                            // Rejects values below the allowed min. The picker range already
                            // limits the top.
                            if (temp >= minTemp) {
                                Context context = getActivity();
                                CookActivity cookActivity = (CookActivity) context;
                                // the device id is the number in the fragment tag
                                int deviceId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                                // Converted to tenths and clamped, which also catches rounding
                                // past the bounds. 90 F becomes 322 tenths, which is raised to the
                                // min if it is lower.
                                int tempTdc = tempToTdc(isCelsius, temp);
                                tempTdc = (tempTdc > maxTempTdc) ? maxTempTdc : tempTdc; // enforce max
                                tempTdc = (tempTdc < minTempTdc) ? minTempTdc : tempTdc; // enforce min
                                Log.d(LOG_TAG, "deviceId: " + deviceId + " tempTdc: " + tempTdc);
                                cookActivity.mFbMqtt.deviceSetSetTemp(deviceId, tempTdc);
                                dialog.dismiss();
                                // The progress dialog opens after the command is sent, and the
                                // set_temp echo closes it.
                                CookActivity.putDialog(context, inflater, "Set Temp");
                            } else {
                                Snackbar.make(view, getString(R.string.snackbar_set_set_temp_out_of_range_error), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

            return alertDialog;
        }
    }

    public static class DeviceSetPitAlarmDialogFragment extends DialogFragment {

        /**
         * en is 1 when the pit alarm is on. rangeTdc is the current range, and min and max are the
         * allowed range, all in tenths.
         */
        public static DeviceSetPitAlarmDialogFragment newInstance(String title, int min, int max, boolean isCelsius, int en, int rangeTdc) {
            DeviceSetPitAlarmDialogFragment fragmentDialog = new DeviceSetPitAlarmDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("min", min);
            args.putInt("max", max);
            args.putBoolean("celsius", isCelsius);
            args.putInt("en", en);
            args.putInt("rangeTdc", rangeTdc);
            fragmentDialog.setArguments(args);
            return fragmentDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_device_set_pit_alarm, null);

            int enabled = getArguments().getInt("en");
            int rangeTdc = getArguments().getInt("rangeTdc");

            final boolean isCelsius = getArguments().getBoolean("celsius");

            final int max = getArguments().getInt("max");
            final int min = getArguments().getInt("min");

            SwitchCompat switchAlarmOnOff = view.findViewById(R.id.switch_pit_alarm);
            switchAlarmOnOff.setChecked(enabled == 1);

            final NumberPicker numberPicker = view.findViewById(R.id.number_picker_pit_alarm);
            numberPicker.setMinValue(0);
            // The range is a difference, so the diff conversions are used without the 32 offset. A
            // max of 300 tenths gives a picker top of 30 C or 54 F.
            numberPicker.setMaxValue(tdcDiffToTempDiff(isCelsius, max));
            numberPicker.setValue(tdcDiffToTempDiff(isCelsius, rangeTdc));

            CookActivity.setNumberPickerColor(numberPicker, ContextCompat.getColor(getContext(), R.color.colorAccent));

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view).setTitle(getArguments().getString("title")).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // the show listener sets the click handling
                }
            })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog alertDialog;
            alertDialog = builder.create();
            alertDialog.setContentView(R.layout.dialog_device_set_pit_alarm);

            final TextView text = view.findViewById(R.id.text);
            final String tempUnit = isCelsius ? "C" : "F";
            text.setText(String.format(getString(R.string.dialog_device_set_pit_alarm_message),
                    String.valueOf(tdcDiffToTempDiff(isCelsius, min)), tempUnit, String.valueOf(tdcDiffToTempDiff(isCelsius, max))));

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            numberPicker.clearFocus(); // commits any typed value before numberPicker.getValue()

                            // Ranges below the allowed min are rejected with a message.
                            if (numberPicker.getValue() >= tdcDiffToTempDiff(isCelsius, min)) {
                                Context context = getActivity();
                                CookActivity cookActivity = (CookActivity) context;
                                // the device id is the number in the fragment tag
                                int deviceId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                                // The switch is read from the dialog itself, because the view
                                // captured at creation may not be the one on screen.
                                SwitchCompat pitAlarmSwitch = DeviceSetPitAlarmDialogFragment.this.getDialog().findViewById(R.id.switch_pit_alarm);
                                int en = pitAlarmSwitch.isChecked() ? 1 : 0;
                                // Back to tenths and clamped: 54 F is 30 C, which is 300.
                                int rangeTdc = tempDiffToTdcDiff(isCelsius, numberPicker.getValue());
                                rangeTdc = (rangeTdc > max) ? max : rangeTdc; // enforce max
                                rangeTdc = (rangeTdc < min) ? min : rangeTdc; // enforce min
                                Log.d(LOG_TAG, "deviceId: " + deviceId + " en: " + en + " rangeTdc: " + rangeTdc);
                                cookActivity.mFbMqtt.deviceSetPitAlarm(deviceId, en, rangeTdc);
                                dialog.dismiss();
                                // The progress dialog waits for the pit_alarm echo to close it.
                                CookActivity.putDialog(context, inflater, "Pit Alarm");
                            } else {
                                Snackbar.make(view, getString(R.string.snackbar_pit_alarm_out_of_range_error), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

            return alertDialog;
        }
    }

    public static class AddNoteDialogFragment extends DialogFragment {

        /**
         * A note id of 0 opens the dialog to add a note, and any other id edits that note.
         */
        public static AddNoteDialogFragment newInstance(int noteID) {
            AddNoteDialogFragment fragmentDialog = new AddNoteDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", noteID);
            fragmentDialog.setArguments(args);
            return fragmentDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();

            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_add_note, null);
            final TextInputEditText NoteEditText = view.findViewById(R.id.edit_text_add_note);

            final Integer noteID;
            noteID = getArguments().getInt("id");

            if (noteID == 0) {
                // AddNote
                builder.setView(view).setTitle("Add Note").setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    // Sends the note text for the current cook. The addNote reply reloads the note
                    // list.
                    public void onClick(DialogInterface dialog, int id) {
                        if (NoteEditText.getText() != null) {
                            ((CookActivity) getActivity()).mFbMqtt.addNote(((CookActivity) getActivity()).mCookData.getId(), MyUtilities.spannedToString(NoteEditText.getText()));
                        }
                    }
                })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
            } else {
                // EditNote
                for (int i = 0; i < ((CookActivity) getActivity()).mNotes.size(); i++) {
                    // Looks for the note with this id. If none matches, the dialog gets no view,
                    // title or buttons.
                    if (((CookActivity) getActivity()).mNotes.get(i).id.equals(noteID)) {
                        NoteEditText.setText(MyUtilities.stringToSpanned(((CookActivity) getActivity()).mNotes.get(i).note));
                        builder.setView(view).setTitle("Edit Note").setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (NoteEditText.getText() != null) {
                                    ((CookActivity) getActivity()).mFbMqtt.editNote(noteID, MyUtilities.spannedToString(NoteEditText.getText()));
                                }
                            }
                        })
                                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                    }
                }
            }
            return builder.create();
        }
    }

    public static class CookUpdateDialogFragment extends DialogFragment {

        /**
         * title is the dialog heading and cookTitle the subtitle text. noCookTitle tells the
         * dialog to leave the title field empty.
         */
        public static CookUpdateDialogFragment newInstance(String title, String cookTitle, String notes, boolean noCookTitle, boolean privacy) {
            CookUpdateDialogFragment fragmentDialog = new CookUpdateDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("cookTitle", cookTitle);
            args.putString("notes", notes);
            args.putBoolean("noCookTitle", noCookTitle);
            args.putBoolean("privacy", privacy);
            fragmentDialog.setArguments(args);
            return fragmentDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_cook_update, null);
            TextInputEditText SessionTitleEditText = view.findViewById(R.id.edit_text_cook_title);

            String cookTitle = getArguments().getString("cookTitle");
            // When there is no title, the subtitle holds the id fallback, so it is kept out of the
            // edit field.
            if (cookTitle != null && !getArguments().getBoolean("noCookTitle")) {
                SessionTitleEditText.setText(MyUtilities.stringToSpanned(cookTitle));
            }

            boolean privacy = getArguments().getBoolean("privacy");

            SwitchCompat privacySwitch = view.findViewById(R.id.switch_privacy);
            privacySwitch.setChecked(privacy);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view).setTitle(getArguments().getString("title")).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                // The cook id is the digits at the end of the tag, so "CookUpdateDialog123" gives
                // 123.
                public void onClick(DialogInterface dialog, int id) {
                    // the cook id is the number in the fragment tag
                    int cookId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                    EditText sessionTitle = CookUpdateDialogFragment.this.getDialog().findViewById(R.id.edit_text_cook_title);
                    // An empty field is sent as an empty title.
                    String cookTitle = sessionTitle.getText().toString();
                    SwitchCompat privacySwitch = CookUpdateDialogFragment.this.getDialog().findViewById(R.id.switch_privacy);
                    boolean privacy = privacySwitch.isChecked();
                    Log.d(LOG_TAG, "cookId: " + cookId + " cookTitle: " + cookTitle + " privacy: " + privacy);
                    ((CookActivity) getActivity()).mFbMqtt.cookUpdateTitleAndPrivacy(cookId, cookTitle, privacy);
                }
            })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            return builder.create();
        }
    }

  /**
   * An inner class, so it reads the activity's mCookData, mLineChart, mTimeFormatter and mProbes
   * directly.
   */
  public class MyMarkerView extends MarkerView {
    private MPPointF mOffset;
    private int mDatumIndex;
    private int mSec;

    /**
     * Field initializers run after the MarkerView constructor has inflated the layout, so these
     * lookups find the marker's own views.
     */
    private LinearLayout mLinearLayout = findViewById(R.id.marker_linear_layout);
    private FrameLayout mSetTempImageStart = findViewById(R.id.marker_set_temp_image_start);
    private FrameLayout mSetTempImageEnd = findViewById(R.id.marker_set_temp_image_end);
    private FrameLayout mPitTempImageStart = findViewById(R.id.marker_pit_temp_image_start);
    private FrameLayout mPitTempImageEnd = findViewById(R.id.marker_pit_temp_image_end);
    private FrameLayout mFanOutputImageStart = findViewById(R.id.marker_fan_output_image_start);
    private FrameLayout mFanOutputImageEnd = findViewById(R.id.marker_fan_output_image_end);
    private FrameLayout mMeatTemp1ImageStart = findViewById(R.id.marker_meat_temp_1_image_start);
    private FrameLayout mMeatTemp1ImageEnd = findViewById(R.id.marker_meat_temp_1_image_end);
    private FrameLayout mMeatTemp2ImageStart = findViewById(R.id.marker_meat_temp_2_image_start);
    private FrameLayout mMeatTemp2ImageEnd = findViewById(R.id.marker_meat_temp_2_image_end);
    private FrameLayout mMeatTemp3ImageStart = findViewById(R.id.marker_meat_temp_3_image_start);
    private FrameLayout mMeatTemp3ImageEnd = findViewById(R.id.marker_meat_temp_3_image_end);
    private TextView mTimeTextView = findViewById(R.id.marker_time);
    private TextView mSetTempTextView = findViewById(R.id.marker_set_temp_temp);
    private TextView mPitTempTextView = findViewById(R.id.marker_pit_temp_temp);
    private TextView mFanOutputTextView = findViewById(R.id.marker_fan_output_percent);
    private TextView mMeatTemp1TextView = findViewById(R.id.marker_meat_temp_1_temp);
    private TextView mMeatTemp2TextView = findViewById(R.id.marker_meat_temp_2_temp);
    private TextView mMeatTemp3TextView = findViewById(R.id.marker_meat_temp_3_temp);

    /**
     * getString resolves to the enclosing activity, because the marker view has no such method of
     * its own.
     */
    private String mResourceStringTemp = getString(R.string.cook_card_temp);
    private String mResourceStringPercent = getString(R.string.cook_card_percent);
    private String mResourceStringNoTemp = getString(R.string.cook_card_no_temp);

    public MyMarkerView(Context context, int layoutResource) {
      super(context, layoutResource);

      // With one probe the second and third meat rows are hidden, matching the cards.
      if (mProbes == 1) {
        findViewById(R.id.marker_meat_temp_2).setVisibility(View.GONE);
        findViewById(R.id.marker_meat_temp_3).setVisibility(View.GONE);
      }
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
      if (!mCookData.getData().isEmpty()) {
        mSec = (int) entry.getX();

        Integer startingSeconds = mCookData.getData().get(0).getSec();
        boolean found = false;
        for (int i = 0; i < mCookData.getData().size() && !found; i++) {
          if (mCookData.getData().get(i).getSec() - startingSeconds == mSec) {
            mDatumIndex = i;
            found = true;
          }
        }

        CookData.Datum thisDatum = mCookData.getData().get(mDatumIndex);

        // Time shown is the first reading's epoch second plus the x offset, in the device zone.
        mZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(mSec + startingSeconds), ZoneId.systemDefault());
        String strTime = mTimeFormatter.format(mZonedDateTime);
        int outTempSet = tdcToTemp(mCelsius, thisDatum.getSetTemp());
        int outTempPit = tdcToTemp(mCelsius, thisDatum.getPitTemp());
        int outTempMeat1 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(0));
        int outTempMeat2 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(1));
        int outTempMeat3 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(2));

        mTimeTextView.setText(strTime);
        mSetTempTextView.setText(String.format(mResourceStringTemp, String.valueOf(outTempSet)));
        mPitTempTextView.setText(String.format(outTempPit <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempPit)));
        mFanOutputTextView.setText(String.format(mResourceStringPercent, String.valueOf(processDc(thisDatum.getFanDc()))));
        mMeatTemp1TextView.setText(String.format(outTempMeat1 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat1)));
        mMeatTemp2TextView.setText(String.format(outTempMeat2 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat2)));
        mMeatTemp3TextView.setText(String.format(outTempMeat3 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat3)));

        // An x offset of 0 means the box grows to the right of the point, so the text aligns to
        // the start with the colour keys on the start side. Otherwise everything is mirrored.
        if (getOffset().getX() == 0) {
          mLinearLayout.setGravity(Gravity.START);

          mSetTempImageStart.setVisibility(View.VISIBLE);
          mSetTempImageEnd.setVisibility(View.GONE);
          mPitTempImageStart.setVisibility(View.VISIBLE);
          mPitTempImageEnd.setVisibility(View.GONE);
          mFanOutputImageStart.setVisibility(View.VISIBLE);
          mFanOutputImageEnd.setVisibility(View.GONE);
          mMeatTemp1ImageStart.setVisibility(View.VISIBLE);
          mMeatTemp1ImageEnd.setVisibility(View.GONE);
          mMeatTemp2ImageStart.setVisibility(View.VISIBLE);
          mMeatTemp2ImageEnd.setVisibility(View.GONE);
          mMeatTemp3ImageStart.setVisibility(View.VISIBLE);
          mMeatTemp3ImageEnd.setVisibility(View.GONE);
        } else {
          mLinearLayout.setGravity(Gravity.END);

          mSetTempImageStart.setVisibility(View.GONE);
          mSetTempImageEnd.setVisibility(View.VISIBLE);
          mPitTempImageStart.setVisibility(View.GONE);
          mPitTempImageEnd.setVisibility(View.VISIBLE);
          mFanOutputImageStart.setVisibility(View.GONE);
          mFanOutputImageEnd.setVisibility(View.VISIBLE);
          mMeatTemp1ImageStart.setVisibility(View.GONE);
          mMeatTemp1ImageEnd.setVisibility(View.VISIBLE);
          mMeatTemp2ImageStart.setVisibility(View.GONE);
          mMeatTemp2ImageEnd.setVisibility(View.VISIBLE);
          mMeatTemp3ImageStart.setVisibility(View.GONE);
          mMeatTemp3ImageEnd.setVisibility(View.VISIBLE);
        }
      }

      // The base class still runs, so MarkerView keeps its own refresh behaviour.
      super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
      // The threshold is the middle of the visible x range. With 0 to 3600 visible it is 1800.
      float highestVisibleX = mLineChart.getHighestVisibleX();
      float visibleXRange = mLineChart.getVisibleXRange();
      float threshold = highestVisibleX - visibleXRange / 2;

      // Points in the left half put the box to their right, and points in the right half put it to
      // their left. In both cases it sits one box height above the point.
      if (mSec < threshold) {
        mOffset = new MPPointF(0f, -getHeight());
      } else {
        mOffset = new MPPointF(-getWidth(), -getHeight());
      }

      return mOffset;
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
      // The marker is always drawn just above the top of the chart, so posY is not used.
      float shiftX = posX + getOffset().getX();
      // The box is drawn 4 dp above the chart's top edge, whatever the point's height.
      float shiftY = (0 - MyUtilities.dpToPx(getContext(), 4));

      canvas.translate(shiftX, shiftY);
      // The canvas is shifted, the view drawn at the new origin and the shift undone, so the
      // chart's later drawing is not moved.
      draw(canvas);
      canvas.translate(-shiftX, -shiftY);
    }
  }

  /**
   * Thermometer marker with four temperature rows and no set temp or fan. It uses the same lookup
   * and placement rules as MyMarkerView.
   */
  public class FbtMarkerView extends MarkerView {
    private MPPointF mOffset;
    private int mDatumIndex;
    private int mSec;

    private LinearLayout mLinearLayout = findViewById(R.id.marker_fbt);
    private FrameLayout mTemp1ImageStart = findViewById(R.id.marker_temp1_image_start);
    private FrameLayout mTemp1ImageEnd = findViewById(R.id.marker_temp1_image_end);
    private FrameLayout mTemp2ImageStart = findViewById(R.id.marker_temp2_image_start);
    private FrameLayout mTemp2ImageEnd = findViewById(R.id.marker_temp2_image_end);
    private FrameLayout mTemp3ImageStart = findViewById(R.id.marker_temp3_image_start);
    private FrameLayout mTemp3ImageEnd = findViewById(R.id.marker_temp3_image_end);
    private FrameLayout mTemp4ImageStart = findViewById(R.id.marker_temp4_image_start);
    private FrameLayout mTemp4ImageEnd = findViewById(R.id.marker_temp4_image_end);
    private TextView mTimeTextView = findViewById(R.id.marker_time_fbt);
    private TextView mTemp1TextView = findViewById(R.id.marker_temp1);
    private TextView mTemp2TextView = findViewById(R.id.marker_temp2);
    private TextView mTemp3TextView = findViewById(R.id.marker_temp3);
    private TextView mTemp4TextView = findViewById(R.id.marker_temp4);

    private String mResourceStringTemp = getString(R.string.cook_card_temp);
    private String mResourceStringNoTemp = getString(R.string.cook_card_no_temp);

    /**
     * No rows are hidden here, because a thermometer always shows all four temperatures.
     */
    public FbtMarkerView(Context context, int layoutResource) {
      super(context, layoutResource);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
      if (!mCookData.getData().isEmpty()) {
        mSec = (int) entry.getX();

        Integer startingSeconds = mCookData.getData().get(0).getSec();
        boolean found = false;
        for (int i = 0; i < mCookData.getData().size() && !found; i++) {
          if (mCookData.getData().get(i).getSec() - startingSeconds == mSec) {
            mDatumIndex = i;
            found = true;
          }
        }

        CookData.Datum thisDatum = mCookData.getData().get(mDatumIndex);

        mZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(mSec + startingSeconds), ZoneId.systemDefault());
        String strTime = mTimeFormatter.format(mZonedDateTime);
        int outTempPit = tdcToTemp(mCelsius, thisDatum.getPitTemp());
        int outTempMeat1 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(0));
        int outTempMeat2 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(1));
        int outTempMeat3 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(2));

        mTimeTextView.setText(strTime);
        // Slot 0, the pit field of the reading, is shown as Temp 1, and the three meat fields as
        // Temps 2 to 4.
        mTemp1TextView.setText(String.format(outTempPit <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempPit)));
        mTemp2TextView.setText(String.format(outTempMeat1 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat1)));
        mTemp3TextView.setText(String.format(outTempMeat2 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat2)));
        mTemp4TextView.setText(String.format(outTempMeat3 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat3)));

        // Same mirroring rule as MyMarkerView: an offset of 0 puts the box and keys on the start
        // side.
        if (getOffset().getX() == 0) {
          mLinearLayout.setGravity(Gravity.START);

          mTemp1ImageStart.setVisibility(View.VISIBLE);
          mTemp2ImageStart.setVisibility(View.VISIBLE);
          mTemp3ImageStart.setVisibility(View.VISIBLE);
          mTemp4ImageStart.setVisibility(View.VISIBLE);
          mTemp1ImageEnd.setVisibility(View.GONE);
          mTemp2ImageEnd.setVisibility(View.GONE);
          mTemp3ImageEnd.setVisibility(View.GONE);
          mTemp4ImageEnd.setVisibility(View.GONE);
        } else {
          mLinearLayout.setGravity(Gravity.END);

          mTemp1ImageStart.setVisibility(View.GONE);
          mTemp2ImageStart.setVisibility(View.GONE);
          mTemp3ImageStart.setVisibility(View.GONE);
          mTemp4ImageStart.setVisibility(View.GONE);
          mTemp1ImageEnd.setVisibility(View.VISIBLE);
          mTemp2ImageEnd.setVisibility(View.VISIBLE);
          mTemp3ImageEnd.setVisibility(View.VISIBLE);
          mTemp4ImageEnd.setVisibility(View.VISIBLE);
        }
      }

      super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
      // The box flips sides at the middle of the visible x range, as in MyMarkerView.
      float highestVisibleX = mLineChart.getHighestVisibleX();
      float visibleXRange = mLineChart.getVisibleXRange();
      float threshold = highestVisibleX - visibleXRange / 2;

      if (mSec < threshold) {
        mOffset = new MPPointF(0f, -getHeight());
      } else {
        mOffset = new MPPointF(-getWidth(), -getHeight());
      }

      return mOffset;
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
      // The marker is always drawn just above the top of the chart, so posY is not used.
      float shiftX = posX + getOffset().getX();
      // Draws the box 4 dp above the chart's top edge, ignoring the point's y position.
      float shiftY = (0 - MyUtilities.dpToPx(getContext(), 4));

      canvas.translate(shiftX, shiftY);
      // The shift is undone after drawing so the chart's canvas is left as it was found.
      draw(canvas);
      canvas.translate(-shiftX, -shiftY);
    }
  }
}
