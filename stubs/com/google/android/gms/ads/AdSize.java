package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's banner sizes (AdMob is not served).
 */
public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
