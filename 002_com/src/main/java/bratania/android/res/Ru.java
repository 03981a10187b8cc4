package bratania.android.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import static android.content.ContentResolver.SCHEME_ANDROID_RESOURCE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.util.TypedValue.COMPLEX_UNIT_DIP;
import static android.util.TypedValue.COMPLEX_UNIT_SP;

/**
 * Utilities for resources.
 */
@SuppressWarnings("WeakerAccess")
public final class Ru {

    /** Path separator of a resource uri. */
    public static final char URI_PATH_SEPARATOR = '/';

    /** Asset path separator. */
    public static final char ASSET_PATH_SEPARATOR = '/';

    /** Directory name of {@code android_asset}. */
    public static final String ANDROID_ASSET = "android_asset";

    /** Directory name of {@link android.animation}. */
    public static final String DIR_ANIMATOR = "animator";

    /** Directory name of anims. */
    public static final String DIR_ANIM = "anim";

    /** Directory name of color drawables. */
    public static final String DIR_COLOR = "color";

    /** Directory name of drawables. */
    public static final String DIR_DRAWABLE = "drawable";

    /** Directory name of mipmap drawables. */
    public static final String DIR_MIPMAP = "mipmap";

    /** Directory name of layouts. */
    public static final String DIR_LAYOUT = "layout";

    /** Directory name of menus. */
    public static final String DIR_MENU = "menu";

    /** Directory name of animation interpolators. */
    public static final String DIR_INTERPOLATOR = "interpolator";

    /** Directory name of transitions. */
    public static final String DIR_TRANSITION = "transition";

    /** Directory name of values. */
    public static final String DIR_VALUES = "values";

    /** Directory name of xml files. */
    public static final String DIR_XML = "xml";

    /** Directory name of raw files. */
    public static final String DIR_RAW = "raw";

    // no instances
    private Ru() {
    }

    public static float applyDimensionDip(final Context context, final float dip) {
        return applyDimensionDip(context.getResources(), dip);
    }

    public static float applyDimensionDip(final Resources resources, final float dip) {
        return applyDimensionDip(resources.getDisplayMetrics(), dip);
    }

    public static float applyDimensionDip(final DisplayMetrics displayMetrics, final float dip) {
        // Converts dip to pixels using display density. For example, 10 dip at density 2.0 gives
        // 20 px.
        return TypedValue.applyDimension(COMPLEX_UNIT_DIP, dip, displayMetrics);
    }

    public static float applyDimensionSp(final Context context, final float scale) {
        return applyDimensionSp(context.getResources(), scale);
    }

    public static float applyDimensionSp(final Resources resources, final float scale) {
        return applyDimensionSp(resources.getDisplayMetrics(), scale);
    }

    public static float applyDimensionSp(final DisplayMetrics displayMetrics, final float scale) {
        // The value is in sp, so the result also follows the user's font scale. For example, 10 sp
        // at scaled density 3.0 gives 30 px.
        return TypedValue.applyDimension(COMPLEX_UNIT_SP, scale, displayMetrics);
    }

    public static Spanned fromHtml(final Context context, final int stringResId) throws Resources.NotFoundException {
        return fromHtml(context.getString(stringResId));
    }

    public static Spanned fromHtml(final Context context, final int stringResId, final Object... args) throws Resources.NotFoundException {
        return fromHtml(context.getString(stringResId, args));
    }

