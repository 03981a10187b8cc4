/*
 * Runs a seven-page swipeable manual. The static helpers build or send an Intent carrying one of
 * two action strings, and onCreate reads that action to decide whether to show the manual. It then
 * wires a pager whose adapter builds one fragment per Page constant. A page-change listener
 * relabels the Next button and hides the Got-it button on the last page, and a shared click
 * listener either moves the pager on or clears the first-time flag and closes the activity. Back
 * presses are ignored; the buttons are what close it.
 */
package com.pririrex.libs.manual_book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.pririrex.libs.commons.activities.BaseActivity;
import com.pririrex.libs.commons.widgets.ViewPagerIndicator;
import com.pririrex.libs.manual_book.fragments.FragmentSlide1;
import com.pririrex.libs.manual_book.fragments.FragmentSlide2;
import com.pririrex.libs.manual_book.fragments.FragmentSlide3;
import com.pririrex.libs.manual_book.fragments.FragmentSlide4;
import com.pririrex.libs.manual_book.fragments.FragmentSlide5;
import com.pririrex.libs.manual_book.fragments.FragmentSlide6;
import com.pririrex.libs.manual_book.fragments.FragmentSlide7;
import com.pririrex.libs.manual_book.utils.LibSettings;

public class ActivityManualBook extends BaseActivity {
    private static final String CLASSNAME = ActivityManualBook.class.getName();
    /**
     * Both actions are prefixed with the class name so they stay distinct from actions used
     * elsewhere; onCreate compares the incoming action against them.
     */
    public static final String
            ACTION_SHOW_MANUAL_BOOK_FOR_FIRST_TIME_USE = CLASSNAME + ".SHOW_MANUAL_BOOK_FOR_FIRST_TIME_USE",
            ACTION_SHOW_MANUAL_BOOK = CLASSNAME + ".SHOW_MANUAL_BOOK";

    /**
     * Creates a new {@code Intent} that can use for
     * {@link #startActivity(android.content.Intent)}.
     *
     * @param context The context.
     * @return new {@code Intent}.
     */
    public static final Intent newIntentToShowManualBookForFirstTimeUse(Context context) {
        // The Intent names this class as its component, so it starts this activity directly and
        // the action only chooses behaviour in onCreate; the data URI is left null.
        return new Intent(ACTION_SHOW_MANUAL_BOOK_FOR_FIRST_TIME_USE, null, context, ActivityManualBook.class);
    }

    /**
     * Launches this activity. This uses
     * {@link #newIntentToShowManualBookForFirstTimeUse(android.content.Context)} to create {@code Intent} for
     * {@link #startActivity(android.content.Intent)}.
     *
     * @param context The context.
     */
    public static final void startToShowManualBookForFirstTimeUse(Context context) {
        context.startActivity(newIntentToShowManualBookForFirstTimeUse(context));
    }

    /**
     * Creates a new {@code Intent} that can use for
     * {@link #startActivity(android.content.Intent)}.
     *
     * @param context The context.
     * @return new {@code Intent}.
     */
    public static final Intent newIntentToShowManualBook(Context context) {
        // Same shape as the first-time Intent, but this action makes onCreate show the manual
        // whatever the first-time flag says.
        return new Intent(ACTION_SHOW_MANUAL_BOOK, null, context, ActivityManualBook.class);
    }

    /**
     * Launches this activity. This uses
     * {@link #newIntentToShowManualBook(android.content.Context)} to create {@code Intent} for
     * {@link #startActivity(android.content.Intent)}.
     *
     * @param context The context.
     */
    public static final void startToShowManualBook(Context context) {
        context.startActivity(newIntentToShowManualBook(context));
    }

    /**
     * Found in onCreate; both listeners below read these fields, so they are set before any page
     * change or click can arrive.
     */
    private ViewPager mViewPager;
    private ViewPagerIndicator mViewPagerIndicator;
    private Button mButtonNext, mButtonGotIt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The plain action shows the manual. With the first-time action, finish() is called once
        // LibSettings.isFirstTimeUse returns false; finish() does not return from onCreate, so the
        // layout and pager below are still built before the activity closes. Any other or null
        // action falls through both checks and shows the manual, and equals is called on the
        // constant so a null action is fine.
        if (ACTION_SHOW_MANUAL_BOOK.equals(getIntent().getAction())) {
            // do not finish activity
        } else if (ACTION_SHOW_MANUAL_BOOK_FOR_FIRST_TIME_USE.equals(getIntent().getAction())) {
            if (!LibSettings.isFirstTimeUse(this)) {
                finish();
            }
        }

