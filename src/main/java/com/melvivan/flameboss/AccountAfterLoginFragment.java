/*
 * Shows the signed-in account screen: it fills labels from the hosting MainActivity's
 * mAccountInformation and mPassword, and wires buttons and a switch that open small dialog
 * fragments or pass a new value straight to the activity's mFbMqtt update calls. View references
 * are found through the activity, so onViewCreated must run before init, which sets every label
 * and listener in one pass. The public set...View methods read only from mAccountInformation, so
 * each can be called again to redraw one section after the account data changes. Most dialog
 * fragments carry their inputs in an argument Bundle and, on OK, read their fields and call one
 * mFbMqtt update method; the connect-modes dialog instead stores a switch value in shared
 * preferences.
 */
package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

public class AccountAfterLoginFragment extends Fragment{
    /**
     * Filled in onViewCreated and read by the show/hide methods, so those methods fail with a null
     * reference if called before the view exists.
     */
    TextView server;
    CardView serverCard;
    TextView version;
    CardView versionCard;

    /**
     * Takes no arguments, so nothing is put into a Bundle; all shown data comes from the activity
     * when init runs.
     */
    public static AccountAfterLoginFragment newInstance() {
        return new AccountAfterLoginFragment();
    }

    public AccountAfterLoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_after_login, container, false);

        // A global skin flag overrides the layout's background colour on the root view only; child
        // views keep their own colours.
        if (FbUI.BGEskin) {
            view.setBackgroundColor(getResources().getColor(R.color.bge_background));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looks views up through the activity rather than the passed view, which works because
        // this fragment's view is attached to the activity's hierarchy by the time onViewCreated
        // runs.
        versionCard = getActivity().findViewById(R.id.account_after_login_card_version);
        serverCard = getActivity().findViewById(R.id.account_after_login_card_server);
        server = getActivity().findViewById(R.id.account_after_login_server);
        version = getActivity().findViewById(R.id.account_after_login_version);
    }

    /**
     * Must run after onViewCreated, since showVersionView and showServerView use the fields cached
     * there, and only while the fragment is attached, because every step casts getActivity() to
     * MainActivity and finds views through it.
     */
    public void init() {
        TextView usernameText = getActivity().findViewById(R.id.account_after_login_username);
        usernameText.setText(((MainActivity)getActivity()).mAccountInformation.getUsername());

        // The password row shows a mask built from the in-memory mPassword, not from
        // mAccountInformation.
        setPasswordView();

        Button buttonPassword = getActivity().findViewById(R.id.button_password);
        buttonPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title = getString(R.string.dialog_user_update_password_title);
                DialogFragment dialog = UserUpdatePasswordDialogFragment.newInstance(title);
                dialog.show(getActivity().getSupportFragmentManager(), "UserUpdatePasswordDialog");
            }
        });

        // Both the phone section and the switch are drawn before the listeners below are set, so
        // the first tap acts on the state already shown.
        setTextAlertsViewPhone();
        setTextAlertsViewSwitch();
        SwitchCompat switchTextAlerts = getActivity().findViewById(R.id.switch_text_alerts);
        switchTextAlerts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The value sent is the negation of the stored flag, not the switch's new checked
                // state; the switch is redrawn from mAccountInformation only when
                // setTextAlertsViewSwitch runs again.
                boolean value = !((MainActivity)getActivity()).mAccountInformation.isTextsEnabled();
                ((MainActivity)getActivity()).mFbMqtt.userUpdateTextsEnabled(value);
            }
        });

        Button buttonPhone = getActivity().findViewById(R.id.button_phone);
        buttonPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title = getString(R.string.dialog_user_update_phone_title);
                // The button text, set by setTextAlertsViewPhone to either the add or the change
                // string, decides the dialog title, so the two methods must keep using the same
                // string resources.
                String buttonText = ((Button)v).getText().toString();
                String phone = ((MainActivity)getActivity()).mAccountInformation.getPhone();

                // For example, with no phone on record the button reads the add string, and the
                // change word inside the title is replaced by it; if the title holds no change
                // word, replace leaves it unchanged.
                if (buttonText.equals(getString(R.string.button_add))) {
                    title = title.replace(getString(R.string.button_change), getString(R.string.button_add));
                }

                // The current confirmed phone, possibly null, is passed so the dialog can prefill
                // its field.
                DialogFragment dialog = UserUpdatePhoneDialogFragment.newInstance(title, phone);
                dialog.show(getActivity().getSupportFragmentManager(), "UserUpdatePhoneDialog");
            }
        });

        Button buttonPhoneConfirm = getActivity().findViewById(R.id.button_confirm);
        buttonPhoneConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title = getString(R.string.dialog_user_update_phone_confirmation);
                String message = getString(R.string.dialog_user_update_phone_confirmation_message);
                // Title and message are resolved here rather than in the dialog, so the dialog
                // only echoes what it receives.
                DialogFragment dialog = UserUpdatePhoneConfirmationDialogFragment.newInstance(title, message);
                dialog.show(getActivity().getSupportFragmentManager(), "UserUpdatePhoneConfirmationDialog");
            }
        });

        setEmailView();

        Button buttonEmail = getActivity().findViewById(R.id.button_email);
        buttonEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title = getString(R.string.dialog_user_update_email_title);
                // The email is passed as stored, which may be null; the dialog prefills its field
                // only when it is not.
                String email = ((MainActivity)getActivity()).mAccountInformation.getEmail();
                DialogFragment dialog = UserUpdateEmailDialogFragment.newInstance(title, email);
                dialog.show(getActivity().getSupportFragmentManager(), "UserUpdateEmailDialog");
            }
        });

        Button buttonConnectModes = getActivity().findViewById(R.id.button_connect_modes);
        buttonConnectModes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment dialog = new ConnectModesDialogFragment();
                dialog.show(getActivity().getSupportFragmentManager(), "ConnectModesDialog");
            }
        });

        boolean defaultTempScale;
        // On first login the device's default scale may be pushed to the account before the scale
        // row is drawn.
        if (((MainActivity)getActivity()).mIsFirstLogin) {
            defaultTempScale = MyUtilities.getDefaultTempScale();

            // For example, if the default is Celsius and the account says Fahrenheit, an update is
            // requested and mIsFirstLogin stays true, so the scale label and button listener are
            // left unset on this pass; only when the two already agree is the flag cleared and the
            // row set up.
            if (defaultTempScale != ((MainActivity)getActivity()).mAccountInformation.isCelsius()) {
                ((MainActivity)getActivity()).mFbMqtt.userUpdateCelsius(defaultTempScale);
            }
            else {
                ((MainActivity)getActivity()).mIsFirstLogin = false;
                setTemperatureScaleView();
                initTempButton();
            }
        }
        else {
            setTemperatureScaleView();
            initTempButton();
        }

        // The version card is always shown; the server card depends on whether a development
        // server is in use.
        showVersionView();
        if (FbNetwork.isDevServer())
            showServerView();
        else
            hideServerView();
    }

    /**
     * Sets the click listener on the scale button; kept separate so it can be wired after a
     * first-login scale update instead of during init.
     */
    public void initTempButton() {
        Button buttonTemperatureScale = getActivity().findViewById(R.id.button_temperature_scale);
        buttonTemperatureScale.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Like the text-alert switch, it sends the opposite of the stored isCelsius value
                // rather than reading any toggle state.
                boolean value = !((MainActivity)getActivity()).mAccountInformation.isCelsius();
                ((MainActivity)getActivity()).mFbMqtt.userUpdateCelsius(value);
            }
        });
    }

    public void setPasswordView() {
        String password = ((MainActivity)getActivity()).mPassword;
        // One asterisk per character, so the mask reveals only the length: an 8-character password
        // shows eight asterisks, and a null password shows an empty label.
        int length = (password == null) ? 0 : password.length();
        StringBuilder passwordCharsSb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            passwordCharsSb.append("*");
        }
        String passwordChars = passwordCharsSb.toString();
        TextView passwordText = getActivity().findViewById(R.id.account_after_login_password);
        passwordText.setText(passwordChars);
    }

    public void setTextAlertsViewPhone() {
        TextView headingView = getActivity().findViewById(R.id.account_after_login_text_alerts_heading);
        TextView unconfirmedPhoneView = getActivity().findViewById(R.id.account_after_login_unconfirmed_phone);
        TextView phoneView = getActivity().findViewById(R.id.account_after_login_phone);
        Button buttonPhoneConfirm = getActivity().findViewById(R.id.button_confirm);
        Button buttonPhone = getActivity().findViewById(R.id.button_phone);
        String heading, phone, unconfirmedPhone, textConfirmedAt, phoneButtonText;
        int confirmButtonVisibility;

        phoneButtonText = getString(R.string.button_change);
        // Objects.toString turns a null phone into an empty string, so the isEmpty tests below
        // cover both null and empty values.
        unconfirmedPhone = Objects.toString(((MainActivity)getActivity()).mAccountInformation.getUnconfirmedPhone(), "");
        phone = Objects.toString(((MainActivity)getActivity()).mAccountInformation.getPhone(), "");
        textConfirmedAt = ((MainActivity)getActivity()).mAccountInformation.getTextConfirmedAt();

        // A null confirmation time means the phone is not confirmed yet, so the heading changes
        // and the confirm button is offered; later checks can still override both.
        if (textConfirmedAt == null) {
            heading = getString(R.string.heading_unconfirmed_phone);
            confirmButtonVisibility = View.VISIBLE;
        }
        else {
            heading = getString(R.string.heading_text_alerts);
            confirmButtonVisibility = View.GONE;
        }

        int unconfirmedPhoneVisibility = View.VISIBLE;
        // With no pending number the current phone is drawn plainly; with one, the current number
        // is struck through and the pending number shown beneath it as its replacement.
        if (unconfirmedPhone.isEmpty()) {
            unconfirmedPhoneVisibility = View.GONE;
            // turn off strikethough
            phoneView.setPaintFlags(phoneView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            // turn on strikethough
            phoneView.setPaintFlags(phoneView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            unconfirmedPhoneView.setText(unconfirmedPhone);
        }

        // Neither number known: show a placeholder, switch the button to the add text and hide the
        // confirm button, overriding the unconfirmed heading chosen above.
        if (phone.isEmpty() && unconfirmedPhone.isEmpty()) {
            phone = getString(R.string.placeholder_no_phone);
            heading = getString(R.string.heading_text_alerts);
            phoneButtonText = getString(R.string.button_add);
            confirmButtonVisibility = View.GONE;
        }
        // Only a pending number exists: it is moved into the main phone view without strikethrough
        // and the separate pending view is hidden, so the number appears once.
        if (phone.isEmpty() && !unconfirmedPhone.isEmpty()) {
            // turn off strikethough
            phoneView.setPaintFlags(phoneView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            phone = unconfirmedPhone;
            unconfirmedPhoneVisibility = View.GONE;
        }

        // All views are written at the end from the local variables, so the later checks above can
        // override earlier choices before anything is displayed.
        headingView.setText(heading);
        buttonPhoneConfirm.setVisibility(confirmButtonVisibility);
        phoneView.setText(phone);
        unconfirmedPhoneView.setVisibility(unconfirmedPhoneVisibility);
        buttonPhone.setText(phoneButtonText);
    }

    public void setTextAlertsViewSwitch() {
        SwitchCompat switchTextAlerts = getActivity().findViewById(R.id.switch_text_alerts);
        // The switch mirrors the stored flag and nothing else; a tap changes it locally until this
        // method is called again.
        switchTextAlerts.setChecked(((MainActivity)getActivity()).mAccountInformation.isTextsEnabled());
    }

    public void setEmailView() {
        TextView emailView = getActivity().findViewById(R.id.account_after_login_email);
        // The current email is always shown; a null value leaves the label empty.
        emailView.setText(((MainActivity)getActivity()).mAccountInformation.getEmail());

        String unconfirmedEmail = ((MainActivity)getActivity()).mAccountInformation.getUnconfirmedEmail();
        // A null unconfirmed email means no change is pending, so strikethrough is removed and the
        // pending view hidden; otherwise the current email is struck through and the pending
        // address shown.
        if (unconfirmedEmail == null) {
            ((TextView) getActivity().findViewById(R.id.account_after_login_email_heading)).setText(getString(R.string.heading_email));

            // turn off strikethough
            emailView.setPaintFlags(emailView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // make unconfirmed email invisible, gone
            getActivity().findViewById(R.id.account_after_login_unconfirmed_email).setVisibility(View.GONE);
        }
        else {
            ((TextView) getActivity().findViewById(R.id.account_after_login_email_heading)).setText(getString(R.string.heading_unconfirmed_email));

            // turn on strikethough
            emailView.setPaintFlags(emailView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // make unconfirmed email visible
            TextView unconfirmedEmailView = getActivity().findViewById(R.id.account_after_login_unconfirmed_email);
            unconfirmedEmailView.setText(unconfirmedEmail);
            unconfirmedEmailView.setVisibility(View.VISIBLE);
        }
    }

    public void setTemperatureScaleView() {
        TextView temperatureScaleView = getActivity().findViewById(R.id.account_after_login_temperature_scale);
        // Only the label is set here; the scale button's listener is wired separately by
        // initTempButton.
        temperatureScaleView.setText(getString(((MainActivity)getActivity()).mAccountInformation.isCelsius() ? R.string.option_celsius : R.string.option_fahrenheit));
    }

    public void showServerView() {
        serverCard.setVisibility(View.VISIBLE);
        // Shows the URL reported by mFbMqtt, so it reflects the server in use at the time init
        // runs.
        server.setText(((MainActivity)getActivity()).mFbMqtt.getServerUrl());
    }

    public void showVersionView() {
        versionCard.setVisibility(View.VISIBLE);
        // The build's version name comes from the generated BuildConfig.
        version.setText(BuildConfig.VERSION_NAME);
    }

    public void hideServerView() {
        serverCard.setVisibility(View.GONE);
    }

    public void hideVersionView() {
        versionCard.setVisibility(View.GONE);
    }

    public static class UserUpdatePhoneConfirmationDialogFragment extends DialogFragment {
        /**
         * Title and message go into the argument Bundle so the dialog can be rebuilt with them if
         * the fragment is recreated.
         */
        public static UserUpdatePhoneConfirmationDialogFragment newInstance(String title, String message) {
            UserUpdatePhoneConfirmationDialogFragment frag = new UserUpdatePhoneConfirmationDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Inflated with a null parent because AlertDialog.Builder supplies the container when
            // setView is applied.
            View dialogContentsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_update_phone_confirmation, null);

            String message = getArguments().getString("message");
            TextView messageView = dialogContentsView.findViewById(R.id.dialog_user_update_phone_confirmation_message);
            messageView.setText(message);

            builder.setView(dialogContentsView)
                    .setTitle(getArguments().getString("title"))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Read through getDialog() at click time so the text is whatever the
                            // user typed into the shown dialog.
                            EditText phoneView = getDialog().findViewById(R.id.edit_text_phone_confirmation);
                            // Whatever the confirmation field holds, including an empty string, is
                            // passed on without checks.
                            String phone = phoneView.getText().toString();
                            Log.d("MPAndroidChart", "phone: " + phone);

                            ((MainActivity)getActivity()).mFbMqtt.userUpdatePhoneConfirmation(phone);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            return builder.create();
        }
    }

    public static class UserUpdatePhoneDialogFragment extends DialogFragment {
        public static UserUpdatePhoneDialogFragment newInstance(String title, String phone) {
            UserUpdatePhoneDialogFragment frag = new UserUpdatePhoneDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("phone", phone);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogContentsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_update_phone, null);

            // The field is prefilled only when a phone was passed; with null the field starts
            // empty.
            String phone = getArguments().getString("phone");
            if (phone != null) {
                TextInputEditText phoneView = dialogContentsView.findViewById(R.id.edit_text_phone);
                phoneView.setText(phone);
            }

            builder.setView(dialogContentsView)
                    .setTitle(getArguments().getString("title"))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText phoneView = getDialog().findViewById(R.id.edit_text_phone);
                            // Unlike the email dialog, an empty phone string is still sent to
                            // userUpdatePhone.
                            String phone = phoneView.getText().toString();
                            Log.d("MPAndroidChart", "phone: " + phone);

                            ((MainActivity)getActivity()).mFbMqtt.userUpdatePhone(phone);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Unlike the other dialogs, it takes no arguments and reads and writes local preferences
     * rather than calling mFbMqtt.
     */
    public static class ConnectModesDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogContentsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_connect_modes, null);
            // The "prefs" file and the "ConnectModesEnabled" key are shared with the rest of the
            // app, so renaming either splits the setting.
            SharedPreferences sharedPref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);

            Switch connectModeSwitch = dialogContentsView.findViewById(R.id.connect_mode_enable_switch);
            // Defaults to false when the key has never been written.
            Boolean enabled = sharedPref.getBoolean("ConnectModesEnabled", false);
            connectModeSwitch.setChecked(enabled);

            builder.setView(dialogContentsView)
                    .setTitle(R.string.connect_modes)
                    .setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The setting is saved only when the OK button is pressed; dismissing
                            // the dialog any other way discards the switch change.
                            Boolean enabled = connectModeSwitch.isChecked();
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("ConnectModesEnabled", enabled);
                            editor.apply();
                            // trigger menu item reflect changes
                            ((MainActivity)getActivity()).mNavigation.setSelectedItemId(((MainActivity)getActivity()).mNavigation.getSelectedItemId());
                        }
                    });

            return builder.create();
        }

        @Override
        public void onStart()
        {
            super.onStart();

            // Buttons exist only once the dialog is shown, so the neutral listener is replaced
            // here rather than in onCreateDialog.
            AlertDialog dialog = (AlertDialog)getDialog();
            if (dialog != null)
            {
                // Setting the listener on the button view itself stops AlertDialog from dismissing
                // on click, so the help dialog opens over this one and the switch state is kept.
                Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The help dialog is a nested class of MainActivity and is shown with the
                        // activity's fragment manager, not this fragment's child manager.
                        DialogFragment dialog = new MainActivity.ConnectModeHelpDialogFragment();
                        dialog.show(getActivity().getSupportFragmentManager(), "ConnectModeHelpDialog");
                    }
                });
            }
        }

    }

    public static class UserUpdateEmailDialogFragment extends DialogFragment {
        /**
         * Stores title and email in arguments so both survive fragment recreation.
         */
        public static UserUpdateEmailDialogFragment newInstance(String title, String email) {
            UserUpdateEmailDialogFragment frag = new UserUpdateEmailDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("email", email);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogContentsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_update_email, null);

            String email = getArguments().getString("email");
            if (email != null) {
                TextInputEditText emailView = dialogContentsView.findViewById(R.id.edit_text_email);
                emailView.setText(email);
            }

            builder.setView(dialogContentsView)
                    .setTitle(getArguments().getString("title"))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText emailView = getDialog().findViewById(R.id.edit_text_email);
                            String email = emailView.getText().toString();
                            // An empty field becomes null and nothing is sent, so the dialog
                            // closes without any update.
                            if (email.isEmpty()) email = null;
                            Log.d("MPAndroidChart", "email: " + email);

                            if (email != null) {
                                ((MainActivity)getActivity()).mFbMqtt.userUpdateEmail(email);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            return builder.create();
        }
    }

    public static class UserUpdatePasswordDialogFragment extends DialogFragment {
        /**
         * Only the title is passed; the old password is checked against the activity's mPassword
         * when OK is pressed.
         */
        public static UserUpdatePasswordDialogFragment newInstance(String title) {
            UserUpdatePasswordDialogFragment frag = new UserUpdatePasswordDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogContentsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_update_password, null);

            // Null listeners here only create the buttons; their real handlers are attached in
            // onShow so a failed check can keep the dialog open.
            builder.setView(dialogContentsView)
                    .setTitle(getArguments().getString("title"))
                    .setPositiveButton(R.string.button_ok, null)
                    .setNegativeButton(R.string.button_cancel, null);

            AlertDialog alertDialog = builder.create();
            // Buttons can be fetched only after the dialog is shown, and a listener set directly
            // on the button replaces AlertDialog's dismiss-on-click behaviour.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditText oldPasswordView = getDialog().findViewById(R.id.edit_text_password_old);
                            String oldPassword = oldPasswordView.getText().toString();
                            // Each empty field is turned into null so one test below catches any
                            // missing entry.
                            if (oldPassword.isEmpty()) oldPassword = null;

                            EditText newPasswordView = getDialog().findViewById(R.id.edit_text_password_new);
                            String newPassword = newPasswordView.getText().toString();
                            if (newPassword.isEmpty()) newPassword = null;

                            EditText newPasswordAgainView = getDialog().findViewById(R.id.edit_text_password_new_again);
                            String newPasswordAgain = newPasswordAgainView.getText().toString();
                            if (newPasswordAgain.isEmpty()) newPasswordAgain = null;

                            // Checks run in a fixed order and stop at the first failure, each
                            // showing a Snackbar and leaving the dialog open: any missing field,
                            // then an old password that differs from mPassword, then new entries
                            // that differ from each other.
                            if (oldPassword == null || newPassword == null || newPasswordAgain == null) {
                                Snackbar.make(dialogContentsView, getString(R.string.snackbar_dialog_missing_field), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            // check that old password is correct
                            if (!oldPassword.equals(((MainActivity)getActivity()).mPassword)) {
                                Snackbar.make(dialogContentsView, getString(R.string.snackbar_dialog_old_password_incorrect), Snackbar.LENGTH_LONG).show();
                                return;
                            }

                            // For example, new entries "abc1" and "abc2" fail here even though the
                            // old password matched, and nothing is sent.
                            if (!newPassword.equals(newPasswordAgain)) {
                                Snackbar.make(dialogContentsView, getString(R.string.snackbar_dialog_new_passwords_mismatch), Snackbar.LENGTH_LONG).show();
                                return;
                            }

                            Log.d("MPAndroidChart", "password update requested");

                            ((MainActivity)getActivity()).mFbMqtt.userUpdatePassword(newPassword);
                            // Dismissed only after all checks pass and the update is requested;
                            // every failure path returns before this.
                            dialog.dismiss();
                        }
                    });

                    Button buttonCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With the default dismiss replaced, the cancel button must close the
                            // dialog itself.
                            dialog.dismiss();
                        }
                    });
                }
            });

            // The dialog is returned with the show listener already set, so the handlers are
            // attached the first time it appears.
            return alertDialog;
        }
    }
}
