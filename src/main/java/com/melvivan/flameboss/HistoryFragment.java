/*
 * Builds the screen that lists past cooks: it inflates a layout holding a RecyclerView, gives it a
 * vertical LinearLayoutManager and attaches a HistoryRecyclerAdapter. The adapter is fed
 * MainActivity's mHistoryInformation list itself, so the host activity must be MainActivity and
 * must have that list ready before the view is created.
 */
package com.melvivan.flameboss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HistoryFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    public HistoryRecyclerAdapter mHistoryRecyclerAdapter;
    public boolean BGEskin;

    public HistoryFragment() {}

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        mRecyclerView = rootView.findViewById(R.id.history_recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // FbUI.BGEskin is read once per view creation, so a skin change only shows after the view
        // is rebuilt.
        if (FbUI.BGEskin) {
            int bgeColor = getResources().getColor(R.color.bge_background);
            mRecyclerView.setBackgroundColor(bgeColor);
        }

        // The adapter field is public because each row's click handler reaches the adapter through
        // MainActivity's mHistoryFragment.
        mHistoryRecyclerAdapter = new HistoryRecyclerAdapter(((MainActivity) getActivity()).mHistoryInformation,
                getContext(), getFragmentManager());

        mHistoryRecyclerAdapter.BGEskin = FbUI.BGEskin;

        mRecyclerView.setAdapter(mHistoryRecyclerAdapter);

        return rootView;
    }
}
