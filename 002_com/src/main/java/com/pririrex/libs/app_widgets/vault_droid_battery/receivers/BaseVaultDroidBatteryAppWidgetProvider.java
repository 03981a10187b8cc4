/*
 * Draws the battery widget. For each widget id it reads the stored background, samples the current
 * battery level, picks a battery drawable for that level and paints a battery symbol with a
 * percentage label onto the widget's RemoteViews. newAppWidgetsUpdater hands the base provider an
 * AppWidgetsUpdater. Its run loops over the ids, updateAppWidget builds and pushes the views, and
 * updateImageViews does the drawing and returns a task that recycles the bitmaps after the push.
 * deleteAppWidgetsSettings removes each deleted widget's stored settings in one scheduled batch,
 * and the monofonto typeface is loaded once and shared.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery.receivers;

import android.appwidget.AppWidgetManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.vault_droid_battery.R;
import com.pririrex.libs.app_widgets.vault_droid_battery.utils.LibSettings;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.piptec.pip_tec_battery_widget.receivers.PipTecBatteryAppWidgetProvider;

import bratania.android.simpleprovider.SimpleProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of VaultDroid Battery app widget providers.
 */
public abstract class BaseVaultDroidBatteryAppWidgetProvider extends BaseAppWidgetProvider2 {
    /**
     * The settings activity passes this to AppWidgetUtils.updateAppWidget together with a widget
     * id. It covers the four size variants here plus one provider from another package.
     */
    public static final Class[] ALL_APP_WIDGET_PROVIDER_CLASSES = {
            VaultDroidBatteryAppWidgetProvider.class,
            VaultDroidBatteryAppWidgetProvider_2x2.class,
            VaultDroidBatteryAppWidgetProvider_3x3.class,
            VaultDroidBatteryAppWidgetProvider_4x4.class,
            PipTecBatteryAppWidgetProvider.class,
    };

    public static final String APPLICATION_ID = "com.pririrex.libs.app_widgets.vault_droid_battery";
    /**
     * The package name with each dot replaced by the file separator, e.g.
     * com/pririrex/libs/app_widgets/vault_droid_battery where the separator is '/'. It is the root
     * folder for this library's assets.
     */
    public static final String ASSET_PATH_ROOT = APPLICATION_ID.replace('.', File.separatorChar);
    public static final String ASSET_PATH_FONT_MONOFONTO_TTF = joinPaths(ASSET_PATH_ROOT, "fonts", "monofonto.ttf");

    private static Typeface mTypefaceMonofonto;

    /**
     * Created from assets on the first call and cached in a static field, so every later call,
     * from any instance, returns the same Typeface.
     */
    public static final Typeface getTypefaceMonofonto(Context context) {
        if (mTypefaceMonofonto == null)
            mTypefaceMonofonto = Typeface.createFromAsset(context.getAssets(), ASSET_PATH_FONT_MONOFONTO_TTF);
        return mTypefaceMonofonto;
    }

