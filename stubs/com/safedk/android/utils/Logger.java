// Stand-in for SafeDK's Logger (an ad-monitoring SDK, not available here): debug lines go to logcat.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
