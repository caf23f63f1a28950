/*
 * Names three ways to resolve a conflict between local and foreign data, each tagged with an
 * integer code.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

public enum ConflictResolution
{
	LocalToForeign(1),
	ForeignToLocal(2),
	ForeignOverridesLocal(4);

	@SuppressWarnings("unused")
	private int code;

	ConflictResolution(int code)
	{
		this.code = code;
	}
}
