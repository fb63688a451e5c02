/*
 * Shows the account form and turns its two fields into sign-up, login and password-reset requests.
 * Every handler casts getActivity() to MainActivity and reads or writes that activity's
 * mUsernameOrEmail, mPassword, mSaveLoginInfo and mSharedpreferences, so the fragment only works
 * when hosted by MainActivity. Login copies the trimmed credentials into those fields, persists
 * them, and hands them to mFbMqtt.login. Sign-up checks both fields, then opens
 * SignupDialogFragment, which asks for the rest of the details and calls mFbMqtt.signup.
 * ForgotPasswordDialogFragment collects an email for mFbMqtt.resetPassword, and loginInfo lets the
 * activity clear the form or refill it from its stored values.
 */
package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

public class AccountFragment extends Fragment {

    public static AccountFragment newInstance() { return new AccountFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // FbUI.BGEskin is a global flag that switches this screen to the bge_background colour.
        if (FbUI.BGEskin) {
            view.setBackgroundColor(getResources().getColor(R.color.bge_background));
        }
        // Declared final so both anonymous click listeners below can capture it.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final TextInputEditText usernameOrEmailEditText = view.findViewById(R.id.edit_text_username_or_email);
        final TextInputEditText passwordEditText = view.findViewById(R.id.edit_text_password);
        Button signupButton = view.findViewById(R.id.button_signup);
        Button loginButton = view.findViewById(R.id.button_login);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The keyboard is hidden before any snackbar or dialog appears.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // The trimmed text is stored on the activity first. The next lines write it back
                // into the fields, so "  bob " is both stored and displayed as "bob".
                String title = getString(R.string.dialog_signup_title);
                ((MainActivity) getActivity()).mUsernameOrEmail = usernameOrEmailEditText.getText().toString().trim();
                ((MainActivity) getActivity()).mPassword = passwordEditText.getText().toString().trim();
                usernameOrEmailEditText.setText(((MainActivity) getActivity()).mUsernameOrEmail);
                passwordEditText.setText(((MainActivity) getActivity()).mPassword);
                // Both values must be non-empty after trimming, so a password made only of spaces
                // counts as missing.
                if (!((MainActivity) getActivity()).mUsernameOrEmail.isEmpty() && !((MainActivity) getActivity()).mPassword.isEmpty()) {
                    // Sign-up persists the credentials only if saving was already switched on.
                    // Unlike login, it never turns mSaveLoginInfo on itself.
                    if (((MainActivity) getActivity()).mSaveLoginInfo) {
                        SharedPreferences.Editor editor = ((MainActivity) getActivity()).mSharedpreferences.edit();
                        editor.putString("usernameOrEmail", ((MainActivity) getActivity()).mUsernameOrEmail);
                        editor.putString("password", ((MainActivity) getActivity()).mPassword);
                        editor.apply();
                    }
                    // The form values are passed as arguments so the dialog can prefill one field
                    // and compare the password typed again.
                    SignupDialogFragment.newInstance(title, ((MainActivity) getActivity()).mUsernameOrEmail, ((MainActivity) getActivity()).mPassword).show(getActivity().getSupportFragmentManager(), "SignupDialog");
                } else {
                    // The snackbar is attached to the activity's coordinator layout, not to this
                    // fragment's view.
                    Snackbar.make(((MainActivity) getActivity()).mCoordinatorLayout, getString(R.string.snackbar_signup_missing_field), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                ((MainActivity) getActivity()).mUsernameOrEmail = usernameOrEmailEditText.getText().toString().trim();
                ((MainActivity) getActivity()).mPassword = passwordEditText.getText().toString().trim();
                // Login has no empty-field check. It always turns on credential saving, writes the
                // flag and both values to shared preferences, and then calls mFbMqtt.login with
                // the trimmed values.
                usernameOrEmailEditText.setText(((MainActivity) getActivity()).mUsernameOrEmail);
                passwordEditText.setText(((MainActivity) getActivity()).mPassword);
                ((MainActivity) getActivity()).mSaveLoginInfo = true;
                // apply() queues the preference write in the background and does not wait for it,
                // so the login call below is not delayed.
                SharedPreferences.Editor editor = ((MainActivity) getActivity()).mSharedpreferences.edit();
                editor.putBoolean("saveLoginInfo", true);
                editor.putString("usernameOrEmail", ((MainActivity) getActivity()).mUsernameOrEmail);
                editor.putString("password", ((MainActivity) getActivity()).mPassword);
                editor.apply();
                ((MainActivity) getActivity()).mFbMqtt.login(((MainActivity) getActivity()).mUsernameOrEmail, ((MainActivity) getActivity()).mPassword);
            }
        });
        return view;
    }

    /**
     * With restore false, both fields are cleared. With true, each field is refilled from the
     * activity, and a null stored value leaves that field unchanged. The views are looked up
     * through the activity, so nothing happens while this fragment's form is not in the activity's
     * view hierarchy.
     */
    public void loginInfo(boolean restore) {
        TextInputEditText usernameOrEmailEditText = getActivity().findViewById(R.id.edit_text_username_or_email);
        TextInputEditText passwordEditText = getActivity().findViewById(R.id.edit_text_password);
        if (usernameOrEmailEditText != null && passwordEditText != null) {
            if (!restore) {
                usernameOrEmailEditText.setText("");
                passwordEditText.setText("");
            } else {
                if (((MainActivity) getActivity()).mUsernameOrEmail != null)
                    usernameOrEmailEditText.setText(((MainActivity) getActivity()).mUsernameOrEmail);
                if (((MainActivity) getActivity()).mPassword != null)
                    passwordEditText.setText(((MainActivity) getActivity()).mPassword);
            }
        }
    }

    /**
     * Sign-up dialog. Its title, the form's username-or-email and its password travel in the
     * arguments bundle, which the fragment framework keeps when it recreates the dialog.
     */
    public static class SignupDialogFragment extends DialogFragment {
        public static SignupDialogFragment newInstance(String title, String usernameOrEmail, String password) {
            SignupDialogFragment frag = new SignupDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("usernameOrEmail", usernameOrEmail);
            args.putString("password", password);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            final View view = inflater.inflate(R.layout.dialog_signup, null);
            String usernameOrEmail = getArguments().getString("usernameOrEmail");
            if (usernameOrEmail.contains("@")) {
                ((EditText) view.findViewById(R.id.edit_text_email)).setText(usernameOrEmail);
            } else {
                ((EditText) view.findViewById(R.id.edit_text_username)).setText(usernameOrEmail);
            }
            // Both buttons get null listeners here. The real ones are attached in onShow so that a
            // failed check can leave the dialog open; a listener set through the builder would
            // dismiss it on every click.
            builder.setView(view)
                    .setTitle(getArguments().getString("title"))
                    // Add action buttons
                    .setPositiveButton(R.string.button_ok, null)
                    .setNegativeButton(R.string.button_cancel, null);
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton only returns the buttons once the dialog has been shown, which is
                    // why this code runs in the show listener.
                    Button button = (dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            // Each empty field is turned into null, so the checks below only need
                            // to test for null.
                            String username = ((EditText) getDialog().findViewById(R.id.edit_text_username)).getText().toString();
                            if (username.isEmpty()) { username = null; }
                            String email = ((EditText) getDialog().findViewById(R.id.edit_text_email)).getText().toString();
                            if (email.isEmpty()) { email = null; }
                            String password = ((EditText) getDialog().findViewById(R.id.edit_text_password)).getText().toString();
                            if (password.isEmpty()) { password = null; }
                            // The password typed in the dialog is a confirmation of the form's
                            // password. A mismatch shows a snackbar and keeps the dialog open. An
                            // empty confirmation skips this comparison but then fails the
                            // all-fields check.
                            if (password != null) {
                                // get() returns an Object, and equals compares the text, so "abc"
                                // against "abc" passes.
                                if (!password.equals(getArguments().get("password"))) {
                                    Snackbar.make(view, getString(R.string.snackbar_dialog_password_mismatch), Snackbar.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            // Only whether a password was entered is logged, not the password
                            // itself.
                            Log.d("MPAndroidChart", "username: " + username + " email: " + email + " password set: " + (password != null));
                            // Username, email and confirmed password are all required. If any is
                            // missing, a snackbar is shown and the dialog stays open.
                            if (username != null && email != null && password != null) {
                                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The dialog is dismissed only after the values have been handed
                                // to mFbMqtt.signup.
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                ((MainActivity) getActivity()).mFbMqtt.signup(username, email, password);
                                dialog.dismiss();
                            } else {
                                Snackbar.make(view, getString(R.string.snackbar_dialog_missing_field), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                    // Cancel just dismisses the dialog, replacing the default button handling.
                    button = (dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            return dialog;
        }
    }

    /**
     * Password-reset dialog. It uses the same pattern as the sign-up dialog, with listeners
     * attached in onShow, but it takes no arguments and asks only for an email.
     */
    public static class ForgotPasswordDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            final View view = inflater.inflate(R.layout.dialog_forgot_password, null);
            builder.setView(view)
                    .setTitle(R.string.button_forgot_password)
                    // Add action buttons
                    .setPositiveButton(R.string.button_send, null)
                    .setNegativeButton(R.string.button_cancel, null);
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = (dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            // The email is not trimmed here, unlike the account form, so only a
                            // truly empty field counts as missing.
                            String email = ((EditText) getDialog().findViewById(R.id.edit_text_email)).getText().toString();
                            if (email.isEmpty()) {
                                email = null;
                            }
                            // A non-empty email is sent to mFbMqtt.resetPassword and closes the
                            // dialog; an empty one shows a snackbar and leaves it open.
                            if (email != null) {
                                ((MainActivity) getActivity()).mFbMqtt.resetPassword(email);
                                dialog.dismiss();
                            } else {
                                Snackbar.make(view, getString(R.string.snackbar_dialog_missing_field), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                    button = (dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            return dialog;
        }
    }
}
