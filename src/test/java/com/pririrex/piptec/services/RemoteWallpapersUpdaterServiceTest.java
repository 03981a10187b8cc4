/*
 * Runs RemoteWallpapersUpdaterService under Robolectric against a local WallpaperServer and checks
 * what lands in WallpapersProvider's table. Each test gets its own server from setUp. tearDown
 * stops that server and clears the wallpaper.manifest.url property that sync sets, so no URL
 * outlives a test. sync passes the URL to the service, starts the service once by hand and waits
 * for it to go idle, and wallpapers then reads the rows back through the content resolver.
 */
package com.pririrex.piptec.services;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.WakeLockService;
import wallpaperserver.WallpaperServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync: the updater downloads the stand-in server's manifest into WallpapersProvider. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWallpapersUpdaterServiceTest {

    private Application app;
    private WallpaperServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A relative path, resolved against the working directory of the test run; the author
        // check below reads the same folder.
        server = new WallpaperServer(new File("../stubs/wallpaperserver/images"), 0).start();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("wallpaper.manifest.url");
    }

    /**
     * Robolectric records the start that startToUpdateWallpapers asks for instead of running it,
     * so sync takes the recorded intent and builds, creates and starts the service by hand.
     */
    private void sync(String manifestUrl) throws InterruptedException {
        System.setProperty("wallpaper.manifest.url", manifestUrl);
        RemoteWallpapersUpdaterService.startToUpdateWallpapers(app);
        Intent intent = shadowOf(app).getNextStartedService();
        WakeLockService service = Robolectric.buildService(RemoteWallpapersUpdaterService.class, intent)
                .create().startCommand(0, 1).get();
        long start = System.currentTimeMillis();
        // Polls every 10 ms for up to 10 s; a service still busy after that is not an error here,
        // and the assertions that follow fail instead.
        while (service.getServiceState() != WakeLockService.STATE_IDLE && System.currentTimeMillis() - start < 10000)
            Thread.sleep(10);
        // Runs what has been posted to the main looper so far, so that work is done before the
        // table is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All rows and columns, ordered by COLUMN_NAME, so the first row is the name that sorts first;
     * callers close the cursor.
     */
    private Cursor wallpapers() {
        return app.getContentResolver().query(SimpleContract.getContentUri(app, WallpapersProvider.class,
                WallpapersProvider.Wallpapers.class), null, null, null, WallpapersProvider.Wallpapers.COLUMN_NAME);
    }

    @Test
    public void syncFillsTheTableAndANon200AnswerLeavesIt() throws Exception {
        sync(server.getManifestUrl());
        try (Cursor c = wallpapers()) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("Amber-Square", c.getString(c.getColumnIndex("name")));
            assertEquals(server.getBaseUrl() + "/images/Placeholders/Amber-Square.png", c.getString(c.getColumnIndex("url")));
            assertEquals(server.getBaseUrl() + "/thumbnails/Placeholders/Amber-Square.png",
                    c.getString(c.getColumnIndex("thumbnail_url")));
            // The expected author is the file system owner of the image file, so the check holds
            // on whichever machine runs it.
            assertEquals(Files.getOwner(new File("../stubs/wallpaperserver/images/Placeholders/Amber-Square.png").toPath()).getName(),
                    c.getString(c.getColumnIndex("author")));
        }
        assertTrue(AppSettings.getWallpapersLastUpdate(app) > 0);

        // Due again, but the server answers 404: the rows stay and the update stays due.
        AppSettings.setWallpapersLastUpdate(app, 0);
        sync(server.getBaseUrl() + "/missing.json");
        try (Cursor c = wallpapers()) {
            assertEquals(3, c.getCount());
        }
        assertEquals(0, AppSettings.getWallpapersLastUpdate(app));
    }
}
