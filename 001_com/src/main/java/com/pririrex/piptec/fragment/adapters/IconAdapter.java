/*
 * Shows icon drawables from IconListItems in a RecyclerView, sizing each one by the device's
 * density name and bouncing it in the first time its position is bound. updateList replaces the
 * whole backing list, and a tap on a row is passed to the registered OnTapListener with that row's
 * position.
 */
package com.pririrex.piptec.fragment.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pririrex.piptec.R;
import com.pririrex.piptec.util.DpPx;
import com.pririrex.piptec.util.GetDeviceInfo;

import java.util.ArrayList;

public class IconAdapter extends RecyclerView.Adapter<IconAdapter.ViewHolder> {

    public static final String TAG = "IconAdapter";

    Context context;
    /**
     * Highest position animated so far. It starts at -1 so position 0 animates on the first bind,
     * and updateList does not reset it.
     */
    private int lastPosition = -1;
    /**
     * height and width are rewritten on every bind, so they carry nothing from one call to the
     * next.
     */
    private int height;
    private int width;
    private final ArrayList<IconListItems> textArrayList;
    private OnTapListener onTapListener;

    public IconAdapter(Context context) {
        this.context = context;
        textArrayList = new ArrayList<>();
    }

    @Override
    public IconAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_icons_list_item, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(IconAdapter.ViewHolder viewHolder, final int position) {

        // The click listener keeps the position given to this bind and checks for a listener at
        // click time, so taps before setOnTapListener are ignored.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onTapListener != null) onTapListener.onTapView(position);
            }

        });

        viewHolder.imgIcon.setImageResource(
                textArrayList.get(position).getIcon());

        // Icon size depends on the screen density
        height = 96;
        // 96 is used for xxhdpi and for any density name not listed; xhdpi and hdpi drop to 72.
        // For example, an "hdpi" device gives 72 for both sides before conversion.
        width = 96;
        switch(GetDeviceInfo.getDensityName(context)) {
            case "xxhdpi":
                height = 96;
                width = 96;
                break;
            case "xhdpi":
                height = 72;
                width = 72;
                break;
            case "hdpi":
                height = 72;
                width = 72;
                break;
            default:
                break;
        }
        // Both sides go through DpPx.dpToPx because LayoutParams take pixel sizes.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                DpPx.dpToPx(context, width),
                DpPx.dpToPx(context, height));

        viewHolder.imgIcon.setLayoutParams(params);

        setAnimation(viewHolder.imgIcon, position);
    }

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // Example: binding positions 0 to 5 leaves lastPosition at 5, so scrolling back to 3
            // shows no bounce, but binding 6 does.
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

    public void updateList(ArrayList<IconListItems> temp) {
        // The caller's entries are copied into the adapter's own list. A null argument makes
        // addAll throw a NullPointerException.
        textArrayList.clear();
        textArrayList.addAll(temp);
        notifyDataSetChanged();
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            imgIcon = (ImageView) itemView.findViewById(R.id.launcher_icon);
        }
    }
}
