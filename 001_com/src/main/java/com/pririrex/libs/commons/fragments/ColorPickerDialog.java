package com.pririrex.libs.commons.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.pririrex.libs.commons.R;
import com.rarepebble.colorpicker.ColorPickerView;

import bratania.android.fad7.Fad7;

/**
 * The dialog to let user pick a color.
 *
 */
public class ColorPickerDialog extends Fad7 {

    /**
     * <p>Type: {@code int}. The picked color.</p>
     */
    public static final int ID_COLOR = 0;

    private static final String CLASSNAME = ColorPickerDialog.class.getName();

    /**
     * <p>Type: {@code int}. The initial color.</p>
     */
    public static final String EXTRA_INITIAL_COLOR = CLASSNAME + ".INITIAL_COLOR";

    /**
     * <p>Type: {@code int}. The material color style resource of the color picker.
     */
    @SuppressWarnings("JavadocReference")
    public static final String EXTRA_MATERIAL_COLOR_STYLE_RES = CLASSNAME + ".MATERIAL_COLOR_STYLE_RES";

    private ColorPickerView mColorPickerView;

    public ColorPickerDialog() {
        super();
    }

    /**
     * Sets initial selected color.
     *
     * @return this builder
     */
    @NonNull
    public <T extends ColorPickerDialog> T setInitialColor(int initialColor) {
        //noinspection ConstantConditions,unchecked
        getArguments().putInt(EXTRA_INITIAL_COLOR, initialColor);
        return (T) ColorPickerDialog.this;
    }

    /**
     * Sets the color style to inherit.
     *
     * @param style the material color style resource.
     * @return this builder
     */
    @NonNull
    public <T extends ColorPickerDialog> T setMaterialColorStyleRes(int style) {
        //noinspection ConstantConditions,unchecked
        getArguments().putInt(EXTRA_MATERIAL_COLOR_STYLE_RES, style);
        // The returned type follows the caller's T and is unchecked, like setInitialColor.
        return (T) ColorPickerDialog.this;
    }

    @NonNull
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog result = super.onCreateDialog(savedInstanceState);
        final View contentView = result.getLayoutInflater().inflate(R.layout.nw_commons__fragment__color_picker, null);
        mColorPickerView = (ColorPickerView) contentView.findViewById(R.id.nw_commons__color_picker);
        // Black is used when no initial color was given.
        mColorPickerView.setColor(getArguments().getInt(EXTRA_INITIAL_COLOR, Color.BLACK));
        // The style is applied only when one was set, since 0 is not a valid style resource.
        if (getArguments().containsKey(EXTRA_MATERIAL_COLOR_STYLE_RES))
            mColorPickerView.setMaterialColorStyleRes(getArguments().getInt(EXTRA_MATERIAL_COLOR_STYLE_RES));

        result.setView(contentView);
        return result;
    }

    @Override
    public int getIntValue(int id) {
        switch (id) {
            case ID_COLOR:
                // Before the dialog view exists, black is returned, the same as the default
                // initial color.
                return mColorPickerView != null ?
                        mColorPickerView.getColor() : Color.BLACK;
            default:
                return super.getIntValue(id);
        }
    }
}
