/*
 * Fifth page: supplies its layout and background image, and lists four text views,
 * nw_manual_book__text_1 to nw_manual_book__text_4, for the base class to set in the light
 * typeface.
 */
package com.pririrex.libs.manual_book.fragments;

import com.pririrex.libs.manual_book.R;

public class FragmentSlide5 extends BaseSlideFragment {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.nw_manual_book__fragment__slide_5;
    }

    @Override
    protected int getBackgroundBitmapResourceIdXxxhdpi() {
        return R.drawable.nw_manual_book__slide_5;
    }

    @Override
    protected int[] getTextViewIds() {
        return new int[]{R.id.nw_manual_book__text_1, R.id.nw_manual_book__text_2, R.id.nw_manual_book__text_3, R.id.nw_manual_book__text_4};
    }
}
