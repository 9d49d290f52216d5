package com.welsavel.ignite.authenticator.utils.events;

import com.welsavel.ignite.authenticator.events.c_2;

/**
 * Builds an event cause that names the cause and the exception behind it.
 */
public final class a_2 {

    private a_2() {
    }

    public static String a(Exception exception, c_2 cause) {
        return cause.name() + " (" + exception + ")";
    }
}
