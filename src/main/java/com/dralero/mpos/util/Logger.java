/*
 * Writes debug, info and error messages through android.util.Log, always under the tag "mpos".
 */
package com.dralero.mpos.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "mpos";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
