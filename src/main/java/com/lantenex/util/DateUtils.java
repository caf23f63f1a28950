package com.lantenex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. The app keeps calendar dates at noon (12:00:00, as the database columns are
 * read), and compares dates by calendar day in the default time zone. Months passed to and
 * returned from makeDate/getMonth are 1-based.
 */
public class DateUtils {
    private static final Date EMPTY_DATE = new Date(0);

    // Current date

    /** The current instant. */
    public static Date now() {
        return new Date();
    }

    /** The current calendar day, at noon. */
    public static Date today() {
        return normalize(now());
    }

    public static Date getCurrentDate() {
        return now();
    }

    /** The shared "no date" value; callers compare against it by reference. */
    public static Date emptyDate() {
        return EMPTY_DATE;
    }

    // Construction and fields

    public static Date makeDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0, 0);
        return c.getTime();
    }

    public static Date createDate(int year, int month, int day) {
        return makeDate(year, month, day);
    }

    public static int getYear(Date date) {
        return calendarOf(date).get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        return calendarOf(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfMonth(Date date) {
        return calendarOf(date).get(Calendar.DAY_OF_MONTH);
    }

    /** Same time of day, on the given day of the date's month; a day past the month's end gives its last day. */
    public static Date setDayOfMonth(Date date, int day) {
        Calendar c = calendarOf(date);
        c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH))));
        return c.getTime();
    }

    public static Date setDay(Date date, int day) {
        return setDayOfMonth(date, day);
    }

    /** The date's calendar day at noon. */
    public static Date normalize(Date date) {
        Calendar c = calendarOf(date);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date adjustTime(Date date) {
        return normalize(date);
    }

    // Arithmetic

    public static Date addDays(Date date, int days) {
        Calendar c = calendarOf(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Adds calendar months; the 31st plus one month gives the last day of a shorter month. */
    public static Date addMonths(Date date, int months) {
        Calendar c = calendarOf(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** Calendar days from the first date to the second; negative when the second is earlier. */
    public static int daysBetween(Date from, Date to) {
        return (int) (dayNumber(to) - dayNumber(from));
    }

    // Comparison by calendar day

    public static DateComparison compare(Date lhs, Date rhs) {
        long l = dayNumber(lhs);
        long r = dayNumber(rhs);
        return l < r ? DateComparison.Before : (l > r ? DateComparison.After : DateComparison.Same);
    }

    public static DateComparison compareDates(Date lhs, Date rhs) {
        return compare(lhs, rhs);
    }

    public static boolean isBefore(Date lhs, Date rhs) {
        return compare(lhs, rhs) == DateComparison.Before;
    }

    public static boolean isBeforeDay(Date lhs, Date rhs) {
        return isBefore(lhs, rhs);
    }

    public static boolean isAfter(Date lhs, Date rhs) {
        return compare(lhs, rhs) == DateComparison.After;
    }

    public static boolean isNotBefore(Date lhs, Date rhs) {
        return !isBefore(lhs, rhs);
    }

    public static boolean isSameDay(Date lhs, Date rhs) {
        // A missing date (e.g. no end date) matches only another missing one
        if (lhs == null || rhs == null)
            return lhs == rhs;
        return compare(lhs, rhs) == DateComparison.Same;
    }

    /**
     * True when the first date lies in a period grouped before the second one's, that is on an
     * earlier day. Walking an ascending list of periods, it holds for the periods that precede the
     * period starting at the second date, which is what a carry-over adds up.
     */
    public static boolean isEarlierPeriod(Date periodStart, Date keyStart) {
        return isBefore(periodStart, keyStart);
    }

    /** True when the date's day lies within the range, both ends included. */
    public static boolean inRange(Date date, DateRange range) {
        return range != null && !isBefore(date, range.getStart()) && !isAfter(date, range.getEnd());
    }

    public static boolean isInRange(Date date, DateRange range) {
        return inRange(date, range);
    }

    public static Date earlierOf(Date lhs, Date rhs) {
        return lhs.before(rhs) ? lhs : rhs;
    }

    public static Date laterOf(Date lhs, Date rhs) {
        return lhs.after(rhs) ? lhs : rhs;
    }

    // Database encoding: the HashField column holds seconds since 1970-01-01 UTC, with fraction
    // (the seed rows hold 1.31909457570146E9, a time in October 2011).

    public static double toHashValue(Date date) {
        return date.getTime() / 1000.0;
    }

    public static Date fromHashValue(double value) {
        return new Date(Math.round(value * 1000.0));
    }

    // Helpers

    static Calendar calendarOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /** A running number of the date's calendar day in the default time zone. */
    static long dayNumber(Date date) {
        Calendar c = calendarOf(date);
        long local = date.getTime() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        long day = 24L * 60 * 60 * 1000;
        return local >= 0 ? local / day : (local - day + 1) / day;
    }
}
