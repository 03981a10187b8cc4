/*
 * Looks up a theme attribute in the context's current theme and returns the resource id it
 * resolves to, or a fallback (zero in the two-argument form) when the attribute is not defined.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.util.TypedValue;

public class ResourceUtils {
    private ResourceUtils() { }

    public static int resolveAttribute(Context context, int attr) {
        return resolveAttribute(context, attr, 0);
    }

    public static int resolveAttribute(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to their final value, so resourceId names the
        // resource itself and not another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        else
            return fallback;
    }
}
