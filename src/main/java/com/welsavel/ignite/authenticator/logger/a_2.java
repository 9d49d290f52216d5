/*
 * Writes messages at info level under one fixed tag; it cannot be instantiated.
 */
package com.welsavel.ignite.authenticator.logger;

import android.util.Log;

/**
 * The SDK's log.
 */
public final class a_2 {

    private static final String TAG = "Ignite";

    private a_2() {
    }

    public static void c(String message) {
        Log.i(TAG, message);
    }
}
