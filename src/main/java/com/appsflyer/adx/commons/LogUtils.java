/*
 * Writes SDK messages to the debug log under the tag "adx"; a null message prints as "null".
 */
package com.appsflyer.adx.commons;

import android.util.Log;

public class LogUtils {
    public static final String TAG = "adx";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
