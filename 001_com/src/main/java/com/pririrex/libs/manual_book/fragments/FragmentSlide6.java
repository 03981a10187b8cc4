/*
 * Sixth page: gives BaseSlideFragment its layout and background image, and lists two text views,
 * nw_manual_book__text_1 and nw_manual_book__text_2, for the light typeface.
 */
package com.pririrex.libs.manual_book.fragments;

import com.pririrex.libs.manual_book.R;

public class FragmentSlide6 extends BaseSlideFragment {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.nw_manual_book__fragment__slide_6;
    }

    @Override
    protected int getBackgroundBitmapResourceIdXxxhdpi() {
        return R.drawable.nw_manual_book__slide_6;
    }

    @Override
    protected int[] getTextViewIds() {
        return new int[]{R.id.nw_manual_book__text_1, R.id.nw_manual_book__text_2};
    }
}
