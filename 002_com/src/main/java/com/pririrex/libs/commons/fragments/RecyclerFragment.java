/*
 * Hosts a RecyclerView alongside a progress bar and a message text, and shows whichever one fits
 * the current adapter. onCreate records the screen orientation, onCreateView inflates the layout
 * and finds the four views, and onViewCreated installs a layout manager from newLayoutManager.
 * setAdapter registers an observer so that each full data change reruns updateUI, which shows the
 * list, the empty message or the progress bar. setAdapter, setEmptyText and updateUI use the views
 * directly, so they must be called after onCreateView. The nested BaseCursorAdapter counts items
 * from a Cursor, closes the cursor it replaces and can merge bursts of change notifications into
 * one.
 */
package com.pririrex.libs.commons.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pririrex.libs.commons.R;

import bratania.android.fad7.Fad7;

/**
 * Base fragment for recycler view.
 */
public abstract class RecyclerFragment extends Fad7 {

    /**
     * Last orientation seen; onConfigurationChanged compares against it so the layout manager is
     * rebuilt only on a real orientation change.
     */
    private int screenOrientation;

    /**
     * Container that showProgressBar hides and hideProgressBar shows, always the opposite of the
     * progress bar.
     */
    private View contentView;
    private RecyclerView recyclerView;
    private TextView textMessage;
    private ProgressBar progressBar;

    /**
     * Only onChanged is overridden, so updateUI reruns after notifyDataSetChanged but not after
     * item-range notifications such as notifyItemInserted.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateUI();
        }
    };

    public RecyclerFragment() {
    }

    /**
     * A replacement layout must provide views with the same ids that onCreateView looks up.
     */
    protected int getLayoutResourceId() {
        return R.layout.nw_commons__fragment__recycler;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void hideProgressBar() {
        if (contentView != null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on every updateLayoutManager, so it returns a new instance each time rather than
     * reusing one.
     */
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Example: turning portrait to landscape changes the orientation and rebuilds the layout
        // manager, while a change that leaves the orientation equal skips the rebuild.
        if (shouldUpdateLayoutManagerWhenScreenOrientationChanged() &&
                screenOrientation != newConfig.orientation) {
            screenOrientation = newConfig.orientation;
            updateLayoutManager();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Baseline for the first comparison in onConfigurationChanged.
        screenOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(getLayoutResourceId(), container, false);

        contentView = root.findViewById(R.id.nw_commons__fragment__recycler__content);
        recyclerView = (RecyclerView) root.findViewById(R.id.nw_commons__fragment__recycler__recycler);
        textMessage = (TextView) root.findViewById(R.id.nw_commons__fragment__recycler__text__message);
        progressBar = (ProgressBar) root.findViewById(R.id.nw_commons__fragment__recycler__progress_bar);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Installs the layout manager as soon as the RecyclerView exists.
        updateLayoutManager();
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        // The observer moves from the old adapter to the new one, so changes in a replaced adapter
        // no longer drive updateUI; a null adapter is allowed and counts as empty.
        final RecyclerView.Adapter<?> oldAdapter = recyclerView.getAdapter();
        if (oldAdapter != null) oldAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);

        if (adapter != null) adapter.registerAdapterDataObserver(mAdapterDataObserver);
        recyclerView.setAdapter(adapter);

        updateUI();
    }

    public void setEmptyText(@StringRes int text) {
        // Whether the empty text is set decides between the message and the progress bar, so the
        // choice is made again here.
        textMessage.setText(text);
        updateUI();
    }

    public void setEmptyText(CharSequence text) {
        textMessage.setText(text);
        updateUI();
    }

    /**
     * @return {@code true} if you want to update layout manager when screen orientation changes.
     */
    protected boolean shouldUpdateLayoutManagerWhenScreenOrientationChanged() {
        // Default true; returning false keeps the same layout manager across orientation changes.
        return true;
    }

    public void showProgressBar() {
        if (contentView != null && progressBar != null) {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void updateLayoutManager() {
        if (recyclerView != null) recyclerView.setLayoutManager(newLayoutManager());
    }

    protected void updateUI() {
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // No adapter or zero items with no empty text means loading, so the progress bar shows;
        // zero items with a message shows the message and hides the list; one or more items shows
        // the list.
        if (adapter == null || adapter.getItemCount() == 0) {
            if (TextUtils.isEmpty(textMessage.getText()))
                showProgressBar();
            else {
                hideProgressBar();
                recyclerView.setVisibility(View.GONE);
                textMessage.setVisibility(View.VISIBLE);
            }
        } else {
            hideProgressBar();
            textMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public static abstract class BaseCursorAdapter<T extends RecyclerView.ViewHolder> extends
                                                                                   RecyclerView.Adapter<T> {

        /**
         * Minimum period of time for smooth update the data set.
         */
        private static final long MIN_PERIOD_DATA_SET_SMOOTH_UPDATE = 250;

        /**
         * The only message the handler reacts to; its pending state marks a scheduled update.
         */
        private static final int MSG_UPDATE_DATA_SET = 0;

        /**
         * This is instance of {@link Handler} used in method {@link #smoothNotifyDataSetChanged()}.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every other message is ignored.
                if (msg.what == MSG_UPDATE_DATA_SET)
                    BaseCursorAdapter.this.notifyDataSetChanged();
            }
        };

        /**
         * May be null; it is only stored and returned.
         */
        private final Context context;
        private Cursor cursor;

        /**
         * Please note that {@code context} can be {@code null}.
         *
         * @param context context.
         */
        public BaseCursorAdapter(Context context) {
            this.context = context;
        }

        /**
         * Replaces the cached cursor, closing the old one, and notifies data set changed.
         * <p> <b>Cursor</b> cannot be reused easily, so every time you get it, call
         * {@link #changeCursor(Cursor)} to pass it in, e.g. in {@code onLoadFinished()} or
         * {@code onLoaderReset()}.
         *
         * @param newCursor the new cursor, may be {@code null}.
         */
        public synchronized void changeCursor(Cursor newCursor) {
            // The current cursor is closed before it is replaced, so the new cursor must be a
            // different object and callers must not keep using the old one.
            if (cursor != null) cursor.close();
            cursor = newCursor;
            notifyDataSetChanged();
        }

        public Context getContext() {
            return context;
        }

        /**
         * Gets cached cursor object.
         *
         * @return cached cursor object. This may be {@code null}.
         */
        public Cursor getCursor() {
            return cursor;
        }

        @Override
        public int getItemCount() {
            // With no cursor the adapter reports zero items, which updateUI treats as empty.
            return cursor == null ? 0 : cursor.getCount();
        }

        /**
         * Call {@link #notifyDataSetChanged()} but in a period of time.
         */
        public void smoothNotifyDataSetChanged() {
            // The first call schedules one notify 250 ms later, and calls made while it is pending
            // do nothing; for example, ten calls within 100 ms yield a single
            // notifyDataSetChanged.
            if (!handler.hasMessages(MSG_UPDATE_DATA_SET)) handler.sendEmptyMessageDelayed
                    (MSG_UPDATE_DATA_SET,
                     MIN_PERIOD_DATA_SET_SMOOTH_UPDATE);
        }

    }//class BaseCursorAdapter

}
