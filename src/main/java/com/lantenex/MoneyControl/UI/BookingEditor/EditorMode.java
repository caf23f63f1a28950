/*
 * Editor modes, each with a stable int code that lets a mode travel through an Intent extra and be
 * mapped back.
 */
package com.lantenex.MoneyControl.UI.BookingEditor;

import android.util.SparseArray;

public enum EditorMode {
	NewExpense(0), 
	NewIncome(1), 
	Shortcut(2), 
	Booking(3),
	Transfer(4),
	BookingTemplate(5),
	TransferTemplate(6);
	
	private int value;
	private static final SparseArray<EditorMode> modesByValue = new SparseArray<EditorMode>();
	
	private EditorMode(int value) {
		this.value = value;
	}

	static {
		for (EditorMode m : values()) {
			modesByValue.put(m.value, m);
		}
	}
	
	/**
	 * Unknown codes fall back instead of returning null; for example, 7 yields NewExpense.
	 */
	public static EditorMode fromValue(int value) {
		EditorMode e = modesByValue.get(value);
		
		return (e==null)?EditorMode.NewExpense:e;
	}

	public int getValue() {
		return value;
	}
}
