/*
 * Holds the inputs of a search: an optional date range, recurrence and entry filters, a note, and
 * five Category details, each paired with a doSearch flag. Only the two filter setters notify
 * observers through ObservableBase, under the names EntrySearchType and RecurringSearchType; every
 * other setter changes its field without notice. Details and flags are independent, so setting a
 * detail leaves its flag unchanged.
 */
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
     * Both dates start null, and no setter checks that the start date comes before the end date.
     */
    private Date startDate = null;
    private Date endDate = null;

    /**
     * Recurrence filter used during search, while "Both" means don't filter.
     */
    private RecurrenceFilter recurringType = RecurrenceFilter.Both;

    /**
     * Entry filter used during search, while "Both" means don't filter.
     */
    private TransactionFilter entryType = TransactionFilter.Both;

    /**
     * All flags start false. A set flag filters by that detail, even when the detail is null.
     */
    private boolean doSearchCategory, doSearchAccount, doSearchCounterAccount, doSearchPerson;
    /**
     * Declared apart from the other four, but it pairs with group in the same way doSearchCategory
     * pairs with category.
     */
    private boolean doSearchGroup;

    /**
     * Each detail is read together with the doSearch flag of the same name. Setting a detail does
     * not turn its flag on, so a caller must set both.
     */
    private Category category;
    private Category account;
    private Category counterAccount;
    private Category person;
    private Category group;

    /**
     * The note has no flag of its own and starts null.
     */
    private String note;

    /**
     * All starting values come from the field initialisers.
     */
    public SearchCriteria() {}

    public String getNote() {
        return note;
    }

    public void setEntryType(TransactionFilter value)
    {
        entryType = value;
        // The property name differs from the field name, so listeners must match EntrySearchType
        // rather than entryType.
        notifyPropertyChanged("EntrySearchType", value, value);
    }

    public void setRecurringType(RecurrenceFilter value)
    {
        recurringType = value;
        // Listeners must match RecurringSearchType; this is the only other setter that notifies.
        notifyPropertyChanged("RecurringSearchType", value, value);
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setDoSearchGroup(boolean doSearchGroup)
    {
        this.doSearchGroup = doSearchGroup;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setAccount(Category account) {
        this.account = account;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setDoSearchCounterAccount(boolean doSearchCounterAccount) {
        this.doSearchCounterAccount = doSearchCounterAccount;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setPerson(Category person) {
        this.person = person;
    }

    public void setDoSearchPerson(boolean doSearchPerson) {
        this.doSearchPerson = doSearchPerson;
    }

    public RecurrenceFilter getRecurringType()
    {
        return recurringType;
    }

    public void setGroup(Category group) {
        this.group = group;
    }

    public void setDoSearchAccount(boolean doSearchAccount) {
        this.doSearchAccount = doSearchAccount;
    }

    public TransactionFilter getEntryType()
    {
        return entryType;
    }

    public void setCounterAccount(Category counterAccount) {
        this.counterAccount = counterAccount;
    }

    public void setDoSearchCategory(boolean doSearchCategory) {
        this.doSearchCategory = doSearchCategory;
    }

    public boolean isDoSearchGroup()
    {
        return doSearchGroup;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isDoSearchCounterAccount() {
        return doSearchCounterAccount;
    }

    public Category getAccount() {
        return account;
    }

    public boolean isDoSearchPerson() {
        return doSearchPerson;
    }

    public Category getPerson() {
        return person;
    }

    public boolean isDoSearchAccount() {
        return doSearchAccount;
    }

    public Category getGroup() {
        return group;
    }

    public boolean isDoSearchCategory() {
        return doSearchCategory;
    }

    public Category getCounterAccount() {
        return counterAccount;
    }
}
