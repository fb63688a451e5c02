package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.snackbar.Snackbar;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class CookActivity extends AppCompatActivity {

    // mqtt
    public FbMqtt mFbMqtt;
    private static final String LOG_TAG = FbMqtt.class.getSimpleName();

    // alert dialog for progress bars
    private AlertDialog progressDialog;
    private String progressDialogType;
    private Timer progressTimeoutTimer;

    private static String connectMode;

    // -------------------------------------------------------------------------
    // MEAT ALARMS
    //--------------------------------------------------------------------------

    public static class FBTSetMeatAlarmDialogFragment extends DialogFragment {

        public static FBTSetMeatAlarmDialogFragment newInstance(int index, int cookId, String probeName, int setMin, int setMax, int min, int max, boolean tempUnits, int mode) {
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
            args.putBoolean("celsius", tempUnits);
            args.putInt("mode", mode);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.dialog_fbt_set_meat_alarm, null);

            int mode = getArguments().getInt("mode");
            boolean celsius = getArguments().getBoolean("celsius");
            int setMax = getArguments().getInt("setMax");
            int setMin = getArguments().getInt("setMin");
            int max = getArguments().getInt("max");
            int min = getArguments().getInt("min");
            String probeName = getArguments().getString("probeName");
            String title = probeName + " " + getString(R.string.button_alarm);

            final TextView alarmEnabled = (TextView) dialogView.findViewById(R.id.fbt_alarm_enabled);
            final TextView rangeMsgView = (TextView) dialogView.findViewById(R.id.range_msg);
            String rangeMsg = String.format(getString(R.string.range_msg), String.valueOf(tdcToTemp(celsius, min)), getString(celsius ? R.string.deg_c : R.string.deg_f), String.valueOf(tdcToTemp(celsius, max)));
            final EditText minEditText = (EditText) dialogView.findViewById(R.id.min_et);
            final EditText maxEditText = (EditText) dialogView.findViewById(R.id.max_et);
            final SwitchCompat meatAlarm1 = (SwitchCompat) dialogView.findViewById(R.id.switch_fbt_meat_alarm_1);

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

                    final Button positiveButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String minString = minEditText.getText().toString();
                            String maxString = maxEditText.getText().toString();

                            Log.w(LOG_TAG, "min: " + minString + "; max: " + maxString);

                            // Empty fields cannot be parsed
                            if (minString.isEmpty() || maxString.isEmpty()) {
                                Snackbar.make(dialogView, rangeMsg, Snackbar.LENGTH_LONG).show();
                                return;
                            }

                            if (Integer.valueOf(minString) >= tdcToTemp(celsius, min) && Integer.valueOf(maxString) <= tdcToTemp(celsius, max)) {
                                // Valid Input. Update Cook Session

                                final Context context = FBTSetMeatAlarmDialogFragment.this.getActivity(); // Context
                                final CookActivity cookActivity = (CookActivity) context;

                                int deviceId = new Scanner(FBTSetMeatAlarmDialogFragment.this.getTag()).useDelimiter("[^0-9]+").nextInt();

                                SwitchCompat switchCompat = (SwitchCompat) FBTSetMeatAlarmDialogFragment.this.getDialog().findViewById(R.id.switch_fbt_meat_alarm_1);
                                int switchNotice = switchCompat.isChecked() ? 1 : 0;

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
                                cookActivity.progressDialog = progressDialogBuilder.create();
                                cookActivity.progressDialogType = "Meat Alarm";

                                cookActivity.progressTimeoutTimer = new Timer();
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

        public static DeviceSetMeatAlarmDialogFragment newInstance(int index, int cookId, String probeName, int min, int max, boolean tempUnits, int mode, int tempTdc, int warmTdc, String extras) {
            DeviceSetMeatAlarmDialogFragment f = new DeviceSetMeatAlarmDialogFragment();

            // Supply index input as an argument
            Bundle args = new Bundle();
            args.putInt("index", index);
            args.putInt("cookId", cookId);
            args.putString("probeName", probeName);
            args.putInt("min", min);
            args.putInt("max", max);
            args.putBoolean("celsius", tempUnits);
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

            final SwitchCompat meatAlarm1 = (SwitchCompat) dialogView.findViewById(R.id.switch_meat_alarm_1);

            meatAlarm1.setChecked(mode == 1 || mode == 2);

            final SwitchCompat meatAlarm2 = (SwitchCompat) dialogView.findViewById(R.id.switch_meat_alarm_2);

            meatAlarm2.setChecked(mode == 2);

            meatAlarm2.setEnabled(meatAlarm1.isChecked());

            final NumberPicker number_picker_meat_alarm_1 = dialogView.findViewById(R.id.number_picker_meat_alarm_1);
            number_picker_meat_alarm_1.setMinValue(0);
            number_picker_meat_alarm_1.setMaxValue(tdcToTemp(celsius, (float) max));
            number_picker_meat_alarm_1.setValue(tdcToTemp(celsius, tempTdc)); // SET INITIAL VALUE

            final NumberPicker number_picker_meat_alarm_2 = dialogView.findViewById(R.id.number_picker_meat_alarm_2);
            number_picker_meat_alarm_2.setMinValue(0);
            number_picker_meat_alarm_2.setMaxValue(tdcToTemp(celsius, (float) max));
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

            setNumberPickerColor(number_picker_meat_alarm_1, ContextCompat.getColor(getContext(), R.color.colorAccent));
            setNumberPickerColor(number_picker_meat_alarm_2, ContextCompat.getColor(getContext(), R.color.colorAccent));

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

            alertDialog.setContentView(R.layout.dialog_device_set_meat_alarm);

            TextView meatAlarmRangeWarning = (TextView) dialogView.findViewById(R.id.meat_alarm_range_warning);

            String c_f;

            if (celsius)
                c_f = "C";
            else
                c_f = "F";

            meatAlarmRangeWarning.setText(String.format(getString(R.string.dialog_device_set_meat_alarm_warning), String.valueOf(tdcToTemp(celsius, min)), c_f, String.valueOf(tdcToTemp(celsius, (float) max))));

            // ---------------------------------------------------------------------------------------

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {

                    final Button positiveButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // To fix blank fields
                            number_picker_meat_alarm_1.clearFocus();
                            number_picker_meat_alarm_2.clearFocus();

                            if (number_picker_meat_alarm_1.getValue() >= tdcToTemp(celsius, min) && number_picker_meat_alarm_2.getValue() >= tdcToTemp(celsius, min)) {
                                // Valid Input. Update Cook Session

                                final Context context = DeviceSetMeatAlarmDialogFragment.this.getActivity(); // Context
                                final CookActivity cookActivity = (CookActivity) context;

                                int deviceId = new Scanner(DeviceSetMeatAlarmDialogFragment.this.getTag()).useDelimiter("[^0-9]+").nextInt();

                                SwitchCompat switchCompat1 = (SwitchCompat) DeviceSetMeatAlarmDialogFragment.this.getDialog().findViewById(R.id.switch_meat_alarm_1);
                                int switchNotice = switchCompat1.isChecked() ? 1 : 0;

                                SwitchCompat switchCompat2 = (SwitchCompat) DeviceSetMeatAlarmDialogFragment.this.getDialog().findViewById(R.id.switch_meat_alarm_2);
                                int switchKeepWarm = switchCompat2.isChecked() ? 1 : 0;

                                String complexSwitchState = switchNotice + "-" + switchKeepWarm;
                                int newMode = 0;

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
                                cookActivity.mFbMqtt.deviceSetMeatAlarm(deviceId, index, mode, tempTdc, warmTdc);

                                dialog.dismiss();

                                // Change probe alert settings only if the settings were changed (i.e. new mode, new temp, or new warm temp)
                                if (newMode != mode || setTempTdc != tempTdc || setWarmTdc != warmTdc) {
                                    // SHOW PROGRESS DIALOG
                                    AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(context);
                                    View progressView = inflater.inflate(R.layout.my_progress_bar, null);

                                    progressDialogBuilder.setTitle("Updating Meat Alarm Settings...");
                                    progressDialogBuilder.setView(progressView);
                                    progressDialogBuilder.setCancelable(false);
                                    cookActivity.progressDialog = progressDialogBuilder.create();
                                    cookActivity.progressDialogType = "Meat Alarm";

                                    cookActivity.progressTimeoutTimer = new Timer();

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

}
