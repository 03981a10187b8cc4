/*
 * Fourth page: gives BaseSlideFragment its layout and background image, with
 * nw_manual_book__text_1 as the only text view given the light typeface.
 */
package com.pririrex.libs.manual_book.fragments;

import com.pririrex.libs.manual_book.R;

public class FragmentSlide4 extends BaseSlideFragment {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.nw_manual_book__fragment__slide_4;
    }

    @Override
    protected int getBackgroundBitmapResourceIdXxxhdpi() {
        return R.drawable.nw_manual_book__slide_4;
    }

    @Override
    protected int[] getTextViewIds() {
        return new int[]{R.id.nw_manual_book__text_1};
    }
}
