package com.lantenex.util;

/**
 * Receives the property changes announced by an ObservableBase.
 */
public interface PropertyListener {
    void propertyChanged(Object sender, String propertyName, Object oldValue, Object newValue);
}
