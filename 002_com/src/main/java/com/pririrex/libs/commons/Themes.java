/*
 * Supplies the library's shared look: color schemes, a monospace typeface, and lookups of custom
 * theme attributes from a style resource. ColorScheme holds ARGB components, their packed color
 * and a title string resource, and offers four predefined opaque schemes. getColorScheme maps a
 * theme's color-scheme reference to one of those constants, or builds a custom scheme from the
 * theme's color and title attributes. Schemes travel through Parcels by writing the components and
 * title and recomputing the packed color on read. getThemeId reads an integer id attribute from
 * the same styleable.
 */
package com.pririrex.libs.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

/** Common themes. */
@SuppressWarnings({"unused"})
public class Themes {

    public static class ColorScheme implements Parcelable {
        /**
         * color is the packed ARGB int derived from the four components, and both constructors
         * compute it the same way.
         */
        public final int alpha, red, green, blue, color;
        /**
         * String resource id of the display name; it is 0 for a custom scheme whose theme sets no
         * title.
         */
        public final int resTitle;

        /**
         * The predefined schemes all use alpha 255, so they are fully opaque.
         */
        public static final ColorScheme AMBER = new ColorScheme(
                255, 255, 206, 83, R.string.nw_commons__amber);
        public static final ColorScheme BLUE = new ColorScheme(
                255, 3, 231, 255, R.string.nw_commons__blue);
        public static final ColorScheme GREEN_FO4 = new ColorScheme(
                255, 22, 255, 66,
                R.string.nw_commons__text__green_fo4);
        public static final ColorScheme GREEN_FO3 = new ColorScheme(
                255, 26, 255, 126,
                R.string.nw_commons__text__green_fo3);

        protected ColorScheme(int alpha, int red, int green, int blue, int resTitle) {
            this.alpha = alpha;
            this.red = red;
            this.green = green;
            this.blue = blue;
            // For example, AMBER's (255, 255, 206, 83) packs to 0xFFFFCE53.
            this.color = Color.argb(this.alpha, this.red, this.green, this.blue);
            this.resTitle = resTitle;
        }

        public static ColorScheme getColorScheme(Context context, @StyleRes int id) {
            final TypedArray ta = context.obtainStyledAttributes(
                    id, R.styleable.Nw_Commons__Theme);
            try {
                // 0 means the theme sets no scheme reference, which matches none of the four ids
                // below and falls through to a custom scheme.
                final int resId = ta.getResourceId(R.styleable.Nw_Commons__Theme_nw_commons__color_scheme, 0);
                if (resId == R.id.nw_commons__color_scheme__amber) return AMBER;
                if (resId == R.id.nw_commons__color_scheme__blue) return BLUE;
                if (resId == R.id.nw_commons__color_scheme__green_fo4) return GREEN_FO4;
                if (resId == R.id.nw_commons__color_scheme__green_fo3) return GREEN_FO3;

                // A missing color attribute defaults to 0, which gives a custom scheme with all
                // components 0 (transparent black).
                final int color = ta.getColor(R.styleable.Nw_Commons__Theme_nw_commons__color, 0);
                return new ColorScheme(
                        Color.alpha(color),
                        Color.red(color),
                        Color.green(color),
                        Color.blue(color),
                        ta.getResourceId(R.styleable.Nw_Commons__Theme_nw_commons__title, 0));
            } finally {
                // Runs after every return above, so the TypedArray is recycled on each path.
                ta.recycle();
            }
        }

        /**
         * Builds a color from the given alpha and this scheme's red, green and blue values.
         *
         * @param alpha the new alpha value.
         * @return new color
         */
        public final int alpha(int alpha) {
            // For example, BLUE.alpha(128) gives 0x8003E7FF, while the scheme's own color is
            // unchanged.
            return Color.argb(alpha, this.red, this.green, this.blue);
        }

        public CharSequence getTitle(Context context) {
            return context.getText(resTitle);
        }

        //------ Parcelable --------
        private ColorScheme(Parcel in) {
            // Read order must match writeToParcel exactly: alpha, red, green, blue, then resTitle;
            // color is never written and is rebuilt here.
            alpha = in.readInt();
            red = in.readInt();
            green = in.readInt();
            blue = in.readInt();
            color = Color.argb(alpha, red, green, blue);
            resTitle = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(alpha);
            dest.writeInt(red);
            dest.writeInt(green);
            dest.writeInt(blue);
            dest.writeInt(resTitle);
        }

        public static final Parcelable.Creator<ColorScheme> CREATOR = new Parcelable.Creator<ColorScheme>() {

            @Override
            public ColorScheme createFromParcel(Parcel source) {
                // Always creates a new instance, so a parceled predefined scheme comes back as a
                // copy with the same values, not as the AMBER, BLUE or other constant itself.
                return new ColorScheme(source);
            }

            @Override
            public ColorScheme[] newArray(int size) {
                return new ColorScheme[size];
            }
        };
    }

    // Created once when the class loads and shared by all callers.
    public static final Typeface TYPEFACE_MONOSPACE = Typeface.create("monospace", Typeface.NORMAL);

    public static int getThemeId(@NonNull Context context, @StyleRes int id) {
        final TypedArray ta = context.obtainStyledAttributes(
                id, R.styleable.Nw_Commons__Theme);
        try {
            // Returns -1 when the style does not set the id attribute.
            return ta.getInteger(R.styleable.Nw_Commons__Theme_nw_commons__id, -1);
        } finally {
            ta.recycle();
        }
    }

    private Themes() {/* no instantiation */}
}
