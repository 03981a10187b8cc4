/*
 * Lists wallpapers from WallpapersProvider in a RecyclerView whose layout (a list, or a two- or
 * three-column grid) follows PrefHelper's column setting. Once the activity exists, the fragment
 * binds RemoteWallpapersUpdaterService and registers a binder listener. That listener posts state
 * changes to the UI thread to toggle the outer loading view. The fragment also starts a
 * CursorLoader whose callbacks swap the adapter's cursor and choose between the list, an inner
 * progress view and a retry group. Retry asks the service to update wallpapers, and the options
 * menu changes the column count. Losing the service, or failing to register with it, shows a toast
 * and finishes the host activity.
 */
package com.pririrex.piptec.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.R;
import com.pririrex.piptec.fragment.adapters.WallListAdapter;
import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;
import com.pririrex.piptec.util.PrefHelper;

import bratania.android.fad7.widgets.LoadingView;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.res.Ids;
import bratania.android.wls.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;

public class WallpaperFrag extends Fragment implements
        ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String FRAG_TAG = "wallpaper";

    private RecyclerView mRecyclerView;
    private WallListAdapter mWallListAdapter;
    private View mViewGroupRetry;
    private LoadingView mLoadingViewInner, mLoadingViewOuter;

    ///////////////////////////////////////////////////////////////////////
    private final Handler mUiHandler = new Handler();
    /**
     * The loader id is drawn per instance from Ids.newUid(). Every loader callback compares
     * against it before acting.
     */
    private final int mIdLoaderData = Ids.newUid();
    private IWakeLockService mRemoteWallpapersUpdaterService;
    /**
     * Implemented as a Stub so the bound service can call back across the binder. The service can
     * then call onStateChanged with its state codes.
     */
    private final IWakeLockServiceEventListener mRemoteWallpapersUpdaterServiceEventListener
            = new IWakeLockServiceEventListener.Stub() {

        @Override
        public void onStateChanged(final int newState) throws RemoteException {
            // The state change is posted to the UI thread only while the fragment is attached and
            // not being removed.
            if (isAdded() && !isRemoving() && !isDetached()) {
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // State -1 hides the outer loading view, and -2 shows its progress bar
                        // with the downloading text. Other state codes are ignored.
                        switch (newState) {
                            case -1:
                                mLoadingViewOuter.hide();
                                break;

                            case -2:
                                mLoadingViewOuter.showProgressBarAndTextView(
                                        true,
                                        getString(R.string.text__dowloading_wallpapers));
                                break;

                            default:
                                break;
                        }// switch
                    }
                });// mUiHandler.post()
            }
        }// onStateChanged()

        @Override
        public void onMessage(int msgId, Bundle message) throws RemoteException {
            if (isAdded() && !isRemoving() && isDetached()) {
            }
        }// onMessage()
    };

    ///////////////////////////////////////////////////////////////////////
    public WallpaperFrag(){
        // Set in the constructor so the host includes this fragment in menu callbacks, which lets
        // onPrepareOptionsMenu add the columns item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.fragment_wall_list, container, false);

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        mLoadingViewInner = (LoadingView) contentView.findViewById(R.id.loading_view_inner);
        mLoadingViewOuter = (LoadingView) contentView.findViewById(R.id.loading_view_outer);
        mViewGroupRetry = contentView.findViewById(R.id.view_group_retry);

        return contentView;
    }// onCreateView()

    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView.setHasFixedSize(true);
        // The layout manager is chosen from the stored column setting before the adapter is
        // attached.
        updateRecyclerViewColumns();
        mWallListAdapter = new WallListAdapter(getActivity());
        mRecyclerView.setAdapter(mWallListAdapter);

        view.findViewById(R.id.button_retry).setOnClickListener(mButtonsOnClickListener);
    }// onViewCreated()

    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // BIND_AUTO_CREATE creates the service if it isn't running. This fragment receives the
        // connection callbacks, and the binding is released in onDestroy.
        getContext().bindService(new Intent(getContext(),
                        RemoteWallpapersUpdaterService.class),
                this, Context.BIND_AUTO_CREATE);

        // Loader creation goes through onCreateLoader, which switches the view to its loading
        // state.
        getLoaderManager().initLoader(mIdLoaderData, null, this);

        // Yo Yo It!!
        YoYo.with(Techniques.SlideInUp).duration(1000).playOn(mRecyclerView);
    }// onActivityCreated()

    @Override
    public void onStart() {
        super.onStart();

        // An "Open" analytics event is sent on every start, not only on the first creation.
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(
                new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("Open")
                        .setLabel("wallpaper")
                        .build()
        );
    }// onStart()

    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // wall_menu is inflated only when the columns item isn't already in the menu. Repeated
        // prepare calls therefore don't add duplicate items.
        MenuItem menuItem = menu.findItem(R.id.menu_item_columns);
        if (menuItem == null) {
            FragmentActivity a = getActivity();
            if (a != null) {
                a.getMenuInflater().inflate(R.menu.wall_menu, menu);
                menuItem = menu.findItem(R.id.menu_item_columns);
            }
        }

        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }// onPrepareOptionsMenu()

    ///////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Log.i(FRAG_TAG, "onOptionsItemSelected");
        switch (item.getItemId()){
            case R.id.menu_item_columns:

                Theme current;
                if (CommonSettings.getAppTheme(getActivity()) == 0) {
                    current = Theme.LIGHT;
                } else {
                    current = Theme.DARK;
                }
                // Stored columns 1 and 2 preselect indices 0 and 1. Any other stored value
                // preselects index 2. Example: a stored 3 highlights the third option.
                int currentColumn = 2;
                if (PrefHelper.getConfigColumns(getActivity()) == 1){
                    currentColumn = 0;
                }
                else if (PrefHelper.getConfigColumns(getActivity()) == 2){
                    currentColumn = 1;
                }

                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title("Columns")
                        .items(this.getResources().getStringArray(R.array.column_options))
                        .content("How many Columns would you like to view wallpapers")
                        .itemsCallbackSingleChoice(currentColumn,
                                new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(
                                        new HitBuilders.EventBuilder()
                                                .setCategory("UX")
                                                .setAction("Wallpaper Column Change")
                                                .setLabel(Integer.toString(which))
                                                .build()
                                );
                                // This is the reverse mapping: index 0 stores 1, index 1 stores 2,
                                // and any other index stores 3. The analytics label records the
                                // raw index.
                                if (which == 0){
                                    PrefHelper.setConfigColumns(getActivity(), 1);
                                }
                                else if (which == 1){
                                    PrefHelper.setConfigColumns(getActivity(), 2);
                                }
                                else {
                                    PrefHelper.setConfigColumns(getActivity(), 3);
                                }
                                // The new count is applied at once by replacing the RecyclerView's
                                // layout manager.
                                updateRecyclerViewColumns();
                                dialog.dismiss();
                                return true;
                            }
                        })
                        .positiveText(getString(R.string.okay))
                        .theme(current)
                        .build();
                dialog.show();

                break;
            default:
                // Items other than the columns item go to the superclass, whose result becomes the
                // return value.
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }// onOptionsItemSelected()

    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        try {
            // unbindService throws if this connection isn't bound, so the call is wrapped to keep
            // onDestroy going and still reach super.onDestroy().
            getContext().unbindService(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        super.onDestroy();
    }// onDestroy()

    ///////////////////////////////////////////////////////////////////////
    // ServiceConnection's callbacks

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The raw binder is wrapped into an IWakeLockService proxy before the event listener is
        // registered through it.
        mRemoteWallpapersUpdaterService = IWakeLockService.Stub.asInterface(service);

        try {
            mRemoteWallpapersUpdaterService
                    .registerEventListener(mRemoteWallpapersUpdaterServiceEventListener);
        } catch (RemoteException e) {
            e.printStackTrace();
            toastUnknownErrorAndFinishParentActivity();
        }
    }// onServiceConnected()

    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The proxy is cleared because the service connection was lost. The fragment treats the
        // loss like a failed registration.
        mRemoteWallpapersUpdaterService = null;

        toastUnknownErrorAndFinishParentActivity();
    }// onServiceDisconnected()

    ///////////////////////////////////////////////////////////////////////
    private void toastUnknownErrorAndFinishParentActivity() {
        // The toast goes through ToastsService with the fragment's context. The activity is
        // null-checked before finishing, because the fragment may already be detached.
        ToastsService.startToShowShortToast(getContext(),
                getString(R.string.text__unknown_error_try_again));

        FragmentActivity a = getActivity();
        if (a != null) {
            a.finish();
        }
    }// toastUnknownErrorAndFinishParentActivity()

    ///////////////////////////////////////////////////////////////////////
    // LoaderManager's callbacks

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        if (id == mIdLoaderData) {
            // Creating the loader hides both the retry group and the list, and shows the inner
            // progress bar until onLoadFinished.
            mViewGroupRetry.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mLoadingViewInner.showProgressBar();

            // The query passes null projection, selection and sort order, so it asks for all
            // columns and rows of the Wallpapers URI that SimpleContract builds.
            loader = new CursorLoader(getContext(), SimpleContract.getContentUri(
                    getContext(), WallpapersProvider.class, WallpapersProvider.Wallpapers.class),
                    null, null, null, null);
        }

        // Returns null for any id other than mIdLoaderData.
        return loader;
    }// onCreateLoader()

    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == mIdLoaderData) {
            mWallListAdapter.changeCursor(data);
            // An empty cursor shows the retry group instead of the list. Either way the inner
            // progress view is hidden.
            if (mWallListAdapter.getItemCount() == 0) {
                mLoadingViewInner.hide();
                mRecyclerView.setVisibility(View.GONE);
                mViewGroupRetry.setVisibility(View.VISIBLE);
            } else {
                mLoadingViewInner.hide();
                mViewGroupRetry.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }// onLoadFinished()

    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == mIdLoaderData) {
            // The adapter's cursor is cleared when the loader resets.
            mWallListAdapter.changeCursor(null);
        }
    }// onLoaderReset()

    ///////////////////////////////////////////////////////////////////////
    private void updateRecyclerViewColumns(){
        int layout = PrefHelper.getConfigColumns(getActivity());
        // Setting 1 gives a single-column LinearLayoutManager and 2 gives a two-column grid. Any
        // other value, including 3, gives a three-column grid.
        switch (layout){
            case 1:
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                break;
            case 2:
                mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                break;
            default:
                mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                break;
        }
    }// updateRecyclerViewColumns()

    ///////////////////////////////////////////////////////////////////////
    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_retry:
                    // This only asks the service to start an update. The retry group stays visible
                    // until the loader delivers a non-empty cursor.
                    RemoteWallpapersUpdaterService.startToUpdateWallpapers(getContext());
                    break;

                default:
                    break;
            }
        }
    };
}// WallpaperFrag
