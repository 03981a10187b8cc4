/*
 * Callback through which the adapters report the position of a tapped row.
 */
package com.pririrex.piptec.fragment.adapters;

public interface OnTapListener {
    void onTapView(int position);
}
