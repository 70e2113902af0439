package com.galnotra.sdk.base.observer;

/**
 * The observables of the SDK. The public one is what the game observes.
 */
public final class Observables {

    private static final BaseObservable PUBLIC = new BaseObservable();

    private Observables() {
    }

    public static BaseObservable getPublic() {
        return PUBLIC;
    }
}
