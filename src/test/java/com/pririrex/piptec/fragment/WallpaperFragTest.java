/*
 * Robolectric tests that show MainActivity's wallpapers screen over rows inserted into
 * WallpapersProvider, with image and thumbnail URLs pointing at a local stub image server. setUp
 * starts that server and registers the updater service's binder for the bind intent; tearDown
 * stops the server. The fields are shared by the helpers and the tests. Each test inserts its
 * rows, opens the screen, then polls with await, which idles the main looper between real-time
 * sleeps. This lets background image loads finish while posted UI work still runs on the main
 * looper.
 */
package com.pririrex.piptec.fragment;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;
import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;
import com.pririrex.piptec.util.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import bratania.android.simpleprovider.SimpleContract;
import wallpaperserver.WallpaperServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallpapers screen of MainActivity: the list, its columns, the retry group and Apply. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class WallpaperFragTest {

    /**
     * Test application, used for the content resolver, the service registration and the
     * started-service queue.
     */
    private Application app;
    /**
     * Started in setUp and stopped in tearDown; addWallpaper builds its row URLs from the base
     * URL, so rows only resolve while it is running.
     */
    private WallpaperServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The image directory is given relative to the working directory the tests run from.
        server = new WallpaperServer(new File("../stubs/wallpaperserver/images"), 0).start();
        // The host binds the screen to the updater service.
        Intent bind = new Intent(app, RemoteWallpapersUpdaterService.class);
        // Robolectric does not bind services on its own, so this tells it what a bind with this
        // intent returns. Here that is the binder from a created RemoteWallpapersUpdaterService,
        // so the screen gets a live service when it binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RemoteWallpapersUpdaterService.class),
                Robolectric.buildService(RemoteWallpapersUpdaterService.class).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Inserts one row whose full image and thumbnail share the name, e.g. "Amber-Square" gives
     * base + "/images/Placeholders/Amber-Square.png" and base +
     * "/thumbnails/Placeholders/Amber-Square.png".
     */
    private void addWallpaper(String name) {
        Uri uri = SimpleContract.getContentUri(app, WallpapersProvider.class, WallpapersProvider.Wallpapers.class);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("author", "tester");
        values.put("url", server.getBaseUrl() + "/images/Placeholders/" + name + ".png");
        values.put("thumbnail_url", server.getBaseUrl() + "/thumbnails/Placeholders/" + name + ".png");
        app.getContentResolver().insert(uri, values);
    }

    /**
     * setup() takes the activity through create, start and resume before the screen is requested;
     * the returned activity already contains the recycler view.
     */
    private MainActivity showWallpapers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.showWallpapersScreen(activity);
        await(() -> activity.findViewById(R.id.recycler_view) != null);
        return activity;
    }

    /**
     * The condition is checked after each idle and before any sleep, so one that already holds
     * returns at once. Otherwise it retries every 20 ms and fails with "timed out" once 10 000 ms
     * have passed.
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
    public void listShowsThumbnailsAndTheColumnsMenuSwitchesToOne() throws Exception {
        addWallpaper("Amber-Square");
        addWallpaper("Green-Circle");
        MainActivity activity = showWallpapers();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Waiting for the second row's title means both rows have been bound and loaded, not
        // merely counted by the adapter.
        await(() -> list.getAdapter().getItemCount() == 2 && list.getVisibility() == View.VISIBLE
                && "Green-Circle".equals(title(list, 1)));
        // The title shows once its thumbnail has loaded.
        assertEquals("Amber-Square", title(list, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.view_group_retry).getVisibility());
        // With rows present the retry group stays hidden, and the default grid has 3 columns.
        assertEquals(3, ((android.support.v7.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());

        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_columns));
        shadowOf(activity).clickMenuItem(R.id.menu_item_columns);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's index is the column count minus one: 3 columns preselect index 2, and
        // choosing index 0 below saves 1 column.
        assertEquals(2, dialog.getSelectedIndex());
        dialog.setSelectedIndex(0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, PrefHelper.getConfigColumns(activity));
        // One column switches the list from a grid to a plain linear layout.
        assertEquals(LinearLayoutManager.class, list.getLayoutManager().getClass());
    }

    @Test
    public void emptyTableShowsRetryWhichStartsTheUpdater() throws Exception {
        // No rows are inserted, so the table is empty.
        MainActivity activity = showWallpapers();
        View retry = activity.findViewById(R.id.view_group_retry);
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        while (shadowOf(app).getNextStartedService() != null) ;
        activity.findViewById(R.id.button_retry).performClick();
        assertEquals(RemoteWallpapersUpdaterService.ACTION_UPDATE_WALLPAPERS,
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void applyFromTheListSetsTheWallpaper() throws Exception {
        addWallpaper("Blue-Triangle");
        MainActivity activity = showWallpapers();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        await(() -> "Blue-Triangle".equals(title(list, 0)));
        WallpaperManager wallpapers = WallpaperManager.getInstance(app);
        // No system wallpaper is set before Apply, so a non-null bitmap later can only come from
        // the click.
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.apply).performClick();
        await(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap wallpaper = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The wallpaper set is the decoded image, 640 wide and 360 high.
        assertEquals(640, wallpaper.getWidth());
        assertEquals(360, wallpaper.getHeight());
    }

    /**
     * Returns null while the row has no view holder, so await conditions can poll it before
     * layout; "Green-Circle".equals(null) is simply false.
     */
    private static String title(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null
                : ((TextView) holder.itemView.findViewById(R.id.wall_title)).getText().toString();
    }
}
