package com.welsavel.ignite.authenticator.callbacks;

import com.welsavel.ignite.authenticator.listeners.internal.a_2;

/**
 * The callback a handler hands to the Ignite service; it keeps the handler that results go to.
 */
public class b_2 {

    public final a_2 a;

    public b_2(a_2 listener) {
        a = listener;
    }
}
