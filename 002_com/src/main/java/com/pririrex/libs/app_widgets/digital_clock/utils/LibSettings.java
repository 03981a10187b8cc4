/*
 * Loads clock-widget themes from typed-array resources and stores each widget's settings in a
 * settings provider backed by its own SQLite file. getThemes builds Theme objects, including their
 * date and time DateFormat lists, from style resources and caches the result in a static field,
 * with one cache for the normal set and one for the alternate set. getTheme reads a widget's
 * alternate flag from CommonSettings, picks the matching set and clamps the stored theme index.
 * Getters and setters build keys as prefix, widget ID and setting name, except the date and time
 * format indexes, which are shared by all widgets. Every read and write passes CLASS so that it
 * reaches this provider.
 */
package com.pririrex.libs.app_widgets.digital_clock.utils;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.commons.Themes.ColorScheme;
import com.pririrex.libs.commons.utils.CommonRes;
import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class LibSettings extends SimpleSettingsProvider {

    public static final String APPLICATION_ID = "com.pririrex.libs.app_widgets.digital_clock";

    /**
     * The asset root is computed from APPLICATION_ID at class initialization.
     */
    public static final String ASSET_PATH_ROOT = CommonRes.applicationIdToAssetPathRoot(APPLICATION_ID);

    /**
     * This field must stay declared after ASSET_PATH_ROOT because it reads that non-constant
     * field, and moving it above would be an illegal forward reference.
     */
    public static final String ASSET_PATH_FONTS = CommonRes.joinPaths(ASSET_PATH_ROOT, "fonts");

    @NonNull
    @Override
    protected String getDatabaseFileName() {
        // The provider's settings live in the SQLite file with this name, so stored values are
        // found only while the name stays the same.
        return "digital-clock-widget.lib-settings.33bc1bac-1c70-4075-acc1-23c04922bcac.sqlite";
    }

    //******************************
    //******************************
    //******************************

    /** App widgets. */
    public static class AppWidgets {

        /**
         * These are filled lazily by getThemes, one for each theme set, and nothing here clears
         * them, so a loaded set is kept for as long as the class stays loaded.
         */
        private static Theme[] mThemes, mThemes_Alt;

        /**
         * The constructor is protected so that DigitalClockAppWidgets can extend this class and
         * override getKeyPrefix.
         */
        protected AppWidgets() {
        }

        /**
         * Gets all defined themes.
         *
         * @return the array of themes.
         */
        @NonNull
        public static Theme[] getThemes(@NonNull final Context context, final boolean isAlt) {
            // A cached array is returned as the same instance each time, so any change a caller
            // makes to its elements is seen by later callers.
            if (!isAlt) {
                if (mThemes != null)
                    return mThemes;
            } else if (mThemes_Alt != null) {
                return mThemes_Alt;
            }

            Theme[] ret;

            // The isAlt flag picks which top-level array resource lists the themes.
            final int resId = isAlt
                    ? R.array.nw__digital_clock_app_widget__app_widget_themes__alt
                    : R.array.nw__digital_clock_app_widget__app_widget_themes;
            // Each item of this array is a style resource that serves both as the ColorScheme
            // source and as the style from which the theme attributes below are read.
            final TypedArray a = context.getResources().obtainTypedArray(resId);
            try {
                final int numberOfThemes = a.length();
                ret = new Theme[numberOfThemes];
                for (int themeIdx = 0; themeIdx < ret.length; themeIdx++) {
                    // Color scheme.
                    final int colorSchemeResId = a.getResourceId(themeIdx, 0);
                    final ColorScheme colorScheme = ColorScheme.getColorScheme(context, colorSchemeResId);

                    // Every other theme property comes from this styled array b, which is recycled
                    // once the background shadow values are read.
                    final TypedArray b = context.obtainStyledAttributes(colorSchemeResId,
                            R.styleable.Nw__DigitalClockAppWidget__Theme);
                    // Fonts.
                    @SuppressWarnings("deprecation")
                    Font<?>[] fonts = Font.fromArray(context, b.getResourceId(
                            R.styleable.Nw__DigitalClockAppWidget__Theme_res_f869b0ab__fonts, 0));
                    // Highlight fonts.
                    Font<?>[] highlightFonts;
                    int hlFontsResId = b.getResourceId(
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__highlight_fonts, 0);
                    // A missing highlight-fonts attribute yields resource ID 0, and then
                    // highlightFonts stays null instead of calling Font.fromArray.
                    highlightFonts = hlFontsResId != 0x0 ? Font.fromArray(context, hlFontsResId) : null;
                    // Date and time formats.
                    DateFormat[][] formats = new DateFormat[2][];
                    // Slot 0 holds the date formats and slot 1 the time formats, and the Theme
                    // constructor call below relies on that order.
                    final int[] formatArrayItemResIds = {
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__date_formats,
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__time_formats
                    };
                    for (int typeIdx = 0; typeIdx < formatArrayItemResIds.length; typeIdx++) {
                        // Each format attribute points to a typed array whose items are styles,
                        // one per DateFormat.
                        final TypedArray c = context.getResources().obtainTypedArray(
                                b.getResourceId(formatArrayItemResIds[typeIdx], 0));
                        formats[typeIdx] = new DateFormat[c.length()];
                        for (int formatIdx = 0; formatIdx < c.length(); formatIdx++) {
                            final TypedArray d = context.obtainStyledAttributes(c.getResourceId(formatIdx, 0),
                                    R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat);
                            final String pattern = d.getString(R.styleable
                                    .Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern);
                            final String[] patternParts;
                            // The parts are copied to Strings position by position, and a null
                            // entry stays null at the same index.
                            final CharSequence[] patternParts_seq = d.getTextArray(R.styleable
                                    .Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern_parts);
                            if (patternParts_seq != null) {
                                patternParts = new String[patternParts_seq.length];
                                for (int partIdx = 0; partIdx < patternParts_seq.length; partIdx++) {
                                    if (patternParts_seq[partIdx] != null)
                                        patternParts[partIdx] = patternParts_seq[partIdx].toString();
                                }
                            } else patternParts = null;
                            final int[] fieldTypes;
                            final int patternFieldsId = d.getResourceId(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern_fields, 0);
                            // Field types are loaded only when the attribute gives a positive
                            // resource ID, and otherwise stay null.
                            if (patternFieldsId > 0)
                                fieldTypes = context.getResources().getIntArray(patternFieldsId);
                            else fieldTypes = null;
                            // If the style has no text-style attribute, the format falls back to
                            // TEXT_STYLE_NORMAL.
                            final int textStyle = d.getInteger(R.styleable
                                    .Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__text_style, DateFormat.TEXT_STYLE_NORMAL);
                            // Every value has already been copied out of d, so recycling it before
                            // the constructor call is fine.
                            d.recycle();

                            formats[typeIdx][formatIdx] = new DateFormat(pattern, patternParts, fieldTypes, textStyle);
                        } // for (format)
                        c.recycle();
                    } // for (formats)
                    // Icons.
                    final int resIcAppWidgetSettings = b.getResourceId(
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__icon__app_widget_settings, 0);
                    // Background.
                    int[] backgroundDrawableResIds, backgroundDisplayNameResIds;
                    final int backgroundColor;
                    final boolean backgroundThemecraftShape;
                    final float backgroundThemecraftShapeCornerRadius;
                    // The background attribute must reference a real resource, because
                    // getResourceTypeName throws Resources.NotFoundException for ID 0.
                    final int resBackground = b.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr, 0);
                    final String resBgrTypeName = context.getResources().getResourceTypeName(resBackground);
                    // A color resource means a single solid background with an optional shape, and
                    // any other type is read as an array of selectable backgrounds.
                    if (TextUtils.equals("color", resBgrTypeName)) {
                        backgroundColor = b.getColor(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr, Color.TRANSPARENT);
                        backgroundThemecraftShape = b.getBoolean(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__themecraft_shape, false);
                        backgroundThemecraftShapeCornerRadius = b.getDimension(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__themecraft_shape__corner_radius, 0f);
                        // Color backgrounds have no drawable list, so both arrays are null.
                        backgroundDrawableResIds = backgroundDisplayNameResIds = null;
                    } else {
                        // In the array case, each item is a style that holds one drawable and its
                        // display name, and color, shape and corner radius take neutral values.
                        final TypedArray c = context.getResources().obtainTypedArray(resBackground);
                        backgroundColor = Color.TRANSPARENT;
                        backgroundThemecraftShape = false;
                        backgroundThemecraftShapeCornerRadius = 0f;
                        // The two arrays are parallel: index i pairs drawable i with display name
                        // i, and both have the array's length.
                        backgroundDrawableResIds = new int[c.length()];
                        backgroundDisplayNameResIds = new int[c.length()];
                        for (int resourceIdIdx = 0; resourceIdIdx < c.length(); resourceIdIdx++) {
                            final TypedArray d = context.obtainStyledAttributes(c.getResourceId(resourceIdIdx, 0),
                                    R.styleable.Nw_DigitalClockAppWidget_Background);
                            backgroundDrawableResIds[resourceIdIdx] = d.getResourceId(R.styleable.Nw_DigitalClockAppWidget_Background_nw__digital_clock_app_widget__bgr, 0);
                            backgroundDisplayNameResIds[resourceIdIdx] = d.getResourceId(R.styleable.Nw_DigitalClockAppWidget_Background_nw__digital_clock_app_widget__display_name, 0);
                            d.recycle();
                        } // background
                        c.recycle();
                    } // background
                    // Background shadow.
                    final int backgroundShadowColor = b.getColor(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__shadow_color, Color.TRANSPARENT);
                    // The default 0 equals Theme.GRAVITY_TOP.
                    final int backgroundShadowColorVerticalGravity = b.getInteger(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__shadow_color__vertical_gravity, 0);
                    b.recycle();

                    // formats[0] becomes dateFormats and formats[1] becomes timeFormats.
                    ret[themeIdx] = new Theme(colorScheme, fonts, highlightFonts,
                            formats[0], formats[1], resIcAppWidgetSettings,
                            backgroundDrawableResIds, backgroundDisplayNameResIds, backgroundColor, backgroundThemecraftShape, backgroundThemecraftShapeCornerRadius,
                            backgroundShadowColor, backgroundShadowColorVerticalGravity
                    );
                } // for (themes)

                // The cache is set only after every theme has loaded, so an exception part-way
                // leaves it null and the next call starts over.
                if (!isAlt)
                    mThemes = ret;
                else mThemes_Alt = ret;
            } finally {
                // The outer array is recycled even when loading throws.
                a.recycle();
            } // try ... finally

            return ret;
        }

        //*************************
        //*************************
        //*************************

        /** App widget theme definition. */
        public static class Theme {

            /**
             * These layout constants are shared by all themes and do not depend on any resource.
             */
            public static final float CONTENT_PADDING_DP = 2;

            public static final float TIME_MIN_TEXT_SIZE_SP = 40f;

            public static final int IC_APP_WIDGET_SETTINGS_ALPHA = 85;

            /**
             * These are the values expected in backgroundShadowColorVerticalGravity.
             */
            public static final int GRAVITY_TOP    = 0;
            public static final int GRAVITY_BOTTOM = 1;

            /**
             * The date text is 3.5 times smaller than the time text, so a 40sp time gives a date
             * of about 11.43sp.
             */
            public static final float getTextSizeForDate(float textSize) {
                return textSize / 3.5f;
            }

            /** Color scheme definition. */
            public final ColorScheme colorScheme;

            /** All available fonts. */
            public final Font<?>[] fonts, highlightFonts;

            /** Date formats. */
            public final DateFormat[] dateFormats;

            /** Time formats. */
            public final DateFormat[] timeFormats;

            // App widget icons.

            /** App widget settings button icon. */
            @DrawableRes
            public final int resIcAppWidgetSettings;

            // Background.

            @DrawableRes
            public final int[] backgroundDrawableResIds;
            /**
             * This array is parallel to backgroundDrawableResIds and is null when the background
             * is a single color.
             */
            @StringRes
            public final int[] backgroundDisplayNameResIds;

            /**
             * This is read from resources only for a color background, and is Color.TRANSPARENT
             * when the theme offers a drawable list.
             */
            @ColorInt
            public final int backgroundColor;

            /**
             * Whether a color background uses a Themecraft shape.
             */
            public final boolean backgroundThemecraftShape;

            /**
             * The radius is 0 for drawable-list backgrounds and for color backgrounds that set no
             * radius.
             */
            public final float backgroundThemecraftShapeCornerRadius;

            @ColorInt
            public final int backgroundShadowColor;
            /**
             * The value is compared against GRAVITY_TOP (0) and GRAVITY_BOTTOM (1).
             */
            public final int backgroundShadowColorVerticalGravity;

            /**
             * The constructor is private, so only getThemes creates themes, and the arrays are
             * stored by reference without copying.
             */
            private Theme(final ColorScheme colorScheme, final Font<?>[] fonts,
                          final Font<?>[] highlightFonts,
                          final DateFormat[] dateFormats,
                          final DateFormat[] timeFormats,
                          final int resIcAppWidgetSettings,
                          final int[] backgroundDrawableResIds, final int[] backgroundDisplayNameResIds,
                          final int backgroundColor, final boolean backgroundThemecraftShape,
                          final float backgroundThemecraftShapeCornerRadius,
                          final int backgroundShadowColor, final int backgroundShadowColorVerticalGravity) {
                this.colorScheme   = colorScheme;
                this.fonts         = fonts;
                this.highlightFonts = highlightFonts;
                this.dateFormats   = dateFormats;
                this.timeFormats   = timeFormats;

                this.resIcAppWidgetSettings = resIcAppWidgetSettings;

                this.backgroundDrawableResIds     = backgroundDrawableResIds;
                this.backgroundDisplayNameResIds  = backgroundDisplayNameResIds;

                this.backgroundColor            = backgroundColor;
                this.backgroundThemecraftShape = backgroundThemecraftShape;
                this.backgroundThemecraftShapeCornerRadius = backgroundThemecraftShapeCornerRadius;

                this.backgroundShadowColor              = backgroundShadowColor;
                this.backgroundShadowColorVerticalGravity = backgroundShadowColorVerticalGravity;
            } // Constructor

        } // Theme | class

        //*************************
        //*************************
        //*************************

        @NonNull
        protected String getKeyPrefix() {
            // This is the base key prefix, which DigitalClockAppWidgets extends with its own
            // segment.
            return "app_widgets";
        }

    } // AppWidgets | class

    //*************************
    //*************************
    //*************************

    /**
     * Defines format of date or time.
     */
    public static class DateFormat {

        /**
         * These values match the integer in the text-style resource attribute, and format
         * uppercases, lowercases or leaves the text unchanged to match.
         */
        public static final int TEXT_STYLE_NORMAL = 0;
        public static final int TEXT_STYLE_UPPER  = 1;
        public static final int TEXT_STYLE_LOWER  = 2;

        /**
         * This fixed instant is built once in the default time zone when the class loads, so
         * getSample gives the same preview text no matter what the current time is.
         */
        public static final Date SAMPLE_DATE =
                new GregorianCalendar(2099, GregorianCalendar.DECEMBER, 31, 23, 59).getTime();

        /**
         * The format string.
         *
         * @see SimpleDateFormat
         */
        public final String pattern;

        /**
         * The pattern split into parts, whose entries may be null when the resource left a
         * position empty.
         */
        public final String[] patternParts;

        /** The types of those parts (see above). */
        public final int[] patternFields;

        /** Text style. Basically, {@code upper case} or {@code lower case} or {@code normal}. */
        public final int textStyle;

        /**
         * The values are stored as given with no checks, so pattern may be null here and only
         * fails later in format.
         */
        public DateFormat(final String pattern, final String[] patternParts, final int[] patternFields, final int textStyle) {
            this.pattern      = pattern;
            this.patternParts = patternParts;
            this.patternFields = patternFields;
            this.textStyle    = textStyle;
        }

        /**
         * Formats the time by the specified format.
         *
         * @param time the time value (in milliseconds).
         * @return the formatted time.
         */
        public final String format(final long time) {
            // The millisecond value is wrapped in a Date and handled by the Date overload.
            return format(new Date(time));
        }

        /**
         * Formats the date by the specified format.
         *
         * @param date the date to format.
         * @return the formatted date.
         */
        public final String format(final Date date) {
            // A new SimpleDateFormat is built on every call in the default locale, so pattern must
            // be non-null and valid, or the constructor throws.
            String ret = new SimpleDateFormat(pattern).format(date);
            // The case change uses the default locale, and any style value other than UPPER or
            // LOWER leaves the text as formatted.
            switch (textStyle) {
                case TEXT_STYLE_UPPER:
                    ret = ret.toUpperCase();
                    break;

                case TEXT_STYLE_LOWER:
                    ret = ret.toLowerCase();
                    break;

                default:
                    break;
            } // switch

            return ret;
        }

        /**
         * Gets the sample of the format. In details, {@link #format(Date)} will be called with the
         * internal sample date, and the result string will be returned.
         *
         * @return the sample string.
         */
        public final String getSample() {
            // The shared sample instant is formatted with this format's pattern and text style.
            return format(SAMPLE_DATE);
        }

    } // DateFormat | class

    //******************************
    //******************************
    //******************************

    /** Digital-clock app widgets. */
    public static final class DigitalClockAppWidgets extends AppWidgets {

        /**
         * A single shared instance is used because the accessors are instance methods that depend
         * on the overridden getKeyPrefix.
         */
        public static final DigitalClockAppWidgets i = new DigitalClockAppWidgets();

        protected DigitalClockAppWidgets() {
        }

        /**
         * Several accessors spell these setting names as string literals instead, so each literal
         * must match its constant for getters, setters and deletion to agree.
         */
        private static final String KEY_FONT_INDEX        = "font_index";
        private static final String KEY_AM_PM_FONT_INDEX  = "am_pm_font_index";
        private static final String KEY_HIGHLIGHT_DAY     = "highlight_day";
        private static final String KEY_THEME_INDEX       = "theme_index";
        private static final String KEY_BACKGROUND_INDEX  = "background_index";
        private static final String KEY_BACKGROUND_COLOR  = "background_color";
        private static final String KEY_SHOW_DATE         = "show_date";
        private static final String KEY_DATE_FONT_INDEX   = "date_font_index";
        private static final String KEY_TEXT_COLOR        = "text_color";
        private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";
        private static final String KEY_DATE_FORMAT_INDEX = "date_format_index";
        private static final String KEY_TIME_FORMAT_INDEX = "time_format_index";
        private static final String KEY_APP_SHORTCUT      = "app_shortcut";

        /**
         * Builds a {@link android.content.ContentProviderOperation} that deletes all settings of the
         * given {@code appWidgetId}, and returns that object to you.
         * <p><strong>Example:</strong></p>
         * <pre>
         * ArrayList&lt;ContentProviderOperation&gt; operations = new ArrayList&lt;ContentProviderOperation&gt;();
         * operations.add(LibSettings.DigitalClockAppWidgets.i.getCpoToDeleteSettings(getContext(), appWidgetId));
         * </pre>
         *
         * This method <strong>does NOT</strong> delete the settings immediately. You must apply the
         * returned operation yourself, for example with {@code applyBatch()}.
         *
         * @param context {@code Context} instance
         * @param appWidgetId the app widget ID.
         * @return the {@link android.content.ContentProviderOperation} object.
         */
        @NonNull
        public final ContentProviderOperation getCpoToDeleteSettings(@NonNull Context context, int appWidgetId) {
            // Deletion matches every key under this widget's ID. With ID 7 the pattern is
            // app_widgets.digital_clocks.7.%, and the dot after the ID keeps widget 70 from
            // matching. The shared date and time format keys have no ID, so they are not deleted.
            return ContentProviderOperation
                    .newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
                    .withSelection("key LIKE '" + getKeyPrefix() + "." + appWidgetId + ".%'", null)
                    .build();
        }

        @NonNull
        @Override
        protected String getKeyPrefix() {
            // The full prefix becomes app_widgets.digital_clocks.
            return super.getKeyPrefix() + ".digital_clocks";
        }

        //******************************
        //******************************
        // GETTERS

        public final int getFontIndex(@NonNull Context context, final int appWidgetID) {
            // For widget 5 the key is app_widgets.digital_clocks.5.font_index, and the value is 0
            // when the key is absent.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".font_index", 0x0);
        }

        public final int getAmpmFontIndex(@NonNull Context context, final int appWidgetID) {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".am_pm_font_index", 0x0);
        }

        public final int getThemeIndex(@NonNull final Context context, final int appWidgetID) {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".theme_index", 0x0);
        }

        @NonNull
        public final Theme getTheme(@NonNull Context context, final int appWidgetID) {
            // The widget's alternate flag, which the __Alt providers set, decides which theme set
            // is searched.
            Theme[] themes = getThemes(context, CommonSettings.isAppWidgetAlternate(appWidgetID));
            int themeIndex = getThemeIndex(context, appWidgetID);
            // A stored index outside the array falls back to the first theme, so with 3 themes a
            // stored 5 gives theme 0. The theme array must not be empty, because themes[0] would
            // then throw.
            if (themeIndex < 0 || themeIndex >= themes.length)
                themeIndex = 0x0;

            return themes[themeIndex];
        }

        @ColorInt
        public final int getTextColor(@NonNull Context context, final int appWidgetID) {
            // The default 0 is a fully transparent ColorInt.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".text_color", 0x0);
        }

        public final boolean isDateShown(@NonNull Context context, final int appWidgetID) {
            // Without a stored value, the date is hidden.
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".show_date", false);
        }

        public final int getDateFontIndex(@NonNull Context context, final int appWidgetID) {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".date_font_index", 0x0);
        }

        public final int getBackgroundColor(@NonNull Context context, final int appWidgetID, int alternateColor) {
            // The caller supplies the value returned when no color is stored.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".background_color", alternateColor);
        }

        public final int getBackgroundIndex(@NonNull Context context, final int appWidgetID) {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".background_index", 0x0);
        }

        public final boolean isButtonSettingsShown(@NonNull Context context, final int appWidgetId) {
            // Without a stored value, the settings button is shown.
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_SHOW_BUTTON_SETTINGS, true);
        }

        public final int getDateFormatIndex(@NonNull Context context) {
             // This key has no widget ID, so every widget shares one date format index.
             return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + KEY_DATE_FORMAT_INDEX, 0x0);
        }

        public final boolean isHighlightDay(@NonNull Context context, final int appWidgetID) {
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + "." + appWidgetID + "." + KEY_HIGHLIGHT_DAY, true); // Set default to true
        }

        public final int getTimeFormatIndex(@NonNull Context context) {
            // Like the date format index, this key is shared by all widgets.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + KEY_TIME_FORMAT_INDEX, 0x0);
        }

        @Nullable
        public final ComponentName getAppShortcut(@NonNull Context context, final int appWidgetId) {
            // The shortcut is stored as a flattened ComponentName string.
            String text = SimpleSettings.getValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_APP_SHORTCUT);
            // A missing or empty value means no shortcut, and unflattenFromString also returns
            // null for text without a slash.
            if (TextUtils.isEmpty(text))
                return null;

            return ComponentName.unflattenFromString(text);
        }

        // END
        //******************************
        //******************************
        //******************************

        // SETTERS

        public final void setFontIndex(@NonNull Context context, final int appWidgetID, final int value) {
            // Each setter writes the same key that its matching getter reads.
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".font_index", value);
        }

        public final void setAmpmFontIndex(@NonNull Context context, final int appWidgetID, final int value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".am_pm_font_index", value);
        }

        public final void setThemeIndex(@NonNull Context context, final int appWidgetID, final int value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".theme_index", value);
        }

        public final void setTextColor(@NonNull Context context, final int appWidgetID, final int value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".text_color", value);
        }

        public final void setDateFontIndex(@NonNull Context context, final int appWidgetID, final int value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".date_font_index", value);
        }

        public final void setDateShown(@NonNull Context context, final int appWidgetID, final boolean value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".show_date", value);
        }

        public final void setBackgroundColor(@NonNull Context context, final int appWidgetID, final int backgroundColor) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".background_color", backgroundColor);
        }

        public final void setBackgroundIndex(@NonNull Context context, final int appWidgetID, final int value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + ".background_index", value);
        }

        public final void setButtonSettingsShown(@NonNull Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_SHOW_BUTTON_SETTINGS, value);
        }

        /**
         * Setting this changes the date format index for all widgets at once.
         */
        public final void setDateFormatIndex(@NonNull Context context, final int value) {
             SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + KEY_DATE_FORMAT_INDEX, value);
        }

        public final void setHighlightDay(@NonNull Context context, final int appWidgetID, final boolean value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetID + "." + KEY_HIGHLIGHT_DAY, value);
        }

        public final void setTimeFormatIndex(@NonNull Context context, final int value) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + KEY_TIME_FORMAT_INDEX, value);
        }

        public final void setAppShortcut(@NonNull Context context, final int appWidgetId, ComponentName val) {
            String key = getKeyPrefix() + "." + appWidgetId + "." + KEY_APP_SHORTCUT;
            // A null shortcut deletes the key, so getAppShortcut then returns null.
            if (val == null)
                SimpleSettings.deleteKey(context, CLASS, key);
            else SimpleSettings.setValue(context, CLASS, key, val.flattenToString());
        }

        // END
        //******************************
        //******************************
        //******************************

    } // DigitalClockAppWidgets | class

    //******************************
    //******************************
    //******************************

    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

} // LibSettings | class
