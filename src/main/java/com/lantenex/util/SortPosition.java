package com.lantenex.util;

/**
 * Where a record sits in a TransactionIndex: the index of its group (period) and its place in it.
 */
public class SortPosition {
    private int index;
    private int offset;

    public SortPosition(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }

    /** Index of the record's group in the index's list of periods. */
    public int getIndex() {
        return index;
    }

    /** Place of the record inside its group. */
    public int getOffset() {
        return offset;
    }
}
