/*
 * Base for each manual page. A subclass names its layout and background image, and may list
 * TextViews to restyle. onCreateView inflates the layout and keeps the view with id
 * nw_manual_book__root. onViewCreated decodes the background into a Bitmap, sets it on that view
 * and applies the light typeface to the listed TextViews. onDestroyView detaches the background
 * and recycles the bitmap, so the bitmap lives only as long as the view.
 */
package com.pririrex.libs.manual_book.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririrex.libs.commons.utils.CommonRes;
import com.pririrex.libs.manual_book.R;
import com.pririrex.libs.manual_book.utils.LibSettings;

import bratania.android.fad7.Fad7;

public abstract class BaseSlideFragment extends Fad7 {

    /**
     * Set in onCreateView; onViewCreated and onDestroyView both use it, so every slide layout
     * needs a view with the root id.
     */
    private View mRootView;

    /**
     * Owned by this fragment: created in loadBackgroundBitmap and recycled in onDestroyView.
     */
    private Bitmap mBackgroundBitmap;

    /**
     * Get texts' IDs that need changing their typeface to
     * {@link LibSettings#getTypefaceRobotoLight(android.content.Context)}.
     *
     * @return resource IDs of {@code TextView}, or {@code null} if there are none.
     */
    protected int[] getTextViewIds() {
        return null;
    }

    protected abstract int getLayoutResourceId();

    protected abstract int getBackgroundBitmapResourceIdXxxhdpi();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(getLayoutResourceId(), container, false);
        mRootView = contentView.findViewById(R.id.nw_manual_book__root);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadBackgroundBitmap();

        // Null means there is no text to restyle; each listed ID has to name a TextView in this
        // layout for the cast and lookup to succeed.
        final int[] textViewIds = getTextViewIds();
        if (textViewIds != null) {
            for (int textViewId : textViewIds) {
                ((TextView) view.findViewById(textViewId)).setTypeface(
                        LibSettings.getTypefaceRobotoLight(view.getContext()));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // setBackground exists from API 16; older versions use setBackgroundDrawable, which has
        // the same effect.
        if (Build.VERSION.SDK_INT >= 16) {
            mRootView.setBackground(null);
        } else {
            mRootView.setBackgroundDrawable(null);
        }

        // The background is cleared first so the view no longer draws the bitmap once recycle
        // frees its pixels; System.gc only requests a collection.
        mBackgroundBitmap.recycle();
        System.gc();
    }

    protected void loadBackgroundBitmap() {
        int resId;
        switch (CommonRes.ScreenSize.getCurrentScreenSize(getActivity())) {
            case MDPI:
            case HDPI:
            case XHDPI:
            case XXHDPI:
                break;
        }

        resId = getBackgroundBitmapResourceIdXxxhdpi();

        // The Bitmap is kept in a field so onDestroyView can recycle it. The BitmapDrawable gets
        // the resources so that density applies, and the same API check as in onDestroyView picks
        // the setter.
        mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), resId);
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), mBackgroundBitmap);
        if (Build.VERSION.SDK_INT >= 16) {
            mRootView.setBackground(drawable);
        } else {
            mRootView.setBackgroundDrawable(drawable);
        }
    }
}
