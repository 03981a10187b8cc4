package com.pririrex.piptec.muzei;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;
import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;

import java.util.Random;

import bratania.android.simpleprovider.SimpleContract;

/**
 * The Muzei source of the app's wallpapers: each update publishes a wallpaper of
 * {@link WallpapersProvider} chosen at random, another than the one shown when there are several.
 * With no wallpaper yet it asks the updater for them and lets Muzei try again later.
 */
public class ArtSource extends RemoteMuzeiArtSource {

    private static final String SOURCE_NAME = "PipTecArtSource";

    private final Random mRandom = new Random();

    public ArtSource() {
        super(SOURCE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setUserCommands(BUILTIN_COMMAND_ID_NEXT_ARTWORK);
    }

    @Override
    protected void onTryUpdate(int reason) throws RetryException {
        Artwork current = getCurrentArtwork();
        String currentToken = current != null ? current.getToken() : null;

        Uri contentUri = SimpleContract.getContentUri(this, WallpapersProvider.class,
                WallpapersProvider.Wallpapers.class);
        Cursor c = getContentResolver().query(contentUri, null,
                currentToken != null ? WallpapersProvider.Wallpapers.COLUMN_URL + " <> ?" : null,
                currentToken != null ? new String[]{currentToken} : null, null);
        try {
            if (c == null || !c.moveToPosition(mRandom.nextInt(Math.max(1, c.getCount())))) {
                // The current one is the only wallpaper: keep it; none at all: fetch them first.
                if (currentToken == null) {
                    RemoteWallpapersUpdaterService.startToUpdateWallpapers(this);
                    throw new RetryException();
                }
                return;
            }
            String url = c.getString(c.getColumnIndex(WallpapersProvider.Wallpapers.COLUMN_URL));
            publishArtwork(new Artwork.Builder()
                    .title(c.getString(c.getColumnIndex(WallpapersProvider.Wallpapers.COLUMN_NAME)))
                    .byline(c.getString(c.getColumnIndex(WallpapersProvider.Wallpapers.COLUMN_AUTHOR)))
                    .imageUri(Uri.parse(url))
                    .token(url)
                    .viewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    .build());
        } finally {
            if (c != null) c.close();
        }
    }
}
