/*
 * Builds one tutorial page whose layout id and animated views are stored in the fragment's
 * argument Bundle rather than in constructor fields, so a page recreated from its arguments gets
 * the same content. newFragment packs both values, onCreate unpacks them into fields, and the two
 * getters hand those fields to the PageFragment base.
 */
package com.pririrex.dashboard.tutorial;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

public class DefaultPageTutorialFragment extends PageFragment {
    /**
     * Keys shared by newFragment, which writes them, and onCreate, which reads them; changing one
     * side alone makes onCreate read 0 or a null array.
     */
    protected static final String LAYOUT_RES_ID = "layoutResId";
    protected static final String TRANSFORM_ITEMS = "transformItems";

    private int mLayoutResId;
    private TransformItem[] mTransformItems;

    /**
     * Build {@link DefaultPageTutorialFragment}.
     *
     * @param layoutResId resource id of layout to display.
     * @param items       transform items.
     * @return instance of {@link DefaultPageTutorialFragment}.
     */
    public static DefaultPageTutorialFragment newFragment(@LayoutRes int layoutResId, @NonNull TransformItem[] items) {
        DefaultPageTutorialFragment pageFragment = new DefaultPageTutorialFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_RES_ID, layoutResId);
        args.putParcelableArray(TRANSFORM_ITEMS, items);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    protected int getLayoutResId() {
        return mLayoutResId;
    }

    @Override
    protected TransformItem[] getTransformItems() {
        return mTransformItems;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = getArguments().getInt(LAYOUT_RES_ID);
        Parcelable[] parcels = getArguments().getParcelableArray(TRANSFORM_ITEMS);
        // The Bundle returns a Parcelable[], not a TransformItem[], so each element is cast one by
        // one into a new array of the same length; an empty array gives a page with no transform
        // items.
        mTransformItems = new TransformItem[parcels.length];
        for (int i = 0; parcels.length > i; i++) {
            mTransformItems[i] = (TransformItem) parcels[i];
        }
    }
}
