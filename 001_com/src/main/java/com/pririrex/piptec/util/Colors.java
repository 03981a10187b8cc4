package com.pririrex.piptec.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.graphics.Color;

public class Colors {

    private Colors() {
    }

    /** The colour the current theme gives the attribute, or transparent when it gives none. */
    @ColorInt
    public static int getThemeColor(@NonNull Context context, @AttrRes int attrId) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attrId});
        try {
            return a.getColor(0, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }
}
