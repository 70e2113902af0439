/*
 * Keeps a list of observers and hands each notification to all of them, splitting the varargs into
 * an int command and the remaining data. Observers are held strongly until deleteObserver, so a
 * long-lived observable such as Observables.getPublic keeps them alive.
 */
package com.galnotra.sdk.base.observer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands data to every observer added. The first element of the data is the command.
 */
public class BaseObservable {

    /**
     * The copy-on-write list lets an observer add or delete observers inside onUpdate; such a
     * change takes effect from the next notification.
     */
    private final List<BaseObserver> mObservers = new CopyOnWriteArrayList<>();

    public void addObserver(BaseObserver observer) {
        // Null and duplicate observers are ignored, so an observer added twice still gets one
        // onUpdate per notification.
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void deleteObserver(BaseObserver observer) {
        mObservers.remove(observer);
    }

    public void notifyObservers(Object... data) {
        if (data == null || data.length == 0) {
            return;
        }
        // The first element must be an Integer. notifyObservers(12, true, 1201) calls onUpdate(12,
        // [true, 1201]), while a non-Integer first element throws ClassCastException before any
        // observer runs.
        int cmd = (Integer) data[0];
        Object[] rest = Arrays.copyOfRange(data, 1, data.length);
        for (BaseObserver observer : mObservers) {
            observer.onUpdate(cmd, rest);
        }
    }
}
