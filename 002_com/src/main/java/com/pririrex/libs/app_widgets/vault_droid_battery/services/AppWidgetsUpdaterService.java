/*
 * Draws battery-level home screen widgets from a service. An intent carrying the action, widget
 * ids and a force flag is turned into an AppWidgetsUpdater runnable and passed to the inherited
 * executeCommand. For each widget the runnable reads its background from LibSettings and the
 * current battery level from the sticky battery broadcast. Unless forced, it stops when the level
 * equals the stored last value. Otherwise it decodes a battery drawable, draws a gauge and the
 * percentage with a cached monospace typeface, pushes the RemoteViews and then recycles the
 * bitmaps.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.vault_droid_battery.R;
import com.pririrex.libs.app_widgets.vault_droid_battery.utils.LibSettings;

import bratania.android.wls.WakeLockService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppWidgetsUpdaterService extends WakeLockService {

    @SuppressWarnings("ConstantConditions")
    private static final String CLASSNAME = AppWidgetsUpdaterService.class.getName();
    /**
     * Action and extra names are prefixed with the fully qualified class name;
     * newIntentToUpdateAppWidgets writes them and onStartCommand reads them.
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";
    public static final String EXTRA_FORCE = CLASSNAME + ".FORCE";

    /**
     * Turns the package name into a directory path, e.g.
     * "com/pririrex/libs/app_widgets/vault_droid_battery" when the separator is '/'; the font path
     * below is built under it.
     */
    public static final String ASSET_PATH_ROOT = "com.pririrex.libs.app_widgets.vault_droid_battery".replace('.', File.separatorChar);
    public static final String ASSET_PATH_FONT_MONOFONTO_TTF = joinPaths(ASSET_PATH_ROOT, "fonts", "monofonto.ttf");

    /**
     * Runs on whatever thread executeCommand uses, updating each given widget in turn with the
     * force flag that came in the intent.
     */
    private class AppWidgetsUpdater implements Runnable {

        private final int[] mAppWidgetIds;
        private final boolean mForceUpdate;

        public AppWidgetsUpdater(int[] appWidgetIds, boolean forceUpdate) {
            mAppWidgetIds = appWidgetIds;
            mForceUpdate = forceUpdate;
        }

        @Override
        public void run() {
            // A missing ids extra gives null here, and then no widget is touched.
            if (mAppWidgetIds != null) {
                for (int appWidgetId : mAppWidgetIds) {
                    updateAppWidget(appWidgetId);
                }
            }
        }// run()

        /**
         * Widget views are pushed only when updateImageViews returns a clean-up task, i.e. when
         * something was drawn. The clean-up tasks run after appWidgetManager.updateAppWidget has
         * been given the views that hold the bitmaps, so the bitmaps are recycled only after that
         * call.
         */
        private void updateAppWidget(/* @NonZero */int appWidgetId) {
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                final List<Runnable> pendingTasks = new ArrayList<Runnable>();

                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppWidgetsUpdaterService.this);
                final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.nw__vault_droid_battery__app_widget);

                Runnable pendingTask;
                pendingTask = updateImageViews(appWidgetManager, appWidgetId, remoteViews);
                if (pendingTask != null) {
                    pendingTasks.add(pendingTask);
                }

                if (!pendingTasks.isEmpty()) {
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    for (Runnable runnable : pendingTasks) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }

            }
        }// updateAppWidget()

        /**
         * @return a {@link Runnable} to run clean-up tasks after the app widget is updated, or {@code null} if nothing was updated.
         */
        private Runnable updateImageViews(final AppWidgetManager appWidgetManager, final int appWidgetId, /* @Mutable */final RemoteViews remoteViews) {
            // A null background means this widget has no stored settings, so it is left unchanged
            // and no views are pushed.
            final LibSettings.AppWidgets.Background background = LibSettings.AppWidgets.getBackground(AppWidgetsUpdaterService.this, appWidgetId);
            if (background == null) {
                return null;
            }

            /////////////////////////// Collect battery info

            IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
            // intent; nothing stays registered.
            Intent batteryIntent = registerReceiver(null, batteryIntentFilter);
            // The level is scaled to a percentage and truncated by the int cast, e.g. level 37 of
            // scale 50 gives 74.
            int intBatteryPercent = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int intBatteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            /* @InRange(from=0,to=100) */
            intBatteryPercent = (int) (intBatteryPercent * 100.0f / intBatteryScale);

            // An unchanged percentage skips all drawing; EXTRA_FORCE set to true redraws anyway.
            if (!mForceUpdate && intBatteryPercent == LibSettings.AppWidgets.getLastBatteryPercent(AppWidgetsUpdaterService.this, appWidgetId)) {
                return null;
            }

            // The new percentage is saved before drawing, so the next unforced call with the same
            // level returns early.
            LibSettings.AppWidgets.setLastBatteryPercent(AppWidgetsUpdaterService.this, appWidgetId, intBatteryPercent);

            int inSampleSize = 1;
            float bmpBattInfoHorzScaleMultiplier = 1.0f;
            float bmpBattInfoVertScaleMultiplier = 1.0f;

            // Widget options need API 16. The smaller of the min width and min height, converted
            // from dp to pixels, picks the size class. Up to the 2-cell dimension, the drawable is
            // decoded at half size. Up to the 3-cell dimension, the gauge is scaled 1.5 wide and
            // 1.25 high. Larger widgets get 2.0 and 1.5. Null options keep all defaults.
            if (Build.VERSION.SDK_INT >= 16) {
                final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                if (options != null) {
                    final float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Math.min(options.getInt("appWidgetMinWidth"), options.getInt("appWidgetMinHeight")),
                            getResources().getDisplayMetrics());
                    if (minSize <= getResources().getDimension(R.dimen.nw_commons__app_widget_min_width_2_cells)) {
                        inSampleSize = 2;
                    } else if (minSize <= getResources().getDimension(R.dimen.nw_commons__app_widget_min_width_3_cells)) {
                        bmpBattInfoHorzScaleMultiplier = 1.5f;
                        bmpBattInfoVertScaleMultiplier = 1.25f;
                    } else {
                        bmpBattInfoHorzScaleMultiplier = 2.0f;
                        bmpBattInfoVertScaleMultiplier = 1.5f;
                    }
                }
            }

            // The decoded bitmap must be mutable, because below API 16 the Canvas draws straight
            // onto it.
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            opts.inMutable = true;
            final int resIdDrawableBattery;
            // Drawables are chosen in 20-point bands with the upper bound included: 20 gives the
            // 20 percent image, 45 gives the 60 percent one, and anything above 80 gives the full
            // one.
            if (intBatteryPercent <= 20) {
                resIdDrawableBattery = background.resDrawableBattery20Percent;
            } else if (intBatteryPercent <= 40) {
                resIdDrawableBattery = background.resDrawableBattery40Percent;
            } else if (intBatteryPercent <= 60) {
                resIdDrawableBattery = background.resDrawableBattery60Percent;
            } else if (intBatteryPercent <= 80) {
                resIdDrawableBattery = background.resDrawableBattery80Percent;
            } else {
                resIdDrawableBattery = background.resDrawableBattery100Percent;
            }
            final Bitmap /* @NonNull */bmpBattery = BitmapFactory.decodeResource(getResources(), resIdDrawableBattery, opts);

            // Below API 16 the gauge and the text are drawn onto the battery image itself. From
            // API 16 on, they get their own bitmap and image view.
            final boolean useOnlyOneImageView = Build.VERSION.SDK_INT < 16; // API 16+ shows the battery info in a separate image view
            if (!useOnlyOneImageView) {
                remoteViews.setImageViewBitmap(R.id.nw__vault_droid_battery__image, bmpBattery);
                remoteViews.setViewVisibility(R.id.nw__vault_droid_battery__image, View.VISIBLE);
            }

            // From API 16 on, the sizes come from fixed sp values times the size-class
            // multipliers, e.g. 11.5 sp text becomes 17.25 sp for a 3-cell widget. Below API 16
            // they come from the 4x4 dimension resources.
            final float bmpBatteryInfoTextSize = useOnlyOneImageView
                    ? getResources().getDimension(R.dimen.nw__vault_droid_battery__app_widget_text_size_4x4)
                    : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    11.5f,
                    getResources().getDisplayMetrics()) * bmpBattInfoHorzScaleMultiplier;

            final float borderWidth = useOnlyOneImageView
                    ? getResources().getDimension(R.dimen.nw__vault_droid_battery__app_widget_battery_symbol_border_4x4)
                    : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    2.5f,
                    getResources().getDisplayMetrics()) * bmpBattInfoHorzScaleMultiplier;

            final float batterySymbolHeight = useOnlyOneImageView
                    ? getResources().getDimension(R.dimen.nw__vault_droid_battery__app_widget_battery_symbol_height_4x4)
                    : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    10.0f,
                    getResources().getDisplayMetrics()) * bmpBattInfoVertScaleMultiplier;

            final TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(background.colorScheme.color);
            textPaint.setTextSize(bmpBatteryInfoTextSize);
            textPaint.setTypeface(getTypefaceMonofonto(AppWidgetsUpdaterService.this));

            // The width is measured from the widest possible label plus a space, so every
            // percentage fits inside the gauge.
            final float bmpBatteryInfoWidth = textPaint.measureText("100% ");

            // The height leaves room for the symbol plus one and a half text heights for the label
            // line below it.
            final float bmpBatteryInfoHeight = batterySymbolHeight + 1.5f * bmpBatteryInfoTextSize;

            // If we can put the battery info text to the same image as the battery, we will put it on.
            // Otherwise we have to create another image.
            final Bitmap bmpBatteryInfo = useOnlyOneImageView
                    ? /* @NonNull */bmpBattery
                    : Bitmap.createBitmap(/* @NonZero */((int) bmpBatteryInfoWidth),
                    /* @NonZero */((int) bmpBatteryInfoHeight),
                    bmpBattery.getConfig());

            final Canvas canvas = new Canvas(bmpBatteryInfo);
            // These offsets centre the gauge box inside the target bitmap. On API 16+ the bitmap
            // is the box truncated to whole pixels, so both offsets are zero or a small negative
            // fraction.
            final float startX = (bmpBatteryInfo.getWidth() - bmpBatteryInfoWidth) / 2.0f;
            final float startY = (bmpBatteryInfo.getHeight() - bmpBatteryInfoHeight) / 2.0f;

            // Draw the battery symbol

            textPaint.setStyle(Paint.Style.STROKE);
            // The side lines are drawn half a stroke inward so the full stroke width stays inside
            // the box.
            textPaint.setStrokeWidth(borderWidth);

            // Left side
            canvas.drawLine(startX + borderWidth / 2.0f,
                    startY,
                    startX + borderWidth / 2.0f,
                    startY + batterySymbolHeight,
                    textPaint);

            // Right side
            canvas.drawLine(startX + bmpBatteryInfoWidth - borderWidth / 2.0f,
                    startY,
                    startX + bmpBatteryInfoWidth - borderWidth / 2.0f,
                    startY + batterySymbolHeight,
                    textPaint);

            // Top side
            textPaint.setStrokeWidth(borderWidth / 2.0f);
            // The top line uses half the stroke width, centred a quarter border down, so its top
            // edge sits on startY.
            canvas.drawLine(startX,
                    startY + borderWidth / 4.0f,
                    startX + bmpBatteryInfoWidth,
                    startY + borderWidth / 4.0f,
                    textPaint);

            // Fill the battery symbol
            textPaint.setStyle(Paint.Style.FILL);
            // The fill is inset by 1.5 borders on the left and 1 border from the top. Its full
            // width is the box width minus four borders. Example: a width of 100 and a border of 5
            // give 80, so 50 percent fills 40. A 0 percent level still draws a 1 percent sliver.
            final float fillX = borderWidth * 1.5f;
            final float fillY = borderWidth / 2.0f + borderWidth * 0.5f;
            final float fillWidth = (bmpBatteryInfoWidth - 2.0f * fillX - borderWidth) * Math.max(intBatteryPercent, 1.0f) / 100.0f;
            final float fillHeight = batterySymbolHeight;
            canvas.drawRect(startX + fillX,
                    startY + fillY,
                    startX + fillX + fillWidth,
                    startY + fillHeight,
                    textPaint);

            // Write the battery percent
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The label is centred on the box, with its baseline half a text height above the
            // bottom of the box.
            canvas.drawText(String.format("%d%%", intBatteryPercent),
                    bmpBatteryInfoWidth / 2.0f + startX,
                    startY + bmpBatteryInfoHeight - bmpBatteryInfoTextSize / 2.0f,
                    textPaint);

            if (useOnlyOneImageView) {
                remoteViews.setImageViewBitmap(R.id.nw__vault_droid_battery__image, bmpBattery);
                remoteViews.setViewVisibility(R.id.nw__vault_droid_battery__image, View.VISIBLE);
            } else {
                remoteViews.setImageViewBitmap(R.id.nw__vault_droid_battery__image_battery_info, bmpBatteryInfo);
                remoteViews.setViewVisibility(R.id.nw__vault_droid_battery__image_battery_info, View.VISIBLE);
            }

            // The progress bar is hidden once an image has been set.
            remoteViews.setViewVisibility(R.id.nw__vault_droid_battery__progress_bar, View.GONE);

            final Bitmap _bmpBatteryInfo = bmpBatteryInfo;
            // The clean-up task recycles the battery bitmap and, only when it is a separate bitmap
            // (API 16+), the info bitmap as well. This avoids recycling the same bitmap twice on
            // older APIs.
            return new Runnable() {

                @Override
                public void run() {
                    bmpBattery.recycle();
                    if (bmpBattery != _bmpBatteryInfo) {
                        _bmpBatteryInfo.recycle();
                    }

                    System.gc();
                }
            };// Runnable
        }// updateImageViews()

    }

    /**
     * Returns false, so the base class is told not to hold a wake lock for this service.
     */
    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action falls through to the base class handling.
        if (intent == null) {
        } else if (ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            executeCommand(new AppWidgetsUpdater(intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS),
                    intent.getBooleanExtra(EXTRA_FORCE, false)));
            // START_REDELIVER_INTENT asks the system to deliver this intent again if the process
            // is killed before the service stops.
            return Service.START_REDELIVER_INTENT;
        }

        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /////////////////////////// Utilities

    public static final Intent newIntentToUpdateAppWidgets(Context context,
                                                           /* @Size(min=1) */int[] appWidgetIds,
                                                           boolean forceUpdate) {
        // The intent is explicit, naming this service class.
        Intent result = new Intent(ACTION_UPDATE_APP_WIDGETS, null, context, AppWidgetsUpdaterService.class);
        result.putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
        result.putExtra(EXTRA_FORCE, forceUpdate);
        // Extras are ignored by Intent.filterEquals, so the intent's own URI form is set as its
        // data. This makes intents with different ids or force flags compare as distinct.
        result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
        return result;
    }// newIntentToUpdateAppWidgets()

    public static final void startToUpdateAppWidgets(Context context, /* @Size(min=1) */int[] appWidgetIds, boolean forceUpdate) {
        // This only starts the service; the drawing happens later through onStartCommand.
        context.startService(newIntentToUpdateAppWidgets(context, appWidgetIds, forceUpdate));
    }// startToUpdateAppWidgets()

    /**
     * The parts are joined with the platform separator and never normalised. For example ("a",
     * "fonts", "x.ttf") gives "a/fonts/x.ttf" when the separator is '/'. No arguments give an
     * empty string.
     */
    public static final String joinPaths(/* @Size(min=1) */String... srcPaths) {
        final StringBuilder newPath = new StringBuilder();
        for (String srcPath : srcPaths) {
            if (newPath.length() > 0) {
                newPath.append(File.separatorChar);
            }
            newPath.append(srcPath);
        }
        return newPath.toString();
    }// joinPaths()

    /////////////////////////// Common resources

    private static Typeface mTypefaceMonofonto;

    /**
     * The typeface is loaded from assets on the first call and then reused for every later call,
     * whatever context is passed. The null check is not synchronised.
     */
    public static final Typeface getTypefaceMonofonto(Context context) {
        if (mTypefaceMonofonto == null) {
            mTypefaceMonofonto = Typeface.createFromAsset(context.getAssets(), ASSET_PATH_FONT_MONOFONTO_TTF);
        }
        return mTypefaceMonofonto;
    }// getTypefaceMonofonto()

}
