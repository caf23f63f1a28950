package com.lantenex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A span of calendar days. Built from a date and a Period, it is the period containing that
 * date: it starts at 00:00 of its first day and ends at 23:59:59.999 of its last day. Month,
 * quarter and year periods begin on day monthStartOffset + 1 of their first month (the last day
 * of a shorter month when that day does not exist), so with offset 14 a month runs from the 15th
 * to the 14th of the next month.
 */
public class DateRange {
    private Date start;
    private Date end;
    private Period period;
    private int monthStartOffset;

    public DateRange(Date date, Period period, int monthStartOffset) {
        this.period = period;
        this.monthStartOffset = monthStartOffset;
        Calendar c = DateUtils.calendarOf(date);
        startOfDay(c);
        switch (period) {
            case Day:
                break;
            case Week: {
                int back = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
                c.add(Calendar.DAY_OF_MONTH, -back);
                break;
            }
            default: {
                int months = monthsOf(period);
                int month = c.get(Calendar.MONTH);
                int firstMonth = month - (month % months);
                Calendar s = periodStart(c.get(Calendar.YEAR), firstMonth);
                if (s.getTimeInMillis() > c.getTimeInMillis())
                    s = periodStart(c.get(Calendar.YEAR), firstMonth - months);
                c = s;
                break;
            }
        }
        this.start = c.getTime();
        this.end = new Date(nextStart(c).getTimeInMillis() - 1);
    }

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /** Identifies the range by its first and last day, e.g. "20240115-20240214". */
    public String getKey() {
        return dayKey(start) + "-" + dayKey(end);
    }

    /** The range that follows this one: the next period, or for a plain range one as many days long. */
    public DateRange next() {
        if (period != null)
            return new DateRange(new Date(end.getTime() + 1), period, monthStartOffset);
        int days = DateUtils.daysBetween(start, end) + 1;
        return new DateRange(DateUtils.addDays(start, days), DateUtils.addDays(end, days));
    }

    /** The range widened to whole days: the full period for a period range, else first to last day. */
    public DateRange alignToPeriod() {
        if (period != null)
            return new DateRange(start, period, monthStartOffset);
        Calendar s = DateUtils.calendarOf(start);
        startOfDay(s);
        Calendar e = DateUtils.calendarOf(end);
        startOfDay(e);
        e.add(Calendar.DAY_OF_MONTH, 1);
        return new DateRange(s.getTime(), new Date(e.getTimeInMillis() - 1));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DateRange))
            return false;
        DateRange that = (DateRange) o;
        return start.getTime() == that.start.getTime() && end.getTime() == that.end.getTime();
    }

    @Override
    public int hashCode() {
        return (int) (start.getTime() ^ (end.getTime() >>> 32) ^ end.getTime());
    }

    @Override
    public String toString() {
        return getKey();
    }

    private static int monthsOf(Period period) {
        return period == Period.Quarter ? 3 : (period == Period.Year ? 12 : 1);
    }

    /** 00:00 of day monthStartOffset + 1 of the given month, clamped to the month's last day. */
    private Calendar periodStart(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1, 0, 0, 0);
        int day = Math.min(monthStartOffset + 1, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.DAY_OF_MONTH, Math.max(1, day));
        return c;
    }

    private Calendar nextStart(Calendar startCal) {
        Calendar c = (Calendar) startCal.clone();
        switch (period) {
            case Day:
                c.add(Calendar.DAY_OF_MONTH, 1);
                return c;
            case Week:
                c.add(Calendar.DAY_OF_MONTH, 7);
                return c;
            default:
                // the period began in the month it was computed for, even if its start day was clamped
                return periodStart(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + monthsOf(period));
        }
    }

    private static void startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static String dayKey(Date date) {
        Calendar c = DateUtils.calendarOf(date);
        return String.valueOf(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
    }
}
