/*
 * Checks under Robolectric that TutorialHelper.show puts a ThemesTutorialFragment into an
 * activity's R.id.container. The test builds a real activity with that container and shows the
 * tutorial. It then drains the main looper so the fragment transaction commits, and inspects the
 * fragment's pager, page indicator, background colours and skip button.
 */
package com.pririrex.dashboard.tutorial;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.cleveroad.slidingtutorial.TutorialFragment;
import com.pririrex.dashboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialHelperTest {

    /** The tutorial replaces the caller's container: nine pages with their colours, and skip reaches the caller. */
    @Test
    public void showPutsTheNinePageTutorialInTheContainer() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final FrameLayout container = new FrameLayout(activity);
        // The fragment is looked up later by this id, so the container must carry it.
        container.setId(R.id.container);
        activity.setContentView(container);
        // Counts skip callbacks; an AtomicInteger is used because a lambda can capture only
        // effectively final variables.
        final AtomicInteger skips = new AtomicInteger();

        TutorialHelper.show(activity, v -> skips.incrementAndGet());
        // Runs the pending main-looper work, so the fragment transaction and the pager's layout
        // are done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        final Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof ThemesTutorialFragment);
        final TutorialFragment tutorial = (TutorialFragment) fragment;
        final ViewPager pager = tutorial.getViewPager();
        assertEquals(9, pager.getAdapter().getCount());
        // ThemesTutorialFragment keeps every page alive
        assertEquals(9, pager.getOffscreenPageLimit());
        // With every page kept, all nine page views are children of the pager, so the last one
        // (index 8) exists to be checked.
        assertEquals(9, pager.getChildCount());
        assertTrue(pager.getChildAt(8).findViewById(R.id.ivFirstImage).isShown());
        assertTrue(tutorial.getPagerIndicator().isShown());
        assertEquals(0xFFFF8800, ((ColorDrawable) pager.getBackground()).getColor());
        // Jumping to page 3 without smooth scrolling and then idling changes the pager's
        // background to that page's colour.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFCC0000, ((ColorDrawable) pager.getBackground()).getColor());

        tutorial.getSkipButton().performClick();
        // Exactly one call means the click reached the listener passed to show once.
        assertEquals(1, skips.get());
    }
}
