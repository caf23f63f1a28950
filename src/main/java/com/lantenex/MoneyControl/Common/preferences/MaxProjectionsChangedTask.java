/*
 * Projection-limit change event; as a PreferencesResetEvent, it requires projections to be
 * recalculated.
 */
package com.lantenex.MoneyControl.Common.preferences;

/**
 * Posted by AppSettings.setMaxProjectionsMonth.
 */
public final class MaxProjectionsChangedTask extends PreferencesResetEvent {
    public MaxProjectionsChangedTask(Object source) {
        super(source);
    }
}
