package com.ixtarel.sdk;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class IxtarelLog {

    private static final String TAG = "IxtarelSdk";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
