package com.lantenex.MoneyControl.Common.preferences;

import com.lantenex.util.ObservableBase;

/**
 * A set of bit flags in one int. Flags are addressed by bit number: hasFlag(0) tests the lowest
 * bit. Every change of the value is announced as property "intValue" with the old and new int.
 */
public class FlagSet extends ObservableBase {
    private int value;

    public FlagSet() {
    }

    public FlagSet(int value) {
        this.value = value;
    }

    public boolean hasFlag(int bit) {
        return (value & (1 << bit)) != 0;
    }

    public boolean isSet(int bit) {
        return hasFlag(bit);
    }

    public void setFlag(int bit, boolean set) {
        setValue(set ? value | (1 << bit) : value & ~(1 << bit));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        int oldValue = this.value;
        if (oldValue != value) {
            this.value = value;
            notifyPropertyChanged("intValue", oldValue, value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlagSet && ((FlagSet) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
