/*
 * Renders digital clock home-screen widgets as bitmaps, pushes them through AppWidgetManager, and
 * starts the app chosen for a widget when that widget is tapped. The static factories build
 * intents for this service. onStartCommand routes them by action: the two update actions hand an
 * AppWidgetsUpdater to the base class's executeCommand, and the launch action starts the chosen
 * component, or the date settings when none is set. For each widget, AppWidgetsUpdater reads that
 * widget's saved settings through DigitalClockAppWidgets.i and draws time, am/pm and date into a
 * bitmap whose font size is found by growing and shrinking loops. After every run it schedules an
 * update of all widgets at the start of the next minute, as long as any widget exists, so the
 * clocks keep refreshing themselves.
 */
package com.pririrex.libs.app_widgets.digital_clock.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.digital_clock.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets.Theme;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DateFormat;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;

import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.CommonSettings;
import bratania.android.res.Font;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets.getThemes;
import static com.pririrex.libs.commons.appwidgets.AppWidgetUtils.getAppWidgetIdsAsArray;
import static bratania.android.simpleprovider.SimpleProvider.getAuthorities;

public class DigitalClockAppWidgetsUpdaterService extends WakeLockService {

    /**
     * Prefix for every action and extra name below and the authority of DUMMY_URI, which keeps
     * these names specific to this class.
     */
    private static final String CLASSNAME = DigitalClockAppWidgetsUpdaterService.class.getName();

