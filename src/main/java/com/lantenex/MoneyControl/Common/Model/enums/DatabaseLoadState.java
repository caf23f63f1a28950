/*
 * Names the stages of a database load, coded 0 to 4 in declared order, and declares a listener
 * that receives the DatabaseManager with the new and previous state.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;

public enum DatabaseLoadState
{
	NotLoaded(0),
	ConnectingToDB(1),
	LoadingBaseData(2),
	LoadingBookings(3),
	Loaded(4);

	private int code;

	DatabaseLoadState(int code)
	{
		this.code = code;
	}

	public int getCode() { return code; }

	// Interface

	public interface StateChangeListener
	{
		void onStateChanged(DatabaseManager db, DatabaseLoadState newState, DatabaseLoadState oldState);
	}
}
