package com.pririrex.piptec.core.wallpaper;

import java.io.Serializable;

/**
 * Holds a wallpaper's name, url, thumbnail url and author
 */
public class NodeWallpaper implements Serializable {

    /**
     * Fixed version so serialized wallpapers stay readable while fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    public String name;
    public String url;
    public String thumbUrl;
    public String author;
}
