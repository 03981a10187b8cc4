package com.pririrex.piptec.core.wallpaper;

import android.util.Log;

/**
 * Process-wide static flags shared across screens; both start false and are reset only when a
 * setter is called.
 */
public class WallpaperBoolean {

	static final String TAG = "WallpaperBoolean";
	public static boolean wallpaperAction, wallBackPressed;

	/**
	 * Method to check wallpaper action boolean
	 */
	public static boolean getWallpaperAction() {
		return wallpaperAction;
	}

	/**
	 * Method to set wallpaper action boolean
	 */
	public static void setWallpaperAction(boolean newValue) {
		Log.i(TAG, "setWallpaperAction");
		wallpaperAction = newValue;
	}
	
	/**
	 * Method to check if wallpaper back button is pressed
	 */
	public static boolean getWallBackPressed() {
		return wallBackPressed;
	}

	/**
	 * Method to set boolean for Wallpaper Back Button 
	 */
	public static void setWallBackPressed(boolean newValue) {
		Log.i(TAG, "setValue");
		wallBackPressed = newValue;
		Log.v("", "" + wallBackPressed);
	}
}
