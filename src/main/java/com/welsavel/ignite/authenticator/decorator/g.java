package com.welsavel.ignite.authenticator.decorator;

/**
 * Holds the encrypted storage (e), the converter of the raw One DT (f) and the converted value
 * (g); d(message) and a(value) report to the listener its caller gives it.
 */
public class g {

    /** Turns the raw One DT into the value that is kept and delivered. */
    public interface a {
        String a(String oneDt);
    }

    /** Gets the messages and values of a decorator. */
    public interface b {
        void d(String message);

        void a(String value);
    }

    public com.welsavel.ignite.encryption.storage.a_2 e;

    public a f;

    public String g;

    private final b listener;

    public g(com.welsavel.ignite.encryption.storage.a_2 storage, a converter, b listener) {
        e = storage;
        f = converter;
        this.listener = listener;
    }

    public void d(String message) {
        listener.d(message);
    }

    public void a(String value) {
        listener.a(value);
    }
}
