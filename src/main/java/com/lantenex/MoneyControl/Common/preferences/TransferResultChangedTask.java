/*
 * An action carrying the new transfer-to-next-period flag; AppSettings starts it with a null
 * sender only when the flag flips.
 */
package com.lantenex.MoneyControl.Common.preferences;

import com.lantenex.util.ActivityAction;

public final class TransferResultChangedTask extends ActivityAction
{
	private boolean transferToNextPeriod;

	public TransferResultChangedTask(Object sender, boolean toNextPeriod)
	{
		super(sender);

        transferToNextPeriod = toNextPeriod;
	}
}
