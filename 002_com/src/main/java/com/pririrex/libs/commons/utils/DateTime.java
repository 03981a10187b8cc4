package com.pririrex.libs.commons.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTime {
	
	/**
	 * Coordinated Universal Time
	 * 
	 */
	public static final String UTC = "UTC";
	
	private DateTime() {
	}
	
	public static boolean areSameDay(long millis1, long millis2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(millis1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(millis2);
		return areSameDay(c1, c2);
	}
	
	public static boolean areSameDay(Calendar c1, Calendar c2) {
		// Same day means equal year, month and day-of-year in each calendar's own time zone.
		for (int f : new int[] { Calendar.DAY_OF_YEAR, Calendar.MONTH, Calendar.YEAR })
			if (c1.get(f) != c2.get(f))
				return false;
		return true;
	}
	
	/**
	 * Gets {@link TimeZone} for UTC.
	 * 
	 * @param rawOffset
	 *            the default offset, in milliseconds.
	 * @return the {@link TimeZone} for UTC.
	 */
	public static TimeZone getUtcTimeZone(long rawOffset) {
		// The offset is narrowed to int, so values beyond about ±24.8 days wrap around.
		TimeZone tz = TimeZone.getTimeZone(UTC);
		tz.setRawOffset((int) rawOffset);
		return tz;
	}//getUtcTimeZone()
	
}//class DateTime
