/*
 * Keeps the live wallpaper's user settings in a settings store reached through SimpleSettings, and
 * builds the list of selectable backgrounds from resources. Getters read each value with a
 * default; the ones that return an enum or a speed map a stored index back into range. Setters
 * write values, and several of them drop input that falls outside the allowed range. The
 * background list is built from a resource array on the first call, then kept in a static field
 * and shared by every later call.
 */
package com.pririrex.piptec.pipboy_live_wallpaper.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import com.pririrex.libs.commons.Themes;
import com.pririrex.piptec.pipboy_live_wallpaper.R;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings provider.
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * The value is part of the database file name, so changing it makes the provider open a
     * different file and earlier saved settings are no longer found.
     */
    public static final String UID = "4c3d96e7-4c54-4669-b8bb-1c4181c1665b";

    @Override
    protected String getDatabaseFileName() {
        // Builds the file name as fixed prefix, then UID, then the ".sqlite" suffix.
        return "pipboy-live-wallpaper-settings." + UID + ".sqlite";
    }

    /**
     * Holds only static members. The private constructor below stops anyone from creating an
     * instance.
     */
    public static final class LiveWallpaper {

        private LiveWallpaper() {
        }

        /**
         * Every key starts with this prefix. Renaming the prefix or any key means values saved
         * under the old key are no longer read.
         */
        private static final String KEY_PREFIX = "live_wallpaper.";

        private static final String KEY_USE_BACKGROUND_WITH_LINES = KEY_PREFIX + "use_background_with_lines";
        private static final String KEY_DRAW_FOREGROUND_SCANLINE = KEY_PREFIX + "draw_foreground_scanline";
        private static final String KEY_FOREGROUND_SCANLINE_SPEED = KEY_PREFIX + "foreground_scanline_speed";
        private static final String KEY_FOREGROUND_SCANLINE_OPACITY = KEY_PREFIX + "foreground_scanline_opacity";
        private static final String KEY_DRAW_CLOCK = KEY_PREFIX + "draw_clock";
        private static final String KEY_DRAW_FRAME = KEY_PREFIX + "draw_frame";
        private static final String KEY_FRAME_TEXT = KEY_PREFIX + "frame_text";
        private static final String KEY_FRAME_HORIZONTAL_PADDING_INDEX = KEY_PREFIX + "frame_horizontal_padding_index";
        private static final String KEY_FRAME_VERTICAL_PADDING_INDEX = KEY_PREFIX + "frame_vertical_padding_index";
        private static final String KEY_BACKGROUND_ID = KEY_PREFIX + "background_id";
        private static final String KEY_BACKGROUND_LINES_OPACITY = KEY_PREFIX + "background_lines_opacity";
        private static final String KEY_BACKGROUND_LINES_BLUR_INDEX = KEY_PREFIX + "background_lines_blur_index";
        private static final String KEY_BACKGROUND_LINES_SIZE_INDEX = KEY_PREFIX + "background_lines_size_index";

        /**
         * The stored speed setting is an index into this array, not a speed. The default index 1
         * gives 2.0f.
         */
        public static final float[] FOREGROUND_SCANLINE_SPEEDS = {
                0.8f, 2.0f, 4.0f, 5.0f, 8.0f
        };

        /**
         * Stays null until getBackgrounds first succeeds. After that the same list is returned for
         * the rest of the process, whatever Context is passed in.
         */
        private static List<Background> mBackgrounds;

        /**
         * Reads the stored id, which is -1 when nothing was saved, and searches the list for a
         * matching id. When nothing matches, for example on first run or when the stored theme is
         * no longer in the array, it falls back to the first entry. That fallback requires the
         * list to be non-empty.
         */
        public static final Background getBackground(final Context context) {
            final List<Background> backgrounds = getBackgrounds(context);
            final int backgroundId = SimpleSettings.getInt(context, LibSettings.class, KEY_BACKGROUND_ID, -1);
            for (final Background background : backgrounds) {
                if (background.id == backgroundId) return background;
            }
            return backgrounds.get(0);
        }

        /**
         * An out-of-range stored ordinal falls back to 0, i.e. BLUR_0. For example, a stored 5
         * against two constants gives BLUR_0.
         */
        public static final Background.BackgroundLinesBlur getBackgroundLinesBlur(final Context context) {
            int backgroundLinesBlur = SimpleSettings.getInt(context, LibSettings.class, KEY_BACKGROUND_LINES_BLUR_INDEX, 0);
            if (backgroundLinesBlur < 0 || backgroundLinesBlur >= Background.BackgroundLinesBlur.values().length) {
                backgroundLinesBlur = 0;
            }
            return Background.BackgroundLinesBlur.values()[backgroundLinesBlur];
        }

        /**
         * Defaults to 80. The setter accepts only 0 to 100.
         */
        public static final int getBackgroundLinesOpacity(final Context context) {
            return SimpleSettings.getInt(context, LibSettings.class, KEY_BACKGROUND_LINES_OPACITY, 80);
        }

        /**
         * Uses the same clamping as the blur getter. Ordinal 0 is NORMAL, so NORMAL is both the
         * default and the fallback.
         */
        public static final Background.BackgroundLinesSize getBackgroundLinesSize(final Context context) {
            int backgroundLinesSize = SimpleSettings.getInt(context, LibSettings.class, KEY_BACKGROUND_LINES_SIZE_INDEX, 0);
            if (backgroundLinesSize < 0 || backgroundLinesSize >= Background.BackgroundLinesSize.values().length) {
                backgroundLinesSize = 0;
            }
            return Background.BackgroundLinesSize.values()[backgroundLinesSize];
        }

        /**
         * Each entry of the resource array is a style resource. From it the code reads a theme id,
         * a color scheme and three styled attributes: title, portrait image and lines color. The
         * cache is assigned only after the loop finishes, so a failure part-way leaves
         * mBackgrounds null and the next call starts again.
         */
        public static List<Background> getBackgrounds(final Context context) {
            if (mBackgrounds != null) return mBackgrounds;
            final TypedArray types = context.getResources().obtainTypedArray(R.array.pipboy_live_wallpaper__backgrounds);
            try {
                final List<Background> backgrounds = new ArrayList<>();
                for (int i = 0; i < types.length(); i++) {
                    final int res = types.getResourceId(i, 0);
                    final int themeId = Themes.getThemeId(context, res);
                    final Themes.ColorScheme colorScheme = Themes.ColorScheme.getColorScheme(context, res);
                    final TypedArray attrs = context.obtainStyledAttributes(res,
                            R.styleable.Nw_PipBoyLiveWallpaper__Background);
                    final int resTitle = attrs.getResourceId(
                            R.styleable.Nw_PipBoyLiveWallpaper__Background_pipboy_live_wallpaper__title, 0);
                    final int resBackgroundPortrait = attrs.getResourceId(
                            R.styleable.Nw_PipBoyLiveWallpaper__Background_pipboy_live_wallpaper__bgr_portrait, 0);
                    final int resBackgroundLinesColor = attrs.getResourceId(
                            R.styleable.Nw_PipBoyLiveWallpaper__Background_pipboy_live_wallpaper__lines_color, 0);
                    // linesColor stays 0 when the style defines no lines color, and hasLines is
                    // then false.
                    int linesColor = 0;
                    // Context.getColor exists from API 23 (M). Older devices use the Resources
                    // form instead.
                    if (resBackgroundLinesColor > 0) linesColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? context.getColor(resBackgroundLinesColor)
                            : context.getResources().getColor(resBackgroundLinesColor);
                    // The per-style attribute array is recycled inside the loop. The outer array
                    // is recycled in the finally block, which also runs on an exception.
                    attrs.recycle();
                    // The theme id doubles as the background id, so the stored background setting
                    // is a theme resource id.
                    backgrounds.add(new Background(themeId, resTitle, resBackgroundPortrait, colorScheme.color, resBackgroundLinesColor > 0, linesColor));
                }
                mBackgrounds = backgrounds;
                return mBackgrounds;
            } finally {
                types.recycle();
            }
        }

        /**
         * Defaults to 10. The setter accepts only 0 to 100.
         */
        public static final int getForegroundScanlineOpacity(final Context context) {
            return SimpleSettings.getInt(context, LibSettings.class, KEY_FOREGROUND_SCANLINE_OPACITY, 10);
        }

        public static final float getForegroundScanlineSpeed(final Context context) {
            int index = getForegroundScanlineSpeedIndex(context);
            // A stored index outside 0 to 4 falls back to index 1. For example, a stored 7 yields
            // 2.0f.
            if (index < 0 || index >= FOREGROUND_SCANLINE_SPEEDS.length) index = 1;
            return FOREGROUND_SCANLINE_SPEEDS[index];
        }

        /**
         * Returns the raw stored index with no range check. Use getForegroundScanlineSpeed to get
         * a speed value that is always in range.
         */
        public static final int getForegroundScanlineSpeedIndex(final Context context) {
            return SimpleSettings.getInt(context, LibSettings.class, KEY_FOREGROUND_SCANLINE_SPEED, 1);
        }

        public static final int getFrameHorizontalPaddingIndex(final Context context) {
            // Returns the index unclamped and defaults to 0. What the index means is decided by
            // the caller.
            return SimpleSettings.getInt(context, LibSettings.class, KEY_FRAME_HORIZONTAL_PADDING_INDEX, 0);
        }

        public static final String getFrameText(final Context context) {
            // Returns the stored string as is, with no default given here.
            return SimpleSettings.getValue(context, LibSettings.class, KEY_FRAME_TEXT);
        }

        public static final int getFrameVerticalPaddingIndex(final Context context) {
            // Defaults to 3, while the horizontal padding defaults to 0.
            return SimpleSettings.getInt(context, LibSettings.class, KEY_FRAME_VERTICAL_PADDING_INDEX, 3);
        }

        public static final boolean isDrawClock(final Context context) {
            return SimpleSettings.getBoolean(context, LibSettings.class, KEY_DRAW_CLOCK, true);
        }

        public static final boolean isDrawForegroundScanline(final Context context) {
            return SimpleSettings.getBoolean(context, LibSettings.class, KEY_DRAW_FOREGROUND_SCANLINE, true);
        }

        public static final boolean isDrawFrame(final Context context) {
            return SimpleSettings.getBoolean(context, LibSettings.class, KEY_DRAW_FRAME, true);
        }

        public static final boolean isUsingBackgroundWithLines(final Context context) {
            // Off by default, unlike the three draw flags above, which default to true.
            return SimpleSettings.getBoolean(context, LibSettings.class, KEY_USE_BACKGROUND_WITH_LINES, false);
        }

        public static final void setBackground(final Context context, final Background background) {
            // Stores the background's id, which is its theme id, and getBackground later matches
            // against it.
            SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_ID, background.id);
        }

        public static final void setBackgroundLinesBlur(final Context context, final Background.BackgroundLinesBlur backgroundLinesBlur) {
            // Stores the ordinal, so reordering the constants would change which value an existing
            // setting selects.
            SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_LINES_BLUR_INDEX, backgroundLinesBlur.ordinal());
        }

        public static final void setBackgroundLinesOpacity(final Context context, final int opacity) {
            // Values outside 0 to 100 are dropped silently and the stored value stays unchanged.
            if (opacity < 0 || opacity > 100) return;
            SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_LINES_OPACITY, opacity);
        }

        public static final void setBackgroundLinesSize(final Context context, final Background.BackgroundLinesSize backgroundLinesSize) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_LINES_SIZE_INDEX, backgroundLinesSize.ordinal());
        }

        public static final void setDrawClock(final Context context, final boolean draw) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_DRAW_CLOCK, draw);
        }

        public static final void setDrawForegroundScanline(final Context context, final boolean draw) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_DRAW_FOREGROUND_SCANLINE, draw);
        }

        public static final void setDrawFrame(final Context context, final boolean draw) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_DRAW_FRAME, draw);
        }

        public static final void setForegroundScanlineOpacity(final Context context, final int opacity) {
            if (opacity < 0 || opacity > 100) return;
            SimpleSettings.setValue(context, LibSettings.class, KEY_FOREGROUND_SCANLINE_OPACITY, opacity);
        }

        public static final void setForegroundScanlineSpeedIndex(final Context context, final int index) {
            // Rejects indexes that have no entry in FOREGROUND_SCANLINE_SPEEDS, so anything
            // written through this method is a valid index.
            if (index < 0 || index >= FOREGROUND_SCANLINE_SPEEDS.length) return;
            SimpleSettings.setValue(context, LibSettings.class, KEY_FOREGROUND_SCANLINE_SPEED, index);
        }

        /**
         * No range check is made here, and neither padding setter performs one.
         */
        public static final void setFrameHorizontalPaddingIndex(final Context context, final int frameHorizontalPaddingIndex) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_FRAME_HORIZONTAL_PADDING_INDEX,
                    frameHorizontalPaddingIndex);
        }

        public static final void setFrameText(final Context context, final CharSequence text) {
            // Converts the CharSequence to a String. A null text is stored as null.
            SimpleSettings.setValue(context, LibSettings.class, KEY_FRAME_TEXT, text != null ? text.toString() : null);
        }

        public static final void setFrameVerticalPaddingIndex(final Context context, final int frameVerticalPaddingIndex) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_FRAME_VERTICAL_PADDING_INDEX,
                    frameVerticalPaddingIndex);
        }

        public static final void setUsingBackgroundWithLines(final Context context, final boolean set) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_USE_BACKGROUND_WITH_LINES, set);
        }

        /**
         * Holds one background option. Every field is final and set only by the private
         * constructor, which getBackgrounds calls.
         */
        public static class Background {

            public static final float LINES_FADING_WIDTH_DP = 15.0f;

            public final int id;
            public final int resTitle;
            public final int resBackgroundPortrait;
            public final int themeColor;
            public final int frameBorderColor;
            public final int frameTextColor;
            public final int scanlineColor;
            public final boolean hasLines;
            public final int linesColor;

            private Background(final int id, final int resTitle, final int resBackgroundPortrait, final int themeColor, final boolean hasLines, final int linesColor) {
                this.id = id;
                this.resTitle = resTitle;
                this.resBackgroundPortrait = resBackgroundPortrait;
                this.themeColor = themeColor;
                // The frame border, frame text and scanline colors all take the theme color.
                this.frameBorderColor = this.frameTextColor = this.scanlineColor = themeColor;
                this.hasLines = hasLines;
                this.linesColor = linesColor;
            }

            @Override
            public boolean equals(final Object o) {
                // Two backgrounds are equal when their ids (theme ids) match, whatever their other
                // fields hold.
                return o instanceof Background && ((Background) o).id == this.id;
            }

            /**
             * The ordinal of each constant is what gets saved, so the order of the constants must
             * stay fixed.
             */
            public enum BackgroundLinesBlur {

                BLUR_0(R.string.pipboy_live_wallpaper__text__blur_1, 0.5f),
                BLUR_1(R.string.pipboy_live_wallpaper__text__blur_2, 1.0f);

                public final int resTitle;
                public final float blurRadiusInDp;

                private BackgroundLinesBlur(final int resTitle, final float blurRadiusInDp) {
                    this.resTitle = resTitle;
                    this.blurRadiusInDp = blurRadiusInDp;
                }

                public final float getRealBlurRadius(final Context context) {
                    // Converts dp to pixels using the display density. For example, BLUR_1's 1.0
                    // dp at density 2.0 gives 2.0 px.
                    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, blurRadiusInDp, context.getResources().getDisplayMetrics());
                }

                public final String getTitle(final Context context) {
                    return context.getString(resTitle);
                }
            }

            /**
             * Saved by ordinal: NORMAL is 0, THICK is 1 and THIN is 2. Keep this order so stored
             * values still select the same size.
             */
            public enum BackgroundLinesSize {

                NORMAL(R.string.pipboy_live_wallpaper__normal, 2.0f),
                THICK(R.string.pipboy_live_wallpaper__thick, 3.0f),
                THIN(R.string.pipboy_live_wallpaper__thin, 1.5f);

                public final int resTitle;
                public final float sizeInDp;

                private BackgroundLinesSize(final int resTitle, final float sizeInDp) {
                    this.resTitle = resTitle;
                    this.sizeInDp = sizeInDp;
                }

                public final float getRealSize(final Context context) {
                    // Converts dp to pixels using the display density. For example, THIN's 1.5 dp
                    // at density 3.0 gives 4.5 px.
                    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, context.getResources().getDisplayMetrics());
                }

                public final String getTitle(final Context context) {
                    return context.getString(resTitle);
                }
            }
        }
    }
}
