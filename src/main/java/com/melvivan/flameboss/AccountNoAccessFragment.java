/*
 * Shows a fixed layout naming the current connection mode. Callers must set connectMode and then
 * call init after the view exists, since init uses getView().
 */
package com.melvivan.flameboss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AccountNoAccessFragment extends Fragment {
    public String connectMode;

    public static AccountNoAccessFragment newInstance() { return new AccountNoAccessFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_no_access, container, false);
        return view;
    }

    public void init() {
        TextView textView = getView().findViewById(R.id.connect_mode);
        // If connectMode was never set, the message reads "null" because of string concatenation.
        textView.setText("You are currently using " + connectMode + " mode");
    }
}
