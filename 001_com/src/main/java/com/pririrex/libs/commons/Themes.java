/*
 * Supplies theme helpers for the library: a monospace typeface, color schemes and a theme id
 * lookup. ColorScheme keeps an ARGB color both as separate components and as one packed int,
 * offers four fixed presets and can pass through a Parcel. getColorScheme and getThemeId read
 * attributes from a style resource; a style naming a preset gets that shared preset, otherwise a
 * scheme is built from its color and title attributes.
 */
package com.pririrex.libs.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Themes {

    // Created once when the class loads and shared by all users.
    public static final Typeface TYPEFACE_MONOSPACE = Typeface.create("monospace", Typeface.NORMAL);

    private Themes() {
    }

    public static class ColorScheme implements Parcelable {

        /**
         * Arguments are alpha, red, green, blue, each 0..255. AMBER packs to 0xFFFFCE53; GREEN_FO4
         * uses decimals, so 22, 255, 66 packs to 0xFF16FF42.
         */
        public static final ColorScheme AMBER = new ColorScheme(0xFF, 0xFF, 0xCE, 0x53, R.string.nw_commons__amber);
        public static final ColorScheme BLUE = new ColorScheme(0xFF, 0x03, 0xE7, 0xFF, R.string.nw_commons__blue);
        public static final ColorScheme GREEN_FO4 = new ColorScheme(0xFF, 22, 255, 66, R.string.nw_commons__text__green_fo4);
        public static final ColorScheme GREEN_FO3 = new ColorScheme(0xFF, 26, 255, 126, R.string.nw_commons__text__green_fo3);

        @ColorInt
        public final int color;
        public final int alpha;
        public final int red;
        public final int green;
        public final int blue;
        @StringRes
        public final int resTitle;

        /**
         * Protected, so subclasses can define further schemes; color is always derived here from
         * the four components.
         */
        protected ColorScheme(int alpha, int red, int green, int blue, @StringRes int resTitle) {
            this.alpha = alpha;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.color = Color.argb(alpha, red, green, blue);
            this.resTitle = resTitle;
        }

        /**
         * Returns a new packed color with the same red, green and blue and the given alpha,
         * leaving this scheme unchanged; AMBER.alpha(0x80) gives 0x80FFCE53.
         */
        public final int alpha(int newAlpha) {
            return Color.argb(newAlpha, red, green, blue);
        }

        @NonNull
        public CharSequence getTitle(@NonNull Context context) {
            return context.getText(resTitle);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the four components and the title id are written, in this order; the Parcel
            // constructor reads them back in the same order and recomputes color.
            dest.writeInt(alpha);
            dest.writeInt(red);
            dest.writeInt(green);
            dest.writeInt(blue);
            dest.writeInt(resTitle);
        }

        private ColorScheme(@NonNull Parcel in) {
            this.alpha = in.readInt();
            this.red = in.readInt();
            this.green = in.readInt();
            this.blue = in.readInt();
            this.color = Color.argb(alpha, red, green, blue);
            this.resTitle = in.readInt();
        }

        public static final Parcelable.Creator<ColorScheme> CREATOR = new Creator<ColorScheme>() {
            @Override
            public ColorScheme createFromParcel(Parcel source) {
                return new ColorScheme(source);
            }

            @Override
            public ColorScheme[] newArray(int size) {
                return new ColorScheme[size];
            }
        };

        @NonNull
        public static ColorScheme getColorScheme(@NonNull Context context, @StyleRes int theme) {
            // Each of the four preset ids returns the matching shared instance instead of a new
            // object.
            TypedArray a = context.obtainStyledAttributes(theme, R.styleable.Nw_Commons__Theme);

            try {
                @IdRes
                int colorScheme = a.getResourceId(R.styleable.Nw_Commons__Theme_nw_commons__color_scheme, 0);

                if (colorScheme == R.id.nw_commons__color_scheme__amber)
                    return AMBER;
                if (colorScheme == R.id.nw_commons__color_scheme__blue)
                    return BLUE;
                if (colorScheme == R.id.nw_commons__color_scheme__green_fo3)
                    return GREEN_FO3;
                if (colorScheme == R.id.nw_commons__color_scheme__green_fo4)
                    return GREEN_FO4;

                // No preset matched, so the scheme is built from the color attribute split into
                // components; an unset color gives the default 0, i.e. all components 0 (fully
                // transparent black), and an unset title gives resTitle 0.
                int color = a.getColor(R.styleable.Nw_Commons__Theme_nw_commons__color, 0);
                return new ColorScheme(
                        Color.alpha(color),
                        Color.red(color),
                        Color.green(color),
                        Color.blue(color),
                        a.getResourceId(R.styleable.Nw_Commons__Theme_nw_commons__title, 0));
            } finally {
                // Runs on every path, including the early preset returns.
                a.recycle();
            }
        }
    }//class ColorScheme

    // Returns the style's integer id attribute, or -1 when the style does not set it.
    public static int getThemeId(@NonNull Context context, @StyleRes int theme) {
        TypedArray a = context.obtainStyledAttributes(theme, R.styleable.Nw_Commons__Theme);

        try {
            return a.getInteger(R.styleable.Nw_Commons__Theme_nw_commons__id, -1);
        } finally {
            a.recycle();
        }
    }

}//class Themes
