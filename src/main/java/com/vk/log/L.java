/*
 * Routes the app's messages and throwables to android.util.Log at the debug, info, warning and
 * error levels, all under a single tag.
 */
package com.vk.log;

import android.util.Log;

/** The app's logger: hands on to android.util.Log under one tag. */
public final class L {

    private static final String TAG = "vk";

    private L() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Throwable t) {
        // String.valueOf gives the throwable's toString as the message, or "null" when it is null.
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
