package bratania.android.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Font information.
 *
 * @param <Data> a developer's customized data associating with this {@link Font} object. You might use this data to render the
 *               list item when displaying fonts for user selection.
 */
public class Font<Data> implements Parcelable {

    /** Normal style. */
    public static final int STYLE_NORMAL = 0;

    /** Bold style. */
    public static final int STYLE_BOLD = 1;

    /** Italic style. */
    public static final int STYLE_ITALIC = 2;

    /**
     * URI to the asset or local file. If it is a local file, it must have {@code file} scheme.
     */
    public final Uri uri;

    /** Display name for user selection. */
    public final String displayName;

    // Horizontal shift.
    public final float dx;

    // Vertical shift.
    public final float dy;

    // Left padding.
    public final float paddingLeft;

    // Top padding.
    public final float paddingTop;

    // Right padding.
    public final float paddingRight;

    // Bottom padding.
    public final float paddingBottom;

    /**
     * A bit set built from STYLE_BOLD and STYLE_ITALIC, so both can be combined: 3 means bold and
     * italic. STYLE_NORMAL is the absence of both bits.
     */
    public final int style;

    /** Developer's data. Not required. */
    public final Data data;

    // Loaded font.
    private Typeface typeface;

    /**
     * Creates new {@link Font} object.
     *
     * @param uri         see {@link #uri}.
     * @param displayName see {@link #displayName}.
     * @param dx          see {@link #dx}.
     * @param dy          see {@link #dy}.
     * @param paddingLeft see {@link #paddingLeft}.
     * @param paddingTop  see {@link #paddingTop}.
     * @param paddingRight
     *                    see {@link #paddingRight}.
     * @param paddingBottom
     *                    see {@link #paddingBottom}.
     * @param style       see {@link #style}.
     */
    public Font(final Uri uri, final String displayName, final float dx, final float dy, final float paddingLeft, final float paddingTop, final float paddingRight, final float paddingBottom, final int style, final Data data) {
        this.uri = uri;
        this.displayName = displayName;
        this.dx = dx;
        this.dy = dy;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.style = style;
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    protected Font(final Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; any change on one
        // side needs the same change on the other.
        uri = in.readParcelable(Uri.class.getClassLoader());
        displayName = in.readString();
        dx = in.readFloat();
        dy = in.readFloat();
        paddingLeft = in.readFloat();
        paddingTop = in.readFloat();
        paddingRight = in.readFloat();
        paddingBottom = in.readFloat();
        style = in.readInt();

        // The leading type tag written by writeToParcel decides how the data is read back. An
        // unknown tag leaves data null, so custom data that is neither Parcelable nor Serializable
        // does not survive parcelling.
        final int dataType = in.readInt();
        switch (dataType) {
            case DataParser.TYPE_PARCELABLE:
                data = in.readParcelable(Font.class.getClassLoader());
                break;
            case DataParser.TYPE_SERIALIZABLE:
                data = (Data) in.readSerializable();
                break;
            default:
                data = null;
                break;
        }
    }

    /*
     * STATIC METHODS
     * **************
     */

    /**
     * Same as {@code fromArray(context, arrResId, null)}.
     *
     * @param context
     *                the context.
     * @param arrResId
     *                resource ID of an array of styles.
     */
    public static <Data> Font<Data>[] fromArray(final Context context, final int arrResId) {
        return fromArray(context, arrResId, null);
    }

    /**
     * Gets an array of fonts from styles.
     *
     * @param context
     *                the context.
     * @param arrResId
     *                resource ID of an array of styles.
     * @param dataParser
     *                a {@link DataParser} implementation that will parse data if needed. If this value is {@code null}, all
     *                {@link #data} of all fonts in the result array will be set as {@code null}.
     */
    @SuppressWarnings("unchecked")
    public static <Data> Font<Data>[] fromArray(final Context context, final int arrResId, final DataParser<Data> dataParser) {
        Font<Data>[] fonts;

        final TypedArray arr = context.getResources().obtainTypedArray(arrResId);
        try {
            fonts = (Font<Data>[]) new Font[arr.length()];
            // Each array entry is read as the resource ID of a style; an entry that is not a
            // reference gives 0, which is passed on to fromStyle.
            for (int i = 0; i < fonts.length; i++)
                fonts[i] = fromStyle(context, arr.getResourceId(i, 0), dataParser);
        }
        finally {
            // Recycled in finally so the typed array is returned even when parsing one of the
            // styles throws.
            arr.recycle();
        }

        return fonts;
    }

    /**
     * Gets a font from style. Same as {@code fromStyle(context, styleResId, null)}.
     *
     * @param context
     *                the context to access system resources.
     * @param styleResId
     *                reference ID to the style.
     */
    public static <Data> Font<Data> fromStyle(final Context context, final int styleResId) {
        return fromStyle(context, styleResId, null);
    }

    /**
     * Gets a font from style.
     *
     * @param context
     *                the context to access system resources.
     * @param styleResId
     *                reference ID to the style.
     * @param dataParser
     *                a {@link DataParser} implementation that will parse data if needed. If this value is {@code null},
     *                {@link #data} of the result font will be set as {@code null}.
     */
    public static <Data> Font<Data> fromStyle(final Context context, final int styleResId, final DataParser<Data> dataParser) {
        Font<Data> font;

        final TypedArray arr = context.obtainStyledAttributes(styleResId, R.styleable.Res_f869b0ab_Font);
        try {
            // Numeric attributes left out of the style default to 0, and style defaults to
            // STYLE_NORMAL. The uri attribute is parsed directly, so a style must declare it.
            font = new Font<>(Uri.parse(arr.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__uri)), arr.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__display_name), arr.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dx, 0),
                    arr.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dy, 0), arr.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_left, 0),
                    arr.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_top, 0), arr.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_right, 0),
                    arr.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_bottom, 0), arr.getInteger(R.styleable.Res_f869b0ab_Font_res_f869b0ab__font__style, 0),
                    dataParser != null ? (Data) dataParser.parseStyle(context, styleResId) : null);
        }
        finally {
            // Recycled in finally, even if the data parser throws.
            arr.recycle();
        }

        return font;
    }

    /*
     * OVERRIDDEN METHODS
     * ******************
     */

    /** Always {@code 0}. */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * PUBLIC METHODS
     * **************
     */

    @Override
    public boolean equals(final Object anotherObject) {
        // Equality depends only on uri, so two fonts with the same uri but different names, shifts
        // or data are equal.
        return anotherObject instanceof Font ? uri.equals(((Font<?>) anotherObject).uri) : false;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    public Typeface getTypeface(final Context context) {
        // The typeface is created once and cached. Later calls reuse it and ignore the context.
        // The cache is not parcelled, so a font recreated from a parcel loads it again.
        if (typeface == null) {
            // A file URI is loaded from its path. Any other URI is passed whole as the asset path,
            // so an asset font must be given as a path relative to the assets directory.
            if ("file".equals(uri.getScheme()))
                typeface = Typeface.createFromFile(uri.getPath());
            else
                typeface = Typeface.createFromAsset(context.getAssets(), uri.toString());
        }
        return typeface;
    }

    @Override
    public String toString() {
        return displayName != null ? displayName.toString() : null;
    }

    /**
     * Converts {@link #style} to typeface's style.
     *
     * @return a typeface style. It is one of the following: {@link Typeface#NORMAL}, {@link Typeface#BOLD},
     * {@link Typeface#ITALIC}, {@link Typeface#BOLD_ITALIC}.
     */
    public int toTypefaceStyle() {
        // For example, style 3 sets both bits and gives BOLD_ITALIC, style 2 gives ITALIC, and
        // style 0 gives NORMAL.
        final boolean isBold = (style & STYLE_BOLD) == STYLE_BOLD;
        final boolean isItalic = (style & STYLE_ITALIC) == STYLE_ITALIC;
        if (isBold && isItalic)
            return Typeface.BOLD_ITALIC;
        else if (isBold)
            return Typeface.BOLD;
        else if (isItalic)
            return Typeface.ITALIC;
        else
            return Typeface.NORMAL;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(displayName);
        dest.writeFloat(dx);
        dest.writeFloat(dy);
        dest.writeFloat(paddingLeft);
        dest.writeFloat(paddingTop);
        dest.writeFloat(paddingRight);
        dest.writeFloat(paddingBottom);
        dest.writeInt(style);

        // Parcelable is checked first, so data that implements both interfaces is written as a
        // Parcelable. Null data matches neither check and is written as TYPE_UNKNOWN.
        if (data instanceof Parcelable) {
            dest.writeInt(DataParser.TYPE_PARCELABLE);
            dest.writeParcelable((Parcelable) data, flags);
        }
        else if (data instanceof Serializable) {
            dest.writeInt(DataParser.TYPE_SERIALIZABLE);
            dest.writeSerializable((Serializable) data);
        }
        else
            dest.writeInt(DataParser.TYPE_UNKNOWN);
    }

    /**
     * Creator class, to create a font instance from parcel.
     */
    public static final Creator<Font> CREATOR = new Creator<Font>() {

        @Override
        public Font createFromParcel(final Parcel in) {
            return new Font(in);
        }

        @Override
        public Font[] newArray(final int size) {
            return new Font[size];
        }

    };

    /**
     * Parse custom data from style. If you don't have any custom data, just do't pass the parser. Once the parser defined, it
     * will be called immediately to parse style.
     */
    public interface DataParser<Data> {

        /** None serializable data. */
        int TYPE_UNKNOWN = 0;

        /** Data is a {@link android.os.Parcelable}. */
        int TYPE_PARCELABLE = 1;

        /** Data is a {@link java.io.Serializable}. */
        int TYPE_SERIALIZABLE = 2;

        Data parseStyle(Context context, int styleResId);
    }
}
