package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.pririrex.libs.commons.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Resources commonly used by modules.
 * 
 */
public class CommonRes {
	
	public static final String APPLICATION_ID = "com.pririrex.libs.commons";
	
	/**
	 * Generic prefix for custom extras. Modules should consider using their
	 * own prefixes instead of this attribute.
	 */
	public static final String CUSTOM_EXTRA_PREFIX = "3f40cc5f-a2ce-49e7-9c1f-e7474e6584d7";
	
	/**
	 * Generic prefix for custom actions. Modules should consider using their
	 * own prefixes instead of this attribute.
	 */
	public static final String CUSTOM_ACTION_PREFIX = "e57845fe_6435_4bfd_a975_2101df47b204";
	
	public static final String ACTION_INSTALL_EMBEDDED_APK_FILE = CUSTOM_ACTION_PREFIX + ".INSTALL_EMBEDDED_APK_FILE";
	
	public static final String EXTRA_PACKAGE_NAME = CUSTOM_EXTRA_PREFIX + ".PACKAGE_NAME";
	
	
	/** Converts application ID to be a relative path in assets directory. */
	public static final String applicationIdToAssetPathRoot(String applicationId) {
		// For example, "a.b.c" becomes "a/b/c" on a '/' separator.
		return applicationId.replace('.', File.separatorChar);
	}
	
	/**
	 * Joins the parts with the platform separator. No separator is added while the result is still
	 * empty, so leading empty parts add nothing, and no duplicate separators are removed.
	 */
	public static final String joinPaths(String... paths) {
		StringBuilder result = new StringBuilder();
		for (String p : paths) {
			if (result.length() > 0)
				result.append(File.separatorChar);
			result.append(p);
		}
		
		return result.toString();
	}
	
	// Assets
	public static final String ASSET_PATH_ROOT = applicationIdToAssetPathRoot(APPLICATION_ID);
	public static final String ASSET_PATH_FONTS = joinPaths(ASSET_PATH_ROOT, "fonts");
	public static final String ASSET_PATH_FONT_MONOFONTO = joinPaths(ASSET_PATH_FONTS, "monofonto.ttf");
	public static final String ASSET_PATH_FONT_ROBOTO_REGULAR = joinPaths(ASSET_PATH_FONTS, "roboto-regular.ttf");
	
	/** The map of resource IDs and Typeface. */
	private static SparseArray<Typeface> mMapResIdsTypefaces;
	
	/**
	 * Loads a typeface from assets, caching it by resource ID.
	 * 
	 * @param context
	 * @param resId
	 *            string resource holding the asset path.
	 * @return the typeface.
	 */
	public static synchronized Typeface loadTypeface(Context context, int resId) {
		// The cache is created lazily. The method is synchronized so concurrent callers share one
		// map and one Typeface per resource ID.
		if (mMapResIdsTypefaces == null)
			mMapResIdsTypefaces = new SparseArray<>();
		Typeface result = mMapResIdsTypefaces.get(resId);
		if (result == null)
			mMapResIdsTypefaces.put(resId, result = Typeface.createFromAsset(context.getAssets(), context.getString(resId)));
		return result;
	}
	
	private CommonRes() {
	}
	
	public enum ScreenSize {
		/**
		 * The second argument is the drawable scale ratio, e.g. XXHDPI scales by 6 against
		 * UNKNOWN's 1.
		 */
		UNKNOWN(R.integer.nw_commons__screen_size__unknown, 1),
		MDPI(R.integer.nw_commons__screen_size__mdpi, 2),
		HDPI(R.integer.nw_commons__screen_size__hdpi, 3),
		XHDPI(R.integer.nw_commons__screen_size__xhdpi, 4),
		XXHDPI(R.integer.nw_commons__screen_size__xxhdpi, 6),
		XXXHDPI(R.integer.nw_commons__screen_size__xxxhdpi, 8);
		
		/** the {@code resScreenSize}. */
		public final int resScreenSize;
		/**
		 * The ratio for scaling drawables.
		 */
		public final int drawableScaleRatio;
		
