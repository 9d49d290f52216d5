package com.welsavel.ignite.authenticator.events;

/**
 * Records events with their cause through the logger.
 */
public final class b_2 {

    private b_2() {
    }

    public static void a(d_2 event, c_2 cause) {
        a(event, cause.name());
    }

    public static void a(d_2 event, String cause) {
        com.welsavel.ignite.authenticator.logger.a_2.c("Event " + event.name() + ": " + cause);
    }
}
