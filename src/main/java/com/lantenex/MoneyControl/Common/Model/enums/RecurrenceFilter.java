/*
 * Maps recurrence filters to integer codes 0 to 2, with a SparseArray filled once at class load
 * that turns stored codes back into constants.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

import android.util.SparseArray;

public enum RecurrenceFilter
{
	NonRecurringOnly(0),
	RecurringOnly(1),
	Both(2);

	private static final SparseArray<RecurrenceFilter> lookup = new SparseArray<RecurrenceFilter>();

	static
	{
		for (RecurrenceFilter s : RecurrenceFilter.values())
			lookup.put(s.getCode(), s);
	}

	private int code;

	private RecurrenceFilter(int code)
	{
		this.code = code;
	}

	public int getCode() { return code; }

	/**
	 * A code with no match, such as 5, returns Both rather than null.
	 */
	public static RecurrenceFilter fromCode(int i)
	{
	   RecurrenceFilter s = lookup.get(i);

	   if (s == null)
		   s = Both;

	   return s;
	}
}
