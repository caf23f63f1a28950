package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceFilter;
import com.lantenex.MoneyControl.Common.Model.enums.TransactionFilter;
import com.lantenex.util.ObservableBase;
import java.util.Date;

/**
 * SearchCriteria keeps values that are given as search input.
 */

public class SearchCriteria extends ObservableBase
{
    /**
     * A null date leaves that side of the range open.
     */
    private Date fromDate = null;
    private Date toDate = null;

    /**
     * Recurrence filter used during search, while "Both" means don't filter.
     */
    private RecurrenceFilter recurrenceFilter = RecurrenceFilter.Both;

    /**
     * Entry filter used during search, while "Both" means don't filter.
     */
    private TransactionFilter transactionFilter = TransactionFilter.Both;

    /**
     * All flags start false.
     */
    private boolean onlyExpense, onlyIncome, onlyCleared, onlyTransfers;
    private boolean flagged;

    private Category category;
    private Category account;
    private Category counterAccount;
    private Category accountFrom;
    private Category accountTo;

    private String text;

    public SearchCriteria() {}

    public String getText() {
        return text;
    }

    public void setTransactionFilter(TransactionFilter value)
    {
        transactionFilter = value;
        // The event name differs from the field name; listeners must use "EntrySearchType". The
        // same value is passed as both old and new value.
        notifyPropertyChanged("EntrySearchType", value, value);
    }

    public void setRecurrenceFilter(RecurrenceFilter value)
    {
        recurrenceFilter = value;
        // Announced as "RecurringSearchType"; together with the transaction filter, these are the
        // only criteria that raise change notifications.
        notifyPropertyChanged("RecurringSearchType", value, value);
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The plain setters below raise no notification, so observers are not told about these
     * changes.
     */
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setAccount(Category account) {
        this.account = account;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setOnlyCleared(boolean onlyCleared) {
        this.onlyCleared = onlyCleared;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setAccountFrom(Category accountFrom) {
        this.accountFrom = accountFrom;
    }

    public void setOnlyTransfers(boolean onlyTransfers) {
        this.onlyTransfers = onlyTransfers;
    }

    public RecurrenceFilter getRecurrenceFilter()
    {
        return recurrenceFilter;
    }

    public void setAccountTo(Category accountTo) {
        this.accountTo = accountTo;
    }

    public void setOnlyIncome(boolean onlyIncome) {
        this.onlyIncome = onlyIncome;
    }

    public TransactionFilter getTransactionFilter()
    {
        return transactionFilter;
    }

    public void setCounterAccount(Category counterAccount) {
        this.counterAccount = counterAccount;
    }

    public void setOnlyExpense(boolean onlyExpense) {
        this.onlyExpense = onlyExpense;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isOnlyCleared() {
        return onlyCleared;
    }

    public Category getAccount() {
        return account;
    }

    public boolean isOnlyTransfers() {
        return onlyTransfers;
    }

    public Category getAccountFrom() {
        return accountFrom;
    }

    public boolean isOnlyIncome() {
        return onlyIncome;
    }

    public Category getAccountTo() {
        return accountTo;
    }

    public boolean isOnlyExpense() {
        return onlyExpense;
    }

    public Category getCounterAccount() {
        return counterAccount;
    }
}
