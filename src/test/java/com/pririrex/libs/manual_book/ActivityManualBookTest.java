/*
 * Drives the manual book activity the way the app opens it. caller, a plain activity, calls a
 * static starter, and startedActivity builds ActivityManualBook from the intent recorded, so the
 * extras the starter set reach the activity. Tests then page through the slides with click, which
 * drains the main looper so that pager moves and started activities are visible before asserting.
 * The first-time flag is kept in LibSettings and read by the first-time starter; Got it clears it.
 */
package com.pririrex.libs.manual_book;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririrex.libs.commons.widgets.ViewPagerIndicator;
import com.pririrex.libs.manual_book.utils.LibSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityManualBookTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The program's screen that opens the manual. */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /** Builds the activity from the intent the static starter sent, as Android starts it. */
    private ActivityManualBook startedActivity() {
        // Takes the latest intent started from caller; each test pairs one starter call with one
        // startedActivity call.
        final Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(ActivityManualBook.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityManualBook.class, intent).setup().get();
    }

    private static void click(View view) {
        view.performClick();
        // Clicks post pager scrolls and fragment work to the main looper; idling applies them
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Seven slides, each on its background; Next moves on and the indicator follows; on the last one Next closes. */
    @Test
    public void pagesThroughTheSevenSlides() {
        ActivityManualBook.startToShowManualBook(caller);
        final ActivityManualBook activity = startedActivity();
        final ViewPager pager = activity.findViewById(R.id.nw_manual_book__pager);
        final ViewPagerIndicator indicator = activity.findViewById(R.id.nw_manual_book__pager_indicator);
        final Button next = activity.findViewById(R.id.nw_manual_book__button__next);
        final Button gotIt = activity.findViewById(R.id.nw_manual_book__button__got_it);
        // Seven slides, index 0 to 6. The typeface is compared by identity, so LibSettings must
        // hand back the same instance every time.
        assertEquals(7, indicator.getPageCount());
        assertSame(LibSettings.getTypefaceRobotoLight(activity), next.getTypeface());

        for (int page = 0; page < 7; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, indicator.getSelectedPage(), 0f);
            // On the last slide, index 6, Next reads "Got it" and the separate Got it button is
            // gone.
            assertEquals(page == 6 ? "Got it" : "Next", next.getText().toString());
            assertEquals(page == 6 ? View.GONE : View.VISIBLE, gotIt.getVisibility());
            if (page < 6) {
                click(next);
                assertFalse(activity.isFinishing());
            }
        }
        // The slide on screen shows its text in the light typeface over its picture.
        final View root = activity.getSupportFragmentManager().getFragments().get(
                activity.getSupportFragmentManager().getFragments().size() - 1).getView();
        assertTrue(root.getBackground() instanceof BitmapDrawable);
        assertSame(LibSettings.getTypefaceRobotoLight(activity),
                ((TextView) root.findViewById(R.id.nw_manual_book__text_1)).getTypeface());

        // Next on the last slide finishes the activity instead of paging.
        click(next);
        assertTrue(activity.isFinishing());
    }

    /** For first-time use the manual shows until Got it clears the flag; then it closes at once, unless asked for. */
    @Test
    public void showsOnceForFirstTimeUse() {
        // Fresh settings start in first-time mode.
        assertTrue(LibSettings.isFirstTimeUse(app));
        ActivityManualBook.startToShowManualBookForFirstTimeUse(caller);
        final ActivityManualBook first = startedActivity();
        assertFalse(first.isFinishing());
        // Back does not close the first-time manual; the Got it button closes it and clears the
        // flag.
        first.onBackPressed();
        assertFalse(first.isFinishing());
        click(first.findViewById(R.id.nw_manual_book__button__got_it));
        assertTrue(first.isFinishing());
        assertFalse(LibSettings.isFirstTimeUse(app));

        // With the flag cleared, the first-time starter's activity finishes at once, while the
        // plain starter still shows the manual.
        ActivityManualBook.startToShowManualBookForFirstTimeUse(caller);
        assertTrue(startedActivity().isFinishing());
        ActivityManualBook.startToShowManualBook(caller);
        assertFalse(startedActivity().isFinishing());
    }

    /** The first slide's button opens the launcher's store page. */
    @Test
    public void firstSlideOpensTheLaunchersStorePage() {
        ActivityManualBook.startToShowManualBook(caller);
        final ActivityManualBook activity = startedActivity();
        // The download button on slide 0 starts a view intent for the launcher's store page.
        click(activity.findViewById(R.id.nw_manual_book__button__download_nova_launcher));
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.teslacoilsw.launcher"),
                intent.getData());
    }
}
