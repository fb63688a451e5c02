/*
 * Shows the controllers in a RecyclerView whose adapter is built from the hosting MainActivity's
 * mControllersInformation, with an add button that calls the activity's addController. Everything
 * is wired in onCreateView, so a new adapter is made each time the view is recreated.
 */
package com.melvivan.flameboss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ControllersFragment extends Fragment {

    private Button mAddButton;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    private LinearLayout mLinearLayout;
    public ControllersRecyclerAdapter mControllersRecyclerAdapter;
    public boolean BGEskin;

    public static ControllersFragment newInstance() {
        return new ControllersFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_controllers, container, false);

        mLinearLayout = view.findViewById(R.id.controllers_linear_layout);
        mAddButton = view.findViewById(R.id.controllers_add_button);
        mRecyclerView = view.findViewById(R.id.controllers_recycler_view);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // When the static FbUI.BGEskin flag is set, both the container and the list get the
        // bge_background color.
        if (FbUI.BGEskin) {
            mLinearLayout.setBackgroundColor(getResources().getColor(R.color.bge_background));
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.bge_background));
        }

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                activity.addController();
            }
        });
        // The casts assume the host is MainActivity; the list data comes from the activity and is
        // not copied here.
        MainActivity activity = (MainActivity) getActivity();
        mControllersRecyclerAdapter = new ControllersRecyclerAdapter(activity.mControllersInformation,
                getContext(), getFragmentManager());
        // The adapter gets the same skin flag so that its rows can match the background chosen
        // above.
        mControllersRecyclerAdapter.BGEskin = FbUI.BGEskin;
        mRecyclerView.setAdapter(mControllersRecyclerAdapter);

        return view;

    }
}
