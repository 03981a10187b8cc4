package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.SparseArray;

import com.pririrex.libs.commons.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Link to Android resources.
 */
@SuppressWarnings("WeakerAccess")
public class CommonRes {
  private CommonRes() {
  }

  /**
   * These prefixes make action and extra names unlikely to collide with other apps' names.
   */
  public static final String CUSTOM_ACTION_PREFIX = "e57845fe_6435_4bfd_a975_2101df47b204";
  public static final String CUSTOM_EXTRA_PREFIX = "3f40cc5f-a2ce-49e7-9c1f-e7474e6584d7";

  public static final String EXTRA_PACKAGE_NAME =
      CUSTOM_EXTRA_PREFIX + ".PACKAGE_NAME";

  public static final String ACTION_INSTALL_EMBEDDED_APK_FILE =
      CUSTOM_ACTION_PREFIX + ".INSTALL_EMBEDDED_APK_FILE";

  public static final String applicationIdToAssetPathRoot(String applicationId) {
    // Example: "com.pririrex.libs.commons" becomes "com/pririrex/libs/commons" where the separator
    // is '/'.
    return applicationId.replace('.', File.separatorChar);
  }// applicationIdToAssetPathRoot()

  public static final String ASSET_PATH_ROOT = applicationIdToAssetPathRoot("com.pririrex.libs.commons");

  /**
   * Joins with the platform separator and adds no separator before the first part; empty parts
   * still add a separator.
   */
  public static final String joinPaths(String... paths) {
    StringBuilder sb = new StringBuilder();

    for (String path : paths) {
      if (sb.length() > 0) {
        sb.append(File.separatorChar);
      }

      sb.append(path);
    }

    return sb.toString();
  }// joinPaths()

  public static final String ASSET_PATH_FONTS = joinPaths(ASSET_PATH_ROOT, "fonts");
  public static final String ASSET_PATH_FONT_MONOFONTO = joinPaths(ASSET_PATH_FONTS, "monofonto.ttf");
  public static final String ASSET_PATH_FONT_ROBOTO_REGULAR = joinPaths(ASSET_PATH_FONTS, "roboto-regular.ttf");

  private static SparseArray<Typeface> mMapResIdsTypefaces;

  /**
   * Typefaces are cached per string resource id for the life of the process; the method is
   * synchronized because the cache is shared static state.
   */
  public synchronized static Typeface loadTypeface(@NonNull Context context, @StringRes int assetPathRootId) {
    if (mMapResIdsTypefaces == null)
      mMapResIdsTypefaces = new SparseArray<>();

    Typeface t = mMapResIdsTypefaces.get(assetPathRootId);
    if (t == null) {
      // The string resource holds the asset path, so the cache key is the resource id, not the
      // path.
      t = Typeface.createFromAsset(context.getAssets(), context.getString(assetPathRootId));
      mMapResIdsTypefaces.put(assetPathRootId, t);
    }

    return t;
  }// loadTypeface()

  /**
   * Gets approximate DPI of the device.
   */
  public enum ScreenSize {

    UNKNOWN(R.integer.nw_commons__screen_size__unknown, 1),

    MDPI(R.integer.nw_commons__screen_size__mdpi, 2),

    HDPI(R.integer.nw_commons__screen_size__hdpi, 3),

    XHDPI(R.integer.nw_commons__screen_size__xhdpi, 4),

    XXHDPI(R.integer.nw_commons__screen_size__xxhdpi, 6),

    XXXHDPI(R.integer.nw_commons__screen_size__xxxhdpi, 8);

    public final int resScreenSize;

    public final int drawableScaleRatio;

    /**
     * drawableScaleRatio is relative to UNKNOWN at 1, e.g. XXHDPI is 6.
     */
    ScreenSize(int resScreenSize, int drawableScaleRatio) {
      this.resScreenSize = resScreenSize;
      this.drawableScaleRatio = drawableScaleRatio;
    }// constructor()

