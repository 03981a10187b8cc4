/*
 * Lists the home-screen widgets bound to InventoryAppWidgetProvider as rows in a RecyclerView.
 * Each row is drawn with that widget's chosen theme layout, and its slots are filled with icons
 * read from a content provider. onCreate sets up the list, then fetches the widget ids from
 * AppWidgetManager and gives them to the adapter. Binding a row starts one CursorLoader per
 * widget. When that cursor arrives, the adapter turns its rows into an array of icon URIs indexed
 * by item order and redraws the list. The adapter keeps three maps keyed by widget id (loader id,
 * current cursor, parsed slots), and tapping a row opens the settings screen for that widget.
 */
package com.pririrex.libs.app_widgets.inventory.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.utils.LanguageUtils;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wls.ToastsService;

public class InventoryAppWidgetManagerActivity extends ActivityWithFragments {

    private static final String CLASSNAME = "com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetManagerActivity";

    private RecyclerView mRecyclerView;
    /**
     * Shown in place of the list when there are no widget ids.
     */
    private View mTextNoWidgets;
    private InventoryAppWidgetFragmentAdapter mInventoryAppWidgetFragmentAdapter;

    /**
     * Gets all inventory widget ids and pass them to the adapter.
     */
    private void updateInventoryAppWidgetFragmentAdapter() {
        // Only widgets of InventoryAppWidgetProvider are returned, so an empty result leaves the
        // adapter at zero items and shows the empty-state text.
        int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(
                new ComponentName(this, InventoryAppWidgetProvider.class));
        mInventoryAppWidgetFragmentAdapter.setAppWidgetIds(appWidgetIds);
        if (mInventoryAppWidgetFragmentAdapter.getItemCount() > 0) {
            mTextNoWidgets.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mTextNoWidgets.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from LanguageUtils, so every resource this
        // activity loads uses that language.
        super.attachBaseContext(LanguageUtils.updateLocale(newBase));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The builder is configured before super.onCreate, which sets the layout given here, so
        // the findViewById calls below can find the recycler and the empty text. The up arrow is
        // shown only when this activity is not the root of its task.
        assignIntentBuilder()
                .setUseToolbarAsActionBar()
                .setHomeAsUp(!isTaskRoot())
                .setPadding(ActivityWithFragments.Padding.ALL)
                .setLayoutId(R.layout.iaw_f26c9f3d__activity__inventory_app_widget_manager);

        super.onCreate(savedInstanceState);

        mRecyclerView = (RecyclerView) findViewById(R.id.iaw_f26c9f3d__recycler);
        mTextNoWidgets = findViewById(R.id.iaw_f26c9f3d__text__no_widgets);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passes the activity's support LoaderManager, so the per-widget loaders started during
        // binding follow the activity lifecycle.
        mInventoryAppWidgetFragmentAdapter = new InventoryAppWidgetFragmentAdapter(
                this, getSupportLoaderManager());
        mRecyclerView.setAdapter(mInventoryAppWidgetFragmentAdapter);

        updateInventoryAppWidgetFragmentAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.iaw_f26c9f3d__activity__inventory_app_widget_manager,
                menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.iaw_f26c9f3d__action__refresh) {
            // Re-reads the widget ids. Loaders already started are kept because the adapter's
            // loader map is never cleared.
            updateInventoryAppWidgetFragmentAdapter();
            ToastsService.toastShort(getContext(), R.string.iaw_f26c9f3d__refreshed);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class InventoryAppWidgetFragmentAdapter extends
            RecyclerView.Adapter<InventoryAppWidgetFragmentAdapter.ViewHolder> implements
            LoaderManager.LoaderCallbacks<Cursor> {

        private final Context mContext;
        private final LoaderManager mLoaderManager;
        /**
         * Indexed by a widget's stored theme index, which is also the row's view type.
         */
        private final InventoryAppWidgetTheme[] mThemes;
        private int[] mAppWidgetIds;
        /**
         * Maps widget id to loader id. An entry is added on a widget's first bind and is never
         * removed, so each widget gets a single loader id.
         */
        private final SparseIntArray mMapAppWidgetIdsLoaderIds = new SparseIntArray();
        /**
         * Holds the latest cursor delivered for each widget. A cursor is closed here once it is
         * replaced.
         */
        private final SparseArray<Cursor> mMapAppWidgetIdsCursors = new SparseArray<>();
        /**
         * Holds the parsed icon URIs for each widget, where array index equals the row's
         * item_order.
         */
        private final SparseArray<Uri[]> mMapAppWidgetIdsSlots = new SparseArray<>();

        public InventoryAppWidgetFragmentAdapter(@NonNull final Context context,
                                                 @NonNull final LoaderManager loaderManager) {
            mContext = context;
            mLoaderManager = loaderManager;
            mThemes = InventoryAppWidgetTheme.getThemes(mContext);
            // Item ids are the widget ids, which let RecyclerView match rows across
            // notifyDataSetChanged calls.
            setHasStableIds(true);
        }

        private void changeCursor(int loaderId, Cursor cursor) {
            // Finds the widget by a reverse lookup on the loader id; the mapping exists because
            // onBindViewHolder stores it before calling initLoader.
            final int appWidgetId = mMapAppWidgetIdsLoaderIds.
                    keyAt(mMapAppWidgetIdsLoaderIds.indexOfValue(loaderId));
            Cursor oldCursor = mMapAppWidgetIdsCursors.get(appWidgetId);
            // The new cursor is stored before the old one is closed, so the map never holds a
            // closed cursor.
            mMapAppWidgetIdsCursors.put(appWidgetId, cursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
            // Slots are cleared first, so a null or empty cursor leaves the row with no icons.
            mMapAppWidgetIdsSlots.delete(appWidgetId);
            if (cursor != null && cursor.moveToFirst()) {
                int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(mContext, appWidgetId);
                // An out-of-range stored index falls back to theme 0, using the same rule as
                // getItemViewType, so the slot count matches the row's holder.
                if (themeIndex < 0 || themeIndex >= mThemes.length) {
                    themeIndex = 0;
                }

                final Uri[] slots = new Uri[mThemes[themeIndex].slots.length];
                int columnIcon = cursor.getColumnIndex("icon_uri");
                int columnItemOrder = cursor.getColumnIndex("item_order");
                do {
                    final String iconUri = cursor.getString(columnIcon);
                    final int slotIndex = cursor.getInt(columnItemOrder);
                    // Rows whose order is not below the slot count, or whose icon is empty, are
                    // skipped. For example, with 4 slots and rows (a, 2), (empty, 0), (b, 7), the
                    // result is [null, null, a, null].
                    if (slotIndex < slots.length && !TextUtils.isEmpty(iconUri)) {
                        slots[slotIndex] = Uri.parse(iconUri);
                    }
                } while (cursor.moveToNext());
                mMapAppWidgetIdsSlots.put(appWidgetId, slots);
            }

            // The whole list is redrawn because the position of the changed widget is not looked
            // up.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mAppWidgetIds == null ? 0 : mAppWidgetIds.length;
        }

        @Override
        public long getItemId(int position) {
            return mAppWidgetIds[position];
        }

        @Override
        public int getItemViewType(int position) {
            // Using the theme index as the view type means each holder is built with the layout of
            // its own theme. A row whose theme changes is given a holder of the new type.
            int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(mContext, mAppWidgetIds[position]);
            if (themeIndex < 0 || themeIndex >= mThemes.length) {
                themeIndex = 0;
            }
            return themeIndex;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder,
                                     int position) {

            final int appWidgetId = mAppWidgetIds[position];
            // The theme is taken from the holder's view type, so the theme always matches the
            // views the holder inflated.
            final InventoryAppWidgetTheme theme = mThemes[holder.getItemViewType()];

            // Only the first bind of a widget starts a loader, using a fresh uid. Later binds rely
            // on the existing loader to deliver updates through onLoadFinished.
            if (mMapAppWidgetIdsLoaderIds.indexOfKey(appWidgetId) < 0) {
                final int loaderId = Ids.newUid();
                mMapAppWidgetIdsLoaderIds.put(appWidgetId, loaderId);
                mLoaderManager.initLoader(loaderId, null, this);
            }

            holder.contentView.setBackgroundResource(theme.backgroundRes);

            final ViewGroup.LayoutParams lp = holder.contentView.getLayoutParams();
            if (lp != null) {
                // Forces wrap-content width, so the themed widget preview keeps its own width
                // instead of stretching across the row.
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.contentView.setLayoutParams(lp);
            }

            // Holders are recycled, so every slot is reset here; otherwise icons from a previously
            // bound widget would stay visible.
            for (int i = 0; i < theme.slots.length; ++i) {
                holder.containerViews[i].setBackgroundResource(theme.slots[i].backgroundRes);
                holder.containerViews[i].setForeground(null);
                holder.imageViews[i].setImageBitmap(null);
            }
            Uri[] slots = mMapAppWidgetIdsSlots.get(appWidgetId);
            if (slots != null) {
                // The bound limits the loop to the smaller array, because slots parsed under an
                // older theme can differ in length from this holder.
                for (int i = 0; i < Math.min(slots.length, holder.imageViews.length); ++i) {
                    if (slots[i] != null) {
                        holder.imageViews[i].setImageURI(slots[i]);
                    }
                }
            }

            // The listener captures this row's widget id, so the settings screen opens for the
            // tapped widget.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InventoryAppWidgetSettingsActivity.IntentBuilder
                            .newAppWidgetUpdater(mContext, appWidgetId)
                            .setHomeAsUp(true)
                            .start();
                }
            });
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            @SuppressWarnings("UnnecessaryLocalVariable")
            int loaderId = id;
            final int appWidgetId = mMapAppWidgetIdsLoaderIds.
                    keyAt(mMapAppWidgetIdsLoaderIds.indexOfValue(loaderId));

            // The projection holds only the two columns that changeCursor reads, and the selection
            // limits rows to this widget's id.
            return new CursorLoader(
                    getContext(),
                    SimpleContract.getContentUri(mContext, InventoryAppWidgetActivitiesProvider.class,
                            InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class),
                    new String[]{"icon_uri", "item_order"},
                    Strings.join("app_widget_id", '=', appWidgetId),
                    null,
                    null);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the theme index produced by getItemViewType.
            final InventoryAppWidgetTheme theme = mThemes[viewType];
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(
                    R.layout.iaw_f26c9f3d__activity__inventory_app_widget_manager__list_item__inventory_app_widget,
                    parent, false);
            return new ViewHolder(view, theme);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader,
                                   Cursor data) {
            changeCursor(loader.getId(), data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Passing null closes the stored cursor and clears the widget's slots, so the row is
            // then drawn without icons.
            changeCursor(loader.getId(), null);
        }

        /**
         * Replaces the whole id array; a null array gives zero items.
         */
        public void setAppWidgetIds(int... appWidgetIds) {
            mAppWidgetIds = appWidgetIds;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View contentView;
            public final ImageView[] imageViews;
            public final FrameLayout[] containerViews;
            public final InventoryAppWidgetTheme theme;

            /**
             * The stub is replaced by the theme's widget layout, and the content and slot views
             * are then looked up by that theme's ids. Index i of both arrays refers to theme slot
             * i.
             */
            public ViewHolder(View itemView, @NonNull final InventoryAppWidgetTheme theme) {
                super(itemView);

                this.theme = theme;

                final ViewStub stub = (ViewStub) itemView.findViewById(R.id.iaw_f26c9f3d__stub);
                stub.setLayoutResource(theme.appWidgetLayoutRes);
                stub.inflate();

                contentView = itemView.findViewById(theme.contentViewId);

                imageViews = new ImageView[theme.slots.length];
                for (int i = 0; i < theme.slots.length; i++) {
                    imageViews[i] = (ImageView) itemView.findViewById(theme.slots[i].slotId);
                }

                containerViews = new FrameLayout[theme.slots.length];
                for (int i = 0; i < theme.slots.length; i++) {
                    containerViews[i] = (FrameLayout) itemView.findViewById(theme.slots[i].containerId);
                }
            }
        }
    }
}
