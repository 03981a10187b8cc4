/*
 * Hosts each adapter in a RecyclerView with a vertical linear layout, lays it out at a fixed size
 * and checks the rows that it binds. The banners adapter is checked for one row per URL of
 * R.array.homepage_urls, its drawable shown on the image and as the background of the content
 * view, and a tap that passes its URL to the callback. The bullet-point adapter is checked for one
 * row per entry of a framework text array, each with its text and a LinkMovementMethod.
 */
package com.pririrex.dashboard.adapters;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririrex.dashboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Without a measure and layout pass the RecyclerView creates no rows, and getChildCount would
     * be 0.
     */
    private static RecyclerView showList(Activity activity, RecyclerView.Adapter<?> adapter) {
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        list.measure(0, 0);
        // 480 by 800 pixels must fit every row, since the tests compare the child count with the
        // full item count.
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Each banner shows its drawable and a tap hands its URL to the caller. */
    @Test
    public void bannersBindTheirDrawableAndUrl() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> clicked = new ArrayList<>();
        // clicked::add records each URL the adapter passes to its callback.
        final RecyclerView list = showList(activity, new BannersAdapter(activity, clicked::add));

        final String[] urls = activity.getResources().getStringArray(R.array.homepage_urls);
        assertEquals(urls.length, list.getChildCount());
        final ImageView image = list.getChildAt(0).findViewById(R.id.image__bgr);
        assertNotNull(image.getDrawable());
        // The same drawable instance is shown by the image and used as the background of the
        // content view.
        assertSame(image.getDrawable(), list.getChildAt(0).findViewById(R.id.content).getBackground());
        list.getChildAt(0).performClick();
        assertEquals(urls[0], clicked.get(0));
    }

    /** Each entry of the array is one row of text with live links. */
    @Test
    public void bulletPointsBindTheirText() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A framework array, so the test does not rely on the app's own string resources.
        final RecyclerView list = showList(activity,
                new BulletPointListViewAdapter(activity, android.R.array.emailAddressTypes));

        final CharSequence[] items = activity.getResources().getTextArray(android.R.array.emailAddressTypes);
        assertEquals(items.length, list.getChildCount());
        for (int i = 0; i < items.length; i++) {
            final TextView title = list.getChildAt(i).findViewById(R.id.title);
            assertEquals(items[i].toString(), title.getText().toString());
            // LinkMovementMethod makes the links in the text respond to taps.
            assertTrue(title.getMovementMethod() instanceof LinkMovementMethod);
        }
    }
}
