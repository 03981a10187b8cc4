/*
 * Shows the home screen as a RecyclerView list that ProductAdapter builds from resources. The list
 * is a header card first, then one card per product title, then an expand/collapse footer when
 * there are more than 99 products. onCreateView finds the list, and onViewCreated sets the action
 * bar title, the layout manager and the adapter. onStart sends an analytics event and, through the
 * shared Handler, drops four banner icons in after half a second. onStop and onDestroy cancel that
 * pending work. Tapping the footer calls expand or collapse, which changes the item count and
 * notifies the RecyclerView.
 */
package com.pririrex.piptec.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;
import com.pririrex.piptec.util.Animations;
import com.pririrex.piptec.util.Colors;
import com.pririrex.piptec.util.SimpleAnimationListener;

import bratania.android.fad7.utils.ResourceUtils;
import bratania.android.wls.ToastsService;

/**
 * The host must be MainActivity, because onViewCreated casts getActivity() to it. The banner icons
 * that onStart animates are looked up in the activity's view tree, not in this fragment's layout.
 */
public class HomeFrag extends Fragment {


    /**
     * Sent as the label of the "UI"/"Open" analytics event in onStart.
     */
    public static final String FRAG_TAG = "home";
    /**
     * Holds the delayed banner runnable posted in onStart, so that onStop and onDestroy can remove
     * it from this same handler.
     */
    private final Handler mHandler = new Handler();
    private RecyclerView mRecyclerViewProducts;
    private ProductAdapter mProductAdapter;