        setContentView(R.layout.nw_manual_book__activity__manual_book);

        mViewPager = (ViewPager) findViewById(R.id.nw_manual_book__pager);
        mViewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.nw_manual_book__pager_indicator);
        mButtonNext = (Button) findViewById(R.id.nw_manual_book__button__next);
        mButtonGotIt = (Button) findViewById(R.id.nw_manual_book__button__got_it);

        // The page listener is what keeps the Next label and the Got-it visibility in step with
        // the selected page.
        mViewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(mViewPagerOnPageChangeListener);
        mViewPagerIndicator.setViewPager(mViewPager);
        // Both buttons get the same typeface and share one click listener, which tells them apart
        // by view ID.
        for (Button button : new Button[]{mButtonNext, mButtonGotIt}) {
            button.setTypeface(LibSettings.getTypefaceRobotoLight(this));
            button.setOnClickListener(mButtonsOnClickListener);
        }
    }

    /**
     * Super is not called, so the back key does not close the manual; the buttons below call
     * finish() instead.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Declaration order is page order: ordinal 0 is SLIDE_1. The adapter both counts and indexes
     * these constants, so adding, removing or reordering one changes the pages with no other edit.
     */
    private enum Page {
        SLIDE_1(FragmentSlide1.class),
        SLIDE_2(FragmentSlide2.class),
        SLIDE_3(FragmentSlide3.class),
        SLIDE_4(FragmentSlide4.class),
        SLIDE_5(FragmentSlide5.class),
        SLIDE_6(FragmentSlide6.class),
        SLIDE_7(FragmentSlide7.class);

        public final Class<? extends Fragment> fragmentClass;

        Page(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }
    }

    /**
     * FragmentStatePagerAdapter may drop fragments of pages far from the current one and call
     * getItem again later, so each call returns a new fragment.
     */
    private class PageAdapter extends FragmentStatePagerAdapter {
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position lies in 0 to getCount()-1; for example, position 4 gives SLIDE_5 and a new
            // FragmentSlide5. Reflection needs each slide class to have an accessible no-argument
            // constructor, and any failure is rethrown unchecked.
            final Page page = Page.values()[position];
            try {
                return page.fragmentClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getCount() {
            // Seven constants give seven pages, with last index 6.
            return Page.values().length;
        }
    }

    /**
     * Listen to when pages change, to update buttons state.
     */
    private final ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // With 7 pages the final index is 6. Selecting page 6 gives Next the Got it text and
            // hides the separate Got-it button, and going back to any earlier page restores both.
            final boolean isFinalPage = position == mViewPager.getAdapter().getCount() - 1;
            if (isFinalPage) {
                mButtonNext.setText(R.string.nw_manual_book__text__got_it);
                mButtonGotIt.setVisibility(View.GONE);
            } else {
                mButtonNext.setText(R.string.nw_manual_book__next);
                mButtonGotIt.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * All buttons' on-click listener.
     */
    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nw_manual_book__button__next) {
                // With 7 pages: from page 2 the next index is 3, which is below 7, so the pager
                // moves to page 3. From page 6 the next index is 7, which is at least 7, so Next
                // acts like Got it.
                final int nextPageIndex = mViewPager.getCurrentItem() + 1;
                if (nextPageIndex >= mViewPager.getAdapter().getCount()) {
                    // Passing false here is the value onCreate's first-time check later reads
                    // through LibSettings.isFirstTimeUse.
                    LibSettings.setFirstTimeUse(ActivityManualBook.this, false);
                    finish();
                } else {
                    mViewPager.setCurrentItem(nextPageIndex);
                }
            } else if (v.getId() == R.id.nw_manual_book__button__got_it) {
                // Got it skips the remaining pages and does what Next does on the last page: clear
                // the first-time flag and close.
                LibSettings.setFirstTimeUse(ActivityManualBook.this, false);
                finish();
            }
        }
    };
}
