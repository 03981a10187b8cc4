/*
 * Supplies the rows of a stats-list app widget's collection view from a content provider.
 * onGetViewFactory reads the widget ID, a layout flag and a shortcut group ID from the binding
 * intent and passes them to a factory. The factory's onDataSetChanged closes any previous cursor
 * and queries the AppShortcutsProvider table for rows matching both the widget and the group.
 * getCount, getItemId and getViewAt then read that one shared cursor by position, and onDestroy
 * closes it. Each row shows a name and, when its package and activity class are both present,
 * carries a click extra naming that activity's component.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;

import bratania.android.simpleprovider.SimpleContract;

public class StatsListAppWidgetsRemoteViewsService extends RemoteViewsService {
    private static final String CLASSNAME = StatsListAppWidgetsRemoteViewsService.class.getName();

    /**
     * Extra keys are prefixed with the class name so they cannot clash with other extras on the
     * same intent.
     */
    public static final String EXTRA_IS_STATS_LIST_APP_WIDGET = CLASSNAME + ".IS_STATS_LIST_APP_WIDGET";
    public static final String EXTRA_APP_SHORTCUT_GROUP_ID = CLASSNAME + ".APP_SHORTCUT_GROUP_ID";

    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        // Missing extras fall back to widget ID 0, the stats-list layout and group 0; with ID 0
        // the query matches only rows stored under widget 0.
        return new StatsListAppWidgetRemoteViewsFactory(
                StatsListAppWidgetsRemoteViewsService.this, //context
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), //appWidgetId
                intent.getBooleanExtra(EXTRA_IS_STATS_LIST_APP_WIDGET, true), //isStatsListAppWidget
                intent.getIntExtra(EXTRA_APP_SHORTCUT_GROUP_ID, 0)); //appShortcutGroupId
    }

    public class StatsListAppWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        private final Context mContext;
        private final int mAppWidgetId;
        private final boolean mIsStatsListAppWidget;
        private final int mAppShortcutGroupId;
        /**
         * Null until the first onDataSetChanged, so every reader checks for null and treats it as
         * an empty list.
         */
        private Cursor mCursor;

        public StatsListAppWidgetRemoteViewsFactory(final Context context,
                                                    final int appWidgetId,
                                                    final boolean isStatsListAppWidget,
                                                    final int appShortcutGroupId) {
            mContext = context;
            mAppWidgetId = appWidgetId;
            mIsStatsListAppWidget = isStatsListAppWidget;
            mAppShortcutGroupId = appShortcutGroupId;
        }

        @Override
        public int getCount() {
            // Zero rows are reported while no query has run or the query returned null.
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Returns the row's _id, or -1 when there is no cursor or the position is past the
            // end; hasStableIds relies on these _id values.
            if (mCursor != null && mCursor.moveToPosition(position))
                return mCursor.getLong(mCursor.getColumnIndex("_id"));

            return -1;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(getPackageName(),
                    R.layout.nw__stats_widgets__stats_list_app_widget__list_item__loading_view);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            String displayName = null;
            String packageName = null;
            String activityClassName = null;
            if (mCursor != null && mCursor.moveToPosition(position)) {
                // Falls back to the activity's own display name when the stored custom name is
                // null or empty.
                displayName = mCursor.getString(mCursor.getColumnIndex("display_name"));
                if (TextUtils.isEmpty(displayName))
                    displayName = mCursor.getString(mCursor.getColumnIndex("activity_display_name"));
                packageName = mCursor.getString(mCursor.getColumnIndex("package_name"));
                activityClassName = mCursor.getString(mCursor.getColumnIndex("activity_class_name"));
            }

            // The theme is looked up per widget on every row, so a theme change shows up on the
            // next redraw.
            LibSettings.AppWidgets.Theme theme = LibSettings.StatsListAppWidgets.i.getTheme(StatsListAppWidgetsRemoteViewsService.this, mAppWidgetId);
            // The flag picks between the stats-list row layout and the alternative list-item
            // layout; both must contain the nw__stats_widgets__text_name view set below.
            RemoteViews rv = new RemoteViews(getPackageName(),
                    mIsStatsListAppWidget ? R.layout.nw__stats_widgets__stats_list_app_widget__list_item : R.layout.nw__stats_widgets__fo4_stats_app_widget__list_item);
            rv.setTextColor(R.id.nw__stats_widgets__text_name, theme.colorScheme.color);
            // If the row could not be read, the text is set to null and the row stays blank.
            rv.setTextViewText(R.id.nw__stats_widgets__text_name, displayName);

            // Without both names no fill-in intent is set, so tapping that row sends no component
            // extra.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityClassName)) {
                Intent fillInIntent = new Intent();
                // WidgetsActionService reads this ComponentName when it handles
                // ACTION_APP_WIDGET_LIST_CLICK and starts that activity.
                fillInIntent.putExtra(WidgetsActionService.EXTRA_ACTIVITY_COMPONENT_NAME, new ComponentName(packageName, activityClassName));
                rv.setOnClickFillInIntent(R.id.nw__stats_widgets__text_name, fillInIntent);
            }

            return rv;
        }

        @Override
        public int getViewTypeCount() {
            // Both row layouts count as one view type because a given widget uses only one of
            // them.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            Log.d(CLASSNAME, "onDataSetChanged()");

            // The previous cursor is closed before it is replaced, so each refresh leaves only one
            // open.
            if (mCursor != null)
                mCursor.close();
            final StringBuilder selection = new StringBuilder();
            // The IDs are ints, so plain concatenation is used; for widget 7 and group 2 the
            // selection reads app_widget_id=7 AND group_id=2.
            selection.append("app_widget_id").append("=").append(mAppWidgetId);
            selection.append(" AND ");
            selection.append("group_id").append("=").append(mAppShortcutGroupId);
            // A null projection and sort order return all columns in the provider's default order,
            // and the resolver may return a null cursor.
            mCursor = getContentResolver().query(
                    SimpleContract.getContentUri(StatsListAppWidgetsRemoteViewsService.this, //context
                            AppShortcutsProvider.class, //providerClass
                            AppShortcutsProvider.AppShortcuts.class), //tableClass
                    null, //projection
                    selection.toString(), //selection
                    null, //selectionArgs
                    null //sortOrder
            );
        }

        @Override
        public void onDestroy() {
            if (mCursor != null)
                mCursor.close();
        }
    }
}
