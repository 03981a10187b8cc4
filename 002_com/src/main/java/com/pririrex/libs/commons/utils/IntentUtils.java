/*
 * Returns the caller's PendingIntent flags with an immutability or mutability flag OR-ed in, but
 * only on Android versions that define that flag.
 */
package com.pririrex.libs.commons.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {
  public static int withImmutable(int flags) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    return flags;
  }

  public static int withMutable(int flags) {
    // Below S, the flags come back unchanged, so older devices use their default mutability.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags |= PendingIntent.FLAG_MUTABLE;
    }
    return flags;
  }
}