    /**
     * Joins the parts with the file separator, adding one only when the builder already holds
     * text. joinPaths("a", "fonts", "monofonto.ttf") gives a/fonts/monofonto.ttf, a leading empty
     * part adds no separator so joinPaths("", "b") gives b, and no parts give an empty string.
     */
    public static final String joinPaths(final String... paths) {
        final StringBuilder sb = new StringBuilder();
        for (final String path : paths) {
            if (sb.length() > 0)
                sb.append(File.separatorChar);
            sb.append(path);
        }
        return sb.toString();
    }

    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        // One delete operation per removed widget id, all scheduled as a single batch against the
        // authority of the LibSettings provider.
        final List<ContentProviderOperation> cpos = new ArrayList<>();
        for (int appWidgetId : appWidgetIds) {
            cpos.add(LibSettings.AppWidgets.getCpoToDeleteAppWidgetSettings(context, appWidgetId));
        }
        new CPOExecutor.Builder(context).authority(SimpleProvider.getAuthorities(context, LibSettings.class)).addOperations(cpos).schedule();
    }

    @Override
    protected AppWidgetsUpdater newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        // forceUpdate is always true here, so every update redraws even when the battery percent
        // has not changed since the last one.
        return new AppWidgetsUpdater(context, appWidgetIds, true);
    }

    //////////////////////
    //// INNER CLASSES ///
    //////////////////////

    private class AppWidgetsUpdater implements Runnable {
        private final Context mContext;
        private final int[] mAppWidgetIds;
        /**
         * When false, updateImageViews skips a widget whose percent equals the last stored one.
         */
        private final boolean mForceUpdate;

        public AppWidgetsUpdater(Context context, int[] appWidgetIds, boolean forceUpdate) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
            mForceUpdate = forceUpdate;
        }

        private void updateAppWidget(int appWidgetId) {
            // INVALID_APPWIDGET_ID marks no real widget, so nothing is drawn for it.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                return;

            final List<Runnable> afterUpdateTasks = new ArrayList<>();
            final AppWidgetManager am = AppWidgetManager.getInstance(mContext);
            final RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.nw__vault_droid_battery__app_widget);

            Runnable afterUpdateTask;

            afterUpdateTask = updateImageViews(am, appWidgetId, views);
            if (afterUpdateTask != null)
                afterUpdateTasks.add(afterUpdateTask);

            // The views are pushed only when updateImageViews returned a task, that is, when it
            // actually drew. A null result, from no background or an unchanged percent, leaves the
            // widget as it was. The tasks run after am.updateAppWidget because they recycle
            // bitmaps the RemoteViews refer to until then.
            if (!afterUpdateTasks.isEmpty()) {
                am.updateAppWidget(appWidgetId, views);
                for (final Runnable task : afterUpdateTasks) {
                    if (task != null)
                        task.run();
                }
            }
        }//updateAppWidget()

        private Runnable updateImageViews(AppWidgetManager am, int appWidgetId, RemoteViews views) {
            // No stored background for this widget means nothing to draw, and the caller then
            // skips the update.
            final LibSettings.AppWidgets.Background background = LibSettings.AppWidgets.getBackground(mContext, appWidgetId);
            if (background == null)
                return null;

            final IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast just
            // returns its last intent without subscribing.
            final Intent batteryIntent = mContext.registerReceiver(null, batteryIntentFilter);
            // Level scaled to 0–100 and truncated to an int: level 45 of scale 100 gives 45, and
            // level 3 of scale 4 gives 75.
            final int batteryPercent
                    = (int) (batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100.0F
                    / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));

            if (!mForceUpdate && (batteryPercent == LibSettings.AppWidgets.getLastBatteryPercent(mContext, appWidgetId)))
                return null;

            // Stored on forced updates too, so a later non-forced run compares against the value
            // drawn last.
            LibSettings.AppWidgets.setLastBatteryPercent(mContext, appWidgetId, batteryPercent);

            float textSizeScaleFactor = 1.0F;
            float batteryInfoHeightScaleFactor = 1.0F;
            int bitmapOptionsInSampleSize = 1;

            // Widget size options exist from Jelly Bean on. Older devices keep scale factors of 1
            // and a sample size of 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final Bundle options = am.getAppWidgetOptions(appWidgetId);
                if (options != null) {
                    final float minWidth;
                    // The smaller of the minimum width and height, in dp, times density gives
                    // pixels to compare with the cell dimensions, e.g. 110 dp at density 2 gives
                    // 220 px. Up to two cells decodes the drawable at half resolution (sample size
                    // 2). Up to three cells enlarges text by 1.5 and the symbol height by 1.25,
                    // and larger widgets use 2 and 1.5.
                    minWidth = Math.min(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                            , options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) * mContext.getResources().getDisplayMetrics().density;

                    if (minWidth <= mContext.getResources().getDimension(R.dimen.nw_commons__app_widget_min_width_2_cells)) {
                        bitmapOptionsInSampleSize = 2;
                    } else if (minWidth <= mContext.getResources().getDimension(R.dimen.nw_commons__app_widget_min_width_3_cells)) {
                        textSizeScaleFactor = 1.5F;
                        batteryInfoHeightScaleFactor = 1.25F;
                    } else {
                        textSizeScaleFactor = 2.0F;
                        batteryInfoHeightScaleFactor = 1.5F;
                    }
                }
            }//if

        /* Create battery bitmap */

            final Bitmap bmpBattery;
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = bitmapOptionsInSampleSize;
            // Mutable so the pre-Jelly-Bean path can draw straight onto the decoded bitmap.
            bitmapOptions.inMutable = true;
            // Five drawables by range: up to 20, 21–40, 41–60, 61–80 and above 80. For example,
            // 45% picks the 60% image.
            final int bitmapBatteryResId
                    = (batteryPercent <= 20 ? background.resDrawableBattery20Percent
                    : batteryPercent <= 40 ? background.resDrawableBattery40Percent
                    : batteryPercent <= 60 ? background.resDrawableBattery60Percent
                    : batteryPercent <= 80 ? background.resDrawableBattery80Percent
                    : background.resDrawableBattery100Percent);
            bmpBattery = BitmapFactory.decodeResource(mContext.getResources(), bitmapBatteryResId, bitmapOptions);

            // Before Jelly Bean the symbol and label are drawn onto the battery bitmap itself,
            // using fixed 4x4 dimensions. From Jelly Bean on, the battery bitmap goes to its own
            // image view, and the symbol gets a separate bitmap sized by the scale factors.
            final boolean renderRemoteViewsImages = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN);
            if (!renderRemoteViewsImages) {
                views.setImageViewBitmap(R.id.nw__vault_droid_battery__image, bmpBattery);
                views.setViewVisibility(R.id.nw__vault_droid_battery__image, View.VISIBLE);
            }

        /* Create text */

            final float textSize;

            // Text size and the two symbol dimensions come from fixed 4x4 resources before Jelly
            // Bean. Otherwise they are 11.5 sp, 2.5 sp and 10 sp times their factors, e.g. in a
            // three-cell widget the text is 11.5 × 1.5 = 17.25 sp.
            if (renderRemoteViewsImages)
                textSize = mContext.getResources().getDimension(R.dimen.nw__vault_droid_battery__app_widget_text_size_4x4);
            else
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11.5f, mContext.getResources().getDisplayMetrics()) * textSizeScaleFactor;

        /* Battery symbol */

            final float batteryInfoBorder;
            if (renderRemoteViewsImages)
                batteryInfoBorder = mContext.getResources().getDimension(R.dimen.nw__vault_droid_battery__app_widget_battery_symbol_border_4x4);
            else
                batteryInfoBorder = textSizeScaleFactor * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.5f, mContext.getResources().getDisplayMetrics());

            final float batteryInfoHeight;
            if (renderRemoteViewsImages)
                batteryInfoHeight = mContext.getResources().getDimension(R.dimen.nw__vault_droid_battery__app_widget_battery_symbol_height_4x4);
            else
                batteryInfoHeight = batteryInfoHeightScaleFactor * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10.0f, mContext.getResources().getDisplayMetrics());

        /* Setup objects for drawing battery bitmap */

            final TextPaint paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setColor(background.colorScheme.color);
            paint.setTextSize(textSize);
            paint.setTypeface(getTypefaceMonofonto(mContext));

            // The symbol is as wide as "100% " in the chosen font and size, so any percent label
            // fits.
            final float batteryInfoWidth = paint.measureText("100% ");
        /* Extra space below the battery symbol for the text */
            final float tmpButtomPaddingFixer = textSize * 1.5F;
            // Total drawing height; the label baseline sits half a text size above its bottom.
            final float bitmapHeight = tmpButtomPaddingFixer + batteryInfoHeight;

            final Bitmap bmpBatteryInfo;

            if (renderRemoteViewsImages) {
                bmpBatteryInfo = bmpBattery;
            } else {
                // Sized exactly to the drawing, so x and y below are 0 on this path. On the other
                // path they centre the drawing on the battery image.
                bmpBatteryInfo = Bitmap.createBitmap((int) batteryInfoWidth, (int) bitmapHeight, bmpBattery.getConfig());
            }

            final Canvas canvas = new Canvas(bmpBatteryInfo);

            final float x = (bmpBatteryInfo.getWidth() - batteryInfoWidth) / 2;
            final float y = (bmpBatteryInfo.getHeight() - bitmapHeight) / 2;

        /* Draw battery icon */

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(batteryInfoBorder);
            float tmpX;
            // Two vertical strokes form the sides, each inset by half the border so the whole
            // stroke stays inside the symbol width.
            canvas.drawLine((tmpX = x + (batteryInfoBorder / 2)), y
                    , tmpX, y + batteryInfoHeight
                    , paint);
            canvas.drawLine((tmpX = x + batteryInfoWidth - (batteryInfoBorder / 2)), y
                    , tmpX, y + batteryInfoHeight
                    , paint);

            paint.setStrokeWidth(batteryInfoBorder / 2);
            float tmpY;
            // The top edge uses half the border width and sits a quarter border below y, so it
            // lies inside the symbol.
            canvas.drawLine(x, (tmpY = y + (batteryInfoBorder / 4)), x + batteryInfoWidth, tmpY, paint);

        /* Draw battery capacity */

            paint.setStyle(Paint.Style.FILL);
            final float borderForCap = 1.5F * batteryInfoBorder;
            // The fill leaves 1.5 borders on each side plus one more border. With a 100 px symbol
            // and a 4 px border the maximum is 100 - 12 - 4 = 84 px, so 50% fills 42 px. At least
            // 1% is drawn, so an empty battery still shows a sliver.
            final float capWidthMax = batteryInfoWidth - 2 * borderForCap - batteryInfoBorder;
            final float capWidth = capWidthMax * Math.max(batteryPercent, 1.0F) / 100.0F;
            tmpX = x + borderForCap;
            // The fill starts one border below y, under the top edge, and runs to the symbol's
            // bottom.
            tmpY = y + ((batteryInfoBorder / 2) + (0.5f * batteryInfoBorder));

            canvas.drawRect(tmpX, tmpY, tmpX + capWidth, y + batteryInfoHeight, paint);

        /* Draw text */

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            // Label centred horizontally on the symbol, with its baseline half a text size above
            // the drawing's bottom.
            canvas.drawText(String.format("%d%%", batteryPercent)
                    , x + (batteryInfoWidth / 2)
                    , y + bitmapHeight - (textSize / 2)
                    , paint);

        /* Set image to image view */

            if (renderRemoteViewsImages) {
                views.setImageViewBitmap(R.id.nw__vault_droid_battery__image, bmpBattery);
                views.setViewVisibility(R.id.nw__vault_droid_battery__image, View.VISIBLE);
            } else {
                views.setImageViewBitmap(R.id.nw__vault_droid_battery__image_battery_info, bmpBatteryInfo);
                views.setViewVisibility(R.id.nw__vault_droid_battery__image_battery_info, View.VISIBLE);
            }

        /* Disable progress bar */

            views.setViewVisibility(R.id.nw__vault_droid_battery__progress_bar, View.GONE);

            // Runs only after the views have been handed to AppWidgetManager. The info bitmap is
            // recycled separately only when it is a different object from the battery bitmap, so
            // one bitmap is never recycled twice.
            return new Runnable() {
                @Override
                public void run() {
                    bmpBattery.recycle();
                    if (bmpBattery != bmpBatteryInfo)
                        bmpBatteryInfo.recycle();

                    System.gc();
                }
            };
        }//updateImageViews()

        @Override
        public void run() {
            // A null id array means there is nothing to update.
            if (mAppWidgetIds == null)
                return;

            for (final int appWidgetId : mAppWidgetIds) {
                updateAppWidget(appWidgetId);
            }
        }//run()
    }//AppWidgetsUpdater
}
