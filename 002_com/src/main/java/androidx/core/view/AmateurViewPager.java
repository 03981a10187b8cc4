/*
 * A ViewPager subclass that adds only constructors, plus a nested page-change listener that tracks
 * whether the pager is scrolling and in which direction. ViewPager reports state changes and
 * scroll progress to the listener. onPageScrollStateChanged sets the scrolling flag and resets the
 * direction when idle, onPageScrolled derives the direction from page index changes or pixel
 * offsets, and onPageSelected clears the direction when no scroll is under way. Callers read the
 * result through getScrollDirection and isScrolling.
 */
package androidx.core.view;

import android.content.Context;
import android.util.AttributeSet;

import android.support.v4.view.ViewPager;

public class AmateurViewPager extends ViewPager {

    public AmateurViewPager(Context context) {
        super(context);
    }

    public AmateurViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class SimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        public static final int SCROLL_DIRECTION_UNKNOWN = -1;
        public static final int SCROLL_DIRECTION_LEFT_TO_RIGHT = 0;
        public static final int SCROLL_DIRECTION_RIGHT_TO_LEFT = 1;

        private int scrollDirection = SCROLL_DIRECTION_UNKNOWN;
        private boolean scrolling = false;

        /**
         * Both start at zero and are written by onPageScrolled, which compares each new callback
         * against them.
         */
        private int lastScrollingPosition;
        private int lastScrollOffset;

        public int getScrollDirection() {
            return scrollDirection;
        }

        public boolean isScrolling() {
            return scrolling;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Clearing the direction on idle keeps a stale direction from being read after
                    // scrolling ends.
                    scrollDirection = SCROLL_DIRECTION_UNKNOWN;
                    scrolling = false;
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                case ViewPager.SCROLL_STATE_SETTLING:
                    scrolling = true;
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // For example, going from page 1 to page 2 gives 1 < 2, so LEFT_TO_RIGHT. On the same
            // page, offsets of 100 then 150 pixels also give LEFT_TO_RIGHT, and equal offsets give
            // UNKNOWN.
            if (lastScrollingPosition != position) {
                // The page changed: compare page indexes to find the direction
                if (lastScrollingPosition < position) {
                    scrollDirection = SCROLL_DIRECTION_LEFT_TO_RIGHT;
                } else {
                    scrollDirection = SCROLL_DIRECTION_RIGHT_TO_LEFT;
                }

                lastScrollingPosition = position;
            } else {
                if (lastScrollOffset < positionOffsetPixels) {
                    scrollDirection = SCROLL_DIRECTION_LEFT_TO_RIGHT;
                } else if (lastScrollOffset > positionOffsetPixels) {
                    scrollDirection = SCROLL_DIRECTION_RIGHT_TO_LEFT;
                } else {
                    scrollDirection = SCROLL_DIRECTION_UNKNOWN;
                }

            }
            // This is stored on every call, page changes included, so the next same-page
            // comparison uses the latest pixel offset.
            lastScrollOffset = positionOffsetPixels;
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (!isScrolling()) {
                // Making sure that we end up with an unknown scroll direction when no scrolling takes place
                scrollDirection = SCROLL_DIRECTION_UNKNOWN;
            }
        }
    }
}
