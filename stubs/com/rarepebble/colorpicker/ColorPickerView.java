/*
 * Stand-in for the colour picker view of the com.rarepebble:colorpicker library, which is not
 * served: a small working picker written from its callers (ColorPickerDialog). Four sliders set
 * alpha, red, green and blue, a swatch shows the colour, and a material colour style adds a row of
 * preset colours (the style's colorPrimary, colorPrimaryDark and colorAccent) to pick from.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerView extends LinearLayout {

    /** Alpha, red, green, blue. */
    private final SeekBar[] mSliders = new SeekBar[4];
    private final View mSwatch;
    private final LinearLayout mPresets;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        final int height = (int) (48 * getResources().getDisplayMetrics().density);
        mSwatch = new View(context);
        addView(mSwatch, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        mPresets = new LinearLayout(context);
        addView(mPresets, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSwatch.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < mSliders.length; i++) {
            mSliders[i] = new SeekBar(context);
            mSliders[i].setMax(255);
            mSliders[i].setOnSeekBarChangeListener(listener);
            addView(mSliders[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setColor(Color.BLACK);
    }

    public int getColor() {
        return Color.argb(mSliders[0].getProgress(), mSliders[1].getProgress(),
                          mSliders[2].getProgress(), mSliders[3].getProgress());
    }

    public void setColor(int color) {
        mSliders[0].setProgress(Color.alpha(color));
        mSliders[1].setProgress(Color.red(color));
        mSliders[2].setProgress(Color.green(color));
        mSliders[3].setProgress(Color.blue(color));
        mSwatch.setBackgroundColor(color);
    }

    /** Shows the colorPrimary, colorPrimaryDark and colorAccent of the given style as presets. */
    public void setMaterialColorStyleRes(int styleRes) {
        mPresets.removeAllViews();
        final TypedArray a = getContext().obtainStyledAttributes(styleRes, new int[]{
                android.R.attr.colorPrimary, android.R.attr.colorPrimaryDark, android.R.attr.colorAccent});
        try {
            for (int i = 0; i < a.length(); i++) {
                if (!a.hasValue(i))
                    continue;
                final int color = a.getColor(i, Color.BLACK);
                final View preset = new View(getContext());
                preset.setBackgroundColor(color);
                preset.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setColor(color);
                    }
                });
                mPresets.addView(preset, new LayoutParams(0, mSwatch.getLayoutParams().height, 1f));
            }
        } finally {
            a.recycle();
        }
    }

}
