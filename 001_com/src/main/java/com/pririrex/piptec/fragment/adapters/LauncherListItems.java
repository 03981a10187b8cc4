package com.pririrex.piptec.fragment.adapters;

/**
 * One launcher card: its title (a launcher_titles entry), card art and whether it is installed.
 */
public class LauncherListItems {

    private final String title;
    private final int icon;
    private final boolean installed;

    public LauncherListItems(String title, int icon, boolean installed) {
        this.title = title;
        this.icon = icon;
        this.installed = installed;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public boolean getInstalled() {
        return installed;
    }
}
