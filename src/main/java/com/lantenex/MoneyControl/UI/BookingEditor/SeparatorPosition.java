/*
 * Three separator positions coded 0 to 2, each put into a private lookup when the enum loads.
 */
package com.lantenex.MoneyControl.UI.BookingEditor;

import android.util.SparseArray;

public enum SeparatorPosition {
	BeforSeparator(0),
	FirstAfterSeparator(1),
	SecondAfterSeparator(2);
	
	private int value;
	private static final SparseArray<SeparatorPosition> positionsByValue = new SparseArray<SeparatorPosition>();
	
	private SeparatorPosition(int value) {
		this.value = value;
	}
	
	static {
		for (SeparatorPosition m : values()) {
			positionsByValue.put(m.value, m);
		}
	}
}
