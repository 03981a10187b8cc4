/*
 * Checks IconRequestAdapter inside a real RecyclerView built on the dark app theme, with the
 * layout forced by hand. A listener records every tapped position. Three items are bound and their
 * title, checkbox and card colour are checked. One item is then removed, and a tap on the row that
 * moved up must report its new position. A null list leaves the adapter empty.
 */
package com.pririrex.piptec.fragment.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pririrex.piptec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The icon request list: rows bound from the items, removal keeps the tapped positions current. */
@RunWith(RobolectricTestRunner.class)
public class IconRequestAdapterTest {

    @Test
    public void rowsShowTheAppsAndRemovalKeepsTapPositionsCurrent() {
        // The dark theme wrapper is the context the card background is resolved in; the colour
        // checked below is the dark card background.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppThemeDark);
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        IconRequestAdapter adapter = new IconRequestAdapter(context);
        recycler.setAdapter(adapter);
        // Collects each position passed to the tap listener, in order.
        final List<Integer> taps = new ArrayList<>();
        adapter.setOnTapListener(new OnTapListener() {
            @Override
            public void onTapView(int position) {
                taps.add(position);
            }
        });
        adapter.updateList(Arrays.asList(item("Alpha", true), item("Notes", false), item("Zebra", true)));
        layout(recycler);

        // Row 1 holds "Notes", the only item created unselected.
        View notes = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Notes", ((TextView) notes.findViewById(R.id.app_title)).getText().toString());
        assertFalse(((CheckBox) notes.findViewById(R.id.app_checked)).isChecked());
        assertTrue(((CheckBox) recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.app_checked)).isChecked());
        assertEquals(context.getResources().getColor(R.color.cardview_dark_background),
                ((CardView) notes.findViewById(R.id.cardview)).getCardBackgroundColor().getDefaultColor());

        // Removing "Alpha" moves "Zebra" from position 2 to 1.
        adapter.removeAt(0);
        layout(recycler);
        assertEquals(2, adapter.getList().size());
        assertEquals("Zebra", adapter.getList().get(1).getName());
        // The tap on "Zebra" reports 1, the position after removal and not the 2 it was first
        // bound at.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Arrays.asList(1), taps);

        // A null list is taken as empty instead of failing.
        adapter.updateList(null);
        assertEquals(0, adapter.getItemCount());
    }

    /**
     * The package is built from the lowercased name, e.g. "Notes" gives "com.example.notes"; every
     * item shares the same activity name and icon.
     */
    private static IconRequestListItems item(String name, boolean selected) {
        return new IconRequestListItems(name, "com.example." + name.toLowerCase(), "com.example.Main",
                new ColorDrawable(0xFF2E7D32), selected);
    }

    /**
     * Runs posted work, then measures and lays out 480 by 2000 pixels by hand, because a
     * RecyclerView without a window never lays itself out. The height leaves room for all three
     * rows.
     */
    private static void layout(RecyclerView recycler) {
        shadowOf(Looper.getMainLooper()).idle();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
    }
}
