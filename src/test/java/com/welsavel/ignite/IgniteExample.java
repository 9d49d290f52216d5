package com.welsavel.ignite;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.welsavel.ignite.authenticator.decorator.g;
import com.welsavel.ignite.authenticator.handlers.a_2;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Ignite handler's example (README): mvn -o -q test -Dtest=IgniteExample
 * Builds a decorator with its storage and listener, hands it to the One DT handler, calls b twice
 * (one empty) and prints what the listener got and the stored "odt".
 */
@RunWith(RobolectricTestRunner.class)
public class IgniteExample {

    @Test
    public void run() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ignite", Context.MODE_PRIVATE);
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        com.welsavel.ignite.encryption.storage.a_2 storage = new com.welsavel.ignite.encryption.storage.a_2(
                preferences, new com.welsavel.ignite.encryption.storage.a_2.b(new SecretKeySpec(key, "AES")));
        g decorator = new g(storage, oneDt -> oneDt.toUpperCase(), new g.b() {
            @Override
            public void d(String message) {
                System.out.println("listener message: " + message);
            }

            @Override
            public void a(String value) {
                System.out.println("listener value: " + value);
            }
        });
        a_2 handler = new a_2(null, decorator);
        handler.b("example-one-dt");
        handler.b("");
        System.out.println("stored odt: " + preferences.getString("odt", null));
    }
}
