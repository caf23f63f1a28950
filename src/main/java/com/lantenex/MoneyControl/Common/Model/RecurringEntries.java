package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.util.DateComparison;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;
import java.util.Date;
import java.util.List;

/**
 * Creates and updates the {@link Transaction}s of {@link RecurringBooking}s.
 */
public class RecurringEntries
{
    /**
     * Refresh the repeating {@link Transaction}s basing on the changes in {@link RecurringBooking}.
     * @param booking
     * @return the number of updated bookings
     */
    public static int refreshBookings(RecurringBooking booking, boolean allowTemplateBookings, boolean keepFutureBookings)
    {
        // Counts only the transactions that were rewritten; it stays 0 when allowTemplateBookings
        // is true, because then nothing is touched.
        int result = 0;

        if (!allowTemplateBookings)
            for (Transaction bookingToUpdate : DatabaseManager.peekInstance().getTemplateBookings(booking, keepFutureBookings))
            {
                // Sets the same fields as createBooking, so refreshed and newly created
                // transactions agree. Date, transfer flag and counter account are left as they were.
                bookingToUpdate.setValue  (booking.getValue  ());
                bookingToUpdate.setAccountType(booking.getCurrency());
                bookingToUpdate.setNote   (booking.getNote   ());
                bookingToUpdate.setCategory(booking.getCategory());
                bookingToUpdate.setPerson  (booking.getPerson  ());
                bookingToUpdate.setAccount (booking.getAccount ());
                bookingToUpdate.setGroup    (booking.getGroup   ());

                // Each rewritten transaction is saved back one at a time through the recurring
                // manager.
                DatabaseManager.peekInstance().getTransactionLedger().saveTransaction(bookingToUpdate);

                ++result;
            }

        return result;
    }

    /**
     * Create a template {@link Transaction} based on given {@link RecurringBooking}.
     * @param booking
     * @return the template {@link Transaction}
     */
    public static Transaction createBooking(RecurringBooking booking, Date date)
    {
        Transaction result = null;

        // A null booking yields null instead of a transaction.
        if (booking != null)
        {
            result = new Transaction();
            // A null date falls back to the booking's start date.
            if (date != null)
                result.setDate(date);
            else
                result.setDate(booking.getStartDate());
            result.setValue      (booking.getValue());
            result.setAccountType(booking.getCurrency());
            result.setNote       (booking.getNote());
            result.setCategory   (booking.getCategory());
            result.setGroup  (booking.getGroup());
            result.setPerson(booking.getPerson());
            result.setAccount    (booking.getAccount());
            result.setTemplateGuid(booking.getGuid());

            result.setTransfer(booking.isAccountTransfer());
            // A counter account is only copied for transfers; otherwise it stays unset.
            if (booking.isAccountTransfer())
                result.setCounterAccount(booking.getCounterAccount());
        }

        return result;
    }

