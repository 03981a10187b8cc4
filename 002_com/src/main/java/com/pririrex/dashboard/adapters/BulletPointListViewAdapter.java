/*
 * Shows each entry of a text-array resource as a row in a RecyclerView. Every entry is rendered as
 * HTML, and links inside it can be tapped.
 */
package com.pririrex.dashboard.adapters;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import android.support.v7.widget.RecyclerView;

import com.pririrex.dashboard.R;

public class BulletPointListViewAdapter
        extends RecyclerView.Adapter<BulletPointListViewAdapter.ChangelogVH> {

    private final CharSequence[] mItems;

    /**
     * The array is read once here, so later changes to the resource are not picked up.
     */
    public BulletPointListViewAdapter(Context context, @ArrayRes int items) {
        mItems = context.getResources().getTextArray(items);
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list.
        return mItems != null ? mItems.length : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, which is unique here because the array is never changed
        // after construction.
        return position;
    }

    @Override
    public void onBindViewHolder(ChangelogVH holder, int position) {
        // toString drops any styling from the resource, so formatting must come from HTML markup
        // in the text, which Html.fromHtml parses.
        holder.title.setText(Html.fromHtml(mItems[position].toString()));
    }

    @Override
    public ChangelogVH onCreateViewHolder(ViewGroup root, int viewType) {
        final View view = LayoutInflater.from(root.getContext())
                .inflate(R.layout.list_item_bullet, root, false);
        return new ChangelogVH(view);
    }

    public static class ChangelogVH extends RecyclerView.ViewHolder {

        final TextView title;

        public ChangelogVH(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            // Without this movement method, links produced by Html.fromHtml would not respond to
            // taps.
            title.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
