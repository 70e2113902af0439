/*
 * Wraps android.util.Log with the SDK's own entry points. Trace and trace-debug lines all go under
 * the lilith_trace tag, prefixed with their event or tag.
 */
package com.galnotra.sdk.common.util;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
public class LLog {

    private static final String TRACE_TAG = "lilith_trace";

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", because android.util.Log rejects a null
        // message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    /**
     * Reports an error.
     */
    public static void re(String tag, String msg) {
        // Writes at error level, without a throwable.
        Log.e(tag, String.valueOf(msg));
    }

    public static void reportTraceLog(String event, String msg) {
        // For example, reportTraceLog("login", "ok") logs "login: ok" at info level under
        // lilith_trace.
        Log.i(TRACE_TAG, event + ": " + msg);
    }

    public static void reportTraceDebugLog(String tag, String msg) {
        Log.d(TRACE_TAG, tag + ": " + msg);
    }
}