    public HomeFrag() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragment = inflater.inflate(R.layout.fragment_home,
                                         container,
                                         false);
        // Stored so onViewCreated, which runs after this view is returned, can attach the layout
        // manager and the adapter.
        mRecyclerViewProducts = (RecyclerView) fragment.findViewById(R.id
                                                                             .recycler);
        return fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).mActionBar
                .setTitle(getString(R.string.drawer_home));
        mRecyclerViewProducts.setLayoutManager(new LinearLayoutManager
                                                       (getContext()));
        //noinspection ConstantConditions
        mProductAdapter = new ProductAdapter(getContext(),
                                             mRecyclerViewProducts);
        mRecyclerViewProducts.setAdapter(mProductAdapter);
    }


    @Override
    public void onStart() {
        super.onStart();
        //Track home screen when opening it
        AnalyticsTrackers.getInstance()
                         .get(AnalyticsTrackers.Target.APP)
                         .send(new HitBuilders.EventBuilder("UI", "Open")
                                       .setLabel(HomeFrag.FRAG_TAG)
                                       .build());
        //Show banner icons animation, delayed
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {


                // Runs 500 ms after onStart. findViewById returns null for an id it can't find, so
                // all four icon ids must exist in the activity's hierarchy for the calls below to
                // work.
                final ImageView banner_app1 = (ImageView) HomeFrag.this.getActivity().findViewById(R.id.home_icon_1);
                final ImageView banner_app2 = (ImageView) HomeFrag.this.getActivity().findViewById(R.id.home_icon_2);
                final ImageView banner_app3 = (ImageView) HomeFrag.this.getActivity().findViewById(R.id.home_icon_3);
                final ImageView banner_app4 = (ImageView) HomeFrag.this.getActivity().findViewById(R.id.home_icon_4);


                // The icons become visible only now, so each one appears when its drop animation
                // begins.
                banner_app1.setVisibility(View.VISIBLE);
                banner_app2.setVisibility(View.VISIBLE);
                banner_app3.setVisibility(View.VISIBLE);
                banner_app4.setVisibility(View.VISIBLE);

                // All four animations start together with durations 500, 1000, 1500 and 2000 ms.
                // Icon 1 therefore settles first and icon 4 last, a staggered effect without extra
                // delays.
                YoYo
                        .with(Techniques.DropOut).duration(500).playOn(banner_app1);
                YoYo
                        .with(Techniques.DropOut).duration(1000).playOn(banner_app2);
                YoYo
                        .with(Techniques.DropOut).duration(1500).playOn(banner_app3);
                YoYo
                        .with(Techniques.DropOut).duration(2000).playOn(banner_app4);


            }
        }, 500);//delay 0.5 second
    }


    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // banner runnable.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // If the fragment stops within the 500 ms delay, the banner runnable is dropped here and
        // won't look up or animate the activity's views after the screen has left.
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }






    /*****************************************************************************************************************/


    private static class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        /**
         * Position 0 is always the header. The footer exists only as the last item and only when
         * the titles outnumber the collapsed limit. Every other position is a product.
         */
        private static final int VIEW_TYPE__HEADER = 0;
        private static final int VIEW_TYPE__FOOTER = 1;
        private static final int VIEW_TYPE__PRODUCT = 2;
        /**
         * The collapsed cap. A list of 99 or fewer products shows all of them and has no footer,
         * so expanding changes nothing.
         */
        private static final int PRODUCT_LIST__MAX_COLLAPSED_ITEMS = 99;


        private final RecyclerView mRecyclerView;
        private final int mCardViewBgrColor;
        /**
         * The title count fixes the product count. Links and drawables are separate arrays read by
         * the same index, and either may be shorter than the titles.
         */
        private final String[] mTitles;
        private final Context mContext;
        /**
         * Filled lazily by getDrawables on first bind, then reused.
         */
        private Drawable[] mDrawables;
        /**
         * Filled lazily by getLinks on first bind, then reused.
         */
        private String[] mLinks;
        /**
         * Starts collapsed. Only expand and collapse change it, and getItemCount and the footer
         * icon both read it.
         */
        private boolean mExpanded = false;


        public ProductAdapter(@NonNull final Context context, @NonNull final RecyclerView recyclerView) {
            super();
            mContext = context;
            mRecyclerView = recyclerView;
            mTitles = mContext.getResources().getStringArray(R.array.home_screen__product_names);
            // Resolved once here for product cards. bindHeaderViewHolder resolves the same
            // attribute again on every header bind.
            mCardViewBgrColor = Colors.getThemeColor(mContext, R.attr.app_card_background);
            // getItemId returns the position, so each item's stable id is simply its current
            // index.
            setHasStableIds(true);
        }


        @Override
        public long getItemId(final int position) {
            return position;
        }


        @Override
        public int getItemCount() {
            // Example with 120 titles: collapsed gives 1 + 99 + 1 footer = 101 items; expanded
            // gives 1 + 120 + 1 = 122. With 5 titles it gives 1 + 5 = 6 items and no footer.
            int result = 1;//header is always
            final int productCount = getProductCount();
            result += isExpanded() ? productCount : Math.min(productCount, PRODUCT_LIST__MAX_COLLAPSED_ITEMS);
            if (productCount > PRODUCT_LIST__MAX_COLLAPSED_ITEMS) {
                result += 1;
            }
            return result;
        }


        @Override
        public int getItemViewType(final int position) {
            final int result;
            switch (position) {
                case 0:
                    result = VIEW_TYPE__HEADER;
                    break;
                default:
                    // The last position is the footer only when a footer exists. With 5 titles,
                    // position 5 is the last product, not a footer.
                    if (position == getItemCount() - 1 && getProductCount() > PRODUCT_LIST__MAX_COLLAPSED_ITEMS) {
                        result = VIEW_TYPE__FOOTER;
                    } else {
                        result = VIEW_TYPE__PRODUCT;
                    }
                    break;
            }
            return result;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final RecyclerView.ViewHolder holder;
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case VIEW_TYPE__HEADER:
                    holder = new HeaderViewHolder(inflater.inflate(R.layout.fragment_home__list_products__header, parent, false));
                    break;
                case VIEW_TYPE__FOOTER:
                    holder = new FooterViewHolder(inflater.inflate(R.layout.fragment_home__list_products__footer, parent, false));
                    break;
                case VIEW_TYPE__PRODUCT:
                    holder = new ProductViewHolder(inflater.inflate(R.layout.list_item__fragment_home__product, parent, false));
                    break;
                default:
                    holder = null;
                    break;
            }


            return holder;
        }


        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Dispatches on the holder's own view type, which onCreateViewHolder chose, and casts
            // to the matching holder class.
            switch (holder.getItemViewType()) {
                case VIEW_TYPE__HEADER:
                    bindHeaderViewHolder((HeaderViewHolder) holder);
                    break;
                case VIEW_TYPE__PRODUCT:
                    bindProductViewHolder((ProductViewHolder) holder);
                    break;
                case VIEW_TYPE__FOOTER:
                    bindFooterViewHolder((FooterViewHolder) holder);
                    break;
                default:
                    break;
            }
        }


        private void bindHeaderViewHolder(@NonNull final HeaderViewHolder holder) {
            // The action card is null when the middle action bar is turned off in resources (see
            // HeaderViewHolder), and then only the more button is bound.
            if (holder.cardViewActions != null) {
                holder.cardViewActions.setCardBackgroundColor(Colors.getThemeColor(mContext, R.attr.app_card_background));
                // On API 19 and below the action card gets square corners.
                if (Build.VERSION.SDK_INT <= 19) {
                    holder.cardViewActions.setRadius(0);
                }

                // One listener is shared by all four action views and tells them apart by view id
                // when it fires.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        //Open the chosen screen shortly after the click
                        v.postDelayed(new Runnable() {
                            @SuppressWarnings("ConstantConditions")
                            @Override
                            public void run() {
                                // This runs 250 ms after the click, so the click feedback can show
                                // before the chosen MainActivity screen opens. Ids that match no
                                // case do nothing.
                                switch (v.getId()) {
                                    case R.id.actions_apply:
                                        MainActivity.showApplyIconsScreen(mContext);
                                        break;
                                    case R.id.actions_icons:
                                        MainActivity.showIconsScreen(mContext);
                                        break;
                                    case R.id.actions_request:
                                        MainActivity.showIconRequestScreen(mContext);
                                        break;
                                    case R.id.actions_wallpaper:
                                        MainActivity.showWallpapersScreen(mContext);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }, 250L);
                    }
                };
                // All four action views get the listener. Only the icon request view has its
                // visibility set, from the feature flag, and it becomes GONE when the flag is
                // false.
                for (final View v : new View[]{holder.viewApplyIcons, holder.viewIcons, holder.viewIconRequest, holder.viewWallpapers}) {
                    if (v.getId() == R.id.actions_request) {
                        v.setVisibility(mContext.getResources().getBoolean(R.bool.support__feature__icon_request) ? View.VISIBLE : View.GONE);
                    }
                    v.setOnClickListener(listener);
                }
            }

            // Bound on every header whether or not the action card exists, since buttonMore is
            // always looked up.
            holder.buttonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // Opens the URL from the developer page string resource with ACTION_VIEW.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mContext.getString(R.string.url__play_store__developer_page))));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // When no app can handle the URL, a short toast replaces the stack trace
                        // the user would otherwise never see.
                        ToastsService.toastShort(mContext, R.string.playstore);
                    }
                }
            });
        }


        private void bindProductViewHolder(@NonNull final ProductViewHolder holder) {
            final String[] links = getLinks();
            final Drawable[] drawables = getDrawables();
            // The header sits at adapter position 0, so products are offset by one. For example,
            // adapter position 3 reads titles, links and drawables at index 2.
            final int position = holder.getAdapterPosition() - 1;
            // A product has a link only if the links array reaches this index and the entry isn't
            // empty. This one flag decides both the card's click listener and whether the popup's
            // actions are enabled.
            final boolean hasLink = links.length > position && !TextUtils.isEmpty(links[position]);
            holder.card.setCardBackgroundColor(mCardViewBgrColor);
            holder.textTitle.setText(mTitles[position]);


            holder.imageMore.setOnClickListener(

                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final PopupMenu popupMenu = new PopupMenu(mContext, v);
                            popupMenu.inflate(R.menu.fragment__home__list_item__product);


                            //Current position of the product at click time
                            final int position2 = holder.getAdapterPosition() - 1;


                            popupMenu.setOnMenuItemClickListener(
                                    //customize popup menu
                                    new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(final MenuItem item) {
                                            boolean result = true;
                                            switch (item.getItemId()) {
                                                case R.id.action__download:
                                                    // Download opens the product link through openUri,
                                                    // which falls back to a Snackbar when nothing can
                                                    // open it.
                                                    openUri(Uri.parse(links[position2]));
                                                    break;
                                                case R.id.action__share:
                                                    // Shares plain text with the title as subject and a
                                                    // formatted message built from the title and the
                                                    // link, through a system chooser.
                                                    final Intent shareIntent = new Intent(Intent.ACTION_SEND).
                                                            setType("text/plain").
                                                            putExtra(Intent.EXTRA_SUBJECT, mTitles[position2]).
                                                            putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.pmsg__share_app, mTitles[position2], links[position2]));
                                                    mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.text__share_to)));
                                                    break;
                                                default:
                                                    result = false;
                                                    break;
                                            }
                                            return result;
                                        }
                                    });

                            // Both actions are disabled when there is no link, so their handlers
                            // above run only for products that have one.
                            for (final int id : new int[]{R.id.action__download, R.id.action__share}) {
                                popupMenu.getMenu().findItem(id).setEnabled(hasLink);
                            }
                            popupMenu.show();
                        }
                    });


            // A drawables array that is shorter than the titles, or an empty slot, gives null, and
            // the else branch then clears both visuals.
            final Drawable drawable = drawables.length > position ? drawables[position] : null;


            if (drawable != null) {
                // A drawable with no intrinsic size, such as a plain color, fills the content
                // background. A sized one goes into imageBgr. The other target is always cleared,
                // so a recycled holder never keeps the previous product's image.
                final boolean drawableHasSizes = drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
                // setBackground exists from API 16. Older devices use the deprecated
                // setBackgroundDrawable, which does the same thing.
                if (Build.VERSION.SDK_INT >= 16) {
                    holder.content.setBackground(drawableHasSizes ? null : drawable);
                } else {
                    //noinspection deprecation
                    holder.content.setBackgroundDrawable(drawableHasSizes ? null : drawable);
                }


                holder.imageBgr.setImageDrawable(drawableHasSizes ? drawable : null);
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    holder.content.setBackground(null);
                } else {
                    //noinspection deprecation
                    holder.content.setBackgroundDrawable(null);
                }
                // Both targets are cleared when there is no drawable, so an image left from an
                // earlier binding disappears.
                holder.imageBgr.setImageDrawable(null);
            }

            // Passing null when there is no link removes any listener left on a recycled view from
            // an earlier product.
            holder.itemView.setOnClickListener(hasLink ? new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the index captured at bind time, 250 ms after the click so the
                            // click feedback can show first.
                            openUri(Uri.parse(links[position]));
                        }
                    }, 250L);
                }
            } : null);
        }


        private void bindFooterViewHolder(@NonNull final FooterViewHolder holder) {
            // The icon comes from a theme attribute: the collapse icon while expanded, the expand
            // icon while collapsed. expand() rebinds the footer so this updates.
            holder.imageExpand.setImageResource(ResourceUtils.resolveAttribute(mContext, isExpanded() ? R.attr.ic__action__collapse : R.attr.ic__action__expand));


            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The state is toggled only when the rotation animation ends, so the rows
                    // change after the icon has finished turning.
                    holder.imageExpand.startAnimation(
                            Animations.loadAnimation(mContext, R.anim.expand_rotate,
                                                     new SimpleAnimationListener() {
                                                         @Override
                                                         public void onAnimationEnd(Animation animation) {
                                                             if (isExpanded()) {
                                                                 collapse();
                                                             } else {
                                                                 expand();
                                                             }
                                                         }
                                                     }));
                }
            };


            // Both the whole footer row and its icon get the same listener, so a tap on either one
            // toggles the list.
            for (final View v : new View[]{holder.itemView, holder.imageExpand}) {
                v.setOnClickListener(listener);
            }
        }


        private String[] getLinks() {
            if (mLinks == null) {
                // Read from resources once and cached for every later bind.
                mLinks = mContext.getResources().getStringArray(R.array.home_screen__product_links);
            }
            return mLinks;
        }


        private Drawable[] getDrawables() {
            final Drawable[] result;
            if (mDrawables != null) {
                result = mDrawables;
            } else {
                // A TypedArray is needed to resolve drawable resource ids by index. The result is
                // cached so this runs only on the first call.
                final TypedArray drawables = mContext.getResources().obtainTypedArray(R.array.home_screen__product_drawables);
                try {
                    mDrawables = new Drawable[drawables.length()];
                    for (int i = 0; i < mDrawables.length; ++i) {
                        // Indexes that have no value stay null, and bindProductViewHolder treats
                        // those products as having no image.
                        if (drawables.hasValue(i)) {
                            mDrawables[i] = drawables.getDrawable(i);
                        }
                    }
                    result = mDrawables;
                } finally {
                    // Recycled in finally, so the TypedArray is released even if loading a
                    // drawable throws.
                    drawables.recycle();
                }
            }
            return result;
        }


        private void openUri(@NonNull final Uri uri) {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
            } catch (ActivityNotFoundException e) {
                // The Snackbar is attached to the content view of the static MainActivity.activity
                // rather than to this adapter's context, and it reuses the same message as the
                // header's toast.
                final Snackbar snackbar = Snackbar.make(MainActivity.activity.getWindow().getDecorView().findViewById(android.R.id.content), mContext.getString(R.string.playstore), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }


        /**
         * Does nothing if already expanded. The item count is measured before and after flipping
         * the flag to work out how many rows were added.
         */
        public synchronized void expand() {
            if (!mExpanded) {
                int oldCount;
                int newCount;

                oldCount = getItemCount();
                mExpanded = true;
                newCount = getItemCount();

                // The new products are inserted before the footer, which is rebound. If the
                // notification throws, a full refresh keeps the adapter and RecyclerView consistent.
                if (oldCount < newCount) {
                    try {
                        // Example with 120 titles: oldCount 101 and newCount 122, so 21 rows are
                        // inserted starting at position 100, where the footer was. The footer
                        // moves to 121 and is rebound so its icon switches to collapse.
                        notifyItemRangeInserted(oldCount - 1, newCount - oldCount);
                        notifyItemChanged(newCount - 1);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        notifyDataSetChanged();
                    }
                    // Scrolls first to the footer at newCount - 1, then 100 ms later back to
                    // oldCount - 1, the first newly inserted product.
                    smoothScrollRecyclerView(newCount - 1, oldCount - 1);
                }
            }
        }


        /**
         * Does nothing if already collapsed, and then computes the counts before and after the
         * flag change just as expand does.
         */
        public synchronized void collapse() {
            if (mExpanded) {
                int oldCount;
                int newCount;

                oldCount = getItemCount();
                mExpanded = false;
                newCount = getItemCount();

                if (newCount < oldCount) {
                    // A full refresh is used here rather than a range removal notification.
                    notifyDataSetChanged();
                    // Scrolls to the footer's new position, for example 100 when 120 titles shrink
                    // to 101 items.
                    smoothScrollRecyclerView(newCount - 1);
                }
            }
        }


        /**
         * Waits 100 ms so the RecyclerView can take in the notified changes before scrolling. A
         * second scroll follows 100 ms later only when the two positions differ.
         */
        private void smoothScrollRecyclerView(final int firstPosition, final int lastPosition) {


            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.smoothScrollToPosition(firstPosition);
                    if (firstPosition != lastPosition) {
                        mRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerView.smoothScrollToPosition(lastPosition);
                            }
                        }, 100L);
                    }
                }
            }, 100L);
        }


        private void smoothScrollRecyclerView(final int position) {
            // Scrolls to a single position by passing it as both targets, which skips the second
            // post.
            smoothScrollRecyclerView(position, position);
        }


        public boolean isExpanded() {
            return mExpanded;
        }


        public int getProductCount() {
            // A null titles array counts as zero products, which leaves only the header.
            return mTitles != null ? mTitles.length : 0;
        }


        /**
         * Holds the footer's expand/collapse icon, which bindFooterViewHolder binds and animates.
         */
        protected class FooterViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageExpand;


            public FooterViewHolder(@NonNull final View itemView) {
                super(itemView);
                imageExpand = (ImageView) itemView.findViewById(R.id.image__expand);
            }
        }


        protected class ProductViewHolder extends RecyclerView.ViewHolder {
            public final View content;
            public final ImageView imageBgr;
            public final ImageView imageMore;
            public final CardView card;
            public final TextView textTitle;


            /**
             * Looks up the card views once per holder. bindProductViewHolder then reuses them on
             * every rebind.
             */
            public ProductViewHolder(@NonNull final View itemView) {
                super(itemView);
                card = (CardView) itemView.findViewById(R.id.card);
                content = itemView.findViewById(R.id.content);
                textTitle = (TextView) itemView.findViewById(R.id.text__title);
                imageBgr = (ImageView) itemView.findViewById(R.id.image__bgr);
                imageMore = (ImageView) itemView.findViewById(R.id.image__more);
            }
        }


        /**
         * @see R.id#cardview_actions
         * @see R.id#actions_apply
         * @see R.id#actions_icons
         * @see R.id#actions_request
         * @see R.id#actions_wallpaper
         */
        protected class HeaderViewHolder extends RecyclerView.ViewHolder {
            public final CardView cardViewActions;
            public final View viewApplyIcons;
            public final View viewIcons;
            public final View viewWallpapers;
            public final View viewIconRequest;
            public final Button buttonMore;


            public HeaderViewHolder(@NonNull final View itemView) {
                super(itemView);
                // The boolean resource decides whether the action card is kept. When it is false,
                // the card is removed from the header layout and all five action fields are null.
                if (mContext.getResources().getBoolean(R.bool.home_screen__show_middle_action_bar)) {
                    cardViewActions = (CardView) itemView.findViewById(R.id.cardview_actions);
                    viewApplyIcons = cardViewActions.findViewById(R.id.actions_apply);
                    viewIcons = cardViewActions.findViewById(R.id.actions_icons);
                    viewIconRequest = cardViewActions.findViewById(R.id.actions_request);
                    viewWallpapers = cardViewActions.findViewById(R.id.actions_wallpaper);
                } else {
                    ((ViewGroup) itemView).removeView(itemView.findViewById(R.id.cardview_actions));
                    cardViewActions = null;
                    viewWallpapers = viewIconRequest = viewIcons = viewApplyIcons = null;
                }


                // Looked up in both cases, since the more button is outside the removable action
                // card.
                buttonMore = (Button) itemView.findViewById(R.id.button__more);
            }
        }
    }


}
