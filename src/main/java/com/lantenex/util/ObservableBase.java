package com.lantenex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the observable objects: keeps a list of PropertyListeners and tells each of them about
 * a changed property, with this object as the sender.
 */
public class ObservableBase {
    private List<PropertyListener> listeners;

    public ObservableBase() {
    }

    public synchronized void addListener(PropertyListener listener) {
        if (listener == null)
            return;
        if (listeners == null)
            listeners = new ArrayList<>();
        for (PropertyListener each : listeners)
            if (each == listener)
                return;
        listeners.add(listener);
    }

    public synchronized void removeListener(PropertyListener listener) {
        if (listeners != null)
            for (int i = 0; i < listeners.size(); i++)
                if (listeners.get(i) == listener) {
                    listeners.remove(i);
                    return;
                }
    }

    public void addChangeListener(PropertyListener listener) {
        addListener(listener);
    }

    public void removeChangeListener(PropertyListener listener) {
        removeListener(listener);
    }

    /**
     * Calls every listener, on a copy of the list, so a listener may remove itself meanwhile.
     */
    public void notifyPropertyChanged(String propertyName, Object oldValue, Object newValue) {
        List<PropertyListener> copy;
        synchronized (this) {
            if (listeners == null || listeners.isEmpty())
                return;
            copy = new ArrayList<>(listeners);
        }
        for (PropertyListener listener : copy)
            listener.propertyChanged(this, propertyName, oldValue, newValue);
    }

    public void notifyChange(String propertyName, Object oldValue, Object newValue) {
        notifyPropertyChanged(propertyName, oldValue, newValue);
    }

    public void firePropertyChanged(String propertyName, Object oldValue, Object newValue) {
        notifyPropertyChanged(propertyName, oldValue, newValue);
    }
}
