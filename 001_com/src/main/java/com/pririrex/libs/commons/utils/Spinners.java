package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pririrex.libs.commons.R;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Helping stuff for spinners.
 */
public class Spinners {

    private Spinners() {}

    /**
     * Creates a new array adapter using a simple layout
     * {@link R.layout#nw_commons__simple_spinner_item}.
     * 
     * @param context
     * @param objects
     * @return a new {@link ArrayAdapter}.
     */
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(Context context, T[] objects) {
        // The item and drop-down rows use separate layouts from this library.
        final ArrayAdapter<T> ret = new ArrayAdapter<T>(context, R.layout.nw_commons__simple_spinner_item,
                objects);
        ret.setDropDownViewResource(R.layout.nw_commons__simple_spinner_dropdown_item);
        return ret;
    }

    /**
     * Creates a new array adapter using a simple layout
     * {@link R.layout#nw_commons__simple_spinner_item}.
     * 
     * @param context
     * @param objects
     * @param elementClass the element's type.
     * @return a new {@link ArrayAdapter}.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(Context context, Collection<T> objects, Class<T> elementClass) {
        // The array needs the runtime element class because a generic array can't be created
        // directly. It is sized exactly, so toArray fills it. An empty collection gives an empty
        // adapter.
        return newSimpleArrayAdapter(context, objects.toArray((T[]) Array.newInstance(elementClass, objects.size())));
    }

}
