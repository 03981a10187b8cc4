package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Views {

    private Views() {}

    /**
     * A simple method to show soft input from a view.
     * 
     * @param context
     * @param v
     */
    public static final void showSoftInputFromView(@NonNull Context context, @NonNull View v) {
        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // A zero flag requests the soft input with no extra behaviour.
        imm.showSoftInput(v, 0);
    }

    /**
     * A simple method to hide soft input from a view.
     * 
     * @param context
     * @param v
     */
    public static final void hideSoftInputFromView(@NonNull Context context, @NonNull View v) {
        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the view's window token, so the view should be attached to a window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * See
     * {@link #applyDimensionDip(DisplayMetrics, float)}.
     *
     * @param context
     * @param dip
     * @return the pixel value of the specified <strong>dip</strong>.
     */
    public static float applyDimensionDip(@NonNull Context context, float dip) {
        return applyDimensionDip(context.getResources(), dip);
    }

    /**
     * See
     * {@link #applyDimensionDip(DisplayMetrics, float)}.
     *
     * @param res
     * @param dip
     * @return the pixel value of the specified <strong>dip</strong>.
     */
    public static float applyDimensionDip(@NonNull Resources res, float dip) {
        return applyDimensionDip(res.getDisplayMetrics(), dip);
    }

    /**
     * A simple method to apply dimension unit as {@link TypedValue#COMPLEX_UNIT_DIP}.
     * 
     * @param metrics the {@link DisplayMetrics}, e.g. {@code context.getResources().getDisplayMetrics()}.
     * @param dip dip value.
     * @return the pixel value of the specified <strong>dip</strong>.
     */
    public static float applyDimensionDip(@NonNull DisplayMetrics metrics, float dip) {
        // Pixels are dip times density. For example, 5 dip at density 2.0 gives 10 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    /**
     * See
     * {@link #applyDimensionSp(DisplayMetrics, float)}.
     *
     * @param context
     * @param sp
     * @return the pixel value of the specified <strong>sp</strong>.
     */
    public static float applyDimensionSp(@NonNull Context context, float sp) {
        return Views.applyDimensionSp(context.getResources(), sp);
    }

    /**
     * See
     * {@link #applyDimensionSp(DisplayMetrics, float)}.
     *
     * @param res
     * @param sp
     * @return the pixel value of the specified <strong>sp</strong>.
     */
    public static float applyDimensionSp(@NonNull Resources res, float sp) {
        return Views.applyDimensionSp(res.getDisplayMetrics(), sp);
    }

    /**
     * A simple method to apply dimension unit as {@link TypedValue#COMPLEX_UNIT_SP}.
     * 
     * @param metrics the {@link DisplayMetrics}, e.g. {@code context.getResources().getDisplayMetrics()}.
     * @param sp sp value.
     * @return the pixel value of the specified <strong>sp</strong>.
     */
    public static float applyDimensionSp(@NonNull DisplayMetrics metrics, float sp) {
        // sp uses scaledDensity, which also follows the user's font scale setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /**
     * Short {@link Vibrator#vibrate(long) vibration}
     * <p>
     * The code is: {@code vibrate(context, 100L)}.
     * 
     * @param context
     */
    public static void shortVibrate(@NonNull Context context) {
        Views.vibrate(context, 100L);
    }

    /**
     * A helper method for {@link Vibrator#vibrate(long)}.
     * 
     * @param context
     * @param milliseconds
     */
    public static void vibrate(@NonNull Context context, long milliseconds) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrating requires the VIBRATE permission in the manifest.
        vibrator.vibrate(milliseconds);
    }

}
