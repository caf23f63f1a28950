/*
 * Outcomes an operation can report: success, missing item, or a connection, database, attach or
 * detach failure.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

public enum OperationResult
{
	OK,
	NotFound,
	ConnectionError,
	DatabaseError,
	AttachError,
	DetachError
}
