package com.pririrex.piptec.core.wallpaper.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the request for {@link CropImageActivity}: the image to crop (the intent's data), the file
 * the crop is written to, the crop's aspect and its largest size. The crop screen sets the result as
 * the wallpaper.
 */
public class Crop {

    /**
     * Package-private keys shared with CropImageActivity; both sides must use the same names.
     */
    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_MAX_X = "max_x";
    static final String EXTRA_MAX_Y = "max_y";

    private final Intent cropIntent;

    /**
     * The source travels as the intent's data. The class is set only at start, so the builder
     * holds no context.
     */
    public Crop(Uri source) {
        cropIntent = new Intent();
        cropIntent.setData(source);
    }

    public Crop output(Uri output) {
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public Crop withAspect(int x, int y) {
        cropIntent.putExtra(EXTRA_ASPECT_X, x);
        cropIntent.putExtra(EXTRA_ASPECT_Y, y);
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_X, width);
        cropIntent.putExtra(EXTRA_MAX_Y, height);
        return this;
    }

    public void start(Activity activity) {
        // Each start launches the same intent, so one Crop can be started again with the same
        // settings.
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivity(cropIntent);
    }
}
