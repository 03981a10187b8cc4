package com.pririrex.libs.app_widgets.weather.utils;

import android.content.Context;
import android.content.res.TypedArray;

import com.pririrex.libs.app_widgets.weather.R;

/**
 * A theme of the weather app widget: its title and the colours the widget's rows are drawn with.
 * The normal widgets draw from one list of themes, the alternate widgets from another.
 */
public class AppWidgetTheme {

    public final int resTitle;
    public final int textColorPrimary;
    public final int textColorSecondary;
    public final int backgroundColor;

    private static AppWidgetTheme[] mThemes;
    private static AppWidgetTheme[] mAltThemes;

    /**
     * The theme lists are read once and cached for the life of the process.
     *
     * @param alt {@code true} for the themes of the alternate widgets.
     */
    public static AppWidgetTheme[] getThemes(Context context, boolean alt) {
        // An empty array is not null, so it is cached as well, and a theme array with no entries
        // is read only once.
        AppWidgetTheme[] result = alt ? mAltThemes : mThemes;
        if (result != null)
            return result;

        final TypedArray a = context.getResources().obtainTypedArray(alt
                ? R.array.nw__weather_app_widget__app_widget_themes_alt
                : R.array.nw__weather_app_widget__app_widget_themes);
        try {
            result = new AppWidgetTheme[a.length()];
            // An entry that is not a resource reference gives a style id of 0.
            for (int i = 0; i < result.length; i++)
                result[i] = new AppWidgetTheme(context, a.getResourceId(i, 0));
        } finally {
            // Recycled in finally, so the array is returned even when building a theme throws.
            a.recycle();
        }

        if (alt) mAltThemes = result;
        else mThemes = result;
        return result;
    }

    private AppWidgetTheme(Context context, int resStyle) {
        // Attributes the style leaves out fall back to the defaults below: title 0, white primary
        // text, light grey secondary text, opaque black background.
        final TypedArray a = context.obtainStyledAttributes(resStyle, R.styleable.Nw_WeatherAppWidget__AppWidget_Theme);
        try {
            resTitle = a.getResourceId(R.styleable.Nw_WeatherAppWidget__AppWidget_Theme_nw__weather_app_widget__theme_title, 0);
            textColorPrimary = a.getColor(R.styleable.Nw_WeatherAppWidget__AppWidget_Theme_nw__weather_app_widget__text_color_primary, 0xffffffff);
            textColorSecondary = a.getColor(R.styleable.Nw_WeatherAppWidget__AppWidget_Theme_nw__weather_app_widget__text_color_secondary, 0xffc0c0c0);
            backgroundColor = a.getColor(R.styleable.Nw_WeatherAppWidget__AppWidget_Theme_nw__weather_app_widget__background_color, 0xff000000);
        } finally {
            a.recycle();
        }
    }

}
