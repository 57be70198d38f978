/*
 * Logs at error or warning level through android.util.Log; a null message is logged as the text
 * "null".
 */
package com.elnerel.blogapp.util;

import android.util.Log;

public class AppLog {

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
