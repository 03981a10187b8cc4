/*
 * Lists apps for icon requests. Each row shows the item's name, its drawable and a checkbox for
 * isSelected, on a card tinted with the theme's card background. Callers replace the list with
 * updateList(List), refresh one row with updateList(int) after changing an item, or drop a row
 * with removeAt, and getList gives a read-only view. Row taps go to the OnTapListener with the
 * bound position, and each position bounces in only the first time it is bound.
 */
package com.pririrex.piptec.fragment.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pririrex.piptec.R;
import com.pririrex.piptec.util.Colors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IconRequestAdapter extends RecyclerView.Adapter<IconRequestAdapter.ViewHolder> {

    Context context;
    private int lastPosition = -1;
    /**
     * This field is public, so it can be assigned directly as well as through setOnTapListener.
     */
    public OnTapListener onTapListener;
    private final ArrayList<IconRequestListItems> textArrayList = new ArrayList<>();

    public IconRequestAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_icon_request_list_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, which is why removeAt has the rows
                // after it rebound.
                if (onTapListener != null) onTapListener.onTapView(position);
            }

        });

        viewHolder.txtTitle.setText(
                textArrayList.get(position).getName());
        viewHolder.imgIcon.setImageDrawable(
                textArrayList.get(position).getImage());
        // The checkbox only shows isSelected; nothing here writes the checked state back to the
        // item.
        viewHolder.chkChecked.setChecked(textArrayList.get(position).isSelected());
        viewHolder.cardView.setCardBackgroundColor(Colors.getThemeColor(context, R.attr.app_card_background));
        setAnimation(viewHolder.cardView, position);
    }

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // removeAt and updateList never lower lastPosition, so a row that shifts into a
            // position already seen does not bounce.
            YoYo.with(Techniques.BounceInUp)
                    .duration(1000)
                    .playOn(viewToAnimate);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return textArrayList.size();
    }

    public void updateList(List<IconRequestListItems> temp) {
        textArrayList.clear();
        // A null list leaves the adapter empty instead of failing.
        if (temp != null) {
            textArrayList.addAll(temp);
        }
        notifyDataSetChanged();
    }

    /**
     * Only redraws the row, so the item in the list must already hold its new state.
     */
    public void updateList(int position) {
        notifyItemChanged(position);
    }

    public void removeAt(int position) {
        textArrayList.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed index on, so their click listeners pick up their new,
        // shifted positions.
        notifyItemRangeChanged(position, textArrayList.size());
    }

    public synchronized List<IconRequestListItems> getList() {
        // The view is backed by the adapter's list, so later updateList or removeAt calls show
        // through it, and the items it holds can still be changed.
        return Collections.unmodifiableList(textArrayList);
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        CardView cardView;
        ImageView imgIcon;
        CheckBox chkChecked;
        LinearLayout linearLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            txtTitle = (TextView) itemView.findViewById(R.id.app_title);
            cardView = (CardView) itemView.findViewById(R.id.cardview);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.card_back);
            imgIcon = (ImageView) itemView.findViewById(R.id.app_icon);
            chkChecked = (CheckBox) itemView.findViewById(R.id.app_checked);
        }
    }
}
