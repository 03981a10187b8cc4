/*
 * Robolectric tests for WallpaperFullActivity against a local WallpaperServer that serves images
 * from a folder on a free port, started before and stopped after each test. open builds a
 * NodeWallpaper whose url points at that server and starts the activity with it. await idles the
 * main looper until the image has been drawn and the latest dialog has closed. The tests cover
 * showing the image, saving it, and applying it through CropImageActivity to the WallpaperManager.
 * They also cover the size of the saved state after a large image, applying before any load, and
 * the no-connection dialog.
 */
package com.pririrex.piptec;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pririrex.piptec.core.wallpaper.NodeWallpaper;
import com.pririrex.piptec.core.wallpaper.crop.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import wallpaperserver.WallpaperServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full view of a wallpaper: shown, saved, applied through the crop screen; or no connection. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperFullActivityTest {

    /**
     * The file the server sends for "Green-Circle", compared byte for byte with the saved copy.
     */
    private static final File IMAGE = new File("../stubs/wallpaperserver/images/Placeholders/Green-Circle.png");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private WallpaperServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port, and getBaseUrl then gives its address.
        server = new WallpaperServer(new File("../stubs/wallpaperserver/images"), 0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WallpaperFullActivity open(String name) {
        NodeWallpaper wallpaper = new NodeWallpaper();
        wallpaper.name = name;
        // The path follows the server's images/Placeholders layout, so name must be a file there.
        // "Missing" is not, and its load never finishes.
        wallpaper.url = server.getBaseUrl() + "/images/Placeholders/" + name + ".png";
        Intent intent = new Intent(app, WallpaperFullActivity.class)
                .putExtra(WallpaperFullActivity.BUNDLE_TAG, wallpaper);
        // setup runs create, start and resume, so loading has begun by the time this returns.
        return Robolectric.buildActivity(WallpaperFullActivity.class, intent).setup().get();
    }

    /**
     * Fails the test with "timed out" after ten seconds. It idles the looper before each check so
     * results posted to the main thread get delivered.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long start = System.currentTimeMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() - start < 10000);
            Thread.sleep(20);
        }
    }

    @Test
    public void showsTheImageSavesItAndAppliesItThroughTheCropScreen() throws Exception {
        WallpaperFullActivity activity = open("Green-Circle");
        // mImageView is static, so it holds the view of the activity created last.
        await(() -> WallpaperFullActivity.mImageView.getDrawable() instanceof BitmapDrawable
                && !ShadowDialog.getLatestDialog().isShowing());
        Bitmap shown = ((BitmapDrawable) WallpaperFullActivity.mImageView.getDrawable()).getBitmap();
        assertEquals(360, shown.getWidth());

        activity.findViewById(R.id.fab_save).performClick();
        // Where the save button writes the file under external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pririrex/PipTecGreen/wallpapers/Green-Circle.png");
        assertArrayEquals(Files.readAllBytes(IMAGE.toPath()), Files.readAllBytes(saved.toPath()));

        activity.findViewById(R.id.fab_apply).performClick();
        // Apply finishes this screen once it has started the crop screen.
        await(activity::isFinishing);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // Robolectric does not launch the next activity, so the crop screen is built from the
        // recorded intent.
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropScreen.findViewById(R.id.crop_done).performClick();
        assertTrue(cropScreen.isFinishing());

        // The frame has the aspect of the largest size (1440 x 1280) and the image's full width.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(360, wallpaper.getWidth());
        // 320 is 360 × 1280 / 1440, the height that keeps that aspect at the full width of 360.
        assertEquals(320, wallpaper.getHeight());
        // The cropped copy is written beside the saved image.
        assertTrue(new File(saved.getParentFile(), "Green-Circle_crop.png").length() > 0);
    }

    /** The screen turns after a large image (1440 x 1280, the size limit) has loaded: its state fits a transaction. */
    @Test
    public void savedStateAfterALargeImageHasLoadedStaysSmall() throws Exception {
        File folder = tmp.newFolder("images", "Placeholders");
        // A black 1440 × 1280 PNG. Decoded at four bytes a pixel it is about 7.4 MB, far over the
        // limit checked below, so the state can't carry its pixels.
        ImageIO.write(new BufferedImage(1440, 1280, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "Large.png"));
        server.stop();
        // The folder's parent is the new images folder, serving the same layout as the stub
        // folder.
        server = new WallpaperServer(folder.getParentFile(), 0).start();
        WallpaperFullActivity activity = open("Large");
        await(() -> WallpaperFullActivity.mImageView.getDrawable() instanceof BitmapDrawable
                && !ShadowDialog.getLatestDialog().isShowing());
        // The bitmap keeps the full size, which is within the limit.
        assertEquals(1440, ((BitmapDrawable) WallpaperFullActivity.mImageView.getDrawable()).getBitmap().getWidth());

        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // Writing the Bundle into a Parcel measures the bytes it would take across binder.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024); // Android's binder buffer
        parcel.recycle();
    }

    /** Apply before the image has loaded (here it never does) starts no crop and closes the screen. */
    @Test
    public void applyingBeforeTheImageHasLoadedClosesTheScreen() throws Exception {
        WallpaperFullActivity activity = open("Missing");
        activity.findViewById(R.id.fab_apply).performClick();
        await(activity::isFinishing);
        // No activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheNoConnectionDialogClosesTheScreen() {
        // With no networks left, the activity finds no connection when it starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        WallpaperFullActivity activity = open("Green-Circle");
        // The dialog is already showing right after setup, without waiting for the server.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.noconnection), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
