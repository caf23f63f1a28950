package com.lantenex.MoneyControl.Common.preferences;

/**
 * A setting changed that alters the period a booking belongs to (the month start), so indexes
 * of bookings by period must be rebuilt.
 */
public class PreferencesChangedEvent extends SettingsChangedEvent {
    public PreferencesChangedEvent(Object source) {
        super(source);
    }
}
