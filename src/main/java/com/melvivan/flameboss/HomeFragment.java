/*
 * Shows the Home tab as a vertical list. The list's adapter is built from the hosting
 * MainActivity's controllers information, and the list takes a different background colour when
 * FbUI.BGEskin is set.
 */
package com.melvivan.flameboss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HomeFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    public HomeRecyclerAdapter mHomeRecyclerAdapter;

    public HomeFragment() {}

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mRecyclerView = rootView.findViewById(R.id.home_recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        if (FbUI.BGEskin) {
            int bgeColor = getResources().getColor(R.color.bge_background);
            mRecyclerView.setBackgroundColor(bgeColor);
        }

        // The cast needs the fragment to sit in a MainActivity. The adapter gets the controllers
        // information held there at the moment the view is created.
        mHomeRecyclerAdapter = new HomeRecyclerAdapter(((MainActivity) getActivity()).mControllersInformation,
                getContext());

        mRecyclerView.setAdapter(mHomeRecyclerAdapter);

        return rootView;
    }
}
