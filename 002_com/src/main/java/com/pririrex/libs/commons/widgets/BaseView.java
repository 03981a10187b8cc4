package com.pririrex.libs.commons.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import bratania.android.res.Ru;

/**
 * A view that measures itself from the minimum size its subclass needs: {@link #measureMinWidth()}
 * and {@link #measureMinHeight()}, padding included.
 */
public abstract class BaseView extends View {

    /**
     * The four constructors mirror View's; the four-argument one needs API 21.
     */
    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** @return the given dips in pixels. */
    protected float applyDimensionDip(float dip) {
        return Ru.applyDimensionDip(getContext(), dip);
    }

    /** @return the minimum width, in pixels, padding included. */
    protected abstract int measureMinWidth();

    /** @return the minimum height, in pixels, padding included. */
    protected abstract int measureMinHeight();

    /**
     * getSuggestedMinimumWidth/Height add android:minWidth/minHeight and the background's size,
     * and the larger value wins. For example, a 100 px minimum gives 80 under AT_MOST 80, 200
     * under EXACTLY 200, and 100 under UNSPECIFIED.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The minimum size is the wanted size; the parent's spec may still bound or force it.
        setMeasuredDimension(resolveSize(Math.max(measureMinWidth(), getSuggestedMinimumWidth()), widthMeasureSpec),
                             resolveSize(Math.max(measureMinHeight(), getSuggestedMinimumHeight()), heightMeasureSpec));
    }

}
