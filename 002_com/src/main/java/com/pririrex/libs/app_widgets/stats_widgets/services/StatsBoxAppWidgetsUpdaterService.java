/*
 * Keeps home-screen "stats box" widgets up to date by starting this service, by removing
 * per-widget settings in a batch, and by supplying a widget updater. The updater reads each
 * widget's theme and show/hide flags from per-widget settings and paints the call and message
 * sections and the date/time group on the views passed in by the base class. Date, time and
 * battery are drawn separately through partial updates, each of which books the next one for the
 * start of the following minute. A battery bar bitmap is kept on the updater between drawing and
 * the end of an update, then recycled.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.stats_widgets.ActivityStatsBoxAppWidgetSettings;
import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;

import bratania.android.simpleprovider.SimpleProvider;
import com.pririrex.libs.commons.services.CPOExecutor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Service to update the App Widgets.
 * Static methods will help you perform operations more easily.
 *
 */
public class StatsBoxAppWidgetsUpdaterService
        extends BaseStatsAppWidgetsUpdaterService {

    /**
     * Creates new {@code Intent} to start the service to update the App Widgets.
     *
     * @param context   The context.
     * @param appWidgetIds the App Widget IDs.
     * @return new intent from the specified {@code Context}.
     * @see #startToUpdateAppWidgets(Context, int[])
     */
    public static final Intent newIntentToUpdateAppWidgets(
            Context context,
            int[] appWidgetIds) {
        // Passes this class to the base factory so the resulting intent targets this service and
        // carries the given widget ids.
        return newIntentToUpdateAppWidgets(context, StatsBoxAppWidgetsUpdaterService.class, appWidgetIds);
    }

    /**
     * Starts the service to update the App Widgets.
     *
     * @param context   The context.
     * @param appWidgetIds the App Widget IDs.
     * @see #newIntentToUpdateAppWidgets(Context, int[])
     */
    public static final void startToUpdateAppWidgets(
            Context context,
            int[] appWidgetIds) {
        // Starts the service right away with the intent built above, so the ids go through the
        // same intent layout as for callers that build it themselves.
        context.startService(newIntentToUpdateAppWidgets(context, appWidgetIds));
    }

    /**
     * Deletes settings for App Widget.
     *
     * @param context   The context.
     * @param appWidgetIds the App Widget IDs.
     */
    public static final void deleteAppWidgetSettings(Context context, int[] appWidgetIds) {
        // One delete operation per widget id is collected so all of them run as one scheduled
        // batch; an empty id array yields an empty batch.
        final List<ContentProviderOperation> cpos = new ArrayList<>();
        for (int appWidgetId : appWidgetIds)
            cpos.add(LibSettings.StatsBoxAppWidgets.i.getCpoToDeleteSettings(context, appWidgetId));
        // The authority is looked up for the LibSettings provider, so the operations are sent to
        // the provider that holds the widget settings.
        new CPOExecutor.Builder(context).authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(cpos)
                .schedule();
    }

    /**
     * Builds a fresh updater for the given ids whose hooks read this widget type's settings and
     * draw its sections.
     */
    @Override
    protected BaseStatsAppWidgetsUpdaterService.AppWidgetsUpdater newAppWidgetsUpdater(
            int[] appWidgetIds) {
        return new BaseStatsAppWidgetsUpdaterService.AppWidgetsUpdater(appWidgetIds) {

            @Override
            protected PendingIntent newPendingIntentOfAppWidgetUpdaterActivity(
                    final AppWidgetProviderInfo appWidgetProviderInfo,
                    final int appWidgetId) {
                // Request code 0 with FLAG_UPDATE_CURRENT means an existing matching pending
                // intent has its extras replaced by those of the new settings intent for this
                // widget id.
                return PendingIntent.getActivity(StatsBoxAppWidgetsUpdaterService.this, 0,
                        ActivityStatsBoxAppWidgetSettings.newIntentToUpdateAppWidget
                                (StatsBoxAppWidgetsUpdaterService.this, appWidgetId),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }

            @Override
            protected int getViewIdToShowAppWidgetUpdaterActivity() {
                // The layout root is the view handed back for the settings activity link.
                return R.id.nw__stats_widgets__root;
            }

            @Override
            protected LibSettings.AppWidgets.Theme getAppWidgetTheme(int appWidgetId) {
                // Settings are read from LibSettings on every call, so a changed theme takes
                // effect at the next update without caching here.
                return LibSettings.StatsBoxAppWidgets.i.getTheme(StatsBoxAppWidgetsUpdaterService.this, appWidgetId);
            }

            @Override
            protected boolean shouldShowCallStatistics(int appWidgetId) {
                // Like the message flag below, this is read per widget id, so widgets of this type
                // can differ.
                return LibSettings.StatsBoxAppWidgets.i.areCallStatisticsShown(StatsBoxAppWidgetsUpdaterService.this,
                        appWidgetId);
            }

            @Override
            protected boolean shouldShowMessageStatistics(int appWidgetId) {
                return LibSettings.StatsBoxAppWidgets.i.areMessageStatisticsShown(StatsBoxAppWidgetsUpdaterService.this, appWidgetId);
            }

            @Override
            protected void onUpdateAppWidget(AppWidgetManager appWidgetManager,
                                              AppWidgetProviderInfo appWidgetProviderInfo,
                                              int appWidgetId,
                                              LibSettings.AppWidgets.Theme theme,
                                              RemoteViews rv) {
                // The base update runs first; the lines below then adjust the same RemoteViews, so
                // their settings override any the base set for these views.
                super.onUpdateAppWidget(appWidgetManager, appWidgetProviderInfo, appWidgetId, theme, rv);

                /* Layout */

                if (shouldShowDate(appWidgetId) || shouldShowTime(appWidgetId)) {
                    // The date/time group is shown if either field is wanted; it is collapsed with
                    // GONE only when both are off, freeing its space.
                    rv.setViewVisibility(R.id.nw__stats_widgets__view_group__date_time, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.nw__stats_widgets__view_group__date_time, View.GONE);
                }

                /* Time and Date */

                onPartiallyUpdateAppWidget(appWidgetId); /* For partially update */

                /* Call Statistics */

                if (shouldShowCallStatistics(appWidgetId))
                    rv.setInt(R.id.nw__stats_widgets__view_group_call_statistics,
                            "setBackgroundResource", theme.resDrawableBackgroundBoxRightSide);
                else
                    rv.setViewVisibility(R.id.nw__stats_widgets__view_group_call_statistics, View.INVISIBLE);

                /* Message Statistics */

                if (shouldShowMessageStatistics(appWidgetId))
                    rv.setInt(R.id.nw__stats_widgets__view_group_message_statistics,
                            "setBackgroundResource", theme.resDrawableBackgroundBoxRightSide);
                else
                    rv.setViewVisibility(R.id.nw__stats_widgets__view_group_message_statistics, View.INVISIBLE);
            }

            @Override
            protected void onAfterUpdatingAppWidget(AppWidgetManager appWidgetManager,
                                                     AppWidgetProviderInfo appWidgetProviderInfo,
                                                     int appWidgetId,
                                                     RemoteViews rv) {
                // After the full update, date/time widgets get a partial refresh, and with it the
                // next minute's refresh booking.
                super.onAfterUpdatingAppWidget(appWidgetManager, appWidgetProviderInfo, appWidgetId, rv);

                if (shouldShowDate(appWidgetId) || shouldShowTime(appWidgetId))
                    updateAppWidgetPartially(appWidgetId);

                // The battery bitmap is recycled only here, after the update that used it has been
                // handed over, and the reference is cleared so it is not recycled twice.
                if (mBitmapBatteryPercent != null) {
                    mBitmapBatteryPercent.recycle();
                    mBitmapBatteryPercent = null;
                    System.gc();
                }
            }

            // Holds the last battery bar drawn by drawBatteryPercent until
            // onAfterUpdatingAppWidget or the next draw recycles it.
            private Bitmap mBitmapBatteryPercent;

            // Any previous bitmap is recycled before being replaced, so at most one is held at a
            // time.
            private void drawBatteryPercent(int batteryPercent, int color) {
                if (mBitmapBatteryPercent != null) {
                    mBitmapBatteryPercent.recycle();
                }
                // The bar width is the full symbol width scaled by the percent, e.g. a 40 px
                // symbol at 45% gives 40 / 100 * 45 = 18 px; the cast drops any fraction.
                int width = (int)(getResources()
                        .getDimensionPixelSize(R.dimen.nw__stats_widgets__stats_box_app_widget__battery_symbol_width) / 100f * batteryPercent);
                int height = getResources()
                        .getDimensionPixelSize(R.dimen.nw__stats_widgets__stats_box_app_widget__battery_symbol_height);
                // Both sides are clamped to at least 1 px because Bitmap.createBitmap rejects zero
                // width or height.
                mBitmapBatteryPercent = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
                // The whole bitmap is filled with the theme color, so the image is a solid bar
                // whose width shows the charge.
                mBitmapBatteryPercent.eraseColor(color);
            }

            @Override
            protected void onPartiallyUpdateAppWidget(int appWidgetId) {
                // An invalid id has no widget to update, so nothing is drawn or scheduled for it.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    AppWidgetManager awm = AppWidgetManager.getInstance(getContext());
                    // getAppWidgetInfo returns null for an id not bound to a provider; in that
                    // case no update and no further booking happen.
                    AppWidgetProviderInfo awpi = awm.getAppWidgetInfo(appWidgetId);
                    if (null != awpi) {
                        // A new RemoteViews on the widget's initial layout holds only the actions
                        // set below, which the partial update applies on top of the widget's
                        // current views.
                        final RemoteViews rv = new RemoteViews(getPackageName(), awpi.initialLayout);

                        LibSettings.AppWidgets.Theme theme = getAppWidgetTheme(appWidgetId);

                        // One timestamp is used for both date and time so the two texts cannot
                        // straddle a minute or day change.
                        final long now = System.currentTimeMillis();

                        if (shouldShowDate(appWidgetId)) {
                            rv.setViewVisibility(R.id.nw__stats_widgets__text_date, View.VISIBLE);
                            rv.setTextColor(R.id.nw__stats_widgets__text_date, theme.colorScheme.color);
                            rv.setTextViewText(R.id.nw__stats_widgets__text_date,
                                    LibSettings.StatsAppWidgets.i.getDateFormat(getContext()).format(now));
                            // The date text gets the same right-side box background as the other
                            // sections of the theme.
                            rv.setInt(R.id.nw__stats_widgets__text_date, "setBackgroundResource", theme.resDrawableBackgroundBoxRightSide);
                        } else
                            rv.setViewVisibility(R.id.nw__stats_widgets__text_date, View.INVISIBLE);

                        if (shouldShowTime(appWidgetId)) {
                            rv.setViewVisibility(R.id.nw__stats_widgets__text_time, View.VISIBLE);
                            rv.setTextColor(R.id.nw__stats_widgets__text_time, theme.colorScheme.color);
                            rv.setTextViewText(R.id.nw__stats_widgets__text_time,
                                    LibSettings.StatsAppWidgets.i.getTimeFormat(getContext()).format(now));
                            rv.setInt(R.id.nw__stats_widgets__text_time, "setBackgroundResource", theme.resDrawableBackgroundBoxRightSide);
                        } else
                            rv.setViewVisibility(R.id.nw__stats_widgets__text_time, View.INVISIBLE);

                        // Battery display is a per-widget setting of this widget type, read fresh
                        // on each partial update.
                        boolean areBatteryStatisticsShown =
                                LibSettings.StatsBoxAppWidgets.i.areBatteryStatisticsShown(getContext(), appWidgetId);
                        if (areBatteryStatisticsShown) {
                            rv.setInt(R.id.nw__stats_widgets__view_group_battery_statistics,
                                    "setBackgroundResource", theme.resDrawableBackgroundBoxRightSide);

                            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            // With a null receiver, registerReceiver registers nothing and returns
                            // the current sticky battery status intent.
                            Intent batteryStatus = registerReceiver(null, ifilter);

                            // Both extras default to -1 when absent.
                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            // The level is scaled to a percent of the reported scale, e.g. level
                            // 45 with scale 100 gives 45, and level 3 with scale 4 gives 75.
                            int batteryPercent = (int) (level * 100f / scale);

                            Log.d("ZZZ", "BATT = " + batteryPercent + '%');

                            rv.setTextColor(R.id.nw__stats_widgets__text_title_battery_statistics,
                                    theme.colorScheme.color);
                            rv.setTextViewText(R.id.nw__stats_widgets__text_title_battery_statistics,
                                    LibSettings.StatsBoxAppWidgets.i.getBatteryText(getContext()));

                            rv.setTextColor(R.id.nw__stats_widgets__text_battery_statistics,
                                    theme.colorScheme.color);
                            // The text shows the exact percent, while the bar below is drawn from
                            // at least 1%.
                            rv.setTextViewText(R.id.nw__stats_widgets__text_battery_statistics,
                                    Integer.toString(batteryPercent) + '%');

                            rv.setInt(R.id.nw__stats_widgets__image_battery_percent,
                                    "setBackgroundResource", theme.resDrawableBatterySymbol);

                            // A 0% reading is drawn as 1% so the bar still has width; the new
                            // bitmap is then set on the image view.
                            drawBatteryPercent(Math.max(batteryPercent, 1), theme.colorScheme.color);
                            rv.setImageViewBitmap(R.id.nw__stats_widgets__image_battery_percent,
                                    mBitmapBatteryPercent);

                            rv.setViewVisibility(R.id.nw__stats_widgets__view_group_battery_statistics, View.VISIBLE);
                        } else {
                            // With battery off the whole group is collapsed with GONE, unlike the
                            // call and message groups, which are hidden with INVISIBLE and keep
                            // their space.
                            rv.setViewVisibility(R.id.nw__stats_widgets__view_group_battery_statistics, View.GONE);
                        }

                        // Only the views touched above change; other parts of the widget keep what
                        // the last full update set.
                        awm.partiallyUpdateAppWidget(appWidgetId, rv);

                        // Schedule the next partial update at the start of the next minute.
                        Calendar c = Calendar.getInstance();
                        // Adds the seconds left in the current minute, e.g. at 12:30:42 adding 18
                        // gives 12:31:00 (milliseconds are kept); at second 0 it adds a whole
                        // minute.
                        c.add(Calendar.SECOND, 60 - c.get(Calendar.SECOND));
                        // Each partial update books the next, so the minute refresh keeps running
                        // once started.
                        scheduleToUpdateAppWidgetPartially(appWidgetId, c.getTimeInMillis());
                    }
                }
            }


        };
    }

}
