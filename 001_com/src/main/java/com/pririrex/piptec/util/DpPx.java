package com.pririrex.piptec.util;

import android.content.Context;

public class DpPx {

    private DpPx() {
    }

    /** Density-independent pixels to pixels on this screen, rounded. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
