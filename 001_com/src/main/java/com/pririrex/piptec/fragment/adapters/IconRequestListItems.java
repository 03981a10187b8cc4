package com.pririrex.piptec.fragment.adapters;

import android.graphics.drawable.Drawable;

/**
 * One launcher app of the icon request list: its label, package, activity class, icon and whether
 * it is selected for the request.
 */
public class IconRequestListItems {

    private final String name;
    private final String pkgname;
    private final String classname;
    private final Drawable image;
    private final boolean selected;

    public IconRequestListItems(String name, String pkgname, String classname, Drawable image,
                                boolean selected) {
        this.name = name;
        this.pkgname = pkgname;
        this.classname = classname;
        this.image = image;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getPkgname() {
        return pkgname;
    }

    public String getClassname() {
        return classname;
    }

    public Drawable getImage() {
        return image;
    }

    public boolean isSelected() {
        return selected;
    }
}
