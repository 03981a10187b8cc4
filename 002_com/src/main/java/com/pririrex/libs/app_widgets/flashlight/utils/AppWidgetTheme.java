/*
 * Loads the widget theme styles listed in an array resource into a static array of AppWidgetTheme,
 * which is built once and cached. Each theme keeps its style resource and the Themes.ColorScheme
 * built from that style. The flash-on, flash-off and selector-preview background drawables are not
 * stored with the theme; parseThemeData reads them from the style again on each call.
 */
package com.pririrex.libs.app_widgets.flashlight.utils;

import android.content.Context;
import android.content.res.TypedArray;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.commons.Themes;

@SuppressWarnings("unused")
public class AppWidgetTheme {
    /**
     * Holds background drawable resource IDs read from one theme style; any attribute the style
     * does not set yields 0.
     */
    public static class ThemeData {
        public final int resAppWidgetBackgroundFlashOn;
        public final int resAppWidgetBackgroundFlashOff;
        public final int resAppWidgetBackgroundSelectorPreview;

        private ThemeData(Context context, int resStyle) {
            TypedArray a = context.obtainStyledAttributes(resStyle, R.styleable.Nw_FlashlightAppWidget__AppWidget_Theme);

            resAppWidgetBackgroundFlashOn =
                    a.getResourceId(R.styleable.Nw_FlashlightAppWidget__AppWidget_Theme_nw__flashlight_appwidget__bgr__app_widget__flash_on,
                            0);
            resAppWidgetBackgroundFlashOff =
                    a.getResourceId(R.styleable.Nw_FlashlightAppWidget__AppWidget_Theme_nw__flashlight_appwidget__bgr__app_widget__flash_off,
                            0);
            resAppWidgetBackgroundSelectorPreview =
                    a.getResourceId(R.styleable.Nw_FlashlightAppWidget__AppWidget_Theme_nw__flashlight_appwidget__bgr__app_widget__selector_preview,
                            0);

            // The TypedArray is recycled only after all three reads, since it cannot be used once
            // recycled.
            a.recycle();
        }
    }

    public static AppWidgetTheme[] getThemes(Context context) {
        // After the first call the cached array is returned, so the context passed to later calls
        // is not used.
        if (mThemes != null)
            return mThemes;

        TypedArray a = context.getResources().obtainTypedArray(R.array.nw__flashlight_appwidget__app_widget_themes);
        try {
            final int COUNT = a.length();
            AppWidgetTheme[] themes = new AppWidgetTheme[COUNT];
            for (int i = 0; i < COUNT; i++) {
                // An array entry that is not a resource reference gives 0, and that value is still
                // wrapped as a theme.
                int themeRes = a.getResourceId(i, 0);
                themes[i] = new AppWidgetTheme(context, themeRes);
            }

            mThemes = themes;

        } finally {
            a.recycle();
        }

        return mThemes;
    }

    private AppWidgetTheme(Context context, int resStyle) {
        colorScheme = Themes.ColorScheme.getColorScheme(context, resStyle);
        mResStyle = resStyle;
    }

    public ThemeData parseThemeData(Context context) {
        return new ThemeData(context, mResStyle);
    }

    private final int mResStyle;
    public final Themes.ColorScheme colorScheme;
    private static AppWidgetTheme[] mThemes;
}
