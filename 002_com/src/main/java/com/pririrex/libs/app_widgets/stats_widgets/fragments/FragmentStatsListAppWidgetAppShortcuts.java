/*
 * Lets the user edit the app shortcuts stored for one app widget, grouped into tabs, through a
 * list that reads from and writes to AppShortcutsProvider. Two cursor loaders feed the screen: the
 * groups loader rebuilds one tab per group row, and choosing a tab stores its group_id and
 * restarts the shortcuts loader, which is filtered by widget and group. Add, re-pick, rename,
 * remove and clear actions open Fad7 dialogs whose results come back as Messages to one Messenger.
 * That Messenger builds a ContentProviderOperation and schedules it with CPOExecutor, passing a
 * PendingIntent that refreshes the widget. Theme changes reach the adapter through a local
 * broadcast.
 */
package com.pririrex.libs.app_widgets.stats_widgets.fragments;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import android.support.design.widget.TabLayout;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.R;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.fragments.FragmentTextInput;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.workers.UpdateAllWidgetsWorker;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.widgets.LoadingView;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.SimpleContract;

public class FragmentStatsListAppWidgetAppShortcuts extends BaseFragmentAppWidgetSettings
        implements LoaderManager.LoaderCallbacks<Cursor>, MessengerProvider<Fad7> {

    /**
     * Used as the log tag when a picked activity cannot be resolved.
     */
    private static final String CLASSNAME
            = FragmentStatsListAppWidgetAppShortcuts.class.getName();

    /**
     * Broadcast action: set adapter's theme.
     */
    public static final String ACTION_SET_ADAPTER_THEME =
            FragmentStatsListAppWidgetAppShortcuts.class.getName() + ".SET_ADAPTER_THEME";

    /**
     * Key of the LibSettings.AppWidgets.Theme parcelable in ACTION_SET_ADAPTER_THEME broadcasts;
     * the receiver reads it back with getParcelableExtra.
     */
    public static final String EXTRA_THEME = FragmentStatsListAppWidgetAppShortcuts.class.getName() + ".THEME";

    /**
     * Key of a shortcut row's _id. It is stored in this fragment's own arguments before an
     * activity is re-picked, and in the FragmentTextInput arguments before a rename.
     */
    private static final String EXTRA_APP_SHORTCUT_ID =
            FragmentStatsListAppWidgetAppShortcuts.class.getName() + ".APP_SHORTCUT_ID";

    /**
     * Key of the selected group id, put into the rename-group dialog's arguments so the result
     * message can say which group to update.
     */
    private static final String EXTRA_APP_SHORTCUT_GROUP_ID =
            FragmentStatsListAppWidgetAppShortcuts.class.getName() + ".APP_SHORTCUT_GROUP_ID";
    /**
     * Task: to pick an activity to add new shortcut.
     */

    private static final int TASK_PICK_ACTIVITY_TO_ADD_NEW_SHORTCUT = 0;

    /**
     * Task: to pick an activity for the selected shortcut.
     */
    private static final int TASK_PICK_ACTIVITY_TO_UPDATE_EXISTING_SHORTCUT = 1;

    /**
     * Value 0. The plain Fad7 branch uses it as the "yes" answer to the clear confirmation, and
     * both activity-picker tasks accept only this what value, so a result is told apart by sender
     * type as well as by what.
     */
    private static final int MSG_CLEAR_ALL_APP_SHORTCUTS = 0;

    /**
     * Positive-button code of the shortcut rename dialog opened from a list item.
     */
    private static final int MSG_SET_APP_SHORTCUT_DISPLAY_NAME = 1;

    /**
     * Positive-button code of the group rename dialog opened from the options menu.
     */
    private static final int MSG_SET_APP_SHORTCUT_GROUP_TITLE = 2;

    /**
     * Every dialog gets this Messenger from getMessenger. The handler dispatches first on the type
     * of the sending Fad7 (activity picker, text input, anything else), then on its task id or
     * msg.what. The no-argument Handler binds to the Looper of the thread that constructs the
     * fragment.
     */
    private final Messenger mFad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null obj fails both instanceof checks and drops into the last branch.
            final Fad7 fad7 = (Fad7) msg.obj;

            if (fad7 instanceof FragmentActivityPicker) {
                switch (fad7.getTaskId()) {
                    case TASK_PICK_ACTIVITY_TO_ADD_NEW_SHORTCUT: {
                        // Any other what value leaves the data unchanged.
                        if (msg.what != MSG_CLEAR_ALL_APP_SHORTCUTS) return;

                        // Opens the non-cancelable loading dialog. Each early return below
                        // dismisses it; otherwise it closes when a loader delivers or resets.
                        showProgress();

                        final int appWidgetId = getAppWidgetId();
                        // Without a widget id there is no row owner for the insert.
                        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                            hideProgress();
                            return;
                        }

                        // The component the user picked is read from the picker's own arguments.
                        final ComponentName componentName =
                                fad7.getArguments()
                                        .getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME);

                        // The label shown for the new shortcut is the activity's label as
                        // PackageManager loads it. If the activity no longer resolves, the insert
                        // is abandoned.
                        final CharSequence shortcutDisplayName;
                        try {
                            shortcutDisplayName = getActivity().getPackageManager()
                                    .getActivityInfo(componentName, 0)
                                    .loadLabel(getActivity().getPackageManager());

                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(CLASSNAME, e.getMessage(), e);
                            hideProgress();
                            return;
                        }

                        // The row is inserted with mSelectedGroupId, so the new shortcut lands in
                        // the tab being viewed.
                        final Uri contentUri = SimpleContract.getContentUri(getActivity(),
                                AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class);
                        ContentProviderOperation cpo =
                                ContentProviderOperation.newInsert(contentUri)
                                        .withValue("app_widget_id",
                                                appWidgetId)
                                        .withValue("group_id", mSelectedGroupId)
                                        .withValue("activity_class_name",
                                                componentName.getClassName())
                                        .withValue("package_name",
                                                componentName.getPackageName())
                                        .withValue("display_name",
                                                shortcutDisplayName)
                                        .build();
                        // pendingUpdater returns null when no known provider class owns this
                        // widget id. The write is scheduled either way.
                        new CPOExecutor.Builder(getActivity())
                                .authority(contentUri.getAuthority())
                                .addOperation(cpo)
                                .pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
                                .schedule();

                        // The 500 ms delay gives the shortcuts loader time to deliver the new
                        // list. getItemCount is read when the Runnable runs: with 3 rows it
                        // scrolls to position 2, and with 0 rows it does nothing.
                        mRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final int index = mAdapter.getItemCount();
                                if (index > 0)
                                    mRecyclerView.smoothScrollToPosition(index - 1);
                            }
                        }, 500);
                        break;
                    }

                    case TASK_PICK_ACTIVITY_TO_UPDATE_EXISTING_SHORTCUT: {
                        if (msg.what != MSG_CLEAR_ALL_APP_SHORTCUTS) return;

                        // The id was put into this fragment's arguments by the list item's
                        // pick-activity action; -1 means none was stored.
                        final long shortcutId =
                                getArguments().getLong(EXTRA_APP_SHORTCUT_ID, -1);

                        if (shortcutId == -1) return;

                        final ComponentName componentName =
                                fad7.getArguments()
                                        .getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME);
                        final CharSequence shortcutDisplayName;
                        try {
                            shortcutDisplayName = getActivity().getPackageManager()
                                    .getActivityInfo(componentName, 0)
                                    .loadLabel(getActivity().getPackageManager());
                        } catch (PackageManager.NameNotFoundException e) {
                            // No progress dialog is open in this case, so it returns without
                            // hideProgress.
                            Log.e(CLASSNAME, e.getMessage(), e);
                            return;
                        }

                        // The item URI addresses one row by _id. Only the activity and label
                        // columns change; the widget and group of the shortcut stay as they were.
                        final Uri shortcutUri =
                                SimpleContract.getContentItemUri(getActivity(),
                                        AppShortcutsProvider.class,
                                        AppShortcutsProvider.AppShortcuts.class,
                                        shortcutId);
                        ContentProviderOperation cpo =
                                ContentProviderOperation.newUpdate(shortcutUri)
                                        .withValue("activity_class_name",
                                                componentName.getClassName())
                                        .withValue("package_name",
                                                componentName.getPackageName())
                                        .withValue("display_name",
                                                shortcutDisplayName)
                                        .build();
                        new CPOExecutor.Builder(getActivity())
                                .authority(shortcutUri.getAuthority())
                                .addOperation(cpo)
                                .pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
                                .schedule();
                        break;
                    }
                }
            } else if (fad7 instanceof FragmentTextInput) {
                switch (msg.what) {
                    case MSG_SET_APP_SHORTCUT_DISPLAY_NAME: {
                        // The first value of the text input is the new name. The shortcut id came
                        // with the dialog's arguments and defaults to 0 if it is absent.
                        final CharSequence newDisplayName = fad7.getCharSequenceValue(0);
                        final long shortcutId =
                                fad7.getArguments().getLong(EXTRA_APP_SHORTCUT_ID);
                        final Uri shortcutUri =
                                SimpleContract.getContentItemUri(getActivity(),
                                        AppShortcutsProvider.class,
                                        AppShortcutsProvider.AppShortcuts.class,
                                        shortcutId);
                        ContentProviderOperation cpo =
                                ContentProviderOperation.newUpdate(shortcutUri)
                                        .withValue("display_name",
                                                newDisplayName)
                                        .build();
                        new CPOExecutor
                                .Builder(getActivity())
                                .authority(shortcutUri.getAuthority())
                                .addOperation(cpo)
                                .pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
                                .schedule();
                        break;
                    }
                    case MSG_SET_APP_SHORTCUT_GROUP_TITLE: {
                        final CharSequence newGroupTitle = fad7.getCharSequenceValue(0);
                        // getInt defaults to 0 when the dialog's arguments carry no group id.
                        final int appShortcutGroupId = fad7.getArguments()
                                .getInt(EXTRA_APP_SHORTCUT_GROUP_ID);

                        final Uri groupUri = SimpleContract.getContentUri(getActivity(),
                                AppShortcutsProvider.class, AppShortcutsProvider
                                        .AppShortcutGroups.class);
                        // Groups are matched by selection, not by item URI. For example, widget 7
                        // and group 2 give "app_widget_id=7 AND group_id=2", so only that widget's
                        // group gets the new title.
                        ContentProviderOperation cpo =
                                ContentProviderOperation.newUpdate(groupUri)
                                        .withSelection("app_widget_id=" + getAppWidgetId() +
                                                        " AND group_id=" + appShortcutGroupId,
                                                null)
                                        .withValue("group_title",
                                                newGroupTitle)
                                        .build();
                        new CPOExecutor.Builder(getActivity())
                                .authority(groupUri.getAuthority())
                                .addOperation(cpo)
                                .pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
                                .schedule();
                        break;
                    }
                }
            } else {
                // This branch receives the clear-all confirmation, whose "yes" button sends what
                // 0.
                if (msg.what != MSG_CLEAR_ALL_APP_SHORTCUTS) return;

                final Uri contentUri = SimpleContract.getContentUri(getActivity(),
                        AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class);
                // Deletes every shortcut of this widget in the selected group; rows in other
                // groups are kept. The group id is bound as a selection argument, while the widget
                // id is concatenated into the text.
                ContentProviderOperation cpo =
                        ContentProviderOperation.newDelete(contentUri)
                                .withSelection("app_widget_id = " + getAppWidgetId() + " AND group_id = ?",
                                        new String[]{String.valueOf(mSelectedGroupId)})
                                .build();
                new CPOExecutor.Builder(getActivity())
                        .authority(contentUri.getAuthority())
                        .addOperation(cpo)
                        .pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
                        .schedule();
            }
        }
    });

    /**
     * Replaces the groups cursor and closes the one it held. It then invalidates the options menu
     * so the rename-group item's visibility is recomputed, and rebuilds the tabs from the new
     * rows.
     */
    private void changeCursorAppShortcutGroups(Cursor newCursor) {
        if (mCursorAppShortcutGroups != null) {
            mCursorAppShortcutGroups.close();
        }
        mCursorAppShortcutGroups = newCursor;
        getActivity().supportInvalidateOptionsMenu();

        if (mCursorAppShortcutGroups != null
                && !mCursorAppShortcutGroups.isClosed()
                && mCursorAppShortcutGroups.getCount() > 0
                && mCursorAppShortcutGroups.moveToFirst()) {
            // Tabs are rebuilt from scratch on each delivery, in cursor order. Tab position N
            // therefore maps to cursor row N, which the tab listener relies on.
            mTabLayoutAppShortcutGroups.removeAllTabs();
            do {
                final int groupId =
                        mCursorAppShortcutGroups.getInt(mCursorAppShortcutGroups
                                .getColumnIndex("group_id"));

                final String groupTitle =
                        mCursorAppShortcutGroups.getString(mCursorAppShortcutGroups
                                .getColumnIndex("group_title"));

                // The tab whose group_id equals mSelectedGroupId is added as selected, so the
                // current group stays highlighted after a reload.
                mTabLayoutAppShortcutGroups.addTab(
                        mTabLayoutAppShortcutGroups.newTab().setText(groupTitle), groupId == mSelectedGroupId);

            } while (mCursorAppShortcutGroups.moveToNext());

            mTabLayoutAppShortcutGroups.setVisibility(View.VISIBLE);
        } else {
            // No group rows, or a null or closed cursor, hides the tab strip.
            mTabLayoutAppShortcutGroups.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call when no dialog is open. The field is set to null so a later call does nothing.
     */
    private void hideProgress() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }

    /**
     * Asks user to pick an activity for the specified shortcut.
     *
     */
    private void letUserPickActivity(int whatTask) {
        // whatTask becomes the picker's task id; the handler reads it back with getTaskId to
        // choose between insert and update.
        new FragmentActivityPicker(this, whatTask).show(getFragmentManager());
    }

    /**
     * @param appWidgetId ID of the application widget.
     * @return new instance of this class.
     */
    public static final FragmentStatsListAppWidgetAppShortcuts newInstance(int appWidgetId,
                                                                           boolean updateExistingAppWidget) {
        FragmentStatsListAppWidgetAppShortcuts result = new FragmentStatsListAppWidgetAppShortcuts();
        // The widget id and update flag are stored in the arguments Bundle; getAppWidgetId and the
        // rest of this class read the widget id from there.
        result.getArguments().putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        result.getArguments().putBoolean(BaseActivityAppWidgetSettings.EXTRA_UPDATE_EXISTING_APP_WIDGET, updateExistingAppWidget);
        return result;
    }

    private static PendingIntent pendingUpdater(Context context, int appWidgetId) {
        // Finds which of Constants.APP_WIDGET_PROVIDER_CLASSES owns this widget id. Without a
        // match there is no update intent to attach.
        final Class appWidgetClass =
                AppWidgetUtils.getAppWidgetClassById(context, Constants.APP_WIDGET_PROVIDER_CLASSES, appWidgetId);
        return appWidgetClass != null ? UpdateAllWidgetsWorker.buildPendingUpdate(context, appWidgetClass)
                : null;
    }

    /**
     * Sends a broadcast to change widget's theme.
     *
     * @param context a context.
     * @param theme   theme to set.
     */
    public static final void setAdapterTheme(Context context,
                                             LibSettings.AppWidgets.Theme theme) {
        // Sent through LocalBroadcastManager, so it reaches only receivers in this process, such
        // as the one this fragment registers in onActivityCreated.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(ACTION_SET_ADAPTER_THEME)
                        .putExtra(EXTRA_THEME, theme));
    }

    private void showProgress() {
        // Dismisses any earlier dialog first, so at most one loading dialog is referenced at a
        // time.
        hideProgress();
        final Context context = getContext();

        // setCancelable(false) keeps the back button from closing it; only hideProgress does.
        mLoadingDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.nw_commons__text__loading)
                .setCancelable(false)
                .setView(LayoutInflater.from(context).inflate(R.layout.nw_commons__fragment_activity_picker, null))
                .create();
        mLoadingDialog.show();
    }

    /**
     * Adapter for app shortcuts.
     */
    private class AppShortcutsAdapter extends RecyclerView.Adapter<AppShortcutsAdapter.ViewHolder> {

        /**
         * Supplies the text color of each display name. Replaced through changeAppWidgetTheme.
         */
        private LibSettings.AppWidgets.Theme mAppWidgetTheme;

        /**
         * The adapter owns this cursor and closes it when it is replaced.
         */
        private Cursor mCursor;

        /**
         * Caches the command toolbar, the clickable name area and the name text of one list row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final Toolbar toolbarCommands;

            public final View viewGroupAppDisplayName;

            public final TextView textAppDisplayName;

            public ViewHolder(View itemView) {
                super(itemView);
                toolbarCommands = (Toolbar) itemView.findViewById(com.pririrex.libs.app_widgets.stats_widgets.R.id
                        .nw__stats_widgets__toolbar_commands);
                viewGroupAppDisplayName = itemView.findViewById(com.pririrex.libs.app_widgets.stats_widgets.R.id
                        .nw__stats_widgets__view_group_app_display_name);
                textAppDisplayName = (TextView) itemView.findViewById(com.pririrex.libs.app_widgets.stats_widgets.R.id
                        .nw__stats_widgets__text_app_display_name);
            }
        }

        public AppShortcutsAdapter(LibSettings.AppWidgets.Theme appWidgetTheme) {
            mAppWidgetTheme = appWidgetTheme;
        }

        public LibSettings.AppWidgets.Theme getAppWidgetTheme() {
            return mAppWidgetTheme;
        }

        public void changeAppWidgetTheme(LibSettings.AppWidgets.Theme newTheme) {
            // Compared by identity; passing the same instance skips a full rebind.
            if (mAppWidgetTheme == newTheme) return;

            mAppWidgetTheme = newTheme;
            notifyDataSetChanged();
        }

        /**
         * The old cursor is closed before the swap, then every row is rebound from the new one. A
         * null cursor empties the list.
         */
        public synchronized void changeCursor(Cursor newCursor) {
            if (mCursor != null)
                mCursor.close();

            mCursor = newCursor;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Zero before the first load or after a reset, so the RecyclerView shows no rows.
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Rows past the cursor's end are left unbound.
            if (!mCursor.moveToPosition(position)) return;

            // The toolbar title comes from activity_display_name, while the editable text below
            // comes from display_name.
            final String activityDisplayName =
                    mCursor.getString(mCursor
                            .getColumnIndex("activity_display_name"));
            final String displayName =
                    mCursor.getString(mCursor.getColumnIndex("display_name"));

            holder.toolbarCommands.setTitle(activityDisplayName);

            // Recycled holders keep their menu, so the menu is inflated only once per holder;
            // inflating on every bind would duplicate the items.
            if (holder.toolbarCommands.getMenu().size() == 0)
                holder.toolbarCommands.inflateMenu(com.pririrex.libs.app_widgets.stats_widgets.R.menu.nw__stats_widgets__fragment_stats_list_app_widget_app_shortcuts__toolbar_app_shortcut_cmds);

            // Re-set on each bind. The position is taken from getAdapterPosition at click time,
            // and the cursor is moved again because binding other rows shifts it. A failed move
            // still consumes the click.
            holder.toolbarCommands.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (!mCursor.moveToPosition(holder.getAdapterPosition())) return true;

                    final long shortcutId =
                            mCursor.getLong(mCursor.getColumnIndex("_id"));

                    if (item.getItemId() == com.pririrex.libs.app_widgets.stats_widgets.R.id.nw__stats_widgets__action_pick_activity) {
                        // The picker's result does not carry the shortcut, so the id is parked in
                        // this fragment's arguments for the handler to read back.
                        getArguments().putLong(EXTRA_APP_SHORTCUT_ID, shortcutId);
                        letUserPickActivity(TASK_PICK_ACTIVITY_TO_UPDATE_EXISTING_SHORTCUT);
                        return true;
                    } else if (item.getItemId() == com.pririrex.libs.app_widgets.stats_widgets.R.id.nw__stats_widgets__action_remove) {
                        // Removal deletes the single row by item URI with no confirmation dialog.
                        final Uri shortcutUri =
                                SimpleContract.getContentItemUri(getActivity(),
                                        AppShortcutsProvider.class,
                                        AppShortcutsProvider.AppShortcuts.class,
                                        shortcutId);
                        ContentProviderOperation cpo =
                                ContentProviderOperation.newDelete(shortcutUri).build();
                        new CPOExecutor.Builder(getActivity())
                                .authority(shortcutUri.getAuthority())
                                .addOperation(cpo)
                                .pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
                                .schedule();
                        return true;
                    } else return false;
                }
            });

            holder.textAppDisplayName.setText(displayName);
            // Recomputed on every bind, which is why changeAppWidgetTheme calls
            // notifyDataSetChanged.
            holder.textAppDisplayName.setTextColor(mAppWidgetTheme.colorScheme.color);
            holder.viewGroupAppDisplayName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is prefilled with displayName as captured at bind time; the row
                    // id is read fresh from the cursor.
                    if (!mCursor.moveToPosition(holder.getAdapterPosition())) return;

                    final long shortcutId =
                            mCursor.getLong(mCursor.getColumnIndex("_id"));

                    FragmentTextInput fragmentTextInput =
                            FragmentTextInput.newInstance(FragmentStatsListAppWidgetAppShortcuts.this,
                                    displayName);
                    fragmentTextInput
                            .setHint(com.pririrex.libs.app_widgets.stats_widgets.R.string.nw__stats_widgets__hint__display_name)
                            .setPositiveButton(android.R.string.ok,
                                    Message.obtain(null, MSG_SET_APP_SHORTCUT_DISPLAY_NAME));
                    // The id travels in the dialog's arguments and comes back with the
                    // MSG_SET_APP_SHORTCUT_DISPLAY_NAME message.
                    fragmentTextInput.getArguments()
                            .putLong(FragmentStatsListAppWidgetAppShortcuts.EXTRA_APP_SHORTCUT_ID, shortcutId);
                    fragmentTextInput.show(getFragmentManager());
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches item views itself.
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(com.pririrex.libs.app_widgets.stats_widgets.R.layout.nw__stats_widgets__stats_list_app_widget_settings__list_item_app_shortcut,
                            parent,
                            false)
            );
        }
    }

    /**
     * {@link Loader} ID of the cursor of all shortcuts.
     */
    private final int mIdLoaderAppShortcuts = Ids.newUid();

    /**
     * {@link Loader} ID of the cursor of all shortcut groups.
     */
    private final int mIdLoaderAppShortcutGroups = Ids.newUid();

    /**
     * Registered in onActivityCreated and unregistered in onDestroy. It forwards the broadcast
     * theme to the adapter.
     */
    private final BroadcastReceiver mInternalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SET_ADAPTER_THEME.equals(intent.getAction())) {
                final LibSettings.AppWidgets.Theme theme =
                        intent.getParcelableExtra(EXTRA_THEME);
                mAdapter.changeAppWidgetTheme(theme);
            }
        }
    };

    private RecyclerView mRecyclerView;

    private AppShortcutsAdapter mAdapter;

    /**
     * Null whenever no loading dialog is showing.
     */
    private AlertDialog mLoadingDialog;

    private TabLayout mTabLayoutAppShortcutGroups;

    /**
     * Source of the tab titles and group ids. Owned here and closed by
     * changeCursorAppShortcutGroups.
     */
    private Cursor mCursorAppShortcutGroups;

    private LoadingView mLoadingView;

    /**
     * Starts at 0. The shortcuts loader's where clause, the insert and the clear-all delete all
     * use it.
     */
    private int mSelectedGroupId = 0;

    private final TabLayout.OnTabSelectedListener mTabLayoutAppShortcutGroupsOnTabSelectedListener
            = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Works because tabs are built in cursor order, so the tab position is also the cursor
            // row.
            mCursorAppShortcutGroups.moveToPosition(tab.getPosition());
            mSelectedGroupId =
                    mCursorAppShortcutGroups.getInt(
                            mCursorAppShortcutGroups
                                    .getColumnIndex("group_id"));
            // restartLoader, unlike initLoader, discards the existing loader, so onCreateLoader
            // builds a query with the new group id.
            getLoaderManager().restartLoader(mIdLoaderAppShortcuts, null,
                    FragmentStatsListAppWidgetAppShortcuts.this);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    public FragmentStatsListAppWidgetAppShortcuts() {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would never be called.
        setHasOptionsMenu(true);
    }

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // The same Messenger serves every dialog; the handler tells them apart by type and task
        // id.
        return mFad7Messenger;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver is registered before the loaders start. initLoader reuses an existing
        // loader with the same id, so a recreated activity does not rerun the queries.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mInternalBroadcastReceiver,
                new IntentFilter(ACTION_SET_ADAPTER_THEME));
        // The shortcuts loader first runs with group 0, before any tab has been selected.
        getLoaderManager().initLoader(mIdLoaderAppShortcuts, null, this);
        getLoaderManager().initLoader(mIdLoaderAppShortcutGroups, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == mIdLoaderAppShortcuts) {
            // The loading view shows a progress bar until onLoadFinished hides it or shows the
            // empty text.
            mLoadingView.showProgressBar();
            // For example, widget 12 with group 3 gives "app_widget_id=12 AND group_id=3".
            final String whereClause =
                    "app_widget_id=" + getAppWidgetId() + " AND group_id=" + mSelectedGroupId;
            return new CursorLoader(getActivity(),
                    SimpleContract.getContentUri(getActivity(),
                            AppShortcutsProvider.class,
                            AppShortcutsProvider.AppShortcuts.class),
                    null,
                    whereClause,
                    null,
                    null);
        } else if (id == mIdLoaderAppShortcutGroups) {
            // Loads every group of this widget, in whatever order the provider returns.
            final String whereClause = "app_widget_id=" + getAppWidgetId();
            return new CursorLoader(getActivity(),
                    SimpleContract.getContentUri(getActivity(),
                            AppShortcutsProvider.class,
                            AppShortcutsProvider.AppShortcutGroups.class),
                    null,
                    whereClause,
                    null,
                    null);
        }

        // Reached only for ids that belong to neither loader.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.pririrex.libs.app_widgets.stats_widgets.R.menu.nw__stats_widgets__fragment_stats_list_app_widget_app_shortcuts,
                menu);

        MenuItem itemRenameGroup = menu.findItem(com.pririrex.libs.app_widgets.stats_widgets.R.id
                .nw__stats_widgets__action_rename_group);
        // Rename-group is shown only when at least one group row exists.
        // changeCursorAppShortcutGroups invalidates the menu so this line runs again.
        itemRenameGroup.setVisible(mCursorAppShortcutGroups != null && mCursorAppShortcutGroups.getCount() > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The three view references below are used by the loader callbacks, the tab listener and
        // onViewCreated.
        View v = inflater.inflate(com.pririrex.libs.app_widgets.stats_widgets.R.layout.nw__stats_widgets__fragment_stats_list_app_widget_app_shortcuts,
                container, false);
        mTabLayoutAppShortcutGroups = (TabLayout) v.findViewById(com.pririrex.libs.app_widgets.stats_widgets.R.id.nw__stats_widgets__tab_layout__app_shortcut_groups);
        mRecyclerView = (RecyclerView) v.findViewById(com.pririrex.libs.app_widgets.stats_widgets.R.id.nw__stats_widgets__recycler);
        mLoadingView = (LoadingView) v.findViewById(com.pririrex.libs.app_widgets.stats_widgets.R.id.fad7_f5f48ccd__widget__loading_view);

        return v;
    }

    @Override
    public void onDestroy() {
        // Unregisters the theme receiver and closes the groups cursor held by this fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mInternalBroadcastReceiver);
        changeCursorAppShortcutGroups(null);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Any load or reset closes a loading dialog left open by an add.
        hideProgress();
        if (loader.getId() == mIdLoaderAppShortcuts) {
            mAdapter.changeCursor(data);
            // An empty result replaces the list with the no-shortcuts text.
            if (mAdapter.getItemCount() > 0) {
                mLoadingView.hide();
            } else {
                mLoadingView.showTextView(com.pririrex.libs.app_widgets.stats_widgets.R.string.nw__stats_widgets__text__no_shortcuts);
            }
        } else if (loader.getId() == mIdLoaderAppShortcutGroups) {
            changeCursorAppShortcutGroups(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        hideProgress();
        if (loader.getId() == mIdLoaderAppShortcuts) {
            // Null empties the list and closes the adapter's previous cursor.
            mAdapter.changeCursor(null);
        } else if (loader.getId() == mIdLoaderAppShortcutGroups) {
            changeCursorAppShortcutGroups(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.pririrex.libs.app_widgets.stats_widgets.R.id.nw__stats_widgets__action_add) {
            letUserPickActivity(TASK_PICK_ACTIVITY_TO_ADD_NEW_SHORTCUT);
            return true;
        } else if (item.getItemId() == com.pririrex.libs.app_widgets.stats_widgets.R.id.nw__stats_widgets__action_rename_group) {
            // The dialog is prefilled with the selected tab's text, and the typed title comes back
            // as MSG_SET_APP_SHORTCUT_GROUP_TITLE.
            FragmentTextInput fragmentTextInput =
                    FragmentTextInput.newInstance(this,
                            mTabLayoutAppShortcutGroups.getTabAt(mTabLayoutAppShortcutGroups.getSelectedTabPosition())
                                    .getText());
            fragmentTextInput
                    .setHint(com.pririrex.libs.app_widgets.stats_widgets.R.string.nw__stats_widgets__text__group_name)
                    .setPositiveButton(android.R.string.ok,
                            Message.obtain(null, MSG_SET_APP_SHORTCUT_GROUP_TITLE));
            // Captured now, so the title goes to the group that was selected when the dialog
            // opened.
            fragmentTextInput.getArguments()
                    .putInt(EXTRA_APP_SHORTCUT_GROUP_ID, mSelectedGroupId);
            fragmentTextInput.show(getFragmentManager());
            return true;
        } else if (item.getItemId() == com.pririrex.libs.app_widgets.stats_widgets.R.id.nw__stats_widgets__action_clear) {
            // With nothing to clear, the click is consumed and no confirmation is shown.
            if (mAdapter.getItemCount() <= 0) {
                return true;
            }

            // A plain Fad7 rather than a picker or text input, so its "yes" result (what 0)
            // reaches the handler's last branch and deletes the group's shortcuts.
            new Fad7(this)
                    .setMessage(com.pririrex.libs.app_widgets.stats_widgets.R.string.nw__stats_widgets__msg__confirm_to_clear_all_shortcuts)
                    .setPositiveButton(android.R.string.yes, Message.obtain(null, MSG_CLEAR_ALL_APP_SHORTCUTS))
                    .setNegativeButton(android.R.string.no)
                    .show(getFragmentManager());

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final int appWidgetId = getAppWidgetId();
        // Loads the stored theme of this widget id, which becomes the adapter's starting colors.
        LibSettings.AppWidgets.Theme currentTheme = LibSettings.StatsListAppWidgets.i.getTheme(getActivity(), appWidgetId);

        // The tab listener is attached before any groups arrive, so the tabs built on the first
        // delivery already drive the shortcuts loader.
        mTabLayoutAppShortcutGroups.setOnTabSelectedListener(mTabLayoutAppShortcutGroupsOnTabSelectedListener);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Created here, before onActivityCreated starts the loaders, so mAdapter exists when the
        // first cursor or theme broadcast arrives.
        mAdapter = new AppShortcutsAdapter(currentTheme);
        mRecyclerView.setAdapter(mAdapter);
    }

}
