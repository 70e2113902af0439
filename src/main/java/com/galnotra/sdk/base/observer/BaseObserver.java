package com.galnotra.sdk.base.observer;

/**
 * Receives what a {@link BaseObservable} sends: the command, then the rest of the data.
 */
public abstract class BaseObserver {

    public abstract void onUpdate(int cmd, Object[] data);
}
