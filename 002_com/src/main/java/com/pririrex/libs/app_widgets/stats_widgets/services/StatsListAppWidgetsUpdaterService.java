/*
 * Keeps two kinds of stats home-screen widgets up to date: a plain list widget, and a variant
 * whose configuration activity is ActivityFo4StatsAppWidgetSettings, which draws its title,
 * date/time and app-shortcut group tabs into bitmaps. Static helpers build the start intent and
 * delete a widget's settings, shortcuts and groups. onStartCommand handles list-row clicks and
 * group switches itself and passes every other intent to the base class. The updater from
 * newAppWidgetsUpdater fills shared bitmap fields in onUpdateAppWidget and
 * onPartiallyUpdateAppWidget, then recycles them in onAfterUpdatingAppWidget. A tap on a group tab
 * comes back as ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP, whose runnable stores the group and
 * starts a full update.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.stats_widgets.ActivityFo4StatsAppWidgetSettings;
import com.pririrex.libs.app_widgets.stats_widgets.ActivityStatsListAppWidgetSettings;
import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings.AppWidgets.Theme;
import com.pririrex.libs.commons.utils.Strings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import com.pririrex.libs.commons.services.CPOExecutor;

import java.util.Calendar;
import java.util.regex.Matcher;

public class StatsListAppWidgetsUpdaterService extends BaseStatsAppWidgetsUpdaterService {

    /**
     * Used as the prefix of the action and extra names below, so they are unique to this class.
     */
    private static final String CLASSNAME = StatsListAppWidgetsUpdaterService.class.getName();

    /**
     * Action: Click on any item of this app-widget.
     */
    public static final String ACTION_APP_WIDGET_LIST_CLICK = CLASSNAME + ".APP_WIDGET_LIST_CLICK";
    /** The list rows' fill-in intents carry the component under this key. */
    public static final String EXTRA_ACTIVITY_COMPONENT_NAME = WidgetsActionService.EXTRA_ACTIVITY_COMPONENT_NAME;

    /**
     * Action: Update active app-shortcut group.
     */
    public static final String ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP
            = CLASSNAME + ".UPDATE_APP_SHORTCUTS_ACTIVE_GROUP";
    /**
     * Set by getPendingIntentToUpdateAppShortcutsActiveGroup and read in onStartCommand, where 0
     * is used when the extra is absent.
     */
    public static final String EXTRA_GROUP_ID = CLASSNAME + ".GROUP_ID";

    /**
     * Creates a new {@link Intent} to update list of app-widgets.
     * 
     * @param context
     *            the context.
     * @param appWidgetIds
     *            list of app-widget ids.
     * @return a new {@link Intent}.
     */
    public static final Intent newIntentToUpdateAppWidgets(final Context context, final int[] appWidgetIds) {
        // Passes this class to the base overload so that the intent targets this service.
        return newIntentToUpdateAppWidgets(context, StatsListAppWidgetsUpdaterService.class, appWidgetIds);
    }

    /**
     * Starts to update list of app-widgets.
     * 
     * @param context
     *            the context.
     * @param appWidgetIds
     *            list of app-widget ids.
     */
    public static final void startToUpdateAppWidgets(final Context context, final int[] appWidgetIds) {
        // onStartCommand hands this intent to the base class unless its action is one of the two
        // handled here.
        context.startService(newIntentToUpdateAppWidgets(context, appWidgetIds));
    }

    /**
     * Deletes all settings of the specified app-widget.
     * 
     * @param context
     *            the context.
     * @param appWidgetId
     *            app-widget id.
     */
    public static final void deleteAppWidgetSettings(final Context context, final int appWidgetId) {
        // Settings are deleted in one batch, shortcuts and shortcut groups in one batch of their
        // provider, so the two batches are not applied as one atomic step.
        new CPOExecutor.Builder(context)
                .authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperation(
                        LibSettings.StatsListAppWidgets.i.getCpoToDeleteSettings(context, appWidgetId)).schedule();

        // Rows are matched on their app_widget_id column; the id is an int, so the selection is a
        // plain number, e.g. "app_widget_id=42".
        Uri uri = SimpleContract.getContentUri(context, AppShortcutsProvider.class,
                AppShortcutsProvider.AppShortcuts.class);
        String selection = "app_widget_id=" + appWidgetId;
        // This builder is not scheduled yet; the group delete below is added to it first, so both
        // deletes go out as one batch on the authority of the AppShortcuts URI.
        CPOExecutor.Builder shortcutsBatch = new CPOExecutor.Builder(context).authority(uri.getAuthority())
                .addOperation(ContentProviderOperation.newDelete(uri).withSelection(selection, null).build());

        // Reuses uri for the groups table of the same provider.
        uri = SimpleContract.getContentUri(context, AppShortcutsProvider.class,
                AppShortcutsProvider.AppShortcutGroups.class);
        selection = "app_widget_id=" + appWidgetId;
        shortcutsBatch
                .addOperation(ContentProviderOperation.newDelete(uri).withSelection(selection, null).build())
                .schedule();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent goes straight to the base class, which chooses the return value.
        if (null == intent) {
            return super.onStartCommand(intent, flags, startId);
        } else if (ACTION_APP_WIDGET_LIST_CLICK.equals(intent.getAction())) {
            // The pending self-stop is cancelled so the service is not stopped while this click is
            // handled; it is rescheduled below.
            cancelScheduleToStopSelf();

            // The component comes from the row's fill-in intent, merged into the template built in
            // onUpdateAppWidget.
            final ComponentName activityComponentName = (ComponentName) intent
                    .getParcelableExtra(EXTRA_ACTIVITY_COMPONENT_NAME);
            try {
                // A Service has no task of its own to join, so FLAG_ACTIVITY_NEW_TASK is needed.
                // Any failure here, including a missing component, is only printed, so the stop is
                // still rescheduled below.
                startActivity(new Intent().setComponent(activityComponentName).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // The self-stop is rescheduled only when getServiceState() returns -1; with any other
            // value it stays cancelled.
            if (-1 == getServiceState()) {
                scheduleToStopSelf();
            }

            // If the service is killed, the system does not recreate it to redeliver this click.
            return START_NOT_STICKY;
        } else if (ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP.equals(intent.getAction())) {
            cancelScheduleToStopSelf();

            // Both ids default to 0 when missing. AppWidgetManager.INVALID_APPWIDGET_ID is 0, so
            // the runnable does nothing for an intent that has no widget id.
            executeCommand(new AppShortcutsActiveGroupUpdater(
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0),
                    intent.getIntExtra(EXTRA_GROUP_ID, 0)));

            if (-1 == getServiceState()) {
                scheduleToStopSelf();
            }

            return START_NOT_STICKY;
        }

        // Every other action, including the update intents, is handled by the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected AppWidgetsUpdater newAppWidgetsUpdater(final int[] appWidgetIds) {
        // The five bitmap fields hold the images drawn for one widget update. RemoteViews refer to
        // them until onAfterUpdatingAppWidget recycles them and sets them back to null.
        return new AppWidgetsUpdater(appWidgetIds) {

            // Filled by fo4_drawTitle, for the fo4 variant only.
            private Bitmap mBmpTitle;
            // Filled by fo4_drawDateTime; it is not assigned when neither date nor time is shown.
            private Bitmap mBmpDateTime;
            // These three hold the group tabs for cursor rows 0, 1 and 2.
            private Bitmap mBmpAppShortcutGroupLeft;
            private Bitmap mBmpAppShortcutGroupMiddle;
            private Bitmap mBmpAppShortcutGroupRight;

            @Override
            protected PendingIntent newPendingIntentOfAppWidgetUpdaterActivity(
                    final AppWidgetProviderInfo appWidgetProviderInfo, final int appWidgetId) {
                // The configure class name picks which settings activity the pending intent opens.
                final String className = appWidgetProviderInfo.configure.getClassName();
                PendingIntent result;
                if (ActivityStatsListAppWidgetSettings.class.getName().equals(className)) {
                    result = PendingIntent.getActivity(getContext(), 0,
                            ActivityStatsListAppWidgetSettings.newIntentToUpdateAppWidget(getContext(), appWidgetId),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (ActivityFo4StatsAppWidgetSettings.class.getName().equals(className)) {
                    result = PendingIntent.getActivity(getContext(), 0,
                            ActivityFo4StatsAppWidgetSettings.newIntentToUpdateAppWidget(getContext(), appWidgetId),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    // Any other configure activity throws, so every provider this updater serves
                    // must declare one of the two settings activities.
                    throw new RuntimeException("Unknown configuration activity: " + appWidgetProviderInfo.configure);
                }
                return result;
            }

            @Override
            protected int getViewIdToShowAppWidgetUpdaterActivity() {
                return R.id.nw__stats_widgets__view_group__title;
            }

            @Override
            protected Theme getAppWidgetTheme(final int appWidgetId) {
                return LibSettings.StatsListAppWidgets.i.getTheme(getContext(), appWidgetId);
            }

            @Override
            protected boolean shouldShowCallStatistics(final int appWidgetId) {
                return LibSettings.StatsListAppWidgets.i.areCallStatisticsShown(getContext(), appWidgetId);
            }

            @Override
            protected boolean shouldShowMessageStatistics(final int appWidgetId) {
                return LibSettings.StatsListAppWidgets.i.areMessageStatisticsShown(getContext(), appWidgetId);
            }

            @Override
            protected void onUpdateAppWidget(final AppWidgetManager appWidgetManager,
                    final AppWidgetProviderInfo appWidgetProviderInfo, final int appWidgetId, final Theme theme,
                    final RemoteViews remoteViews) {
                // The base class update runs first; this method then adds the parts that depend on
                // the variant.
                super.onUpdateAppWidget(appWidgetManager, appWidgetProviderInfo, appWidgetId, theme, remoteViews);

                // Any widget whose configure activity is not the list settings activity is treated
                // as the fo4 variant, here and in onPartiallyUpdateAppWidget.
                final boolean isStatsListAppWidget = appWidgetProviderInfo.configure.getClassName().equals(
                        ActivityStatsListAppWidgetSettings.class.getName());

                String title = LibSettings.StatsListAppWidgets.i.getTitle(getContext(), appWidgetId);
                // An empty title becomes a single hair space (U+200A), so the text is never empty;
                // any other title is upper-cased.
                if (TextUtils.isEmpty(title)) title = "\u200a";
                else title = title.toUpperCase();

                if (isStatsListAppWidget) {
                    remoteViews.setTextViewText(R.id.nw__stats_widgets__text_title, title);
                    remoteViews.setTextColor(R.id.nw__stats_widgets__text_title, theme.colorScheme.color);
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_title, View.VISIBLE);
                } else {
                    // fo4_drawTitle must run before the next line, because it is what fills
                    // mBmpTitle. The partial update that follows pushes the date/time through its
                    // own RemoteViews straight away.
                    fo4_drawTitle(appWidgetManager, appWidgetProviderInfo, appWidgetId, theme, title);
                    remoteViews.setImageViewBitmap(R.id.nw__stats_widgets__image_title, mBmpTitle);
                    onPartiallyUpdateAppWidget(appWidgetId);
                }

                // The list variant takes its three box backgrounds from the theme.
                if (isStatsListAppWidget) {
                    // Sets boxes
                    remoteViews.setInt(R.id.nw__stats_widgets__text_frame_left_side, "setBackgroundResource",
                            theme.resDrawableBackgroundBoxLeftSide);
                    remoteViews.setInt(R.id.nw__stats_widgets__text_frame_top_side, "setBackgroundResource",
                            theme.resDrawableBackgroundBoxTopSide);
                    remoteViews.setInt(R.id.nw__stats_widgets__text_frame_right_side, "setBackgroundResource",
                            theme.resDrawableBackgroundBoxRightSide);
                } else {
                    // Sets header parts
                    remoteViews.setImageViewResource(R.id.nw__stats_widgets__image_header_left,
                            theme.resDrawableBackgroundFocusedTabHeaderLeft);
                    // In the fo4 header, the title and date/time groups get the theme's title and
                    // middle drawables as backgrounds.
                    remoteViews.setInt(R.id.nw__stats_widgets__view_group__image_title, "setBackgroundResource",
                            theme.resDrawableBackgroundFocusedTabHeaderTitle);
                    remoteViews.setImageViewResource(R.id.nw__stats_widgets__image_header_middle,
                            theme.resDrawableBackgroundFocusedTabHeaderMiddle);
                    remoteViews.setInt(R.id.nw__stats_widgets__view_group__date_time, "setBackgroundResource",
                            theme.resDrawableBackgroundFocusedTabHeaderMiddle);
                    remoteViews.setImageViewResource(R.id.nw__stats_widgets__image_header_right,
                            theme.resDrawableBackgroundFocusedTabHeaderRight);
                }

                // For the list variant, the date/time partial update runs only after the boxes are
                // set.
                if (isStatsListAppWidget) onPartiallyUpdateAppWidget(appWidgetId);

                // Only the fo4 variant shows group tabs. A null cursor or one with no rows for
                // this widget hides the tab bar.
                if (!isStatsListAppWidget) {
                    final Uri uri = SimpleContract.getContentUri(getContext(), AppShortcutsProvider.class,
                            AppShortcutsProvider.AppShortcutGroups.class);
                    final Cursor c = getContentResolver().query(uri, null,
                            "app_widget_id=" + appWidgetId, null, null);
                    if (null != c && c.moveToFirst()) {
                        // Shows app-shortcut groups
                        final int activeGroupId = LibSettings.StatsListAppWidgets.i.getActiveGroupId(getContext(),
                                appWidgetId);

                        do {
                            boolean selected;
                            // A row is selected when its group_id equals the stored active group
                            // id.
                            final int groupId = c.getInt(c.getColumnIndex("group_id"));
                            if (activeGroupId == groupId) {
                                selected = true;
                            } else {
                                selected = false;
                            }

                            // Reuses title. A null group title becomes empty; any other title is
                            // trimmed and upper-cased.
                            title = c.getString(c.getColumnIndex("group_title"));
                            if (null == title) title = Strings.EMPTY_STRING;
                            else title = title.trim().toUpperCase();

                            final Bitmap image = fo4_drawAppShortcutGroupTitle(theme, title, selected);

                            int viewId = -1;
                            // The cursor position picks the slot: rows 0, 1 and 2 go to the left,
                            // middle and right views. From row 3 on, viewId stays -1, so the
                            // bitmap is drawn but not placed in any view.
                            switch (c.getPosition()) {
                            case 0:
                                viewId = R.id.nw__stats_widgets__image_title_left_group;
                                mBmpAppShortcutGroupLeft = image;
                                break;
                            case 1:
                                viewId = R.id.nw__stats_widgets__image_title_middle_group;
                                mBmpAppShortcutGroupMiddle = image;
                                break;
                            case 2:
                                viewId = R.id.nw__stats_widgets__image_title_right_group;
                                mBmpAppShortcutGroupRight = image;
                                break;
                            // Out of range
                            default:
                                break;
                            }

                            // The selected tab gets no background and a null click intent, so
                            // tapping it does nothing. Every other tab gets the clickable dark
                            // background and an intent that makes it the active group.
                            if (viewId != -1) {
                                remoteViews.setImageViewBitmap(viewId, image);
                                remoteViews
                                        .setInt(viewId, "setBackgroundResource",
                                                selected ? 0
                                                        : R.drawable.nw_commons__background__clickable_view__dark);
                                remoteViews.setOnClickPendingIntent(viewId, selected ? null
                                        : getPendingIntentToUpdateAppShortcutsActiveGroup(appWidgetId, groupId));
                            }
                        } while (c.moveToNext());

                        // The bar becomes visible once at least one row has been shown.
                        remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group__app_shortcut_groups,
                                View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group__app_shortcut_groups,
                                View.GONE);
                    }

                    // The cursor is closed after both the shown and the empty case.
                    if (null != c) c.close();
                }

                // Tells StatsListAppWidgetsRemoteViewsService which widget and variant to list,
                // and which group; the list variant always asks for group 0.
                final Intent intentRemoteAdapter = new Intent(getContext(), StatsListAppWidgetsRemoteViewsService.class);
                intentRemoteAdapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intentRemoteAdapter.putExtra(StatsListAppWidgetsRemoteViewsService.EXTRA_IS_STATS_LIST_APP_WIDGET,
                        isStatsListAppWidget);
                if (isStatsListAppWidget) {
                    intentRemoteAdapter
                            .putExtra(StatsListAppWidgetsRemoteViewsService.EXTRA_APP_SHORTCUT_GROUP_ID, 0);
                } else {
                    intentRemoteAdapter.putExtra(
                            StatsListAppWidgetsRemoteViewsService.EXTRA_APP_SHORTCUT_GROUP_ID,
                            LibSettings.StatsListAppWidgets.i.getActiveGroupId(getContext(), appWidgetId));
                }

                /*
                 * Puts the extras into the data, so intents which differ only
                 * in their extras are not treated as equal.
                 */
                intentRemoteAdapter.setData(Uri.parse(intentRemoteAdapter.toUri(Intent.URI_INTENT_SCHEME)));

                // Below API 14, the setRemoteAdapter overload that takes the widget id is used;
                // from 14 on, the overload without it is used.
                if (Build.VERSION.SDK_INT < 14) {
                    remoteViews.setRemoteAdapter(appWidgetId, R.id.nw__stats_widgets__list, intentRemoteAdapter);
                } else {
                    remoteViews.setRemoteAdapter(R.id.nw__stats_widgets__list, intentRemoteAdapter);
                }

                // Template for every list row: it targets this service with
                // ACTION_APP_WIDGET_LIST_CLICK, and each row's fill-in intent adds the activity
                // component read in onStartCommand.
                final Intent intentListClick = new Intent(getContext(), StatsListAppWidgetsUpdaterService.class);
                intentListClick.setAction(ACTION_APP_WIDGET_LIST_CLICK);
                intentListClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                // Same as above.
                intentListClick.setData(Uri.parse(intentListClick.toUri(Intent.URI_INTENT_SCHEME)));

                // All widgets share request code 0, but the data URI carries the widget id, so
                // widgets 5 and 7 get separate PendingIntents and FLAG_UPDATE_CURRENT only
                // refreshes the one for this widget.
                PendingIntent piListOnClick = PendingIntent.getService(getContext(), 0, intentListClick,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setPendingIntentTemplate(R.id.nw__stats_widgets__list, piListOnClick);
            }

            @Override
            protected void onAfterUpdatingAppWidget(final AppWidgetManager appWidgetManager,
                    final AppWidgetProviderInfo appWidgetProviderInfo, final int appWidgetId,
                    final RemoteViews remoteViews) {
                super.onAfterUpdatingAppWidget(appWidgetManager, appWidgetProviderInfo, appWidgetId, remoteViews);

                // Makes the list's remote views factory reload its rows, for example after the
                // active group has changed.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.nw__stats_widgets__list);

                // Frees each bitmap drawn for this widget and sets the fields back to null. This
                // way a later widget handled by the same updater never sees a recycled bitmap, and
                // an unshown date/time stays null.
                Bitmap[] bitmaps = { mBmpTitle, mBmpDateTime, mBmpAppShortcutGroupLeft, mBmpAppShortcutGroupMiddle,
                        mBmpAppShortcutGroupRight };
                for (Bitmap bitmap : bitmaps) {
                    if (null != bitmap) bitmap.recycle();
                }
                mBmpAppShortcutGroupRight = null;
                mBmpAppShortcutGroupMiddle = null;
                mBmpAppShortcutGroupLeft = null;
                mBmpDateTime = null;
                mBmpTitle = null;
            }

            private void fo4_drawTitle(final AppWidgetManager appWidgetManager,
                    final AppWidgetProviderInfo appWidgetProviderInfo, final int appWidgetId, final Theme theme,
                    final String title) {
                // Same paint setup as fo4_drawDateTime: theme color, the title text size and the
                // Roboto Black asset typeface.
                final TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(theme.colorScheme.color);
                textPaint.setTextSize(getResources().getDimension(
                        R.dimen.nw__stats_widgets__fo4_stats_app_widget__title__text_size));
                textPaint.setTypeface(Constants.getTypeface(getContext(),
                        Constants.ASSET_PATH_FONT_ROBOTO_BLACK));

                final Rect textRect = new Rect();
                // The width is the larger of this minimum and the text width, rounded up: with a
                // minimum of 80 px, a 50 px title gives 80 and a 120.3 px title gives 121. The
                // height is the text-bounds height times 1.25, rounded up, with at least 1: bounds
                // of 20 give 25.
                final float dpMinWidth = getResources().getDimension(
                        R.dimen.nw__stats_widgets__stats_list_app_widget__app_shortcut_group_title__min_width);

                final float textWidth = textPaint.measureText(title);
                textPaint.getTextBounds(title, 0, title.length(), textRect);
                mBmpTitle = Bitmap.createBitmap(
                // Width
                        (int) Math.ceil(Math.max(dpMinWidth, textWidth)),
                        // Height
                        (int) Math.ceil(Math.max(1, textRect.height()) * 1.25f), Bitmap.Config.ARGB_8888);

                textPaint.setTextAlign(Paint.Align.CENTER);
                final Canvas canvas = new Canvas(mBmpTitle);

                final float x = mBmpTitle.getWidth() / 2f;
                // Text is centered horizontally; the baseline is (H + h) / 2. For example, a 25 px
                // bitmap with 20 px bounds puts the baseline at 22.5.
                final float y = (mBmpTitle.getHeight() + textRect.height()) / 2f;
                canvas.drawText(title, x, y, textPaint);
            }

            private void fo4_drawDateTime(final AppWidgetManager appWidgetManager,
                    final AppWidgetProviderInfo appWidgetProviderInfo, final int appWidgetId, final Theme theme) {
                final TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(theme.colorScheme.color);
                textPaint.setTextSize(getResources().getDimension(
                        R.dimen.nw__stats_widgets__fo4_stats_app_widget__title__text_size));
                textPaint.setTypeface(Constants.getTypeface(getContext(),
                        Constants.ASSET_PATH_FONT_ROBOTO_BLACK));

                // Runs of whitespace in the date become three spaces, and the time is appended
                // after three more; trim drops the leading gap when the date is hidden. For
                // example, "Mon 5" and "10:30" give "MON   5   10:30".
                String dateTime = Strings.EMPTY_STRING;
                if (shouldShowDate(appWidgetId)) {
                    dateTime = LibSettings.StatsAppWidgets.i.getDateFormat(getContext())
                            .format(System.currentTimeMillis())
                            .replaceAll("[\\s]+", Matcher.quoteReplacement("   "));
                }
                if (shouldShowTime(appWidgetId)) {
                    dateTime = dateTime + "   "
                            + LibSettings.StatsAppWidgets.i.getTimeFormat(getContext())
                                    .format(System.currentTimeMillis());
                }
                dateTime = dateTime.trim();

                // When both date and time are off the string is empty, and mBmpDateTime is left as
                // it was.
                if (!TextUtils.isEmpty(dateTime)) {
                    // A trailing hair space is appended after upper-casing.
                    dateTime = dateTime.toUpperCase() + "\u200a";

                    final float dpPadding = getResources().getDimension(R.dimen.nw_commons__margin_medium);
                    final Rect textRect = new Rect();
                    final float textWidth = textPaint.measureText(dateTime);
                    textPaint.getTextBounds(dateTime, 0, dateTime.length(), textRect);
                    // The width is the text width plus the medium margin. The text is
                    // right-aligned at the bitmap's right edge, so the padding ends up on the
                    // left.
                    mBmpDateTime = Bitmap.createBitmap((int) Math.ceil(textWidth + dpPadding),
                            (int) Math.ceil(Math.max(1, textRect.height()) * 1.25f), Bitmap.Config.ARGB_8888);

                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    final Canvas canvas = new Canvas(mBmpDateTime);
                    // Add text to canvas
                    final float x = mBmpDateTime.getWidth();
                    final float y = (mBmpDateTime.getHeight() + textRect.height()) / 2f;
                    canvas.drawText(dateTime, x, y, textPaint);
                }

            }

            /**
             * Draws an app-shortcut group title.
             * 
             * @param theme
             *            theme.
             * @param title
             *            the title of the group.
             * @param selected
             *            {@code true} if this group is selected, otherwise
             *            {@code false}.
             * @return a {@link Bitmap} to display as the title of app-shortcut group.
             */
            private Bitmap fo4_drawAppShortcutGroupTitle(final Theme theme, String title, final boolean selected) {
                // Runs of CR, LF or tab collapse into one space, so the title is drawn on a single
                // line.
                if (null != title) {
                    title = title.trim().replaceAll("[\r\n\t]+", Character.toString(' '));
                }

                final float dpTextPadding = getResources().getDimension(
                        R.dimen.nw__stats_widgets__stats_list_app_widget__app_shortcut_group_title__padding);

                final float dpTextSize = getResources().getDimension(
                        R.dimen.nw__stats_widgets__fo4_stats_app_widget__app_shortcut_group_title__text_size);

                // Upper bound on the bitmap width; longer titles are ellipsized below.
                final float dpMaxWidth = getResources().getDimension(
                        R.dimen.nw__stats_widgets__stats_list_app_widget__app_shortcut_group_title__max_width)
                        - 0f * dpTextPadding;

                final TextPaint textPaint = new TextPaint();
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(dpTextSize);
                textPaint.setTypeface(Constants.getTypeface(getContext(),
                        Constants.ASSET_PATH_FONT_ROBOTO_MEDIUM));

                final Rect textRect = new Rect();
                final float textWidth = textPaint.measureText(title);
                textPaint.getTextBounds(title, 0, title.length(), textRect);
                // The width is the rounded-up text width clamped to between 1 and the maximum:
                // 150.2 px text with a 120 px maximum gives 120, and an empty title gives 1. The
                // height is the bounds height times 1.25, truncated by the cast.
                final Bitmap bitmap = Bitmap.createBitmap(
                        (int) Math.max(1, Math.min(Math.ceil(textWidth), dpMaxWidth)),
                        (int) (Math.max(1, textRect.height()) * 1.25f), Bitmap.Config.ARGB_8888);

                // Ellipsizes at the end to fit the final bitmap width, so a capped title ends in
                // an ellipsis instead of being clipped.
                title = TextUtils.ellipsize(title, textPaint, bitmap.getWidth(), TextUtils.TruncateAt.END).toString();
                textPaint.measureText(title);

                // A selected tab uses the scheme color; the others use
                // theme.colorScheme.alpha(85).
                textPaint.setColor(selected ? theme.colorScheme.color : theme.colorScheme.alpha(85));
                textPaint.setTextAlign(Paint.Align.CENTER);

                final Canvas canvas = new Canvas(bitmap);
                final float x = bitmap.getWidth() / 2f;
                final float y = (bitmap.getHeight() + textRect.height()) / 2f;
                canvas.drawText(title, x, y, textPaint);
                return bitmap;
            }

            private PendingIntent getPendingIntentToUpdateAppShortcutsActiveGroup(final int appWidgetId,
                    final int activeAppShortcutGroupId) {
                // One intent is built per group tab. The widget id and group id are copied into
                // the data URI, so each tab has its own PendingIntent, and FLAG_CANCEL_CURRENT
                // replaces an older one for the same tab.
                final Intent intent = new Intent(ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP, null, getContext(),
                        StatsListAppWidgetsUpdaterService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.putExtra(EXTRA_GROUP_ID, activeAppShortcutGroupId);

                // Puts the extras into the data, to keep the intent unique.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                return PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            @Override
            protected void onPartiallyUpdateAppWidget(final int appWidgetId) {
                // Skips the invalid id, and skips widgets the manager no longer knows, for which
                // getAppWidgetInfo returns null.
                if (AppWidgetManager.INVALID_APPWIDGET_ID != appWidgetId) {
                    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
                    final AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager
                            .getAppWidgetInfo(appWidgetId);
                    if (null != appWidgetProviderInfo) {
                        // A fresh RemoteViews on the initial layout. Sent with
                        // partiallyUpdateAppWidget, it changes only the views set here and leaves
                        // the rest of the widget as it was.
                        final RemoteViews remoteViews = new RemoteViews(getPackageName(),
                                appWidgetProviderInfo.initialLayout);

                        final Theme theme = getAppWidgetTheme(appWidgetId);

                        // One timestamp is used for both date and time, so the two always match.
                        final long now = System.currentTimeMillis();

                        final boolean isStatsListAppWidget = appWidgetProviderInfo.configure
                                .getClassName().equals(ActivityStatsListAppWidgetSettings.class.getName());

                        if (isStatsListAppWidget) {
                            // Date
                            if (shouldShowDate(appWidgetId)) {
                                remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_date, View.VISIBLE);
                                remoteViews.setTextColor(R.id.nw__stats_widgets__text_date, theme.colorScheme.color);
                                remoteViews.setTextViewText(
                                        R.id.nw__stats_widgets__text_date,
                                        LibSettings.StatsAppWidgets.i
                                                .getDateFormat(getContext())
                                                .format(now).toUpperCase());
                                remoteViews.setInt(R.id.nw__stats_widgets__text_date, "setBackgroundResource",
                                        theme.resDrawableBackgroundBoxRightSide);
                            } else {
                                remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_date, View.GONE);
                            }

                            // Time
                            if (shouldShowTime(appWidgetId)) {
                                remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_time, View.VISIBLE);
                                remoteViews.setTextColor(R.id.nw__stats_widgets__text_time, theme.colorScheme.color);
                                remoteViews.setTextViewText(
                                        R.id.nw__stats_widgets__text_time,
                                        LibSettings.StatsAppWidgets.i
                                                .getTimeFormat(getContext())
                                                .format(now).toUpperCase());
                                remoteViews.setInt(R.id.nw__stats_widgets__text_time, "setBackgroundResource",
                                        theme.resDrawableBackgroundBoxRightSide);
                            } else {
                                remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_time, View.GONE);
                            }
                        } else {
                            // The fo4 variant redraws the date/time bitmap and hides its view when
                            // nothing was drawn; the 0 below is View.VISIBLE.
                            fo4_drawDateTime(appWidgetManager, appWidgetProviderInfo, appWidgetId, theme);
                            remoteViews.setImageViewBitmap(R.id.nw__stats_widgets__image_date_time, mBmpDateTime);
                            remoteViews.setViewVisibility(R.id.nw__stats_widgets__image_date_time,
                                    null == mBmpDateTime ? View.GONE : 0);
                        }

                        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);

                        // Schedules the next partial update at the start of the next minute
                        final Calendar scheduledCalendar = Calendar.getInstance();
                        // Rounds up to the next whole minute: at 10:15:42 this adds 18 s, giving
                        // 10:16:00 with milliseconds unchanged. At second 0 it adds a full 60 s.
                        scheduledCalendar.add(Calendar.SECOND, 60 - scheduledCalendar.get(Calendar.SECOND));

                        scheduleToUpdateAppWidgetPartially(appWidgetId, scheduledCalendar.getTimeInMillis());
                    }
                }
            }
        };
    }

    /**
     * Run through executeCommand when a group tab is tapped.
     */
    private class AppShortcutsActiveGroupUpdater implements Runnable {

        private final int mAppWidgetId;
        private final int mActiveGroupId;

        public AppShortcutsActiveGroupUpdater(final int appWidgetId, final int activeAppShortcutGroupId) {
            mAppWidgetId = appWidgetId;
            mActiveGroupId = activeAppShortcutGroupId;
        }

        @Override
        public void run() {
            // INVALID_APPWIDGET_ID (0) is also the default used in onStartCommand, so requests
            // without a widget id are ignored.
            if (AppWidgetManager.INVALID_APPWIDGET_ID != mAppWidgetId) {
                LibSettings.StatsListAppWidgets.i.setActiveGroupId(getContext(), mAppWidgetId, mActiveGroupId);
                // The full update re-reads the active group, redraws the tabs and points the list
                // adapter at the new group.
                startToUpdateAppWidgets(getContext(), new int[] { mAppWidgetId });
            }
        }
    };

}
