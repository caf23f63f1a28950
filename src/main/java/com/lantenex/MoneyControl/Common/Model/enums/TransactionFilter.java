/*
 * Maps transaction filters to integer codes 0 to 2, with a SparseArray filled once at class load
 * that turns stored codes back into constants.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

import android.util.SparseArray;

public enum TransactionFilter
{
	PaymentsOnly(0),
	TransfersOnly(1),
	Both(2);

	private static final SparseArray<TransactionFilter> lookup = new SparseArray<TransactionFilter>();

	static
	{
		for (TransactionFilter f : TransactionFilter.values())
			lookup.put(f.getCode(), f);
	}

	private int code;

	private TransactionFilter(int code)
	{
		this.code = code;
	}

	public int getCode() { return code; }

	/**
	 * A code with no match, such as 3, returns Both rather than null.
	 */
	public static TransactionFilter fromCode(int i)
	{
	   TransactionFilter f = lookup.get(i);

	   if (f == null)
		   f = Both;

	   return f;
	}
}
