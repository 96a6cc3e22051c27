/*
 * Forwards to android.util.Log: d without a tag uses "mpos", and the Class form uses the class's
 * simple name.
 */
package com.dralero.mpos.util;

public class Log {
    private static final String TAG = "mpos";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(Class<?> cls, String msg) {
        android.util.Log.d(cls.getSimpleName(), msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
