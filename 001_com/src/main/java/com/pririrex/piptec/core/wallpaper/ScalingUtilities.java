package com.pririrex.piptec.core.wallpaper;

import android.graphics.Bitmap;

/**
 * Resizes wallpapers before they are applied.
 */
public class ScalingUtilities {

    /**
     * Scales {@code bitmap}, keeping its aspect ratio, to the largest size that fits in
     * {@code width} x {@code height}; a bitmap that already fits is returned as it is.
     */
    public static Bitmap performResize(Bitmap bitmap, int width, int height) {
        // For example, 4000x2000 into 1080x1920 gives a scale of min(0.27, 0.96) = 0.27, so the
        // result is 1080x540.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Never enlarges.
        if (scale >= 1)
            return bitmap;
        // max(1, …) keeps a very thin bitmap from rounding to zero, which createScaledBitmap
        // rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
