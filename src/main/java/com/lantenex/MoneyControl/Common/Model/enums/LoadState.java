/*
 * Three load states plus a listener interface that receives the sender and the new state.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

public enum LoadState
{
	NotLoaded,
	Loading,
	Loaded;

	public interface LoadStateListener
	{
		void onLoadStateChanged(Object sender, LoadState loadState);
	}
}
