/*
 * Keeps the per-widget and shared settings of the stats widgets in a SimpleSettingsProvider store,
 * reached through SimpleSettings with CLASS as the provider. AppWidgets builds every per-widget
 * key from getKeyPrefix and the widget id, reads the theme list once from resources, and holds the
 * settings that all stats widgets have. StatsAppWidgets, StatsBoxAppWidgets and
 * StatsListAppWidgets extend it in a chain, and each is reached through its static instance i.
 * Shared values such as the date format, time format and battery text sit directly under the
 * prefix, outside any widget id, so deleting one widget leaves them in place.
 */
package com.pririrex.libs.app_widgets.stats_widgets.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.commons.Themes.ColorScheme;
import com.pririrex.libs.commons.utils.CommonRes;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings of the stats widgets. Every per-widget key is {@code app_widgets.stats.<id>.<name>}, so
 * one operation deletes all settings of a widget; the date and time formats are shared by all.
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * Passed to every SimpleSettings and SimpleContract call, so all reads, writes and deletes
     * target this provider's store.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        // The SQLite file the settings are stored in.
        return "stats-widgets.lib-settings.sqlite";
    }

    /** App widgets. */
    public static class AppWidgets {

        /** Parsed once per process from the themes array. */
        private static List<Theme> sThemes;

        protected AppWidgets() {
        }

        /**
         * Gets all defined themes.
         */
        @NonNull
        public static synchronized List<Theme> getThemes(@NonNull final Context context) {
            // Every call after the first returns the cached list, so the resources of the first
            // context decide the themes for the rest of the process; synchronized keeps two first
            // calls from both building it.
            if (sThemes != null) return sThemes;

            final List<Theme> themes = new ArrayList<>();
            // Each entry of the array is a style resource whose attributes give one theme, in
            // array order, so a stored theme index is a position in this array.
            final TypedArray a = context.getResources().obtainTypedArray(R.array.nw__stats_widgets__app_widget_themes);
            try {
                for (int i = 0; i < a.length(); i++) {
                    final int styleId = a.getResourceId(i, 0);
                    // Reads the box side, battery symbol and tab header drawables from the style;
                    // a missing attribute gives 0.
                    final TypedArray b = context.obtainStyledAttributes(styleId, R.styleable.Nw__StatsWidgets__Theme);
                    try {
                        themes.add(new Theme(ColorScheme.getColorScheme(context, styleId),
                                b.getResourceId(R.styleable.Nw__StatsWidgets__Theme_nw__stats_widgets__box_side, 0),
                                b.getResourceId(R.styleable.Nw__StatsWidgets__Theme_nw__stats_widgets__battery_symbol, 0),
                                b.getResourceId(R.styleable.Nw__StatsWidgets__Theme_nw__stats_widgets__tab_header, 0)));
                    } finally {
                        // Both typed arrays are recycled in finally blocks, so a failing entry
                        // does not leak them.
                        b.recycle();
                    }
                }
            } finally {
                a.recycle();
            }
            // Made unmodifiable so that callers sharing the cached list cannot change it for
            // others.
            sThemes = Collections.unmodifiableList(themes);
            return sThemes;
        }

        /** App widget theme: its colour scheme and frame art. */
        public static class Theme implements Parcelable {

            public final ColorScheme colorScheme;

            /**
             * Drawable resource ids for the box frame, the battery symbol and the focused tab
             * header; each is 0 where the style left the attribute out.
             */
            public final int resDrawableBackgroundBoxLeftSide, resDrawableBackgroundBoxTopSide,
                    resDrawableBackgroundBoxRightSide, resDrawableBatterySymbol,
                    resDrawableBackgroundFocusedTabHeaderLeft, resDrawableBackgroundFocusedTabHeaderTitle,
                    resDrawableBackgroundFocusedTabHeaderMiddle, resDrawableBackgroundFocusedTabHeaderRight;

            /** The box sides share one frame, the tab header parts one header. */
            private Theme(final ColorScheme colorScheme, final int resBoxSide, final int resBatterySymbol,
                          final int resTabHeader) {
                // Expands the three style values to the eight fields: the box side fills left, top
                // and right, and the tab header fills all four header parts.
                this(colorScheme, new int[]{resBoxSide, resBoxSide, resBoxSide, resBatterySymbol,
                        resTabHeader, resTabHeader, resTabHeader, resTabHeader});
            }

            /**
             * Reads exactly eight entries in the order resources() writes them, so the two must
             * change together.
             */
            private Theme(final ColorScheme colorScheme, final int[] res) {
                this.colorScheme = colorScheme;
                resDrawableBackgroundBoxLeftSide = res[0];
                resDrawableBackgroundBoxTopSide = res[1];
                resDrawableBackgroundBoxRightSide = res[2];
                resDrawableBatterySymbol = res[3];
                resDrawableBackgroundFocusedTabHeaderLeft = res[4];
                resDrawableBackgroundFocusedTabHeaderTitle = res[5];
                resDrawableBackgroundFocusedTabHeaderMiddle = res[6];
                resDrawableBackgroundFocusedTabHeaderRight = res[7];
            }

            /**
             * Packs the eight ids for the parcel in the same order the array constructor reads
             * them.
             */
            private int[] resources() {
                return new int[]{resDrawableBackgroundBoxLeftSide, resDrawableBackgroundBoxTopSide,
                        resDrawableBackgroundBoxRightSide, resDrawableBatterySymbol,
                        resDrawableBackgroundFocusedTabHeaderLeft, resDrawableBackgroundFocusedTabHeaderTitle,
                        resDrawableBackgroundFocusedTabHeaderMiddle, resDrawableBackgroundFocusedTabHeaderRight};
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(final Parcel dest, final int flags) {
                dest.writeParcelable(colorScheme, flags);
                // The colour scheme is written before the id array, which is the order
                // createFromParcel reads them back in.
                dest.writeIntArray(resources());
            }

            public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {

                @Override
                public Theme createFromParcel(final Parcel source) {
                    // Restores the scheme with its own class loader, then hands the id array to
                    // the eight-entry constructor.
                    return new Theme((ColorScheme) source.readParcelable(ColorScheme.class.getClassLoader()),
                            source.createIntArray());
                }

                @Override
                public Theme[] newArray(final int size) {
                    return new Theme[size];
                }
            };
        }

        @NonNull
        protected String getKeyPrefix() {
            // StatsAppWidgets, StatsBoxAppWidgets and StatsListAppWidgets keep this prefix, so the
            // settings of one widget id from any of them share one key space and one delete clears
            // them all.
            return "app_widgets.stats";
        }

        protected final String key(final int appWidgetId, final String name) {
            // For example, widget 42 and the name theme_index give
            // app_widgets.stats.42.theme_index.
            return getKeyPrefix() + "." + appWidgetId + "." + name;
        }

        /**
         * Builds the operation that deletes all settings of the widget; it is not applied here.
         */
        @NonNull
        public final ContentProviderOperation getCpoToDeleteSettings(@NonNull final Context context,
                                                                      final int appWidgetId) {
            // Selects keys LIKE key(id, "%"); for widget 4 that is app_widgets.stats.4.%, and the
            // dot after the id keeps the keys of widget 42 from matching. Shared keys such as
            // app_widgets.stats.date_format have no id segment, so they survive.
            return ContentProviderOperation
                    .newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
                    .withSelection(SimpleSettings.COLUMN_KEY + " LIKE ?",
                            new String[]{key(appWidgetId, "%")})
                    .build();
        }

        public final int getThemeIndex(@NonNull final Context context, final int appWidgetId) {
            // Defaults to 0, the first theme, when nothing is stored.
            return SimpleSettings.getInt(context, CLASS, key(appWidgetId, "theme_index"), 0);
        }

        public final void setThemeIndex(@NonNull final Context context, final int appWidgetId, final int value) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, "theme_index"), value);
        }

        /** The stored theme; an index out of the list gives the first theme. */
        @NonNull
        public final Theme getTheme(@NonNull final Context context, final int appWidgetId) {
            final List<Theme> themes = getThemes(context);
            final int index = getThemeIndex(context, appWidgetId);
            // For example, a stored index of 7 with five themes, or any negative index, falls back
            // to index 0.
            return themes.get(index >= 0 && index < themes.size() ? index : 0);
        }

        public final boolean areCallStatisticsShown(@NonNull final Context context, final int appWidgetId) {
            // Call statistics stay hidden until set; the date, time and battery settings below
            // default to shown.
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, "show_calls"), false);
        }

        public final void setCallStatisticsShown(@NonNull final Context context, final int appWidgetId,
                                                 final boolean value) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, "show_calls"), value);
        }

        public final boolean areMessageStatisticsShown(@NonNull final Context context, final int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, "show_messages"), false);
        }

        public final void setMessageStatisticsShown(@NonNull final Context context, final int appWidgetId,
                                                    final boolean value) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, "show_messages"), value);
        }
    }

    /** What all stats widgets show: date and time per widget, their formats for all. */
    public static class StatsAppWidgets extends AppWidgets {

        /**
         * Shared instance used by callers, for example by the shouldShowDate and shouldShowTime
         * defaults in the updater service.
         */
        public static final StatsAppWidgets i = new StatsAppWidgets();

        /**
         * The same object as i under another name.
         */
        public static final StatsAppWidgets instance = i;

        protected StatsAppWidgets() {
        }

        public final boolean isDateShown(@NonNull final Context context, final int appWidgetId) {
            // Defaults to true, so a widget with no stored value shows the date.
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, "show_date"), true);
        }

        public final void setDateShown(@NonNull final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, "show_date"), value);
        }

        public final boolean isTimeShown(@NonNull final Context context, final int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, "show_time"), true);
        }

        public final void setTimeShown(@NonNull final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, "show_time"), value);
        }

        @NonNull
        public final CommonRes.DateFormat getDateFormat(@NonNull final Context context) {
            final CommonRes.DateFormat[] values = CommonRes.DateFormat.values();
            // The format is shared by all widgets and stored as the enum ordinal, so reordering
            // the CommonRes.DateFormat constants changes what stored values mean.
            final int index = SimpleSettings.getInt(context, CLASS, getKeyPrefix() + ".date_format", 0);
            // An out-of-range ordinal, say 5 with three formats, gives the first format.
            return values[index >= 0 && index < values.length ? index : 0];
        }

        public final void setDateFormat(@NonNull final Context context, @NonNull final CommonRes.DateFormat value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + ".date_format", value.ordinal());
        }

        @NonNull
        public final CommonRes.TimeFormat getTimeFormat(@NonNull final Context context) {
            final CommonRes.TimeFormat[] values = CommonRes.TimeFormat.values();
            final int index = SimpleSettings.getInt(context, CLASS, getKeyPrefix() + ".time_format", 0);
            // Same fallback as the date format: an ordinal outside TimeFormat.values() gives the
            // first value.
            return values[index >= 0 && index < values.length ? index : 0];
        }

        public final void setTimeFormat(@NonNull final Context context, @NonNull final CommonRes.TimeFormat value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + ".time_format", value.ordinal());
        }
    }

    /** Stats box widgets: battery shown per widget, the battery text for all. */
    public static class StatsBoxAppWidgets extends StatsAppWidgets {

        public static final StatsBoxAppWidgets i = new StatsBoxAppWidgets();

        protected StatsBoxAppWidgets() {
        }

        public final boolean areBatteryStatisticsShown(@NonNull final Context context, final int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, "show_battery"), true);
        }

        public final void setBatteryStatisticsShown(@NonNull final Context context, final int appWidgetId,
                                                    final boolean value) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, "show_battery"), value);
        }

        @NonNull
        public final String getBatteryText(@NonNull final Context context) {
            // Shared by all box widgets; the string resource is the default when nothing is
            // stored.
            return SimpleSettings.getValue(context, CLASS, getKeyPrefix() + ".battery_text",
                    context.getString(R.string.nw__stats_widgets__text__battery));
        }

        public final void setBatteryText(@NonNull final Context context, final CharSequence value) {
            // A null value is stored as an empty string rather than removing the key.
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + ".battery_text",
                    value == null ? "" : value.toString());
        }
    }

    /** Stats list and Fo4 stats widgets: title and active shortcut group per widget. */
    public static class StatsListAppWidgets extends StatsAppWidgets {

        public static final StatsListAppWidgets i = new StatsListAppWidgets();

        protected StatsListAppWidgets() {
        }

        public final String getTitle(@NonNull final Context context, final int appWidgetId) {
            // The string resource is the default title when none is stored for this widget.
            return SimpleSettings.getValue(context, CLASS, key(appWidgetId, "title"),
                    context.getString(R.string.nw__stats_widgets__text__stats__AA));
        }

        public final void setTitle(@NonNull final Context context, final int appWidgetId, final CharSequence value) {
            // Null is stored as an empty string, as with the battery text.
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, "title"), value == null ? "" : value.toString());
        }

        public final int getActiveGroupId(@NonNull final Context context, final int appWidgetId) {
            // Defaults to 0 when no group was stored for this widget.
            return SimpleSettings.getInt(context, CLASS, key(appWidgetId, "active_group_id"), 0);
        }

        public final void setActiveGroupId(@NonNull final Context context, final int appWidgetId, final int value) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, "active_group_id"), value);
        }
    }
}
