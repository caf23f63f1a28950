/*
 * Maps grouping kinds to stable integer codes, with a SparseArray built once at class load that
 * turns a stored code back into a constant.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

import android.util.SparseArray;

public enum GroupingType
{
	Category(0),
	Account(1),
	Person(2),
	Group(3);

	private static final SparseArray<GroupingType> lookup = new SparseArray<GroupingType>();

	static
	{
		for (GroupingType s : GroupingType.values())
			lookup.put(s.getCode(), s);
	}

	private int code;

	private GroupingType(int code)
	{
		this.code = code;
	}

	public int getCode() { return code; }

	/**
	 * Codes with no matching constant, such as 7, return Category, so the result is never null.
	 */
	public static GroupingType fromCode(int i)
	{
	   GroupingType s = lookup.get(i);

	   if (s == null)
		   s = Category;

	   return s;
	}
}
