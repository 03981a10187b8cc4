package com.pririrex.piptec.core.wallpaper.crop;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pririrex.piptec.R;
import com.pririrex.piptec.core.wallpaper.ScalingUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen that {@link Crop} starts: the image with its frame, Cancel and Set. Set writes the
 * framed part, no larger than the largest size asked for, to the output as PNG and sets it as the
 * wallpaper.
 */
public class CropImageActivity extends Activity {

    private static final String TAG = "CropImageActivity";

    private CropImageView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);
        mCropView = (CropImageView) findViewById(R.id.crop_image);

        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot read " + getIntent().getData(), e);
        }
        if (bitmap == null) {
            Toast.makeText(this, R.string.wallpaper_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mCropView.setImage(bitmap, getIntent().getIntExtra(Crop.EXTRA_ASPECT_X, 0),
                getIntent().getIntExtra(Crop.EXTRA_ASPECT_Y, 0));

        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaper();
            }
        });
    }

    private void setWallpaper() {
        Bitmap cropped = mCropView.getCroppedBitmap();
        int maxX = getIntent().getIntExtra(Crop.EXTRA_MAX_X, 0);
        int maxY = getIntent().getIntExtra(Crop.EXTRA_MAX_Y, 0);
        if (maxX > 0 && maxY > 0)
            cropped = ScalingUtilities.performResize(cropped, maxX, maxY);
        try {
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                try (OutputStream out = getContentResolver().openOutputStream(output)) {
                    cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            WallpaperManager.getInstance(this).setBitmap(cropped);
            setResult(RESULT_OK, getIntent());
        } catch (IOException e) {
            Log.e(TAG, "cannot set the wallpaper", e);
            Toast.makeText(this, R.string.wallpaper_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
