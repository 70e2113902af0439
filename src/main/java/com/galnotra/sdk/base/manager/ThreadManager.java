/*
 * Lazily starts one background thread for server requests and shares a Handler bound to its
 * looper. Work posted through it runs one task at a time, in post order.
 */
package com.galnotra.sdk.base.manager;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The SDK's background threads.
 */
public class ThreadManager {

    private static final ThreadManager INSTANCE = new ThreadManager();

    private Handler mProtoThreadHandler;

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    /**
     * A handler on the one thread that runs server requests.
     */
    public synchronized Handler getProtoThreadHandler() {
        // Synchronized so that two first callers can't start two threads; every later caller gets
        // the same handler.
        if (mProtoThreadHandler == null) {
            HandlerThread thread = new HandlerThread("lilith_proto");
            thread.start();
            mProtoThreadHandler = new Handler(thread.getLooper());
        }
        return mProtoThreadHandler;
    }
}
