package com.pririrex.libs.commons.utils;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class DateTime {
  private DateTime() {
  }

  public static final String UTC = "UTC";

  /**
   * Gets time zone UTC with the given raw offset.
   *
   * @param rawOffsetInMillies The raw offset in milliseconds.
   * @return time zone instance with time zone UTC, and the raw offset
   * {@code rawOffsetInMillies} milliseconds.
   */
  public static TimeZone getUtcTimeZone(long rawOffsetInMillies) {
    TimeZone tz = TimeZone.getTimeZone(UTC);
    // The offset is cast to int; millis beyond the int range would wrap.
    tz.setRawOffset((int) rawOffsetInMillies);
    return tz;
  }// getUtcTimeZone()

  /**
   * Checks whether two dates are in the same day.
   *
   * @param c0 The first date.
   * @param c1 The second date.
   * @return {@code true} if two dates are in the same day; otherwise {@code false}.
   */
  public static boolean areSameDay(Calendar c0, Calendar c1) {
    // All three fields are compared; the day of year alone repeats every year.
    final int[] compareFields = {
        // Note that the later the field is checked, the more likely
        // two dates are in the same day.
        Calendar.DAY_OF_YEAR, Calendar.MONTH, Calendar.YEAR
    };

    for (int field : compareFields) {
      if (c0.get(field) != c1.get(field)) {
        return false;
      }
    }

    return true;
  }// areSameDay()

  /**
   * A shorter method which is equivalent to the result of calling {@link #areSameDay(Calendar, Calendar)}.
   *
   * @param c0 The time in milliseconds of the first date.
   * @param c1 The time in milliseconds of the second date.
   * @return {@code true} if two dates are in the same day; otherwise {@code false}.
   * @see #areSameDay(Calendar, Calendar)
   */
  public static boolean areSameDay(long c0, long c1) {
    // Both calendars use the default time zone, so the result depends on it.
    Calendar calendar0 = Calendar.getInstance();
    calendar0.setTimeInMillis(c0);

    Calendar calendar1 = Calendar.getInstance();
    calendar1.setTimeInMillis(c1);

    return areSameDay(calendar0, calendar1);
  }// areSameDay()

}
