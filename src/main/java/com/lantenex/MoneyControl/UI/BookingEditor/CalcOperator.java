/*
 * Calculator operators, each with a fixed int code that is put into a private lookup once when the
 * enum loads.
 */
package com.lantenex.MoneyControl.UI.BookingEditor;

import android.util.SparseArray;

public enum CalcOperator {
	None(0), Add(1), Subtract(2), Multiply(3), Devide(4);
	
	private int value;
	private static final SparseArray<CalcOperator> operatorsByValue = new SparseArray<CalcOperator>();
	
	private CalcOperator(int value) {
		this.value = value;
	}

	static {
		for (CalcOperator m : values()) {
			operatorsByValue.put(m.value, m);
		}
	}
}
