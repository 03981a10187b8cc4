package com.pririrex.libs.commons.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * File extension.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Files {

  private Files() {
  }

  /**
   * <p>Gets number of available free bytes. In order to support older devices, this method will do
   * some compatibility works.</p> <p> <strong>NOTE:</strong> Don't run this method too often since
   * it can reduce battery life.</p>
   *
   * @param parent The parent directory for file.
   * @return the number of available free bytes.
   */
  @SuppressLint("NewApi")
  public static long getFreeSpace(File parent) {
    long rv;

    // File.getFreeSpace exists from Gingerbread on; older versions fall back to StatFs.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      rv = parent.getFreeSpace();
    } else {
      StatFs statFs = new StatFs(parent.getAbsolutePath());
      //noinspection deprecation
      rv = statFs.getFreeBlocks() * statFs.getBlockSize();
    }

    return rv;
  }// getFreeSpace()

  /**
   * Gets number of total space.
   *
   * @param parent parent.
   * @return number of total available bytes.
   */
  @SuppressLint("NewApi")
  public static long getTotalSpace(File parent) {
    long rv;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      rv = parent.getTotalSpace();
    } else {
      StatFs statFs = new StatFs(parent.getAbsolutePath());
      //noinspection deprecation
      rv = statFs.getBlockCount() * statFs.getBlockSize();
    }

    return rv;
  }// getTotalSpace()

  /**
   * Sets the owner's or everybody's read permission for this abstract pathname. This method will do
   * compatibility work to support older devices.
   *
   * @param file      file.
   * @param readable  If {@code true}, sets the access permission to allow read operations;
   *                  If {@code false} to disallow read operations.
   * @param ownerOnly If {@code true}, the read permission applies only to the owner's read
   *                  permission, otherwise, it applies to everybody. If the underlying file system
   *                  can not distinguish the owner's read permission from that of others, then the
   *                  permission will apply to everybody, regardless of this value.
   * @return {@code true} if and only if the operation succeeded.
   */
  public static boolean setReadable(File file, boolean readable, boolean ownerOnly) {
    // Before Gingerbread the method is called through reflection, and the Boolean result is
    // unboxed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
        ? file.setReadable(readable, ownerOnly)
        : ((Boolean) Reflection.callDeclaredMethod("setReadable", File.class, file,
        new Class[]{boolean.class, boolean.class},
        readable, ownerOnly)).booleanValue();
  }// setReadable()

  /**
   * Gets a sub directory named {@code name} in the application-specific internal cache directory
   * ({@link Context#getCacheDir()}), creating it if needed. If a file with that name exists, it is
   * deleted first.
   *
   * @param context Context for getting application-specific cache directory. Preferable to be an
   *                instance of {@link android.app.Application}.
   * @param name    The name of directory.
   * @return The sub directory, or {@code null} if it cannot be created.
   */
  public static final File getCacheDir(Context context, String name) {
    File rv = new File(context.getCacheDir(), name);

    // A plain file with the wanted name is deleted so a directory can be made there; null is
    // returned when delete or mkdirs fails.
    if (!rv.isDirectory()) {
      if (rv.isFile())
        rv = !rv.delete() || !rv.mkdirs() ? null : rv;
      else rv = !rv.mkdirs() ? null : rv;
    }

    return rv;
  }// getCacheDir()

  /**
   * Gets a sub directory named {@code name} in the first app cache directory on the shared external
   * storage devices in which it exists or can be created. If a file with that name exists, it is
   * deleted first.
   *
   * @param context Context for getting application cache directories. Preferable to be an instance
   *                of {@link android.app.Application}.
   * @param name    The name of directory.
   * @return The sub directory, or {@code null} if none is available.
   * @see Context#getCacheDir()
   */
  public static final File getExternalCacheDir(Context context, String name) {
    File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
    File rv = null;

    if (externalCacheDirs != null && externalCacheDirs.length > 0) {
      // Null entries are skipped; the first directory that exists or can be created is returned.
      for (File dir : externalCacheDirs) {
        if (dir == null)
          continue;

        rv = new File(dir, name);
        if (!rv.isDirectory()) {
          if (rv.isFile())
            rv = !rv.delete() || !rv.mkdirs() ? null : rv;
          else rv = !rv.mkdirs() ? null : rv;
        }

        if (rv != null)
          break;
      }
    }

    return rv;
  }// getExternalCacheDir()

}
