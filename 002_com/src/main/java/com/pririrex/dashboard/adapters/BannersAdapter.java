/*
 * Turns two parallel array resources into banner rows for a RecyclerView. At construction it pairs
 * each drawable in homepage_banners with the string at the same index of homepage_urls. Binding
 * shows the drawable both as the row's background and in its image. A tap on a row passes that
 * banner's URL to the BannersClickListener supplied by the caller. The context stays in the
 * adapter so that a URL can be opened as a view intent.
 */
package com.pririrex.dashboard.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import com.pririrex.dashboard.R;

import java.util.ArrayList;

public class BannersAdapter
        extends RecyclerView.Adapter<BannersAdapter.MainViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private final ArrayList<BannerItem> mItems;
    private final BannersClickListener mCb;

    public BannersAdapter(@NonNull final Activity activity, @NonNull final BannersClickListener cb) {
        // Kept for onClick, which starts activities and shows toasts from this context.
        mContext = activity;
        final Resources res = activity.getResources();

        final TypedArray typedArray = res.obtainTypedArray(R.array.homepage_banners);
        final int numDrawables;
        final Drawable[] drawables;

        // The loop runs inside try so that finally recycles the typed array even when a drawable
        // fails to load.
        try {
            numDrawables = typedArray.length();
            drawables = new Drawable[numDrawables];

            for (int i = 0; i < numDrawables; i++) {
                // An entry without a value leaves a null slot, and its BannerItem then carries a
                // null drawable.
                if (typedArray.hasValue(i)) {
                    drawables[i] = typedArray.getDrawable(i);
                }
            }
        } finally {
            typedArray.recycle();
        }

        // homepage_urls must have at least as many entries as homepage_banners, or urls[i] throws
        // ArrayIndexOutOfBoundsException. Extra URLs are ignored, so 3 banners and 4 URLs give 3
        // items.
        final String[] urls = res.getStringArray(R.array.homepage_urls);
        mItems = new ArrayList<>(numDrawables);
        for (int i = 0; i < numDrawables; i++) {
            mItems.add(new BannerItem(drawables[i], urls[i]));
        }
        mCb = cb;
    }

    @LayoutRes
    private int getLayoutResourceForViewType() {
        return R.layout.list_item_homepage_banner;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so RecyclerView only reuses a
        // holder for the same position. onCreateViewHolder ignores viewType and inflates the same
        // layout for every row.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final MainViewHolder holder, int position) {
        final BannerItem item = mItems.get(position);
        holder.content.setBackground(item.drawable);
        holder.image.setImageDrawable(item.drawable);

        // Each bind replaces the row's listener with one that captures the current item, so a tap
        // reports the URL of the banner now shown.
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCb.onBannerClick(item.url);
                    }
                });
    }

    /** Opens the URL stored as the clicked view's tag */
    @Override
    public void onClick(View view) {
        // Only String tags lead to an intent; a missing or non-string tag makes the click do
        // nothing.
        if (view.getTag() instanceof String) {
            try {
                mContext.startActivity(
                        new Intent(Intent.ACTION_VIEW).setData(Uri.parse((String) view.getTag())));
            } catch (Exception e) {
                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(getLayoutResourceForViewType(), parent, false);
        return new MainViewHolder(view, mCb);
    }

    public static class MainViewHolder extends RecyclerView.ViewHolder {

        final View content;
        final ImageView image;

        private final BannersClickListener mCb;

        public MainViewHolder(View itemView, BannersClickListener cb) {
            super(itemView);
            content = ButterKnife.findById(itemView, R.id.content);
            image = ButterKnife.findById(itemView, R.id.image__bgr);
            mCb = cb;
        }
    }

    public static class BannerItem {

        public final Drawable drawable;
        public final String url;

        public BannerItem(Drawable drawable, String url) {
            this.drawable = drawable;
            this.url = url;
        }
    }

    public interface BannersClickListener {

        void onBannerClick(String url);
    }
}
