package org.pelviria.roastingintelligence.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each call creates its own SimpleDateFormat, which is not thread-safe.
 */
public class DateUtil {
	private static final String DATE_TIMEZONE_PATTERN = "yyyyMMdd_HHmmss_SSS_Z";

	public static String formatDateTimeZone(Date date) {
		return new SimpleDateFormat(DATE_TIMEZONE_PATTERN).format(date);
	}

	public static Date parseDateTimeZone(String date) throws ParseException {
		return new SimpleDateFormat(DATE_TIMEZONE_PATTERN).parse(date);
	}

	/**
		creates a new date with the lowest "granularity" decimal digits of its milliseconds set to zero
	 */
	public static Date truncate(Date date, long granularity) {
		// Example: granularity 3 gives div 1000, so 1234567 ms becomes 1234000 ms.
		long div = (long) Math.pow(10, granularity);
		long truncated = (date.getTime() / div) * div;
		return new Date(truncated);
	}

	/**
		creates a new date set to 'now' with the lowest "granularity" decimal digits of its milliseconds set to zero
	*/
	public static Date newDateTruncated(long granularity) {
		// Uses NanoTime, so the result follows the monotonic clock and not later wall-clock
		// changes.
		return truncate(new Date(NanoTime.currentTimeMillis()), granularity);
	}

}
