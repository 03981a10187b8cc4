/*
 * Shows the supported launchers as cards. Each card has its icon, a title colored for that
 * launcher and, if the item reports it is installed, an apply button. Pressing apply calls
 * Launchers.applyTheme with the item's title and then tells the optional EventListener; a tap
 * elsewhere on the card goes to the OnTapListener with the bound position. The colors are chosen
 * by comparing the title with launcher name strings from resources, so a title must equal one of
 * them to be colored. Cards bounce in the first time a position is bound, and updateList replaces
 * all items at once.
 */
package com.pririrex.piptec.fragment.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pririrex.piptec.R;
import com.pririrex.piptec.util.Colors;
import com.pririrex.piptec.util.Launchers;

import java.util.ArrayList;

public class LauncherAdapter extends RecyclerView.Adapter<LauncherAdapter.ViewHolder> {

    Context context;
    /**
     * Highest position animated so far. It starts at -1 so the first bind of position 0 animates,
     * and updateList leaves it unchanged.
     */
    private int lastPosition = -1;
    /**
     * Filled only by updateList, which copies in the entries from the caller's list.
     */
    private final ArrayList<LauncherListItems> textArrayList;
    /**
     * Public and allowed to be null, since onClick checks for null before calling it.
     */
    public OnTapListener onTapListener;
    /**
     * Optional. It is set through setEventListener and checked for null before onApplyTheme is
     * called.
     */
    private EventListener mEventListener;

    public LauncherAdapter(Context context) {
        this.context = context;
        this.textArrayList = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_launcher_list_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onTapListener != null) onTapListener.onTapView(position);
            }

        });
        viewHolder.cardView.setCardBackgroundColor(Colors.getThemeColor(context, R.attr.app_card_background));
        // On API 19 and below the card corners are squared by setting the radius to 0; newer
        // versions keep the layout's radius.
        if (Build.VERSION.SDK_INT <= 19) {
            viewHolder.cardView.setRadius(0);
        }

        viewHolder.txtTitle.setText(
                textArrayList.get(position).getTitle());
        viewHolder.imgIcon.setImageResource(
                textArrayList.get(position).getIcon());

        // Resources used for the color lookups in the title chain below.
        Resources res = context.getResources();

        // Installed items show the apply button. Other items set it INVISIBLE rather than GONE, so
        // the button keeps its space in the layout.
        if (textArrayList.get(position).getInstalled()) {
            viewHolder.imgApply.setVisibility(View.VISIBLE);
            // Each bind sets a new listener, replacing the one from the item the recycled holder
            // showed before; the captured position reads the title when the button is clicked.
            viewHolder.imgApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The theme is applied first, so onApplyTheme runs only after
                    // Launchers.applyTheme returns.
                    Launchers.applyTheme(context,
                            textArrayList.get(position).getTitle());
                    if (mEventListener != null)
                        mEventListener.onApplyTheme();
                }
            });
        } else {
            viewHolder.imgApply.setVisibility(View.INVISIBLE);
        }

        // The title is compared with each launcher name string in turn, and the first match sets
        // both the header background and the title text to that launcher's color. For example, a
        // title equal to launcher_lucidpro misses every earlier branch and gets the Lucid color,
        // the same as launcher_lucid. A title that matches none leaves the colors as they were,
        // including those from the item the recycled holder showed before.
        if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_action))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Action));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Action));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_adw))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.ADW));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.ADW));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_adwex))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.ADWEX));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.ADWEX));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_apex))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Apex));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Apex));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_atom))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Atom));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Atom));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_aviate))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Aviate));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Aviate));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_cm12))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.CM12));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.CM12));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_go))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.GO));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.GO));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_inspire))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Inspire));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Inspire));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_kk))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.KK));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.KK));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_lucid))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Lucid));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Lucid));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_lucidpro))) {
            // Pro variants reuse the base launcher's color: Lucid here, and Nine and Smart below.
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Lucid));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Lucid));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_next))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Next));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Next));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_nine))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Nine));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Nine));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_ninepro))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Nine));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Nine));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_nova))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Nova));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Nova));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_solo))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Solo));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Solo));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_smart))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Smart));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Smart));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_smartpro))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Smart));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Smart));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_themer))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Themer));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Themer));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_tsf))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.TSF));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.TSF));
        } else if (textArrayList.get(position).getTitle()
                .equals(context.getString(R.string.launcher_unicon))) {
            viewHolder.header.setBackgroundColor(res.getColor(R.color.Unicon));
            viewHolder.txtTitle.setTextColor(res.getColor(R.color.Unicon));
        }
        // Animates last, after all content and colors are set.
        setAnimation(viewHolder.cardView, position);
    }

    /**
     * Returns the adapter so this call can be chained after the constructor.
     */
    public LauncherAdapter setEventListener(EventListener listener) {
        mEventListener = listener;
        return this;
    }

    // adds the animation when viewholders bind
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // Each position plays the one-second bounce only once as lastPosition grows. For
            // example, after positions 0 to 4 are bound, lastPosition is 4: scrolling back to 2
            // shows nothing, and binding 5 animates.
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

    /**
     * Clears and refills the list in place, then rebinds every row. A null argument makes addAll
     * throw a NullPointerException.
     */
    public void updateList(ArrayList<LauncherListItems> temp) {
        textArrayList.clear();
        textArrayList.addAll(temp);
        notifyDataSetChanged();
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * Called after the apply button has applied a theme.
     */
    public interface EventListener {
        void onApplyTheme();
    }

    /**
     * Holds the card's views, looked up once per inflated row so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        CardView cardView;
        ImageView imgIcon;
        ImageView imgApply;
        View header;

        public ViewHolder(View itemView) {
            super(itemView);
            this.txtTitle = (TextView) itemView
                    .findViewById(R.id.launcher_title);
            this.cardView = (CardView) itemView.findViewById(R.id.cardview1);

            this.imgIcon = (ImageView) itemView.findViewById(R.id.launcher_icon);
            this.imgApply = (ImageView) itemView.findViewById(R.id.apply);
            // The header is cast to RelativeLayout but kept as a plain View, since binding only
            // sets its background color.
            this.header = (RelativeLayout) itemView
                    .findViewById(R.id.card_header);
        }
    }
}
