/*
 * Lists every home-screen widget bound to InventoryAppWidgetProvider as a row that reproduces the
 * widget in its chosen theme with the icons stored for it, and opens that widget's settings when a
 * row is tapped. The activity asks AppWidgetManager for the widget ids on creation and on the
 * refresh menu item, hands them to a RecyclerView adapter, and switches between the list and a
 * no-widgets message. The adapter starts one cursor loader per widget id the first time that row
 * is bound, turns each loaded cursor into an array of icon URIs indexed by slot, and rebinds all
 * rows whenever a cursor arrives or is reset.
 */
package com.pririrex.libs.app_widgets.inventory.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wake_lock_service.ToastsService;

public class InventoryAppWidgetManagerActivity extends ActivityWithFragments {

    private static final String CLASSNAME = InventoryAppWidgetManagerActivity.class.getName();

    private RecyclerView mRecyclerView;
    private View mTextNoWidgets;

    private InventoryAppWidgetFragmentAdapter mInventoryAppWidgetFragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Toolbar, up navigation (only when this activity is not the task root), padding and
        // layout are set on the builder before super.onCreate runs.
        assignIntentBuilder(this, getIntent())
                .setUseToolbarAsActionBar()
                .setHomeAsUp(!isTaskRoot())
                .setPadding(Padding.ALL)
                .setLayoutId(R.layout.iaw_f26c9f3d__activity__inventory_app_widget_manager);

        super.onCreate(savedInstanceState);

        // must find the views after calling super
        mRecyclerView = (RecyclerView) findViewById(R.id.iaw_f26c9f3d__recycler);
        mTextNoWidgets = findViewById(R.id.iaw_f26c9f3d__text__no_widgets);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mInventoryAppWidgetFragmentAdapter = new InventoryAppWidgetFragmentAdapter(this, getSupportLoaderManager());
        mRecyclerView.setAdapter(mInventoryAppWidgetFragmentAdapter);
        // Fills the adapter once at creation; after that only the refresh menu item reloads the
        // ids.
        updateInventoryAppWidgetFragmentAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.iaw_f26c9f3d__activity__inventory_app_widget_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        if (item.getItemId() == R.id.iaw_f26c9f3d__action__refresh) {
            // Refresh re-reads the widget ids from AppWidgetManager and confirms with a short
            // toast.
            updateInventoryAppWidgetFragmentAdapter();
            ToastsService.toastShort(getContext(), R.string.iaw_f26c9f3d__refreshed);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void updateInventoryAppWidgetFragmentAdapter() {
        // An empty array shows the no-widgets text in place of the list.
        final int[] appWidgetIds = AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, InventoryAppWidgetProvider.class));
        mInventoryAppWidgetFragmentAdapter.setAppWidgetIds(appWidgetIds);

