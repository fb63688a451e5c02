package com.melvivan.flameboss;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CookActivity extends AppCompatActivity {

    private static boolean mProbeNameFocused = false;
    private CookData mCookData;
    private ControllersInformation.Config mConfig = new ControllersInformation.Config();
    private boolean mCelsius;
    private Integer mMinSetTempTdc;
    private Integer mMaxSetTempTdc;
    public boolean FBT = false;
    private FrameLayout mCookContent;
    private Button mEditButton;
    private Button mEndButton;
    private Button mMeatAlarm1Button;
    private Button mMeatAlarm2Button;
    private Button mMeatAlarm3Button;
    private Button mPitAlarmButton;
    private Button mSetTempButton;
    private Button mAddNoteButton;
    private static String connectMode;
    private ArrayList<String> mDefaultProbeNames = new ArrayList<>(
            Arrays.asList("Pit Temp", "Meat Temp 1", "Meat Temp 2", "Meat Temp 3"));

    private EditText mCardPitTempTitle;
    private EditText mCardMeatTemp1Title;
    private EditText mCardMeatTemp2Title;
    private EditText mCardMeatTemp3Title;

    public FbMqtt mFbMqtt;


    private void setUpButtons (){
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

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

                                mFbMqtt.deviceEndCook(mCookData.getDeviceId());
                                Snackbar.make(view, "Cook Ended", Snackbar.LENGTH_LONG)
                                        .show();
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
                String name = mCookData.getProbeName(0);
                if ((name == null) || (name.equals(""))) {
                    name = mDefaultProbeNames.get(0);
                }
                if (FBT) {
                    int alarmMin = mConfig.getMeatAlarmMinTdc0() != null ? mConfig.getMeatAlarmMinTdc0() : 0;
                    int alarmMax = mConfig.getMeatAlarmMaxTdc0() != null ? mConfig.getMeatAlarmMaxTdc0() : 0;
                    int alarmEn = mConfig.getFbtMeatAlarmActions0() != null? mConfig.getFbtMeatAlarmActions0() : 0;
                    DialogFragment fragment = FBTSetMeatAlarmDialogFragment.newInstance(0, mCookData.getId(), name, alarmMin, alarmMax,
                            mMinSetTempTdc, mMaxSetTempTdc, mCelsius, alarmEn);
                    fragment.show(getSupportFragmentManager(), "FBTSetPitAlarmDialog" + mCookData.getDeviceId());
                } else {
                    DialogFragment fragment = DeviceSetPitAlarmDialogFragment.newInstance(name + " Alarm", 83, 255,
                            mCelsius, mConfig.getPitAlarmEn(), mConfig.getPitAlarmRangeTdc());
                    fragment.show(getSupportFragmentManager(), "DeviceSetPitAlarmDialog" + mCookData.getDeviceId());
                }
            }
        });

        mSetTempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                if (FBT){
                    int alarmMin = mConfig.getMeatAlarmMinTdc1() != null ? mConfig.getMeatAlarmMinTdc1() : 0;
                    int alarmMax = mConfig.getMeatAlarmMaxTdc1() != null? mConfig.getMeatAlarmMaxTdc1() : 0;
                    int alarmEn = mConfig.getFbtMeatAlarmActions1() != null? mConfig.getFbtMeatAlarmActions1() : 0;
                    DialogFragment fragment = FBTSetMeatAlarmDialogFragment.newInstance(1, mCookData.getId(), name,
                            alarmMin, alarmMax, mMinSetTempTdc, mMaxSetTempTdc, mCelsius, alarmEn);
                    fragment.show(getSupportFragmentManager(), "FBTSetPitAlarmDialog" + mCookData.getDeviceId());
                } else {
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
                AddNoteDialogFragment fragment = AddNoteDialogFragment.newInstance(0);
                fragment.show(getSupportFragmentManager(), "AddNoteDialog");
            }
        });
        if (connectMode.equals("Cloud Connect")) {
            mCardPitTempTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    String name = mCardPitTempTitle.getText().toString();
                    List<String> probeNames = mCookData.getProbeNames();
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (probeNameEmpty(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_nonempty), 0).show();
                            resetProbeName(0);
                        } else if (invalidProbeNameFormat(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_format), 0).show();
                            resetProbeName(0);
                        } else { // name okay
                            mFbMqtt.cookUpdateProbeNames(mCookData.getId(), name, probeNames.get(1), probeNames.get(2), probeNames.get(3));
                            mCookData.setProbeName(0, name);
                            mCardPitTempTitle.setText(name.toUpperCase());
                        }

                        // Clean up
                        mCardPitTempTitle.clearFocus();
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide the keyboard
                        setData();
                        return true;
                    }
                    return false;
                }
            });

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

                    String name = mCardMeatTemp1Title.getText().toString();
                    List<String> probeNames = mCookData.getProbeNames();
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (probeNameEmpty(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_nonempty), 0).show();
                            resetProbeName(1);
                        } else if (invalidProbeNameFormat(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_format), 0).show();
                            resetProbeName(1);
                        } else { // name okay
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

                    String name = mCardMeatTemp2Title.getText().toString();
                    List<String> probeNames = mCookData.getProbeNames();
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (probeNameEmpty(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_nonempty), 0).show();
                            resetProbeName(2);
                        } else if (invalidProbeNameFormat(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_format), 0).show();
                            resetProbeName(2);
                        } else { // name okay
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

                    String name = mCardMeatTemp3Title.getText().toString();
                    List<String> probeNames = mCookData.getProbeNames();
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (probeNameEmpty(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_nonempty), 0).show();
                            resetProbeName(3);
                        } else if (invalidProbeNameFormat(name)) {
                            Snackbar.make(mCookContent, getString(R.string.snackbar_set_probe_name_format), 0).show();
                            resetProbeName(3);
                        } else { // name okay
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

}
