package com.lantenex.MoneyControl.Common.preferences;

/**
 * A setting changed that alters how bookings are grouped or what is shown for a period.
 */
public class SettingsChangedEvent extends SettingsChangedTask {
    public SettingsChangedEvent(Object source) {
        super(source);
    }
}
