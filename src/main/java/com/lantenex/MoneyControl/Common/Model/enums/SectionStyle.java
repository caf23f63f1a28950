/*
 * Maps list section styles to integer codes 0 to 4, with a SparseArray filled once at class load
 * that turns stored codes back into constants.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

import android.util.SparseArray;

public enum SectionStyle
{
	Day(0),
	Category(1),
	Account(2),
	Person(3),
	Group(4);

	private static final SparseArray<SectionStyle> lookup = new SparseArray<SectionStyle>();

	static
	{
		for (SectionStyle s : SectionStyle.values())
			lookup.put(s.getCode(), s);
	}

	private int code;

	private SectionStyle(int code)
	{
		this.code = code;
	}

	public int getCode() { return code; }

	/**
	 * An unknown code, such as 9, returns Day, so callers always get a constant.
	 */
	public static SectionStyle fromCode(int i)
	{
	   SectionStyle s = lookup.get(i);

	   if (s == null)
		   s = Day;

	   return s;
	}
}
