package com.galnotra.sdk.logalihelper;

import android.content.Context;

/**
 * The context of the log helper, set by whoever starts it.
 */
public class ContextHolder {

    private static final ContextHolder INSTANCE = new ContextHolder();

    private volatile Context mContext;

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        mContext = context != null ? context.getApplicationContext() : null;
    }

    public Context getContext() {
        return mContext;
    }
}
