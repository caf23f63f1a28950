/*
 * Models a shortcut: a preset with a name, balance, account type, note, sort order and five
 * Category links, identified by the guid held in BaseModel. Equality and hashing use only that
 * guid, so a copy from copy or clone equals its source. The icon guid comes from the category, or
 * a fixed price-tag guid when there is none, so changing the category fires two property
 * notifications. isExpense and isDefaultIcon both read flag 0 of the category's flags.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.preferences.BaseModel;
import java.util.Date;
import java.util.UUID;

/**
 * Account holds a shortcut's name, balance, categories, icon and sort order.
 */
public class Account extends BaseModel implements Cloneable
{
    /** Name of the shortcut   */
    private String name;

    private Date date;

    private AccountType type;

    /**
     * Amount of money in the shortcut
     */
    private double balance;

    private Category account;

    private Category category;

    private Category group;

    private Category person;

    private Category counterparty;

    private String note;

    private int sortOrder;

    /**
     * Creates the object with the given unique identifier
     * @param guid is the global unique identifier for the object
     */
    public Account(UUID guid)
    {
        // The guid given here is what equals, hashCode and AccountList use to recognise this
        // shortcut.
        super(guid);
    }

    public Account()
    {
        super();
    }

    public String getName() {
        return this.name;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public void setCategory(Category category)
    {
        // Both old values are read before the assignment, so the IconGUID event can compare the
        // previous category's icon with the new one; when both categories are null, both icon
        // guids are the same price-tag guid.
        Category oldCategory = this.category;
        UUID oldIconGuid = getIconGuid();
        this.category = category;

        notifyPropertyChanged("Category", oldCategory, category);
        notifyPropertyChanged("IconGUID", oldIconGuid, getIconGuid());
    }

    public void setAccountType(AccountType type) {
        this.type = type;
    }

    public void setName(String name)
    {
        this.name = name;
        notifyPropertyChanged("Name", name, name);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setGroup(Category group)
    {
        this.group = group;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public double getBalance() {
        return this.balance;
    }

    public void setPerson(Category person) {
        this.person = person;
    }

    public Object clone() {
        // Delegates to copy rather than Object.clone, so the clone is a new Account with the same
        // guid and the same Category references.
        return this.copy();
    }

    public AccountType getAccountType()
    {
        return this.type;
    }

    public void setCounterparty(Category counterparty) {
        this.counterparty = counterparty;
    }

    public Category getCategory() {
        return this.category;
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null) {
            return false;
        } else if(this.getClass() != obj.getClass()) {
            return false;
        } else {
            // Two objects of the same class are equal when their hash codes match, and hashCode
            // comes from the guid alone; name, balance and the other fields are ignored.
            return this.hashCode() != obj.hashCode()?false:true;
        }
    }

    public Category getGroup()
    {
        return this.group;
    }

    public Category getPerson() {
        return person;
    }

    public Category getCounterparty() {
        return this.counterparty;
    }

    /**
     * Return the hashcode of the UUID
     * @return int with hashcode
     */
    public int hashCode() {
        return this.getGuid().hashCode();
    }

    public String getNote()
    {
        return note;
    }

    public Category getAccount() {
        return account;
    }

    public void setAccount(Category account) {
        this.account = account;
    }

    /** A shortcut books an expense unless its category has flag 0 (income). */
    public boolean isExpense() {
        // With no category the shortcut counts as an expense; otherwise the result is the inverse
        // of flag 0.
        return category == null || !category.getFlags().hasFlag(0);
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public UUID getIconGuid()
    {
        // Without a category the price-tag guid is returned, so this method never returns the
        // category's null.
        if (category != null)
            return category.getIconGuid();
        else
            return DatabaseManager.PRICE_TAG_GUID;
    }

    public Account copy()
    {
        // The copy keeps this guid, so it equals this shortcut and AccountList.save treats it as
        // the same entry.
        Account result = new Account(getGuid());

        result.setName        (name        );
        result.setBalance     (balance     );
        result.setAccountType(type         );
        // On the new copy, setCategory fires the Category and IconGUID notifications, and setName
        // also notifies.
        result.setCategory    (category    );
        result.setGroup       (group       );
        result.setPerson  	  (person      );
        result.setCounterparty(counterparty);
        result.setNote        (note        );
        result.setAccount     (account     );
        result.setSortOrder   (sortOrder   );

        return result;
    }

    public boolean isDefaultIcon()
    {
        // With no category the icon counts as default. Note this tests flag 0 with isSet, while
        // isExpense uses hasFlag.
        return (category == null || !category.getFlags().isSet(0));
    }
}
