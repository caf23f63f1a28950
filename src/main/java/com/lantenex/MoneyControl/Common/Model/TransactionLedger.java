/*
 * Keeps an in-memory ledger of bookings read from a DatabaseManager, grouped into date periods by
 * a TransactionIndex, with a BudgetSummary per period in balancesByKey and a running total per
 * account in totalsById. load() builds fresh structures on a background AsyncTask and swaps them
 * in on the main thread; saves made meanwhile are stored and replayed once the swap is done. After
 * loading, saveTransaction and removeTransaction persist through the source and then post Insert,
 * Update or Delete events. Summaries and totals are kept current from the index's add, move and
 * remove events and from propertyChanged on each listened-to transaction. Settings and
 * account-flag changes clear and rebuild the index.
 */
package com.lantenex.MoneyControl.Common.Model;

import android.os.AsyncTask;

import com.lantenex.MoneyControl.Common.Model.enums.LoadState;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.SettingsChangedEvent;
import com.lantenex.util.ActivityAction;
import com.lantenex.util.PropertyListener;
import com.lantenex.util.CommonUtils;
import com.lantenex.util.DateComparison;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.OrderedMap;
import com.lantenex.util.Period;
import com.lantenex.util.SortPosition;
import com.lantenex.util.TransactionIndex;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class TransactionLedger implements PropertyListener {

    /**
     * Account id that totals use for a non-transfer with no account, so such bookings still count
     * towards a total.
     */
    public static UUID defaultAccountId = UUID.fromString("11111111-1111-1111-1111-111111111111");

    /**
     * Created on the first addListener call; null until then.
     */
    private Vector<LoadState.LoadStateListener> stateListeners;
    private LoadState state;
    /**
     * Keyed by transaction guid; reordered by date when a date change moves a booking to another
     * day.
     */
    private OrderedMap<UUID, Transaction> transactions;
    private TransactionIndex index;
    /**
     * Keyed by DateRange.getKey() of the period a booking falls in, matching the keys the index's
     * groups produce.
     */
    private Map<String, BudgetSummary> balancesByKey;
    /**
     * Per-account sums of bookings dated on or before today; income adds and expenses subtract.
     */
    private Map<UUID, Double> totalsById;
    /**
     * grouping and version are passed to every index.add call, so both must match the index's
     * current contents.
     */
    private Period grouping;
    private int version;
    /**
     * True from load() until LoadTask.onPostExecute. While it is true, saveTransaction stores and
     * persists without indexing.
     */
    private boolean loadingInProgress;
    private DatabaseManager source;
    /**
     * Day on which totalsById was last rebuilt. getTotal rebuilds the totals once this falls
     * behind today.
     */
    private Date totalsDate;
    /**
     * Most recent non-recurring transaction added through saveTransaction; cleared when that
     * transaction is removed.
     */
    private Transaction lastTransaction;

    public TransactionLedger(DatabaseManager source) {
        // Starts NotLoaded, so saveTransaction returns -1 and the getters return empty results
        // until load() runs.
        this.state = LoadState.NotLoaded;
        this.source = source;
        this.transactions = new OrderedMap<UUID, Transaction>();
        this.index = new TransactionIndex();
        this.balancesByKey = new HashMap<>();
        this.totalsById = new HashMap<>();
        this.grouping = AppSettings.getDateSeparationType();
        this.version = AppSettings.getMonthStartOffset();
        this.totalsDate = DateUtils.today();
        // Registering with the EventBus is what routes the category, recurring-booking, settings
        // and index events to the onEvent methods below.
        de.greenrobot.event.EventBus.getDefault().register(this);
        this.lastTransaction = null;
    }

    /**
     * Used only by LoadTask against its own private maps. It adds the booking to the summary of
     * the group at the position index.add returned. Totals count it only when today is not before
     * its date. Example: dated yesterday, it counts now; dated tomorrow, it waits for getTotal's
     * next-day rebuild.
     */
    private void indexTransaction(Transaction t, SortPosition position, TransactionIndex i, Map<String, BudgetSummary> balances, Map<UUID, Double> totals) {
        DateRange group = i.groupAt(position.getIndex());
        BudgetSummary today = balances.get(group.getKey());
        if (today == null)
            today = BudgetSummary.create();
        applyBalance(today, t, false);
        balances.put(group.getKey(), today);
        if (DateUtils.compare(DateUtils.today(), t.getDate()) != DateComparison.Before)
            addToTotals(t, totals);
    }

    /**
     * Expenses and transfers are subtracted from the booking's account and income is added. A
     * transfer's counter account receives the value. Example: transfer of 50 from A to B gives A
     * -50 and B +50. A transfer with no account changes only its counter account.
     */
    private void addToTotals(Transaction t, Map<UUID, Double> totals) {
        UUID accountId = null;
        if (t.getAccount() != null)
            accountId = t.getAccount().getGuid();
        else if (!t.isTransfer())
            accountId = defaultAccountId;
        if (accountId != null)
            addTotal(accountId, t.getValue(), (t.isTransfer() || !t.isIncome()), totals);
        if (t.isTransfer() && t.getCounterAccount() != null)
            addTotal(t.getCounterAccount().getGuid(), t.getValue(), false, totals);
    }

    /**
     * Every transaction in the map is subscribed, so its edits reach propertyChanged;
     * unsubscribing stops that before it leaves the map.
     */
    private void setCounted(Transaction t, boolean counted) {
        if (counted)
            t.addListener(this);
        else
            t.removeListener(this);
    }

    /**
     * Books the full value with no earlier amount to take away. With reversed set, it takes the
     * value back out instead.
     */
    private void applyBalance(BudgetSummary today, Transaction transaction, boolean reversed) {
        applyBalanceDelta(today, transaction, reversed, 0d);
    }

    /**
     * Adds value minus before to the one summary field that matches the transaction's kind;
     * reversed negates only the value, not before. Value 55 with before 40 raises the field by 15,
     * and reversed with before 0 lowers it by 55. Transfers that are neither in nor out, and
     * non-transfers for which isOnSavingsAccount() is true, leave the summary unchanged.
     */
    private void applyBalanceDelta(BudgetSummary today, Transaction transaction, boolean reversed, double before) {
        double value = transaction.getValue();
        if (reversed)
            value = -value;
        if (transaction.isTransfer()) {
            if (transaction.isTransferIn())
                today.setTransferIn(today.getTransferIn() + value - before);
            else if (transaction.isTransferOut())
                today.setTransferOut(today.getTransferOut() + value - before);
        } else if (transaction.isOnSavingsAccount())
            return;
        else if (transaction.hasTemplate()) {
            if (transaction.isIncome())
                today.setRecurringIncome(today.getRecurringIncome() + value - before);
            else
                today.setRecurringExpense(today.getRecurringExpense() + value - before);
        } else if (transaction.isIncome()) {
            today.setIncome(today.getIncome() + value - before);
        } else {
            today.setExpense(today.getExpense() + value - before);
        }
    }

    /**
     * When positive is true the amount is subtracted, otherwise added; a missing entry starts at 0
     * and a null guid changes nothing. Example: current 100, amount 30, positive true gives 70.
     */
    private void addTotal(UUID guid, double amount, boolean positive, Map<UUID, Double> totals) {
        if (guid != null) {
            Double current = totals.get(guid);
            if (current == null)
                current = 0d;
            totals.put(guid, positive ? current - amount : current + amount);
        }
    }

    /**
     * Undoes addToTotals: income is taken back out of the account, and expenses and transfers are
     * added back. The counter account, whenever one is set, has the value subtracted.
     */
    private void addReverseTotals(Transaction t, Map<UUID, Double> totals) {
        UUID guid = null;
        if (t.getAccount() != null)
            guid = t.getAccount().getGuid();
        else if (!t.isTransfer())
            guid = defaultAccountId;
        if (guid != null)
            addTotal(guid, t.getValue(), (!t.isTransfer() && t.isIncome()), totals);
        if (t.getCounterAccount() != null)
            addTotal(t.getCounterAccount().getGuid(), t.getValue(), true, totals);
    }

    /**
     * Recomputes from scratch over every stored booking dated on or before today, so bookings that
     * have come due since the last build are included.
     */
    private void rebuildTotals() {
        totalsById = new HashMap<>();
        for (Transaction t : transactions.valueList())
            if (DateUtils.compare(t.getDate(), DateUtils.today()) != DateComparison.After)
                addToTotals(t, totalsById);
    }

    /**
     * Returns -1 when the ledger is NotLoaded or the database save fails, and 0 for a null
     * transaction or a save made while loading. Otherwise it returns the booking's position in the
     * index. A new transaction is added to the map and the index and is listened to. An existing
     * guid takes the path that copies fields onto the stored instance.
     */
    public int saveTransaction(Transaction t) {
        int position = 0;
        if (t != null) {
            if (this.state == LoadState.NotLoaded) {
                position = -1;
            } else if (loadingInProgress) {
                // The temporary map is replaced in onPostExecute, which replays each of these
                // entries through saveTransaction once normal saving applies.
                transactions.put(t.getGuid(), t);
                source.saveBooking(t);
            } else {
                boolean add = true;
                // Lookup is by guid, so a separate instance with the same guid counts as an
                // update, not an insert.
                Transaction current = transactions.get(t.getGuid());
                if (current != null) {
                    add = false;
                    // Fields are copied onto the stored instance instead of replacing it, so the
                    // object held by the index and listened to by this ledger stays the one in
                    // use. Date is copied last: propertyChanged books the other changes under
                    // the group of the transaction's current date, which is still the group the
                    // old values sit in.
                    if (current != t) {
                        current.setValue(t.getValue());
                        current.setAccountType(t.getAccountType());
                        current.setNote(t.getNote());
                        current.setCategory(t.getCategory());
                        current.setPerson(t.getPerson());
                        current.setGroup(t.getGroup());
                        current.setAccount(t.getAccount());
                        current.setTemplateGuid(t.getTemplateGuid());
                        current.setModified(t.isModified());
                        current.setCounterAccount(t.getCounterAccount());
                        current.setTransfer(t.isTransfer());
                        current.setDate(t.getDate());
                    }
                } else {
                    // This code does not change balancesByKey or totalsById;
                    // onEvent(ItemAddedEvent) books the new item against the ledger's index.
                    current = t;
                    transactions.put(t.getGuid(), t);
                    this.index.add(current, this.grouping, this.version);
                    if (!t.hasTemplate())
                        lastTransaction = t;
                    setCounted(current, true);
                }
                // A recurring transaction without an original recurring date gets its own date as that.
                if (current.hasTemplate() && current.getOriginalRecurringDate() == null) {
                    current.setOriginalRecurringDate(current.getDate());
                }
                // The Insert or Update event is posted only after the database save succeeds, so
                // listeners never hear of a booking that failed to persist.
                if (!source.saveBooking(current)) {
                    position = -1;
                } else {
                    position = this.index.positionOf(current).getIndex();
                    if (add)
                        new InsertEvent(this, current, position).execute();
                    else
                        new UpdateEvent(this, current, position).execute();
                }
            }
        }
        return position;
    }

    public LoadState getState() {
        return state;
    }

    public Transaction getTransaction(UUID guid) {
        return transactions.get(guid);
    }

    /**
     * Returns a copy, so callers cannot alter the stored summary. Only the recurring and transfer
     * fields of the data loader's totals for the same range are added; its income and expense are
     * not. Empty summaries come back before loading ends or for a null key.
     */
    public BudgetSummary getBalance(DateRange key) {
        if (this.state != LoadState.Loaded)
            return BudgetSummary.create();
        if (key == null)
            return BudgetSummary.create();
        BudgetSummary existing = balancesByKey.get(key.getKey());
        if (existing == null)
            existing = BudgetSummary.create();
        else
            existing = BudgetSummary.copyOf(existing);
        BudgetSummary current = source.getDataLoader().getTotalsFor(key);
        if (current != null) {
            existing.setRecurringExpense(existing.getRecurringExpense() + current.getRecurringExpense());
            existing.setRecurringIncome(existing.getRecurringIncome() + current.getRecurringIncome());
            existing.setTransferIn(existing.getTransferIn() + current.getTransferIn());
            existing.setTransferOut(existing.getTransferOut() + current.getTransferOut());
        }
        // Both loops add the net of periods from the start of each list. Each stops at the first
        // period whose start is not before the key's start.
        if (AppSettings.isTransferResultToNextPeriod()) {
            List<DateRange> groups = index.getGroups();
            for (int i = 0; i < groups.size(); i++) {
                DateRange period = groups.get(i);
                // Example: with ledger periods January and February whose nets are 100 and -20, a
                // key starting in March gets 80 carried over, plus the net of any loader periods
                // before March.
                if (!DateUtils.isEarlierPeriod(period.getStart(), key.getStart()))
                    break;
                current = balancesByKey.get(period.getKey());
                if (current != null)
                    existing.setCarriedOver(existing.getCarriedOver() + current.getNet());
                else
                    current = BudgetSummary.create();
            }
            List<DateRange> projectionPeriods = source.getDataLoader().getPeriods();
            for (int i = 0; i < projectionPeriods.size(); i++) {
                DateRange period = projectionPeriods.get(i);
                if (!DateUtils.isEarlierPeriod(period.getStart(), key.getStart()))
                    break;
                current = source.getDataLoader().getTotalsFor(period);
                existing.setCarriedOver(existing.getCarriedOver() + current.getNet());
            }
        }
        return existing;
    }

    /**
     * The index is rebuilt when the requested grouping differs, the index is empty, or the
     * month-start setting has changed. Before loading ends, callers get a new empty index, not the
     * ledger's own.
     */
    public TransactionIndex getIndexFor(Period grouping) {
        if (this.state != LoadState.Loaded)
            return new TransactionIndex();
        if (grouping != this.grouping || index.size() == 0 || version != AppSettings.getMonthStartOffset()) {
            index.clear();
            this.grouping = grouping;
            version = AppSettings.getMonthStartOffset();
            // Both maps start empty before the re-adds, so the new groups are not summed on top of
            // totals from the old grouping.
            this.balancesByKey = new HashMap<>();
            this.totalsById = new HashMap<>();
            for (Transaction t : transactions.valueList()) {
                index.add(t, grouping, version);
            }
        }
        return index;
    }

    public void addListener(LoadState.LoadStateListener listener) {
        if (stateListeners == null)
            stateListeners = new Vector<>();
        stateListeners.addElement(listener);
    }

    /**
     * Does nothing when the state is unchanged. Listeners are called on a copy of the vector, so a
     * listener can remove itself during the callback without disturbing the loop. ReloadEvent runs
     * after every listener has been told.
     */
    public void setState(LoadState state) {
        if (this.state != state) {
            this.state = state;
            if (stateListeners != null && !stateListeners.isEmpty())
                for (LoadState.LoadStateListener listener : new Vector<>(stateListeners))
                    listener.onLoadStateChanged(this, this.state);
            new ReloadEvent(this).execute();
        }
    }

    /**
     * Ignored until the state is Loaded. The old and new values are cast to the type each property
     * name implies. Each branch adjusts the summary of the transaction's current period and, where
     * the date is on or before today, the account totals.
     */
    @Override
    public void propertyChanged(Object object, String propertyName, Object oldValue, Object newValue) {
        if (this.state != LoadState.Loaded || object == null || !(object instanceof Transaction))
            return;
        Transaction transaction = (Transaction) object;
        if (propertyName.equalsIgnoreCase("Date")) {
            Date newDate = (Date) newValue;
            Date oldDate = (Date) oldValue;
            // Future here means after today. Only a change across that boundary moves totals.
            // Example: a date moved from yesterday to next week is reversed out of the totals, and
            // the opposite move books it in.
            boolean oldIsFuture = DateUtils.compare(DateUtils.today(), oldDate) == DateComparison.Before;
            boolean newIsFuture = DateUtils.compare(DateUtils.today(), newDate) == DateComparison.Before;
            if (oldIsFuture != newIsFuture) {
                if (!oldIsFuture && newIsFuture)
                    addReverseTotals(transaction, totalsById);
                else if (oldIsFuture && !newIsFuture)
                    addToTotals(transaction, totalsById);
            }
            if (!DateUtils.isSameDay(oldDate, newDate))
                transactions.sortByValue(Transaction.dateComparator());
            // Group summaries are not moved here; the return also skips the final store into
            // balancesByKey.
            return;
        }
        // The period key comes from the current settings, not from the grouping and version
        // fields.
        DateRange key = new DateRange(transaction.getDate(), AppSettings.getDateSeparationType(), AppSettings.getMonthStartOffset());
        BudgetSummary current = balancesByKey.get(key.getKey());
        if (current == null)
            current = BudgetSummary.create();
        if (propertyName.equalsIgnoreCase("Value")) {
            double newAmount = (Double) newValue;
            double oldAmount = (Double) oldValue;
            if (newValue != oldValue) {
                applyBalanceDelta(current, transaction, false, oldAmount);
                if (DateUtils.compare(transaction.getDate(), DateUtils.today()) != DateComparison.After) {
                    boolean positive = transaction.isTransfer() || !transaction.isIncome();
                    // Example: an expense on account A edited from 40 to 55 gives change 15 with
                    // positive true, so A's total drops by 15 more.
                    double change = newAmount - oldAmount;
                    if (transaction.getAccount() != null)
                        addTotal(transaction.getAccount().getGuid(), change, positive, totalsById);
                    else if (!transaction.isTransfer())
                        addTotal(defaultAccountId, change, positive, totalsById);
                    if (transaction.isTransfer() && transaction.getCounterAccount() != null)
                        addTotal(transaction.getCounterAccount().getGuid(), newAmount - oldAmount, false, totalsById);
                }
            }
        } else if (propertyName.equalsIgnoreCase("Category")) {
            if (!transaction.isTransfer()) {
                Category newCategory = (Category) newValue;
                Category oldCategory = (Category) oldValue;
                // A category counts as expense here when it is null or lacks flag 0. A booking on
                // a savings account (isOnSavingsAccount) is in no summary field, so only its total moves.
                boolean oldIsExpense = oldCategory == null || !oldCategory.getFlags().hasFlag(0);
                boolean newIsExpense = newCategory == null || !newCategory.getFlags().hasFlag(0);
                if (oldIsExpense != newIsExpense) {
                    if (oldIsExpense && !newIsExpense) {
                        if (DateUtils.compare(transaction.getDate(), DateUtils.today()) != DateComparison.After)
                            addTotal(transaction.getAccount() != null ? transaction.getAccount().getGuid() : defaultAccountId, transaction.getValue() * 2, false, totalsById);
                        if (transaction.hasTemplate() && !transaction.isOnSavingsAccount()) {
                            current.setRecurringIncome(current.getRecurringIncome() + transaction.getValue());
                            current.setRecurringExpense(current.getRecurringExpense() - transaction.getValue());
                        } else if (!transaction.isOnSavingsAccount()) {
                            current.setIncome(current.getIncome() + transaction.getValue());
                            current.setExpense(current.getExpense() - transaction.getValue());
                        }
                    } else if (!oldIsExpense && newIsExpense) {
                        if (DateUtils.compare(transaction.getDate(), DateUtils.today()) != DateComparison.After)
                            addTotal(transaction.getAccount() != null ? transaction.getAccount().getGuid() : defaultAccountId, transaction.getValue() * 2, true, totalsById);
                        if (transaction.hasTemplate() && !transaction.isOnSavingsAccount()) {
                            current.setRecurringIncome(current.getRecurringIncome() - transaction.getValue());
                            current.setRecurringExpense(current.getRecurringExpense() + transaction.getValue());
                        } else if (!transaction.isOnSavingsAccount()) {
                            current.setIncome(current.getIncome() - transaction.getValue());
                            current.setExpense(current.getExpense() + transaction.getValue());
                        }
                    }
                }
            }
        } else if (propertyName.equalsIgnoreCase("TemplateGUID")) {
            UUID newGuid = (UUID) newValue;
            UUID oldGuid = (UUID) oldValue;
            // Setting or clearing a template moves the amount between the plain and the recurring
            // field of the same kind. Transfers and bookings on a savings account (isOnSavingsAccount) are
            // in neither.
            if (!CommonUtils.equalsNullSafe(newGuid, oldGuid)) {
                if (oldGuid == null && newGuid != null) {
                    if (!transaction.isTransfer() && !transaction.isOnSavingsAccount()) {
                        if (transaction.isIncome()) {
                            current.setIncome(current.getIncome() - transaction.getValue());
                            current.setRecurringIncome(current.getRecurringIncome() + transaction.getValue());
                        } else {
                            current.setExpense(current.getExpense() - transaction.getValue());
                            current.setRecurringExpense(current.getRecurringExpense() + transaction.getValue());
                        }
                    }
                } else if (oldGuid != null && newGuid == null && !transaction.isTransfer() && !transaction.isOnSavingsAccount()) {
                    if (transaction.isIncome()) {
                        current.setIncome(current.getIncome() + transaction.getValue());
                        current.setRecurringIncome(current.getRecurringIncome() - transaction.getValue());
                    } else {
                        current.setExpense(current.getExpense() + transaction.getValue());
                        current.setRecurringExpense(current.getRecurringExpense() - transaction.getValue());
                    }
                }
            }
        } else if (propertyName.equalsIgnoreCase("Account")) {
            // Accounts are Category objects, so the old and new accounts are read as Category.
            Category newValueCategory = (Category) newValue;
            Category oldValueCategory = (Category) oldValue;
            if (!CommonUtils.equalsNullSafe(newValueCategory, oldValueCategory)) {
                // The new account gets the value with the same sign addToTotals would use. The old
                // one gets the opposite sign, which removes its earlier booking. As there, no
                // account means defaultAccountId for a non-transfer.
                if (DateUtils.compare(transaction.getDate(), DateUtils.today()) != DateComparison.After) {
                    if (newValueCategory != null)
                        addTotal(newValueCategory.getGuid(), transaction.getValue(), transaction.isTransfer() || !transaction.isIncome(), totalsById);
                    else if (!transaction.isTransfer())
                        addTotal(defaultAccountId, transaction.getValue(), !transaction.isIncome(), totalsById);
                    if (oldValueCategory != null)
                        addTotal(oldValueCategory.getGuid(), transaction.getValue(), !transaction.isTransfer() && transaction.isIncome(), totalsById);
                    else if (!transaction.isTransfer())
                        addTotal(defaultAccountId, transaction.getValue(), transaction.isIncome(), totalsById);
                }
                // A transfer counts as out when its account lacks flag 0 and the counter account
                // has it, and as in for the reverse. Each of the four checks moves the value only
                // when that role changes.
                if (transaction.isTransfer()) {
                    if (transaction.getCounterAccount() != null) {
                        boolean counterIsOwn = transaction.getCounterAccount().getFlags().hasFlag(0);
                        boolean oldIsFrom = oldValueCategory != null && !oldValueCategory.getFlags().hasFlag(0) && counterIsOwn;
                        boolean newIsFrom = newValueCategory != null && !newValueCategory.getFlags().hasFlag(0) && counterIsOwn;
                        boolean oldIsTo = oldValueCategory != null && oldValueCategory.getFlags().hasFlag(0) && !counterIsOwn;
                        boolean newIsTo = newValueCategory != null && newValueCategory.getFlags().hasFlag(0) && !counterIsOwn;
                        if (oldIsFrom && !newIsFrom)
                            current.setTransferOut(current.getTransferOut() - transaction.getValue());
                        if (!oldIsFrom && newIsFrom)
                            current.setTransferOut(current.getTransferOut() + transaction.getValue());
                        if (oldIsTo && !newIsTo)
                            current.setTransferIn(current.getTransferIn() - transaction.getValue());
                        if (!oldIsTo && newIsTo)
                            current.setTransferIn(current.getTransferIn() + transaction.getValue());
                    }
                } else {
                    // Moving a non-transfer onto an account with flag 0 takes its value out of its
                    // summary field; moving it off such an account puts the value back.
                    boolean newIsOwn = newValueCategory != null && newValueCategory.getFlags().hasFlag(0);
                    boolean oldIsOwn = oldValueCategory != null && oldValueCategory.getFlags().hasFlag(0);
                    if (newIsOwn && !oldIsOwn) {
                        if (transaction.isIncome())
                            if (transaction.hasTemplate())
                                current.setRecurringIncome(current.getRecurringIncome() - transaction.getValue());
                            else
                                current.setIncome(current.getIncome() - transaction.getValue());
                        else if (transaction.hasTemplate())
                            current.setRecurringExpense(current.getRecurringExpense() - transaction.getValue());
                        else
                            current.setExpense(current.getExpense() - transaction.getValue());
                    } else if (!newIsOwn && oldIsOwn) {
                        if (transaction.isIncome())
                            if (transaction.hasTemplate())
                                current.setRecurringIncome(current.getRecurringIncome() + transaction.getValue());
                            else
                                current.setIncome(current.getIncome() + transaction.getValue());
                        else if (transaction.hasTemplate())
                            current.setRecurringExpense(current.getRecurringExpense() + transaction.getValue());
                        else
                            current.setExpense(current.getExpense() + transaction.getValue());
                    }
                }
            }
        } else if (propertyName.equalsIgnoreCase("CounterAccount")) {
            Category newValueCategory = (Category) newValue;
            Category oldValueCategory = (Category) oldValue;
            // The new counter account gains the value and the old one loses it, mirroring the
            // counter-account step in addToTotals.
            if (!CommonUtils.equalsNullSafe(newValueCategory, oldValueCategory)) {
                if (DateUtils.compare(transaction.getDate(), DateUtils.today()) != DateComparison.After) {
                    if (newValueCategory != null)
                        addTotal(newValueCategory.getGuid(), transaction.getValue(), false, totalsById);
                    if (oldValueCategory != null)
                        addTotal(oldValueCategory.getGuid(), transaction.getValue(), true, totalsById);
                }
                if (transaction.isTransfer() && transaction.getAccount() != null) {
                    // Here counterIsOwn holds the flag of the transaction's account. The out and
                    // in rules match the Account branch, with the account now fixed and the
                    // counter account changing.
                    boolean counterIsOwn = transaction.getAccount().getFlags().hasFlag(0);
                    boolean oldIsFrom = !counterIsOwn && oldValueCategory != null && oldValueCategory.getFlags().hasFlag(0);
                    boolean newIsFrom = !counterIsOwn && newValueCategory != null && newValueCategory.getFlags().hasFlag(0);
                    boolean oldIsTo = counterIsOwn && oldValueCategory != null && !oldValueCategory.getFlags().hasFlag(0);
                    boolean newIsTo = counterIsOwn && newValueCategory != null && !newValueCategory.getFlags().hasFlag(0);
                    if (oldIsFrom && !newIsFrom)
                        current.setTransferOut(current.getTransferOut() - transaction.getValue());
                    if (!oldIsFrom && newIsFrom)
                        current.setTransferOut(current.getTransferOut() + transaction.getValue());
                    if (oldIsTo && !newIsTo)
                        current.setTransferIn(current.getTransferIn() - transaction.getValue());
                    if (!oldIsTo && newIsTo)
                        current.setTransferIn(current.getTransferIn() + transaction.getValue());
                }
            }
        }
        // Stores the summary back, which also registers one that was created empty above.
        balancesByKey.put(key.getKey(), current);
    }

    public double getTotal(UUID guid) {
        // Example: totals built on Monday are rebuilt by the first call on Tuesday, so a booking
        // dated Tuesday now counts. An account with no entry returns 0.
        if (DateUtils.compare(totalsDate, DateUtils.today()) == DateComparison.Before) { //Check on next day
            rebuildTotals();
            totalsDate = DateUtils.now();
        }
        Double total = totalsById.get(guid);
        return total != null ? total : 0;
    }

    public void load() {
        // The state is set before the flag and the task start, so listeners and ReloadEvent see
        // Loading before any background work begins.
        setState(LoadState.Loading);
        loadingInProgress = true;
        // Runs on the shared thread pool rather than the default serial executor, so the load does
        // not wait behind other AsyncTasks.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public void removeListener(LoadState.LoadStateListener listener) {
        if (this.stateListeners != null)
            stateListeners.removeElement(listener);
    }

    /**
     * Works only when the ledger is Loaded. The stored instance is found by guid and is dropped
     * from memory only after the database delete succeeds. Listening stops before removal, so
     * later edits to the detached object no longer change totals. A false result means nothing
     * changed.
     */
    public boolean removeTransaction(Transaction t) {
        if (this.state != LoadState.Loaded || t == null)
            return false;
        boolean removed = false;
        Transaction current = transactions.get(t.getGuid());
        if (current != null && source.deleteBooking(current)) {
            setCounted(current, false);
            transactions.remove(current.getGuid());
            // Summaries and totals for the removed item are reversed in onEvent(ItemRemovedEvent).
            index.remove(current);
            if (lastTransaction != null && lastTransaction.getGuid().equals(current.getGuid()))
                lastTransaction = null;
            removed = true;
        }
        if (removed)
            new DeleteEvent(this, current).execute();
        return removed;
    }

    public List<Transaction> getTransactions() {
        return transactions.valueList();
    }

    /**
     * When the removed category is an account, transfers that use it as account or counter account
     * are deleted. After that, any remaining transaction that still refers to the removed category
     * has one reference cleared. This second part runs whatever the source and load state.
     */
    public void onEvent(CategoryList.CategoryRemovedEvent event) {
        if (event == null || event.getCategory() == null || event.getSource() == null)
            return;
        if (event.getSource() == source.getAccountCache()) {
            Category account = event.getCategory();
            // i advances only when nothing was removed, because a removal shifts the next
            // transaction into slot i. A transfer that can't be removed (while loading, or when
            // its delete fails) is passed over.
            for (int i = 0; i < transactions.size(); ) {
                Transaction t = transactions.valueAt(i);
                UUID accountId = t.getAccount() == null ? null : t.getAccount().getGuid();
                UUID counterId = t.getCounterAccount() == null ? null : t.getCounterAccount().getGuid();
                if (!(t.isTransfer() && (account.getGuid().equals(accountId) || account.getGuid().equals(counterId))) || !removeTransaction(t))
                    i += 1;
            }
        }
        Category category = event.getCategory();
        // Only the first match in the order category, account, counter account, person, group is
        // cleared for each transaction.
        for (Transaction t : transactions.valueList())
            if (t.getCategory() != null && t.getCategory().getGuid().equals(category.getGuid()))
                t.setCategory(null);
            else if (t.getAccount() != null && t.getAccount().getGuid().equals(category.getGuid()))
                t.setAccount(null);
            else if (t.getCounterAccount() != null && t.getCounterAccount().getGuid().equals(category.getGuid()))
                t.setCounterAccount(null);
            else if (t.getPerson() != null && t.getPerson().getGuid().equals(category.getGuid()))
                t.setPerson(null);
            else if (t.getGroup() != null && t.getGroup().getGuid().equals(category.getGuid()))
                t.setGroup(null);
    }

    /**
     * Flag 0 on accounts decides transfer direction and whether a booking sits in a summary field.
     * A change to an account's flags therefore rebuilds the index and empties both maps rather
     * than adjusting them one by one.
     */
    public void onEvent(CategoryList.FlagsChangedEvent event) {
        if (event == null || event.getCategory() == null || event.getSource() != source.getAccountCache() || this.state != LoadState.Loaded)
            return;
        index.clear();
        this.balancesByKey = new HashMap<>();
        this.totalsById = new HashMap<>();
        List<Transaction> transactions = this.transactions.valueList();
        for (Transaction each : transactions)
            this.index.add(each, this.grouping, this.version);
    }

    /**
     * Transactions from a deleted recurring booking lose their template and are saved again. Since
     * each is the stored instance, saveTransaction only persists it and posts an UpdateEvent, so
     * the map being looped over is not changed.
     */
    public void onEvent(RecurringBookingList.RemoveEvent event) {
        if (this.state != LoadState.Loaded || event == null)
            return;
        if (event.getSource() == source.getRecurringBookings()) {
            RecurringBooking booking = event.getBooking();
            for (Transaction t : transactions.valueList()) {
                if (booking.getGuid().equals(t.getTemplateGuid())) {
                    t.setTemplateGuid(null);
                    saveTransaction(t);
                }
            }
        }
    }

    public void onEvent(SettingsChangedEvent event) {
        if (this.state != LoadState.Loaded)
            return;
        // Regroups by the new month start, so getBalance finds the new periods; the grouping
        // stays until getIndexFor changes it.
        this.version = AppSettings.getMonthStartOffset();
        index.clear();
        this.balancesByKey = new HashMap<>();
        this.totalsById = new HashMap<>();
        List<Transaction> transactions = this.transactions.valueList();
        for (Transaction each : transactions)
            this.index.add(each, this.grouping, this.version);
    }

    /**
     * Books a new item into the ledger's own maps, the same way indexTransaction does for
     * LoadTask. Only events from the current index pass the source check.
     */
    public void onEvent(TransactionIndex.ItemAddedEvent event) {
        if (event == null || event.getSource() != index)
            return;
        Transaction t = (Transaction) event.getItem();
        // The group is looked up now: an event posted from another handler arrives only after
        // that handler returns, when later adds may have shifted the group positions.
        DateRange group = index.getPeriodOf(t);
        BudgetSummary today = balancesByKey.get(group.getKey());
        if (today == null)
            today = BudgetSummary.create();
        applyBalance(today, t, false);
        balancesByKey.put(group.getKey(), today);
        if (DateUtils.compare(DateUtils.today(), t.getDate()) != DateComparison.Before)
            addToTotals(t, totalsById);
    }

    public void onEvent(TransactionIndex.ItemMovedEvent event) {
        if (event == null || event.getSource() != index)
            return;
        Transaction t = (Transaction) event.getItem();
        DateRange from = event.getFrom();
        DateRange to = event.getTo();
        // Totals depend only on the date relative to today, which propertyChanged handles, so
        // only the summaries move between groups.
        BudgetSummary today = balancesByKey.get(from.getKey());
        if (today != null)
            applyBalance(today, t, true);
        BudgetSummary tomorrow = balancesByKey.get(to.getKey());
        if (tomorrow == null)
            tomorrow = BudgetSummary.create();
        applyBalance(tomorrow, t, false);
        balancesByKey.put(to.getKey(), tomorrow);
    }

    /**
     * The group is found from the position the event reports, and the booking is reversed only
     * from a summary that exists. Totals are reversed only for bookings dated on or before today,
     * the same rule that added them.
     */
    public void onEvent(TransactionIndex.ItemRemovedEvent event) {
        if (event == null || event.getSource() != index)
            return;
        Transaction t = (Transaction) event.getItem();
        SortPosition position = event.getPosition();
        DateRange group = index.groupAt(position.getIndex());
        BudgetSummary today = balancesByKey.get(group.getKey());
        if (today != null)
            applyBalance(today, t, true);
        if (DateUtils.compare(DateUtils.today(), t.getDate()) != DateComparison.Before)
            addReverseTotals(t, totalsById);
    }

    /**
     * Drops the summary of a period that no longer has a group, so a later group with the same key
     * starts from zero.
     */
    public void onEvent(TransactionIndex.GroupRemovedEvent event) {
        if (event == null || event.getSource() != index)
            return;
        DateRange removed = event.getGroup();
        balancesByKey.remove(removed.getKey());
    }

    public final class ReloadEvent extends ActivityAction {

        public ReloadEvent(Object source) {
            super(source);
        }
    }

    /**
     * Carries the added transaction and its index position as returned by saveTransaction.
     */
    public final class InsertEvent extends ActivityAction {
        private Transaction transaction;
        private int index;

        public InsertEvent(Object source, Transaction t, int index) {
            super(source);
            this.transaction = t;
            this.index = index;
        }

        public Transaction getTransaction() {
            return transaction;
        }
    }

    /**
     * Carries the stored transaction after an edit, with its index position.
     */
    public final class UpdateEvent extends ActivityAction {
        private Transaction transaction;
        private int index;

        public UpdateEvent(Object source, Transaction t, int index) {
            super(source);
            this.transaction = t;
            this.index = index;
        }

        public Transaction getTransaction() {
            return transaction;
        }
    }

    public final class DeleteEvent extends ActivityAction {
        private Transaction transaction;

        public DeleteEvent(Object source, Transaction t) {
            super(source);
            this.transaction = t;
        }

        public Transaction getTransaction() {
            return transaction;
        }
    }

    /**
     * Builds the loaded state in its own fields, away from the ledger's maps, which the main
     * thread keeps using while the load runs.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private OrderedMap<UUID, Transaction> transactions;
        private TransactionIndex index;
        private Map<String, BudgetSummary> balancesByKey;
        private Map<UUID, Double> totalsById;

        protected Void doInBackground(Void... params) {
            index = new TransactionIndex();
            transactions = new OrderedMap<>();
            balancesByKey = new HashMap<>();
            totalsById = new HashMap<>();
            // Each booking is put in the map, indexed, summed into balances and totals, and then
            // listened to. grouping and version are read from the ledger as they stood when the
            // task ran.
            List<Transaction> bookings = source.getAllBookings();
            for (Transaction t : bookings) {
                transactions.put(t.getGuid(), t);
                SortPosition position = index.add(t, grouping, version);
                indexTransaction(t, position, index, balancesByKey, totalsById);
                setCounted(t, true);
            }
            return null;
        }

        /**
         * Runs on the main thread. It swaps in the built structures and clears loadingInProgress
         * before the replay, so each save made during loading takes the normal path against the
         * new index. The state becomes Loaded only after the replay finishes.
         */
        protected void onPostExecute(Void result) {
            TransactionLedger.this.index = index;
            TransactionLedger.this.balancesByKey = balancesByKey;
            TransactionLedger.this.totalsById = totalsById;
            OrderedMap<UUID, Transaction> original = TransactionLedger.this.transactions;
            TransactionLedger.this.transactions = transactions;
            loadingInProgress = false;
            for (Transaction t : original.valueList())
                saveTransaction(t);
            setState(LoadState.Loaded);
        }
    }

}
