/*
 * Edits the look of one weather widget in a static Bundle, sPending, which outlives the fragment
 * view and is shared by every instance in the process. On a fresh start onViewCreated fills it
 * from LibSettings, on recreation it keeps it, and in both cases it binds the spinner, check boxes
 * and seek bar to it. commitSettings later writes the bundle under a given widget id and clears
 * it. setThemeIndex may be called before the view is created, so that editing starts from a chosen
 * theme instead of the stored one.
 */
package com.pririrex.libs.app_widgets.weather.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;
import com.pririrex.libs.commons.utils.CommonSettings;

/**
 * Theme and effects of a weather app widget: the theme (from the alternate list for alternate
 * widgets), header, background and its transparency, and which parts of the weather are shown.
 * What is chosen is kept until {@link #commitSettings(Context, int)} writes it.
 */
public class AppWidgetExtraSettingsFragment extends BaseAppWidgetSettingsFragment {

    /**
     * These keys live only inside sPending; they do not name stored settings.
     */
    private static final String KEY_THEME_INDEX = "theme_index";
    /**
     * Flag set by setThemeIndex so that the next fresh onViewCreated keeps the preset theme
     * instead of loading the stored one.
     */
    private static final String KEY_THEME_INDEX_PRESET = "theme_index_preset";
    private static final String KEY_SHOW_HEADER = "show_header";
    private static final String KEY_SHOW_BACKGROUND = "show_background";
    private static final String KEY_BACKGROUND_TRANSPARENCY = "background_transparency";
    private static final String KEY_SHOW_5_DAY_FORECAST = "show_5_day_forecast";
    private static final String KEY_SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";
    private static final String KEY_SHOW_PRESSURE_HUMIDITY_WIND = "show_pressure_humidity_wind";

    /**
     * The settings chosen on screen, not written yet.
     */
    private static final Bundle sPending = new Bundle();

    /**
     * Sets the theme index the fragment starts with.
     */
    public static void setThemeIndex(Context context, int themeIndex) {
        // The preset stays in the shared bundle until a fresh onViewCreated consumes it or
        // commitSettings clears it.
        sPending.putInt(KEY_THEME_INDEX, themeIndex);
        sPending.putBoolean(KEY_THEME_INDEX_PRESET, true);
    }

