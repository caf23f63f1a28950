package com.lantenex.util;

/**
 * Result of comparing two dates by calendar day. getValue() is usable as a Comparator result.
 */
public enum DateComparison {
    Before(-1),
    Same(0),
    After(1);

    private int value;

    DateComparison(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