    /**
     * A URI with only an authority; newIntentToUpdateAllAppWidgets appends the action as a path,
     * so every update-all intent carries the same data.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .authority(CLASSNAME)
            .build();

    /**
     * Both update actions are handled the same way; update-all simply carries no id extra, so the
     * updater resolves all ids itself.
     */
    public static final String
            ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS",
            ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".UPDATE_ALL_APP_WIDGETS",
            EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * Creates intent to update only specified App Widgets.
     *
     * @param context   the context.
     * @param appWidgetIds an array of App Widget ids. If {@code null} is specified, updates all App Widgets.
     * @return new intent.
     */
    public static final Intent newIntentToUpdateAppWidgets(Context context, int[] appWidgetIds) {
        // The intent is explicit for this service; the null URI is replaced by setData below.
        final Intent result = new Intent(ACTION_UPDATE_APP_WIDGETS, null, context,
                DigitalClockAppWidgetsUpdaterService.class);
        result.putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
        // The data is set to the intent's own URI form; Intent.filterEquals, which PendingIntent
        // matching relies on, compares data but ignores extras.
        result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));

        return result;
    }

    /**
     * Creates intent to update all App Widgets.
     *
     * @param context the context.
     * @return new intent.
     */
    public static final Intent newIntentToUpdateAllAppWidgets(Context context) {
        // No EXTRA_APP_WIDGET_IDS is put here, so onStartCommand reads null and AppWidgetsUpdater
        // loads every widget id of the provider classes.
        return new Intent(ACTION_UPDATE_ALL_APP_WIDGETS,
                DUMMY_URI.buildUpon().appendPath(ACTION_UPDATE_ALL_APP_WIDGETS).build(),
                context, DigitalClockAppWidgetsUpdaterService.class);
    }

    /**
     * Starts to update the specified App Widgets.
     *
     * @param context   the context.
     * @param appWidgetIds the App Widget ids.
     */
    public static final void startToUpdateAppWidgets(Context context, int[] appWidgetIds) {
        // Passing null ids reaches the same update-all path as newIntentToUpdateAllAppWidgets,
        // only with different intent data.
        context.startService(newIntentToUpdateAppWidgets(context, appWidgetIds));
    }

    /* CODE FOR: ACTION_LAUNCH_APP_SHORTCUT. */

    public static final String
            ACTION_LAUNCH_APP_SHORTCUT = CLASSNAME + ".LAUNCH_APP_SHORTCUT",
            EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID",
            EXTRA_APP_SHORTCUT = CLASSNAME + ".APP_SHORTCUT";

    /**
     * Creates intent for initiating this service only, to launch the specified shortcut.
     *
     * @param context        the context.
     * @param appWidgetId    the App Widget id.
     * @param appShortcut    the component to launch, or {@code null} to open the date settings.
     * @return the intent.
     */
    public static final Intent newIntentToLaunchAppShortcut(Context context, int appWidgetId,
                                                            ComponentName appShortcut) {
        // The action is matched in onStartCommand, which then starts the activity itself rather
        // than an activity being started directly from the widget.
        final Intent intent = new Intent(ACTION_LAUNCH_APP_SHORTCUT, null,
                context, DigitalClockAppWidgetsUpdaterService.class);
        // Int extras are written into the toUri form, so each widget id gives distinct intent data
        // and its own PendingIntent even with request code 0.
        intent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
        // A null component is stored as is; onStartCommand maps it to the system date settings.
        intent.putExtra(EXTRA_APP_SHORTCUT, appShortcut);
        // The data encodes action, component and the widget id, which keeps launch intents of
        // different widgets apart.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        return intent;
    }

    /* END CODE FOR: ACTION_LAUNCH_APP_SHORTCUT. */

    /**
     * Deletes all settings of the specified App Widgets.
     *
     * @param context   the context.
     * @param appWidgetIds an array of App Widget ids.
     */
    public static final void deleteAppWidgetSettings(Context context, int[] appWidgetIds) {
        // One delete operation per id; an empty array schedules an empty batch.
        final List<ContentProviderOperation> operations = new ArrayList<>();
        for (int appWidgetId : appWidgetIds)
            operations.add(DigitalClockAppWidgets.i.getCpoToDeleteSettings(context, appWidgetId));
        // The batch is scheduled against the authority that SimpleProvider reports for
        // LibSettings, not run on this thread.
        new CPOExecutor.Builder(context)
                .authority(getAuthorities(context, LibSettings.class))
                .addOperations(operations)
                .schedule();
    }

    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action to route, so the base class decides.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_UPDATE_APP_WIDGETS.equals(action)
                || ACTION_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            // getIntArrayExtra returns null for the update-all intent, and the updater then looks
            // up all ids at construction time.
            executeCommand(new AppWidgetsUpdater(intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS)));
            // If the process dies before the command finishes, the system redelivers the same
            // intent, so the update is retried.
            return START_REDELIVER_INTENT;
        }
        else if (ACTION_LAUNCH_APP_SHORTCUT.equals(action)) {
            // A pending self-stop is cancelled first; it is scheduled again below only when no
            // command is running.
            cancelScheduleToStopSelf();

            final ComponentName appShortcut = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);
            // With no shortcut configured for the widget, a tap opens the system date settings.
            Intent shortcutAppIntent = appShortcut == null
                    ? new Intent(Settings.ACTION_DATE_SETTINGS)
                    : new Intent().setComponent(appShortcut);
            // NEW_TASK is needed because the activity is started from a service context, which has
            // no task of its own.
            shortcutAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Errors such as a component that can no longer be found are logged, so a bad shortcut
            // never crashes the service.
            try {
                startActivity(shortcutAppIntent);
            } catch (Throwable t) {
                Log.e(CLASSNAME, t.getMessage(), t);
            }

            //-- Stop self only when the service is idle.
            if (getServiceState() == STATE_IDLE)
                scheduleToStopSelf();

            // A launch request is not worth repeating after the process is killed, so it is not
            // redelivered.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runnable executed by the base class through executeCommand; being an inner class, it uses
     * the service's context and resources. Subclasses can change the views through the two hooks
     * or replace drawDateTime.
     */
    protected class AppWidgetsUpdater implements Runnable {

        private final int[] mAppWidgetIds;
        private final AppWidgetManager mAppWidgetManager;

        /**
         * @param appWidgetIds specifies what App Widgets to update. Pass this {@code null} to update all
         *                  ones.
         */
        public AppWidgetsUpdater(int[] appWidgetIds) {
            // The ids are fixed when the updater is built; widgets added between construction and
            // run wait for the next minute's update.
            mAppWidgetIds = appWidgetIds == null
                    ? getAppWidgetIdsAsArray(getContext(),
                    DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES)
                    : appWidgetIds;
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());
        }

        @Override
        public void run() {
            // The update sits in try/finally so the next minute is scheduled even if drawing or
            // updating throws.
            try {
                updateAllAppWidgets();
            } finally {
                //-- Re-schedule the next update.
                final int[] appWidgetIds = getAppWidgetIdsAsArray(getContext(),
                        DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);
                // When no widgets remain, nothing is scheduled and the minute-by-minute chain ends
                // until an update is started again.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    final Calendar calendar = Calendar.getInstance();
                    // Adds the seconds left in the minute: at 10:15:42 it adds 18 seconds, giving
                    // 10:16:00 plus the current milliseconds, which are not cleared.
                    calendar.add(Calendar.SECOND, 60 - calendar.get(Calendar.SECOND));

                    // The update-all intent has the same action and data each time, so
                    // FLAG_UPDATE_CURRENT reuses one PendingIntent instead of stacking a new one
                    // per minute.
                    final Intent service = newIntentToUpdateAllAppWidgets(getContext());
                    CommandReceiver.scheduleCommand(getContext(),
                            PendingIntent.getService(getContext(), 0, service,
                                    PendingIntent.FLAG_UPDATE_CURRENT), service.getData(),
                            calendar.getTimeInMillis(), -1L);
                }
            }
        }

        protected void updateAllAppWidgets() {
            // Checking for interruption between widgets lets a cancelled command stop early;
            // skipped widgets are refreshed by the next scheduled run.
            for (int appWidgetId : mAppWidgetIds) {
                if (Thread.currentThread().isInterrupted())
                    break;

                updateAppWidget(appWidgetId);
            }
        }

        protected void updateAppWidget(int appWidgetId) {
            // getAppWidgetInfo gives null for an id that is no longer bound, and such ids are
            // skipped.
            final AppWidgetProviderInfo appWidgetProviderInfo =
                    mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetProviderInfo != null) {
                // The theme list depends on the widget's alternate flag; a saved index outside
                // that list falls back to the first theme.
                final Theme[] themes = getThemes(getContext(), CommonSettings.isAppWidgetAlternate(appWidgetId));
                int themeIdx = DigitalClockAppWidgets.i.getThemeIndex(getContext(), appWidgetId);
                if (themeIdx < 0 || themeIdx >= themes.length)
                    themeIdx = 0;
                final Theme theme = themes[themeIdx];
                // The views are rebuilt from the provider's initial layout on every update, so
                // every view state must be set again here, including hiding the settings button
                // and progress bar.
                final RemoteViews remoteViews = new RemoteViews(getPackageName(),
                        appWidgetProviderInfo.initialLayout);
                final Bitmap bmp = drawDateTime(appWidgetProviderInfo, appWidgetId, theme);

                //-- Display the new bitmap.
                remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image, View.VISIBLE);
                remoteViews.setImageViewBitmap(R.id.nw__digital_clock_app_widget__image, bmp);
                // The whole widget root sends the launch action back to this service with this
                // widget's id and shortcut; FLAG_CANCEL_CURRENT replaces an older PendingIntent
                // with the same data, so the latest shortcut extra is used.
                final ComponentName appShortcut = DigitalClockAppWidgets.i.getAppShortcut(getContext(), appWidgetId);
                remoteViews.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__root,
                        PendingIntent.getService(getContext(), 0,
                                newIntentToLaunchAppShortcut(getContext(), appWidgetId, appShortcut),
                                PendingIntent.FLAG_CANCEL_CURRENT));

                //-- Eventually, display a button to configure this App Widget.
                final boolean shouldShowBtnSettings =
                        DigitalClockAppWidgets.i.isButtonSettingsShown(getContext(), appWidgetId);
                if (shouldShowBtnSettings) {
                    // The settings button opens ActivityAppWidgetSettings for this widget and uses
                    // the theme's settings icon.
                    remoteViews.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__image_settings,
                            PendingIntent.getActivity(getContext(), 0,
                                    ActivityAppWidgetSettings.newIntentToUpdateAppWidget(getContext(), appWidgetId),
                                    PendingIntent.FLAG_CANCEL_CURRENT));
                    remoteViews.setImageViewResource(R.id.nw__digital_clock_app_widget__image_settings,
                            theme.resIcAppWidgetSettings);

                    // Alpha 85 of 255 is one third opacity; setImageAlpha is used from Jelly Bean
                    // on, and setAlpha before that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        remoteViews.setInt(R.id.nw__digital_clock_app_widget__image_settings, "setImageAlpha", 85);
                    else
                        remoteViews.setInt(R.id.nw__digital_clock_app_widget__image_settings, "setAlpha", 85);
                    remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings, View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so the hidden button takes no space in the
                    // layout.
                    remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings, View.GONE);
                }

                //-- Hide the progress bar.
                remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__progress_bar, View.GONE);

                //-- Done. Now update the App Widget.
                onUpdateAppWidget(appWidgetId, theme, remoteViews);
                // The order is fixed: the pre-update hook can still change the views, the manager
                // then receives them, and the after-hook only sees what was sent.
                mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                onAfterUpdatingAppWidget(appWidgetId, remoteViews);

                //-- Clean up.
                bmp.recycle();
                // The bitmap is released only after both hooks have run; nothing may use it after
                // this point.
                System.gc();
            }
        }

        /**
         * Empty hook for subclasses, called with the chosen theme just before the views are sent
         * to AppWidgetManager.
         */
        protected void onUpdateAppWidget(int appWidgetId, Theme appWidgetTheme, RemoteViews remoteViews) {
        }

        /**
         * Empty hook for subclasses, called after the views have been sent.
         */
        protected void onAfterUpdatingAppWidget(int appWidgetId, RemoteViews remoteViews) {
        }

        /**
         * Maps a saved font index outside the theme's font array to the first font, like the
         * theme, background and format indexes.
         */
        private int validFontIndex(int fontIdx, Font[] fonts) {
            return fontIdx >= 0 && fontIdx < fonts.length ? fontIdx : 0;
        }

        /**
         * Sizes and draws the whole clock bitmap: it fits the time font to a share of a square
         * limit, shrinks the date font to fit within the time's width, adds the am/pm part,
         * enlarges the bitmap around the text when there is a background, then draws the
         * background and text.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        protected Bitmap drawDateTime(AppWidgetProviderInfo appWidgetProviderInfo, int appWidgetId,
                                      Theme theme) {
            //-- Controlling variables.
            float bmpMaxWidth = getResources().getDimension(R.dimen.nw_commons__app_widget_min_width_4_cells),
                    bmpMaxHeight = bmpMaxWidth; // 1:1
            float bmpWidth, bmpHeight;
            //-- Prepare the background.
            final Rect bgrDrawablePadding = new Rect();
            final int bgrColor;
            final Drawable bgrDrawable;
            // A theme either has no background drawables, and then uses a color, possibly saved
            // per widget, or has a drawable list and then uses no color.
            if (theme.backgroundDrawableResIds == null) {
                bgrDrawable = null;
                bgrColor = DigitalClockAppWidgets.i.getBackgroundColor(getContext(), appWidgetId,
                        theme.backgroundColor);
            } else {
                bgrColor = 0;
                // A saved background index outside the theme's list falls back to the first
                // drawable.
                int bgrIdx = DigitalClockAppWidgets.i.getBackgroundIndex(getContext(), appWidgetId);
                if (bgrIdx < 0 || bgrIdx >= theme.backgroundDrawableResIds.length)
                    bgrIdx = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    bgrDrawable = getResources().getDrawable(theme.backgroundDrawableResIds[bgrIdx],
                            getContext().getTheme());
                else
                    bgrDrawable = getResources().getDrawable(theme.backgroundDrawableResIds[bgrIdx]);
                // The drawable's own padding is added into every width and height estimate below,
                // so the text stays inside its content area.
                bgrDrawable.getPadding(bgrDrawablePadding);
            }
            // With a background, the text must fit in 75% of the width limit and 50% of the height
            // limit, and the bitmap is enlarged later to make room for the margins.
            final boolean bgrOK = (bgrDrawable != null || bgrColor != 0);
            // An out-of-range font index falls back to the first font, like the theme and
            // format indexes.
            final Font itemFont = theme.fonts[validFontIndex(
                    DigitalClockAppWidgets.i.getFontIndex(getContext(), appWidgetId), theme.fonts)],
                    itemAmPmFont = theme.fonts[validFontIndex(
                            DigitalClockAppWidgets.i.getAmpmFontIndex(getContext(), appWidgetId), theme.fonts)];
            final int dateFontIdx = validFontIndex(
                    DigitalClockAppWidgets.i.getDateFontIndex(getContext(), appWidgetId), theme.fonts);
            // The highlight font is taken at the same index as the date font, and only when the
            // theme has a highlight array long enough for it.
            final Font itemDateFont = theme.fonts[dateFontIdx],
                    itemDateHighlightDayFont = theme.highlightFonts != null
                            && dateFontIdx < theme.highlightFonts.length
                            ? theme.highlightFonts[dateFontIdx]
                            : null;
            final Typeface itemTypeface = itemFont.getTypeface(getContext()), itemAmPmTypeface;
            // Equal fonts share one loaded typeface instead of loading it twice.
            if (itemFont.equals(itemAmPmFont))
                itemAmPmTypeface = itemTypeface;
            else
                itemAmPmTypeface = itemAmPmFont.getTypeface(getContext());
            Typeface itemDateTypeface = null,
                    itemDateHighlightDayTypeface = null;
            //-- Reuse already loaded typefaces where the fonts are the same.
            Font[] fonts = new Font[]{itemFont, itemAmPmFont};
            Typeface[] typefaces = new Typeface[]{itemTypeface, itemAmPmTypeface};
            for (int i = 0; i < fonts.length; i++)
                if (itemDateFont.equals(fonts[i])) {
                    itemDateTypeface = typefaces[i];
                    break;
                }
            if (itemDateTypeface == null)
                itemDateTypeface = itemDateFont.getTypeface(getContext());
            //-- Check for "date highlight day" font as well.
            if (itemDateHighlightDayFont != null) {
                // The highlight font may also match the date font, so the date typeface is added
                // to the candidates.
                fonts = new Font[]{itemFont, itemAmPmFont, itemDateFont};
                typefaces = new Typeface[]{itemTypeface, itemAmPmTypeface, itemDateTypeface};
                for (int i = 0; i < fonts.length; i++)
                    if (itemDateHighlightDayFont.equals(fonts[i])) {
                        itemDateHighlightDayTypeface = typefaces[i];
                        break;
                    }
                if (itemDateHighlightDayTypeface == null)
                    itemDateHighlightDayTypeface = itemDateHighlightDayFont.getTypeface(getContext());
            } else //-- The field "theme.highlightFonts" is NULL or the specified index is out of bounds.
                itemDateHighlightDayTypeface = Typeface.create(itemDateTypeface, Typeface.BOLD);

            //-- Calculate the layout's parameters.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(itemTypeface);
            final Date now = new Date();
            // Two density-independent pixels of padding on each side, so width and height start at
            // twice that.
            final float bmpPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    2,
                    getResources().getDisplayMetrics());
            bmpWidth = bmpPadding * 2;
            bmpHeight = bmpPadding * 2;
            Rect bounds = new Rect();
            final int timeFormatIdx = DigitalClockAppWidgets.i.getTimeFormatIndex(getContext());
            // The format is chosen by an index read without a widget id, so every widget uses the
            // same time format; the result is split at the first run of whitespace, e.g. "10:15
            // AM" gives ["10:15", "AM"] and "22:15" gives one part.
            final String[] timeStrings = theme.timeFormats[timeFormatIdx >= 0
                    && timeFormatIdx < theme.timeFormats.length
                    ? timeFormatIdx
                    : 0]
                    .format(now).split("[\\s]+", 2);
            //-- Calculate the bitmap's width and height for timePart.
            float fontSizeForTime = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    40,
                    getResources().getDisplayMetrics());
            paint.setTextSize(fontSizeForTime);
            // Grows the time size by 0.5 until the estimated width or height reaches its limit;
            // the height estimate is twice the time text height plus padding.
            for (;;) {
                paint.setTypeface(itemTypeface);
                float w = paint.measureText(timeStrings[0]);
                paint.getTextBounds(timeStrings[0], 0, timeStrings[0].length(), bounds);
                if (timeStrings.length > 1) {
                    paint.setTypeface(itemAmPmTypeface);
                    // The am/pm part is measured at the smaller size derived from the time size,
                    // which leaves the paint at that size until it is reset below.
                    paint.setTextSize(Theme.getTextSizeForDate(fontSizeForTime));
                    w += paint.measureText(timeStrings[1]);
                }
                final float tmpBmpWidth = w + bmpPadding * 2
                        + bgrDrawablePadding.left + bgrDrawablePadding.right + theme.backgroundThemecraftShapeCornerRadius,
                        tmpBmpHeight = bounds.height() * 2 + bmpPadding * 2
                                + bgrDrawablePadding.top + bgrDrawablePadding.bottom + theme.backgroundThemecraftShapeCornerRadius;
                if (tmpBmpWidth >= (bgrOK ? bmpMaxWidth * 0.75f : bmpMaxWidth)
                        || tmpBmpHeight >= (bgrOK ? bmpMaxHeight * 0.5f : bmpMaxHeight))
                    break;
                fontSizeForTime += 0.5f;
                paint.setTextSize(fontSizeForTime);
            }
            //-- Shrink the size until it fits.
            paint.setTextSize(fontSizeForTime);
            // Shrinks by 0.5 until both estimates are within their limits, stopping at 1 so an
            // impossible fit cannot loop forever; e.g. with a background and a 250px limit, the
            // width must be at most 187.5px and the height at most 125px.
            for (;;) {
                paint.setTypeface(itemTypeface);
                float w = paint.measureText(timeStrings[0]);
                paint.getTextBounds(timeStrings[0], 0, timeStrings[0].length(), bounds);
                if (timeStrings.length > 1) {
                    paint.setTypeface(itemAmPmTypeface);
                    paint.setTextSize(Theme.getTextSizeForDate(fontSizeForTime));
                    w += paint.measureText(timeStrings[1]);
                }
                final float tmpBmpWidth = w + bmpPadding * 2
                        + bgrDrawablePadding.left + bgrDrawablePadding.right + theme.backgroundThemecraftShapeCornerRadius,
                        tmpBmpHeight = bounds.height() * 2 + bmpPadding * 2
                                + bgrDrawablePadding.top + bgrDrawablePadding.bottom + theme.backgroundThemecraftShapeCornerRadius;
                if ((tmpBmpWidth <= (bgrOK ? bmpMaxWidth * 0.75f : bmpMaxWidth)
                        && tmpBmpHeight <= (bgrOK ? bmpMaxHeight * 0.5f : bmpMaxHeight))
                        || fontSizeForTime <= 1f)
                    break;
                fontSizeForTime -= 0.5f;
                paint.setTextSize(fontSizeForTime);
            }
            //-- And finally, add up the bitmap width and height of the time part.
            paint.setTypeface(itemTypeface);
            // Time typeface and size are restored before measuring, since the shrinking loop may
            // end at the am/pm size.
            paint.setTextSize(fontSizeForTime);
            float timePartTyThanhCs0Height;
            paint.getTextBounds(timeStrings[0], 0, timeStrings[0].length(), bounds);
            bmpWidth += paint.measureText(timeStrings[0]);
            //-- Save timePart's height for later use.
            timePartTyThanhCs0Height = bounds.height();
            bmpHeight += bounds.height();
            //-- Hope to match the date's font size with time part.
            float fontSizeForDate = Theme.getTextSizeForDate(fontSizeForTime);
            String[] dateStrings = null;
            float[] dateTerms = null, datePartTyThanhCsHeights = null;
            DateFormat dateFormat = null;
            //-- Whether to highlight the day of month.
            final boolean highlightDay = DigitalClockAppWidgets.i.isHighlightDay(getContext(), appWidgetId);
            //-- If we should display "date" below "time" part, calculate the whole "date"'s height.
            //   Also, check if the date's width is greater than the time's one. If yes, resize the caption.
            if (DigitalClockAppWidgets.i.isDateShown(getContext(), appWidgetId)) {
                final int dateFormatIdx = DigitalClockAppWidgets.i.getDateFormatIndex(getContext());
                dateFormat = theme.dateFormats[dateFormatIdx >= 0
                        && dateFormatIdx < theme.dateFormats.length
                        ? dateFormatIdx
                        : 0];
                dateStrings = new String[dateFormat.patternParts.length];
                dateTerms = new float[dateStrings.length];
                datePartTyThanhCsHeights = new float[dateStrings.length];
                // Each pattern part is formatted and upper-cased on its own, so the day-of-month
                // part can get a different typeface from the rest.
                for (int i = 0; i < dateFormat.patternParts.length; ++i)
                    dateStrings[i] = new SimpleDateFormat(dateFormat.patternParts[i]).format(now)
                            .toUpperCase();
                //-- Calculate again, we may need resize.
                paint.setTextSize(fontSizeForDate);
                float datePartWidth;
                float dateStringHeight = 0;
                // Shrinks the date size until its width fits within the bitmap width computed so
                // far for the time part and the height stays under the limit; the height check
                // uses the bounds of the last part measured, while the bitmap later adds the
                // tallest part.
                for (; ; ) {
                    datePartWidth = 0;
                    for (int i = 0; i < dateStrings.length; ++i) {
                        // The highlight typeface is recreated with the highlight font's style, or
                        // a normal style when the bold fallback is used.
                        if (highlightDay && dateFormat.patternFields[i] == Calendar.DAY_OF_MONTH) {
                            paint.setTypeface(Typeface.create(
                                    itemDateHighlightDayTypeface,
                                    itemDateHighlightDayFont != null
                                            ? itemDateHighlightDayFont.toTypefaceStyle()
                                            : Typeface.NORMAL));
                        } else
                            paint.setTypeface(itemDateTypeface);
                        // Part widths are kept in dateTerms and reused when drawing, so the parts
                        // are placed next to each other.
                        datePartWidth += dateTerms[i] = paint.measureText(dateStrings[i]);
                        //-- Calculate whole date's width & height.
                        paint.getTextBounds(dateStrings[i], 0, dateStrings[i].length(), bounds);
                        datePartTyThanhCsHeights[i] = bounds.height();
                        dateStringHeight = Math.max(datePartTyThanhCsHeights[i], dateStringHeight);
                    }
                    //-- The date line takes 2.5 times its text height. Test against the time's width
                    //   and the max height.
                    final float tmpBmpWidth = datePartWidth + bmpPadding * 2
                            + bgrDrawablePadding.left + bgrDrawablePadding.right + theme.backgroundThemecraftShapeCornerRadius,
                            tmpBmpHeight = bmpHeight + bounds.height() * 2.5f
                                    + bgrDrawablePadding.top + bgrDrawablePadding.bottom + theme.backgroundThemecraftShapeCornerRadius;
                    if ((tmpBmpWidth <= bmpWidth && tmpBmpHeight <= bmpMaxHeight)
                            || fontSizeForDate <= 1f)
                        break;
                    // The size steps down by 0.5 per pass, with the same floor of 1 as the time
                    // loop.
                    paint.setTextSize(fontSizeForDate -= 0.5f);
                }
                //-- After deciding the date font size, add up the bitmap height with datePart's one.
                bmpHeight += dateStringHeight * 2.5f;
            } //-- End of enabling date part.

            //-- Attach the height and width of the additional items.
            bmpWidth += itemFont.paddingRight * fontSizeForTime;
            //-- Check the am/pm part if needed.
            float timeAmPmWidth = 0, timeAmPmHeight = 0;
            // The am/pm part uses the date size; its width is kept for right alignment, and half
            // of its height later moves the time baseline down.
            if (timeStrings.length > 1) {
                paint.setTypeface(itemAmPmTypeface);
                paint.setTextSize(fontSizeForDate);
                bmpWidth += timeAmPmWidth = paint.measureText(timeStrings[1]) + itemAmPmFont.paddingRight * fontSizeForDate;
                paint.getTextBounds(timeStrings[1], 0, timeStrings[1].length(), bounds);
                bmpHeight += timeAmPmHeight = bounds.height();
            }

            float backgroundLeft = 0, backgroundTop = 0;
            // Dividing by 0.75 and 0.5 makes the text fill the middle 75% of the width and 50% of
            // the height; e.g. 150x100 text becomes 200x200 with a left margin of 25 and a top
            // margin of 50.
            if (bgrOK) { //-- Need to show the background.
                bmpWidth /= 0.75f;
                bmpHeight /= 0.5f;
                //-- Calculate the default LEFT and TOP pos for the background.
                backgroundLeft = bmpWidth * 0.25f / 2;
                backgroundTop = bmpHeight * 0.5f / 2;
            }

            //-- Create the bitmap.
            Bitmap bmp = Bitmap.createBitmap((int) Math.ceil(bmpWidth), (int) Math.ceil(bmpHeight),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            //-- Draw the background.
            if (bgrOK) {
                if (bgrDrawable == null) {
                    if (bgrColor != 0) {
                        paint.setColor(bgrColor);
                        paint.setStyle(Paint.Style.FILL);
                        Path path = new Path();
                        RectF rectF = new RectF(0, 0, bmpWidth, bmpHeight);
                        // The themecraft shape is a rectangle whose four corners are cut out as
                        // squares with side equal to the corner radius, traced clockwise from the
                        // top-left.
                        if (theme.backgroundThemecraftShape) {
                            path.moveTo(0, theme.backgroundThemecraftShapeCornerRadius);
                            path.lineTo(theme.backgroundThemecraftShapeCornerRadius, theme.backgroundThemecraftShapeCornerRadius);
                            path.lineTo(theme.backgroundThemecraftShapeCornerRadius, 0);
                            path.lineTo(bmpWidth - theme.backgroundThemecraftShapeCornerRadius, 0);
                            path.lineTo(bmpWidth - theme.backgroundThemecraftShapeCornerRadius, theme.backgroundThemecraftShapeCornerRadius);
                            path.lineTo(bmpWidth, theme.backgroundThemecraftShapeCornerRadius);

                            path.lineTo(bmpWidth, bmpHeight - theme.backgroundThemecraftShapeCornerRadius);
                            path.lineTo(bmpWidth - theme.backgroundThemecraftShapeCornerRadius, bmpHeight - theme.backgroundThemecraftShapeCornerRadius);
                            path.lineTo(bmpWidth - theme.backgroundThemecraftShapeCornerRadius, bmpHeight);
                            path.lineTo(theme.backgroundThemecraftShapeCornerRadius, bmpHeight);
                            path.lineTo(theme.backgroundThemecraftShapeCornerRadius, bmpHeight - theme.backgroundThemecraftShapeCornerRadius);
                            path.lineTo(0, bmpHeight - theme.backgroundThemecraftShapeCornerRadius);

                            path.close();
                        } else {
                            // Rounded corners scale with the width: 3.53% of it, about 7px for a
                            // 200px bitmap.
                            final float cornerRadius = bmpWidth * 0.0353f;
                            path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
                        }
                        canvas.drawPath(path, paint);
                        // The shadow color covers the top or bottom half; any other gravity value
                        // leaves rectF covering the whole bitmap.
                        if (theme.backgroundShadowColor != 0) {
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(theme.backgroundShadowColor);
                            switch (theme.backgroundShadowColorVerticalGravity) {
                                case 0: //-- Top half.
                                    rectF.set(0, 0, bmpWidth, bmpHeight / 2f);
                                    break;
                                case 1: //-- Bottom half.
                                    rectF.set(0, bmpHeight / 2f, bmpWidth, bmpHeight);
                                    break;
                            }
                            // For the cut-corner shape, drawing is clipped to both the shape and
                            // the half rectangle, so the shadow keeps the cut corners;
                            // save/restore removes the clip afterwards.
                            if (theme.backgroundThemecraftShape) {
                                canvas.save();
                                canvas.clipPath(path);
                                canvas.clipRect(rectF);
                                canvas.drawColor(theme.backgroundShadowColor);
                                canvas.restore();
                            } else {
                                //-- Restore for the default shape.
                                path.reset();
                                final float cornerRadius = bmpWidth * 0.0353f;
                                path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
                                canvas.drawPath(path, paint);
                            }
                        }
                    }
                } else {
                    // The drawable bounds truncate the float size, while the bitmap size was
                    // rounded up.
                    bgrDrawable.setBounds(0, 0, (int) bmpWidth, (int) bmpHeight);
                    bgrDrawable.draw(canvas);
                }
            }

            //-- Draw the text in FOREGROUND color.
            int color = DigitalClockAppWidgets.i.getTextColor(getContext(), appWidgetId);
            paint.setColor(color != Color.TRANSPARENT
                    ? color
                    : theme.colorScheme.color);

            //-- 1st: timePart.
            paint.setTypeface(itemTypeface);
            paint.setTextSize(fontSizeForTime);
            paint.setTextAlign(Paint.Align.LEFT);
            // The time baseline sits below the padding and background margin by the time text
            // height, moved by the font's dy offset and by half the am/pm height; the x position
            // is moved by the font's dx, both scaled by the time size.
            float tmpX = bmpPadding + backgroundLeft + itemFont.dx * fontSizeForTime,
                    tmpY = bmpPadding + backgroundTop + timePartTyThanhCs0Height +
                            itemFont.dy * fontSizeForTime + timeAmPmHeight / 2;
            canvas.drawText(timeStrings[0], tmpX, tmpY, paint);
            //-- Draw the am/pm part, if any, after timePart.
            paint.setTextSize(fontSizeForDate);
            if (timeStrings.length > 1) {
                // The am/pm part is right-aligned against the padding and background margin, and
                // its baseline swaps the time font's dy offset for the am/pm font's.
                tmpX = bmpWidth - timeAmPmWidth - bmpPadding - backgroundLeft +
                        itemAmPmFont.dx * fontSizeForDate;
                tmpY = tmpY - itemFont.dy * fontSizeForTime +
                        itemAmPmFont.dy * fontSizeForDate;
                paint.setTypeface(itemAmPmTypeface);
                canvas.drawText(timeStrings[1], tmpX, tmpY, paint);
            }

            //-- Draw the date part, centered horizontally.
            if (dateStrings != null) {
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(fontSizeForDate);
                float datePartWidth = 0;
                for (float w : dateTerms)
                    datePartWidth += w;

                // The date line is centered using the total of the part widths measured at the
                // final date size.
                tmpX = (bmpWidth - datePartWidth) / 2 + itemFont.dx * fontSizeForDate;
                for (int i = 0; i < dateStrings.length; ++i) {
                    final Font fontToUse;
                    if (highlightDay && dateFormat.patternFields[i] == Calendar.DAY_OF_MONTH) {
                        paint.setTypeface(Typeface.create(itemDateHighlightDayTypeface,
                                itemDateHighlightDayFont != null
                                        ? itemDateHighlightDayFont.toTypefaceStyle()
                                        : Typeface.NORMAL));
                        if (itemDateHighlightDayFont != null)
                            fontToUse = itemDateHighlightDayFont;
                        else
                            fontToUse = itemDateFont;
                    } else {
                        paint.setTypeface(itemDateTypeface);
                        fontToUse = itemDateFont;
                    }
                    // Each part's baseline is measured up from the bottom by padding, the
                    // background margin (equal to the top margin) and half the part's own height,
                    // then moved by its font's dy offset.
                    tmpY = bmpHeight - bmpPadding - backgroundTop -
                            datePartTyThanhCsHeights[i] / 2 + fontToUse.dy * fontSizeForDate;
                    canvas.drawText(dateStrings[i], tmpX, tmpY, paint);
                    // The next part starts where this one ends, using the width measured during
                    // fitting.
                    tmpX += dateTerms[i];
                }
            }

            //-- Done. Return the value.
            return bmp;
        }

    }

}
