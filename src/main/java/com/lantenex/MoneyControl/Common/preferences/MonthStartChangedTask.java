/*
 * Month-start change event; as a PreferencesChangedEvent, it requires booking period indexes to be
 * rebuilt.
 */
package com.lantenex.MoneyControl.Common.preferences;

/**
 * Posted by AppSettings.setMonthStartOffset.
 */
public final class MonthStartChangedTask extends PreferencesChangedEvent {
    public MonthStartChangedTask(Object source) {
        super(source);
    }
}
