/*
 * Describes the layout and slot resources of an inventory app widget theme and loads them from
 * style resources. getThemes reads a theme array resource once, parses each style entry with
 * parse, and caches the result in a static array shared by all callers. parse resolves the theme's
 * layout, content view, background and slot-style array, then builds one Slot per slot style. Both
 * the theme and its slots can be written to and rebuilt from a Parcel, so the field order in
 * writeToParcel and in each CREATOR must stay aligned.
 */
package com.pririrex.libs.app_widgets.inventory.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.pririrex.libs.app_widgets.inventory.R;

@SuppressWarnings({"unused", "WeakerAccess"})
public class InventoryAppWidgetTheme implements Parcelable {

    // The middle part comes from getName(), so the value changes if this class is moved or
    // renamed.
    public static final String MIMETYPE_SLOT_ICON =
            "cafd8269-f250-435a-a668-f5ca9136a95b" +
                    "." + InventoryAppWidgetTheme.class.getName() +
                    "/slot-icon";

    // Resource ids for one slot of the widget layout, as read from one slot style in parse; a
    // field is 0 when that style lacks its attribute.
    public static class Slot implements Parcelable {

        @IdRes
        public final int slotId;
        @IdRes
        public final int containerId;
        @DrawableRes
        public final int backgroundRes;

        /**
         * Private, so slots come only from parse or from a Parcel.
         */
        private Slot(@IdRes int slotId, @IdRes int containerId, @DrawableRes int backgroundRes) {
            this.slotId = slotId;
            this.containerId = containerId;
            this.backgroundRes = backgroundRes;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written in the order slotId, containerId, backgroundRes; createFromParcel reads the
            // three ints back in that order, so a new field must be added on both sides together.
            dest.writeInt(slotId);
            dest.writeInt(containerId);
            dest.writeInt(backgroundRes);
        }

        public static final Parcelable.Creator<Slot> CREATOR = new Creator<Slot>() {
            @Override
            public Slot createFromParcel(Parcel source) {
                return new Slot(
                        source.readInt(),   // slotId
                        source.readInt(),   // containerId
                        source.readInt()    // backgroundRes
                );
            }

            @Override
            public Slot[] newArray(int size) {
                return new Slot[size];
            }
        };

    }//class Slot

    @LayoutRes
    public final int appWidgetLayoutRes;
    @IdRes
    public final int contentViewId;
    @DrawableRes
    public final int backgroundRes;
    // One entry per item of the theme's slot array, in the array's order; a slot array with no
    // items gives a zero-length array.
    @NonNull
    public final Slot[] slots;

    private InventoryAppWidgetTheme(
            @LayoutRes int appWidgetLayoutRes,
            @IdRes int contentViewId,
            @DrawableRes int backgroundRes,
            @NonNull Slot[] slots) {
        this.appWidgetLayoutRes = appWidgetLayoutRes;
        this.contentViewId = contentViewId;
        this.backgroundRes = backgroundRes;
        this.slots = slots;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three ints first, then the slot array, matching the read order in createFromParcel; each
        // Slot writes itself through its own writeToParcel.
        dest.writeInt(appWidgetLayoutRes);
        dest.writeInt(contentViewId);
        dest.writeInt(backgroundRes);
        dest.writeParcelableArray(slots, 0);
    }

    @SuppressWarnings("ConstantConditions")
    public static final Parcelable.Creator<InventoryAppWidgetTheme> CREATOR = new Creator<InventoryAppWidgetTheme>() {
        @Override
        public InventoryAppWidgetTheme createFromParcel(Parcel source) {
            int appWidgetLayoutRes = source.readInt();
            int contentViewId = source.readInt();
            int backgroundRes = source.readInt();
            // readParcelableArray returns Parcelable[], not Slot[], so each element is cast one by
            // one below. Slot's own class loader is passed so the framework can find Slot.
            Parcelable[] tmpSlots = source.readParcelableArray(Slot.class.getClassLoader());
            InventoryAppWidgetTheme.Slot[] slots = new InventoryAppWidgetTheme.Slot[tmpSlots.length];
            for (int i = 0; i < tmpSlots.length; i++) slots[i] = (InventoryAppWidgetTheme.Slot) tmpSlots[i];

            return new InventoryAppWidgetTheme(
                    appWidgetLayoutRes,
                    contentViewId,
                    backgroundRes,
                    slots
            );
        }

        @Override
        public InventoryAppWidgetTheme[] newArray(int size) {
            return new InventoryAppWidgetTheme[size];
        }
    };

    // Filled by the first getThemes call and returned as-is afterwards; nothing in this class
    // resets it, so later resource changes are not picked up.
    private static InventoryAppWidgetTheme[] mThemes;

    @NonNull
    public synchronized static InventoryAppWidgetTheme[] getThemes(@NonNull Context context) {
        if (mThemes == null) {
            TypedArray arThemes = context.getResources().obtainTypedArray(R.array.iaw_f26c9f3d__inventory_app_widget__themes);
            mThemes = new InventoryAppWidgetTheme[arThemes.length()];

            for (int i = 0; i < arThemes.length(); i++) {
                // Items that are not resources fall back to the 0 default here.
                mThemes[i] = parse(context, arThemes.getResourceId(i, 0));
            }

            // Released only after the loop, because getResourceId is still called on it inside the
            // loop.
            arThemes.recycle();
        }

        return mThemes;
    }

    @NonNull
    public static InventoryAppWidgetTheme parse(@NonNull Context context, @StyleRes int themeStyle) {
        // Attributes the style does not set read back as 0 below.
        TypedArray a = context.obtainStyledAttributes(themeStyle, R.styleable.Iaw_f26c9f3d__InventoryViewTheme);

        try {
            @LayoutRes
            int appWidgetLayout = a.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__app_widget_layout, 0);
            @IdRes
            int contentViewId = a.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__content_id, 0);
            @DrawableRes
            int background = a.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__background, 0);
            // The slots attribute names an array resource whose items are themselves slot styles,
            // each resolved on its own with the slot styleable.
            TypedArray arRawSlots = context.getResources().obtainTypedArray(
                    a.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__slots, 0));
            Slot[] slots = new Slot[arRawSlots.length()];

            // Inner try so the slot array is recycled even if building a slot throws; the outer
            // finally then still recycles the theme attributes.
            try {
                for (int i = 0; i < arRawSlots.length(); i++) {
                    TypedArray arSlot = context.obtainStyledAttributes(
                            arRawSlots.getResourceId(i, 0),
                            R.styleable.Iaw_f26c9f3d__InventoryViewSlot);

                    slots[i] = new Slot(
                            arSlot.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__slot_id, 0),
                            arSlot.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__container_id, 0),
                            arSlot.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__background, 0));
                    // Recycled as soon as its three ids are copied, since the Slot keeps only the
                    // ints.
                    arSlot.recycle();
                }
            } finally {
                arRawSlots.recycle();
            }

            return new InventoryAppWidgetTheme(
                    appWidgetLayout,
                    contentViewId,
                    background,
                    slots);
        } finally {
            a.recycle();
        }
    }

}//class InventoryAppWidgetTheme
