/*
 * An action carrying the newly chosen default currency GUID; AppSettings starts it with a null
 * sender when that GUID changes.
 */
package com.lantenex.MoneyControl.Common.preferences;

import com.lantenex.util.ActivityAction;

import java.util.UUID;

public final class CurrencyChangedTask extends ActivityAction
{
	private UUID currencyGuid;

    public CurrencyChangedTask(Object sender, UUID newCurrencyGuid)
    {
        super(sender);

        currencyGuid = newCurrencyGuid;
    }
}
