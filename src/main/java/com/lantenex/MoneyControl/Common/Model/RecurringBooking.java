/*
 * Holds one recurring booking template, from which projections are generated, and reports each
 * field change through notifyChange with the field name, old and new value. Setters fire only when
 * the value differs; object fields are compared by reference, so a different Date with the same
 * time still fires. Static helpers place a RecurrenceInterval in the monthly or weekly code range.
 * isRegular, together with isAccountTransfer, decides which of RecurringBookingList's lists a
 * template joins.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceInterval;
import com.lantenex.MoneyControl.Common.preferences.BaseModel;
import com.lantenex.util.CommonUtils;
import com.lantenex.util.DateUtils;

import java.util.Date;
import java.util.UUID;

public class RecurringBooking extends BaseModel implements Cloneable {
    private double value;
    private String note;
    private Category category;
    private Category person;
    private Category group;
    private Category account;
    private Category counterAccount;
    private Date startDate;
    private Date endDate;
    /**
     * Set through RecurringBookingList.updateLastBookingDate; the Transaction constructor clears
     * it.
     */
    private Date lastBookingDate;
    private RecurrenceInterval interval;
    /**
     * Position within its RecurringBookingList list, assigned there on save and renumbered by
     * moveTo.
     */
    private int sortOrder;
    private boolean accountTransfer;
    private int bookingDay;
    private AccountType currency;

    /**
     * Both plain constructors start the template today with a monthly interval and no end date;
     * the second takes its guid from the caller.
     */
    public RecurringBooking() {
        startDate = DateUtils.today();
        endDate = null;
        interval = RecurrenceInterval.OneMonth;
    }

    public RecurringBooking(UUID guid) {
        super(guid);
        startDate = DateUtils.today();
        endDate = null;
        interval = RecurrenceInterval.OneMonth;
    }

    /**
     * Turns an existing transaction into a monthly template starting on that transaction's date,
     * with no end date, booking day 0 and no last booking date. A transfer transaction becomes an
     * account-transfer template, and sort order stays at 0.
     */
    public RecurringBooking(Transaction e) {
        this.value = e.getValue();
        this.currency = e.getAccountType();
        this.note = e.getNote();
        this.category = e.getCategory();
        this.account = e.getAccount();
        this.person = e.getPerson();
        this.group = e.getGroup();
        this.startDate = e.getDate();
        this.endDate = null;
        this.interval = RecurrenceInterval.OneMonth;
        this.bookingDay = 0;
        this.lastBookingDate = null;
        this.counterAccount = e.getCounterAccount();
        this.accountTransfer = e.isTransfer();
    }

    /**
     * Inclusive range test on codes: any interval whose code lies between OneMonth's and
     * TwelveMonth's counts as monthly.
     */
    public static boolean isMonthly(RecurrenceInterval x) {
        return (x.getCode() >= RecurrenceInterval.OneMonth.getCode()) && (x.getCode() <= RecurrenceInterval.TwelveMonth.getCode());
    }

    /**
     * Same inclusive test over the OneWeek to FourWeek codes.
     */
    public static boolean isWeekly(RecurrenceInterval x) {
        return (x.getCode()) >= RecurrenceInterval.OneWeek.getCode() && (x.getCode() <= RecurrenceInterval.FourWeek.getCode());
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        if (value != this.value) {
            double oldValue = this.value;
            this.value = value;
            notifyChange("value", oldValue, this.value);
        }
    }

    public void setBookingDay(int bookingDay) {
        if (bookingDay != this.bookingDay) {
            int oldBookingDay = this.bookingDay;
            this.bookingDay = bookingDay;
            notifyChange("bookingDay", oldBookingDay, this.bookingDay);
        }
    }

    public void setInterval(RecurrenceInterval interval) {
        if (interval != this.interval) {
            RecurrenceInterval oldInterval = this.interval;
            this.interval = interval;
            notifyChange("interval", oldInterval, this.interval);
        }
    }

    public void setCategory(Category category) {
        if (category != this.category) {
            Category oldCategory = this.category;
            this.category = category;
            notifyChange("category", oldCategory, this.category);
        }
    }

    public void setCurrency(AccountType currency) {
        if (this.currency != currency) {
            AccountType oldCurrency = this.currency;
            this.currency = currency;
            notifyChange("currency", oldCurrency, this.currency);
        }
    }

    public void setNote(String note) {
        // Value comparison, null-safe, unlike the reference checks in the other setters, so
        // setting an equal note string fires nothing.
        if (!CommonUtils.equalsNullSafe(this.note, note)) {
            String oldNote = this.note;
            this.note = note;
            notifyChange("note", oldNote, this.note);
        }
    }

    public void setStartDate(Date startDate) {
        if (startDate != this.startDate) {
            Date oldStartDate = this.startDate;
            this.startDate = startDate;
            notifyChange("startDate", oldStartDate, this.startDate);
        }
    }

    public void setAccountTransfer(boolean accountTransfer) {
        if (accountTransfer != this.accountTransfer) {
            boolean oldIsAccountTransfer = this.accountTransfer;
            this.accountTransfer = accountTransfer;
            notifyChange("isAccountTransfer", oldIsAccountTransfer, this.accountTransfer);
        }
    }

    public void setSortOrder(int sortOrder) {
        if (sortOrder != this.sortOrder) {
            int oldSortOrder = this.sortOrder;
            this.sortOrder = sortOrder;
            notifyChange("sortOrder", oldSortOrder, this.sortOrder);
        }
    }

    public void setAccount(Category acc) {
        if (acc != this.account) {
            Category oldAccount = this.account;
            this.account = acc;
            notifyChange("account", oldAccount, this.account);
        }
    }

    public void setEndDate(Date endDate) {
        if (endDate != this.endDate) {
            Date oldEndDate = this.endDate;
            this.endDate = endDate;
            notifyChange("endDate", oldEndDate, this.endDate);
        }
    }

    public void setLastBookingDate(Date lastBookingDate) {
        if (lastBookingDate != this.lastBookingDate) {
            Date oldLastBookingDate = this.lastBookingDate;
            this.lastBookingDate = lastBookingDate;
            notifyChange("lastBookingDate", oldLastBookingDate, this.lastBookingDate);
        }
    }

    public void setPerson(Category person) {
        if (person != this.person) {
            Category oldPerson = this.person;
            this.person = person;
            notifyChange("person", oldPerson, this.person);
        }
    }

    public void setGroup(Category group) {
        if (group != this.group) {
            Category oldGroup = this.group;
            this.group = group;
            notifyChange("group", oldGroup, this.group);
        }
    }

    public void setCounterAccount(Category acc) {
        if (acc != this.counterAccount) {
            Category oldCounterAccount = this.counterAccount;
            this.counterAccount = acc;
            notifyChange("counterAccount", oldCounterAccount, this.counterAccount);
        }
    }

    /**
     * Returns copy() instead of Object.clone, so the result is built through the setters and keeps
     * the same guid.
     */
    public Object clone() {
        return copy();
    }

    public String getNote() {
        return note;
    }

    public Category getCategory() {
        return category;
    }

    public Category getAccount() {
        return account;
    }

    public Category getPerson() {
        return person;
    }

    public Category getGroup() {
        return group;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public RecurrenceInterval getInterval() {
        return interval;
    }

    public int getBookingDay() {
        return bookingDay;
    }

    public Date getLastBookingDate() {
        return lastBookingDate;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public Category getCounterAccount() {
        return counterAccount;
    }

    public boolean isAccountTransfer() {
        return accountTransfer;
    }

    public AccountType getCurrency() {
        return currency;
    }

    /**
     * Same guid, fields copied through setters. Category and date objects are shared, not
     * duplicated, and sortOrder is not copied, so the copy keeps 0.
     */
    public RecurringBooking copy() {
        RecurringBooking e = new RecurringBooking(getGuid());
        e.setValue(this.value);
        e.setCurrency(this.currency);
        e.setNote(this.note);
        e.setCategory(this.category);
        e.setAccount(this.account);
        e.setPerson(this.person);
        e.setGroup(this.group);
        e.setStartDate(this.startDate);
        e.setEndDate(this.endDate);
        e.setInterval(this.interval);
        e.setBookingDay(this.bookingDay);
        e.setLastBookingDate(this.lastBookingDate);
        e.setCounterAccount(this.counterAccount);
        e.setAccountTransfer(this.accountTransfer);
        return e;
    }

    /**
     * Regular means neither an account transfer nor in a category with flag 0 set; a template
     * without a category is regular.
     */
    public boolean isRegular() {
        return !accountTransfer && ((category == null) || !category.getFlags().isSet(0));
    }

    public boolean hasMonthlyInterval() {
        return isMonthly(interval);
    }

    public boolean hasWeeklyInterval() {
        return isWeekly(interval);
    }

    // Weekly interval codes start 20 above their week count
    public int getIntervalCount() {
        // Monthly intervals return their code unchanged, weekly ones their code minus 20 (so a
        // code of 22 gives 2), and anything else gives 0.
        return hasMonthlyInterval()
                ? interval.getCode()
                : hasWeeklyInterval()
                ? (interval.getCode()) - 20
                : 0;
    }
}
