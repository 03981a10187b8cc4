/*
 * A TextView whose three constructors each apply the Roboto-Regular face, loaded through
 * MuzeiTypefaceUtil.getAndCache, so the font is the same however the view is created.
 */
package com.pririrex.piptec.muzei;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MuzeiTextView extends TextView {
    public MuzeiTextView(Context context) {
        super(context);
        setTypeFace(context);
    }

    public MuzeiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFace(context);
    }

    public MuzeiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeFace(context);
    }

    private void setTypeFace(Context context) {
        // In edit mode (the layout preview) the font is not loaded and the default typeface stays.
        if (!isInEditMode()){
            Typeface tf = MuzeiTypefaceUtil.getAndCache(context,"Roboto-Regular.ttf");
            setTypeface(tf);
        }
    }
}
