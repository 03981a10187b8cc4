/*
 * Lists launchers as cards from three parallel resource arrays of titles, package names and icons,
 * placing installed ones first, and opens ApplyActivity for the tapped one. onViewCreated fills
 * mLaunchers, hands it to the adapter, and onTapView indexes the same list, so the list order
 * defines adapter positions. The adapter's apply callback asks a BaseAdsActivity host to show a
 * loading dialog for an interstitial ad on resume. onActivityCreated animates the list in and
 * onStart logs an analytics open event.
 */
package com.pririrex.piptec.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.ApplyActivity;
import com.pririrex.piptec.BaseAdsActivity;
import com.pririrex.piptec.R;
import com.pririrex.piptec.fragment.adapters.LauncherAdapter;
import com.pririrex.piptec.fragment.adapters.LauncherListItems;
import com.pririrex.piptec.fragment.adapters.OnTapListener;
import com.pririrex.piptec.util.Launchers;

import java.util.ArrayList;

public class LauncherFrag extends Fragment implements OnTapListener {

    public static final String FRAG_TAG = "launcher";
    /**
     * Fully qualified class name, used as the log tag for errors in the apply callback.
     */
    private static final String CLASSNAME = LauncherFrag.class.getName();
    RecyclerView mRecyclerView;
    /**
     * Kept as a field because onTapView reads titles and install state from it by adapter
     * position.
     */
    final ArrayList<LauncherListItems> mLaunchers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_launcher_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set Arrays
        String[] launcherNames = getResources().getStringArray(R.array.launcher_titles);
        // The three arrays are matched by index and launcherNames drives the loops, so the
        // packages and icons arrays need at least as many entries.
        String[] launcherPackages = getResources().getStringArray(R.array.launcher_packages);
        TypedArray launcherIcons = getResources().obtainTypedArray(R.array.launcher_card_icons);

        // Link Views
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Fixed size for Recycler View
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.column_count_card_launcher)));

        // Cleared so that recreating the view does not append a second copy of every launcher.
        mLaunchers.clear();
        // Add installed Launchers First
        for (int i = 0; i < launcherNames.length; i++) {
            // isInstalled returns a string, compared with the installed string resource. Two
            // passes keep resource order within each group: titles A, B, C with only C installed
            // become C, A, B.
            if (Launchers.isInstalled(getActivity(), launcherPackages[i]).equals(getString(R.string.installed))) {
                // An entry with no resource id in the icon array yields -1.
                LauncherListItems items = new LauncherListItems(launcherNames[i], launcherIcons.getResourceId(i, -1), true);
                mLaunchers.add(items);
            }
        }

        // Add not Installed Launchers
        for (int i = 0; i < launcherNames.length; i++) {
            if (!Launchers.isInstalled(getActivity(), launcherPackages[i]).equals(getString(R.string.installed))) {
                LauncherListItems items = new LauncherListItems(launcherNames[i], launcherIcons.getResourceId(i, -1), false);
                mLaunchers.add(items);
            }
        }

        // Connect to the Adapter and Pass in the Views in the adapter from this List
        final LauncherAdapter adapter = new LauncherAdapter(getActivity()).setEventListener(new LauncherAdapter.EventListener() {
            @Override
            public void onApplyTheme() {
                // Any failure while flagging the host is logged and swallowed, so applying a theme
                // never crashes this fragment.
                try {
                    final FragmentActivity fragmentActivity = LauncherFrag.this.getActivity();
                    // Hosts that are not a BaseAdsActivity are left alone.
                    if (fragmentActivity instanceof BaseAdsActivity) {
                        final BaseAdsActivity baseAdsActivity = (BaseAdsActivity) fragmentActivity;
                        baseAdsActivity.setShowLoadingDialogToShowInterstitialAdInOnResume(true);
                    }
                } catch (Throwable t) {
                    Log.e(CLASSNAME, t.getMessage(), t);
                }
            }
        });
        adapter.updateList(mLaunchers);
        // Set adapter listener
        adapter.setOnTapListener(LauncherFrag.this);
        mRecyclerView.setAdapter(adapter);

        // Clear TypeArray
        launcherIcons.recycle();

        // Set the Item Animator
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onViewCreated has already run at this point, so mRecyclerView is set; the slide-in lasts
        // 1000 ms.
        YoYo.with(Techniques.SlideInUp).duration(1000).playOn(mRecyclerView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tracking
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Open")
                .setLabel(FRAG_TAG)
                .build());
    }

    @Override
    public void onTapView(int position) {
        // Position indexes mLaunchers directly, relying on the adapter having been given this same
        // list in the same order.
        String selected_launcher = mLaunchers.get(position).getTitle();

        // Tracking
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("View Launcher")
                .setLabel(selected_launcher)
                .build());
        // Start apply activity
        Intent intent = new Intent(getActivity(), ApplyActivity.class);
        // ApplyActivity receives the launcher title and install state under these extra keys,
        // which it must read by the same names.
        intent.putExtra("extra_name", selected_launcher);
        intent.putExtra("extra_installed", mLaunchers.get(position).getInstalled());
        getActivity().startActivity(intent);
    }
}
