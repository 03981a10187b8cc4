/*
 * Shows a grid of icon drawables whose resource ids arrive in the fragment arguments under
 * FRAG_TAG, and reacts when one is tapped. onCreate reads the id list, onViewCreated wraps each id
 * in a list item for the adapter and registers this fragment as the tap listener, and onTapView
 * maps the tapped position back into that same list. A tap either hands the icon back to the
 * calling activity, when the ClickBoolean flag is set, or looks up the icon's name, logs an
 * analytics event and shows the icon and name in a themed dialog.
 */
package com.pririrex.piptec.fragment;

import android.app.SearchManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.R;
import com.pririrex.piptec.core.icon.ClickBoolean;
import com.pririrex.piptec.core.icon.IconLoadHelper;
import com.pririrex.piptec.core.icon.IntentUtil;
import com.pririrex.piptec.fragment.adapters.IconAdapter;
import com.pririrex.piptec.fragment.adapters.IconListItems;
import com.pririrex.piptec.fragment.adapters.OnTapListener;

import java.util.ArrayList;

public class IconsGrid extends Fragment implements OnTapListener {

    public static final String FRAG_TAG = "IconsGrid";
    RecyclerView mRecyclerView;
    private ArrayList<Integer> mThumbs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unchecked cast of the argument stored under FRAG_TAG; getArguments must not be null
        // here, but a missing entry leaves mThumbs null, which onViewCreated tolerates by building
        // an empty grid.
        mThumbs = (ArrayList<Integer>) getArguments().getSerializable(FRAG_TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_icons_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // The column count comes from an integer resource, so it can differ per screen
        // configuration without code changes.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.column_count_icon)));

        ArrayList<IconListItems> rowItems = new ArrayList<>();

        // Add Icons
        if (mThumbs != null) {
            // Items are added in the same order as mThumbs, so adapter position i is index i in
            // mThumbs, which onTapView relies on.
            for (int i = 0; i < mThumbs.size(); i++) {
                IconListItems items = new IconListItems(mThumbs.get(i));
                rowItems.add(items);
            }
        }

        IconAdapter customAdapter = new IconAdapter(getActivity());
        customAdapter.updateList(rowItems);
        customAdapter.setOnTapListener(IconsGrid.this);
        mRecyclerView.setAdapter(customAdapter);
    }

    @Override
    public void onTapView(int position) {
        // A tap can only come from an item built from mThumbs, so the position is in range and the
        // list is not null here.
        Integer localIcon = mThumbs.get(position);
        if (ClickBoolean.getValue()) {
            // The flag is cleared before the icon is returned, so a later tap opens the dialog
            // unless the flag is set again.
            ClickBoolean.setValue(false);
            IntentUtil.endWithIcon(getActivity(), localIcon);
        } else {
            //Icon Dialog
            IconLoadHelper iconLoadHelper = new IconLoadHelper(getActivity());
            Cursor cursor;
            // The cursor is read at once, with no move call; a null cursor, no current row or a
            // missing column throws, and the catch shows a snackbar instead of the dialog.
            cursor = iconLoadHelper.searchByInputText(localIcon);
            try {
                String icon_name = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                // The event label is the looked-up icon name, so the event is only sent when the
                // name lookup succeeded.
                AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("View Icon")
                        .setLabel(icon_name)
                        .build());

                // Build Dialog
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .customView(R.layout.dialog_icon, false)
                        .theme(getDialogTheme())
                        .positiveText(R.string.close)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        }).build();

                // Initiate Views
                View view = dialog.getCustomView();
                TextView textView = (TextView) view.findViewById(R.id.icon_name);
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                textView.setText(icon_name);
                // The dialog shows the tapped resource id directly, not a copy held by the
                // adapter.
                imageView.setImageResource(localIcon);

                // Open Dialog
                dialog.show();
            } catch (Exception e) {
                // Shown on the activity's content view because the dialog was never built when the
                // lookup failed.
                Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content).findViewById(android.R.id.content), R.string.icon_dialog_not_found, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private Theme getDialogTheme() {
        // A stored theme value of 0 gives a light dialog; every other value gives a dark one.
        return CommonSettings.getAppTheme(getActivity()) == 0 ? Theme.LIGHT : Theme.DARK;
    }
}
