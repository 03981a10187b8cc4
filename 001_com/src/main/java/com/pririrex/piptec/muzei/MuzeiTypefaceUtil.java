package com.pririrex.piptec.muzei;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The typefaces of the app's font assets, each loaded once.
 */
public class MuzeiTypefaceUtil {

    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    public static synchronized Typeface getAndCache(Context context, String assetPath) {
        Typeface typeface = sTypefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            sTypefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