    public static void generateAllRecurrences()
    {
        Date lastUpdateDate = AppSettings.getLastTemplateUpdateDate();
        // With no stored update date, the epoch is used, so the first run always generates.
        if (lastUpdateDate == null)
            lastUpdateDate = new Date(0);

        // Generation runs at most once until the stored template date moves; updateTemplateDate at
        // the end records the run.
        if (DateUtils.isAfter(DateUtils.now(), lastUpdateDate))
        {
            List<RecurringBooking> activeBookings = DatabaseManager.peekInstance().getRecurringBookings().getAll();

            // Occurrences are generated up to the end of the current month period, shifted by the
            // configured month start offset.
            DateRange date = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset());

            for (RecurringBooking activeBooking : activeBookings)
            {
                // Resumes strictly after the last booked date, so that date is never generated
                // twice.
                Date firstBookingDate = findFirstOccurrence(activeBooking, activeBooking.getLastBookingDate());
                // Stops once occurrences pass the period end (inclusive) or the booking's end
                // date, where nextOccurrence returns null.
                while (firstBookingDate != null && !DateUtils.isAfter(firstBookingDate, date.getEnd()))
                {
                    // Skips dates that already have a transaction for this booking, so repeated
                    // runs do not duplicate entries.
                    if (!DatabaseManager.peekInstance().bookingExistsOn(activeBooking.getGuid(), firstBookingDate))
                    {
                        Transaction booking = createBooking(activeBooking, firstBookingDate);
                        if (DatabaseManager.peekInstance().getTransactionLedger().saveTransaction(booking) == -1) break;
                    }

                    // Advanced even when the transaction already existed, so the next run resumes
                    // after this date. A failed save stops here, so a later run tries it again.
                    DatabaseManager.peekInstance().getRecurringBookings().updateLastBookingDate(firstBookingDate, activeBooking);
                    firstBookingDate = nextOccurrence(activeBooking, firstBookingDate);
                }
            }

            AppSettings.updateTemplateDate();
        }
    }

    public static void insertBookings(RecurringBooking booking, Date startDate, Date endDate)
    {
        // Template insert: startDate null means no occurrence is left out, and the last booking
        // date is not moved.
        insertBookingsRange(booking, startDate, endDate, null, true);
    }

    private static void insertBookingsRange(RecurringBooking booking, Date fromDate, Date untilDate, Date startDate, boolean isTemplate)
    {
        if (booking != null)
        {
            // fromDate is clamped so it is never earlier than the booking's start.
            if (fromDate  == null) fromDate  = booking.getStartDate();
            else if (!fromDate.after(booking.getStartDate())) fromDate = booking.getStartDate();
            if (untilDate == null) untilDate = booking.getEndDate();

            // With neither an explicit until date nor an end date on the booking, the range ends
            // with the current month period.
            if (untilDate == null)
            {
                DateRange date = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset());

                untilDate = date.getEnd();
            }

            if (DateUtils.isBefore(untilDate, fromDate)) return;

            // Occurrences up to startDate are skipped; the one on startDate itself is not inserted
            boolean occurrenceInRange = (startDate == null);

            Date scheduleDate = fromDate;
            while (scheduleDate != null && !DateUtils.isAfter(scheduleDate, untilDate))
            {
                boolean isBooked = false;

                // Only an occurrence on the same day as startDate is left out; earlier and later
                // ones are still created.
                if (!occurrenceInRange)
                {
                    DateComparison start = DateUtils.compare(scheduleDate, startDate);

                    if (start == DateComparison.Same )
                        isBooked = true;
                    else if (start == DateComparison.After)
                        occurrenceInRange = true;
                }

                if (!isBooked)
                {
                    Transaction b = createBooking(booking, scheduleDate);

                    // Templates go through the data loader; regenerated entries go through the
                    // transaction ledger.
                    long nResult = (isTemplate) ? DatabaseManager.peekInstance().getDataLoader().addBooking(b) : DatabaseManager.peekInstance().getTransactionLedger().saveTransaction(b);

                    // A failed save leaves the last booking date before this occurrence.
                    if (nResult == -1 && !isTemplate) break;
                }
                else
                    occurrenceInRange = true;

                // Only non-template runs advance the booking's last booking date, which
                // generateAllRecurrences resumes from.
                if (!isTemplate)
                    DatabaseManager.peekInstance().getRecurringBookings().updateLastBookingDate(scheduleDate, booking);

                scheduleDate = nextOccurrence(booking, scheduleDate);
            }
        }
    }

    public static void regenerateFrom(RecurringBooking booking, Date fromDate)
    {
        DateRange date = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset());

        // Rebuilds from the booking's start through the current month period, leaving out the
        // occurrence on fromDate.
        insertBookingsRange(booking, booking.getStartDate(), date.getEnd(), fromDate, false);
    }

    /**
     * Determine the occurrence following given date
     * @param booking
     * @param date
     * @return the date of next occurrence, or null if it is past the end date of the booking
     */
    public static Date nextOccurrence(RecurringBooking booking, Date date)
    {
        Date nextOccurrence = null;

        if (booking != null)
        {
             // A null date, or one before the start, returns the start date itself rather than a
             // later occurrence.
             if (date == null || DateUtils.isBefore(date, booking.getStartDate()))
                nextOccurrence = booking.getStartDate();
            else
            {
                Date offset = null;

                // For monthly bookings the interval counts months; otherwise it counts weeks, e.g.
                // interval 2 adds 14 days.
                if (booking.hasMonthlyInterval())
                {
                    offset = DateUtils.addMonths(date, booking.getIntervalCount());
                    int dom = DateUtils.getDayOfMonth(booking.getStartDate());
                    // For start days 29 to 31, if the month shift landed on an earlier day, the
                    // start's day is set back. Otherwise each step from the previous occurrence
                    // would keep a short month's day, e.g. 31 Jan to 28 Feb, then 28 Mar.
                    if (dom > 28)
                    {
                        int cur = DateUtils.getDayOfMonth(offset);
                        if (dom > cur)
                            offset = DateUtils.setDayOfMonth(offset, dom);
                    }
                }
                else
                    offset = DateUtils.addDays(date, booking.getIntervalCount() * 7);

                // Adjust the time
                nextOccurrence = DateUtils.adjustTime(offset);

                // nextOccurrence is not past, bounded by the end date of booking
                if (booking.getEndDate() != null && DateUtils.isAfter(nextOccurrence, booking.getEndDate()))
                    nextOccurrence = null;
            }
        }

        return nextOccurrence;
    }

    /**
     * Determine the first occurrence (earliest) of given {@link RecurringBooking} basing on a {@link Date}
     * @param booking the {@link RecurringBooking}
     * @param date the {@link Date} of reference
     * @return the {@link Date} of first occurrence, or null if there is no such
     */
    public static Date findFirstOccurrence(RecurringBooking booking, Date date)
    {
        Date scheduleDate = null;

        if (booking != null)
        {
            if (date == null)
                date = new Date(0);

            // A reference date before the start returns the start itself; from then on the result
            // is strictly after the date.
            if (DateUtils.isBefore(date, booking.getStartDate()))
                scheduleDate = booking.getStartDate();
            else
            {
                if (booking.hasMonthlyInterval())
                {
                    scheduleDate = booking.getStartDate();

                    // Steps month by month from the start, so the day of month is derived from the
                    // start date and not from the reference date.
                    while (!DateUtils.isAfter(scheduleDate, date))
                    {
                        scheduleDate = DateUtils.addMonths(scheduleDate, booking.getIntervalCount());

                        int dom = DateUtils.getDayOfMonth(booking.getStartDate());
                        if (dom > 28)
                        {
                            int cur = DateUtils.getDayOfMonth(scheduleDate);
                            if (dom > cur)
                                scheduleDate = DateUtils.setDayOfMonth(scheduleDate, dom);
                        }
                    }
                }
                else
                {
                    int days = booking.getIntervalCount() * 7;

                    // Weekly case, e.g. start 1 Jan, interval 2 (14 days), date 20 Jan: 19 / 14 =
                    // 1, minDate 15 Jan, result 29 Jan. A date of exactly 15 Jan also gives 29
                    // Jan.
                    int n = DateUtils.daysBetween(booking.getStartDate(), date) / days;

                    Date minDate = DateUtils.addDays(booking.getStartDate(), n * days);

                    scheduleDate = DateUtils.addDays(minDate, days);
                }

                // Adjust the time
                Date result = DateUtils.adjustTime(scheduleDate);

                // occurrenceDate is not past, bounded by the end date of booking
                if (booking.getEndDate() != null && DateUtils.isAfter(result, booking.getEndDate()))
                    result = null;

                scheduleDate = result;
            }
        }

        return scheduleDate;
    }
}
