package com.lantenex.MoneyControl.Common.preferences;

/**
 * A setting changed that alters the projection window, so projections must be recalculated.
 */
public class PreferencesResetEvent extends SettingsChangedEvent {
    public PreferencesResetEvent(Object source) {
        super(source);
    }
}
