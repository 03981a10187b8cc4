package com.pririrex.libs.commons.utils;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An easy way to put data in the {@link android.os.Bundle} without specifying
 * the keys constantly.
 * 
 * 
 */
public class ParcelableData {

    /** The internal data map. */
    private final Map<String, Object> mData = new HashMap<>();

    /**
     * Gets the parcelable with the specified key.
     * <p>
     * <strong>Usage:</strong>
     * </p>
     * 
     * <pre>
     * ParcelableData data = new ParcelableData();
     * // ...
     * Intent intent = new Intent(this, MyActivity.class);
     * Bundle extras = new Bundle();
     * extras.putParcelable(MyActivity.EXTRA_USER, data.getParcelable(MyActivity.EXTRA_USER));
     * intent.putExtras(extras);
     * startActivity(intent);
     * </pre>
     * 
     * @param key
     *            the key.
     * @return the value if any, or {@code null}.
     */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T getParcelable(String key) {
        // Unchecked cast: a stored value of another type fails with ClassCastException at the
        // caller's assignment, not here. A missing key returns null.
        return (T) mData.get(key);
    }

    /**
     * Gets the array of parcelables with the specified key.
     * 
     * @param key
     *            the key.
     * @return the value if any, or {@code null}
     * @see #getParcelable(String)
     */
    public Parcelable[] getParcelableArray(String key) {
        // A key holding a different kind of value throws ClassCastException here.
        return (Parcelable[]) mData.get(key);
    }

    /**
     * Gets array list of parcelables with the specified key.
     * 
     * @param key
     *            the key.
     * @return the value if any, or {@code null}
     * @see #getParcelable(String)
     */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> ArrayList<T> getParcelableArrayList(String key) {
        // Raw cast; element types are not checked, so a mismatch shows up only when elements are
        // read.
        return (ArrayList) mData.get(key);
    }

    /**
     * Puts a parcelable.
     * 
     * @param key
     *            the key.
     * @param parcelable
     *            the parcelable.
     */
    public void put(String key, Parcelable parcelable) {
        // One map serves all three put overloads, so reusing a key replaces a value of any kind.
        mData.put(key, parcelable);
    }

    /**
     * Puts array list of {@link Parcelable}.
     * 
     * @param key
     *            the key.
     * @param parcelables
     *            the array list of parcelables.
     */
    public void put(String key, ArrayList<? extends Parcelable> parcelables) {
        mData.put(key, parcelables);
    }

    /**
     * Puts array of {@link Parcelable}.
     * 
     * @param key
     *            the key.
     * @param parcelables
     *            the array of parcelables.
     */
    public void put(String key, Parcelable[] parcelables) {
        mData.put(key, parcelables);
    }
}
