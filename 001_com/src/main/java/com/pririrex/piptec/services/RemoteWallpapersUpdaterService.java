/*
 * Refreshes the wallpapers table of WallpapersProvider from a remote JSON manifest, as a command
 * run through WakeLockService. An ACTION_UPDATE_WALLPAPERS start queues a WallpapersDownloader
 * only while the service reports STATE_IDLE. The downloader first decides whether an update is
 * due, then downloads the manifest and parses it into NodeCategory objects with ManifestParser. It
 * replaces the table contents in batches and finally stores the update time in AppSettings, which
 * the next run reads to decide again.
 */
package com.pririrex.piptec.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.pririrex.piptec.R;
import com.pririrex.piptec.core.wallpaper.ManifestParser;
import com.pririrex.piptec.core.wallpaper.NodeCategory;
import com.pririrex.piptec.core.wallpaper.NodeWallpaper;
import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.util.AppSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.WakeLockService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteWallpapersUpdaterService extends WakeLockService {

    private static final String CLASSNAME = RemoteWallpapersUpdaterService.class.getName();

    /**
     * Used for both the connect and the read timeout, cast to int as 30,000 ms.
     */
    private static final long CONNECTION_TIMEOUT = 30 * 1000;
    /**
     * Caps the manifest body kept for parsing at 10 MiB (10,485,760 bytes).
     */
    private static final int MAX_UPDATE_FILE_SIZE = 10 * 1024 * 1024;

    public static final String ACTION_UPDATE_WALLPAPERS = CLASSNAME + ".UPDATE_WALLPAPERS";

    public static final Intent newIntentToUpdateWallpapers(Context context) {
        return new Intent(ACTION_UPDATE_WALLPAPERS, null, context,
                RemoteWallpapersUpdaterService.class);
    }

    public static final void startToUpdateWallpapers(Context context) {
        context.startService(newIntentToUpdateWallpapers(context));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed unchanged to WakeLockService's own handling.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_UPDATE_WALLPAPERS.equals(intent.getAction())) {
            // only start a new download when the service is idle
            if (getServiceState() == STATE_IDLE)
                executeCommand(new WallpapersDownloader());

            // Returned even when the request is dropped because a download is already running.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does the whole update inside run and catches any Throwable. A failed run therefore leaves
     * the stored update time unchanged, and the next start tries again.
     */
    private class WallpapersDownloader implements Runnable {
        @Override
        public void run() {
            try {
                boolean needToUpdate = false;
                // An update is due once 12 hours (43,200,000 ms) have passed since the stored
                // time. When no time is stored, the default of 0 makes it due at once.
                if (System.currentTimeMillis() - AppSettings.getWallpapersLastUpdate
                        (RemoteWallpapersUpdaterService.this) >= 12 * 3600 * 1000) {
                    needToUpdate = true;
                }

                if (!needToUpdate) {
                    Uri contentUri = SimpleContract.getContentUri
                            (RemoteWallpapersUpdaterService.this, WallpapersProvider.class,
                                    WallpapersProvider.Wallpapers.class);
                    // Even when not due by time, the table is refreshed if it is empty: the
                    // COUNT(*) value is 0, or the query gives no cursor or no row.
                    Cursor c = getContentResolver().query(contentUri,
                            new String[]{"COUNT(*)"},
                            null, null, null);
                    try {
                        if (c != null && c.moveToFirst())
                            needToUpdate = c.getInt(0) == 0;
                        else
                            needToUpdate = true;
                    } finally {
                        if (c != null) c.close();
                    }
                }

                if (!needToUpdate)
                    return;

                // Returns null when the server answers with any status other than 200 or 206.
                ArrayList<NodeCategory> results = downloadAndParseWallpapers();

                updateWallpapersDatabase(results);

                // Saved after updateWallpapersDatabase returns, including when it returned early
                // on a null or empty result. An empty table still forces a new download on the
                // next run.
                AppSettings.setWallpapersLastUpdate(RemoteWallpapersUpdaterService.this,
                        System.currentTimeMillis());
            } catch (Throwable tr) {
                Log.e(CLASSNAME, tr.getMessage(), tr);
            }
        }

        private ArrayList<NodeCategory> downloadAndParseWallpapers() throws IOException, JSONException {
            HttpURLConnection con = null;
            InputStream connIn = null;

            // The JVM system property, when set, points the manifest at another server.
            String manifestUrl = System.getProperty("wallpaper.manifest.url", getResources().getString(R.string.config_wallpaper_manifest_url_xxhdpi));

            ArrayList<NodeCategory> ret = null;
            try {
                int readBytes;
                final int BUFFER_SIZE = 8192;
                final byte[] buff = new byte[BUFFER_SIZE];
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int totalReadBytes = 0;

                URL url = new URL(manifestUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout((int) CONNECTION_TIMEOUT);
                con.setReadTimeout((int) CONNECTION_TIMEOUT);
                con.connect();
                connIn = con.getInputStream();
                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_PARTIAL:
                        while ((readBytes = connIn.read(buff)) >= 0) {
                            totalReadBytes += readBytes;
                            // The chunk that pushes the total past the limit is not written, so
                            // the parser sees at most MAX_UPDATE_FILE_SIZE bytes.
                            if (totalReadBytes > MAX_UPDATE_FILE_SIZE)
                                break;

                            if (readBytes > 0)
                                bytes.write(buff, 0, readBytes);
                        }

                        // A body that is not a JSON object throws JSONException, which reaches the
                        // handler in run.
                        JSONObject response = new JSONObject(bytes.toString());
                        ret = new ManifestParser().getResults(response);

                        break;

                    default:
                        break;
                }
            } finally {
                if (connIn != null)
                    connIn.close();
            }

            return ret;
        }

        private void updateWallpapersDatabase(ArrayList<NodeCategory> nodeCategories) throws
                RemoteException, OperationApplicationException {
            // A null or empty result returns before the delete, so the existing rows stay in
            // place.
            if (nodeCategories == null || nodeCategories.isEmpty())
                return;

            Uri contentUri = SimpleContract.getContentUri(RemoteWallpapersUpdaterService.this,
                    WallpapersProvider.class, WallpapersProvider.Wallpapers.class);
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // Every existing row is deleted first, and the inserts then rebuild the table from the
            // manifest.
            ops.add(ContentProviderOperation.newDelete(contentUri).build());

            // Categories whose wallpaperList is null or empty add no rows.
            for (NodeCategory nodeCategory : nodeCategories)
                if (nodeCategory.wallpaperList != null && !nodeCategory.wallpaperList.isEmpty()) {
                    for (NodeWallpaper wallpaper : nodeCategory.wallpaperList) {
                        ops.add(ContentProviderOperation.newInsert(contentUri)
                                .withValue("author", wallpaper.author)
                                .withValue("name", wallpaper.name)
                                .withValue("thumbnail_url", wallpaper.thumbUrl)
                                .withValue("url", wallpaper.url)
                                .build());

                        // Flushes every 1000 operations, and the first batch holds the delete plus
                        // 999 inserts. For 2,500 wallpapers the batches hold delete+999, then
                        // 1000, then 501 inserts. Each applyBatch call is separate, so a failure
                        // in a later batch leaves the earlier batches applied.
                        if (ops.size() >= 1000) {
                            getContentResolver().applyBatch(contentUri.getAuthority(), ops);
                            ops.clear();
                        }
                    }
                }

            // Applies whatever is left. If no category had wallpapers, this is the lone delete,
            // which empties the table.
            if (!ops.isEmpty())
                getContentResolver().applyBatch(contentUri.getAuthority(), ops);
        }
    }

}
