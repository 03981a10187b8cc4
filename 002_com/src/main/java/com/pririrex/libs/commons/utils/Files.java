package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Handy for manipulating files.
 * 
 */
public class Files {
	
	private Files() {
	}
	
	/**
	 * Gets cache directory with specified name. If it is not exist, this method
	 * creates a new directory via {@link File#mkdirs()}. Result will be
	 * returned in {@link File} form or {@code null} if failed.
	 * 
	 * @param context
	 * @param name
	 *            directory name.
	 * @return cache directory.
	 * @see #getExternalCacheDir(Context, String)
	 */
	public static final File getCacheDir(Context context, String name) {
		// Returns null if the directory can't be made, or if a blocking file can't be deleted.
		File result = new File(context.getCacheDir(), name);
		if (result.isDirectory())
			return result;
		if (result.isFile()) {
			// a file is in the way, replace it with the directory
			if (result.delete() && result.mkdirs())
				return result;
		} else if (result.mkdirs())
			return result;
		
		return null;
	}
	
	/**
	 * Gets external cache directory with specified name. If it is not exist,
	 * this method creates a new directory via {@link File#mkdirs()}. Result
	 * will be returned in {@link File} form or {@code null} if failed.
	 * 
	 * @param context
	 * @param name
	 *            directory name.
	 * @return cache directory.
	 * @see #getCacheDir(Context, String)
	 */
	public static final File getExternalCacheDir(Context context, String name) {
		// Volumes are tried in order; a null entry is an unavailable volume and is skipped.
		final File[] cacheDirs = ContextCompat.getExternalCacheDirs(context);
		if (cacheDirs == null || cacheDirs.length == 0)
			return null;
		File result;
		for (File cacheDir : cacheDirs)
			if (cacheDir != null) {
				result = new File(cacheDir, name);
				if (result.isDirectory())
					return result;
				if (result.isFile()) {
					// a file is in the way, replace it with the directory
					if (result.delete() && result.mkdirs())
						return result;
				} else if (result.mkdirs())
					return result;
			}
		
		return null;
	}
	
	/**
	 * This method is similar to {@link File#getFreeSpace()}, but it is for
	 * devices running API 8 (Android 2.2) and lower.
	 * 
	 * @param dir
	 *            a directory.
	 * @return the free space left, in bytes.
	 * @see #getTotalSpace(File)
	 */
	public static long getFreeSpace(File dir) {
		// File.getFreeSpace exists from API 9; older releases use StatFs block counts.
		if (Build.VERSION.SDK_INT >= 9)
			return dir.getFreeSpace();
		
		StatFs stat = new StatFs(dir.getAbsolutePath());
		// Both factors are widened to long before multiplying so large volumes don't overflow int.
		return (long) stat.getFreeBlocks() * (long) stat.getBlockSize();
	}
	
	/**
	 * This method is similar to {@link File#getTotalSpace()}, but it is for
	 * devices running API 8 (Android 2.2) and lower.
	 * 
	 * @param dir
	 *            a directory.
	 * @return total space, in bytes.
	 * @see #getFreeSpace(File)
	 */
	public static long getTotalSpace(File dir) {
		if (Build.VERSION.SDK_INT >= 9)
			return dir.getTotalSpace();
		
		StatFs stat = new StatFs(dir.getAbsolutePath());
		return (long) stat.getBlockCount() * (long) stat.getBlockSize();
	}
	
	/**
	 * A convenient method for
	 * {@link File#setReadable(boolean, boolean)}, works with devices running
	 * API 8 and lower.
	 * 
	 * @param file
	 * @param readable
	 *            flag.
	 * @param ownerOnly
	 *            flag.
	 * @return {@code true} or {@code false}.
	 */
	public static boolean setReadable(File file, boolean readable, boolean ownerOnly) {
		if (Build.VERSION.SDK_INT >= 9)
			return file.setReadable(readable, ownerOnly);
		
		// Before API 9 the method is reached by reflection; the Boolean cast fails with an
		// exception if the call returns null.
		return (Boolean) Reflection.callDeclaredMethod("setReadable", File.class, file, new Class<?>[] { boolean.class, boolean.class }, readable, ownerOnly);
	}
	
}//class Files
