/*
 * Compares dates only after cutting them down to the chosen time unit, so two dates in the same
 * unit count as equal. compare first shifts each timestamp by a fixed 5h30m offset, so day and
 * hour buckets follow that offset's clock instead of UTC, and every other method is built on
 * compare.
 */
package com.torvenor.offlinesign.utils;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to compare or check equality or 
 * range of dates at different precision ms, seconds, hours, days
 *
 */
public class PrecisionDateComparator implements Comparator<Date> {

    private TimeUnit precision;

    public PrecisionDateComparator(final TimeUnit precision) {
        this.precision = precision;
    }

    @Override
    public int compare(final Date date1, final Date date2) {
        // Converting milliseconds to a coarser unit truncates. With DAYS, 18:29 UTC plus 5:30 is
        // 23:59 and stays on the same day, while 18:30 UTC becomes 00:00 of the next day. A null
        // date fails here.
        final long ts1 = this.precision.convert(date1.getTime() + IST_OFFSET, TimeUnit.MILLISECONDS);
        final long ts2 = this.precision.convert(date2.getTime() + IST_OFFSET, TimeUnit.MILLISECONDS);
        return Long.compare(ts1, ts2);
    }

    public boolean isDateRangeEquals(final Date date1From, final Date date1To, final Date date2From, final Date date2To) {
        return isDateEquals(date1From, date2From) && isDateEquals(date1To, date2To);
    }

    public boolean isDateEquals(final Date date1, final Date date2) {
        return compare(date1, date2) == 0;
    }

    public boolean isDateInRange(final Date dateToCheck, final Date dateFrom, final Date dateTo) {
        // The lower bound is exclusive and the upper bound inclusive, so a date equal to dateFrom
        // at this precision is out of range.
        return isDateGreaterThan(dateToCheck, dateFrom) && isDateLessThanOrEqualTo(dateToCheck, dateTo);
    }

    public boolean isDateLessThan(final Date date1, final Date date2) {
        return compare(date1, date2) < 0;
    }

    public boolean isDateLessThanOrEqualTo(final Date date1, final Date date2) {
        return compare(date1, date2) <= 0;
    }

    public boolean isDateGreaterThan(final Date date1, final Date date2) {
        return compare(date1, date2) > 0;
    }

    public boolean isDateGreaterThanOrEqualTo(final Date date1, final Date date2) {
        return compare(date1, date2) >= 0;
    }

    public Date maxDate(final Date date1, final Date date2) {
        // On a tie this returns date2, while minDate returns date1 on a tie.
        return compare(date1, date2) > 0 ? date1 : date2;
    }

    public Date minDate(final Date date1, final Date date2) {
        return compare(date1, date2) > 0 ? date2 : date1;
    }

    public boolean isDateRangeInRange(Date date1From, Date date1To, final Date date2From, final Date date2To) {
        // Unlike isDateInRange, both bounds here are inclusive.
        return isDateGreaterThanOrEqualTo(date1From, date2From) && isDateLessThanOrEqualTo(date1To, date2To);
    }

    private final static long IST_OFFSET = TimeUnit.HOURS.toMillis(5) + TimeUnit.MINUTES.toMillis(30);
}
