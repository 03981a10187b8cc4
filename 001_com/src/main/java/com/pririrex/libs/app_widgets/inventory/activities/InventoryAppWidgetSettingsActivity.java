/*
 * Runs the configuration screen for one inventory app widget, where the user picks a theme,
 * optionally picks a launcher activity provider, and fills the widget's slots with apps. The
 * screen keeps its working state as extras in its own intent: a slot map from item order to an
 * Intent holding a component and an optional icon URI, and the chosen provider's ComponentName.
 * onCreate loads the slot map from the widget's stored rows before any other step reads it, then
 * builds the theme pager, the provider spinner and the app grid fragment. Slot changes arrive as
 * local broadcasts, are merged into the map, and are sent back out as one array for the previews
 * to redraw. Done saves theme and provider settings, replaces the widget's rows in one batch that
 * also carries a pending intent for the widget updater service, and finishes with a positive
 * result.
 */
package com.pririrex.libs.app_widgets.inventory.activities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_db.services.LauncherActivitiesUpdaterService;
import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.fragments.InventoryAppWidgetFragment;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.utils.Spinners;
import com.pririrex.libs.commons.utils.Views;
import com.pririrex.libs.commons.widgets.ViewPagerIndicator;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import com.pririrex.libs.commons.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.utils.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InventoryAppWidgetSettingsActivity extends BaseActivityAppWidgetSettings {

    /* Miscellaneous */
    public static final String METADATA_LAUNCHER_ACTIVITY_PROVIDERS = "launcher_activity_providers";

    /* Miscellaneous */
    private static final String CLASSNAME
            = InventoryAppWidgetSettingsActivity.class.getName();

    /* Constants */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /* Settings */
    private static final String SETTING_KEY_LAUNCHER_ACTIVITY_PROVIDER
            = CLASSNAME + ".SETTING__LAUNCHER_ACTIVITY_PROVIDER";
    /**
     * Intent extra holding a Serializable HashMap from slot item order to an Intent whose
     * component is the app and whose data is its icon URI.
     */
    private static final String SETTING_KEY_MAP_INVENTORY_VIEW_SLOTS
            = CLASSNAME + ".SETTING__MAP_INVENTORY_VIEW_SLOTS";

    /**
     * Local broadcast telling this activity that one slot changed; it carries the slot index in
     * EXTRA_SLOT_INDEX and the new slot Intent in EXTRA_SLOT_INTENT.
     */
    public static final String ACTION_INVENTORY_VIEW_SLOT_CHANGED
            = CLASSNAME + ".INVENTORY_VIEW_SLOT_CHANGED";
    public static final String EXTRA_SLOT_INDEX = CLASSNAME + ".SLOT_INDEX";
    public static final String EXTRA_SLOT_INTENT = CLASSNAME + ".SLOT_INTENT";

    private ViewPager mPager;
    private ViewPagerIndicator mPagerIndicator;
    private InventoryAppWidgetFragmentAdapter mInventoryAppWidgetFragmentAdapter;

    private final BroadcastReceiver mInternalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_INVENTORY_VIEW_SLOT_CHANGED.equals(action)) {
                // The map is never null here, because onCreate calls setupMapInventorySlots before
                // it registers this receiver.
                final HashMap<Integer, Intent> map = getMapInventorySlots();

                // A null slot intent is stored as a null value, so the slot shows empty in the
                // array below and is skipped when Done saves rows.
                map.put(intent.getIntExtra(EXTRA_SLOT_INDEX, -1),
                        (Intent) intent.getParcelableExtra(EXTRA_SLOT_INTENT));
                setMapInventorySlots(map);

                // The array gets the highest key plus one entries so each key keeps its own
                // position and gaps stay null; for keys {0, 2} it has length 3 and slots[1] is
                // null. An empty map sends nothing.
                int maxIndex = -1;
                for (Integer index : map.keySet())
                    maxIndex = Math.max(maxIndex, index);

                if (maxIndex >= 0) {
                    final Intent[] slots = new Intent[maxIndex + 1];
                    for (Integer index : map.keySet())
                        slots[index] = map.get(index);

                    // The whole array is sent, not just the changed slot, so each preview fragment
                    // can redraw all its slot icons at once.
                    LocalBroadcastManager.getInstance(InventoryAppWidgetSettingsActivity.this)
                            .sendBroadcast(new Intent(InventoryAppWidgetFragment.ACTION_UPDATE_SLOTS_ICONS)
                                    .putExtra(InventoryAppWidgetFragment.EXTRA_SLOTS_ICONS, slots));
                }
            }
        }
    };

    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener
            = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final int spinnerId = parent.getId();

            if (spinnerId == R.id.iaw_f26c9f3d__spinner__icon_packs) {
                // Only the icon pack spinner is handled: the chosen provider's ComponentName goes
                // into the intent, and every SettingsFragment listed in the intent's fragment list
                // is told, so LauncherActivitiesFragment reloads its apps from the new provider.
                getIntent().putExtra(SETTING_KEY_LAUNCHER_ACTIVITY_PROVIDER,
                        ((LauncherActivityProviderInfo) parent.getItemAtPosition(position)).providerName);

                ArrayList<ActivityWithFragments.FragmentInfo> fragmentInfoList
                        = getIntent().getParcelableArrayListExtra(ActivityWithFragments.EXTRA_FRAGMENT_INFO_LIST);
                if (fragmentInfoList != null)
                    for (ActivityWithFragments.FragmentInfo fragmentInfo : fragmentInfoList) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentInfo.id);
                        if (fragment instanceof SettingsFragment)
                            ((SettingsFragment) fragment).notifyLauncherActivityProviderChanged();
                    }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            int spinnerId = parent.getId();

            if (spinnerId == R.id.iaw_f26c9f3d__spinner__icon_packs) {

            }
        }
    };

    /**
     * Returns the map of inventory slots stored in this activity's intent.
     *
     * @return the slots' map, or {@code null} if it has not been set up yet.
     */
    @Nullable
    private HashMap<Integer, Intent> getMapInventorySlots() {
        return (HashMap<Integer, Intent>) getIntent().getSerializableExtra(SETTING_KEY_MAP_INVENTORY_VIEW_SLOTS);
    }

    /**
     * Stores the map of inventory slots into this activity's intent.
     *
     * @param slots slots' map.
     */
    private void setMapInventorySlots(@Nullable HashMap<Integer, Intent> slots) {
        getIntent().putExtra(SETTING_KEY_MAP_INVENTORY_VIEW_SLOTS, slots);
    }

    /**
     * If the setting key {@link #SETTING_KEY_LAUNCHER_ACTIVITY_PROVIDER} is
     * {@code null}, return default {@link LauncherActivityProvider}.
     */
    @NonNull
    private ComponentName getLauncherActivityProviderName() {
        ComponentName name = getIntent().getParcelableExtra(SETTING_KEY_LAUNCHER_ACTIVITY_PROVIDER);
        // With no provider chosen, this app's own LauncherActivityProvider is used, so callers
        // always get a non-null name.
        return name != null ? name : new ComponentName(this, LauncherActivityProvider.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and toolbar options are written into the activity's intent before super.onCreate,
        // so they are already there when the base class's onCreate runs.
        assignIntentBuilder(this, getIntent())
                .setUseToolbarAsActionBar()
                .setLayoutId(R.layout.iaw_f26c9f3d__activity__inventory_app_widget_settings);

        super.onCreate(savedInstanceState);

        // Must come before the receiver is registered and before the pager adapter exists: both
        // read the slot map without checking it for null.
        setupMapInventorySlots();
        LocalBroadcastManager.getInstance(this).registerReceiver(mInternalReceiver,
                new IntentFilter(ACTION_INVENTORY_VIEW_SLOT_CHANGED));

        mPager = (ViewPager) findViewById(R.id.iaw_f26c9f3d__pager);
        mPagerIndicator = (ViewPagerIndicator) findViewById(R.id.iaw_f26c9f3d__pager_indicator);

        mInventoryAppWidgetFragmentAdapter
                = new InventoryAppWidgetFragmentAdapter(this, getSupportFragmentManager());
        mPager.setAdapter(mInventoryAppWidgetFragmentAdapter);
        mPager.addOnPageChangeListener(mPagerIndicator);
        mPagerIndicator.setViewPager(mPager);

        final int appWidgetId = getAppWidgetId();
        // A stored theme index outside 0..count-1 falls back to the first page; with 3 themes, a
        // stored 5 or -1 gives page 0.
        int initSlotsIndex = LibSettings.InventoryAppWidgets.getThemeIndex(this, appWidgetId);
        if (initSlotsIndex < 0 || initSlotsIndex >= mInventoryAppWidgetFragmentAdapter.getCount())
            initSlotsIndex = 0;
        mPager.setCurrentItem(initSlotsIndex);

        // Runs before the app grid fragment is added, so the provider name is already in the
        // intent when that fragment's loader asks for it.
        setupIconPacks();

        // The fragment is recorded in the intent's fragment list, which is the same list the
        // spinner listener walks to send provider changes.
        assignIntentBuilder(this, getIntent())
                .addFragment(LauncherActivitiesFragment.class, R.id.iaw_f26c9f3d__fragment__launcher_activities);
        loadFragments();
    }

    private void setupMapInventorySlots() {
        // Queries the database only when the intent has no map yet; an existing map in the intent
        // is left as it is.
        if (getMapInventorySlots() == null) {
            final HashMap<Integer, Intent> map = new HashMap<>();

            final Cursor cursor = getContentResolver().query(
                    SimpleContract.getContentUri(this,
                            InventoryAppWidgetActivitiesProvider.class,
                            InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class),
                    new String[]{"package", "class", "item_order", "icon_uri"},
                    Strings.join("app_widget_id", '=', getAppWidgetId()),
                    null, null);
            try {
                if (cursor != null && cursor.moveToFirst())
                    do {
                        final String packageName
                                = cursor.getString(cursor.getColumnIndex("package"));
                        // continue inside a do-while still evaluates moveToNext, so a row without
                        // a package or class is skipped and the loop moves on.
                        if (TextUtils.isEmpty(packageName)) continue;

                        final String className
                                = cursor.getString(cursor.getColumnIndex("class"));
                        if (TextUtils.isEmpty(className)) continue;

                        final int itemOrder =
                                cursor.getInt(cursor.getColumnIndex("item_order"));

                        final String iconUriText =
                                cursor.getString(cursor.getColumnIndex("icon_uri"));

                        final Intent intent = new Intent().setClassName(packageName, className);
                        // The icon URI travels as the intent's data; an empty or null column
                        // leaves the data unset.
                        if (!TextUtils.isEmpty(iconUriText))
                            intent.setData(Uri.parse(iconUriText));

                        // Two rows with the same item_order keep only the one read later.
                        map.put(itemOrder, intent);
                    } while (cursor.moveToNext());
            } finally {
                if (cursor != null) cursor.close();
            }

            // Stored even when empty, including when the query returns no cursor, so the map is
            // never null after this call.
            setMapInventorySlots(map);
        }
    }

    /**
     * Builds the list of usable providers from the activity meta-data. With none, nothing changes
     * and the default provider applies. With exactly one, it is chosen silently. With two or more,
     * the spinner group is shown and preselected.
     */
    private void setupIconPacks() {
        List<LauncherActivityProviderInfo> providerInfos = null;

        try {
            final ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);

            if (activityInfo.metaData != null) {
                final String providers = activityInfo.metaData.getString(METADATA_LAUNCHER_ACTIVITY_PROVIDERS);
                if (!TextUtils.isEmpty(providers)) {
                    // For a value such as "a/.P1, ,b/.P2", splitting and trimming gives two names;
                    // the blank entry is skipped.
                    for (String name : providers.split(","))
                        if (!TextUtils.isEmpty(name = name.trim())) {
                            final ComponentName componentName = ComponentName.unflattenFromString(name);
                            ProviderInfo providerInfo = null;
                            try {
                                // Any failure during the lookup is printed and treated like a
                                // missing provider, which the check below then skips.
                                providerInfo = SimpleProvider.getProviderInfo(this, componentName, 0);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            /* Conditions to continue: */
                            if (providerInfo == null || !providerInfo.enabled) continue;
                            // Providers for which LauncherActivityProvider.sayHi returns false are
                            // left out as well.
                            if (!LauncherActivityProvider.sayHi(this, componentName)) continue;

                            // The list is created only when the first provider qualifies, so it
                            // stays null when none does.
                            if (providerInfos == null) providerInfos = new ArrayList<>();
                            providerInfos.add(new LauncherActivityProviderInfo(
                                    componentName, providerInfo.loadLabel(getPackageManager())));
                        }//for()
                }//if(providers)
            }//if (metaData)
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (providerInfos == null || providerInfos.isEmpty()) return;

        // With one provider there is nothing to choose, so the spinner group keeps its layout
        // visibility.
        if (providerInfos.size() == 1) { /* -> just only 1 */
            getIntent().putExtra(SETTING_KEY_LAUNCHER_ACTIVITY_PROVIDER,
                    providerInfos.get(0).providerName);
        } else {
            findViewById(R.id.iaw_f26c9f3d__view_group__icon_packs)
                    .setVisibility(View.VISIBLE);

            Spinner spinnerIconPacks = (Spinner) findViewById(R.id.iaw_f26c9f3d__spinner__icon_packs);
            spinnerIconPacks.setAdapter(Spinners.newSimpleArrayAdapter(this, providerInfos,
                    LauncherActivityProviderInfo.class));

            // The widget's own saved provider comes first; otherwise the provider saved by the
            // most recent Done of any widget is used, because Done also stores it as the initial
            // provider.
            ComponentName selectedProvider
                    = LibSettings.InventoryAppWidgets.getLauncherActivityProvider(this, getAppWidgetId());
            if (selectedProvider == null)
                selectedProvider
                        = LibSettings.InventoryAppWidgets.getInitialLauncherActivityProvider(this);

            if (selectedProvider != null) {
                // The saved provider is written into the intent even when it is not in the list;
                // the spinner is moved only when an entry matches it.
                getIntent().putExtra(SETTING_KEY_LAUNCHER_ACTIVITY_PROVIDER, selectedProvider);
                for (int i = 0; i < providerInfos.size(); i++)
                    if (providerInfos.get(i).providerName.equals(selectedProvider)) {
                        spinnerIconPacks.setSelection(i);
                        break;
                    }
            }


            // The listener is attached only after the adapter and preselection are set; each
            // selection it reports is written back into the intent.
            spinnerIconPacks.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.iaw_f26c9f3d__activity__inventory_app_widget_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean result = true;

        // Done saves all settings, rewrites the widget's slot rows, schedules the widget update
        // and closes the screen with a positive result.
        if (id == R.id.iaw_f26c9f3d__action__done) {
            final int appWidgetId = getAppWidgetId();
            final int themeIndex = mPager.getCurrentItem();
            // The pager page is the theme index, since the pager adapter shows pages in the same
            // getThemes order.
            final InventoryAppWidgetTheme theme = InventoryAppWidgetTheme.getThemes(this)[themeIndex];

            final ComponentName launcherActivityProviderName = getLauncherActivityProviderName();
            // Saved as the initial provider too, so the next widget's spinner starts with this
            // choice when it has no saved provider of its own.
            LibSettings.InventoryAppWidgets.setInitialLauncherActivityProvider(this, launcherActivityProviderName);
            LibSettings.InventoryAppWidgets.setLauncherActivityProvider(this, appWidgetId,
                    launcherActivityProviderName);
            LibSettings.InventoryAppWidgets.setThemeIndex(this, appWidgetId, themeIndex);

            final Uri contentUri = SimpleContract.getContentUri(this,
                    InventoryAppWidgetActivitiesProvider.class,
                    InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class);

            // Every operation below goes into one batch against the authority of the widget
            // activities provider.
            final CPOExecutor.Builder builder = new CPOExecutor.Builder(this).authority(contentUri.getAuthority());

            /* Cleaning */
            builder.addOperation(CPOBuilder.newDelete(contentUri,
                    Strings.join("app_widget_id", '=', appWidgetId))
                    .build());

            final HashMap<Integer, Intent> map = getMapInventorySlots();
            if (map != null)
                for (int itemOrder : map.keySet())
                    if (itemOrder < theme.slots.length /* Just to remove unuseful info :) */) {
                        final Intent intent = map.get(itemOrder);
                        if (intent != null) {
                            // Package and class come from the slot intent's component and icon_uri
                            // from its data string, matching the columns setupMapInventorySlots
                            // reads back.
                            final ComponentName componentName = intent.getComponent();
                            builder.addOperation(CPOBuilder.newInsert(contentUri)
                                    .withValue("app_widget_id",
                                            appWidgetId)
                                    .withValue("item_order",
                                            itemOrder)
                                    .withValue("package",
                                            componentName.getPackageName())
                                    .withValue("class",
                                            componentName.getClassName())
                                    .withValue("icon_uri",
                                            intent.getDataString())
                                    .build());
                        }
                    }//for(map)

            // The updater service pending intent for this widget is handed to the executor along
            // with the batch.
            builder.pendingIntent(InventoryAppWidgetsUpdaterService.IntentBuilder
                            .newAppWidgetsUpdater(this, appWidgetId)
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
            );
            builder.schedule();

            finishWithResultOk();
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInternalReceiver);
        super.onDestroy();
    }

    /* **************************************** *
     * CLASS: INVENTORY APP WIDGET FRAGMENT ADAPTER   *
     * **************************************** */
    private class InventoryAppWidgetFragmentAdapter extends FragmentStatePagerAdapter {

        private final Context mContext;
        /**
         * Themes come from the same getThemes call Done uses, so page position and theme index
         * match.
         */
        private final InventoryAppWidgetTheme[] mThemes;

        /**
         * Creates a new instance of {@link InventoryAppWidgetFragmentAdapter}.
         *
         * @param fm the fragment manager.
         */
        public InventoryAppWidgetFragmentAdapter(@NonNull Context context,
                                                 @NonNull FragmentManager fm) {
            super(fm);
            mContext = context;
            mThemes = InventoryAppWidgetTheme.getThemes(mContext);
        }

        @Override
        public int getCount() {
            return mThemes.length;
        }

        @Override
        public Fragment getItem(int position) {
            final HashMap<Integer, Intent> map
                    = InventoryAppWidgetSettingsActivity.this.getMapInventorySlots();

            // Sized to the slot count of the theme at this page and filled with map entries
            // 0..n-1; keys with no entry give null, an empty slot. The map read is the current
            // one, so a page built later shows later changes.
            final Intent[] slotsIcons = new Intent[mThemes[position].slots.length];
            for (int i = 0; i < slotsIcons.length; i++) slotsIcons[i] = map.get(i);

            return new InventoryAppWidgetFragment().setInventoryTheme(mThemes[position])
                    .setSlotsIcons(slotsIcons);
        }

    }//class InventoryAppWidgetFragmentAdapter

    /**
     * Spinner item pairing a provider's ComponentName with its label; toString returns the label,
     * or null when there is none.
     */
    private static class LauncherActivityProviderInfo {
        @NonNull
        public final ComponentName providerName;

        @Nullable
        public final CharSequence displayName;

        public LauncherActivityProviderInfo(@NonNull ComponentName providerName,
                                            @Nullable CharSequence displayName) {
            this.providerName = providerName;
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName == null ? null : displayName.toString();
        }
    }//class LauncherActivityProviderInfo

    /**
     * Base class for fragments hosted by this activity: it reads the currently chosen provider
     * from the activity and gets a hook called when the spinner changes the provider, which
     * subclasses override.
     */
    private static class SettingsFragment extends Fad7 {

        @NonNull
        protected ComponentName getLauncherActivityProviderName() {
            // Requires the fragment to be attached to an InventoryAppWidgetSettingsActivity; any
            // other host makes the cast fail.
            return ((InventoryAppWidgetSettingsActivity) getActivity()).getLauncherActivityProviderName();
        }

        /**
         * Called when launcher activity provider has been changed.
         */
        protected void onLauncherActivityProviderChanged() {
        }

        /**
         * Public entry called by the activity; subclasses react by overriding the protected hook.
         */
        public void notifyLauncherActivityProviderChanged() {
            onLauncherActivityProviderChanged();
        }

    }//SettingsFragment

    /**
     * Launcher activities fragment.
     */
    public static class LauncherActivitiesFragment extends SettingsFragment
            implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Grid adapter backed by the launcher activities cursor from the loader; each item shows a
         * name and icon and starts a drag of that app on long press.
         */
        private class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

            private Cursor mCursor;
            private int mColId, mColDisplayName, mColIconUri, mColPackage, mColClass;

            public AppAdapter() {
                // Stable ids come from the cursor's _id column through getItemId.
                setHasStableIds(true);
            }

            @Override
            public int getItemCount() {
                // No cursor, before the first load or after a reset, means an empty grid.
                return mCursor == null ? 0 : mCursor.getCount();
            }

            @Override
            public long getItemId(int position) {
                mCursor.moveToPosition(position);
                return mCursor.getLong(mColId);
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.iaw_f26c9f3d__fragment__launcher_activities__list_item__app,
                        parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                mCursor.moveToPosition(position);
                getItemId(position);
                final String displayName = mCursor.getString(mColDisplayName);
                final String iconUriText = mCursor.getString(mColIconUri);
                final String componentPackage = mCursor.getString(mColPackage);
                final String componentClass = mCursor.getString(mColClass);

                holder.textName.setText(displayName);

                // A missing icon URI clears the image, so a recycled view does not keep the icon
                // of the app it showed earlier.
                final Uri iconUri = TextUtils.isEmpty(iconUriText) ? null : Uri.parse(iconUriText);
                if (TextUtils.isEmpty(iconUriText))
                    holder.imageIcon.setImageBitmap(null);
                else
                    holder.imageIcon.setImageURI(iconUri);

                // The cursor values are captured in final locals, so the listener keeps this row's
                // app even after the cursor moves to other positions.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Views.shortVibrate(getContext());

                        // The drag data has the slot icon MIME type and one Intent naming the
                        // app's component with the icon URI as data, the same form the slot map
                        // stores.
                        final ClipData clipData = new ClipData(null,
                                new String[]{InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON},
                                new ClipData.Item(new Intent(null, iconUri)
                                        .setClassName(componentPackage, componentClass)));

                        // The local state passed with the drag is the InventoryAppWidgetTheme
                        // class object, which drop targets in this process can check.
                        holder.contentView.startDrag(clipData, new View.DragShadowBuilder(holder.contentView),
                                InventoryAppWidgetTheme.class, 0);

                        return true;
                    }//onLongClick()
                });
            }

            public synchronized void changeCursor(Cursor cursor) {
                // The previous cursor is closed before the new one replaces it.
                if (mCursor != null) mCursor.close();

                mCursor = cursor;
                if (mCursor != null) {
                    // Column indexes are looked up once per cursor and not on each bind;
                    // getColumnIndex returns -1 for a column the cursor lacks.
                    mColId = mCursor.getColumnIndex("_id");
                    mColDisplayName = mCursor.getColumnIndex("display_name");
                    mColIconUri = mCursor.getColumnIndex("icon_uri");
                    mColPackage = mCursor.getColumnIndex("package");
                    mColClass = mCursor.getColumnIndex("class");
                }

                notifyDataSetChanged();
            }

            public class ViewHolder extends RecyclerView.ViewHolder {

                public final View contentView;
                public final ImageView imageIcon;
                public final TextView textName;

                public ViewHolder(View itemView) {
                    super(itemView);
                    contentView = itemView.findViewById(R.id.iaw_f26c9f3d__content);
                    imageIcon = (ImageView) itemView.findViewById(R.id.iaw_f26c9f3d__image__icon);
                    textName = (TextView) itemView.findViewById(R.id.iaw_f26c9f3d__text__name);
                }
            }

        }//class AppAdapter

        /* Constants */
        private final int mIdLoaderApps = Ids.newUid();

        private SwipeRefreshLayout mSwipeRefreshLayout;
        private RecyclerView mRecyclerView;
        private ProgressBar mProgressBar;
        private AppAdapter mAppAdapter;

        /**
         * Pull to refresh schedules the database cleaner for the current provider; the refresh
         * indicator stays on until the next onLoadFinished turns it off.
         */
        private final SwipeRefreshLayout.OnRefreshListener mSwipeRefreshLayoutOnRefreshListener
                = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LauncherActivitiesUpdaterService.scheduleDatabaseCleaner(getContext(),
                        getLauncherActivityProviderName());
                mSwipeRefreshLayout.setRefreshing(true);
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.iaw_f26c9f3d__fragment__launcher_activities,
                    container, false);

            mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.iaw_f26c9f3d__swipe_refresh);
            mRecyclerView = (RecyclerView) v.findViewById(R.id.iaw_f26c9f3d__recycler);
            mProgressBar = (ProgressBar) v.findViewById(R.id.iaw_f26c9f3d__progress_bar);

            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshLayoutOnRefreshListener);
            // Four columns is only the first value; setupRecyclerViewLayout replaces it once the
            // grid has a width.
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            mAppAdapter = new AppAdapter();
            mRecyclerView.setAdapter(mAppAdapter);

            setupRecyclerViewLayout();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // The width can change with the configuration, for example on rotation, so the column
            // count is recomputed.
            setupRecyclerViewLayout();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The loader starts here, after onCreateView, because onCreateLoader changes the
            // visibility of the grid and progress bar.
            getLoaderManager().initLoader(mIdLoaderApps, null, this);
        }

        /**
         * Sets the column count from the laid-out width: after a post, a one-shot global layout
         * listener removes itself and computes floor(width / (iconSize + 2 * padding)). With a
         * width of 1080 px, a 144 px icon and 12 px padding, 1080 / 168 = 6.43, giving 6 columns.
         */
        @SuppressLint("NewApi")
        private void setupRecyclerViewLayout() {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    final ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();

                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (vto.isAlive()) {
                                try {
                                    // Before API 16 the same listener removal method has an older
                                    // name.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        vto.removeOnGlobalLayoutListener(this);
                                    } else {
                                        vto.removeGlobalOnLayoutListener(this);
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            // Only a fragment that is added, resumed and not being removed touches
                            // the layout; otherwise nothing changes and nothing is retried.
                            if (isAdded() && !isDetached() && !isRemoving() && isResumed()) {
                                int spanCount = (int) Math.floor(
                                        mRecyclerView.getWidth() /
                                                (getResources().getDimension(R.dimen.iaw_f26c9f3d__app_icon__size)
                                                        + getResources().getDimension(R.dimen.iaw_f26c9f3d__app_icon__padding) * 2));

                                // A width smaller than one cell gives 0 columns, which
                                // GridLayoutManager rejects, so the measurement is scheduled again
                                // and no count is set.
                                if (spanCount == 0)
                                    setupRecyclerViewLayout(); // try again
                                else {
                                    GridLayoutManager gridLayoutManager
                                            = (GridLayoutManager) mRecyclerView.getLayoutManager();
                                    gridLayoutManager.setSpanCount(spanCount);
                                    // The relayout is posted so the new column count takes effect
                                    // after the current layout pass ends.
                                    mRecyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRecyclerView.requestLayout();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        }

        /* ************************** *
         * IMPLEMENTATION OF LoaderManager.LoaderCallbacks<Cursor> *
         * ************************** */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;

            // Hides the grid and shows progress until onLoadFinished. The authority is resolved
            // from the current provider name, so a restart after a provider change queries the new
            // provider.
            if (id == mIdLoaderApps) {
                mRecyclerView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                final String authorities
                        = SimpleProvider.getAuthorities(getContext(), getLauncherActivityProviderName());
                loader = new CursorLoader(getContext(),
                        SimpleContract.getContentUri(authorities,
                                LauncherActivityProvider.LauncherActivities.class),
                        null, null, null, null);
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            int id = loader.getId();

            if (id == mIdLoaderApps) {
                // The new cursor replaces the old one, the grid is shown again, and a pending pull
                // to refresh indicator is turned off.
                mAppAdapter.changeCursor(data);
                mProgressBar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            int id = loader.getId();

            // The loader is about to release its cursor, so the adapter stops using it.
            if (id == mIdLoaderApps) mAppAdapter.changeCursor(null);
        }

        @Override
        protected void onLauncherActivityProviderChanged() {
            super.onLauncherActivityProviderChanged();
            // Restarting runs onCreateLoader again, which reads the provider name the spinner has
            // just stored.
            getLoaderManager().restartLoader(mIdLoaderApps, null, this);
        }

    }//class LauncherActivitiesFragment

    /**
     * To create an intent to start {@link InventoryAppWidgetSettingsActivity}.
     */
    public static class IntentBuilder extends BaseActivityAppWidgetSettings.IntentBuilder {

        /**
         * Creates a new intent to update the specified app widget.
         *
         * @param context     the context.
         * @param appWidgetId the app widget id.
         * @return an intent builder.
         */
        @NonNull
        public static IntentBuilder newAppWidgetUpdater(@NonNull Context context, int appWidgetId) {
            // Gives the intent the configure action, a data URI ending in the action and the
            // widget id, such as ".../<action>/42" for widget 42, and the widget id as an extra.
            IntentBuilder result = new IntentBuilder(context);
            result.getIntent()
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setData(DUMMY_URI.buildUpon()
                            .appendPath(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .appendPath(Integer.toString(appWidgetId))
                            .build())
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            return result;
        }

        /**
         * Private, so builders come only from the static factory, which sets up the configure
         * action and widget id.
         */
        private IntentBuilder(@NonNull Context context) {
            super(context, InventoryAppWidgetSettingsActivity.class);
        }

    }//class IntentBuilder

}//class InventoryAppWidgetSettingsActivity
