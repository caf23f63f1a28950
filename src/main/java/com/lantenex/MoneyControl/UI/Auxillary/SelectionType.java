package com.lantenex.MoneyControl.UI.Auxillary;

import android.util.SparseArray;

/**
 * What a BookingDetailPicker holds: nothing (None), no restriction (Any) or one detail (Detail).
 * The codes are the values of the picker's selectionType attribute.
 */
public enum SelectionType {
    None(0),
    Any(1),
    Detail(2);

    private static final SparseArray<SelectionType> lookup = new SparseArray<SelectionType>();

    static {
        for (SelectionType s : SelectionType.values())
            lookup.put(s.getCode(), s);
    }

    private int code;

    private SelectionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Unknown codes give None, never null.
     */
    public static SelectionType fromCode(int code) {
        SelectionType s = lookup.get(code);

        return (s == null) ? None : s;
    }
}
