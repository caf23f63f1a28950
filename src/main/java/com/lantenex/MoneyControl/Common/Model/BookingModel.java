/*
 * Keeps projected bookings, the future entries derived from recurring templates, grouped into date
 * periods with a running BudgetSummary per period, and tells observers when its load state
 * changes. load or startReload fill it from stored projections through checkPending and then
 * register it on the EventBus. After that, template, account-flag and preference events add, drop
 * or regenerate projections. Only insertBooking and removeBooking add to or subtract from the
 * per-period totals, so both must classify a booking the same way. The query methods answer only
 * while the state is Loaded and return empty results otherwise.
 */
package com.lantenex.MoneyControl.Common.Model;

import android.os.AsyncTask;

import com.lantenex.MoneyControl.Common.Model.enums.LoadState;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.PreferencesChangedEvent;
import com.lantenex.MoneyControl.Common.preferences.PreferencesResetEvent;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.ObservableBase;
import com.lantenex.util.Period;
import com.lantenex.util.TransactionIndex;
import com.lantenex.util.Record;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BookingModel extends ObservableBase {
    private LoadState state = LoadState.NotLoaded;
    /**
     * Period index over the counted projections; a projection shadowed by a real booking on its
     * date is held in bookings but not here.
     */
    private TransactionIndex index = new TransactionIndex();
    private List<Transaction> bookings = new ArrayList<>();
    /**
     * Totals per period key from DateRange.getKey, kept in step with index by insertBooking and
     * removeBooking.
     */
    private Map<String, BudgetSummary> totalsByKey = new HashMap<>();
    /**
     * Set by checkPending when some template is due in the projection window but has no stored
     * projection; cleared by recalculate.
     */
    private boolean pending;

    /**
     * Adds a projection to the list, storing it first when save is true, and counts it in its
     * period unless a real booking shadows it. The result is the position index.add reports when
     * the booking is counted; otherwise it stays 0, or -1 when saving failed.
     */
    private int insertBooking(Transaction booking, boolean save) {
        int pos = 0;

        if (save) {
            if (!DatabaseManager.peekInstance().saveProjection(booking)) {
                pos = -1;
            }
        }

        bookings.add(booking);

        // Only projections without a real booking on the same date count toward the period totals
        if (!DatabaseManager.peekInstance().bookingExistsOn(booking.getTemplateGuid(), booking.getDate())) {
            // The period grouping follows the current date separation type and month start offset,
            // so changing either preference needs every projection re-inserted, as the
            // PreferencesChangedEvent handler does.
            pos = index.add(booking, AppSettings.getDateSeparationType(), AppSettings.getMonthStartOffset()).getIndex();
            String key = index.getPeriod(pos).getKey();
            BudgetSummary s = totalsByKey.get(key);
            // The first projection in a period starts from an empty summary, which the put below
            // then stores.
            if (s == null) {
                s = BudgetSummary.empty();
            }

            // A transfer counts as outgoing only when the account lacks flag 0 and the counter
            // account has it, and as incoming only in the reverse case, as in
            // Transaction.isTransferOut/isTransferIn. Other transfers change no total, nor does a
            // projection on a savings account (isOnSavingsAccount), which the ledger keeps out of its
            // summaries too. Projections come from templates, so they count as recurring.
            // removeBooking must apply the same rules.
            if (booking.isTransfer()) {
                if (booking.getAccount() != null && !booking.getAccount().getFlags().isSet(0) &&
                        booking.getCounterAccount() != null && booking.getCounterAccount().getFlags().isSet(0)) {
                    s.setTransferOut(s.getTransferOut() + booking.getValue());
                }
                else {
                    if (booking.getCounterAccount() != null && !booking.getCounterAccount().getFlags().isSet(0) &&
                            booking.getAccount() != null && booking.getAccount().getFlags().isSet(0)) {
                        s.setTransferIn(s.getTransferIn() + booking.getValue());
                    }
                }
            }
            else if (booking.isIncome() && !booking.isOnSavingsAccount()) {
                s.setRecurringIncome(s.getRecurringIncome() + booking.getValue());
            }
            else if (!booking.isOnSavingsAccount()) {
                s.setRecurringExpense(s.getRecurringExpense() + booking.getValue());
            }

            totalsByKey.put(key, s);
        }

        return pos;
    }

    /**
     * Steps from the template's start date by nextOccurrence until the date is no longer before
     * relativeTo. Example: start Jan 15, monthly, relativeTo Mar 1 passes Jan 15 and Feb 15, then
     * returns Mar 15. Returns null when the start date is null or nextOccurrence yields null
     * before reaching relativeTo.
     */
    private Date findNextDate(RecurringBooking report, Date relativeTo) {
        Date d = report.getStartDate();
        while ((d != null) && DateUtils.isBefore(d, relativeTo)) {
            d = RecurringEntries.nextOccurrence(report, d);
        }

        return d;
    }

    /**
     * The window runs from the start of the next month period (the current one gets its real
     * bookings from RecurringEntries) to the end of the current period plus
     * getMaxProjectionsMonth months. For example, with a value of 3 it ends three months after the
     * current period.
     */
    private void generateRecurrences(RecurringBooking booking) {
        if (booking != null) {
            // The current month period, aligned to the configured month start offset; its
            // successor's start opens the window.
            DateRange r = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset()).alignToPeriod();
            Date start = r.next().getStart();
            Date end = DateUtils.addMonths(r.getEnd(), AppSettings.getMaxProjectionsMonth());
            // A null date means the template has no occurrence from start on, so nothing is
            // inserted.
            Date d = findNextDate(booking, start);
            if (d != null) {
                RecurringEntries.insertBookings(booking, d, end);
            }
        }
    }

    /**
     * Undoes insertBooking: drops the projection from the list and index, takes its value back out
     * of its period's totals and deletes it from storage. The period is looked up before
     * index.remove, since afterwards the index can no longer place the booking; a booking the
     * index never held leaves every total as it is.
     */
    private void removeBooking(Transaction b) {
        bookings.remove(b);

        DateRange r = index.getPeriodOf(b);
        String key = r != null ? r.getKey() : "";
        index.remove(b);

        if (r != null) {
            int i = index.indexOf(r);
            // When the index no longer lists the period after the removal, its summary is dropped
            // whole rather than decremented.
            if (i == -1) {
                totalsByKey.remove(key);
            }
            else {
                BudgetSummary s = totalsByKey.get(key);
                if (s != null) {
                    // Same classification as insertBooking, with the sign reversed.
                    if (b.isTransfer()) {
                        if (b.getAccount() != null && !b.getAccount().getFlags().isSet(0) &&
                                b.getCounterAccount() != null && b.getCounterAccount().getFlags().isSet(0)) {
                            s.setTransferOut(s.getTransferOut() - b.getValue());
                        }
                        else if (b.getCounterAccount() != null && !b.getCounterAccount().getFlags().isSet(0) &&
                                b.getAccount() != null && b.getAccount().getFlags().isSet(0)) {
                            s.setTransferIn(s.getTransferIn() - b.getValue());
                        }
                    }
                    else if (b.isIncome() && !b.isOnSavingsAccount()) {
                        s.setRecurringIncome(s.getRecurringIncome() - b.getValue());
                    }
                    else if (!b.isOnSavingsAccount()) {
                        s.setRecurringExpense(s.getRecurringExpense() - b.getValue());
                    }
                }
            }
        }

        DatabaseManager.peekInstance().deleteProjection(b);
    }

    /**
     * Removes every projection whose template guid matches; i advances only when nothing was
     * removed, because removal shifts the next element into slot i.
     */
    private void removeBookingsOf(RecurringBooking booking) {
        if (booking != null) {
            int i = 0;
            while (i < bookings.size()) {
                Transaction b = bookings.get(i);

                if (b.getTemplateGuid().equals(booking.getGuid())) {
                    removeBooking(b);
                }
                else {
                    i++;
                }
            }
        }
    }

    /**
     * Loads stored projections without saving them again, in place of those held so far, then
     * sets pending if a template is due in the window but has no projection.
     */
    private void checkPending() {
        // Starting from empty collections keeps projections from being counted twice when the
        // model is loaded again.
        index = new TransactionIndex();
        bookings = new ArrayList<>();
        totalsByKey = new HashMap<>();
        List<Transaction> projections = DatabaseManager.peekInstance().getAllProjections();
        // Only the keys matter: the first projection seen per template marks that template as
        // already projected.
        Map<UUID, Transaction> templateLookup = new HashMap<>();
        for (int i = 0; i < projections.size(); i++) {
            Transaction b = projections.get(i);
            UUID guid = b.getTemplateGuid();
            if (!templateLookup.containsKey(guid)) {
                templateLookup.put(guid, b);
            }
            // save is false because these projections come from storage already.
            insertBooking(b, false);
        }

        pending = false;

        // Pending if a template is due in the projection window but has no projection yet
        DateRange r = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset()).alignToPeriod();
        Date start = r.next().getStart();
        Date end = DateUtils.addMonths(r.getEnd(), AppSettings.getMaxProjectionsMonth());
        List<RecurringBooking> reports = DatabaseManager.peekInstance().getRecurringBookings().getAll();
        for (RecurringBooking rr : reports) {
            Date d = findNextDate(rr, start);

            // Example: with a window from Feb 1 to Apr 30, a template whose next date is Mar 10
            // and which has no stored projection sets pending; one whose next date is May 3 does
            // not.
            if ((d != null) && !DateUtils.isAfter(d, end) && !templateLookup.containsKey(rr.getGuid())) {
                pending = true;
                break;
            }
        }
    }

    /**
     * Shared last step of load and ReloadTask: the model receives template, flag and preference
     * events only once registered, and observers see Loaded only after the data is in place.
     */
    private void finishLoading() {
        // A reload finds the model registered by the first load already.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
            de.greenrobot.event.EventBus.getDefault().register(this);

        setState(LoadState.Loaded);
    }

    public BookingModel(DatabaseManager database) {
    }

    /**
     * Public entry for new projections; unlike checkPending it stores each one first.
     */
    public int addBooking(Transaction b) {
        return insertBooking(b, true);
    }

    /**
     * Linear search over all held projections, counted or shadowed; null when none matches or the
     * model is not Loaded.
     */
    public Transaction findBooking(UUID guid) {
        if (state == LoadState.Loaded) {
            for (Transaction t : bookings) {
                if (t.getGuid().equals(guid)) {
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * Draws from the index, so projections shadowed by a real booking on their date are left out;
     * each record is cast back to Transaction.
     */
    public List<Transaction> getBookingsForPeriod(DateRange dateRange) {
        ArrayList<Transaction> result = new ArrayList<>();

        if ((dateRange != null) && (state == LoadState.Loaded)) {
            List<Record> items = index.getRecords(dateRange);
            for (Record r : items) {
                result.add((Transaction)r);
            }
        }

        return result;
    }

    /**
     * Observers get a "State" change with old and new value only on an actual change, so repeated
     * calls with the same state are silent.
     */
    public void setState(LoadState newState) {
        if (this.state != newState) {
            LoadState oldState = this.state;
            this.state = newState;
            notifyChange("State", oldState, this.state);
        }
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Brings projections up to date with the templates and reports whether anything was removed or
     * regenerated. Does nothing and returns false unless Loaded; when now equals the stored update
     * date, neither branch runs.
     */
    public boolean recalculate(boolean full) {
        boolean isDirty = false;
        if (state == LoadState.Loaded) {
            pending = false;

            Date dt = AppSettings.getLastTemplateUpdateDate();
            // A missing update date counts as the epoch, so unless full is set the incremental
            // branch runs.
            if (dt == null) {
                dt = new Date(0);
            }

            // Full rebuild when forced or when the stored update date lies in the future
            if (full || DateUtils.isBefore(DateUtils.now(), dt)) {
                isDirty = true;

                // Each template's projections are removed before regenerating, so old and new ones
                // never coexist.
                List<RecurringBooking> reports = DatabaseManager.peekInstance().getRecurringBookings().getAll();
                for (RecurringBooking report : reports) {
                    removeBookingsOf(report);
                    generateRecurrences(report);
                }
            }
            else if (DateUtils.isAfter(DateUtils.now(), dt)) {
                // Drop projections before the next period and continue each template after its latest projection
                Map<UUID, Date> templateLookup = new HashMap<>();
                DateRange r = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset()).alignToPeriod();
                Date start = r.next().getStart();
                Date end = DateUtils.addMonths(r.getEnd(), AppSettings.getMaxProjectionsMonth());

                int i = 0;
                while (i < bookings.size()) {
                    Transaction b = bookings.get(i);

                    // templateLookup keeps the latest projection date per template; it is recorded
                    // before the removal check, so a template whose projections all lie before
                    // start still continues after the last of them.
                    Date d = templateLookup.get(b.getTemplateGuid());
                    if (d != null) {
                        if (!d.after(b.getDate())) {
                            d = b.getDate();
                        }
                        templateLookup.put(b.getTemplateGuid(), d);
                    }
                    else {
                        d = b.getDate();
                        templateLookup.put(b.getTemplateGuid(), d);
                    }

                    // Projections dated before the next period's start are dropped; as in
                    // removeBookingsOf, i advances only when nothing was removed.
                    if (DateUtils.isBefore(b.getDate(), start)) {
                        removeBooking(b);
                        isDirty = true;
                    }
                    else {
                        i++;
                    }
                }

                List<RecurringBooking> reports = DatabaseManager.peekInstance().getRecurringBookings().getAll();
                for (RecurringBooking report : reports) {
                    // Example: a monthly template whose latest projection is May 15 resumes at Jun
                    // 15; one without projections starts at its first date on or after start.
                    Date d = templateLookup.get(report.getGuid());
                    if (d == null) {
                        d = findNextDate(report, start);
                    }
                    else {
                        d = RecurringEntries.nextOccurrence(report, d);
                    }

                    // isDirty is set for any template with a next date, whether or not that date
                    // falls before end.
                    if (d != null) {
                        RecurringEntries.insertBookings(report, d, end);
                        isDirty = true;
                    }
                }
            }
        }

        return isDirty;
    }

    /**
     * Returns the stored summary object itself, not a copy, so a caller changing it changes the
     * model's totals; an empty summary when the period has none or the model is not Loaded.
     */
    public BudgetSummary getTotalsFor(DateRange range) {
        BudgetSummary result = BudgetSummary.empty();

        if ((range != null) && (range.getKey() != null) && (state == LoadState.Loaded)) {
            BudgetSummary s = totalsByKey.get(range.getKey());
            if (s != null) {
                result = s;
            }
        }


        return result;
    }

    /**
     * Loads on the calling thread; startReload does the same work on a background thread.
     */
    public void load() {
        checkPending();
        finishLoading();
    }

    /**
     * The state stays Loading until onPostExecute runs finishLoading on the main thread, so
     * queries return empty results in between while checkPending runs on the thread pool.
     */
    public ReloadTask startReload() {
        setState(LoadState.Loading);
        ReloadTask t = new ReloadTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        return t;
    }

    public List<DateRange> getPeriods() {
        return state == LoadState.Loaded
                ? index.getPeriods()
                : new ArrayList<DateRange>();
    }

    /**
     * A copy, so callers cannot change the model's own list through it.
     */
    public List<Transaction> getBookings() {
        return state == LoadState.Loaded
                ? new ArrayList<>(bookings)
                : new ArrayList<>();
    }

    @SuppressWarnings("unused")
    public void onEvent(CategoryList.FlagsChangedEvent e) {
        // Account flags decide how transfers count in the totals, so every projection is
        // re-inserted and stored again, then all templates are regenerated.
        if ((e != null) && (e.getSource() == DatabaseManager.peekInstance().getAccountCache())) {
            List<Transaction> t = bookings;
            index = new TransactionIndex();
            bookings = new ArrayList<>();
            totalsByKey = new HashMap<>();

            for (Transaction b : t) {
                addBooking(b);
            }

            recalculate(true);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(RecurringBookingList.AddEvent e) {
        if ((e != null) && (e.getSource() == DatabaseManager.peekInstance().getRecurringBookings()) && (e.getBooking() != null)) {
            generateRecurrences(e.getBooking());
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(RecurringBookingList.RemoveEvent e) {
        if ((e != null) && (e.getSource() == DatabaseManager.peekInstance().getRecurringBookings()) && (e.getBooking() != null)) {
            RecurringBooking booking = e.getBooking();
            removeBookingsOf(booking);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(RecurringBookingList.UpdateEvent e) {
        if ((e != null) && (e.getSource() == DatabaseManager.peekInstance().getRecurringBookings()) && (e.getBooking() != null)) {
            RecurringBooking booking = e.getBooking();
            // Removing before regenerating keeps projections from the template's earlier state out
            // of the new set.
            removeBookingsOf(booking);
            generateRecurrences(booking);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(PreferencesChangedEvent e) {
        // Period grouping and the projection window depend on preferences, so the index is rebuilt
        // from the held projections before the full recalculation.
        if (e != null) {
            List<Transaction> t = bookings;
            index = new TransactionIndex();
            bookings = new ArrayList<>();
            totalsByKey = new HashMap<>();

            for (Transaction b : t) {
                addBooking(b);
            }

            recalculate(true);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(PreferencesResetEvent e) {
        // Unlike the change handler, this one does not rebuild the index before recalculating.
        recalculate(true);
    }

    /**
     * Raw AsyncTask whose untyped callbacks cast to the typed handlers below; doInBackground runs
     * checkPending off the main thread and onPostExecute finishes loading on it.
     */
    public class ReloadTask extends AsyncTask {

        protected Void runLoad(Void... params) {
            checkPending();
            return null;
        }

        protected void onLoadFinished(Void aVoid) {
            finishLoading();
        }

        /**
         * Takes the first reported state, if any, and ignores the rest.
         */
        protected void publishState(LoadState... states) {
            if (states.length > 0) {
                setState(states[0]);
            }
        }

        // Untyped AsyncTask callbacks delegating to the typed handlers above
        @Override
        protected Object doInBackground(Object[] params) {
            return runLoad((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((Void) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            publishState((LoadState[]) values);
        }
    }
}
