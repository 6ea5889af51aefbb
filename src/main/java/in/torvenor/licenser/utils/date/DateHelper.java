/*
 * Formats and parses dates with per-thread SimpleDateFormat instances drawn from a shared factory
 * keyed by pattern, and builds current-time strings and day-offset instants from them. Parse
 * failures print a stack trace and yield null or an empty string instead of throwing. The
 * day-offset methods read the current time by formatting it and parsing it back. The class also
 * exposes minute- and day-precision comparators and lazily builds one cached far-future instant.
 */
package in.torvenor.licenser.utils.date;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateHelper {
    static Date defaultFutureDate;

    /**
     * Created on the first getDefaultFutureDate call and reused after that, so later calls return
     * the same instant.
     */
    static Calendar cal = null;


    public static final PrecisionDateComparator MINUTES_COMPARATOR = new PrecisionDateComparator(TimeUnit.MINUTES);
    public static final PrecisionDateComparator DAYS_COMPARATOR = new PrecisionDateComparator(TimeUnit.DAYS);
    public static final SimpleDateFormatFactory dateFormatFactory = new SimpleDateFormatFactory();
    /**
     * Each thread gets its own formatter, since SimpleDateFormat keeps mutable state while parsing
     * and formatting.
     */
    private static final ThreadLocal<DateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));

    /**
     * Only the first call sets the calendar fields; seconds and milliseconds keep the values from
     * the moment the calendar was created.
     */
    public static Date getDefaultFutureDate() {
        if (cal == null) {

            cal = Calendar.getInstance();
            // month 12 is lenient and rolls over to January of the following year
            cal.set(2050, 12, 1, 12, 0);
        }

        return cal.getTime();
    }

    /**
     * Returns null when the string does not match the format, so callers must handle null.
     */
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

    /**
     * Returns an empty string when parsing fails; a target format is applied only after a
     * successful parse.
     */
    public static String getFormattedDateString(String queryDate, DateFormat originalFormat,
                                                DateFormat targetFormat) {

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

    public static String toDateString(Timestamp timestamp) {
        return toDateString(new Date(timestamp.getTime()), "dd-MMM-yyyy HH:mm:ss");
    }

    public static String toDateString(Date date, String format) {
        DateFormat dateFormat = dateFormatFactory.get(format);
        return dateFormat.format(date);
    }

    /**
     * Only Calendar.DATE gives a date-only string; any other field falls back to the full
     * date-time pattern.
     */
    public static String toDateString(Date date, int field) {
        if (field == Calendar.DATE) {
            return toDateString(date, "yyyy-MM-dd");
        }
        return toDateString(date);
    }

    public static Date getFormattedDate(String date, String format) {
        SimpleDateFormat dateFormat = dateFormatFactory.get(format);
        return getFormattedDate(date, dateFormat);
    }

    /**
     * Computes d1 minus d2, truncated toward zero in the given unit and cast to int, e.g. 90
     * minutes in HOURS gives 1; either date null gives 0.
     */
    public static int difference(Date d1, Date d2, TimeUnit timeUnit) {
        if (null != d1 && null != d2) {
            long millis = d1.getTime() - d2.getTime();
            return (int) timeUnit.convert(millis, TimeUnit.MILLISECONDS);
        }
        return 0;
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
     * Uses the ISO-like pattern with milliseconds, unlike the other current-time methods.
     */
    public static String getCurrentTimestamp() {
        return dateFormat.get().format(new Date());
    }










    public static int getDayOfWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_WEEK); // Week starts with Sunday at 1 and ends with Saturday at 7
    }

    /**
     * Return today (yyyy-MM-dd)
     */
    public static String today() {
        return DateHelper.toDateString(new Date(), Calendar.DATE);
    }

    /**
     * @param noOfDays
     *            Future dateTime in days from now
     */
    public static long getFutureDateFromNowInMs(int noOfDays) {

        Calendar c = Calendar.getInstance();
        // Formatting and parsing back at second precision drops the milliseconds of now.
        c.setTime(getFormattedDate(DateHelper.toDateString(new Date())));

        // Negative counts move backwards, and Calendar rolls over month and year ends.
        c.add(Calendar.DATE, noOfDays);
        return c.getTimeInMillis();
    }

    /**
     * @param noOfDays
     *            Future dateTime in days from now
     */
    public static long getFutureDateTimeAtMidnightFromNowInMs(int noOfDays) {

        Calendar c = Calendar.getInstance();
        c.setTime(getFormattedDate(DateHelper.toDateString(new Date())));

        // The time of day is fixed before the days are added, so the result is the last
        // millisecond of the target day.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        c.add(Calendar.DATE, noOfDays);
        return c.getTimeInMillis();
    }

    /**
     * @param noOfDays
     *            Future dateTime in days from now
     */
    public static long getFutureDateTimeAtDayBeginningFromNowInMs(int noOfDays) {

        Calendar c = Calendar.getInstance();
        c.setTime(getFormattedDate(DateHelper.toDateString(new Date())));

        c.set(Calendar.HOUR_OF_DAY, 0);
        // Sets the time to 00:01:00.000, one minute after the start of the day, before adding the
        // days.
        c.set(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        c.add(Calendar.DATE, noOfDays);
        return c.getTimeInMillis();
    }

    public static Timestamp getFutureTimestampAfterNMinutes(int minutes) {
        // The 1000L literal makes the product long, so large minute counts do not overflow int.
        return new Timestamp(System.currentTimeMillis() + (1000L * 60 * minutes));
    }
}
