/*
 * Static date utilities that parse and format with SimpleDateFormat instances fetched from
 * dateFormatFactory by pattern, mostly yyyy-MM-dd HH:mm:ss. The parsing helpers print and swallow
 * ParseException, returning null for a Date or an empty string for text, so callers must check the
 * result. The class also measures the gap between two dates in a TimeUnit and builds a shared
 * future Calendar once, on first use.
 */
package com.torvenor.offlinesign.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateHelper {
	static Date defaultFutureDate;
	static Calendar cal = null;
	/**
	 * The Calendar is created on the first call and reused, so every call returns a new Date for
	 * the same instant.
	 */
	public static Date getDefaultFutureDate() {
		if (cal == null) {
			cal = Calendar.getInstance();
			cal.set(2050, 12, 1, 12, 0);
		}
		return cal.getTime();
	}

	public static Date getFormattedDate(String dateStr, DateFormat originalFormat) {

		Date date1 = null;
		try {
			date1 = originalFormat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date1;
	}

	public static Date getFormattedDate(String dateStr) {

		return getFormattedDate(dateStr, dateFormatFactory.get("yyyy-MM-dd HH:mm:ss"));
	}

	public static String getFormattedDateString(String queryDate, DateFormat originalFormat, DateFormat targetFormat) {

		String formattedDateStr = "";
		try {
			Date date1 = originalFormat.parse(queryDate);
			formattedDateStr = targetFormat.format(date1);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formattedDateStr;
	}

	public static String getCurrentDate() {
		Date date = new Date();
		return toDateString(date);
	}

	public static String toDateString(Date date) {
		return toDateString(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String toDateString(Date date, String format) {
		DateFormat dateFormat = dateFormatFactory.get(format);
		return dateFormat.format(date);
	}

	/**
	 * Calendar.DATE selects the date-only pattern yyyy-MM-dd; any other field gives the full date
	 * and time.
	 */
	public static String toDateString(Date date, int field) {
		return (field == Calendar.DATE) ? toDateString(date, "yyyy-MM-dd") : toDateString(date);
	}

	public static Date getFormattedDate(String date, String format) {
		SimpleDateFormat dateFormat = dateFormatFactory.get(format);
		return getFormattedDate(date, dateFormat);
	}

	/**
	 * Returns d1 minus d2, so a later d1 gives a positive value; a null argument gives 0.
	 * TimeUnit.convert truncates, so 90 minutes asked for in HOURS gives 1.
	 */
	public static int difference(Date d1, Date d2, TimeUnit timeUnit) {
		if ((null == d1) || (null == d2)) {
			return 0;
		}
		long millis = d1.getTime() - d2.getTime();
		return (int) timeUnit.convert(millis, TimeUnit.MILLISECONDS);
	}

	public static String getCurrentDateTime() {
		DateFormat dateFormat = dateFormatFactory.get("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}

	public static String getCurrentDateTime(String format) {
		Calendar cal = Calendar.getInstance();
		DateFormat dateFormat = dateFormatFactory.get(format);
		return dateFormat.format(cal.getTime());
	}

	/**
	 * Uses Calendar numbering, from 1 for Sunday to 7 for Saturday.
	 */
	public static int getDayOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	public static String today() {
		return toDateString(new Date(), Calendar.DATE);
	}

	/**
	 * For noOfDays 7 the result is the current time, to the second, seven days ahead, in epoch
	 * milliseconds; negative values move back in time.
	 */
	public static long getFutureDateFromNowInMs(int noOfDays) {
		Calendar c = Calendar.getInstance();
		// round-trip through the string form to drop milliseconds
		c.setTime(getFormattedDate(toDateString(new Date())));
		c.add(Calendar.DATE, noOfDays);
		return c.getTimeInMillis();
	}

	public static final PrecisionDateComparator MINUTES_COMPARATOR = new PrecisionDateComparator(TimeUnit.MINUTES);

	public static final PrecisionDateComparator DAYS_COMPARATOR = new PrecisionDateComparator(TimeUnit.DAYS);

	/**
	 * Only methods use this, never static initializers, so declaring it after the other static
	 * fields does not leave it null when they run.
	 */
	public static final SimpleDateFormatFactory dateFormatFactory = new SimpleDateFormatFactory();

}
