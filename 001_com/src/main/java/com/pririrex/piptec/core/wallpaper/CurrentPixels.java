/*
 * Keeps one height and one width as process-wide static values. Each setter logs the same
 * "setValue" message before it stores the value.
 */
package com.pririrex.piptec.core.wallpaper;

import android.util.Log;

public class CurrentPixels {
	
	/**
	 * The field is public, so code can also write it directly and skip the setter's log line.
	 */
	public static int height;
	
	public static int width;

	static final String TAG = "CurrentPixels";
	
	/**
	 * get height
	 */
	public static int getHeight() {
		return height;
	}
	
	/**
	 * set height
	 */
	public static void setHeight(int newValue) {
		Log.i(TAG, "setValue");
		height = newValue;
	}
	
	/**
	 * get width
	 */
	public static int getWidth() {
		return width;
	}
	
	/**
	 * set width
	 */
	public static void setWidth(int newValue) {
		Log.i(TAG, "setValue");
		width = newValue;
	}

}
