/*
 * Checks that ViewPagerIndicator measures itself and draws one circle per page of an attached
 * ViewPager, with the filled circle tracking the pager's current page. Drawing goes into Circles,
 * a Canvas that records each drawCircle call instead of painting, so the test reads centre x
 * positions and fill style in drawing order.
 */
package com.pririrex.libs.commons.widgets;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pririrex.libs.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerIndicatorTest {

    /** Records the circles drawn: their centre x and whether filled. */
    private static class Circles extends Canvas {
        /**
         * Centre x of each circle and whether its paint style was FILL, in drawing order.
         */
        final List<Float> xs = new ArrayList<>();
        final List<Boolean> filled = new ArrayList<>();

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            xs.add(cx);
            filled.add(paint.getStyle() == Paint.Style.FILL);
        }
    }

    private static Circles draw(ViewPagerIndicator indicator) {
        Circles canvas = new Circles();
        indicator.draw(canvas);
        return canvas;
    }

    /** One dot a page, sized from its attributes; the filled one follows the pager's page. */
    @Test
    public void oneDotPerPageFollowingThePager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Three pages; the other overrides are what a PagerAdapter needs for the pager to
                // add and remove page views.
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Radius 10px and divider 4px as raw attributes, so each dot is 20 across with 4 between
        // dots.
        ViewPagerIndicator indicator = new ViewPagerIndicator(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.nw_commons__circle_radius, "10px")
                .addAttribute(R.attr.nw_commons__divider_size, "4px")
                .build());
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(pager, 480, 400);
        layout.addView(indicator);
        activity.setContentView(layout);
        indicator.setViewPager(pager);

        indicator.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Three diameters of 20 plus two gaps of 4 give 68 wide; the height is one diameter, 20.
        assertEquals(3 * 20 + 2 * 4, indicator.getMeasuredWidth());
        assertEquals(20, indicator.getMeasuredHeight());
        Circles circles = draw(indicator);
        assertEquals(3, circles.xs.size());
        // The first centre sits at the radius, 10; the next at 10 + 20 + 4 = 34.
        assertEquals(10f, circles.xs.get(0), 0f);
        assertEquals(34f, circles.xs.get(1), 0f);
        // Page 0 is current, so the first circle is filled and the third is not.
        assertEquals(Boolean.TRUE, circles.filled.get(0));
        assertEquals(Boolean.FALSE, circles.filled.get(2));

        // A jump to page 2 without animation. getSelectedPage returns a float and reads exactly 2,
        // and the filled circle moves to the third.
        pager.setCurrentItem(2, false);
        circles = draw(indicator);
        assertEquals(2f, indicator.getSelectedPage(), 0f);
        assertEquals(Boolean.FALSE, circles.filled.get(0));
        assertEquals(Boolean.TRUE, circles.filled.get(2));
    }
}
