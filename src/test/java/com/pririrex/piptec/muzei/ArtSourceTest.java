/*
 * Robolectric test of the Muzei art source: nextArtwork sends the built-in next-artwork command to
 * ArtSource, runs every background looper, and reads back what the source saved. While the
 * wallpaper table is empty nothing is published and the updater service is started. Once one row
 * is inserted, the published artwork carries that row's name, author and image URL.
 */
package com.pririrex.piptec.muzei;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import bratania.android.simpleprovider.SimpleContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Muzei source answers the next-artwork command (1001) with a wallpaper of the provider. */
@RunWith(RobolectricTestRunner.class)
public class ArtSourceTest {

    /**
     * Shared by the command helper and the test for intents, preferences and the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the "currentArtwork" object of the source's saved state, or null when no state or no
     * artwork has been saved yet.
     */
    private JSONObject nextArtwork() throws Exception {
        Intent command = new Intent(app, ArtSource.class)
                .setAction("com.google.android.apps.muzei.api.action.HANDLE_COMMAND")
                .putExtra("com.google.android.apps.muzei.api.extra.COMMAND_ID", MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK);
        // Creates the service with the command intent and delivers it once, with flags 0 and start
        // id 1.
        Robolectric.buildService(ArtSource.class, command).create().startCommand(0, 1);
        // The source handles commands on its own thread.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        // The source keeps its state as a JSON string under "state" in this preferences file; the
        // state is read there instead of through the Muzei API.
        String state = app.getSharedPreferences("muzeiartsource_PipTecArtSource", 0).getString("state", null);
        return state == null ? null : new JSONObject(state).optJSONObject("currentArtwork");
    }

    @Test
    public void nextArtworkPublishesAWallpaperOfTheProvider() throws Exception {
        // What the app's start sent.
        while (shadowOf(app).getNextStartedService() != null) ;
        // No wallpaper yet: nothing is published and the updater is asked for them.
        assertNull(nextArtwork());
        // Because the queue was drained first, this started service comes from the command handled
        // above.
        assertEquals(RemoteWallpapersUpdaterService.ACTION_UPDATE_WALLPAPERS,
                shadowOf(app).getNextStartedService().getAction());

        // The row has no thumbnail; the URL is only compared as a string, and no server runs in
        // this test.
        Uri uri = SimpleContract.getContentUri(app, WallpapersProvider.class, WallpapersProvider.Wallpapers.class);
        ContentValues values = new ContentValues();
        values.put("name", "Green-Circle");
        values.put("author", "tester");
        values.put("url", "http://127.0.0.1:8089/images/Placeholders/Green-Circle.png");
        app.getContentResolver().insert(uri, values);

        JSONObject artwork = nextArtwork();
        assertEquals("Green-Circle", artwork.getString("title"));
        assertEquals("tester", artwork.getString("byline"));
        assertEquals("http://127.0.0.1:8089/images/Placeholders/Green-Circle.png", artwork.getString("imageUri"));
    }
}
