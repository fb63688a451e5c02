package com.melvivan.flameboss;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import java.util.ArrayList;
import java.util.Scanner;

public class CookActivity extends AppCompatActivity {

    private static final String LOG_TAG = FbMqtt.class.getSimpleName();

    public FbMqtt mFbMqtt;

    private CookData mCookData;
    private ArrayList<ServerResponse.Note> mNotes;

    public static class DeviceSetSetTempDialogFragment extends DialogFragment {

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
            final boolean isNegative = minTemp < 0;

            int tempTdc = tdcToTemp(isCelsius, getArguments().getInt("tempTdc"));

            final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker_set_temp);
            numberPicker.setMinValue(0);
            if (isNegative) {
                // negative min temp, so set min as 0 and use formatter to set range
                numberPicker.setMaxValue((maxTemp - minTemp));
                numberPicker.setValue(tempTdc - minTemp);
                numberPicker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        int value = i + minTemp;
                        return Integer.toString(value);
                    }
                });
            } else {
                numberPicker.setMaxValue(maxTemp);
                numberPicker.setValue(tempTdc);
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

            final TextView text = (TextView) view.findViewById(R.id.text);
            final String tempUnit = isCelsius ? "C" : "F";
            text.setText(String.format(getString(R.string.dialog_device_set_set_temp_text),
                    String.valueOf(minTemp), tempUnit, String.valueOf(maxTemp)));

            if (isNegative) {
                // hide the keyboard and block text entry in the number picker
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
                                temp = numberPicker.getValue() + minTemp;
                            } else {
                                temp = numberPicker.getValue();
                            }

                            if (temp >= minTemp) {
                                Context context = getActivity();
                                CookActivity pintoActivity = (CookActivity) context;
                                // the device id is the number in the fragment tag
                                int deviceId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                                int tempTdc = tempToTdc(isCelsius, temp);
                                tempTdc = (tempTdc > maxTempTdc) ? maxTempTdc : tempTdc; // enforce max
                                tempTdc = (tempTdc < minTempTdc) ? minTempTdc : tempTdc; // enforce min
                                Log.d(LOG_TAG, "deviceId: " + deviceId + " tempTdc: " + tempTdc);
                                pintoActivity.mFbMqtt.deviceSetSetTemp(deviceId, tempTdc);
                                dialog.dismiss();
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

            SwitchCompat switchAlarmOnOff = (SwitchCompat) view.findViewById(R.id.switch_pit_alarm);
            switchAlarmOnOff.setChecked(enabled == 1);

            final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker_pit_alarm);
            numberPicker.setMinValue(0);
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

            final TextView text = (TextView) view.findViewById(R.id.text);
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

                            if (numberPicker.getValue() >= tdcDiffToTempDiff(isCelsius, min)) {
                                Context context = getActivity();
                                CookActivity pintoActivity = (CookActivity) context;
                                // the device id is the number in the fragment tag
                                int deviceId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                                SwitchCompat pitAlarmSwitch = (SwitchCompat) DeviceSetPitAlarmDialogFragment.this.getDialog().findViewById(R.id.switch_pit_alarm);
                                int en = pitAlarmSwitch.isChecked() ? 1 : 0;
                                int rangeTdc = tempDiffToTdcDiff(isCelsius, numberPicker.getValue());
                                rangeTdc = (rangeTdc > max) ? max : rangeTdc; // enforce max
                                rangeTdc = (rangeTdc < min) ? min : rangeTdc; // enforce min
                                Log.d(LOG_TAG, "deviceId: " + deviceId + " en: " + en + " rangeTdc: " + rangeTdc);
                                pintoActivity.mFbMqtt.deviceSetPitAlarm(deviceId, en, rangeTdc);
                                dialog.dismiss();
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
            final TextInputEditText NoteEditText = (TextInputEditText) view.findViewById(R.id.edit_text_add_note);

            final Integer noteID;
            noteID = getArguments().getInt("id");

            if (noteID == 0) {
                // AddNote
                builder.setView(view).setTitle("Add Note").setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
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
            TextInputEditText SessionTitleEditText = (TextInputEditText) view.findViewById(R.id.edit_text_cook_title);

            String cookTitle = getArguments().getString("cookTitle");
            if (cookTitle != null && !getArguments().getBoolean("noCookTitle")) {
                SessionTitleEditText.setText(MyUtilities.stringToSpanned(cookTitle));
            }

            boolean privacy = getArguments().getBoolean("privacy");

            SwitchCompat privacySwitch = (SwitchCompat) view.findViewById(R.id.switch_privacy);
            privacySwitch.setChecked(privacy);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view).setTitle(getArguments().getString("title")).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // the cook id is the number in the fragment tag
                    int cookId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                    EditText sessionTitle = (EditText) CookUpdateDialogFragment.this.getDialog().findViewById(R.id.edit_text_cook_title);
                    String cookTitle = sessionTitle.getText().toString();
                    SwitchCompat privacySwitch = (SwitchCompat) CookUpdateDialogFragment.this.getDialog().findViewById(R.id.switch_privacy);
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
}
