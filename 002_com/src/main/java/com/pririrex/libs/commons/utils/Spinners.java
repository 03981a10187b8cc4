package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pririrex.libs.commons.R;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Basic utilities to deal with spinner.
 * 
 * 
 */
public class Spinners {

    private Spinners() {
    }

    /**
     * Constructs a new <strong>simple</strong> array adapter for spinner.
     * 
     * @param context
     *            the context.
     * @param objects
     *            the collection of objects.
     * @param c
     *            class of element type {@code T}.
     * @return the new instance. Use this method when implementing is too hard
     *         and you don't need to customize the layout.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(Context context, Collection<T> objects, Class<T> c) {
        // A typed array of exactly the collection's size is made so toArray fills it instead of
        // returning an Object[] that would fail the T[] type.
        return newSimpleArrayAdapter(context, objects.toArray((T[]) Array.newInstance(c, objects.size())));
    }

    /**
     * Constructs a new <strong>simple</strong> array adapter for spinner.
     * 
     * @param context
     *            the context.
     * @param objects
     *            the array of objects.
     * @return the new instance. Use this method when implementing is too hard
     *         and you don't need to customize the layout.
     */
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(Context context, T[] objects) {
        // Uses the library's own item layout; the objects' toString() gives each row's text.
        ArrayAdapter<T> result = new ArrayAdapter<>(context, R.layout.nw_commons__simple_spinner_item, objects);
        result.setDropDownViewResource(R.layout.nw_commons__simple_spinner_dropdown_item);
        return result;
    }
}
