package android.app.wallpaper;

/**
 * Stand-in for the host: Robolectric 4.18.1's ShadowWallpaperManager names this class of Android 16
 * (API 36) in a method, so at SDK 35 WallpaperManager cannot load without it. Nothing uses it.
 */
public final class WallpaperDescription {
}
