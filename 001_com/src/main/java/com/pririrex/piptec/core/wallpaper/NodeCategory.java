package com.pririrex.piptec.core.wallpaper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named category holding a list of wallpapers
 */
public class NodeCategory implements Serializable {

    /**
     * Fixed version so serialized categories stay readable while fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    public String name;
    public ArrayList<NodeWallpaper> wallpaperList;
}
