package com.welsavel.ignite.authenticator.listeners.internal;

/**
 * Receives One DT results: a(message) for a message, b(oneDt) for the raw One DT.
 */
public interface a_2 {

    void a(String message);

    void b(String oneDt);
}