    /** Same as {@link Html#fromHtml(String)}, but checked version here. */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(final String htmlString) {
        // The flags overload exists only from API 24. FROM_HTML_MODE_LEGACY keeps the same output
        // as the older single-argument call on earlier versions.
        if (Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(htmlString);
    }

    /**
     * Gets URI of an asset. This method doesn't check if asset indicated by {@code assetPath} exists, user will check it by
     * herself.
     *
     * @param context
     *                the context.
     * @param assetPath
     *                path to the asset.
     */
    public static Uri getAssetUri(final Context context, final String assetPath) {
        return Uri.parse("file://" + URI_PATH_SEPARATOR + ANDROID_ASSET + ASSET_PATH_SEPARATOR + assetPath);
    }

    /**
     * Gets the color resolved from an attribute defined color.
     * <p><b>Note:</b> if the value defined for this attribute is not a pointer to a color resource,
     * {@code defaultColor} will be returned.</p>
     *
     * @param context
     *                 the context.
     * @param attrResId
     *                 attribute ID defined in themes.
     * @param defaultColor
     *                 default color.
     */
    public static int getAttrColor(final Context context, final int attrResId, final int defaultColor) throws Resources.NotFoundException {
        int colorResId = resolveResourceId(context, attrResId);
        // ID_NULL (0) means the attribute gave no resource, whether it was missing or held a
        // literal value. In both cases defaultColor is returned.
        return colorResId != Resources.ID_NULL ? getColor(context, colorResId) : defaultColor;
    }

    /**
     * Same as {@link #getAttrDrawable(Context, int, int)} but with default resource ID is {@code 0}.
     *
     * @param context
     *                   the context.
     * @param attrResId
     *                   attribute ID defined in themes.
     */
    public static Drawable getAttrDrawable(final Context context, final int attrResId) throws Resources.NotFoundException {
        return getAttrDrawable(context, attrResId, Resources.ID_NULL);
    }

    /**
     * Gets the drawable resolved from an attribute.
     * <p>This can return {@code null} if the value is not a pointer to a drawable resource.</p>
     *
     * @param context
     *                        the context.
     * @param attrResId
     *                        attribute ID defined in themes.
     * @param errorDrawableResId
     *                        resource ID of the replacement drawable if the attribute can't be resolved.
     */
    public static Drawable getAttrDrawable(final Context context, final int attrResId, final int errorDrawableResId) throws Resources.NotFoundException {
        int drawableResId = resolveResourceId(context, attrResId, errorDrawableResId);
        // Returns null only when the attribute cannot be resolved and errorDrawableResId is
        // ID_NULL.
        return drawableResId != Resources.ID_NULL ? getDrawable(context, drawableResId) : null;
    }

    /**
     * Returns a color associated with a particular resource ID. Starting in {@link android.os.Build.VERSION_CODES#MARSHMALLOW}
     * it returns the color using the current theme. Otherwise this uses
     * {@link android.content.res.Resources#getColor(int)}.
     *
     * @param context
     *                  the context.
     * @param colorResId
     *                  refence ID to the color.
     * @return result color.
     * @throws android.content.res.Resources.NotFoundException
     *          if the given ID does not exist.
     * @see android.content.res.Resources#getColor(int)
     */
    public static int getColor(final Context context, final int colorResId) throws Resources.NotFoundException {
        // From API 23 the context's theme is applied to themed color state lists; older versions
        // use the theme-less call.
        if (Build.VERSION.SDK_INT >= 23)
            return context.getColor(colorResId);
        else
            //noinspection deprecation
            return context.getResources().getColor(colorResId);
    }

    /**
     * Returns a drawable object associated with a resource ID. Starting in {@link android.os.Build.VERSION_CODES#LOLLIPOP}
     * it returns the drawable using the current theme. Otherwise this uses
     * {@link android.content.res.Resources#getDrawable(int)}.
     *
     * @param context
     *                      the context.
     * @param drawableResId
     *                      reference ID to the drawable.
     * @return result drawable.
     * @throws android.content.res.Resources.NotFoundException
     *          if the given ID does not exist.
     * @see android.content.res.Resources#getDrawable(int)
     */
    public static Drawable getDrawable(final Context context, final int drawableResId) throws Resources.NotFoundException {
        // From API 21 the drawable is loaded with the context's theme; older versions use the
        // theme-less call.
        if (Build.VERSION.SDK_INT >= 21)
            return context.getDrawable(drawableResId);
        else
            //noinspection deprecation
            return context.getResources().getDrawable(drawableResId);
    }

    /**
     * Gets URI of a resource.
     *
     * @param context
     *                      the context.
     * @param resourceId
     *                      reference ID to the resource.
     */
    public static Uri getResIdUri(final Context context, final int resourceId) {
        return new Uri.Builder().scheme(SCHEME_ANDROID_RESOURCE).authority(context.getPackageName()).appendPath(Integer.toString(resourceId)).build();
    }

    /** Gets URI of a resource, built from its resource name. */
    public static Uri getResNameUri(final Context context, final int resourceId) {
        return Uri.parse(SCHEME_ANDROID_RESOURCE + "://" + context.getResources().getResourceName(resourceId).replace(':', URI_PATH_SEPARATOR));
    }

    /** Returns {@code true} if the app has all of specified permissions. */
    public static boolean hasPermissions(final Context context, final String... permissions) {
        // Stops at the first denied permission. An empty list returns true.
        for (String permission : permissions)
            //noinspection ResourceType
            if (context.checkCallingOrSelfPermission(permission) == PERMISSION_DENIED)
                return false;
        return true;
    }

    /**
     * Gets an attribute color, useful when you want to check it in your declared styleable.
     * <p><b>Note:</b> no error occurred if the color is an attribute.</p>
     *
     * @param context
     *                    the context.
     * @param a
     *                    typed array returned from {@link android.content.res.Resources.Theme#obtainStyledAttributes(int[])}.
     * @param index
     *                    index of the color attribute.
     * @param defaultColor
     *                    default color.
     */
    public static int resolveColor(final Context context, final TypedArray a, final int index, final int defaultColor) throws Resources.NotFoundException {
        // peekValue returns null when the index has no value, so the default color is used.
        TypedValue value = a.peekValue(index);
        if (value == null)
            return defaultColor;
        // Direct colors and color references are read normally. Only a theme attribute reference
        // needs the extra resolving step below.
        if (value.type != TypedValue.TYPE_ATTRIBUTE)
            return a.getColor(index, defaultColor);

        final TypedValue tempValue = new TypedValue();
        // The attribute is resolved against the current theme, with references followed, and its
        // data is taken as the color. If it cannot be resolved, the default color is returned.
        return context.getTheme().resolveAttribute(value.data, tempValue, true) ? tempValue.data : defaultColor;
    }

    public static int resolveResourceId(final Context context, final int attrResId) throws Resources.NotFoundException {
        return resolveResourceId(context, attrResId, Resources.ID_NULL);
    }

    /**
     * Same as {@code context.getTheme().resolveAttribute(attr, typedValue, resolveRefs)} and then gets as {@code typedValue.resourceId}
     * .
     *
     * @param context
     *                       the context.
     * @param attrResId
     *                       attribute ID within the resource of the theme.
     * @param defaultValue
     *                       default value when there is no resource ID associating with {@code attrResId}.
     */
    public static int resolveResourceId(final Context context, final int attrResId, final int defaultValue) throws Resources.NotFoundException {
        final TypedValue value = new TypedValue();

        // Because references are followed, resourceId is that of the final resource. A value given
        // inline, such as a literal color, has no resource and yields 0 rather than defaultValue.
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : defaultValue;
    }

    /** Calls {@link #sameBool(Resources, int, int)}. */
    public static boolean sameBool(final Context context, final int boolResId1, final int boolResId2) throws Resources.NotFoundException {
        return sameBool(context.getResources(), boolResId1, boolResId2);
    }

    /**
     * Checks if two bool resources have same values.
     *
     * @param resources
     *                   the resources.
     * @param boolResId1
     *                   resource ID of one bool value.
     * @param boolResId2
     *                   resource ID of another bool value.
     */
    public static boolean sameBool(final Resources resources, final int boolResId1, final int boolResId2) throws Resources.NotFoundException {
        // Both values are read for the current configuration, so the result can change with
        // configuration, for example when comparing per-API bool resources.
        return resources.getBoolean(boolResId1) == resources.getBoolean(boolResId2);
    }

    /** Calls {@link #sameInt(Resources, int, int)}. */
    public static boolean sameInt(final Context context, final int intResId1, final int intResId2) throws Resources.NotFoundException {
        return sameInt(context.getResources(), intResId1, intResId2);
    }

    /**
     * Checks if two int resources have same values.
     *
     * @param resources
     *                    the resources.
     * @param intResId1
     *                    resource ID of one int value.
     * @param intResId2
     *                    resource ID of another int value.
     */
    public static boolean sameInt(final Resources resources, final int intResId1, final int intResId2) throws Resources.NotFoundException {
        return resources.getInteger(intResId1) == resources.getInteger(intResId2);
    }
}