		private ScreenSize(int resId, int drawableScaleRatio) {
			this.resScreenSize = resId;
			this.drawableScaleRatio = drawableScaleRatio;
		}
		
		/**
		 * Gets current screen size.
		 * 
		 * @param context
		 * @return the screen size, never {@code null}. If no size matches,
		 *         {@link #UNKNOWN} will be returned.
		 */
		public static final ScreenSize getCurrentScreenSize(Context context) {
			// The configured value is compared against each entry's integer resource; the first
			// match in declaration order wins.
			final int screenSizeResId = context.getResources().getInteger(R.integer.nw_commons__screen_size);
			for (ScreenSize s : ScreenSize.values())
				if (context.getResources().getInteger(s.resScreenSize) == screenSizeResId)
					return s;
			
			return UNKNOWN;
		}
	}// ScreenSize
	
	/**
	 * The int codes are field identifiers, not ordered by size; AMPM sits between MINUTE and HOUR.
	 */
	public interface DateTimeFormat {
		
		/** Year, 2-digit or 4-digit, in base 10. Example: {@code 09, 2009}. */
		public static final int YEAR = 7;
		/** Month, in 1-based decimal. Example: {@code 10}. */
		public static final int MONTH = 6;
		/** Day, in 1-based decimal. Example: {@code 6}. */
		public static final int DAY = 5;
		/** Day name. Example: {@code Mon, Monday}. */
		public static final int DAY_NAME = 4;
		/** Hour, in 24-hour base 10. Example: {@code 00}. */
		public static final int HOUR = 2;
		/** Minute, in base 10. Example: {@code 30}. */
		public static final int MINUTE = 1;
		/** Second, in base 10. Example: {@code 30}. */
		public static final int SECOND = 0;
		
		public static final int SEPARATOR = 8;
		
		/** Noon, spells out AM or PM, lower case. */
		public static final int AMPM = 3;
		
		/** Sample date for previewing. : 12/31/2099 */
		public static final Date SAMPLE_DATE = new GregorianCalendar(2099, 11, 31, 23, 59, 0).getTime();
	}
	
	public enum DateFormat implements DateTimeFormat {
		MM_DD("MM'.'dd"), EEE_MM_DD("EEE MM'.'dd"), MM_DD_YY("MM'.'dd'.'yy"), EEE_MM_DD_YY("EEE MM'.'dd'.'yy"), DD_MM("dd'.'MM"), EEE_DD_MM("EEE dd'.'MM"), DD_MM_YY("dd'.'MM'.'yy"), EEE_DD_MM_YY(
				"EEE dd'.'MM'.'yy");
		
		public final String pattern;
		
		private DateFormat(String pattern) {
			this.pattern = pattern;
		}
		
		public final String format(long dateMilliseconds) {
			return format(new Date(dateMilliseconds));
		}
		
		public final String format(Date date) {
			// A new SimpleDateFormat is made per call because instances are not thread-safe. It
			// uses the default locale and time zone.
			return new SimpleDateFormat(pattern).format(date);
		}
		
		public final String getSample() {
			return format(DateTimeFormat.SAMPLE_DATE);
		}
	}// DateFormat
	
	public enum TimeFormat implements DateTimeFormat {
		/**
		 * Both AM variants share one pattern; only the case change in format() tells them apart.
		 */
		HH12_MM("hh:mm"), HH12_MM_AM_LOWER("hh:mm a"), HH12_MM_AM_UPPER("hh:mm a"), HH24_MM("HH:mm");
		
		public final String pattern;
		
		private TimeFormat(String pattern) {
			this.pattern = pattern;
		}
		
		public final String format(long dateMilliseconds) {
			return format(new Date(dateMilliseconds));
		}
		
		public final String format(Date date) {
			String result = new SimpleDateFormat(pattern).format(date);
			switch (this) {
				case HH12_MM_AM_LOWER:
					result = result.toLowerCase();
					break;
				case HH12_MM_AM_UPPER:
					result = result.toUpperCase();
					break;
				default:
			}
			
			return result;
		}
		
		public final String getSample() {
			return format(DateTimeFormat.SAMPLE_DATE);
		}
	}//TimeFormat
	
}//class CommonRes
