package com.pririrex.piptec.fragment.adapters;

/**
 * One cell of an icon grid: the drawable id of the icon.
 */
public class IconListItems {

    private final int icon;

    public IconListItems(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }
}