        if (mInventoryAppWidgetFragmentAdapter.getItemCount() > 0) {
            mTextNoWidgets.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

        } else {
            mRecyclerView.setVisibility(View.GONE);
            mTextNoWidgets.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows are keyed by app widget id; three sparse maps link each id to its loader id, its
     * current cursor and its slot icon URIs, filled lazily as rows are bound and loads finish.
     */
    private class InventoryAppWidgetFragmentAdapter extends RecyclerView.Adapter<InventoryAppWidgetFragmentAdapter.ViewHolder>
            implements LoaderManager.LoaderCallbacks<Cursor> {

        private final Context mContext;
        private final LoaderManager mLoaderManager;
        private final InventoryAppWidgetTheme[] mThemes;

        /**
         * Null until setAppWidgetIds is called; getItemCount treats null as zero rows.
         */
        private int[] mAppWidgetIds;
        private final SparseIntArray mMapAppWidgetIdsLoaderIds = new SparseIntArray();
        private final SparseArray<Cursor> mMapAppWidgetIdsCursors = new SparseArray<>();
        private final SparseArray<Uri[]> mMapAppWidgetIdsSlots = new SparseArray<>();

        public InventoryAppWidgetFragmentAdapter(@NonNull Context context, @NonNull LoaderManager loaderManager) {
            mContext = context;
            mLoaderManager = loaderManager;
            mThemes = InventoryAppWidgetTheme.getThemes(mContext);
            // Stable ids are the widget ids themselves (see getItemId), so rows keep their
            // identity across notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return mAppWidgetIds[position];
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the widget's theme index, clamped to 0 when out of range, so a
            // holder built for one theme's layout is only bound to widgets of that theme. Example:
            // with 3 themes a stored index of 5 or -1 gives type 0.
            int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(mContext, mAppWidgetIds[position]);
            if (themeIndex < 0 || themeIndex >= mThemes.length) themeIndex = 0;
            return themeIndex;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is always a valid index into mThemes because getItemViewType clamps it.
            final InventoryAppWidgetTheme theme = mThemes[viewType];
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.iaw_f26c9f3d__activity__inventory_app_widget_manager__list_item__inventory_app_widget,
                            parent, false);
            return new ViewHolder(view, theme);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final int appWidgetId = mAppWidgetIds[position];
            final InventoryAppWidgetTheme theme = mThemes[holder.getItemViewType()];

            // The first bind of a widget id starts its loader; the pair must be stored before
            // initLoader because initLoader calls onCreateLoader at once when no loader exists,
            // and that method reads the pair back.
            if (mMapAppWidgetIdsLoaderIds.indexOfKey(appWidgetId) < 0) {
                int loaderId = Ids.newUid();
                mMapAppWidgetIdsLoaderIds.put(appWidgetId, loaderId);
                mLoaderManager.initLoader(loaderId, null, this);
            }

            ViewGroup.LayoutParams layoutParams;
            holder.contentView.setBackgroundResource(theme.backgroundRes);
            layoutParams = holder.contentView.getLayoutParams();
            if (layoutParams != null) {
                // reset layoutParams.width to wrap content
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.contentView.setLayoutParams(layoutParams);
            }

            // Every slot is cleared first, because a recycled holder of the same theme may still
            // show another widget's icons.
            for (int i = 0; i < theme.slots.length; i++) {
                holder.containerViews[i].setBackgroundResource(theme.slots[i].backgroundRes);
                // reset foreground and image
                holder.containerViews[i].setForeground(null);
                holder.imageViews[i].setImageBitmap(null);
            }

            Uri[] uris = mMapAppWidgetIdsSlots.get(appWidgetId);
            // Only slots with a loaded non-null URI get an image; the bound is the smaller length
            // because the URI array was sized by the theme read when the cursor arrived, which may
            // differ from the holder's theme.
            if (uris != null) for (int i = 0; i < Math.min(uris.length, holder.imageViews.length); i++) {
                if (uris[i] != null) holder.imageViews[i].setImageURI(uris[i]);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens the settings activity for this row's widget id, with up
                    // navigation.
                    InventoryAppWidgetSettingsActivity.IntentBuilder.newAppWidgetUpdater(mContext, appWidgetId)
                            .setHomeAsUp(true)
                            .start();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAppWidgetIds == null ? 0 : mAppWidgetIds.length;
        }

        public void setAppWidgetIds(@Nullable int... appWidgetIds) {
            mAppWidgetIds = appWidgetIds;
            // A full rebind; existing loaders and their cursors stay in the maps and are reused
            // when the same widget id is bound again.
            notifyDataSetChanged();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Reverse lookup from loader id to widget id; relies on onBindViewHolder having stored
            // the pair before initLoader.
            final int appWidgetId = mMapAppWidgetIdsLoaderIds.keyAt(mMapAppWidgetIdsLoaderIds.indexOfValue(id));
            // Loads the icon_uri and item_order columns of the rows whose app_widget_id equals
            // this widget's id.
            return new CursorLoader(getContext(),
                    SimpleContract.getContentUri(mContext, InventoryAppWidgetActivitiesProvider.class,
                            InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class),
                    new String[]{"icon_uri", "item_order"},
                    Strings.join("app_widget_id", '=', appWidgetId),
                    null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            changeCursor(loader.getId(), data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // A reset hands null to changeCursor, which closes the held cursor and drops the
            // widget's slot URIs.
            changeCursor(loader.getId(), null);
        }

        private void changeCursor(int loaderId, @Nullable Cursor newCursor) {
            // Swaps in the new cursor for the widget, closing the previous one only after the new
            // one is stored, then rebuilds its slot array from scratch.
            final int appWidgetId = mMapAppWidgetIdsLoaderIds.keyAt(mMapAppWidgetIdsLoaderIds.indexOfValue(loaderId));

            Cursor oldCursor = mMapAppWidgetIdsCursors.get(appWidgetId);
            mMapAppWidgetIdsCursors.put(appWidgetId, newCursor);
            if (oldCursor != null) oldCursor.close();

            mMapAppWidgetIdsSlots.delete(appWidgetId);

            // A null or empty cursor leaves no slot entry, so the row shows no icons.
            if (newCursor != null && newCursor.moveToFirst()) {
                int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(mContext, appWidgetId);
                if (themeIndex < 0 || themeIndex >= mThemes.length) themeIndex = 0;
                // The array length is the slot count of the widget's current theme; each row
                // writes its icon URI at its item_order index, and rows whose order is past the
                // end or whose URI is empty are dropped. Example: 4 slots and rows (0, a), (5, b),
                // (2, empty) give [a, null, null, null].
                final Uri[] uris = new Uri[mThemes[themeIndex].slots.length];
                final int colUri = newCursor.getColumnIndex("icon_uri");
                final int colPosition = newCursor.getColumnIndex("item_order");
                do {
                    String sourceUri = newCursor.getString(colUri);
                    int position = newCursor.getInt(colPosition);
                    if (position < uris.length && !TextUtils.isEmpty(sourceUri))
                        uris[position] = Uri.parse(sourceUri);
                } while (newCursor.moveToNext());
                mMapAppWidgetIdsSlots.put(appWidgetId, uris);
            }

            // Rebinds every row, since one widget's icons changed.
            notifyDataSetChanged();
        }

        /**
         * Holds the views of one theme's widget layout; the theme fixes the layout and the slot
         * count, so imageViews and containerViews have one entry per theme slot at matching
         * indexes.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            @NonNull
            public final InventoryAppWidgetTheme theme;

            /**
             * The content view. See {@link InventoryAppWidgetTheme#contentViewId}.
             */
            @NonNull
            public final View contentView;

            @NonNull
            public final ImageView[] imageViews;

            @NonNull
            public final FrameLayout[] containerViews;

            public ViewHolder(@NonNull View itemView, @NonNull InventoryAppWidgetTheme theme) {
                super(itemView);

                this.theme = theme;

                // The ViewStub is replaced by the theme's widget layout before any of its ids are
                // looked up.
                ViewStub viewStub = (ViewStub) itemView.findViewById(R.id.iaw_f26c9f3d__stub);
                viewStub.setLayoutResource(theme.appWidgetLayoutRes);
                viewStub.inflate();

                contentView = itemView.findViewById(theme.contentViewId);

                imageViews = new ImageView[theme.slots.length];
                for (int i = 0; i < theme.slots.length; i++)
                    imageViews[i] = (ImageView) itemView.findViewById(theme.slots[i].slotId);

                containerViews = new FrameLayout[theme.slots.length];
                for (int i = 0; i < theme.slots.length; i++)
                    containerViews[i] = (FrameLayout) itemView.findViewById(theme.slots[i].containerId);
            }
        }
    }
}
