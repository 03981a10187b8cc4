/*
 * Exercises the battery widgets the way a widget host does: it binds widgets with size options,
 * sends update and delete broadcasts to one provider class directly, and opens the settings
 * activity. A shadow AppWidgetManager stores a parcelled copy of every RemoteViews it receives, so
 * bitmaps stay readable after the updater recycles its own. The battery level comes from a sticky
 * ACTION_BATTERY_CHANGED broadcast. Drawn images are checked by size and by pixel colour. Settings
 * go through LibSettings.AppWidgets, whose static background cache is cleared by reflection after
 * each test.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.libs.app_widgets.vault_droid_battery.receivers.VaultDroidBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.vault_droid_battery.receivers.VaultDroidBatteryAppWidgetProvider_2x2;
import com.pririrex.libs.app_widgets.vault_droid_battery.receivers.VaultDroidBatteryAppWidgetProvider_3x3;
import com.pririrex.libs.app_widgets.vault_droid_battery.receivers.VaultDroidBatteryAppWidgetProvider_4x4;
import com.pririrex.libs.app_widgets.vault_droid_battery.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.Themes;
import com.pririrex.piptec.pip_tec_battery_widget.receivers.PipTecBatteryAppWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/** The battery widgets' jobs as the widget host calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VaultDroidBatteryAppWidgetTest.ShadowHostAppWidgetManager.class)
public class VaultDroidBatteryAppWidgetTest {

    /** The host keeps a copy of the views sent, as the binder does (the updater recycles its bitmaps). */
    @Implements(AppWidgetManager.class)
    public static class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {
        /**
         * Writing to a parcel and reading back gives the stored views their own copies of any
         * bitmaps, separate from those the updater recycles.
         */
        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            Parcel parcel = Parcel.obtain();
            views.writeToParcel(parcel, 0);
            // The parcel must be rewound to the start before it is read back.
            parcel.setDataPosition(0);
            super.updateAppWidget(appWidgetId, RemoteViews.CREATOR.createFromParcel(parcel));
            // Recycled only after the copy has been made.
            parcel.recycle();
        }
    }

    // Bottom colours of the placeholder art (res/drawable-nodpi): its fill is as high as the band.
    private static final int GREEN_40 = Color.rgb(0x12, 0x38, 0x12);
    /**
     * Expected at both the bottom and the top of the image when the level falls in the 100 % band.
     */
    private static final int GREEN_100 = Color.rgb(0x23, 0x6E, 0x23);
    /**
     * The bottom colour of the second background at the 40 % band, checked after picking it in the
     * configure test.
     */
    private static final int AMBER_40 = Color.rgb(0x3D, 0x29, 0x07);

    private Application app;
    private AppWidgetManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // Same WorkManager reset as tearDown, so initialize starts from no instance.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    @After
    public void tearDown() throws Exception {
        WorkManagerImpl.setDelegate(null);
        // The field is static, hence the null target. Clearing it stops the one-element list set
        // in the configure test from leaking into later tests.
        cachedBackgrounds().set(null, null);
    }

    private static Field cachedBackgrounds() throws Exception {
        // The lookup depends on the private field name; renaming the field makes this throw
        // NoSuchFieldException.
        final Field field = LibSettings.AppWidgets.class.getDeclaredField("mBackgrounds");
        field.setAccessible(true);
        return field;
    }

    private void setBattery(int level) {
        // With scale 100 the level is the percent. The broadcast is sticky, so it stays readable
        // after the send.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Binds a widget of the provider as the host does, at the provider's minimum size in dp. */
    private void bind(int appWidgetId, Class<?> providerClass, int minSizeDp) {
        // Width and height both get minSizeDp, so this one square size is what selects the drawing
        // scale.
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, providerClass);
        info.initialLayout = R.layout.nw__vault_droid_battery__app_widget;
        shadowOf(manager).addBoundWidget(appWidgetId, info);
        final Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minSizeDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minSizeDp);
        manager.updateAppWidgetOptions(appWidgetId, options);
    }

    /** The host's broadcast to the declared provider itself (Robolectric would hand it to every provider). */
    private void hostSends(Class<? extends AppWidgetProvider> providerClass, Intent intent) throws Exception {
        // A fresh instance of exactly this provider class receives the intent. The looper is then
        // idled so posted drawing work finishes.
        providerClass.newInstance().onReceive(app, intent.setComponent(new ComponentName(app, providerClass)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void hostUpdates(Class<? extends AppWidgetProvider> providerClass, int appWidgetId) throws Exception {
        // Update intent carrying a one-element id array.
        hostSends(providerClass, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
    }

    private View viewOf(int appWidgetId, int viewId) {
        return shadowOf(manager).getViewFor(appWidgetId).findViewById(viewId);
    }

    private Bitmap bitmapOf(int appWidgetId, int viewId) {
        final ImageView view = (ImageView) viewOf(appWidgetId, viewId);
        // Fails first if the view is hidden; a drawable that is not a BitmapDrawable would throw
        // on the cast.
        assertEquals(View.VISIBLE, view.getVisibility());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Counts exact colour matches from row fromY to the bottom; with fromY = height / 2 only the
     * lower half is counted.
     */
    private static int countPixels(Bitmap bmp, int color, int fromY) {
        int n = 0;
        for (int y = fromY; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++)
                if (bmp.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void addingWidgetsShowsTheBandsImageAndTheDrawnBatteryInfo() throws Exception {
        // Providers pair with sizes by index and use widget ids 10 to 14; PipTec is bound at 110,
        // the same size as 2x2.
        final Class<?>[] providers = {VaultDroidBatteryAppWidgetProvider.class, VaultDroidBatteryAppWidgetProvider_2x2.class,
                VaultDroidBatteryAppWidgetProvider_3x3.class, VaultDroidBatteryAppWidgetProvider_4x4.class,
                PipTecBatteryAppWidgetProvider.class};
        final int[] sizes = {40, 110, 180, 250, 110};
        final int[] infoWidths = new int[providers.length];
        final int green = Themes.ColorScheme.GREEN_FO4.color;
        setBattery(35);
        for (int i = 0; i < providers.length; i++) {
            bind(10 + i, providers[i], sizes[i]);
            hostUpdates((Class<? extends AppWidgetProvider>) providers[i], 10 + i);

            assertEquals(View.GONE, viewOf(10 + i, R.id.nw__vault_droid_battery__progress_bar).getVisibility());
            // 35 %: the 40 % band's image, filled to 40 % of its height (halved for 2 cells or less).
            final Bitmap image = bitmapOf(10 + i, R.id.nw__vault_droid_battery__image);
            // Sizes 40 and 110 give a 48-pixel-wide image; 180 and 250 give 96.
            assertEquals(sizes[i] <= 110 ? 48 : 96, image.getWidth());
            // The bottom middle pixel carries the band's fill colour. The centre pixel at half
            // height is transparent because the fill reaches only 40 % of the height.
            assertEquals(GREEN_40, image.getPixel(image.getWidth() / 2, image.getHeight() - 1));
            assertEquals(0, Color.alpha(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
            // The battery symbol and "35%" below it, in the theme's colour.
            final Bitmap info = bitmapOf(10 + i, R.id.nw__vault_droid_battery__image_battery_info);
            infoWidths[i] = info.getWidth();
            // Green anywhere shows the symbol; green in the lower half shows the percent text
            // drawn below it.
            assertTrue(countPixels(info, green, 0) > 0);
            assertTrue(countPixels(info, green, info.getHeight() / 2) > 0);
        }
        // Larger widgets draw larger info.
        assertEquals(infoWidths[0], infoWidths[1]);
        assertTrue(infoWidths[2] > infoWidths[1]);
        assertTrue(infoWidths[3] > infoWidths[2]);

        // 85 %: the 100 % band; the drawn charge fills more of the symbol.
        final Bitmap info35 = bitmapOf(13, R.id.nw__vault_droid_battery__image_battery_info).copy(Bitmap.Config.ARGB_8888, false);
        setBattery(85);
        hostUpdates(VaultDroidBatteryAppWidgetProvider_4x4.class, 13);
        final Bitmap image = bitmapOf(13, R.id.nw__vault_droid_battery__image);
        // In the 96-wide 4x4 image, one pixel near the bottom and one near the top are both green
        // at 85 %.
        assertEquals(GREEN_100, image.getPixel(48, 95));
        assertEquals(GREEN_100, image.getPixel(48, 1));
        final Bitmap info85 = bitmapOf(13, R.id.nw__vault_droid_battery__image_battery_info);
        assertTrue(countPixels(info85, green, 0) > countPixels(info35, green, 0));
        // The percent drawn last is stored per widget id.
        assertEquals(85, LibSettings.AppWidgets.getLastBatteryPercent(app, 13));
    }

    @Test
    public void configuringSavesThePickedBackgroundAndRedrawsTheWidget() throws Exception {
        setBattery(35);
        // Widget 20 is bound at 250 before the activity opens, so the redraw after the pick has a
        // widget to update.
        bind(20, PipTecBatteryAppWidgetProvider.class, 250);
        final Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                BaseActivityAppWidgetSettings.IntentBuilder.newAppWidgetSettings(app, ActivityAppWidgetSettings.class, 20)
                        .getIntent()).setup().get();
        final RecyclerView list = activity.findViewById(R.id.nw__vault_droid_battery__recycler);
        // Measuring and laying out creates the view holders that findViewHolderForAdapterPosition
        // needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping position 1 picks background index 1 and finishes the activity.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nw__vault_droid_battery__image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(20, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(1, LibSettings.AppWidgets.getBackgroundIndex(app, 20));
        // The PipTec widget was redrawn with the amber background.
        final Bitmap image = bitmapOf(20, R.id.nw__vault_droid_battery__image);
        // Bottom pixel of the amber background at the 40 % band.
        assertEquals(AMBER_40, image.getPixel(48, 95));

        // With one background there is nothing to pick: OK at once, nothing saved.
        cachedBackgrounds().set(null, Collections.singletonList(LibSettings.AppWidgets.getBackgrounds(app).get(0)));
        final Activity single = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                BaseActivityAppWidgetSettings.IntentBuilder.newAppWidgetSettings(app, ActivityAppWidgetSettings.class, 21)
                        .getIntent()).setup().get();
        assertTrue(single.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
        assertEquals(21, shadowOf(single).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(-1, LibSettings.AppWidgets.getBackgroundIndex(app, 21));
    }

    @Test
    public void creatingTheSettingsDatabaseCopiesTheOlderSettings() {
        // The older database holds one key/value row for widget 30. Reading through LibSettings
        // must copy it into the new store and delete the old file.
        final String oldName = "pip-tec-battery-widget.settings.8e3b3b2c-fcaa-47e6-9025-a66d305aaa25.sqlite";
        final SQLiteDatabase old = app.openOrCreateDatabase(oldName, 0, null);
        old.execSQL("CREATE TABLE simple_settings (key TEXT, value TEXT)");
        old.execSQL("INSERT INTO simple_settings (key, value) VALUES (?, ?)",
                new Object[]{"appwidgets.background_index.30", "1"});
        old.close();
        final File oldFile = app.getDatabasePath(oldName);
        assertTrue(oldFile.isFile());

        // This first read creates the settings database, which makes the copy happen.
        assertEquals(1, LibSettings.AppWidgets.getBackgroundIndex(app, 30));
        assertFalse(oldFile.exists());
    }

    @Test
    public void deletingAWidgetRemovesItsSettings() throws Exception {
        // Widget 41 also gets a setting so the test can show that deletion leaves other widgets
        // alone.
        LibSettings.AppWidgets.setBackgroundIndex(app, 40, 1);
        LibSettings.AppWidgets.setLastBatteryPercent(app, 40, 50);
        LibSettings.AppWidgets.setBackgroundIndex(app, 41, 1);
        hostSends(VaultDroidBatteryAppWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 40));
        // Cleanup is asynchronous, so the test polls up to 200 times at 10 ms each until widget
        // 40's index reads as -1.
        for (int i = 0; i < 200 && LibSettings.AppWidgets.getBackgroundIndex(app, 40) != -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(-1, LibSettings.AppWidgets.getBackgroundIndex(app, 40));
        assertEquals(-1, LibSettings.AppWidgets.getLastBatteryPercent(app, 40));
        assertEquals(1, LibSettings.AppWidgets.getBackgroundIndex(app, 41));
    }
}
