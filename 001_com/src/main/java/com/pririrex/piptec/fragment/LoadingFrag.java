/*
 * Keeps the host activity's progress spinner visible while this fragment's view exists and logs an
 * analytics open event in onStart.
 */
package com.pririrex.piptec.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.R;

public class LoadingFrag extends Fragment {

    public static final String FRAG_TAG = "loading";
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The spinner is found in the activity's layout, not in this fragment's view, so every
        // host must contain base_progressSpinner.
        progressBar = (ProgressBar) getActivity().findViewById(R.id.base_progressSpinner);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tracking
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("open")
            .setLabel(FRAG_TAG)
            .build());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the spinner when the view goes away; progressBar was set in onViewCreated, which
        // always runs before this.
        progressBar.setVisibility(View.INVISIBLE);
    }
}