    /**
     * Gets approximate DPI of the device.
     *
     * @param context context.
     * @return DPI of the device. {@link #UNKNOWN} if we cannot determine.
     */
    public static final ScreenSize getCurrentScreenSize(final Context context) {
      // Compares the resource value for this configuration against each entry's value; the first
      // match in declaration order wins.
      final int currentScreenSize = context.getResources().getInteger(R.integer.nw_commons__screen_size);

      for (ScreenSize s : values())
        if (context.getResources().getInteger(s.resScreenSize) == currentScreenSize)
          return s;

      return UNKNOWN;
    }// getCurrentScreenSize()

  }// ScreenSize

  public interface DateTimeFormat {

    int SECOND = 0;

    int MINUTE = 1;

    int HOUR = 2;

    int AMPM = 3;

    int DAY_NAME = 4;

    int DAY = 5;

    int MONTH = 6;

    int YEAR = 7;

    int SEPARATOR = 8;

    /**
     * Month 11 is December, as Calendar months start at 0; the sample is 31 Dec 2099 23:59.
     */
    public static final Date SAMPLE_DATE = new GregorianCalendar(2099, 11, 31, 23, 59, 0).getTime();
  }// DateTimeFormat

  /**
   * Date format.
   */
  public enum DateFormat implements DateTimeFormat {
    // @formatter:off

    MM_DD("MM'.'dd"),

    EEE_MM_DD("EEE MM'.'dd"),

    MM_DD_YY("MM'.'dd'.'yy"),

    EEE_MM_DD_YY("EEE MM'.'dd'.'yy"),

    DD_MM("dd'.'MM"),

    EEE_DD_MM("EEE dd'.'MM"),

    DD_MM_YY("dd'.'MM'.'yy"),

    EEE_DD_MM_YY("EEE dd'.'MM'.'yy");

    // @formatter:on

    public final String pattern;

    DateFormat(String pattern) {
      this.pattern = pattern;
    }// constructor()

    /**
     * Gets a sample of the format.
     *
     * @return a sample of the format.
     */
    public final String getSample() {
      return format(SAMPLE_DATE);
    }// getSample()

    /**
     * Formats the date.
     *
     * @param date date.
     * @return string in this format.
     */
    public final String format(final Date date) {
      // A new SimpleDateFormat on each call keeps this thread-safe; the format uses the default
      // locale.
      return new SimpleDateFormat(pattern).format(date);
    }// format()

    /**
     * Formats the date.
     *
     * @param timeInMillis millis.
     * @return string in this format.
     */
    public final String format(long timeInMillis) {
      return format(new Date(timeInMillis));
    }// format()

  }// DateFormat

  /**
   * Time format.
   */
  public enum TimeFormat implements DateTimeFormat {
    // @formatter:off
    
    HH12_MM("hh:mm"),

    HH12_MM_AM_LOWER("hh:mm a"),

    /**
     * Same pattern as the lower-case form; only the case change in format() tells them apart.
     */
    HH12_MM_AM_UPPER("hh:mm a"),

    HH24_MM("HH:mm");

    // @formatter:on

    public final String pattern;

    TimeFormat(String pattern) {
      this.pattern = pattern;
    }// constructor()

    /**
     * Gets a sample of the format.
     *
     * @return a sample of the format.
     */
    public final String getSample() {
      return format(SAMPLE_DATE);
    }// getSample()

    /**
     * Formats the time.
     *
     * @param time time.
     * @return string in this format.
     */
    public final String format(final Date time) {
      String rv = new SimpleDateFormat(pattern).format(time);

      // Case is changed after formatting, so the whole string, AM/PM marker included, is lowered
      // or raised.
      switch (this) {
        case HH12_MM_AM_LOWER:
          rv = rv.toLowerCase();
          break;
        case HH12_MM_AM_UPPER:
          rv = rv.toUpperCase();
          break;
        default:
      }// switch

      return rv;
    }// format()

    /**
     * Formats the time.
     *
     * @param timeInMillis millis.
     * @return string in this format.
     */
    public final String format(long timeInMillis) {
      return format(new Date(timeInMillis));
    }// format()

  }// TimeFormat

}// CommonRes
