package com.pririrex.piptec.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class FontsOverride {

    private static final String TAG = "FontsOverride";

    private FontsOverride() {
    }

    /**
     * Puts the font of the asset {@code fontAssetName} in place of the typeface held by the static
     * field {@code staticTypefaceFieldName} of {@link Typeface} (DEFAULT, SANS_SERIF...), so views
     * that use that default draw with it. A field that cannot be set is logged and left as is.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            final Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, regular);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w(TAG, "cannot replace " + staticTypefaceFieldName, e);
        }
    }
}
