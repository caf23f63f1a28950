/*
 * Three result outcomes, each tagged with an integer code from 0 to 2.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

public enum ResultCode
{
	OK(0),
	NotFound(1),
	ConnectionError(2);

	private int code;

	ResultCode(int code)
	{
		this.code = code;
	}
}
