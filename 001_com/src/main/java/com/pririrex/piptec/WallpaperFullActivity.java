/*
 * Shows one wallpaper full screen and lets the user save it or set it. onCreate reads a
 * NodeWallpaper from the launching intent, checks connectivity, and asks the image loader to
 * display its url. While an image that is not in the disk cache downloads, a progress dialog shows
 * kilobytes and percent. When loading completes, a palette tints the three buttons and loadwall
 * keeps a possibly downscaled copy in originalBitmap. Save copies the downloaded bytes into a
 * storage folder, while apply runs a background task that writes originalBitmap as PNG and opens a
 * crop screen, so apply needs loadwall to have run first.
 */
package com.pririrex.piptec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.core.wallpaper.CurrentPixels;
import com.pririrex.piptec.core.wallpaper.NetworkUtil;
import com.pririrex.piptec.core.wallpaper.NodeWallpaper;
import com.pririrex.piptec.core.wallpaper.ScalingUtilities;
import com.pririrex.piptec.core.wallpaper.crop.Crop;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class WallpaperFullActivity extends BaseAdsActivity {
    /**
     * Key under which both the launching intent and the saved state carry the NodeWallpaper.
     */
    public final static String BUNDLE_TAG = "wallpaper_activity_data";
    public final static String TAG = "wallpaperfull";

    /**
     * Set in onCreate; it is the target of the loader's display call and of cancelDisplayTask when
     * the download is cancelled.
     */
    public static PhotoView mImageView;
    /**
     * True only while this load's download dialog exists; it gates the dismiss and the progress
     * updates so they never touch dialog when the image came from the disk cache.
     */
    Boolean loaded = false;

    @Override
    protected int getThemeLight() {
        return R.style.WallPaperTheme;
    }

    @Override
    protected int getThemeDark() {
        return R.style.WallPaperThemeDark;
    }

    /**
     * Bitmap that apply writes to disk; it stays null until loadwall runs after a successful load.
     */
    private Bitmap originalBitmap;
    private NodeWallpaper mNode;
    /**
     * width and height come from the max-size dimension resources in loadwall and are copied into
     * CurrentPixels for the crop; they are zero before loadwall.
     */
    private int width;
    private int height;
    /**
     * Folder under external storage made from three string resources joined by slashes, e.g.
     * strings a, b and c give <storage>/a/b/c; save and apply both create it on demand.
     */
    private File dir;
    /**
     * Download progress dialog, built only in onLoadingStarted when the url is missing from the
     * disk cache.
     */
    MaterialDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dir = new File(Environment.getExternalStorageDirectory(),
                this.getResources().getString(R.string.main_external_storage_folder) + "/" + this.getResources().getString(R.string.theme_external_storage_folder) + "/" + this.getResources().getString(R.string.wallpaper_external_storage_folder));
        setContentView(R.layout.activity_wallpaper_full);

        final FloatingActionButton fab_apply = (FloatingActionButton) findViewById(R.id.fab_apply);
        fab_apply.setIcon(R.drawable.app_ic_menu_set_as);
        fab_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyImage();
            }
        });

        final FloatingActionButton fab_save = (FloatingActionButton) findViewById(R.id.fab_save);
        fab_save.setIcon(R.drawable.app_ic_menu_save);
        fab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportImage();
            }
        });

        final FloatingActionButton fab_back = (FloatingActionButton) findViewById(R.id.fab_back);
        fab_back.setIcon(R.drawable.app_ic_menu_exit);
        fab_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mImageView = (PhotoView) findViewById(R.id.wp_image);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The intent must carry a NodeWallpaper under BUNDLE_TAG; its url drives loading and
        // saving, and its name names the files.
        mNode = (NodeWallpaper) getIntent().getSerializableExtra(BUNDLE_TAG);
        assert mNode != null;

        // Without a network the image is never requested; the dialog's single button logs an
        // analytics event and closes the activity.
        if (!NetworkUtil.getNetworkState(this)) {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.noconnection))
                    .content(getString(R.string.noconnection_msg))
                    .positiveText(R.string.okay)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder("Event", "open").setLabel("No Connection").build());

                            dialog.dismiss();
                            finish();
                        }
                    })
                    .theme(getDialogTheme())
                    .build();
            dialog.show();
        } else {
            // Display with default options (null), a loading listener that drives the dialog and
            // bitmap, and a progress listener that fills the dialog.
            final ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(mNode.url, mImageView, null, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // A cached image shows no dialog and leaves loaded false, so the other
                            // callbacks skip all dialog work.
                            if (DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache()) == null) {
                                loaded = true;
                                dialog = new MaterialDialog.Builder(WallpaperFullActivity.this)
                                        .title(R.string.wallpaper_dialog_downloading)
                                        .negativeText(R.string.cancel)
                                        .customView(R.layout.dialog_loading_full, false)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                super.onNegative(dialog);
                                                dialog.dismiss();
                                                // Cancel stops the loader's task for this view, then
                                                // closes the activity.
                                                imageLoader.cancelDisplayTask(mImageView);
                                                finish();
                                            }
                                        })
                                        .cancelable(false)
                                        .theme(getDialogTheme())
                                        .build();
                                ProgressBar progressBar = (ProgressBar) dialog.getCustomView().findViewById(R.id.progressHorizontal);
                                progressBar.setProgress(0);
                                dialog.show();
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // A failed load is only logged with its failure type; the activity
                            // stays open.
                            Log.i(TAG, failReason.getType().name());
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Dismiss only a dialog this load created; resetting loaded stops
                            // later progress callbacks from using it.
                            if (loaded) {
                                dialog.dismiss();
                                loaded = false;
                            }
                            // The palette is built asynchronously; when no vibrant swatch is found
                            // the buttons keep their colors.
                            Palette.generateAsync(loadedImage, new Palette.PaletteAsyncListener() {
                                public void onGenerated(Palette palette) {
                                    final Palette.Swatch vibrant = palette.getVibrantSwatch();
                                    if (vibrant != null) {
                                        // If we have a vibrant color
                                        // tint the buttons with it
                                        fab_apply.setColorNormal(vibrant.getRgb());
                                        fab_back.setColorNormal(vibrant.getRgb());
                                        fab_save.setColorNormal(vibrant.getRgb());
                                    }
                                }
                            });

                            // loadwall fills originalBitmap, width and height here, which apply
                            // depends on.
                            loadwall(loadedImage);
                            YoYo.with(Techniques.FadeIn)
                                    .duration(500)
                                    .playOn(mImageView);
                        }
                    },
                    new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            if (loaded) {
                                View view1 = dialog.getCustomView();
                                TextView currentP = (TextView) view1.findViewById(R.id.current);
                                TextView totalP = (TextView) view1.findViewById(R.id.total);
                                final TextView slash = (TextView) view1.findViewById(R.id.slash);
                                final ProgressBar progressBar = (ProgressBar) view1.findViewById(R.id.progressHorizontal);

                                currentP.setVisibility(View.VISIBLE);
                                totalP.setVisibility(View.VISIBLE);
                                slash.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);

                                // Float math keeps the fraction before rounding: 250000 of 1000000
                                // bytes gives 100 × 0.25 = 25 percent.
                                progressBar.setProgress(Math.round(100.0f * current / total));
                                // Theme value 0 gets dark text and any other value light text,
                                // matching getDialogTheme where 0 means a light dialog.
                                if (CommonSettings.getAppTheme(WallpaperFullActivity.this) == 0) {
                                    currentP.setTextColor(getResources().getColor(R.color.mat_text_dark));
                                    totalP.setTextColor(getResources().getColor(R.color.mat_text_dark));
                                } else {
                                    currentP.setTextColor(getResources().getColor(R.color.mat_text_light));
                                    totalP.setTextColor(getResources().getColor(R.color.mat_text_light));
                                }
                                // Bytes become KB by integer division by 1000: 1536000 shows 1536
                                // KB, and anything under 1000 bytes shows 0 KB.
                                int currentConvert = current / 1000;
                                int totalConvert = total / 1000;
                                currentP.setText(Integer.toString(currentConvert) + " KB");
                                totalP.setText(Integer.toString(totalConvert) + " KB");

                                ProgressBar baseProgress = (ProgressBar) view1.findViewById(R.id.wall_progressSpinner);
                                // The spinner hides once more than 5 bytes have arrived, leaving
                                // the bar and the counters.
                                if (current > 5)
                                    baseProgress.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Theme setting 0 maps to light dialogs and every other value to dark.
     */
    private Theme getDialogTheme() {
        return CommonSettings.getAppTheme(WallpaperFullActivity.this) == 0 ? Theme.LIGHT : Theme.DARK;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends an analytics event each time the activity starts.
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder("UX", "open").setLabel("wallpaperfull").build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(BUNDLE_TAG, mNode);
        // The bitmap is not saved (it may exceed a transaction): a restored activity reloads from mNode.url.
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps images within the pixel budget unchanged and resizes larger ones; the budget is the
     * product of the two max-size resources.
     */
    public void loadwall(Bitmap loadedBitmap) {
        width = getResources().getDimensionPixelSize(R.dimen.wallpaper_max_width);
        height = getResources().getDimensionPixelSize(R.dimen.wallpaper_max_height);
        int wallW = loadedBitmap.getWidth();
        int wallH = loadedBitmap.getHeight();

        // Areas are compared, not sides: with limits 1080 and 1920 (2073600 px), a 2000x1000 image
        // (2000000 px) is kept although wider than 1080.
        if ((wallW * wallH) > (width * height)) {
            if (wallW > wallH) {
                // Landscape images over the budget are resized with height passed before width, in
                // that order.
                originalBitmap = ScalingUtilities.performResize(loadedBitmap, height, width);
            } else {
                // Other images over the budget use the display size, longer side first: a
                // 1080x1920 screen gives newWidth 1920 and newHeight 1080. getRealMetrics,
                // available from API 17, includes system bar areas, and older versions use
                // getMetrics.
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                if (Build.VERSION.SDK_INT < 17) {
                    display.getMetrics(metrics);
                } else {
                    display.getRealMetrics(metrics);
                }
                int newWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
                int newHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
                originalBitmap = ScalingUtilities.performResize(loadedBitmap, newWidth, newHeight);
            }
        } else {
            originalBitmap = loadedBitmap;
        }

    }

    /**
     * Copies the downloaded bytes rather than originalBitmap, so the file holds the server's image
     * data under the name <name>.png whatever its format; an existing file of that name is
     * replaced.
     */
    public void exportImage() {
        if (!dir.exists()) dir.mkdirs();

        File img = new File(dir, mNode.name + ".png");
        if (img.exists()) img.delete();

        try {
            Log.i(TAG, String.valueOf(width));
            Log.i(TAG, String.valueOf(height));

            InputStream src = null;
            // Prefers the loader's disk cache copy and otherwise opens a fresh download stream for
            // the url.
            File cachedImage = ImageLoader.getInstance().getDiskCache().get(mNode.url);
            if (cachedImage != null && cachedImage.exists()) {
                src = new FileInputStream(cachedImage);
            } else {
                ImageDownloader imageDownloader = new BaseImageDownloader(WallpaperFullActivity.this);
                src = imageDownloader.getStream(mNode.url, null);
            }
            if (src != null) {
                // Nested finally blocks close dest and then src even if the copy throws; the
                // snackbar with the full path shows only after a complete copy.
                try {
                    OutputStream dest = new FileOutputStream(img);
                    try {
                        IoUtils.copyStream(src, dest, null);
                        Snackbar snackbar = Snackbar
                                .make(getWindow().findViewById(android.R.id.content), getString(R.string.wallpaper_toast_saved) + img.toString(), Snackbar.LENGTH_LONG);

                        snackbar.show();
                    } finally {
                        dest.close();
                    }
                } finally {
                    src.close();
                }
            }
        } catch (IOException | NullPointerException e) {
            // Failures, including a null from the cache or a null node, are printed and reported
            // to Crashlytics, with no message to the user.
            e.printStackTrace();
            Crashlytics.getInstance().core.logException(e);
        }
        //Tell the media scanner about the new file so that it is immediately available to the user.
        if (Build.VERSION.SDK_INT <= 4.3) {
            // Both broadcasts point at the folder's file URI rather than at the saved file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + dir.toString())));
        } else if (Build.VERSION.SDK_INT >= 4.4) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dir.toString())));
        }
    }

    public void applyImage() {
        // A new task is made per tap because an AsyncTask instance can execute only once.
        applyImage mImageTask = new applyImage();
        mImageTask.execute();
    }

    /**
     * Writes originalBitmap as a PNG off the main thread, returns the source and crop-target URIs,
     * and hands them to Crop on the main thread.
     */
    class applyImage extends AsyncTask<Void, Void, List<Uri>> {
        MaterialDialog materialDialog;
        @Override
        protected void onPreExecute() {
            // Modal dialog while the PNG is written; Cancel only dismisses it, and the background
            // work and crop launch still proceed.
            materialDialog = new MaterialDialog.Builder(WallpaperFullActivity.this)
                    .title(R.string.wallpaper_dialog_apply)
                    .negativeText(getString(R.string.cancel))
                    .customView(R.layout.dialog_loading, false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            materialDialog.dismiss();
                        }
                    })
                    .cancelable(false)
                    .theme(getDialogTheme())
                    .build();

            materialDialog.show();
        }

        @Override
        protected List<Uri> doInBackground(Void... params) {
            List<Uri> files = new ArrayList<>();
            try {
                if (!dir.exists()) dir.mkdirs();
                File img = new File(dir, mNode.name + ".png");
                File imgCrop = new File(dir, mNode.name + "_crop.png");
                // Old files from an earlier apply are deleted before writing so the crop target
                // starts empty.
                img.delete();
                imgCrop.delete();
                // With no bitmap the list stays empty, which onPostExecute shows as an error.
                if (originalBitmap == null) return files;
                OutputStream outStream = new FileOutputStream(img);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
                Uri original = Uri.parse("file://" + img.toString());
                Uri cropped = Uri.parse("file://" + imgCrop.toString());

                Log.i(TAG, String.valueOf(width));
                Log.i(TAG, String.valueOf(height));

                // Order matters: onPostExecute reads index 0 as the source and index 1 as the crop
                // target.
                files.add(original);
                files.add(cropped);
                // The sizes are stored in CurrentPixels, where onPostExecute reads them to set the
                // crop aspect and maximum size.
                CurrentPixels.setHeight(height);
                CurrentPixels.setWidth(width);
            } catch (IOException e) {
                // Clearing guarantees that any IO failure yields an empty list and thus the error
                // snackbar.
                files.clear();
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
            }
            return files;
        }

        @Override
        protected void onPostExecute(List<Uri> picUri) {
            materialDialog.dismiss();
            // An empty list means no bitmap or a write failure.
            if (picUri.isEmpty()) {
                Snackbar snackbar = Snackbar
                        .make(findViewById(android.R.id.content), getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT);

                snackbar.show();
            } else {
                Uri original = picUri.get(0);
                Uri cropped = picUri.get(1);
                // Aspect and max size come from CurrentPixels, set in doInBackground from width
                // and height, which loadwall fills. Applying before loadwall has run leaves
                // originalBitmap null, and doInBackground then returns an empty list.
                new Crop(original).output(cropped).withAspect(CurrentPixels.getWidth(), CurrentPixels.getHeight()).withMaxSize(CurrentPixels.getWidth(), CurrentPixels.getHeight()).start(WallpaperFullActivity.this);
            }
            // Runs on both paths, so the activity closes after starting the crop screen or after
            // showing the error.
            finish();
        }
    }
}
