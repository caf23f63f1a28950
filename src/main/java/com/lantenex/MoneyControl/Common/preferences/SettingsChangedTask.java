package com.lantenex.MoneyControl.Common.preferences;

import com.lantenex.util.ActivityAction;

/**
 * Base of the budget settings events (month start, projection months). Subscribers of this
 * class get every one of them, after the subscribers of the more specific classes.
 */
public class SettingsChangedTask extends ActivityAction {
    public SettingsChangedTask(Object source) {
        super(source);
    }
}
