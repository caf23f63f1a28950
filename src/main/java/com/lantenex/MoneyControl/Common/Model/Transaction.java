/*
 * Models one money movement: an amount, a booking date and value date, a category, account links,
 * a note, a template link and a transfer flag. Setters for value, date, category, account,
 * templateGuid and counterAccount fire a property change only when the value really changes; the
 * other setters assign silently. The classification methods read flag 0 of the linked categories
 * to tell income, savings-account bookings and transfer direction apart. dateComparator orders
 * transactions by date.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.preferences.BaseModel;
import com.lantenex.util.CommonUtils;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Record;

import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class Transaction extends BaseModel implements Record, Cloneable {
    private Date date;
    private double value;
    private Category category;
    private AccountType accountType;
    private String note;
    private UUID templateGuid;
    private Date valueDate;
    private boolean modified;
    private Category account;
    private Category person;
    private Category group;
    private Date originalRecurringDate;
    private Category counterAccount;
    private boolean transfer;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        // Exact double comparison: any difference, however small, fires "value".
        if(value != this.value) {
            double oldValue = this.value;
            this.value = value;
            firePropertyChanged("value", oldValue, this.value);
        }
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        // The field and the event change only when CommonUtils.equalsNullSafe finds old and new
        // different. The old reference is captured first so listeners receive the replaced value.
        if(!CommonUtils.equalsNullSafe(category, this.category)) {
            Category oldCategory = this.category;
            this.category = category;
            firePropertyChanged("category", oldCategory, this.category);
        }
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        // Plain setters like this one raise no property change, so listeners see no accountType,
        // note, valueDate, person, group, modified or transfer edits.
        this.accountType = accountType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        if(!CommonUtils.equalsNullSafe(date, this.date)) {
            Date oldDate = this.date;
            this.date = date;
            firePropertyChanged("date", oldDate, this.date);
        }
    }

    public void setTemplateGuid(UUID templateGuid) {
        if(!CommonUtils.equalsNullSafe(templateGuid, this.templateGuid)) {
            UUID oldTemplateGuid = this.templateGuid;
            this.templateGuid = templateGuid;
            firePropertyChanged("templateGuid", oldTemplateGuid, this.templateGuid);
        }
    }

    public UUID getTemplateGuid() {
        return templateGuid;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public void setValueDate(Date valueDate) {
        this.valueDate = valueDate;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public Category getAccount() {
        return account;
    }

    public void setAccount(Category account) {
        if(!CommonUtils.equalsNullSafe(account, this.account)) {
            Category oldAccount = this.account;
            this.account = account;
            firePropertyChanged("account", oldAccount, this.account);
        }
    }

    public void setPerson(Category person) {
        this.person = person;
    }

    public void setGroup(Category group) {
        this.group = group;
    }

    public Category getPerson() {
        return person;
    }

    public Category getGroup() {
        return group;
    }

    public Date getOriginalRecurringDate() {
        return originalRecurringDate;
    }

    public void setOriginalRecurringDate(Date originalRecurringDate) {
        this.originalRecurringDate = originalRecurringDate;
    }

    public Category getCounterAccount() {
        return counterAccount;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public void setCounterAccount(Category counterAccount) {
        if(!CommonUtils.equalsNullSafe(counterAccount, this.counterAccount)) {
            Category oldCounterAccount = this.counterAccount;
            this.counterAccount = counterAccount;
            firePropertyChanged("counterAccount", oldCounterAccount, this.counterAccount);
        }
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    public Transaction() {
        // A new transaction is dated at the current moment through DateUtils.
        this.date = DateUtils.now();
    }

    public boolean hasTemplate() {
        // True when a template guid is set, whatever its value.
        return this.templateGuid != null;
    }

    /** Transfers are neither income nor expense, so income/expense sums leave them out. */
    public boolean isExcluded() {
        return this.transfer;
    }

    public Transaction(UUID guid) {
        super(guid);
        this.date = DateUtils.now();
    }

    public Transaction copy() {
        // The copy keeps the same id and date and shares the Category and AccountType references.
        Transaction newMe = new Transaction(getId());
        newMe.setDate(date);
        newMe.setValue(value);
        newMe.setAccountType(accountType);
        newMe.setNote(note);
        newMe.setValueDate(valueDate);
        newMe.setModified(modified);
        newMe.setCategory(category);
        newMe.setAccount(account);
        newMe.setPerson(person);
        newMe.setGroup(group);
        newMe.setTemplateGuid(templateGuid);
        newMe.setOriginalRecurringDate(originalRecurringDate);
        newMe.setCounterAccount(counterAccount);
        newMe.setTransfer(transfer);
        return newMe;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public static Comparator<Transaction> dateComparator() {
        return new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                // The sign of compareDates' value gives the sort order, so lists sort by date.
                return DateUtils.compareDates(lhs.getDate(), rhs.getDate()).getValue();
            }
        };
    }

    /**
     * A transfer counts as inbound when its account has flag 0 and its counter account does not;
     * isTransferOut is the reverse. Both need both accounts set. When both or neither are flagged,
     * neither method returns true.
     */
    public boolean isTransferIn() {
        return this.transfer &&
                this.account != null &&
                this.counterAccount != null &&
                this.account.getFlags().hasFlag(0) &&
                !this.counterAccount.getFlags().hasFlag(0);
    }

    public boolean isTransferOut() {
        return this.transfer &&
                this.account != null &&
                this.counterAccount != null &&
                !this.account.getFlags().hasFlag(0) &&
                this.counterAccount.getFlags().hasFlag(0);
    }

    /**
     * && binds tighter than ||, so the non-transfer case and the transfer case are two separate
     * alternatives.
     */
    public boolean isIncome() {
        // Income is any non-transfer whose category has flag 0 (an income category), or any
        // transfer without a counterAccount.
        return (!this.transfer && this.category != null && this.category.getFlags().hasFlag(0) ||
                (this.transfer && this.counterAccount == null));
    }

    public boolean isOnSavingsAccount() {
        // True for a non-transfer booked on an account with flag 0, or a transfer whose counter
        // account has flag 0. A transfer's own account is not checked.
        return (!this.transfer && this.account != null && this.account.getFlags().hasFlag(0) ||
                (this.transfer && this.counterAccount != null && this.counterAccount.getFlags().hasFlag(0)));
    }
}
