/*
 * Routes app logging to android.util.Log, and each call replaces a null message with "[null]".
 * Verbose, debug and info calls are dropped unless Constants.TEST is true. Warning, error and f
 * calls are always written.
 */
package com.veltarex.shopandgive.util;

import android.util.Log;

/**
 * Wrapper around Log; verbose, debug and info output is only written when
 * Constants.TEST is set, warnings and errors are always written
 *
 */
public class Logger {

    public static void v(String tag, String msg) {
        if (Constants.TEST) {
            Log.v(tag, msg == null ? "[null]" : msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Constants.TEST) {
            Log.d(tag, msg == null ? "[null]" : msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Constants.TEST) {
            // Writes at debug priority through Log.d, not Log.i, so info messages appear at the
            // debug level.
            Log.d(tag, msg == null ? "[null]" : msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg == null ? "[null]" : msg);
    }

    public static void w(String tag, String msg, Throwable error) {
        Log.w(tag, msg == null ? "[null]" : msg, error);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "[null]" : msg);
    }

    public static void e(String tag, String msg, Throwable error) {
        Log.e(tag, msg == null ? "[null]" : msg, error);
    }

    public static void f(String tag, String msg) {
        // Uses Log.wtf, the "what a terrible failure" level, for the f methods.
        Log.wtf(tag, msg == null ? "[null]" : msg);
    }

    public static void f(String tag, String msg, Throwable error) {
        Log.wtf(tag, msg == null ? "[null]" : msg, error);
    }
}
