/*
 * Compares dates after adding a fixed 5h30m and truncating to the chosen TimeUnit, so instants in
 * the same minute or day bucket compare equal. The equality, range, min and max helpers are all
 * built on that one comparison.
 */
package in.torvenor.licenser.utils.date;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PrecisionDateComparator implements Comparator<Date> {

    private TimeUnit precision;

    /**
     * With DAYS precision, 18:29 UTC shifts to 23:59 and 18:31 UTC to 00:01 of the next day, so
     * they land in different day buckets.
     */
    private final static long IST_OFFSET = TimeUnit.HOURS.toMillis(5) + TimeUnit.MINUTES.toMillis(30);

    public PrecisionDateComparator(TimeUnit precision) {
        this.precision = precision;
    }

    @Override
    public int compare(Date o1, Date o2) {
        // convert truncates toward zero, dropping everything finer than the precision.
        long time1 = this.precision.convert(o1.getTime() + IST_OFFSET, TimeUnit.MILLISECONDS);
        long time2 = this.precision.convert(o2.getTime() + IST_OFFSET, TimeUnit.MILLISECONDS);
        return Long.compare(time1, time2);
    }

    public boolean isDateRangeEquals(Date date1From, Date date1To, Date date2From, Date date2To) {
        return this.isDateEquals(date1From, date2From) && this.isDateEquals(date1To, date2To);
    }

    public boolean isDateEquals(Date date1, Date date2) {
        return this.compare(date1, date2) == 0;
    }

    /**
     * The lower bound is exclusive and the upper inclusive: a date in the same bucket as dateFrom
     * is out of range.
     */
    public boolean isDateInRange(Date date, Date dateFrom, Date dateTo) {
        return this.isDateGreaterThan(date, dateFrom) && this.isDateLessThanOrEqualTo(date, dateTo);
    }

    public boolean isDateLessThan(Date date1, Date date2) {
        return this.compare(date1, date2) < 0;
    }

    public boolean isDateLessThanOrEqualTo(Date date1, Date date2) {
        return this.compare(date1, date2) <= 0;
    }

    public boolean isDateGreaterThan(Date date1, Date date2) {
        return this.compare(date1, date2) > 0;
    }

    public boolean isDateGreaterThanOrEqualTo(Date date1, Date date2) {
        return this.compare(date1, date2) >= 0;
    }

    /**
     * @param date1
     *            : Date1
     * @param date2
     *            : Date2
     * @return : Returns the latest date of the two dates.
     */
    public Date maxDate(Date date1, Date date2) {
        // On a tie within the precision, date2 is returned.
        return this.compare(date1, date2) > 0 ? date1 : date2;
    }

    /**
     * @param date1
     *            : Date1
     * @param date2
     *            : Date2
     * @return : Returns the earliest date of the two dates.
     */
    public Date minDate(Date date1, Date date2) {
        // On a tie within the precision, date1 is returned.
        return this.compare(date1, date2) > 0 ? date2 : date1;
    }

    /**
     * Both bounds are inclusive: the small range may start and end in the same buckets as the
     * large one.
     */
    public boolean isDateRangeInRange(Date dateFromSmall, Date dateToSmall, Date dateLarge, Date dateToLarge) {
        return this.isDateGreaterThanOrEqualTo(dateFromSmall, dateLarge) && this.isDateLessThanOrEqualTo(dateToSmall, dateToLarge);
    }

}
