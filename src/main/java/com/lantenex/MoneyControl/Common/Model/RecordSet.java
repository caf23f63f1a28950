package com.lantenex.MoneyControl.Common.Model;

/**
 * Counts of changed records per table, as reported by a sync.
 */
public class RecordSet {
    public int bookings;
    public int categories;
    public int accounts;
    public int persons;
    public int groups;
    public int templates;
    public int shortcuts;
    public int deleted;

    public int getTotal() {
        return bookings + categories + accounts + persons + groups + templates + shortcuts + deleted;
    }

    public boolean hasChanges() {
        return getTotal() > 0;
    }
}
