package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Common utilities to deal with {@link View}.
 * 
 * 
 */
public class Views {

    private Views() {
    }

    /**
     * Applies dimension {@code dip} to a value.
     * 
     * @param context
     *            the context.
     * @param value
     *            the value.
     * @return the new value.
     */
    public static float applyDimensionDip(Context context, float value) {
        return applyDimensionDip(context.getResources(), value);
    }

    /**
     * Applies dimension {@code dip} to a value.
     * 
     * @param res
     *            the resources.
     * @param value
     *            the value.
     * @return the new value.
     */
    public static float applyDimensionDip(Resources res, float value) {
        return applyDimensionDip(res.getDisplayMetrics(), value);
    }

    /**
     * Applies dimension {@code dip} to a value.
     * 
     * @param metrics
     *            the metrics.
     * @param value
     *            the value.
     * @return the new value.
     */
    public static float applyDimensionDip(DisplayMetrics metrics, float value) {
        // Converts dip to pixels with the display density, e.g. 5dip at density 2.0 gives 10px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    /**
     * Applies dimension {@code sp} to a value.
     * 
     * @param context
     *            the context.
     * @param value
     *            the value.
     * @return the new value.
     */
    public static float applyDimensionSp(Context context, float value) {
        return applyDimensionSp(context.getResources(), value);
    }

    /**
     * Applies dimension {@code sp} to a value.
     * 
     * @param res
     *            the resources.
     * @param value
     *            the value.
     * @return the new value.
     */
    public static float applyDimensionSp(Resources res, float value) {
        return applyDimensionSp(res.getDisplayMetrics(), value);
    }

    /**
     * Applies dimension {@code sp} to a value.
     * 
     * @param metrics
     *            the metrics.
     * @param value
     *            the value.
     * @return the new value.
     */
    public static float applyDimensionSp(DisplayMetrics metrics, float value) {
        // sp also scales by the user's font scale, e.g. 10sp at density 2.0 and font scale 1.5
        // gives 30px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
    }

    /**
     * Hides soft keyboard.
     * 
     * @param context
     *            the context.
     * @param view
     *            the view.
     * @see InputMethodManager#hideSoftInputFromWindow(android.os.IBinder, int)
     */
    public static final void hideSoftInputFromView(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A view not attached to a window has a null token, so the keyboard is not hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A fixed 100 ms vibration.
     */
    public static void shortVibrate(Context context) {
        vibrate(context, 100);
    }

    /**
     * Shows soft keyboard.
     * 
     * @param context
     *            the context.
     * @param view
     *            the view.
     * @see InputMethodManager#showSoftInput(View, int)
     */
    public static final void showSoftInputFromView(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view usually needs focus for the keyboard to appear.
        imm.showSoftInput(view, 0);
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The app needs the VIBRATE permission, or this call throws.
        vibrator.vibrate(milliseconds);
    }
}
