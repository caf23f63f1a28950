package com.lantenex.util;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's events. An event knows who raised it and is delivered through the default
 * EventBus to every onEvent method whose parameter type is the event's class or a superclass.
 */
public class ActivityAction {
    private Object source;

    public ActivityAction(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public void post() {
        EventBus.getDefault().post(this);
    }

    public void execute() {
        post();
    }

    public void dispatch() {
        post();
    }

    public void start() {
        post();
    }
}
