/*
 * Tests ActivityWithFragments under Robolectric. One test builds an intent with IntentBuilder and
 * checks that the started activity shows the toolbar title, the home-as-up option, horizontal-only
 * padding and the hosted WebViewFragment with its arguments. The other writes a FragmentInfo to a
 * Parcel and reads it back through CREATOR.
 */
package bratania.android.fad7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.fad7.fragments.WebViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies the Android framework that the activity, fragment and Parcel
 * calls need on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWithFragmentsTest {

    /** The builder's intent opens the screen with its toolbar as action bar and the hosted fragment. */
    @Test
    public void settingsScreenOpensWithToolbarAndHostedFragment() {
        final Context context = RuntimeEnvironment.getApplication();
        final Bundle args = new Bundle();
        // WebViewFragment fails without a target, so some HTML text is passed even though only the
        // hosting is checked here.
        args.putCharSequence(WebViewFragment.EXTRA_TARGET, "<p>Settings</p>");
        final Intent intent = new ActivityWithFragments.IntentBuilder(context, ActivityWithFragments.class)
                .setUseToolbarAsActionBar()
                .setHomeAsUp(true)
                .setPadding(ActivityWithFragments.Padding.HORIZONTAL)
                .setFragment(WebViewFragment.class, args)
                .setTitle("Settings")
                .build();

        // setup drives the activity through create, start and resume, so the fragment's view
        // exists and can be shown.
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent)
                .setup().get();

        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.fad7_f5f48ccd__toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        final ActionBar actionBar = activity.getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit among the display options, so it is masked out rather than
        // compared for equality.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        final View container = activity.findViewById(R.id.fad7_f5f48ccd__fragment);
        // HORIZONTAL padding must set the left side and leave the top at zero; the exact amount is
        // not pinned down.
        assertNotEquals(0, container.getPaddingLeft());
        assertEquals(0, container.getPaddingTop());
        final WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment);
        assertEquals("<p>Settings</p>", fragment.getArguments().getCharSequence(WebViewFragment.EXTRA_TARGET));
        assertTrue(fragment.getView().isShown());
    }

    @Test
    public void fragmentInfoSurvivesParcelling() {
        final Bundle args = new Bundle();
        args.putInt("id", 42);
        final Parcel parcel = Parcel.obtain();
        new ActivityWithFragments.FragmentInfo(WebViewFragment.class, 9, args).writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise createFromParcel would start at the end
        // of the written data.
        parcel.setDataPosition(0);

        final ActivityWithFragments.FragmentInfo info = ActivityWithFragments.FragmentInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The class is restored by its name, and the id and the arguments bundle come back with
        // their values.
        assertEquals(WebViewFragment.class.getName(), info.className);
        assertEquals(9, info.id);
        assertEquals(42, info.args.getInt("id"));
    }
}