    /**
     * Writes the settings chosen on screen for {@code appWidgetId}; only those that were chosen.
     */
    public static void commitSettings(Context context, int appWidgetId) {
        // The theme is written whenever an index is pending, so a preset from setThemeIndex is
        // committed even if the view was never created.
        if (sPending.containsKey(KEY_THEME_INDEX))
            LibSettings.AppWidgets.setThemeIndex(context, appWidgetId, sPending.getInt(KEY_THEME_INDEX));
        // onViewCreated puts KEY_SHOW_HEADER together with the other five display values, so its
        // presence means all of them are pending and they are written as a group.
        if (sPending.containsKey(KEY_SHOW_HEADER)) {
            LibSettings.AppWidgets.setShowHeader(context, appWidgetId, sPending.getBoolean(KEY_SHOW_HEADER));
            LibSettings.AppWidgets.setShowBackground(context, appWidgetId, sPending.getBoolean(KEY_SHOW_BACKGROUND));
            LibSettings.AppWidgets.setBackgroundTransparency(context, appWidgetId, sPending.getFloat(KEY_BACKGROUND_TRANSPARENCY));
            LibSettings.AppWidgets.setShow5dayForecast(context, appWidgetId, sPending.getBoolean(KEY_SHOW_5_DAY_FORECAST));
            LibSettings.AppWidgets.setShowSunriseSunset(context, appWidgetId, sPending.getBoolean(KEY_SHOW_SUNRISE_SUNSET));
            LibSettings.AppWidgets.setShowPressureHumidityWind(context, appWidgetId,
                    sPending.getBoolean(KEY_SHOW_PRESSURE_HUMIDITY_WIND));
        }
        // Clearing also drops a leftover preset flag, so the next editing session starts from
        // stored values.
        sPending.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the caller adds the returned view to the container.
        return inflater.inflate(R.layout.nw__weather_app_widget__fragment__app_widget_extra_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        final int appWidgetId = getAppWidgetId();

        // A non-null state means the view is being recreated, so the values already in sPending,
        // including the user's unsaved choices, are kept.
        if (savedInstanceState == null) {
            if (!sPending.getBoolean(KEY_THEME_INDEX_PRESET))
                sPending.putInt(KEY_THEME_INDEX, LibSettings.AppWidgets.getThemeIndex(context, appWidgetId));
            // Consumed here so that only one fresh start uses the preset.
            sPending.remove(KEY_THEME_INDEX_PRESET);
            sPending.putBoolean(KEY_SHOW_HEADER, LibSettings.AppWidgets.isShowingHeader(context, appWidgetId));
            sPending.putBoolean(KEY_SHOW_BACKGROUND, LibSettings.AppWidgets.isShowingBackground(context, appWidgetId));
            sPending.putFloat(KEY_BACKGROUND_TRANSPARENCY, LibSettings.AppWidgets.getBackgroundTransparency(context, appWidgetId));
            sPending.putBoolean(KEY_SHOW_5_DAY_FORECAST, LibSettings.AppWidgets.isShowing5dayForecast(context, appWidgetId));
            sPending.putBoolean(KEY_SHOW_SUNRISE_SUNSET, LibSettings.AppWidgets.isShowingSunriseSunset(context, appWidgetId));
            sPending.putBoolean(KEY_SHOW_PRESSURE_HUMIDITY_WIND,
                    LibSettings.AppWidgets.isShowingPressureHumidityWind(context, appWidgetId));
        }

        // Alternate widgets get a different theme list, so the stored index refers to a position
        // in the list for this widget's kind.
        final AppWidgetTheme[] themes = AppWidgetTheme.getThemes(context, CommonSettings.isAppWidgetAlternate(appWidgetId));
        final String[] titles = new String[themes.length];
        for (int i = 0; i < themes.length; i++)
            titles[i] = getString(themes[i].resTitle);
        final Spinner spinnerThemes = view.findViewById(R.id.nw__weather_app_widget__spinner__theme);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerThemes.setAdapter(adapter);
        final int themeIndex = sPending.getInt(KEY_THEME_INDEX);
        // An index outside the list shows the first theme; because Spinner reports its selection
        // through onItemSelected after layout, sPending then holds 0 as well.
        spinnerThemes.setSelection(themeIndex >= 0 && themeIndex < themes.length ? themeIndex : 0);
        spinnerThemes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sPending.putInt(KEY_THEME_INDEX, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setUpCheckBox(view, R.id.nw__weather_app_widget__check__show_header, KEY_SHOW_HEADER);
        setUpCheckBox(view, R.id.nw__weather_app_widget__check__show_background, KEY_SHOW_BACKGROUND);
        setUpCheckBox(view, R.id.nw__weather_app_widget__check__show_5_day_forecast, KEY_SHOW_5_DAY_FORECAST);
        setUpCheckBox(view, R.id.nw__weather_app_widget__check__show_sunrise_sunset, KEY_SHOW_SUNRISE_SUNSET);
        setUpCheckBox(view, R.id.nw__weather_app_widget__check__show_pressure_humidity_wind, KEY_SHOW_PRESSURE_HUMIDITY_WIND);

        final SeekBar seekTransparency = view.findViewById(R.id.nw__weather_app_widget__seek__background_transparency);
        // Maps the stored fraction to the bar's range, so 0.35 with a max of 100 gives 35. The
        // listener is attached afterwards, so this call does not write a rounded value back.
        seekTransparency.setProgress(Math.round(sPending.getFloat(KEY_BACKGROUND_TRANSPARENCY) * seekTransparency.getMax()));
        seekTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores progress over max, so 35 of 100 becomes 0.35; fromUser is not checked, so
                // a change made in code also lands here.
                sPending.putFloat(KEY_BACKGROUND_TRANSPARENCY, progress / (float) seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setUpCheckBox(View view, int id, final String key) {
        final CheckBox checkBox = view.findViewById(id);
        // The box is checked from sPending before the listener is attached, so the initial state
        // is not written back.
        checkBox.setChecked(sPending.getBoolean(key));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sPending.putBoolean(key, isChecked);
            }
        });
    }

}
