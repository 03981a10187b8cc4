package com.pririrex.libs.commons.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import android.support.v7.app.AlertDialog;

import com.pririrex.libs.commons.R;
import com.rarepebble.colorpicker.ColorPickerView;

import bratania.android.fad7.Fad7;

/**
 * Dialog for picking a color. The picked color is returned by {@link #getIntValue(int)} with
 * {@link #ID_COLOR}.
 */
public class ColorPickerDialog extends Fad7 {

    private static final String CLASSNAME = ColorPickerDialog.class.getName();

    public static final int ID_COLOR = 0;

    /**
     * Extra token to store initial color. The value should be type of {@link Integer}.
     */
    public static final String EXTRA_INITIAL_COLOR = CLASSNAME + ".INITIAL_COLOR";

    /**
     * Extra token to set {@link ColorPickerView#setMaterialColorStyleRes(int)}. This is an
     * optional extra. The value should be type of {@link Integer}.
     */
    public static final String EXTRA_MATERIAL_COLOR_STYLE_RES = CLASSNAME + ".MATERIAL_COLOR_STYLE_RES";

    /**
     * Color picker view.
     */
    private ColorPickerView mColorPickerView;

    @Override
    public int getIntValue(int id) {
        switch (id) {
            case ID_COLOR:
                // Before the dialog is created the view is null, so this yields black rather than
                // throwing.
                return mColorPickerView != null ? mColorPickerView.getColor() : Color.BLACK;
        }
        return super.getIntValue(id);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = super.onCreateDialog(savedInstanceState);

        View layout = dialog.getLayoutInflater().inflate(
                R.layout.nw_commons__fragment__color_picker, null);
        mColorPickerView = (ColorPickerView) layout.findViewById(R.id.nw_commons__color_picker);
        // Falls back to black when no initial color was given.
        mColorPickerView.setColor(getArguments().getInt(EXTRA_INITIAL_COLOR, Color.BLACK));
        // Only applied when the extra is present, because an absent key would read as 0, which is
        // not a usable style resource.
        if (getArguments().containsKey(EXTRA_MATERIAL_COLOR_STYLE_RES))
            mColorPickerView.setMaterialColorStyleRes(getArguments().getInt(EXTRA_MATERIAL_COLOR_STYLE_RES));

        dialog.setView(layout);

        return dialog;
    }

    /**
     * Writes to the arguments, so it takes effect only for a dialog created after this call.
     */
    public <T extends ColorPickerDialog> T setInitialColor(int color) {
        getArguments().putInt(EXTRA_INITIAL_COLOR, color);
        return (T) this;
    }

    public <T extends ColorPickerDialog> T setMaterialColorStyleRes(int materialColorStyleRes) {
        getArguments().putInt(EXTRA_MATERIAL_COLOR_STYLE_RES, materialColorStyleRes);
        return (T) this;
    }

}
