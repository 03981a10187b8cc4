/*
 * Describes one visual theme of the inventory app widget: its layout, content view id and
 * background, plus a row of slots, each with its own slot id, container id and background. parse
 * reads these values from one style resource and follows that style's slots reference to an array
 * of per-slot styles. getThemes parses every style listed in the theme array resource and caches
 * the result on the first call. Both the theme and its slots are Parcelable, and each writes its
 * ints in a fixed order that its CREATOR reads back in the same order.
 */
package com.pririrex.libs.app_widgets.inventory.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.pririrex.libs.app_widgets.inventory.R;

public class InventoryAppWidgetTheme implements Parcelable {
    public static final String MIMETYPE_SLOT_ICON = "cafd8269-f250-435a-a668-f5ca9136a95b."
            + InventoryAppWidgetTheme.class.getName() + "/slot-icon";

    /**
     * Resource ids read by parse; any attribute missing from the style leaves 0.
     */
    public final int appWidgetLayoutRes, backgroundRes, contentViewId;

    @NonNull
    public final Slot[] slots;

    private InventoryAppWidgetTheme(final int appWidgetLayoutRes,
                                    final int contentViewId,
                                    final int backgroundRes,
                                    @NonNull final Slot[] slots) {
        this.appWidgetLayoutRes = appWidgetLayoutRes;
        this.contentViewId = contentViewId;
        this.backgroundRes = backgroundRes;

        this.slots = slots;
    }

    /**
     * Filled by the first getThemes call. After that, the same array instance is handed to every
     * caller.
     */
    private static InventoryAppWidgetTheme[] mThemes;

    @NonNull
    public static synchronized InventoryAppWidgetTheme[] getThemes(@NonNull final Context context) {
        if (mThemes == null) {
            // The cache is built from the first caller's context, so later calls with other
            // contexts or configurations get those first results.
            final TypedArray ta = context.getResources()
                    .obtainTypedArray(R.array.iaw_f26c9f3d__inventory_app_widget__themes);
            mThemes = new InventoryAppWidgetTheme[ta.length()];
            for (int i = 0; i < mThemes.length; i++)
                mThemes[i] = parse(context, ta.getResourceId(i, 0));
            ta.recycle();
        }

        return mThemes;
    }

    @NonNull
    public static InventoryAppWidgetTheme parse(@NonNull final Context context, @StyleRes final int theme) {
        final TypedArray ta = context.obtainStyledAttributes(theme, R.styleable.Iaw_f26c9f3d__InventoryViewTheme);
        try {
            final int appWidgetLayoutRes = ta.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__app_widget_layout, 0);
            final int contentViewId = ta.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__content_id, 0);
            final int backgroundRes = ta.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__background, 0);
            // The slots attribute must reference an array resource whose items are slot style ids;
            // each slot style is read with the slot styleable below.
            final TypedArray slotsArr = context.getResources().obtainTypedArray(ta.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__slots, 0));
            final Slot[] slots = new Slot[slotsArr.length()];
            try {
                for (int i = 0; i < slotsArr.length(); i++) {
                    final TypedArray a = context.obtainStyledAttributes(slotsArr.getResourceId(i, 0),
                            R.styleable.Iaw_f26c9f3d__InventoryViewSlot);
                    // The Slot constructor takes slotId, containerId and backgroundRes in that
                    // order, which differs from the field declaration order.
                    slots[i] = new Slot(a.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__slot_id, 0),
                            a.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__container_id, 0),
                            a.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__background, 0));
                    a.recycle();
                }
            } finally {
                // The finally block recycles the slot array even if reading a slot style throws;
                // the outer finally does the same for the theme attributes.
                slotsArr.recycle();

            }

            // The constructor takes the content view id before the background, matching
            // writeToParcel and CREATOR.
            return new InventoryAppWidgetTheme(appWidgetLayoutRes, contentViewId, backgroundRes, slots);
        } finally {
            ta.recycle();
        }
    }

    public static final Creator<InventoryAppWidgetTheme> CREATOR = new Creator<InventoryAppWidgetTheme>() {
        @Override
        public InventoryAppWidgetTheme createFromParcel(final Parcel p) {
            // The read order must match writeToParcel: layout, content view id, background, then
            // the slot array.
            final int appWidgetLayoutRes = p.readInt();
            final int contentViewId = p.readInt();
            final int backgroundRes = p.readInt();
            // readParcelableArray returns Parcelable[], so each element is cast into a typed Slot
            // array.
            final Parcelable[] ps = p.readParcelableArray(Slot.class.getClassLoader());
            final Slot[] slots = new Slot[ps.length];
            for (int i = 0; i < ps.length; i++) slots[i] = (Slot) ps[i];

            return new InventoryAppWidgetTheme(appWidgetLayoutRes, contentViewId, backgroundRes, slots);
        }

        @Override
        public InventoryAppWidgetTheme[] newArray(final int size) {
            return new InventoryAppWidgetTheme[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(appWidgetLayoutRes);
        dest.writeInt(contentViewId);
        dest.writeInt(backgroundRes);
        // writeParcelableArray records each element's class, so readParcelableArray can rebuild
        // them through Slot.CREATOR.
        dest.writeParcelableArray(slots, 0);
    }

    public static class Slot implements Parcelable {
        public final int containerId, backgroundRes, slotId;

        private Slot(final int slotId, final int containerId, final int backgroundRes) {
            this.slotId = slotId;
            this.containerId = containerId;
            this.backgroundRes = backgroundRes;
        }


        public static final Creator<Slot> CREATOR = new Creator<Slot>() {
            @Override
            public Slot createFromParcel(Parcel p) {
                // Java evaluates arguments left to right, so the three reads fill slotId,
                // containerId and backgroundRes in the order writeToParcel wrote them.
                return new Slot(p.readInt(), p.readInt(), p.readInt());
            }

            @Override
            public Slot[] newArray(int size) {
                return new Slot[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(slotId);
            dest.writeInt(containerId);
            dest.writeInt(backgroundRes);
        }
    }
}
